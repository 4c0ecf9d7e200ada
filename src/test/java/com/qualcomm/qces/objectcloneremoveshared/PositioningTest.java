/*
 * Checks two placement helpers under Robolectric: ScreenPositioner.centerInside, which centres a
 * rectangle in a frame and shrinks it first when it does not fit, and BitmapCache, which scales
 * pictures down to fit a 1920 by 1080 box and returns null for a path with no picture.
 */
package com.qualcomm.qces.objectcloneremoveshared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PositioningTest {
    @Test
    public void centerInsideMovesWhatFitsAndShrinksWhatDoesNot() {
        RectF small = new RectF(0, 0, 100, 50);
        // The frame is 300 by 200 and centred at (160, 110), so the 100 by 50 rectangle keeps its
        // size and moves to left 160 - 50 = 110 and top 110 - 25 = 85.
        ScreenPositioner.centerInside(small, new RectF(10, 10, 310, 210));
        assertEquals(new RectF(110, 85, 210, 135), small);

        RectF large = new RectF(0, 0, 600, 200);
        // A 600 by 200 rectangle in a 300 by 300 frame scales by 0.5 to 300 by 100, then centres
        // vertically at top 150 - 50 = 100.
        ScreenPositioner.centerInside(large, new RectF(0, 0, 300, 300));
        assertEquals(new RectF(0, 100, 300, 200), large);
    }

    @Test
    public void bitmapCacheScalesDownOnlyPicturesLargerThanHdAndGivesNullForNoPicture() {
        Bitmap hd = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
        // A picture exactly at 1920 by 1080 comes back as the same object, not as a copy.
        assertSame(hd, BitmapCache.ScaleToScreenDimension(hd));

        // The scale is the smaller of 1920 / 4000 = 0.48 and 1080 / 3000 = 0.36, so 4000 by 3000
        // becomes 1440 by 1080.
        Bitmap large = BitmapCache.ScaleToScreenDimension(
                Bitmap.createBitmap(4000, 3000, Bitmap.Config.ARGB_8888));
        assertEquals(1440, large.getWidth());
        assertEquals(1080, large.getHeight());

        assertNull(BitmapCache.loadBitmapThroughCache(
                RuntimeEnvironment.getApplication().getResources(), "/no/such/picture.png"));
    }
}
