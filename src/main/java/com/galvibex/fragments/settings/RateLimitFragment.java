/*
 * Shows the remaining API call counts. setupPreferences starts a background task that asks the
 * Twitter API wrapper to load its rate-limit status. When that succeeds, the task rebuilds the
 * rate_limits screen from the wrapper's static rateLimits map, one row per limit, in the order
 * given by sorting the RateLimit values. Each row shows the remaining count, or a limit-reached
 * message with the reset time.
 */
package com.galvibex.fragments.settings;

import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceScreen;

import com.galvibex.net.api.twitter.TwitterApiWrapper;
import com.solronex.async.AsyncTask;
import com.solronex.helper.LogHelper;
import com.lantator.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class RateLimitFragment extends BasePreferenceFragment {
    private PreferenceScreen rateLimitScreen;
    public static String TAG = "PreferencesView";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getPreferencesXml() {
        return R.xml.preferences_rate_limit;
    }

    @Override
    public int getTitleResId() {
        return R.string.pref_about;
    }

    @Override
    protected void setupPreferences() {
        super.setupPreferences();

        rateLimitScreen = (PreferenceScreen) a("rate_limits");

        new RateLimitTask().execute(rateLimitScreen);
    }

    private class RateLimitTask extends AsyncTask<PreferenceScreen, Void, Boolean> {
        private PreferenceScreen screen;

        @Override
        protected Boolean doInBackground(PreferenceScreen... params) {
            Boolean success = true;
            try {
                // Kept in a field because onPostExecute receives only the Boolean.
                screen = params[0];
                app.getApi().getTwitterApi().loadRateLimitStatus();
            } catch (Exception e) {
                success = false;
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                try {
                    screen.b();
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

                    Preference tempPref;

                    screen.a("");

                    List<TwitterApiWrapper.RateLimit> values = new ArrayList<>();
                    // Copied into a list so that Collections.sort can reorder it without touching
                    // the shared map.
                    values.addAll(TwitterApiWrapper.rateLimits.values());
                    Collections.sort(values);

                    for (TwitterApiWrapper.RateLimit record : values) {
                        tempPref = new Preference(getActivity());
                        tempPref.b(record.name);
                        // For example, remaining 15 shows 15, while remaining 0 shows the
                        // limit-reached text plus the reset time as HH:mm.
                        if (record.remaining > 0) {
                            tempPref.a(String.valueOf(record.remaining));
                        } else {
                            // resetTime is in seconds; multiplying by 1000L gives the milliseconds
                            // Date expects, using long arithmetic.
                            tempPref.a(getString(R.string.rate_limit_reached) + " " + sdf.format(new Date(record.resetTime * 1000L)));
                        }
                        screen.d(tempPref);
                    }
                } catch (Exception e) {
                    // A failure while building rows is only logged, and rows added before it stay
                    // on the screen.
                    LogHelper.logErrorWithThrowable(TAG, "", e);
                }
            }
        }
    }
}
