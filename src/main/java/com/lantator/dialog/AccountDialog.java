/*
 * Shows a dialog with one button per cached Twitter account and a cancel button. onCreate fills
 * the layout's button box from the application's cached API. Each button carries its account id as
 * a tag and hands it to the abstract onSelectListener, which a subclass must supply. Cancel only
 * dismisses the dialog.
 */
package com.lantator.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lantator.R;
import com.lantator.UberSocialApplication;
import com.lantator.model.twitter.TwitterAccount;

/**
 * Dialog box with a cancel button and one button per account
 * 
 */
public abstract class AccountDialog extends Dialog {
	private static final String TAG = "AccountDialog";

	public interface AccountDialogCallbackListener {
		public void onSuccess();

		public void onCancel();
	}

	LinearLayout buttonbox;
	Activity context;

	/**
	 * Receives the account id stored as the clicked button's tag; the dialog stays open unless the
	 * subclass dismisses it.
	 */
	public abstract void onSelectListener(int accountId);

	public AccountDialog(Activity context) {
		super(context);
		this.context = context;
	}

	@Override
	public void onStart() {
		// Runs after onCreate has set the content view, so the cancel button can be found here.
		Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AccountDialog.this.dismiss();
			}
		});
	}

	/**
	 * Overrides onCreate default creating layout
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_accounts);

		setTitle(context.getText(R.string.dialog_complete_action_using));

		buttonbox = (LinearLayout) findViewById(R.id.buttonBox);
		for (final TwitterAccount acc : ((UberSocialApplication) context
				.getApplication()).getCachedApi().getAccounts()) {
			Button b = new Button(context);
			b.setTag(new Integer(acc.getAccountId()));
			b.setText(acc.toString());
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onSelectListener(((Integer) v.getTag()).intValue());
				}
			});
			Log.i(TAG, "AccountDialog::onCreate >> " + acc.toString());
			// Inserting at index 0 puts each new button first, so accounts appear in reverse of
			// the list's order.
			buttonbox.addView(b, 0);
		}

	}
}
