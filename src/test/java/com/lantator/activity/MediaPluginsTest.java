package com.lantator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ViewGroup;

import com.lantator.AppTestRunner;
import com.lantator.SignedIn;
import com.lantator.R;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;

/** The composer's photo and video buttons reach the app's plugins through their MIME types. */
@RunWith(AppTestRunner.class)
public class MediaPluginsTest {

    /** Starts the plugin activities that the composer's chooser offers. */
    private static Map<Class<?>, Activity> plugins(SendTweet send, int button) throws Exception {
        send.findViewById(button).performClick();
        Intent pick = shadowOf(send).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        Map<Class<?>, Activity> started = new HashMap<>();
        for (ResolveInfo r : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(pick, 0)) {
            Intent i = new Intent(pick).setClassName(r.activityInfo.packageName, r.activityInfo.name);
            Class<? extends Activity> c = Class.forName(r.activityInfo.name).asSubclass(Activity.class);
            started.put(c, Robolectric.buildActivity(c, i).setup().get());
        }
        return started;
    }

    /** What the device's camera, gallery or recorder hands back to the plugin, and the plugin's own result. */
    private static Intent answer(Activity plugin, Intent data) {
        IntentForResult asked = shadowOf(plugin).getNextStartedActivityForResult();
        shadowOf(plugin).receiveResult(asked.intent, Activity.RESULT_OK, data);
        assertTrue(plugin.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(plugin).getResultCode());
        return shadowOf(plugin).getResultIntent();
    }

    /** The camera (with the photo's EXIF orientation copied to the MediaStore), the gallery, the video recorder
     *  (which names no video: the newest one is taken) and the video gallery each return an item that the
     *  composer attaches. */
    @Test
    public void cameraGalleryRecorderAndVideoGallery() throws Exception {
        SignedIn.testUser();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaStoreStandIn store = MediaStoreStandIn.install();
        Uri inGallery = store.addPhoto(40, 30);
        SendTweet send = Robolectric.buildActivity(SendTweet.class).setup().get();
        List<Intent> results = new ArrayList<>();

        Map<Class<?>, Activity> photo = plugins(send, R.id.photo_btn);
        assertEquals(Set.of(PluginTakePhoto.class, GalleryPicker.class), photo.keySet());
        Activity camera = photo.get(PluginTakePhoto.class);
        IntentForResult capture = shadowOf(camera).getNextStartedActivityForResult();
        Uri shot = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        store.writePhoto(shot, 40, 30);
        ExifInterface exif = new ExifInterface(store.path(shot));
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_OK, null);
        results.add(shadowOf(camera).getResultIntent());
        results.add(answer(photo.get(GalleryPicker.class), new Intent().setData(inGallery)));

        Map<Class<?>, Activity> video = plugins(send, R.id.camera_btn);
        assertEquals(Set.of(PluginVideoRecorder.class, GalleryVideoPicker.class), video.keySet());
        Uri older = store.addVideo("older clip".getBytes(StandardCharsets.UTF_8));
        Uri recorded = store.addVideo("recorded clip".getBytes(StandardCharsets.UTF_8));
        results.add(answer(video.get(PluginVideoRecorder.class), new Intent()));
        results.add(answer(video.get(GalleryVideoPicker.class), new Intent().setData(older)));

        assertEquals(shot, results.get(0).getData());
        try (Cursor c = send.getContentResolver().query(shot, new String[] {MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null)) {
            c.moveToFirst();
            assertEquals("90", c.getString(0));
        }
        assertEquals(recorded, results.get(2).getData());

        Set<Uri> attached = new HashSet<>();
        for (Intent result : results) {
            send.findViewById(R.id.photo_btn).performClick();
            shadowOf(send).receiveResult(shadowOf(send).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
            SignedIn.settle();
        }
        ViewGroup holder = (ViewGroup) send.findViewById(R.id.attachments_holder);
        for (int i = 0; i < holder.getChildCount(); i++) {
            SendTweet.MediaModel m = (SendTweet.MediaModel) holder.getChildAt(i).getTag();
            attached.add(m.getOriginUri());
            assertEquals(m.getOriginUri().toString().contains("/video/"), m.isVideo());
        }
        assertEquals(Set.of(shot, inGallery, recorded, older), attached);
    }
}
