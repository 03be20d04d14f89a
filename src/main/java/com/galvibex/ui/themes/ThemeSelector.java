/*
 * Shows the themes held by the app's theme manager as a list, with a footer row that opens an
 * external page of more themes in the browser. The adapter gets the application object along with
 * the theme list, so what happens when a row is picked is decided there and not in this activity.
 */
package com.galvibex.ui.themes;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;

import com.galvibex.UberSocialApplication;
import com.galvibex.ui.adapter.ThemeAdapter;
import com.lantator.R;

/**
 * Interactive theme selector.
 * 
 */

public class ThemeSelector extends ListActivity {

	private UberSocialApplication application;

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);

		application = UberSocialApplication.getApplication(this);
		setTitle(R.string.pref_chooseskin);

		// footer opening the page with more themes in the browser
		View footer = LayoutInflater.from(this).inflate(R.layout.partial_more_themes, null);
		// The footer is added before setListAdapter below, because older ListView versions reject
		// addFooterView once an adapter is set.
		getListView().addFooterView(footer);
		getListView().setFooterDividersEnabled(true);
		footer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://themes.example/factory"));
				// The new-task flag and the package name as the browser's application id let the
				// browser reuse one window for repeated taps from this app.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
				startActivity(intent);
			}
		});
		
		setListAdapter(new ThemeAdapter(this, application.getAppController().getThemeManager().getThemes(), application));
		
	}
}
