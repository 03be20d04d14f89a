/*
 * Asks the user to confirm, then wipes the app's cached data in a background task and closes.
 * onStart asks CrashAvoidanceHelper to show dialog 0, and onCreateDialog builds the same
 * confirmation whatever id it receives. Yes runs ClearCacheTask, while No or the Cancel button
 * just finishes the activity. The task resets the static image cache, deletes files under the
 * PostUp configuration and image cache directories, recreates the .nomedia file, clears the
 * application image cache and then the cached API store. Finally it shows a toast and finishes.
 */
package com.lantator.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lantator.R;
import com.lantator.UberSocialApplication;
import com.lantator.dao.sqlite.TwitterApiPlus;
import com.lantator.helper.CrashAvoidanceHelper;
import com.lantator.helper.UCLogger;
import com.lantator.helper.UberSocialPreferences;
import com.lantator.net.api.PostUpService;
import com.lantator.ui.ImageCache;

import java.io.File;

public class UberSocialClearCache extends Activity {
	static final String TAG = "TwidroydClearCache";

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.main_clearcache);

		Button b = (Button) findViewById(R.id.cancel);
		b.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}

		});

	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so returning to this activity asks for confirmation again.
		CrashAvoidanceHelper.showDialog(this, 0);
	}

	@Override
	public Dialog onCreateDialog(int id) {
		return new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.pref_clearcache).setMessage(R.string.dialog_are_you_sure)
				.setPositiveButton(R.string.alert_dialog_n_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						new ClearCacheTask().execute();
					}

				}).setNegativeButton(R.string.alert_dialog_n_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						finish();
					}

				}).create();
	}

	private class ClearCacheTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			UCLogger.i(TAG, "Clear Cache Started");
			TwitterApiPlus cap;
			// One outer catch covers the whole sequence, so a failure in an unguarded step skips
			// every step after it. The two directory deletions have their own catches, so a
			// failure in one does not stop the rest.
			try {

				cap = UberSocialApplication.getApp(UberSocialClearCache.this)
						.getCachedApi();

				// Clear Image Cache
				ImageCache.reset();

				// Clear PostUp configuration storage
				try {
					deleteFilesInDirectory(new File(PostUpService.POSTUP_CONFIGURATION_STORAGE_LOCATION));
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Clear image cache directory
				try {
					deleteFilesInDirectory(new File(UberSocialPreferences.getImageCachePath()));
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Recreated after the directory wipe, although deleteFilesInDirectory already
				// keeps files named .nomedia.
				UberSocialPreferences.createNoMediaFile();

				com.lantator.net.image.ImageCache imageCache = UberSocialApplication.getApp(
						UberSocialClearCache.this).getImageCache();
				// When getImageCache returns null, this step is skipped and the API store is still
				// cleared.
				if (imageCache != null) {
					imageCache.clearMemoryCache();
					imageCache.clearCache();
				}

				cap.clearall();

			} catch (Exception e1) {
				e1.printStackTrace();
			}

			return null;
		}

		/**
		 * Recurses into subdirectories and deletes only files, so the directories themselves
		 * remain. Files named .nomedia and any path containing the theme cache path are kept.
		 * listFiles returns null for a missing path or a plain file, in which case nothing is
		 * deleted.
		 */
		public void deleteFilesInDirectory(File fileOrDirectory) {
			File[] allFiles = fileOrDirectory.listFiles();
			if (allFiles != null)
				for (File file : allFiles) {
					if (file.isDirectory()) {
						deleteFilesInDirectory(file);
					} else {
						if (!file.getName().equals(".nomedia")
								&& !file.getAbsoluteFile().toString()
										.contains(UberSocialPreferences.getThemeCachePath()))
							file.delete();
					}
				}

		}

		@Override
		protected void onPreExecute() {
			((LinearLayout) findViewById(R.id.userfeedback)).setVisibility(View.VISIBLE);

		}

		@Override
		protected void onPostExecute(Void result) {
			// The toast appears even if doInBackground caught an exception and stopped part way.
			Toast.makeText(getBaseContext(), getText(R.string.info_cache_cleared), Toast.LENGTH_LONG).show();
			finish();
		}

	}
}
