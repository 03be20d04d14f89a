/*
 * Shows a static map image centered on a latitude and longitude passed as intent extras. onCreate
 * reads the extras, builds a Google static maps URL sized to the display width and 200 dp high,
 * and loads it into the image view through ImageCache, keyed by an MD5 of the coordinates.
 * onNewIntent re-reads the extras into the same fields.
 */
package com.lantator.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;

import com.lantator.R;
import com.lantator.helper.UIHelper;
import com.lantator.helper.util.SimpleMD5;
import com.lantator.ui.ImageCache;

public class LocationActivity extends Activity {

    public static final String KEY_LATITUDE = "latitude";
    public static final String KEY_LONGITUDE = "longitude";

    ImageView mapView;

    private double lat;
    private double lon;
    private boolean showMyLocation = true;

    /**
     * Converts millionths of a degree to degrees, for example 52500000 gives 52.5.
     */
    public static double E6ToDegree(final int e6value) {
        return e6value / 1E6;
    }

    /**
     * The cast truncates toward zero, so 1.0000009 degrees gives 1000000.
     */
    public static int degreeToE6(final double degreeDouble) {
        return (int) (degreeDouble * 1E6);
    }

    /**
     * For 1.5, 2.5, 480 and 300 this gives center=1.5,2.5, size=480x300 and a red marker at the
     * same point; %7C is the URL-encoded '|' between marker style and position.
     */
    public static String getMapUrlForLocation(double aLat, double aLon, int imageWidth, int imageHeight) {
        // Using Google static maps
        return "http://maps.googleapis.com/maps/api/staticmap?center=" + aLat + "," + aLon + "&zoom=14&size=" + imageWidth + "x" + imageHeight
                + "&sensor=false&markers=color:red%7C" + aLat + ',' + aLon;
    }

    @Override
    public void onNewIntent(final Intent newIntent) {
        super.onNewIntent(newIntent);
        parseIntentExtras(newIntent);
    }

    @Override
    protected void onCreate(final Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.map_layout);
        mapView = (ImageView) findViewById(R.id.mapview);

        Intent intent = getIntent();
        parseIntentExtras(intent);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        // Keys the cached image by the coordinates, so the same location reuses the stored image.
        String locationMD5 = SimpleMD5.MD5(String.valueOf(lat) + "," + String.valueOf(lon));
        String url = getMapUrlForLocation(lat, lon, display.getWidth(), UIHelper.dpValueToPixels(this, 200));
        ImageCache.assignRemoteImageToIcon(locationMD5, url, mapView, new Handler(), display.getWidth(), false);
    }

    private void parseIntentExtras(Intent intent) {
        Bundle extras = intent.getExtras();

        // Both keys must be present; otherwise lat and lon keep their previous values, which are
        // 0.0 on first creation.
        if (extras != null && extras.containsKey(KEY_LATITUDE) && extras.containsKey(KEY_LONGITUDE)) {
            lat = extras.getDouble(KEY_LATITUDE);
            lon = extras.getDouble(KEY_LONGITUDE);

            showMyLocation = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
