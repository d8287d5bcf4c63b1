/*
 * Shows the email and password sign-in form for SigninActivity; every handler casts getActivity()
 * to it, so that activity must be the host. onCreateView binds the views and wires each control to
 * a host method, then applies the stored title, typeface and logo. Submit passes both field values
 * to the host's signIn when both are non-empty. Otherwise it hides the keyboard and shows an error
 * toast. The other links switch the host to the forgot-password or sign-up fragment. The Google
 * and Facebook buttons call the host's onFragmentShown and onFragmentHidden, and back finishes the
 * activity.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.jalsaro.tulingx.R;
import org.jalsaro.tulingx.activity.SigninActivity;
import org.jalsaro.tulingx.view.ToastUtils;

public class LoginFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Not attached here. The fragment manager adds the returned view to the container.
		View view = inflater.inflate(R.layout.fragment_login, container, false);
		titleView = (TextView)view.findViewById(R.id.title);
		signupLink = (TextView)view.findViewById(R.id.signup);
		forgotPasswordLink = (TextView)view.findViewById(R.id.forgotPassword);
		logo = (ImageView)view.findViewById(R.id.logo);
		emailField = (EditText)view.findViewById(R.id.email);
		passwordField = (EditText)view.findViewById(R.id.password);
		emailWrapper = (TextInputLayout)view.findViewById(R.id.wrapper_email);
		passwordWrapper = (TextInputLayout)view.findViewById(R.id.wrapper_password);
		submitButton = (Button)view.findViewById(R.id.submit);
		googleButton = (ImageButton)view.findViewById(R.id.google_login);
		facebookButton = (ImageButton)view.findViewById(R.id.facebook_login);
		backButton = view.findViewById(R.id.backBtn);

		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (isFormValid()) {
					((SigninActivity)getActivity())
							.signIn(emailField.getText().toString(), passwordField.getText().toString());
				} else {
					// Uses the decor view's window token, so the keyboard closes whichever field
					// has focus.
					InputMethodManager imm =
							(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

					imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
					ToastUtils.show(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.signin_wrong));
				}
			}
		});

		googleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((SigninActivity)getActivity())
						.onFragmentShown();
			}
		});

		facebookButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((SigninActivity)getActivity())
						.onFragmentHidden();
			}
		});

		forgotPasswordLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((SigninActivity)getActivity())
						.showForgotFragment();
			}
		});

		signupLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((SigninActivity)getActivity())
						.showSignupFragment();
			}
		});

		logo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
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
			public void onClick(View view) {
				getActivity().finish();
			}
		});

		// INVISIBLE, not GONE, keeps the buttons' space, so the surrounding layout does not shift
		// when social login is off.
		if(!showSocialLogin) {
			googleButton.setVisibility(View.INVISIBLE);
			facebookButton.setVisibility(View.INVISIBLE);
		}

		setupViews();

		return view;
	}

	/**
	 * Read only by setupViews during onCreateView, so it must be set before the view is created.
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
	 * A drawable wins over a bitmap. With neither set, the logo from the layout is left in place.
	 */
	private void updateLogo() {
		if(logoDrawable != null) {
			logo.setImageDrawable(logoDrawable);
		} else if(logoBitmap != null) {
			logo.setImageBitmap(logoBitmap);
		}
	}

	/**
	 * Covers the text widgets and both input wrappers, which style the floating hints. The image
	 * buttons get no typeface.
	 */
	private void applyTypeface() {
		titleView.setTypeface(typeface);
		signupLink.setTypeface(typeface);
		forgotPasswordLink.setTypeface(typeface);
		emailField.setTypeface(typeface);
		passwordField.setTypeface(typeface);
		emailWrapper.setTypeface(typeface);
		passwordWrapper.setTypeface(typeface);
		submitButton.setTypeface(typeface);
	}

	/**
	 * Only emptiness is checked. The email is not inspected for '@' here, and whitespace-only
	 * input counts as filled.
	 */
	private boolean isFormValid() {
		return (!(emailField.getText().toString().isEmpty()) && !(passwordField.getText().toString().isEmpty()));
	}

	private void setupViews() {
		updateTitle();
		applyTypeface();
		updateLogo();
	}

	/**
	 * Disabling clears focusable and focusable-in-touch-mode on both fields and disables submit.
	 * Enabling restores all of them.
	 */
	public void setFormEnabled(Boolean enabled) {
		if(enabled) {
			submitButton.setEnabled(true);
			emailField.setFocusable(true);
			emailField.setFocusableInTouchMode(true);
			passwordField.setFocusable(true);
			passwordField.setFocusableInTouchMode(true);
		} else {
			submitButton.setEnabled(false);
			emailField.setFocusable(false);
			emailField.setFocusableInTouchMode(false);
			passwordField.setFocusable(false);
			passwordField.setFocusableInTouchMode(false);
		}
	}

	private EditText           emailField;
	private EditText           passwordField;
	private TextInputLayout    emailWrapper;
	private TextInputLayout    passwordWrapper;
	private Button             submitButton;
	private ImageButton        googleButton;
	private ImageButton        facebookButton;
	private TextView           forgotPasswordLink;
	private TextView           signupLink;
	private TextView           titleView;
	private ImageView          logo;
	private View               backButton;

	/**
	 * Checked once in onCreateView to decide whether the social buttons are shown.
	 */
	private boolean            showSocialLogin;
	private String             title;
	private Bitmap             logoBitmap;
	private Drawable           logoDrawable;
	private Typeface           typeface;
}
