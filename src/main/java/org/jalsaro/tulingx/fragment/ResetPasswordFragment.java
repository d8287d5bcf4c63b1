/*
 * Presents a change-password form for the signed-in user and hands a valid submission to the host
 * SigninActivity's changePassword. onCreateView finds the views, shows the current email, wires
 * the links and buttons, and applies the title, typeface and logo stored by the setters. The host
 * can call setFormEnabled to lock or unlock the inputs and the submit button; this only works once
 * onCreateView has created the views. Clicks on the logo or the title only dismiss the soft
 * keyboard.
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
import org.jalsaro.tulingx.model.AccountService;
import org.jalsaro.tulingx.view.ToastUtils;

public class ResetPasswordFragment extends Fragment
{
    private TextView            titleView;
    private TextView            loginLink;
    private ImageView           logoView;
    private String              title;
    private Bitmap              logoBitmap;
    private Drawable            logo;
    private Typeface            typeface;
    private EditText            emailField;
    private EditText            oldPasswordField;
    private EditText            newPasswordField;
    private EditText            confirmPasswordField;
    private TextInputLayout     emailWrapper;
    private TextInputLayout     oldPasswordWrapper;
    private TextInputLayout     newPasswordWrapper;
    private TextInputLayout     confirmPasswordWrapper;
    private Button              submitButton;
    private View                backButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View result = inflater.inflate(R.layout.fragment_reset_password, container, false);

        titleView       = (TextView)result.findViewById(R.id.reset_pwd_title);
        loginLink       = (TextView)result.findViewById(R.id.signup_login);
        logoView        = (ImageView)result.findViewById(R.id.reset_pwd_logo);
        emailField      = (EditText)result.findViewById(R.id.signup_email);
        oldPasswordField          = (EditText)result.findViewById(R.id.signup_old_password);
        newPasswordField          = (EditText)result.findViewById(R.id.signup_new_password);
        confirmPasswordField     = (EditText)result.findViewById(R.id.signup_confirm_new_password);
        emailWrapper    = (TextInputLayout)result.findViewById(R.id.wrapper_email);
        oldPasswordWrapper  = (TextInputLayout)result.findViewById(R.id.wrapper_old_password);
        newPasswordWrapper  = (TextInputLayout)result.findViewById(R.id.wrapper_new_password);
        confirmPasswordWrapper = (TextInputLayout)result.findViewById(R.id.wrapper_confirm_new_password);
        submitButton    = (Button)result.findViewById(R.id.submit);
        backButton      = result.findViewById(R.id.backBtn);

        // Show the current user's email
        emailField.setText("Email: " + AccountService.getEmail(getActivity()));

        loginLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Send user back to sign in page
                SigninActivity activity = (SigninActivity)getActivity();
                // getActivity() is cast on each click, so the host must be a SigninActivity when
                // the link is tapped.
                activity.showSigninFragment();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Only a valid form reaches changePassword; otherwise nothing is sent and the user
                // is told through a toast.
                if(isFormValid())
                {
                    final SigninActivity activity = (SigninActivity)getActivity();

                    String email = emailField.getText().toString();

                    String oldPwd = oldPasswordField.getText().toString();

                    String newPwd = newPasswordField.getText().toString();

                    // The email, old and new passwords are passed as read from the fields; the
                    // confirmation field is used only for validation.
                    activity.changePassword(email,oldPwd,newPwd);
                }
                else
                {
                    // Hide the soft keyboard
                    final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden before the error toast appears; the window's decor
                    // view supplies the token, so this works whichever field has focus.
                    imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);

                    ToastUtils.show(getActivity().getApplicationContext(),getActivity().getResources().getString(R.string.signup_wrong));
                }
            }
        });

        logoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Hide keyboard
                final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Tapping the logo or the title lets the user dismiss the keyboard without
                // submitting.
                imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
            }
        });

        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Hide keyboard
                final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Back finishes the whole host activity rather than switching to another fragment.
                getActivity().finish();
            }
        });

        // Styles are applied only after all views are found, because every apply method writes to
        // them.
        applyStyles();

        return result;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    private void applyTitle()
    {
        // If setTitle was never called, the null title leaves the title text empty.
        titleView.setText(title);
    }

    public void setLogo(Drawable logo)
    {
        this.logo = logo;
    }

    private void applyLogo()
    {
        // A Drawable from setLogo takes precedence over logoBitmap; with neither set, the layout's
        // image is kept.
        if(logo != null)
        {
            logoView.setImageDrawable(logo);
        }
        else if (logoBitmap != null)
        {
            logoView.setImageBitmap(logoBitmap);
        }
    }

    public void setTypeface(Typeface typeface)
    {
        this.typeface = typeface;
    }

    private void applyTypeface()
    {
        titleView.setTypeface(typeface);
        loginLink.setTypeface(typeface);
        emailField.setTypeface(typeface);
        oldPasswordField.setTypeface(typeface);
        newPasswordField.setTypeface(typeface);
        confirmPasswordField.setTypeface(typeface);
        // The wrappers get the typeface too, so their floating hint labels match the field text.
        emailWrapper.setTypeface(typeface);
        oldPasswordWrapper.setTypeface(typeface);
        newPasswordWrapper.setTypeface(typeface);
        confirmPasswordWrapper.setTypeface(typeface);
        submitButton.setTypeface(typeface);
    }

    private boolean isFormValid()
    {
        // The form is valid when the old and new passwords are non-empty and the confirmation
        // matches the new one exactly, spaces included. For example, old "a", new "b", confirm "b"
        // passes, while confirm "b " or an empty new password fails. The email field is not
        // checked.
        return !oldPasswordField.getText().toString().isEmpty()
                && !newPasswordField.getText().toString().isEmpty() && newPasswordField.getText().toString()
                .equals(confirmPasswordField.getText().toString());
    }

    private void applyStyles()
    {
        applyTitle();
        applyTypeface();
        applyLogo();
    }

    /**
     * The Boolean is unboxed, so passing null throws NullPointerException. false disables submit
     * and makes all four inputs unfocusable, and true restores them.
     */
    public void setFormEnabled(Boolean formEnabled)
    {
        if(formEnabled)
        {
            submitButton.setEnabled(true);
            // setFocusableInTouchMode is set alongside setFocusable so the fields can be focused
            // by touch as well as by keyboard navigation.
            emailField.setFocusable(true);
            emailField.setFocusableInTouchMode(true);
            oldPasswordField.setFocusable(true);
            oldPasswordField.setFocusableInTouchMode(true);
            newPasswordField.setFocusable(true);
            newPasswordField.setFocusableInTouchMode(true);
            confirmPasswordField.setFocusable(true);
            confirmPasswordField.setFocusableInTouchMode(true);
        }
        else
        {
            submitButton.setEnabled(false);
            emailField.setFocusable(false);
            emailField.setFocusableInTouchMode(false);
            oldPasswordField.setFocusable(false);
            oldPasswordField.setFocusableInTouchMode(false);
            newPasswordField.setFocusable(false);
            newPasswordField.setFocusableInTouchMode(false);
            confirmPasswordField.setFocusable(false);
            confirmPasswordField.setFocusableInTouchMode(false);
        }
    }
}
