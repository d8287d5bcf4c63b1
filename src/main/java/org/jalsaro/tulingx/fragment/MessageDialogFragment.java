/*
 * Builds a plain alert dialog with a title resource, a message text and an OK button that
 * dismisses it.
 */
package org.jalsaro.tulingx.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import org.jalsaro.tulingx.R;

public class MessageDialogFragment extends DialogFragment {
	/**
	 * Stores both values in the arguments bundle, which the framework keeps across recreation, so
	 * onCreateDialog can rebuild the dialog after the no-argument constructor runs.
	 */
	public static MessageDialogFragment newInstance(int titleId, String message) {
		MessageDialogFragment fragment = new MessageDialogFragment();
		Bundle args = new Bundle();
		args.putInt("titleId", titleId);
		args.putString("message", message);

		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int titleId = getArguments().getInt("titleId");
		String message = getArguments().getString("message");

		return new AlertDialog.Builder(getActivity())
														 .setTitle(titleId)
														 .setMessage(message)
														 .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
															 @Override
															 public void onClick(DialogInterface dialog, int id) {
																 dialog.dismiss();
															 }
														 })
														 .create();
	}
}
