package com.lantator.helper;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.lantator.AppTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import junit.framework.AssertionFailedError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The filter chosen for a photo is applied on send (SendTweet:2309); an unknown filter is refused. */
@RunWith(AppTestRunner.class)
public class FilterHelperTest {

    @Test
    public void sendAppliesTheChosenFilter() throws Exception {
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                b.setPixel(x, y, Color.rgb(30 * x, 30 * y, 128));
            }
        }
        File photo = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Activity send = Robolectric.buildActivity(Activity.class).get();
        for (int preset = 1; preset <= 10; preset++) {
            String sent = FilterHelper.applyFilterToGeTJPEGImagePath(send, photo.getPath(), preset, 3, true);
            assertNotEquals("preset " + preset, "file://" + photo.getPath(), sent);
            Bitmap result = BitmapFactory.decodeFile(sent.substring("file://".length()));
            assertNotEquals("preset " + preset, b.getPixel(5, 2), result.getPixel(5, 2));
        }
        try {
            FilterHelper.applyFilterToGeTJPEGImagePath(send, photo.getPath(), 11, 3, true);
            fail();
        } catch (AssertionFailedError expected) {
        }
    }

    /** The warm filter (preset 1) does not wash a mid-grey photo out towards white. */
    @Test
    public void warmFilterKeepsAGreyPhotoFromTurningWhite() throws Exception {
        Bitmap grey = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        grey.eraseColor(Color.rgb(128, 128, 128));
        File photo = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            grey.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Activity send = Robolectric.buildActivity(Activity.class).get();
        String sent = FilterHelper.applyFilterToGeTJPEGImagePath(send, photo.getPath(), 1, 3, true);
        int p = BitmapFactory.decodeFile(sent.substring("file://".length())).getPixel(4, 4);
        assertTrue("grey 128 came out " + Color.red(p) + "," + Color.green(p) + "," + Color.blue(p),
                Math.max(Color.red(p), Math.max(Color.green(p), Color.blue(p))) < 128);
    }
}
