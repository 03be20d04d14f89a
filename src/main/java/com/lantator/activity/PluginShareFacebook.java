/*
 * Shares a link through the mobile Facebook sharer page in a browser, using the "uri" and
 * EXTRA_TEXT extras of the incoming intent. It then logs a Flurry event and finishes at once.
 */
package com.lantator.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;
import com.lantator.UberSocialCustomization;
import com.lantator.net.api.FlurryLogging;

import java.net.URLEncoder;

public class PluginShareFacebook extends Activity {



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // A missing extra stays an empty string, so its query parameter is sent empty.
        String url = "";
        String title = "";
        Intent theIntent = this.getIntent();
        if (theIntent.hasExtra("uri")) url = theIntent.getStringExtra("uri");
        if (theIntent.hasExtra(Intent.EXTRA_TEXT)) title = theIntent.getStringExtra(Intent.EXTRA_TEXT);

        // Open the mobile Facebook sharer in the browser
        Uri uri = Uri.parse("http://m.facebook.com/sharer.php?u=" + URLEncoder.encode(url) + "&ui_type=s&t=" + URLEncoder.encode(title));
        Intent i = new Intent(Intent.ACTION_VIEW, uri);

        // NEW_TASK lets the browser run in its own task while this activity finishes.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The browser application id extra tells the browser which app sent the request.
        i.putExtra("com.android.browser.application_id", this.getPackageName());

        startActivity(i); 
        // A Flurry session is started just to log the share event, and the activity then closes
        // without showing any UI.
        FlurryLogging.startSession(this, UberSocialCustomization.FLURRY_APP_KEY);
        FlurryAgent.onEvent("tweet/sharefacebook");
        finish();
  }
}
