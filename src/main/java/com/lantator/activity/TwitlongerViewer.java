/*
 * Shows the full text behind a TMI or TwitLonger link that arrives as the intent's data URI.
 * onCreate only binds the views and stores the URI. onStart shows the spinner, starts the
 * analytics session and logs a page view and an event, then runs a ViewTask, or finishes the
 * activity if there is no URI. The task fetches the text off the UI thread, puts it in the text
 * view and hides the spinner. onStop ends the analytics session that onStart began.
 */
package com.lantator.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.lantator.R;
import com.lantator.UberSocialCustomization;
import com.lantator.net.api.FlurryLogging;
import com.lantator.net.legacytasks.TMIApi;
import com.lantator.net.legacytasks.TwitlongerApi;

public class TwitlongerViewer extends Activity {

    Uri myUri;

    static final String TAG = "TwitLongerpreview";
    /**
     * Set true in onStart and cleared again by showSpinner(false).
     */
    boolean isUpdating = false;
    TextView textView;
    TextView statusView;
    ProgressBar actvitySpinner;

    public static final int PROGRESS_UPDATE = 18888;
    Handler mHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_textpreview);

        actvitySpinner = (ProgressBar) findViewById(R.id.activityspinner);
        textView = (TextView) findViewById(R.id.webView);
        statusView = (TextView) findViewById(R.id.status_view);

        myUri = getIntent().getData();

        mHandler = new Handler();

    }

    /**
     * Any exception while toggling the progress views is printed and swallowed, so a failure here
     * does not close the screen.
     */
    public void showSpinner(boolean show) {
        try {

            if (show) {
                setProgressBarVisibility(true);
                actvitySpinner.setProgress(0);
                actvitySpinner.setVisibility(View.VISIBLE);
            }

            else {
                isUpdating = false;
                setProgressBarVisibility(false);
                actvitySpinner.setVisibility(View.GONE);
            }
        }

        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        showSpinner(true);
        isUpdating = true;
        textView.setVisibility(View.VISIBLE);
        super.onStart();

        FlurryLogging.startSession(this, UberSocialCustomization.FLURRY_APP_KEY);
        FlurryAgent.onPageView();
        FlurryAgent.onEvent("/preview/twitlonger");

        try {
            // onStart runs each time the activity comes back to the foreground, so the text is
            // fetched again on every return.
            if (this.getIntent().getData() != null) {

                new ViewTask().execute(this.getIntent().getData());
            }

            else {
                finish();
            }

        } catch (Exception e) {
            // Any exception while starting the task also closes the screen.
            finish();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryLogging.endSession(this);
    }

    /**
     * Loads the full text behind a TMI or TwitLonger link.
     */
    public class ViewTask extends AsyncTask<Uri, String, String> {

        @Override
        protected String doInBackground(Uri... params) {

            Uri uri = params[0];
          
            String content = null;

            try {
                // The service is chosen by substring match: any URI whose text contains "tmi.me"
                // goes to TMIApi, and every other URI goes to TwitlongerApi.
                if (uri.toString().contains("tmi.me")) {
                    content = new TMIApi().get(uri.toString());
                } else {
                    content = new TwitlongerApi().get(uri.toString());
                }

            } catch (Exception e) {
                // The exception is only printed and content stays null, so onPostExecute leaves
                // the text view unchanged.
                e.printStackTrace();
            }
            return content;
        }

        @Override
        protected void onPostExecute(String content) {
            // The check compares the result against myUri, which onCreate took from the same
            // intent data the task was started with.
            if (content != null) {

                // the service returns the link itself when the message is gone
                if (myUri.toString().equals(content)) {
                    textView.setText( R.string.twitlonger_message_deleted);
                } else {

                    textView.setText(content);
                }

                showSpinner(false);
            }
        }

    }// ends Viewtask
}
