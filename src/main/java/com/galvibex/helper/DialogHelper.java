/*
 * Shows message dialogs and permission prompts built with the support AlertDialog builder, taking
 * message and button texts from string resources. The R.string.ok entry in each gets a listener
 * whose onClick is empty, and the permission prompt passes the caller's listener with
 * R.string.grant_permission.
 */
package com.galvibex.helper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.lantator.R;

public class DialogHelper {
	/**
	 * 消息弹出框
	 */
	public static void showMessageDialog(Context context, int messageResId) {
		new AlertDialog.Builder(context)
				.b(messageResId)
				.a(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).b().show();
	}

	/**
	 * 请求权限的弹出框
	 */
	public static void showPermissionDialog(Activity activity, int messageId, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(activity)
				.b(messageId)
				.b(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {

					}
				})
				.a(R.string.grant_permission, listener)
				.b().show();
	}
}
