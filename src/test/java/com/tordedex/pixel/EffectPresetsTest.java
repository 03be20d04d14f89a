package com.tordedex.pixel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.lantator.AppTestRunner;

import junit.framework.AssertionFailedError;

import org.junit.Test;
import org.junit.runner.RunWith;

/** J2: every preset changes the photo; an unknown preset is refused. */
@RunWith(AppTestRunner.class)
public class EffectPresetsTest {

    private static Bitmap photo() {
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                b.setPixel(x, y, Color.rgb(30 * x, 30 * y, 128));
            }
        }
        return b;
    }

    @Test
    public void eachPresetChangesThePixels() {
        Bitmap original = photo();
        for (int preset = 1; preset <= 10; preset++) {
            ImageEditor editor = new ImageEditor(photo());
            ImageEditor preview = editor.copy();
            Bitmap result = EffectPresets.applyEffect(editor, preset).toBitmap();
            assertEquals(8, result.getWidth());
            assertNotEquals("preset " + preset, original.getPixel(5, 2), result.getPixel(5, 2));
            assertEquals("copy untouched", original.getPixel(5, 2), preview.toBitmap().getPixel(5, 2));
        }
    }

    @Test
    public void unknownPresetFails() {
        try {
            EffectPresets.applyEffect(new ImageEditor(photo()), 11);
            fail();
        } catch (AssertionFailedError expected) {
        }
    }
}
