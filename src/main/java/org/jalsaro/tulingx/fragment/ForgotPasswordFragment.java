/*
 * Shows the password-reset form for SigninActivity; every action casts getActivity() to it, so
 * that activity must be the host. onCreateView binds the views and wires the listeners, then
 * applies the title, logo and typeface stored earlier through the setters. Submitting checks the
 * email. If it passes, the host is asked to send the reminder and a confirmation toast appears.
 * Tapping the title or logo only hides the keyboard, and the back button finishes the activity.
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

public class ForgotPasswordFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated against the container without attaching, so the parent's layout params apply
		// and the fragment manager adds the view itself.
		View view = inflater.inflate(R.layout.fragment_forgot_password, container, false);
		titleView = (TextView)view.findViewById(R.id.title);
		loginLink = (TextView)view.findViewById(R.id.login);
		logo = (ImageView)view.findViewById(R.id.logo);
		emailField = (EditText)view.findViewById(R.id.email);
		emailWrapper = (TextInputLayout)view.findViewById(R.id.wrapper_email);
		submitButton = (Button)view.findViewById(R.id.submit);
		backButton = view.findViewById(R.id.backBtn);

		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!isEmailValid()) {
					ToastUtils.show(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.wrong_email_hint));
				} else {
					((SigninActivity)getActivity())
							.forgotPassword(emailField.getText().toString());
					// The confirmation toast is shown right after the call, without waiting for
					// any result from the host.
					ToastUtils.show(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.remind_email));
				}
			}
		});

		loginLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((SigninActivity)getActivity())
						.showSigninFragment();
			}
		});

		logo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Uses the decor view's window token, so the soft keyboard closes whichever field
				// holds focus.
				InputMethodManager imm =
						(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

				imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
			}
		});

		titleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				InputMethodManager imm =
						(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

				imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
			}
		});
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		setupViews();

		return view;
	}

	/**
	 * Takes effect only if called before onCreateView, because setupViews copies the text into
	 * titleView once.
	 */
	public void setTitle(String t) {
		title = t;
	}

	public void setLogoDrawable(Drawable ld) {
		logoDrawable = ld;
	}

	public void setTypeface(Typeface tf) {
		typeface = tf;
	}

	private void updateTitle() {
		titleView.setText(title);
	}

	/**
	 * A drawable takes precedence over a bitmap. With neither set, the image from the layout
	 * stays.
	 */
	private void updateLogo() {
		if(logoDrawable != null) {
			logo.setImageDrawable(logoDrawable);
		} else if(logoBitmap != null) {
			logo.setImageBitmap(logoBitmap);
		}
	}

	private void applyTypeface() {
		titleView.setTypeface(typeface);
		loginLink.setTypeface(typeface);
		emailField.setTypeface(typeface);
		emailWrapper.setTypeface(typeface);
		submitButton.setTypeface(typeface);
	}

	private void setupViews() {
		updateTitle();
		updateLogo();
		applyTypeface();
	}

	/**
	 * Only checks for a non-empty string containing '@', so "a@" passes and "user.example.com"
	 * fails.
	 */
	private boolean isEmailValid() {
		return (!(emailField.getText().toString().isEmpty()) && (-1 != emailField.getText().toString().indexOf("@")));
	}

	/**
	 * Disabling clears both focus flags, so the email field cannot be focused by touch or
	 * keyboard. Enabling restores both flags.
	 */
	public void setFormEnabled(Boolean enabled) {
		if(enabled) {
			submitButton.setEnabled(true);
			emailField.setFocusable(true);
			emailField.setFocusableInTouchMode(true);
		} else {
			submitButton.setEnabled(false);
			emailField.setFocusable(false);
			emailField.setFocusableInTouchMode(false);
		}
	}

	private EditText           emailField;
	private TextInputLayout    emailWrapper;
	private Button             submitButton;
	private TextView           loginLink;
	private TextView           titleView;
	private ImageView          logo;
	private View               backButton;

	private String             title;
	private Bitmap             logoBitmap;
	private Drawable           logoDrawable;
	private Typeface           typeface;
}
