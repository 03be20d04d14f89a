/*
 * Shows the open source licenses layout and sets the window title from its string resource.
 */
package com.lantator.activity;

import android.app.Activity;
import android.os.Bundle;

import com.lantator.R;

public class OpenSourceLicenses extends Activity {

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.main_licenses);
		
		setTitle(this.getText(R.string.open_source_licenses));

		
	}

}
