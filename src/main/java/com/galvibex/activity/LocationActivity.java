/*
 * Shows a static map image for a latitude and longitude passed as intent extras, and lets the user
 * remove the location. Both onCreate and onNewIntent read the extras, hash the coordinate text
 * into a cache key, build a map URL as wide as the display and 200 dp high, and hand both to
 * AvatarLoader to fill mapView. The remove button finishes the activity with result code 2.
 */
package com.galvibex.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvibex.UberSocialApplication;
import com.galvibex.helper.ViewUtils;
import com.galvibex.ui.AvatarLoader;
import com.solronex.helper.util.Md5Hash;
import com.lantator.R;

public class LocationActivity extends AppCompatActivity {

    private double latitude,longitude;
    private TextView removeLocationButton;
    private boolean locationMissing=true;
    ImageView mapView;


    /**
     * Centers the map on the point at zoom 14 with a single red marker; %7C is the URL-encoded
     * pipe that separates the marker style from its location. For example, (1.5, 2.0, 480, 300)
     * gives size=480x300 and markers=color:red%7C1.5,2.0.
     */
    public static String buildStaticMapUrl(double latitude, double longitude, int width,
			int height) {
        return "http://maps.googleapis.com/maps/api/staticmap"
                + "?center=" + latitude + "," + longitude
                + "&zoom=14&size=" + width + "x" + height
                + "&sensor=false"
                + "&markers=color:red%7C" + latitude + "," + longitude;
    }

    @Override
    public void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        readLocationExtras(intent);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        String key = Md5Hash.md5(String.valueOf(latitude) + "," + String.valueOf(longitude));
        String url = buildStaticMapUrl(latitude,longitude, display.getWidth(), ViewUtils.dpToPx(this, 200));
        AvatarLoader.loadImage(key, url, mapView, new Handler(), display.getWidth(), false);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        UberSocialApplication u=(UberSocialApplication)getApplication();
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because the framework rejects window feature requests
        // once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.map_layout);

        mapView=(ImageView)findViewById(R.id.mapview);
        removeLocationButton=(TextView)findViewById(R.id.remove_location);
        removeLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocationActivity.this.setResult(2);
                LocationActivity.this.finish();
            }
        });

        readLocationExtras(getIntent());
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // The cache key comes from both coordinates joined as text with a comma. For example, 1.5
        // and 2.0 hash the text "1.5,2.0".
        String key = Md5Hash.md5(String.valueOf(latitude) + "," + String.valueOf(longitude));
        String url = buildStaticMapUrl(latitude,longitude, display.getWidth(), ViewUtils.dpToPx(this, 200));
        AvatarLoader.loadImage(key, url, mapView, new Handler(), display.getWidth(), false);
    }

    /**
     * Updates the coordinates only when both keys are present; otherwise latitude and longitude
     * keep their earlier values.
     */
    private void readLocationExtras(Intent intent){
        Bundle extras=intent.getExtras();
        if (extras!=null && extras.containsKey("latitude") && extras.containsKey("longitude")){
            latitude=extras.getDouble("latitude");
            longitude=extras.getDouble("longitude");
            locationMissing=false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
