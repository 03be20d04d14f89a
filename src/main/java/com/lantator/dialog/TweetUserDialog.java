/*
 * Dialog of actions for a single username. The constructor stores the name, context and listener,
 * and onCreate sets the layout and title. onStart then wires the profile, direct-message and reply
 * buttons, and each button dismisses the dialog after handing the name to its helper call.
 */
package com.lantator.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lantator.R;
import com.lantator.helper.ActivityHelper;
import com.lantator.net.legacytasks.base.UIInteractionListener;

/**
 * Dialog used to show options for a user: open profile, send a direct message
 * or reply.
 * 
 */
public class TweetUserDialog extends Dialog {
	String my_username;
	Context context;
	UIInteractionListener uiInteractionListener;

	public TweetUserDialog(Context context, String username,
			UIInteractionListener uiInteractionListener) {

		super(context);
		this.my_username = username;
		this.context = context;
		this.uiInteractionListener = uiInteractionListener;
	}

	@Override
	public void onStart() {

		// profile button
		Button b = (Button) findViewById(R.id.buttonProfile);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ActivityHelper.showProfile(context, my_username, -1);
				dismiss();
			}

		});

		Button buttonDirect = (Button) findViewById(R.id.buttonDirect);
		buttonDirect.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ActivityHelper.sendDirectMessage(context, my_username,
						uiInteractionListener);

				dismiss();
			}
		});

		Button buttonReply = (Button) findViewById(R.id.buttonReply);
		buttonReply.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// The reply box is prefilled with the name as a mention, e.g. "bob" gives "@bob".
				ActivityHelper.showTweetBox(context, "@" + my_username, -1L, 0,
						-1, null);

				dismiss();
			}
		});

		// All three buttons are forced visible on every start, whatever the layout's initial
		// visibility.
		b.setVisibility(View.VISIBLE);
		buttonDirect.setVisibility(View.VISIBLE);
		buttonReply.setVisibility(View.VISIBLE);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_user);
		setTitle(getContext().getText(R.string.dialogtitle_user_options));

	}

}
