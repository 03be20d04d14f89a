package com.garrotor.advert.mraid;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.appnexus.opensdk.ResultCode;
import com.garrotor.advert.AdError;
import com.garrotor.advert.Category;
import com.garrotor.advert.DebugLog;
import com.garrotor.advert.LocalNotificationReceiver;
import com.garrotor.advert.adattribution.SupportServiceUtils;
import com.garrotor.advert.adattribution.VerveSupportService;
import com.garrotor.advert.mediation.AppNexusExtras;
import com.garrotor.advert.mediation.DFPExtras;
import com.garrotor.advert.mediation.VerveExtras;
import com.garrotor.advert.mraid.geometry.Dimensions;
import com.garrotor.advert.permissions.PermissionChecker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class AdUtils {

    private static String userAgent;

    /** Returns the entire view's content visible frame if possible, or just the screen frame otherwise */
    static Rect getWindowFrame(Context context) {
        Rect rect = null;
        if (context instanceof Activity) {
            Activity activity = (Activity)context;
            rect = new Rect();
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        }

        // Falls back to the full screen size when the context is not an Activity or the visible
        // frame has zero width or height.
        if (rect==null || (rect.right-rect.left==0) || (rect.bottom-rect.top==0)) {
            Point screenSize = getScreenSize(context);
            rect = new Rect(0,0,screenSize.x,screenSize.y);
        }
        return rect;
    }

    /**
     * @param context
     * @return the size of current device screen
     */
    static Point getScreenSize(Context context) {
        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * Converts device-independent pixel value to device pixel value for current context
     * @param context
     * @param dipValue dip values to convert
     * @return converted integer value
     */
    public static int dipToPx(Context context, float dipValue) {
        // The cast truncates toward zero. For example, 10.5 px becomes 10.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, context.getResources().getDisplayMetrics());
    }

    public static int pxToDip(Context context, int pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density; //device screen density
        // Integer division truncates. For example, 15 px at density 2.0 gives 7 dip.
        return (int) (pxValue / scale);
    }


    /** Checks if current rectangle boundaries are still within the maxTouchArea while applying x/y delta changes to offset values
     * @param maxTouchAreaWidth the max width bound for rectangle.
     * @param maxTouchAreaHeight the max height bound for rectangle.
     * @param offsetX  the delta for X axis we are applying to the rectangle's left position
     * @param offsetY  the delta for Y axis we are applying to the rectangle's top position
     * @param originX absolute left position of rectangle from (0,0)
     * @param originY absolute top position of rectangle from (0,0)
     * @param rectangleWidth width of rectangle
     * @param rectangleHeight height of rectangle
     * @return true if the offset rectangle lies completely within the bounds
     */
    public static boolean isWithinBounds(int maxTouchAreaWidth, int maxTouchAreaHeight, int offsetX, int offsetY, int originX, int originY, int rectangleWidth, int rectangleHeight) {
        int x = originX + offsetX;
        int y = originY + offsetY;
        // Edges are inclusive: a rectangle whose right edge equals the max width still counts as
        // inside. For example, x 80, width 20 and max 100 pass.
        if (x < 0 || (x + rectangleWidth) > maxTouchAreaWidth)
            return false;
        if (y < 0 || (y + rectangleHeight) > maxTouchAreaHeight)
            return false;
        return true;
    }

    /**
     * Returns false and leaves origin untouched when the size cannot fit inside bounds on either
     * axis. Otherwise it moves origin in place, one axis at a time, so the caller's array holds
     * the result. For example, x 90, width 20 and bounds width 100 give an overlap of 10, and x
     * becomes 80.
     */
    public static boolean clampToBounds(int[] origin, Dimensions size, Dimensions bounds) {
        if (size.getWidth() > bounds.getWidth() || size.getHeight() > bounds.getHeight())
            return false;

        final int w = size.getWidth();
        final int h = size.getHeight();

        if (origin[0] < 0)
            origin[0] = 0;
        else if (origin[0] + w > bounds.getWidth()) {
            final int overlap = origin[0] + w - bounds.getWidth();
            origin[0] -= overlap;
        }
        if (origin[1] < 0)
            origin[1] = 0;
        else if (origin[1] + h > bounds.getHeight()) {
            final int overlap = origin[1] + h - bounds.getHeight();
            origin[1] -= overlap;
        }

        return true;
    }

    @SuppressLint("NewApi")
    public static void setBackgroundCompat(View view, Drawable drawable) {
        // The type check depends on the device's API level at run time, not on the build target.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            // setBackground is not available below API 16
            @SuppressWarnings("deprecation")
            final Drawable temp = drawable;
            view.setBackgroundDrawable(temp);
        } else {
            view.setBackground(drawable);
        }
    }

    /** Reads the stream as UTF-8 text, ending every line with a line break.
     * @param in
     * @return the entire file as a single string
     * @throws IOException
     */
    static String readStream(InputStream in) throws IOException {
        // Decodes as UTF-8 and ends every line with "\n", so "\r\n" endings become "\n" and a last
        // line without a break gains one.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        StringBuilder out = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            out.append(line);
            out.append("\n");
        }
        reader.close();
        return out.toString();
    }


    /** Check to see if intent can be invoked, and there is a valid handler for this intent.
     *
     * @param context application context for get the Package Manager
     * @param intent the intent we are checking if it can be properly invoked
     * @return false if Package Manager does not list any components, true if there are resolving components
     */
    public static boolean isIntentResolvable(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        // Flags of 0 count every matching activity, including ones not marked as the default.
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
        return activities.size() > 0;
    }

    /** Care must be taken: if the string is null it returns false!
     * @param testString the string to check against the following string[]
     * @param stringArray the strings to compare against
     * @return true if one of the strings equals testString. this is case sensitive.
     */
    public static boolean containsString(final String testString, final String[] stringArray) {
        if (testString==null)
            return false;

        boolean found=false;
        // Every element of stringArray must be non-null, because each one is the receiver of
        // equals.
        for (String t : stringArray) {
            if (t.equals(testString)) {
                found = true;
                break;
            }
        }
        return found;
    }

	/** Checks whether hardware acceleration is enabled for the activity, first through its window flags
     * and then through its manifest entry.
     * @param activity the activity whose window and manifest flags are checked
     * @return true if hardware acceleration is enabled.
	 */
    public static boolean isFullScreenActivity(final Activity activity) {
        final Window window = activity.getWindow();
        boolean hardwareAccelerated = false;
        if (window!=null)
             hardwareAccelerated = ((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED) != 0);
        if (!hardwareAccelerated) {
            try {
                final PackageManager pm = activity.getPackageManager();
                final ActivityInfo ai = pm.getActivityInfo(activity.getComponentName(), 0);
                hardwareAccelerated = ((ai.flags & ActivityInfo.FLAG_HARDWARE_ACCELERATED) != 0);
            } catch (final Exception e) {
                DebugLog.debug("Utils, e: " + e.getMessage());
            }
        }
		return hardwareAccelerated;
	}

    public static boolean isTablet(Context context) {
        // Any size bucket at or above LARGE, including XLARGE, counts as a tablet.
        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE);
    }

    public static Date parseDate(String dateStr) {
	    // A new parser is built on every call because SimpleDateFormat is not thread-safe.
	    // Locale.ENGLISH lets English day and month names parse whatever the device locale is. A
	    // null or unparseable input returns null.
	    SimpleDateFormat parser = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
	    Date date = null;
	    try {
	        date = parser.parse(dateStr);
        } catch (Exception ignored) {
            // it's ok, just return null
        }
    	return date;
    }

    public static void scheduleNotification(Context context, String notifText, Date targetDate) {
        // The random id is both the request code and the extra. Distinct request codes keep each
        // PendingIntent separate, because extras take no part in PendingIntent matching. Two calls
        // that draw the same id replace one another under FLAG_UPDATE_CURRENT.
        int id = new Random().nextInt();

        Intent notifIntent = new Intent(context, LocalNotificationReceiver.class);
        notifIntent.putExtra("notifId", id);
        notifIntent.putExtra("notifText", notifText);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC fires at wall-clock time and does not wake the device. targetDate must be non-null.
        alarmManager.set(AlarmManager.RTC, targetDate.getTime(), pendingIntent);
    }

    /**
     * Checks if location provider is usable (ie. permissions and platform).
     *
     * @param context	Activity context
     * @param lm	LocationManager instance
     * @param provider	LocationManager provider to check
     * @return	True if the permission for the provider is held and a matching provider is enabled
     */
    public static boolean isLocationProviderUsable(Context context, LocationManager lm, String provider) {
        boolean perms_fine = hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        boolean perms_coarse = hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);

        boolean usable = false;
        // A GPS query needs the fine permission and is satisfied by either provider being on. A
        // network query needs the coarse permission and only the network provider.
        if (perms_fine && LocationManager.GPS_PROVIDER.equals(provider)) {
            // We have fine permissions, so either the network or the GPS provider will do
            usable = (lm != null && (isProviderEnabled(lm, LocationManager.NETWORK_PROVIDER) || isProviderEnabled(lm, LocationManager.GPS_PROVIDER)));
        } else if (perms_coarse && LocationManager.NETWORK_PROVIDER.equals(provider)) {
            // We have coarse permissions, so only the network provider will do
            usable = (lm != null && isProviderEnabled(lm, LocationManager.NETWORK_PROVIDER));
        }
        return usable;
    }

    // Any failure of the platform call counts as a disabled provider.
    private static boolean isProviderEnabled(LocationManager locationManager, String provider) {
        try {
            return locationManager.isProviderEnabled(provider);
        } catch (Exception e) {
            AdLog.debug("isProviderEnabled: " + e.getMessage());
        }
        return false;
    }

    /**
     * Returns true if only the coarse location permission is held, or if the network
     * provider is on while the GPS provider is off.
     */
    public static boolean isLocationAvailable(Context context) {
        boolean perms_fine = hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        boolean perms_coarse = hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        boolean coarseOnly = perms_coarse && !perms_fine;

        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        boolean network = isProviderEnabled(lm, LocationManager.NETWORK_PROVIDER);
        boolean gps = isProviderEnabled(lm, LocationManager.GPS_PROVIDER);

        return coarseOnly || (network && !gps);
    }

    /**
     * Checks that there are any usable location providers on the phone.
     *
     * @param context  Activity context
     * @return  boolean indicating if a usable location provider exists
     */
    public static boolean isAnyLocationProviderEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        boolean gps = hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                && isLocationProviderUsable(context, locationManager, LocationManager.GPS_PROVIDER);
        boolean network = isLocationProviderUsable(context, locationManager, LocationManager.NETWORK_PROVIDER);

        // The non-short-circuit | always evaluates both flags.
        return (gps | network);
    }

    /** If a network is available(it may or  may not be connected)
     * @param context to get the Connectivity Manager
     * @return false if can never possible have a connection.
     */
    public static boolean hasActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork!=null;
    }

    /** if currently connected to a network
     * @param context to get the Connectivity Manager
     * @return false is definitely offline
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return (activeNetwork!=null && activeNetwork.isConnected());
    }

    /**
     * Checks if <code>permission</code> is granted to the caller or to this
     * process. If the check fails, we assume false.
     *
     * @param context		Activity context
     * @param permission	Permission string
     * 
     * @return True if permission is granted
     */
    public static boolean hasPermission(Context context, String permission) {
        boolean has_permission = false;
        try {
            // Any Throwable from the check counts as not granted.
            has_permission = (context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);

        } catch (Throwable e) {
            AdLog.debug("checkCallingOrSelfPermission: " + e.getMessage());
        }
        return has_permission;
    }

    public static String joinPath(String... pathSegments) {
        StringBuilder filePathBuilder = new StringBuilder();
        // Separators go only between segments, so at least one segment is required. For example,
        // ("a","b","c") gives "a/b/c" where the separator is '/'.
        for (int i=0; i<pathSegments.length-1; i++) {
            filePathBuilder.append(pathSegments[i]);
            filePathBuilder.append(java.io.File.separator);
        }
        filePathBuilder.append(pathSegments[pathSegments.length-1]);
        return filePathBuilder.toString();
    }

    public static List<File> listFilesRecursive(File dir) throws FileNotFoundException {
        List<File> files = new ArrayList<File>();
        // dir must be a readable directory, since listFiles returns null otherwise. Every entry
        // that is not a plain file is descended into as a directory.
        for (File f : dir.listFiles()) {
            if (f.isFile()) {
                files.add(f);
            } else {
                List<File> dirFiles = listFilesRecursive(f);
                files.addAll(dirFiles);
            }
        }
        return files;
    }

    public static void deleteRecursively(File file) {
        try {
            // Children are deleted first because a directory can only be deleted once it is empty.
            // A failure anywhere is logged, not thrown.
            if(file.isDirectory()) {
                File[] children = file.listFiles();
                for(File f : children) {
                    deleteRecursively(f);
                }
            }
            if(!file.delete()) {
                DebugLog.debug("Cannot delete folder!");
            }
        }
        catch(Exception e) {
            AdLog.info("Cannot delete file");
        }
    }


    static String getUserAgent() {
        // The result is cached statically after the first build. An empty cached value is rebuilt
        // on the next call.
        if (!TextUtils.isEmpty(userAgent))
            return userAgent;

        Locale loc = Locale.getDefault();

        // builds a browser-like user agent string from the platform and locale details
        StringBuffer buffer = new StringBuffer();
        String version = Build.VERSION.RELEASE;

        if (version.length() > 0) {
            buffer.append(version);
        } else {
            // default to "1.0"
            buffer.append("1.0");
        }
        buffer.append("; ");
        String language = loc.getLanguage();

        if (language != null) {
            buffer.append(language.toLowerCase());
            String country = loc.getCountry();
            if (country != null) {
                buffer.append("-");
                buffer.append(country.toLowerCase());
            }
        } else {
            buffer.append("en");
        }
        if (Build.VERSION.CODENAME.equals("REL")) {
            // release builds add the device model here:
            String model = Build.MODEL;
            if (model.length() > 0) {
                buffer.append("; ");
                buffer.append(model);
            }
        }
        String id = Build.ID;
        if (id.length() > 0) {
            buffer.append(" Build/");
            buffer.append(id);
            }
        // The platform and locale details go inside the parentheses. For example, release "7.0"
        // with locale en_US gives "Mozilla/5.0 (Linux; U; Android 7.0; en-us; ...".
        final String userAgent = String.format("Mozilla/5.0 (Linux; U; Android %s) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1", buffer);
        AdUtils.userAgent = userAgent;
        return AdUtils.userAgent;
    }

    public static Map<String,String> toLowerCaseKeys(Map<String,String> keywords) {
        if(keywords!=null) {
            Map<String,String> newKeywords = new HashMap<String,String>();
            for (Map.Entry<String, String> entry : keywords.entrySet()) {
                final String key = entry.getKey();
                warnOnMisnamedKeyword(key);
                // Keys that differ only by case collapse into one entry, and whichever HashMap
                // iteration reaches last wins. Null or empty keys are kept as they are. A null map
                // returns null.
                newKeywords.put(!TextUtils.isEmpty(key) ? key.toLowerCase() : key, entry.getValue());
            }
            return newKeywords;
        }
        return null;
    }

    private static void warnOnMisnamedKeyword(String keyword) {
        if (TextUtils.isEmpty(keyword)) {
            return;
        }
        String[] expectedKeywords = {
                "ad_keyword",
                "ad_width",
                "ad_height"
        };
        for (String expectedKeyword : expectedKeywords) {
            // Warns only when the key matches an expected name apart from case. Exact matches and
            // unrelated keys stay silent.
            if (!expectedKeyword.equals(keyword) && expectedKeyword.equals(keyword.toLowerCase())) {
                AdLog.debug(String.format("Wrong MoPub configuration! Parameter \"%s\" must be named \"%s\", fixing to \"%s\".",
                        keyword, expectedKeyword, expectedKeyword));
                return;
            }
        }
    }

    public static String getStringResource(Context context, String resourceName) {
        Resources resources = context.getResources();
        // getIdentifier returns 0 when no resource has this name in the app's package, so the
        // lookup happens by name at runtime.
        int resId = resources.getIdentifier(resourceName, "string", context.getPackageName());
        if (resId > 0) {
            return resources.getString(resId);
        } else {
            return null;
        }
    }

    public static boolean getBooleanResource(Context context, String resourceName, boolean defValue) {
        Resources resources = context.getResources();
        // A missing bool resource yields defValue instead of an exception.
        int resId = resources.getIdentifier(resourceName, "bool", context.getPackageName());
        if (resId > 0) {
            return resources.getBoolean(resId);
        } else {
            return defValue;
        }
    }

    public static int getIntegerResource(Context context, String resourceName, int defValue) {
        Resources resources = context.getResources();
        // A missing integer resource yields defValue instead of an exception.
        int resId = resources.getIdentifier(resourceName, "integer", context.getPackageName());
        if (resId > 0) {
            return resources.getInteger(resId);
        } else {
            return defValue;
        }
    }

    /** Maps an AdError to a numeric mediation error code.
     * @param error
     * @return 2 for network errors, 1 for invalid requests, 0 otherwise
     */
    public static int errorToCode(AdError error) {
        int errorCode = 0;
        // CANCELED and any other unlisted value fall through to 0.
        switch (error.getError()) {
            case NETWORK_ERROR:
                errorCode = 2;
                break;
            case INVALID_REQUEST:
                errorCode = 1;
                break;
            case BAD_RESPONSE:
            default:
                errorCode = 0;
                break;
        }
        return errorCode;
    }

    public static ResultCode toResultCode(AdError failureReason) {
        // Values without a case keep the INTERNAL_ERROR default.
        ResultCode resultCode = ResultCode.INTERNAL_ERROR;
        switch(failureReason.getError()){
            case NETWORK_ERROR:
                resultCode = ResultCode.NETWORK_ERROR;
                break;
            case BAD_RESPONSE:
                resultCode = ResultCode.INTERNAL_ERROR;
                break;
            case INVALID_REQUEST:
                resultCode = ResultCode.INVALID_REQUEST;
                break;
            case CANCELED:
                resultCode = ResultCode.INTERNAL_ERROR;
                break;
        }
        return resultCode;

    }

    public static String resolveAppNexusPartnerKeyword(Context context, String tag, AppNexusExtras appNexusExtras) {
        String appNexusKeyword = appNexusExtras.getPartnerKeyword();
        if(TextUtils.isEmpty(appNexusKeyword)){
            DebugLog.warn(tag + " - AppNexusExtras partner keyword parameter is empty or missing, trying global partner keyword verve_sdk_partner_keyword!");
            appNexusKeyword = SupportServiceUtils.getPartnerKeyword(context);
            if(TextUtils.isEmpty(appNexusKeyword)) {
                DebugLog.error(tag + " - All of the partner keywords: server parameter, AppNexusExtras partner keyword and global partner keyword verve_sdk_partner_keyword are empty or missing!");
            }
        }
        return appNexusKeyword;
    }

    public static String resolveAdKeyword(Context context, String tag, Map<String, String> serverExtras, VerveExtras verveExtras) {
        String verveAdKeyword = null;
        // First checks to see if the ad_keyword parameter is defined
        if(serverExtras.containsKey("ad_keyword")) {
            verveAdKeyword = serverExtras.get("ad_keyword");
        }
        {
            if (TextUtils.isEmpty(verveAdKeyword)) {
                DebugLog.warn(tag + " - ad_keyword parameter is missing, trying local partner keyword !");
                // If the parameter is empty, we will try to use the verveExtras partnerKeyword next
                verveAdKeyword = verveExtras.getPartnerKeyword();
                if (TextUtils.isEmpty(verveAdKeyword)) {
                    // If the verve extras partnerKeyword is empty, we will try to get it from the support service.
                    DebugLog.warn(tag + " - local partner keyword is empty, trying global partner keyword verve_sdk_partner_keyword!");
                    verveAdKeyword = SupportServiceUtils.getPartnerKeyword(context);
                    // If it's still empty, an error is logged.
                    if (TextUtils.isEmpty(verveAdKeyword)) {
                        DebugLog.error(tag + " - All of the partner keywords: ad_keyword, local partner keyword and global partner keyword verve_sdk_partner_keyword are empty!");
                    }
                }
            }
        }
        return verveAdKeyword;
    }

    public static String resolveDfpPartnerKeyword(Context context, String tag, DFPExtras dfpExtras) {
        String dfpKeyword = dfpExtras.getPartnerKeyword();
        if(TextUtils.isEmpty(dfpKeyword)) {
            DebugLog.warn(tag + " - Dfp Extras partner keyword parameter is empty or missing, trying global partner keyword verve_sdk_partner_keyword!");
            dfpKeyword = SupportServiceUtils.getPartnerKeyword(context);
            if(TextUtils.isEmpty(dfpKeyword)) {
                DebugLog.error(tag + " - All of the partner keywords: server parameter, DfpExtras partner keyword and global partner keyword verve_sdk_partner_keyword are empty or missing!");
            }
        }
        return dfpKeyword;
    }

    /**
     * This method retrieves the VerveExtras object if present.
     */
    public static VerveExtras getVerveExtras(String TAG, Map<String, Object> localExtras) {
        // Always returns a non-null instance with a category set, defaulting to
        // NEWS_AND_INFORMATION.
        VerveExtras verveExtras;

        //get Extras
        if (localExtras == null) {
            DebugLog.info(TAG + ": local extras not provided.");
            verveExtras = VerveExtras.emptyExtras();
            verveExtras.setCategory(Category.NEWS_AND_INFORMATION);
            return verveExtras;
        }

        // Get the VerveExtras from the localExtras bundle
        Object verveExtrasObj = localExtras.get("Verve Ad Network");
        if (verveExtrasObj instanceof VerveExtras) {
            verveExtras = (VerveExtras) verveExtrasObj;
        } else {
            DebugLog.info(TAG + ": MoPubExtras not available inside the local extras");
            verveExtras = VerveExtras.emptyExtras();
        }

        if (verveExtras.getCategory() == null) {
            // If we don't have the category, defaulting to NEWS_AND_INFORMATION.
            DebugLog.info(TAG + ": " + " Category not set, using the default category NEWS_AND_INFORMATION.");
            verveExtras.setCategory(Category.NEWS_AND_INFORMATION);
            return verveExtras;
        }

        return verveExtras;
    }

    public static boolean showImplementationErrorIfDebuggable(Context context, String errorMessage) {
        // The dialog is shown only in debuggable builds. The return value tells the caller whether
        // it appeared.
        boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (debuggable) {
            // An AlertDialog needs an Activity context to show, which is the condition the message
            // reports.
            AlertDialog msg = new AlertDialog.Builder(context)
                    .setTitle("Implementation Error")
                    .setMessage(String.format("The %s must use the context of the Activity!", errorMessage))
                    .create();
            msg.show();
        }
        return debuggable;
    }

    public static String readAssetAsString(Context context, String fileName) {
        AssetManager assets = context.getAssets();
        String templateContent;
        try {
            InputStream in = assets.open(fileName);
            // Read the entire stream
            int size = in.available();
            byte[] buffer = new byte[size];
            in.read(buffer);
            in.close();

            // Convert to string
            templateContent = new String(buffer);
        } catch (Exception e) {
            AdLog.warn("Cannot Read Asset: " + fileName);
            templateContent = null;
        }
        return templateContent;
    }

    public static String readResourceAsString(String resourceName) {
        String templateContent;
        try {
            ClassLoader loader = AdUtils.class.getClassLoader();
            InputStream in = loader.getResourceAsStream(resourceName);
            // Read the entire stream
            int size = in.available();
            byte[] buffer = new byte[size];
            in.read(buffer);
            in.close();

            // Convert to string
            templateContent = new String(buffer);
        } catch (Exception e) {
            AdLog.warn("Cannot Read Resource!");
            templateContent = null;
        }
        return templateContent;
    }

    public static boolean isLandscape(Context context) {
        int orientation = context.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return true;
        } else {
            return false;
        }
    }

    public static File getFilesDirectory(Context context) {
        return context.getFilesDir();
    }

    /** Helper utility method that replaces the decimals beyond the given precision with zeros
     *
     * @param value the incoming value
     * @param decimalPrecision the max number of decimals 0+
     * @return a string with it at decimalPrecision + numbers
     */
    static String truncateDecimals(double value, int decimalPrecision) {
        // Digits past the precision are set to '0' rather than removed, so the length stays the
        // same. For example, 12.34567 at precision 2 gives "12.34000", which parses back to 12.34.
        // A negative precision returns the plain String.valueOf text.
        String str = String.valueOf(value);
        if (decimalPrecision>=0) {
            final StringBuilder sb = new StringBuilder(str);
            int len = str.length();
            
            int decimal = str.indexOf('.');
            if (decimal > -1) {
                int counter = 0;
                for (int i = decimal+1; i < len; i++) {
                    counter++;
                    if (counter > decimalPrecision) {
                        sb.setCharAt(i, '0');
                    }
                }
            }
            str = sb.toString();
        }
        return str;
    }

    /** used to fuzz up location also
     * @param accuracy
     * @param decimalPrecision
     * @return the accuracy, raised to the minimum for the precision
     */
    static float fuzzAccuracy(float accuracy, final int decimalPrecision) {
        // Each added decimal place shrinks the minimum tenfold, since one degree of latitude is
        // about 111 km. For example, precision 2 and an accuracy of 50 m give 1110 m. Precision
        // above 8 leaves the accuracy unchanged.
        if (decimalPrecision>=0) {
            // set the minimum accuracy based on the precision used
            switch (decimalPrecision) {
                case 0:
                    accuracy = atLeast(accuracy, 111000f); // at least 1 degree
                    break;
                case 1:
                    accuracy = atLeast(accuracy,  11100f); // up to tenth of a degree
                    break;
                case 2:
                    accuracy = atLeast(accuracy,   1110f); // up to 100ths of a degree
                    break;
                case 3:
                    accuracy = atLeast(accuracy,    111f); // up to thousandths of a degree
                    break;
                case 4:
                    accuracy = atLeast(accuracy,     11.1f);
                    break;
                case 5:
                    accuracy = atLeast(accuracy,      1.11f);
                    break;
                case 6:
                    accuracy = atLeast(accuracy,      0.111f);
                    break;
                case 7:
                    accuracy = atLeast(accuracy,      0.0111f);
                    break;
                case 8:
                    accuracy = atLeast(accuracy,      0.00111f);
                    break;
            }
        }
        return accuracy;
    }

    private static float atLeast(float input, final float targ) {
        // Written as !(input > targ) rather than input <= targ so that a NaN accuracy is also
        // replaced by the minimum.
        if (!(input > targ))
            input = targ;
        return input;
	}

    private static double fuzzCoordinate(double loc, final int decimalPrecision) {
        try {
            final String locSub = AdUtils.truncateDecimals(loc, decimalPrecision);
            // If the truncated text does not parse, the coordinate is returned at full precision.
            loc = Double.parseDouble(locSub);
        } catch (final NumberFormatException nfe) {
            AdLog.info("getfuzzedDouble: "+ nfe.getMessage());
        }
        return loc;
    }

    /** Removes precision from the incoming location object.
     * @param loc the location object incoming
     * @return Fuzzes the precision down from the request, bringing the precision overall down
     */
    static Location fuzzLocation(final Location loc, final int decimalPrecision) {
        Location retLoc = null;
        if (loc==null) {
		} else if (decimalPrecision<0) {
			retLoc = loc;
        } else {
            // round to x decimal place
            retLoc = new Location(loc);
            retLoc.setLatitude(fuzzCoordinate(loc.getLatitude(), decimalPrecision));
            retLoc.setLongitude(fuzzCoordinate(loc.getLongitude(), decimalPrecision));
            retLoc.setAccuracy(fuzzAccuracy(loc.getAccuracy(), decimalPrecision));
        }
        return retLoc;
    }

    /** Reduces the precision of the location to the support service's accuracy limit
     * @param loc the incoming last known location
     * @return a copy of the location with reduced precision, or null for a null location
     */
    public static Location getFuzzedLocation(Location loc) {
        // A null location comes back as null. Otherwise the precision comes from the support
        // service's limit.
        Location retLoc = loc;
        if (loc==null) {
		} else {
            int decimalPrecision = VerveSupportService.getLocationAccuracyLimit();
            retLoc = fuzzLocation(loc, decimalPrecision);
        }
        return retLoc;
    }

    static public void showIntegrationErrorNotification(Context context) {
        final String message = "VerveAdSDK Object not created! Please implement Step 5 in our Getting Started Guide. https://sdk-docs.example/android/getting-started#step-5";

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
        .setContentTitle("Verve Ad SDK Integration")
        .setContentText(message)
        .setStyle(new NotificationCompat.BigTextStyle()
        .bigText(message));

        // An icon id of 0 means the app declares none, so no small icon is set.
        if (context.getApplicationInfo().icon > 0) {
            mBuilder.setSmallIcon(context.getApplicationInfo().icon);
        }

        NotificationManager notifyMgr =  (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        String url = "https://sdk-docs.example/android/getting-started#step-5";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pIntent);

        Notification notification = mBuilder.build();
        addVibrationDefaults(context, notification);
        // A fixed id means repeated calls replace one notification instead of stacking.
        notifyMgr.notify(777999, notification);
    }

    static public void showNotification(Context context, String message) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
            .setContentTitle("Verve Ad SDK Integration")
            .setContentText(message)
            .setStyle(new NotificationCompat.BigTextStyle()
            .bigText(message));

        if (context.getApplicationInfo().icon > 0) {
            mBuilder.setSmallIcon(context.getApplicationInfo().icon);
        }

        NotificationManager notifyMgr =  (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pIntent);

        Notification notification = mBuilder.build();
        // The defaults are set after build(), and vibration is asked for only when the
        // permission is held.
        notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
        addVibrationDefaults(context, notification);
        // A fixed id means repeated calls replace one notification instead of stacking.
        notifyMgr.notify(444555, notification);
    }

	@TargetApi(Build.VERSION_CODES.N)
    public static boolean isInMultiWindow(Activity activity) {
        // The version check runs before isInMultiWindowMode, which exists only from API 24, and a
        // null activity returns false.
        return activity != null && Build.VERSION.SDK_INT>=Build.VERSION_CODES.N && activity.isInMultiWindowMode();
    }

    public static String readRawTemplate(Context context, int id) {
        AdLog.info("Loading template: " + id);
        InputStream in = context.getResources().openRawResource(id);

        if (in == null) {
            throw new IllegalArgumentException("Cannot find template: " + id);
        }

        StringBuilder tmp = new StringBuilder();
        BufferedReader br = null;

        try {
            // Decodes with the platform default charset. Every line, including the last, ends with
            // '\n'.
            br = new BufferedReader(new InputStreamReader(in));
            String line;
            while ( (line = br.readLine()) != null ) {
                tmp.append(line).append('\n');
            }
        } catch (Exception e) {
            // Read failures are rethrown unchecked. Close failures are only logged.
            throw new IllegalStateException(e);
        } finally {
            try {
                if (br != null)
                    br.close();
                in.close();
            } catch (Exception e) {
                DebugLog.debug("cannot close input stream: " + e.getMessage());
            }
        }
        return tmp.toString();
    }

    /**
     * Makes the notification auto-cancel with lights and sound, and vibrate when the permission is held.
     */
    public static void addVibrationDefaults(Context context, final Notification notification) {
        notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;

        notification.defaults |= Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND;
        // The vibrate default is added only when the VIBRATE permission is held.
        if (PermissionChecker.hasPermission(context,"android.permission.VIBRATE")) {
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        }
    }
    
    @SuppressWarnings("deprecation")
    static Spanned fromHtmlCompat(String source) {
        Spanned html = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // FROM_HTML_MODE_LEGACY matches how the one-argument fromHtml behaved before API 24.
            html = Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
        } else {
            html = Html.fromHtml(source);
        }
        return html;
    }

    public static double getBatteryPercent(Intent batteryStatus) {
        double batteryLevel = -1.0f;

        if (batteryStatus!=null) {
            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            // scale is read into a double so the division is in floating point. For example, level
            // 3 and scale 5 give 60.0 rather than 60.
            double scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            // Missing extras come back as -1, and any reading that is not valid leaves the result
            // at -1.
            if (level>=0 && scale>0) {
                batteryLevel = level * 100 / scale;
            }
        }
        return batteryLevel;
    }

    /**
     * Get the current battery level as a percentage between 0 and 100
     * @return the battery level, or -1 if unknown
     */
    public static float getBatteryLevel(final Context context) {

        final IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Passing a null receiver returns the last sticky battery broadcast without registering
        // anything.
        final Intent batteryStatus = context.registerReceiver(null, batteryFilter);

        double batteryLevel = getBatteryPercent(batteryStatus);

        // convert to float, this should be fine.
        return (float)batteryLevel;
    }

    public static double getBatteryLevelPrecise(final Context context) {

        final IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        final Intent batteryStatus = context.registerReceiver(null, batteryFilter);

        return getBatteryPercent(batteryStatus);
    }

    public static boolean isProxySet() {
        // Only the JVM system property is consulted. A null or empty host means no proxy.
        String proxyAddress = System.getProperty("http.proxyHost");
        DebugLog.debug("Proxy: " + proxyAddress);
        return !TextUtils.isEmpty(proxyAddress);
    }
}
