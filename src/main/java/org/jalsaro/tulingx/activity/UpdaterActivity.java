package org.jalsaro.tulingx.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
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
    class UpdateDownloadTask extends AsyncTask
    {
        private boolean hasError = false;
        private final UpdaterActivity activity;
        private final Context appContext;

        @Override
        protected Object doInBackground(Object objs[])
        {
            return downloadApk((String[])objs);
        }

        @Override
        protected void onPostExecute(Object obj)
        {
            onDownloadFinished((String)obj);
        }

        @Override
        protected void onProgressUpdate(Object objs[])
        {
            updateProgress((String[])objs);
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
                URL url = new URL(urls[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                int contentLength = connection.getContentLength();
                InputStream input = new BufferedInputStream(url.openStream());
                OutputStream output = new FileOutputStream(installFilePath);
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] buffer = new byte[1024];
                long total = 0L;
                while(downloading)
                {
                    int read = input.read(buffer);
                    if(read == -1)
                        break;
                    total += read;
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

        protected void showErrorDialog()
        {
            AlertDialog alertdialog = (new AlertDialog.Builder(activity)).create();
            alertdialog.setTitle(appContext.getString(R.string.error_update));
            alertdialog.setMessage(appContext.getString(R.string.manual_update));
            alertdialog.setButton(-3, "OK", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialoginterface, int i)
                {
                    dialoginterface.dismiss();
                    activity.setCanceledAndFinish();
                }
            });
            if(activity != null && !activity.isFinishing())
                alertdialog.show();
        }

        protected void updateProgress(String... as)
        {
            progressDialog.setProgress(Integer.parseInt(as[0]));
        }

        protected void onDownloadFinished(String s)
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
    private static String updateUrl = "";
    private static String checksum = "";
    private String installFilePath = INSTALL_FILE_PATH;
    private UpdateDownloadTask downloadTask;
    private ProgressDialog progressDialog;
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
        if(Build.VERSION.SDK_INT >= 24)
            installFilePath = new File(getFilesDir(), "Tulingx.apk").getPath();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.manual_update));
        progressDialog.setProgressStyle(1);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(true);
        progressDialog.setProgress(0);
        progressDialog.setButton(-2, getString(R.string.download_update_cancel_hint), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialoginterface, int i)
            {
                downloading = false;
                progressDialog.cancel();
            }
        });
        setFinishOnTouchOutside(false);
        bindButtons();
        readIntentExtras();
    }

    // A touch outside the dialog window closes the activity.
    @Override
    public boolean dispatchTouchEvent(MotionEvent motionevent)
    {
        Rect rect = new Rect();
        getWindow().getDecorView().getHitRect(rect);
        if(rect.contains((int)motionevent.getX(), (int)motionevent.getY()) ^ true)
        {
            setResult(1, new Intent());
            finish();
        }
        return super.dispatchTouchEvent(motionevent);
    }

    @Override
    public void onRequestPermissionsResult(int i, String as[], int ai[])
    {
        if(i == 1000)
            if(ai.length > 0 && ai[0] == 0)
                startDownload();
            else
                ToastUtils.show(getApplicationContext(), getResources().getString(R.string.storage_access_hint));
        else
            super.onRequestPermissionsResult(i, as, ai);
    }

    private void readIntentExtras()
    {
        String s = getIntent().getStringExtra("com.UpdaterActivity.UpdateUrl");
        updateUrl = s;
        s = getIntent().getStringExtra("com.UpdaterActivity.Checksum");
        checksum = s;
    }

    private void bindButtons()
    {
        ((Button)findViewById(R.id.not_now)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent();
                setResult(-1, intent);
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
        if(Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
        {
            ActivityCompat.requestPermissions(this, new String[] {
                "android.permission.WRITE_EXTERNAL_STORAGE"
            }, 1000);
        } else
        {
            downloading = true;
            progressDialog.show();
            String as[] = new String[1];
            as[0] = updateUrl;
            downloadTask = new UpdateDownloadTask(this);
            downloadTask.execute(as);
        }
    }

    public void setCanceledAndFinish()
    {
        setResult(0, new Intent());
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
        super.onDestroy();
        if(progressDialog != null)
            progressDialog.dismiss();
    }

    private void installApk()
    {
        if(Build.VERSION.SDK_INT < 26 || getPackageManager().canRequestPackageInstalls())
        {
            Context context = getApplicationContext();
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            intent.setFlags(0x10000000);
            if(Build.VERSION.SDK_INT >= 24)
            {
                intent.addFlags(3);
                intent.setDataAndType(FileProvider.getUriForFile(context, (new StringBuilder()).append(context.getPackageName()).append(".fileprovider").toString(), new File(installFilePath)), "application/vnd.android.package-archive");
            } else
            {
                intent.setDataAndType(Uri.fromFile(new File(installFilePath)), "application/vnd.android.package-archive");
            }
            startActivity(intent);
            setCanceledAndFinish();
        } else
        {
            Uri uri = Uri.parse((new StringBuilder()).append("package:").append(getPackageName()).toString());
            startActivityForResult(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", uri), 100);
        }
    }

    @Override
    protected void onActivityResult(int i, int j, Intent intent)
    {
        super.onActivityResult(i, j, intent);
        if(i == 100 && getPackageManager().canRequestPackageInstalls())
            installApk();
    }
}
