/*
 * Hosts a WebView that opens the URL stored in preferences and, for non-premium users, fills an ad
 * holder with targeting data and a close button. onCreate wires the views, loads the page, then
 * builds the ad unit. The WebView and chrome clients drive a themed progress bar that appears on
 * each navigation or back step and hides at 100 percent. Ad targeting gathers account, display,
 * theme, postal code, network type, language and location values into one shared map. Visibility
 * is tracked across onResume and onPause so that a flagged timeout runs scheduleTimeThread when
 * the screen returns.
 */
package com.lantator.activity;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.lantator.R;
import com.lantator.UberSocialApplication;
import com.lantator.helper.LocationHelper;
import com.lantator.helper.UberSocialPreferences;
import com.lantator.net.legacytasks.GPSUpdateTask;
import com.lantator.net.legacytasks.UberSocialCheckInService;
import com.lantator.ui.themes.UberSocialTheme;

import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MobileViewActivity extends Activity {
	private static final String TAG = "MobileViewActivity";
	private UberSocialPreferences prefs;
	protected Handler mHandler;
	private UberSocialApplication application;
	protected ProgressBar mProgressBarWeb;

	protected UberSocialTheme theme;

	private WebView mobileTwitter;

	/**
	 * True between onResume and onPause.
	 */
	private boolean isVisible = false;

	/**
	 * When true, the next onResume calls scheduleTimeThread once and resets this to false.
	 */
	private boolean timeOutDuringInvisibility = false;

	private Timer requestIntervalTimer;
	private boolean adUpdateEnabled = true;

	private boolean mLastEnableLinkExplorer;

	/**
	 * Holds targeting values under keys such as USER_ID, THEME and NT. adViewLoadAdMarvel rebuilds
	 * it on each call, and getLocationForAdvertismentTargeting writes into it, so the map must
	 * exist before that method runs.
	 */
	HashMap<String, Object> advertismentTargetParams;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.web_view);

		application = UberSocialApplication.getApp(this);
		prefs = application.getPrefs();

		mHandler = new Handler();
		theme = application.getUberSocialTheme();

		mProgressBarWeb = (ProgressBar) findViewById(R.id.progressweb);

		// Order matters: the ad unit reads prefs and application, which are set above.
		renderWebView();
		loadAdvertismentUnit();
		advertismentOnStart();

	}

	private void renderWebView() {
		mobileTwitter = (WebView) findViewById(R.id.mobile_twitter);
		mobileTwitter.setWebViewClient(new MyWebViewClient());
		mobileTwitter.getSettings().setJavaScriptEnabled(true);
		mobileTwitter.getSettings().setUseWideViewPort(false);
		mobileTwitter.getSettings().setBuiltInZoomControls(true);
		mobileTwitter.getSettings().setPluginsEnabled(true);
		mobileTwitter.getSettings().setUserAgent(1);
		mobileTwitter.loadUrl(application.getPrefs().getWebViewUrl());
		// The bar is shown as soon as the load starts. The chrome client set below then advances
		// it and hides it when progress reaches 100.
		showWebProgressBar();

		mobileTwitter.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				updateWebProgressBar(progress);

				if (progress == 100) {
					hideWebProgressBar();
				}

			}
		});

	}

	/**
	 * Resets progress to 0 and reapplies the theme's drawable each time, so every navigation
	 * starts a fresh bar in the current theme.
	 */
	public void showWebProgressBar() {
		mProgressBarWeb.setVisibility(View.VISIBLE);
		mProgressBarWeb.setProgress(0);
		mProgressBarWeb.setProgressDrawable(theme.getProgressBarDrawable());
	}

	public void hideWebProgressBar() {
		mProgressBarWeb.setVisibility(View.GONE);
	}

	private void updateWebProgressBar(int progress) {
		mProgressBarWeb.setProgress(progress);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through WebView history and shows the bar again for the reload. It closes the
		// activity only when there is no page to return to, and the key is consumed in both cases.
		// Other keys fall through to the default handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (mobileTwitter.canGoBack()) {
					showWebProgressBar();
					mobileTwitter.goBack();
				} else {
					finish();
				}
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();

		isVisible = true;

		if (timeOutDuringInvisibility) {
			scheduleTimeThread();
			timeOutDuringInvisibility = false;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		isVisible = false;
	}

	protected void loadAdvertismentUnit() {

		// Ads are built only for non-premium users whose layout has an ad holder; otherwise
		// execution falls through to hiding the holder.
		if (prefs != null && !prefs.isEnablePremium()) {
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if (findViewById(R.id.adholder) != null) {
				adViewLoadAdMarvel(display);
				return;
			}
		}
		findViewById(R.id.adholder).setVisibility(View.GONE);
	}

	public void removeAdview(FrameLayout adHolder) {
		adHolder.removeAllViews();
	}

	public void adCloseButton(final FrameLayout adHolder) {

		final LayoutInflater inflater = LayoutInflater.from(this);
		// Converts 37 dp to pixels, rounding to the nearest pixel: at density 1.5, 37 × 1.5 + 0.5
		// = 56.0, giving a 56 px square.
		final int imageSize = (int) (37 * this.getResources().getDisplayMetrics().density + 0.5f);
		final View v = inflater.inflate(R.layout.adunit_close, null);
		adHolder.addView(v, new ViewGroup.LayoutParams(imageSize, imageSize));
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hides the whole holder rather than removing its views, so the ad stays hidden
				// until the holder is made visible again.
				adHolder.setVisibility(View.GONE);

			}

		});

	}

	private void advertismentOnStart() {
		if (!prefs.isEnablePremium()) {
		}
	}

	private void advertismentOnStop() {
		if (!prefs.isEnablePremium()) {
		}
	}

	private void getLocationForAdvertismentTargeting(boolean acquirelocation) {
		// A current fix is used first, otherwise the last location stored in preferences. Values
		// are written as "latitude,longitude", e.g. "12.5,-3.25".
		Location loc = LocationHelper.getLocation(this);

		if (loc != null) {
			advertismentTargetParams.put("GEOLOCATION", loc.getLatitude() + "," + loc.getLongitude());
		} else {
			loc = prefs.getLastLocation();
			advertismentTargetParams.put("GEOLOCATION", loc.getLatitude() + "," + loc.getLongitude());
			if (acquirelocation) {
				// Without a current fix, a network-provider lookup is started. Only a full fix is
				// saved to preferences, so it feeds the fallback on a later call rather than this
				// map. Every callback stops the task.
				new GPSUpdateTask(this, LocationManager.NETWORK_PROVIDER, new GPSUpdateTask.OnLocationFixListener() {

					@Override
					public void onApproxLocationFix(GPSUpdateTask gpsUpdateTask, Address location) {
						gpsUpdateTask.stopService();
					}

					@Override
					public void onLocationFix(GPSUpdateTask gpsUpdateTask, Address location) {
						prefs.setLastLocation(location);
						gpsUpdateTask.stopService();
					}

					@Override
					public void onLocationFailed(GPSUpdateTask gpsUpdateTask, CharSequence errorMsg) {
						gpsUpdateTask.stopService();
					}

				});
			}
		}
	}

	private void scheduleTimeThread() {

	}

	TimerTask adUpdateTask;

	public void adViewLoadAdMarvel(final Display display) {
		try {
			// The selected theme name is passed with the "com.ubersocial.theme." prefix stripped.
			advertismentTargetParams = UberSocialCheckInService.getDemograpicsData(getApplicationContext(),
					application.getPrefs().getSelectedTheme().replace("com.ubersocial.theme.", ""));
			getLocationForAdvertismentTargeting(true);
		} catch (VerifyError e) {
			advertismentTargetParams = new HashMap<String, Object>();
		}

		advertismentTargetParams.put("USER_ID", String.valueOf(application.getCachedApi().getDefaultAccount().getUser_id()));
		advertismentTargetParams.put("USER", "twitter/" + application.getCachedApi().getDefaultAccount().getUsername());
		advertismentTargetParams.put("WIDTH", String.valueOf(display.getWidth()));
		advertismentTargetParams.put("USER_NAME", String.valueOf(application.getCachedApi().getDefaultAccount().getUsername()));
		advertismentTargetParams.put("THEME", UberSocialTheme.getThemeName(application.getPrefs().getSelectedTheme()));

		advertismentTargetParams.put("POSTAL_CODE", prefs.getPostalCode());
		advertismentTargetParams.put("UBERAPI", "false");

		// Determine what type of network you are connecting to cellular or wifi
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni != null) {
				// NT is "2" on Wi-Fi and "1" for any other active network, for no active network,
				// and when the connectivity service is unavailable.
				advertismentTargetParams.put("NT", ni.getType() == ConnectivityManager.TYPE_WIFI ? "2" : "1");
			} else {
				advertismentTargetParams.put("NT", "1");
			}
		} else {
			advertismentTargetParams.put("NT", "1");
		}

		// Language
		final Locale currentLocale = Locale.getDefault();
		// Unlisted languages default to 1, the same code as English; a German locale, for example,
		// gives 4.
		int languageParam = 1;
		if (currentLocale.getLanguage().equalsIgnoreCase("en")) {
			languageParam = 1;
		} else if (currentLocale.getLanguage().equalsIgnoreCase("fr")) {
			languageParam = 2;
		} else if (currentLocale.getLanguage().equalsIgnoreCase("it")) {
			languageParam = 3;
		} else if (currentLocale.getLanguage().equalsIgnoreCase("de")) {
			languageParam = 4;
		} else if (currentLocale.getLanguage().equalsIgnoreCase("es")) {
			languageParam = 5;
		} else if (currentLocale.getLanguage().equalsIgnoreCase("pt")) {
			languageParam = 6;
		} else if (currentLocale.getLanguage().equalsIgnoreCase("zh")) {
			languageParam = 7;
		} else if (currentLocale.getLanguage().equalsIgnoreCase("ja")) {
			languageParam = 8;
		} else if (currentLocale.getLanguage().equalsIgnoreCase("ar")) {
			languageParam = 9;
		}
		// Stored as an Integer, unlike the other values, which are strings.
		advertismentTargetParams.put("DPARAM26", languageParam);

		final FrameLayout adHolder = (FrameLayout) findViewById(R.id.adholder);
		// Clearing first keeps repeated calls from stacking close buttons in the holder.
		removeAdview(adHolder);
		try {
			adCloseButton(adHolder);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			showWebProgressBar();
			// Returning false lets the WebView load the link itself; the override only shows the
			// bar for the new page.
			return false;
		}
	}
}
