/*
 * AsyncTask that saves a screenshot of the current activity together with an ad-info text file. On
 * the main thread, onPreExecute hides the button and copies the decor view's drawing cache.
 * doInBackground writes a JPEG under "img" and a text file under "txt" inside the app-private
 * history directory, in a subfolder named after the ad size. Both files share a timestamp name.
 * onPostExecute releases the drawing cache, restores the button and reports success to the
 * callback. The fields decorView, screenshot, date and savedPath carry state between these phases,
 * so the capture must happen before the save.
 */
package com.garrotor.advert.mraid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.garrotor.advert.AdSize;
import com.garrotor.advert.DebugLog;
import com.garrotor.advert.FullscreenAdSize;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ScreenshotTask extends AsyncTask<Void, Void, String> {
    /**
     * Set by captureScreen and used by onResult to release the drawing cache. Cleared at the end
     * of onResult.
     */
    private View decorView;
    private Bitmap screenshot;
    /**
     * Records whether this task hid the button, so onResult restores it only if this task hid it.
     */
    private boolean buttonHidden = false;
    /**
     * Set once per save, so the image and text files get the same name.
     */
    private Date date;
    /**
     * Path of the file written last, by either writeBytes or saveBitmap. Used only in log
     * messages.
     */
    private String savedPath;
    private final WeakReference<Activity> activityRef;
    private final Button button;
    /**
     * Set to null after onFinished, so the callback is told of the result at most once.
     */
    private WeakReference<Callback> listenerRef;
    private final AdSize adSize;
    private final FullscreenAdSize fullscreenSize;
    private final boolean fullscreen;
    private final String adInfo;

    public interface Callback {
        void onBegin();
        void onFinished(boolean success);
    }

    @Override protected String doInBackground(Void... voids) {
        return captureAndSave(voids);
    }

    @Override protected void onPostExecute(String s) {
        onResult(s);
    }

    /**
     * The activity and callback are held weakly, so the task does not keep them alive. The button
     * is held strongly.
     */
    public ScreenshotTask(Activity activity, Callback listener, Button button, String adInfo, AdSize adSize, FullscreenAdSize fullscreenSize, boolean fullscreen) {
        activityRef = new WeakReference<>(activity);
        listenerRef = new WeakReference<>(listener);
        this.button = button;
        this.adSize = adSize;
        this.fullscreenSize = fullscreenSize;
        this.fullscreen = fullscreen;
        this.adInfo = adInfo;
    }

    /**
     * Same private "history" directory that saveAll uses as its root, when called without the SD
     * card.
     */
    public static String getHistoryDir(Context context) {
        return context.getDir("history", Context.MODE_PRIVATE).getAbsolutePath();
    }

    @Override protected void onPreExecute() {
        super.onPreExecute();

        try {
            // Runs on the main thread before any background work. Any exception in capturing is
            // logged, and the task continues with screenshot left null.
            if (listenerRef != null && listenerRef.get() != null) {
                listenerRef.get().onBegin();
            }

            if (button != null && button.getVisibility() == View.VISIBLE) {
                button.setVisibility(View.GONE);
                buttonHidden = true;
            }

            if (activityRef.get() != null) {
                screenshot = captureScreen(activityRef.get());
            }
        } catch (Exception e) {
            AdLog.warn("Error: " + e.getMessage());
        }
    }

    /**
     * Returns "" on success and null on failure. onResult maps this to onFinished(s != null).
     */
    protected String captureAndSave(Void... voids) {
        String result = null;

        try {
            date = new Date();
            // false chooses the app-private history directory, not external storage.
            if (saveAll(false)) {
                result = "";
            }
        } catch (Exception e) {
            AdLog.warn("Error: " + e.getMessage());
        }

        return result;
    }

    protected void onResult(String s) {
        // Runs on the main thread after the background save, whatever its outcome.
        super.onPostExecute(s);

        try {
            decorView.setDrawingCacheEnabled(false);
            decorView.destroyDrawingCache();

            if (button != null && buttonHidden) {
                button.setVisibility(View.VISIBLE);
            }
            // Speed up GC
            if (screenshot != null) screenshot.recycle();

        } catch (Exception e) {

            AdLog.warn("Error: " + e.getMessage());
        } finally {
            if (listenerRef != null && listenerRef.get() != null) {
                // Success means only that the result is non-null, that is, saveAll wrote both
                // files.
                listenerRef.get().onFinished(s != null);
                listenerRef = null;
            }

            System.gc();
            System.gc();
        }
        decorView = null;

    }

    /**
     * The returned bitmap is a copy of the decor view's drawing cache, owned by this task. The cache
     * itself is released by destroyDrawingCache in onResult.
     */
    @SuppressLint("NewApi")
    private Bitmap captureScreen(Activity activity) {
        Window window = activity.getWindow();
        decorView = window.getDecorView();
        decorView.setDrawingCacheEnabled(true);
        decorView.buildDrawingCache();
        Bitmap cache = decorView.getDrawingCache();
        // The copy is needed because destroyDrawingCache in onResult releases the cache bitmap.
        return cache == null ? null : cache.copy(Bitmap.Config.ARGB_8888, false);
    }

    /**
     * The fullscreen flag decides which enum is read, and the other is ignored. Example:
     * fullscreen true with TABLET gives "fullscreen_tablet", and false with MEDIUM_RECTANGLE gives
     * "tablet_rect". A null enum on the chosen branch throws NullPointerException, which
     * captureAndSave turns into a failed result.
     */
    private String getSizeName(AdSize adSize, FullscreenAdSize fullscreenAdSize, boolean fullscreen) {
        String result;

        if (fullscreen) {
            switch (fullscreenAdSize) {
                case PHONE:
                    result = "fullscreen_phone";
                    break;

                case TABLET:
                    result = "fullscreen_tablet";
                    break;

                default:
                    result = "fullscreen_should_not_happen";
                    break;
            }

        } else {
            switch (adSize) {
                case BANNER:
                    result = "banner";
                    break;

                case TABLET_BANNER:
                    result = "tablet_banner";
                    break;

                case MEDIUM_RECTANGLE:
                    result = "tablet_rect";
                    break;

                default:
                    result = "should_not_happen";
                    break;
            }
        }

        return result;
    }

    private boolean ensureDir(File dir) {
        // True if the directory already exists or could be created.
        return dir.exists() || dir.mkdirs();
    }

    /**
     * Keeps the folder at no more than nine entries before the next file is written. Names are
     * timestamps in "yyyyMMdd_HHmmss" form, so sorting them by name puts the oldest first.
     */
    private void trimOldFiles(File dir) {
        if (dir != null) {
            List<File> list = Arrays.asList(dir.listFiles());
            Collections.sort(list, new Comparator<File>() {
                @Override public int compare(File o1, File o2) {
                    return o1.getName().compareToIgnoreCase(o2.getName());
                }
            });

            if (list.size() >= 10) {
                // Deletes the oldest size+1-10 entries. Example: 12 files gives 3 deletions and
                // leaves 9, so the new file makes 10. With exactly 10 files, one is deleted.
                for (int i = 0; i < list.size() + 1 - 10; i++) {
                    DebugLog.log("Deleting: " + list.get(i).getName());
                    if (!list.get(i).delete()) {
                        DebugLog.log("Cannot delete file!");
                    }
                }
            }
        }
    }

    private boolean writeBytes(byte[] bytes, String fileName) {
        boolean saved = false;
        File file = new File(fileName);

        FileOutputStream os = null;

        try {
            // false means the file already exists, for example from a second save in the same
            // second. Writing still goes ahead and overwrites it.
            if (!file.createNewFile()) {
                AdLog.warn("Cannot create file: " + file.getAbsolutePath());
            }
            os = new FileOutputStream(file);

            os.write(bytes);

            // Set only after the write succeeded, so a failed write leaves the earlier path in
            // place.
            savedPath = file.getAbsolutePath();

            saved = true;

        } catch (Exception e) {
            AdLog.warn("Failed creating file: " + file.getAbsolutePath());
        } finally {
            if (os != null) {
                try {
                    // Errors from flush or close are ignored and do not change the saved result.
                    os.flush();
                    os.close();
                } catch (Exception ignored) {
                }
            }
        }

        return saved;
    }

    private boolean saveAll(boolean sdCard) {
        boolean result = false;

        String folderName = getSizeName(adSize, fullscreenSize, fullscreen);
        // The SD-card branch uses an "AdSdk" folder on external storage. A collected activity
        // makes the private branch throw, which captureAndSave reports as failure.
        File root = sdCard ?
                new File(Environment.getExternalStorageDirectory() + File.separator + "AdSdk") :
                new File(activityRef.get().getDir("history", Context.MODE_PRIVATE).getAbsolutePath());

        File sizeFolder = new File(root.getAbsolutePath(), folderName);
        if (!ensureDir(sizeFolder)) {
            AdLog.warn("Failed creating folder: " + sizeFolder.getAbsolutePath());
        } else {
            // Both files are attempted before they are combined, so a failed screenshot does not
            // skip the text file. The result is true only when both were written.
            boolean wroteScreenshot = saveScreenshot(sizeFolder);
            boolean wroteAdInfo = saveAdInfo(sizeFolder);

            result = wroteScreenshot && wroteAdInfo;
        }

        return result;
    }

    private boolean saveScreenshot(File rootDirectory) {
        boolean result = false;

        // With no captured screenshot there is nothing to save, and the result is false.
        if (screenshot != null) {
            File imgFolder = new File(rootDirectory.getAbsolutePath(), "img");

            if (!ensureDir(imgFolder)) {
                AdLog.warn("Failed creating folder: " + imgFolder.getAbsolutePath());
            } else {
                trimOldFiles(imgFolder);
                // Names have one-second resolution, and the same date is used for the matching txt
                // file.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
                String fileName = String.format("%s%s%s.jpg", imgFolder.getPath(), File.separator, sdf.format(date));

                result = saveBitmap(screenshot, fileName);

                if (result) {
                    DebugLog.log("Screenshot saved to: " + savedPath);
                } else {
                    AdLog.warn("Failed saving screenshot");
                }
            }
        }

        return result;
    }

    private boolean saveAdInfo(File rootDirectory) {
        boolean result = false;

        // A null adInfo makes this return false, which fails the whole save.
        if (adInfo != null) {
            File txtFolder = new File(rootDirectory.getAbsolutePath(), "txt");

            if (!ensureDir(txtFolder)) {
                AdLog.warn("Failed creating folder: " + txtFolder.getAbsolutePath());
            } else {
                trimOldFiles(txtFolder);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
                String fileName = String.format("%s%s%s.txt", txtFolder.getPath(),
                        File.separator, sdf.format(date));

                // getBytes uses the platform's default charset.
                result = writeBytes(adInfo.getBytes(), fileName);

                if (result) {
                    DebugLog.log("ad info to: " + savedPath);
                } else {
                    AdLog.warn("Failed saving ad info");
                }
            }
        }

        return result;
    }

    private boolean saveBitmap(Bitmap screenshot, String fileName) {
        boolean saved = false;
        File file = new File(fileName);

        FileOutputStream os = null;

        try {
            if (!file.createNewFile()) {
                AdLog.warn("Failed creating file: " + file.getAbsolutePath());
            }
            os = new FileOutputStream(file);
            // JPEG at quality 80, streamed directly into the new file.
            screenshot.compress(Bitmap.CompressFormat.JPEG, 80, os);
            savedPath = file.getAbsolutePath();

            saved = true;
        } catch (Exception e) {
            AdLog.warn("Failed creating file: " + file.getAbsolutePath());
        } finally {
            if (os != null) {
                try {
                    os.flush();
                    os.close();
                } catch (Exception ignored) {
                }
            }

            // The bitmap is recycled in finally, so it cannot be used after this call whether or
            // not saving succeeded.
            screenshot.recycle();
        }

        return saved;
    }
}
