/*
 * Offers to download and install an APK update in a dialog-style activity. The intent supplies the
 * download URL and the expected SHA-256 checksum. The install button checks the storage permission
 * and then starts UpdateDownloadTask, which streams the file to installFilePath while hashing it
 * and sending percentages to the progress dialog. The dialog's cancel button clears the volatile
 * downloading flag, which stops the loop. The result then finishes the activity when cancelled,
 * shows an error dialog, or calls installApk. On Android O and later installApk may first open the
 * unknown-sources settings and retry from onActivityResult.
 */
package org.jalsaro.tulingx.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.jalsaro.tulingx.R;
import org.jalsaro.tulingx.view.ToastUtils;

public class UpdaterActivity extends Activity
{
    /**
     * As an inner class it reads and writes the activity's installFilePath, checksum, downloading
     * and progressDialog directly.
     */
    class UpdateDownloadTask extends AsyncTask
    {
        /**
         * Set when an exception is thrown or the checksum does not match, and checked in
         * onDownloadFinished.
         */
        private boolean hasError = false;
        private final UpdaterActivity activity;
        private final Context appContext;

        /**
         * The raw AsyncTask signatures forward to typed methods, so the casts depend on execute
         * receiving a String array and on downloadApk returning a String.
         */
        @Override
        protected Object doInBackground(Object[] params)
        {
            return downloadApk((String[])params);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            onDownloadFinished((String)result);
        }

        @Override
        protected void onProgressUpdate(Object[] values)
        {
            updateProgress((String[])values);
        }

        UpdateDownloadTask(UpdaterActivity activity)
        {
            this.activity = activity;
            appContext = this.activity.getApplicationContext();
        }

