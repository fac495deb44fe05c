/*
 * Robolectric test that plays the splash through with the frame clock paused and stepped by hand.
 * It checks that the first image is shown with its shape kept, that a second image replaces it
 * after 2.3 seconds, and that after another 2.3 seconds BaseActivity is started and the splash
 * finishes. shownColour samples the centre pixel of the shown bitmap to tell the images apart.
 */
package com.quasalin.unitybase.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quasalin.unitybase.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private static int shownColour(ImageView view) {
        Bitmap bmp = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // The mask drops the alpha byte, leaving RGB to compare with six-digit hex constants.
        return bmp.getPixel(bmp.getWidth() / 2, bmp.getHeight() / 2) & 0xffffff;
    }

    /** Moves the clock a frame at a time, so that the fades play as on a device. */
    private static void play(long millis) {
        // Steps are 16 ms, about one 60 Hz frame. For 2300 ms that is 144 steps, so 2304 ms pass
        // in total.
        for (long t = 0; t < millis; t += 16)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    @Test
    public void splashPlaysEachImageInOrderThenOpensTheGame() {
        // Frames come only as the test's clock moves, as on a device.
        ShadowChoreographer.setPaused(true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The image is the first child of the first child of the root's first child.
        ViewGroup layout = (ViewGroup) ((ViewGroup) Util.rootView(splash).getChildAt(0)).getChildAt(0);
        ImageView image = (ImageView) layout.getChildAt(0);
        // The centre pixel matches the first image's colour.
        assertEquals(0x1e50c8, shownColour(image));
        // The 90 x 160 image keeps its shape on a screen of another shape.
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // Height over width must stay 160/90, about 1.78, within 0.02, whatever the screen's
        // aspect.
        assertEquals(160 / 90f, shown.getHeight() / (float) shown.getWidth(), 0.02f);

        play(2300);
        assertEquals(0xf08c14, shownColour(image));
        // No next activity has been started after the first image's time.
        assertNull(shadowOf(splash).getNextStartedActivity());

        // After the second image's time, the game activity is started and the splash is finishing.
        play(2300);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(BaseActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
