/*
 * Walks the clone flow under Robolectric. Each case launches the mask screen on an all-sky 400 by
 * 250 background and answers its picker with a grey 300 by 200 picture holding a purple square. It
 * outlines the square and launches the result screen from the intent the mask screen starts. The
 * cases then check the blend's pixels, the cut-out's placement, dragging, pinching, rotation,
 * leaving and returning, and saving, comparing blended pixels with Host.near.
 */
package com.qualcomm.qces.objectclone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.qualcomm.qces.Host;
import com.qualcomm.qces.R;
import com.qualcomm.qces.objectcloneremoveshared.ImageSharingIntentExtras;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CloneTest {
    private static final int SKY = 0xFF3080C0;
    private static final int GREY = 0xFFEEEEEE;
    private static final int PURPLE = 0xFF602080;

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private File mObject;
    private Activity mMask;

    @Before
    public void startCloneOnBackground() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Background and object colour are both SKY, so the background is plain.
        File background = Host.picture(mFolder.getRoot(), "background.png", 400, 250, SKY, SKY);
        // The purple square spans (100, 50) to (200, 150), centred at (150, 100).
        mObject = Host.picture(mFolder.getRoot(), "object.png", 300, 200, GREY, PURPLE,
                new Rect(100, 50, 200, 150));
        mMask = Host.launch(new Intent(CloneMaskActivity.CLONE_CUSTOM_INTENT)
                .putExtra(ImageSharingIntentExtras.EXTRA_TARGET_IMAGE, background.getPath())).get();
    }

    /**
     * Checks that the screen asked for an image pick before answering, then runs 50 ms so the
     * answer is shown.
     */
    private void answerPicker(int result, Intent data) {
        Intent asked = shadowOf(mMask).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, asked.getAction());
        assertEquals("image/*", asked.getType());
        shadowOf(mMask).receiveResult(asked, result, data);
        Host.run(mMask, 50);
    }

    /** Outlines the object's square in the picked picture; the corners are in its pixels. */
    private Intent outline(float... corners) {
        answerPicker(Activity.RESULT_OK, new Intent().setData(Host.publish(mObject)));
        ImageView view = mMask.findViewById(R.id.mask_image);
        // Host.onScreen maps the picture's pixels through the image matrix into view coordinates
        // before the touch.
        Host.stroke(mMask, view, Host.onScreen(view, Host.path(corners)));
        // Null when the stroke started nothing.
        return shadowOf(mMask).getNextStartedActivity();
    }

    private ActivityController<? extends Activity> result() throws Exception {
        // A rectangle 20 pixels outside the square on each side, ending at (80, 35), 5 pixels
        // short of its start.
        return Host.launch(outline(80, 30, 220, 30, 220, 170, 80, 170, 80, 35));
    }

    @Test
    public void cancelledPickFinishes() {
        answerPicker(Activity.RESULT_CANCELED, null);
        assertTrue(mMask.isFinishing());
    }

    @Test
    public void pickedObjectShowsOverHalfTransparentBackground() {
        answerPicker(Activity.RESULT_OK, new Intent().setData(Host.publish(mObject)));
        ImageView background = mMask.findViewById(R.id.mask_background);
        assertEquals(0.5f, background.getAlpha(), 0);
        assertEquals(400, Host.shown(mMask, R.id.mask_background).getWidth());
        assertEquals(PURPLE, Host.shown(mMask, R.id.mask_image).getPixel(150, 100));
        assertFalse(mMask.isFinishing());
    }

    @Test
    public void openOutlineWaitsAndClosedOneStartsTheResult() {
        // The same four corners without a return to the start leave the outline open.
        assertNull(outline(80, 30, 220, 30, 220, 170, 80, 170));
        assertFalse(mMask.isFinishing());

        ImageView view = mMask.findViewById(R.id.mask_image);
        Host.stroke(mMask, view, Host.onScreen(view, Host.path(80, 30, 220, 30, 220, 170, 80, 170, 80, 35)));
        Intent next = shadowOf(mMask).getNextStartedActivity();
        assertEquals(CloneResultActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(mObject.getPath(), next.getStringExtra(ImageSharingIntentExtras.EXTRA_OBJECT_IMAGE));
        assertTrue(next.getBooleanExtra(ImageSharingIntentExtras.EXTRA_TEMP_MASK_IMAGE, false));
        File mask = new File(next.getStringExtra(ImageSharingIntentExtras.EXTRA_MASK_IMAGE));
        assertTrue(mask.getName().endsWith(".png") && mask.length() > 0);
        android.graphics.RectF rect = next.getParcelableExtra(CloneResultActivity.EXTRA_MASK_BOUNDING_RECT);
        // The rectangle holds the whole outline but is under 160 wide, at most 20 more than the
        // outline's 140.
        assertTrue(rect.contains(80, 30, 220, 170) && rect.width() < 160);
        assertTrue(mMask.isFinishing());
    }

    @Test
    public void resultShowsTheGlowingCutOutCentredAndBlendsIt() throws Exception {
        Activity result = result().get();
        Bitmap blend = Host.shown(result, R.id.cloneResultBackground);
        // The object's centre lies at the frame's centre (368, 240), background pixel (200, 125).
        assertFalse(Host.near(SKY, blend.getPixel(200, 125)));
        // The corner far from the object stays sky.
        assertTrue(Host.near(SKY, blend.getPixel(20, 20)));
        Bitmap cutOut = Host.shown(result, R.id.cloneResultClipped);
        int x = 0;
        // Scans the middle row from the left to the first pixel that is at least half opaque.
        while (Color.alpha(cutOut.getPixel(x, cutOut.getHeight() / 2)) < 0x80) {
            x++;
        }
        // A red under 0x40 is neither the grey (0xEE) nor the purple (0x60) of the picture, so the
        // edge is drawn in another colour.
        assertTrue(Color.red(cutOut.getPixel(x, cutOut.getHeight() / 2)) < 0x40);
        // The cut-out bitmap's centre, mapped through the view's image matrix, must land within 2
        // pixels of (368, 240).
        float[] centre = {cutOut.getWidth() / 2f, cutOut.getHeight() / 2f};
        ((ImageView) result.findViewById(R.id.cloneResultClipped)).getImageMatrix().mapPoints(centre);
        assertEquals(368, centre[0], 2);
        assertEquals(240, centre[1], 2);
    }

    @Test
    public void dragAndPinchReblendAndThePlaceSurvivesRotation() throws Exception {
        ActivityController<? extends Activity> controller = result();
        Activity result = controller.get();
        ImageView clipped = result.findViewById(R.id.cloneResultClipped);
        // Drags the cut-out 100 view pixels left from its centre; the blend then leaves (200, 125)
        // sky and covers (146, 125).
        Host.stroke(result, clipped, Host.path(368, 240, 268, 240));
        Host.run(result, 50);
        Bitmap blend = Host.shown(result, R.id.cloneResultBackground);
        assertTrue(Host.near(SKY, blend.getPixel(200, 125)));
        assertFalse(Host.near(SKY, blend.getPixel(146, 125)));

        float[] scale = new float[9];
        clipped.getImageMatrix().getValues(scale);
        // A pinch about the new centre whose span grows from 200 to 400 should raise the x scale
        // more than 1.5 times.
        Host.pinch(result, clipped, 268, 240, 200, 400);
        Host.run(result, 50);
        float[] scaled = new float[9];
        clipped.getImageMatrix().getValues(scaled);
        assertTrue(scaled[Matrix.MSCALE_X] > 1.5f * scale[Matrix.MSCALE_X]);
        assertNotEquals(blend, Host.shown(result, R.id.cloneResultBackground));

        // The rotated activity must restore the placement the old one held.
        Matrix placed = new Matrix(clipped.getImageMatrix());
        Activity rotated = Host.rotate(controller).get();
        assertEquals(placed, ((ImageView) rotated.findViewById(R.id.cloneResultClipped)).getImageMatrix());
    }

    @Test
    public void touchOutsideTheCutOutOrACancelledDragMovesNothing() throws Exception {
        Activity result = result().get();
        ImageView clipped = result.findViewById(R.id.cloneResultClipped);
        Matrix before = new Matrix(clipped.getImageMatrix());
        Bitmap blend = Host.shown(result, R.id.cloneResultBackground);
        // This stroke starts at (40, 40), away from the cut-out centred at (368, 240), so neither
        // the matrix nor the shown blend may change.
        Host.stroke(result, clipped, Host.path(40, 40, 140, 40));
        Host.run(result, 50);
        assertEquals(before, clipped.getImageMatrix());
        assertEquals(blend, Host.shown(result, R.id.cloneResultBackground));

        // The system takes the gesture away after the drag has been shown.
        long t = SystemClock.uptimeMillis();
        // Raw events go straight to the view in its own coordinates, bypassing Host.touch.
        clipped.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 368, 240, 0));
        for (int x = 358; x >= 268; x -= 10) {
            clipped.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, 240, 0));
        }
        Host.run(result, 50);
        // After 50 ms the drag is shown; the cancel must then put the cut-out back where it
        // started.
        assertNotEquals(before, clipped.getImageMatrix());
        clipped.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, 268, 240, 0));
        assertEquals(before, clipped.getImageMatrix());
    }

    @Test
    public void leavingAndComingBackKeepsTheCloneWorking() throws Exception {
        ActivityController<? extends Activity> controller = result();
        File mask = new File(controller.getIntent().getStringExtra(ImageSharingIntentExtras.EXTRA_MASK_IMAGE));
        // Stopping keeps the temporary mask, and after a restart the blend still covers (200,
        // 125).
        controller.pause().stop();
        assertTrue(mask.exists());
        controller.restart().resume();
        Host.run(controller.get(), 50);
        assertFalse(Host.near(SKY, Host.shown(controller.get(), R.id.cloneResultBackground).getPixel(200, 125)));
    }

    @Test
    public void saveWritesTheBlendAndFinishingDeletesTheTemporaryMask() throws Exception {
        ActivityController<? extends Activity> controller = result();
        Activity result = controller.get();
        File mask = new File(result.getIntent().getStringExtra(ImageSharingIntentExtras.EXTRA_MASK_IMAGE));
        assertTrue(mask.exists());
        result.findViewById(R.id.resultSaveButton).performClick();
        // The saved file is decoded and must keep the background's 400-pixel width and the blended
        // object.
        File[] saved = Host.album().listFiles();
        assertEquals(1, saved.length);
        Bitmap jpeg = android.graphics.BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(400, jpeg.getWidth());
        assertFalse(Host.near(SKY, jpeg.getPixel(200, 125)));
        assertTrue(result.isFinishing());
        controller.pause().stop().destroy();
        // Destroying the finished screen removes the mask that its intent marked as temporary.
        assertFalse(mask.exists());
    }
}