        // Streams the APK to local storage until done or cancelled via the progress dialog.
        protected String downloadApk(String... urls)
        {
            try
            {
                // Only the first URL is used; startDownload passes updateUrl.
                URL url = new URL(urls[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                // Used only to turn the byte count into a percentage.
                int contentLength = connection.getContentLength();
                InputStream input = new BufferedInputStream(url.openStream());
                OutputStream output = new FileOutputStream(installFilePath);
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] buffer = new byte[1024];
                long total = 0L;
                // The volatile flag is checked once per chunk, so a cancel stops the download
                // within one read of up to 1024 bytes.
                while(downloading)
                {
                    int read = input.read(buffer);
                    if(read == -1)
                        break;
                    total += read;
                    // For example, 512000 bytes read of a 1024000-byte length gives 100 * 512000 /
                    // 1024000 = 50. The math uses long before the cast to int, so large files do
                    // not overflow.
                    publishProgress(new String[] {
                        Integer.toString((int)((100L * total) / contentLength))
                    });
                    output.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                }
                output.flush();
                output.close();
                input.close();
                // A file that doesn't match the server's SHA-256 checksum is not installed.
                if(!String.format("%064x", new BigInteger(1, digest.digest())).equalsIgnoreCase(checksum))
                    hasError = true;
                // Both paths return installFilePath; the caller decides what to do from hasError
                // and downloading, not from the value returned.
                return installFilePath;
            }
            catch(Exception e)
            {
                Log.e("UpdaterActivity", "Error installing new APK..");
                Log.e("UpdaterActivity", String.valueOf(e.getMessage()));
                hasError = true;
            }
            return installFilePath;
        }

        /**
         * OK finishes with RESULT_CANCELED; the dialog is skipped if the activity is already
         * finishing.
         */
        protected void showErrorDialog()
        {
            AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
            alertDialog.setTitle(appContext.getString(R.string.error_update));
            alertDialog.setMessage(appContext.getString(R.string.manual_update));
            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    activity.setCanceledAndFinish();
                }
            });
            if(activity != null && !activity.isFinishing())
                alertDialog.show();
        }

        protected void updateProgress(String... progress)
        {
            progressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        /**
         * A cancel is checked first, so a cancelled download only finishes, even if it also
         * failed.
         */
        protected void onDownloadFinished(String path)
        {
            if(!downloading)
                finish();
            else if(hasError)
            {
                if(activity != null && !activity.isFinishing())
                    showErrorDialog();
            } else
            {
                installApk();
            }
        }
    }


    private static final String INSTALL_FILE_PATH = "/sdcard/Tulingx.apk";
    /**
     * Static, so the values read from the latest intent are shared by every instance.
     */
    private static String updateUrl = "";
    private static String checksum = "";
    private String installFilePath = INSTALL_FILE_PATH;
    private UpdateDownloadTask downloadTask;
    private ProgressDialog progressDialog;
    /**
     * Volatile because the cancel button writes it on the UI thread while the download loop reads
     * it on the background thread.
     */
    private volatile boolean downloading;
    private final int stateUnknown = -1;
    private final int stateIdle = 0;
    private final int stateRunning = 1;

    public UpdaterActivity()
    {
        downloading = false;
    }

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.activity_updater);
        // From N on the installer reads the file through the FileProvider, so it stays in the app's own storage.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            installFilePath = new File(getFilesDir(), "Tulingx.apk").getPath();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.manual_update));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(true);
        progressDialog.setProgress(0);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.download_update_cancel_hint), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                downloading = false;
                progressDialog.cancel();
            }
        });
        // Touches outside are handled in dispatchTouchEvent instead, which also sets a result.
        setFinishOnTouchOutside(false);
        bindButtons();
        readIntentExtras();
    }

    // A touch outside the dialog window closes the activity.
    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // The decor view's hit rect is compared with the event coordinates; a touch outside it
        // sets RESULT_FIRST_USER and finishes, and the event is still dispatched after.
        Rect rect = new Rect();
        getWindow().getDecorView().getHitRect(rect);
        if(!rect.contains((int)event.getX(), (int)event.getY()))
        {
            setResult(RESULT_FIRST_USER, new Intent());
            finish();
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // 1000 is the request code startDownload uses. A denied permission only shows a toast, and
        // nothing is downloaded.
        if(requestCode == 1000)
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                startDownload();
            else
                ToastUtils.show(getApplicationContext(), getResources().getString(R.string.storage_access_hint));
        else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Missing extras leave null here, which later fails the URL parse or the checksum match.
     */
    private void readIntentExtras()
    {
        updateUrl = getIntent().getStringExtra("com.UpdaterActivity.UpdateUrl");
        checksum = getIntent().getStringExtra("com.UpdaterActivity.Checksum");
    }

    /**
     * Not now finishes with RESULT_OK; Install update goes through the permission check in
     * startDownload.
     */
    private void bindButtons()
    {
        ((Button)findViewById(R.id.not_now)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view)
            {
                setResult(RESULT_OK, new Intent());
                finish();
            }
        });
        ((Button)findViewById(R.id.install_update)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view)
            {
                startDownload();
            }
        });
    }

    private void startDownload()
    {
        // Below Android M the permission is granted at install time, so the download starts at
        // once.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, 1000);
        } else
        {
            // The flag must be true before the task starts, or the read loop would exit at once.
            downloading = true;
            progressDialog.show();
            downloadTask = new UpdateDownloadTask(this);
            downloadTask.execute(new String[] {updateUrl});
        }
    }

    /**
     * Used by the error dialog and after handing the file to the installer.
     */
    public void setCanceledAndFinish()
    {
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    @Override
    public void finish()
    {
        super.finish();
    }

    @Override
    public void onDestroy()
    {
        // Dismissing the progress dialog here keeps it from outliving its window.
        super.onDestroy();
        if(progressDialog != null)
            progressDialog.dismiss();
    }

    private void installApk()
    {
        // From Android O the app must be allowed to install packages; otherwise the settings
        // screen opens with request code 100, and onActivityResult handles the return.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getPackageManager().canRequestPackageInstalls())
        {
            Context context = getApplicationContext();
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                // From Android N a FileProvider URI with a read grant is used; the authority,
                // package name plus ".fileprovider", must match the provider the app declares.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(installFilePath)), "application/vnd.android.package-archive");
            } else
            {
                intent.setDataAndType(Uri.fromFile(new File(installFilePath)), "application/vnd.android.package-archive");
            }
            startActivity(intent);
            // After the installer is started, the activity finishes with RESULT_CANCELED.
            setCanceledAndFinish();
        } else
        {
            Uri uri = Uri.parse("package:" + getPackageName());
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, uri), 100);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The install is retried only if permission was granted; otherwise the activity stays open
        // with no further action.
        if(requestCode == 100 && getPackageManager().canRequestPackageInstalls())
            installApk();
    }
}
