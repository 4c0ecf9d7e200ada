/*
 * Checks MaskImageView's scribble and outline modes by drawing strokes with Host on a 200 by 200
 * view in a bare activity and counting mask-generated callbacks in mGenerated: scribble keeps an
 * open stroke as its mask, while outline ignores an open stroke and fills a closed one.
 */
package com.qualcomm.qces.maskimageview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.widget.FrameLayout;

import com.qualcomm.qces.Host;
import com.qualcomm.qces.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MaskImageViewTest {
    // An open "C" round (100, 100), and a closed square round it.
    private static final float[] OPEN = {150, 50, 50, 50, 50, 150, 150, 150};
    /**
     * The last point stops 10 pixels short of the start at (50, 50), so a stroke counts as closed
     * without returning exactly.
     */
    private static final float[] CLOSED = {50, 50, 150, 50, 150, 150, 50, 150, 50, 60};

    private Activity mActivity;
    private int mGenerated;

    private MaskImageView show(String mode) {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        MaskImageView view = new MaskImageView(mActivity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.mode, mode).build());
        // The image and the view are both 200 by 200, so the tests read mask pixels at the same
        // coordinates they stroke.
        view.setImageBitmap(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        view.setOnMaskGeneratedListener(() -> mGenerated++);
        mActivity.setContentView(view, new FrameLayout.LayoutParams(200, 200));
        // 50 ms runs four frames (0, 16, 32, 48), so the view is laid out before any touch.
        Host.run(mActivity, 50);
        return view;
    }

    @Test
    public void scribbleKeepsAnOpenStrokeAndItsMaskCoversIt() {
        MaskImageView view = show("scribble");
        Host.stroke(mActivity, view, Host.path(OPEN));
        assertEquals(1, mGenerated);
        Bitmap mask = view.getMask();
        assertEquals(Color.WHITE, mask.getPixel(100, 50));
        assertEquals(Color.WHITE, mask.getPixel(50, 100));
        // The inside of the C is left unfilled in scribble mode.
        assertEquals(Color.TRANSPARENT, mask.getPixel(100, 100));
        RectF box = view.getMaskBoundingRect();
        assertTrue(box.left < 50 && box.top < 50 && box.right > 150 && box.bottom > 150);
        // The box reaches past the stroke by its width but stays within 20 pixels of it.
        assertTrue(box.left > 30 && box.top > 30 && box.right < 170 && box.bottom < 170);
    }

    @Test
    public void tooShortStrokeGivesNoMask() {
        MaskImageView view = show("scribble");
        // Three points only 8 pixels apart in all.
        Host.stroke(mActivity, view, 100, 100, 104, 100, 108, 100);
        assertEquals(0, mGenerated);
        assertTrue(view.getMaskBoundingRect().isEmpty());
    }

    @Test
    public void outlineDropsAnOpenStrokeAndFillsAClosedOne() {
        MaskImageView view = show("outline");
        Host.stroke(mActivity, view, Host.path(OPEN));
        assertEquals(0, mGenerated);
        assertTrue(view.getMaskBoundingRect().isEmpty());

        Host.stroke(mActivity, view, Host.path(CLOSED));
        assertEquals(1, mGenerated);
        assertEquals(Color.WHITE, view.getMask().getPixel(100, 100));
        assertFalse(view.getMaskBoundingRect().isEmpty());
    }
}
