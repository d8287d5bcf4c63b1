/*
 * Sign-up form hosted by SigninActivity, whose showSigninFragment and signUp methods it calls
 * directly, so any other host would fail the casts. onCreateView inflates and binds the views,
 * wires the click handlers, and then calls refresh to apply the title, typeface and logo.
 * setTitle, setLogoDrawable and setTypeface only store values, and they take effect only through
 * that refresh, so they must be called before the view is created. Submit checks that email and
 * password are non-empty and that the password matches its confirmation; otherwise it hides the
 * keyboard and shows a toast. setFormEnabled assumes the views already exist.
 */
package org.jalsaro.tulingx.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.jalsaro.tulingx.R;
import org.jalsaro.tulingx.activity.SigninActivity;
import org.jalsaro.tulingx.view.ToastUtils;

public class SignupFragment extends Fragment {
    /**
     * A fallback used by updateLogo only when logoDrawable is null; no setter for it appears in
     * this class.
     */
    private Bitmap logoBitmap;
    private Drawable logoDrawable;
    private String title;
    private Typeface typeface;
    private TextView titleView;
    private TextView loginLink;
    private EditText emailInput;
    private EditText passwordInput;
    private EditText confirmPasswordInput;
    private ImageView logoView;
    private View backButton;
    private TextInputLayout emailWrapper;
    private TextInputLayout passwordWrapper;
    private TextInputLayout confirmPasswordWrapper;
    private Button submitButton;

    @Override public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate( R.layout.fragment_signup, container, false );
        titleView = (TextView) v.findViewById( R.id.signup_title );
        loginLink = (TextView) v.findViewById( R.id.signup_login );
        logoView = (ImageView) v.findViewById( R.id.signup_logo );
        emailInput = (EditText) v.findViewById( R.id.signup_email );
        passwordInput = (EditText) v.findViewById( R.id.signup_password );
        confirmPasswordInput = (EditText) v.findViewById( R.id.signup_confirm_password );
        emailWrapper = (TextInputLayout) v.findViewById( R.id.wrapper_email );
        passwordWrapper = (TextInputLayout) v.findViewById( R.id.wrapper_password );
        confirmPasswordWrapper = (TextInputLayout) v.findViewById( R.id.wrapper_confirm_password );
        submitButton = (Button) v.findViewById( R.id.submit );
        backButton = v.findViewById( R.id.backBtn );
        // Switches the host activity to the sign-in form.
        loginLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SigninActivity)getActivity()).showSigninFragment();
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On success the raw email and password text goes to the host; the email's format
                // is not checked here.
                if (isFormValid()){
                    ((SigninActivity) getActivity()).signUp(emailInput.getText().toString(), passwordInput.getText().toString());
                }else {
                    // Failure path: the keyboard is dismissed, then a toast with signup_wrong is
                    // shown.
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
                    ToastUtils.show(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.signup_wrong));
                }
            }
        });
        // Tapping the logo or the title only dismisses the keyboard.
        logoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
            }
        });
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);

            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes the whole host activity rather than returning to the sign-in form.
                getActivity().finish();
            }
        });
        // Runs last because updateTitle, applyTypeface and updateLogo dereference the fields bound
        // above.
        refresh();
        return v;
    }

    /**
     * Only stored; shown at the next refresh, which runs only from onCreateView.
     */
    public void setTitle(String title)
    {
        this.title = title;
    }

    private void updateTitle()
    {
        // A null title shows empty text.
        titleView.setText(title);
    }

    public void setLogoDrawable( Drawable logoDrawable )
    {
        this.logoDrawable = logoDrawable;
    }

    private void updateLogo()
    {
        // The drawable takes priority over the bitmap; if neither is set, the logo defined in the
        // layout stays.
        if( logoDrawable != null )
        {
            logoView.setImageDrawable(logoDrawable);
        }else if ( logoBitmap != null )
        {
            logoView.setImageBitmap(logoBitmap);
        }
    }

    public void setTypeface( Typeface typeface )
    {
        this.typeface = typeface;
    }

    private void applyTypeface()
    {
        // Also applied to the TextInputLayout wrappers, so their floating hint labels match the
        // fields.
        titleView.setTypeface(typeface);
        loginLink.setTypeface(typeface);
        emailInput.setTypeface(typeface);
        passwordInput.setTypeface(typeface);
        confirmPasswordInput.setTypeface(typeface);
        emailWrapper.setTypeface(typeface);
        passwordWrapper.setTypeface(typeface);
        confirmPasswordWrapper.setTypeface(typeface);
        submitButton.setTypeface(typeface);
    }

    private boolean isFormValid(){
       // Examples: email "a", password "x", confirm "x" passes; confirm "y" fails; whitespace-only
       // input counts as non-empty.
       if(emailInput.getText().toString().isEmpty() || passwordInput.getText().toString().isEmpty()){
           return false;
       }else if(!passwordInput.getText().toString().equals(confirmPasswordInput.getText().toString())){
           return false;
       }else {
           return true;
       }
    }
    
    /**
     * Re-applies all three stored settings to the current views.
     */
    private void refresh(){
        updateTitle();
        applyTypeface();
        updateLogo();
    }

    public void setFormEnabled(Boolean enable){
        // Toggles focusability both ways, so a disabled form cannot be typed into by touch or by
        // key navigation; a null argument throws when it is unboxed.
        if(enable){
            submitButton.setEnabled(true);
            emailInput.setFocusable(true);
            emailInput.setFocusableInTouchMode(true);
            passwordInput.setFocusable(true);
            passwordInput.setFocusableInTouchMode(true);
            confirmPasswordInput.setFocusable(true);
            confirmPasswordInput.setFocusableInTouchMode(true);
        }else {
            submitButton.setEnabled(false);
            emailInput.setFocusable(false);
            emailInput.setFocusableInTouchMode(false);
            passwordInput.setFocusable(false);
            passwordInput.setFocusableInTouchMode(false);
            confirmPasswordInput.setFocusable(false);
            confirmPasswordInput.setFocusableInTouchMode(false);
        }
    }
}
