/*
 * Builds a yes/no prompt for a message and returns what the builder produces, running the matching
 * Runnable when the yes or no button listener fires.
 */
package com.galvibex.dialog;

import android.content.Context;
import android.content.DialogInterface;

import com.lantator.R;

public class ConfirmDialog {


	public static android.support.v7.app.c createConfirmDialog(Context context, CharSequence message, final Runnable yesAction, final Runnable noAction) {
		android.support.v7.app.c.a builder = new android.support.v7.app.c.a(context);
		builder.a(R.string.alert_dialog_n_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Either action may be null, in which case that button's listener runs nothing.
				if (yesAction != null) {
					yesAction.run();
				}
			}
		}).b(R.string.alert_dialog_n_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				if (noAction != null) {
					noAction.run();
				}
			}
		}).b(message);
		return builder.b();
	}

}
