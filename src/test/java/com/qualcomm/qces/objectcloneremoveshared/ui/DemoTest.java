/*
 * Drives the demo mode of the remove and clone screens under Robolectric. Each launcher activity
 * finishes and starts its mask activity with the DEMO_MODE extra set, and the demo then plays back
 * on its own until it starts the next activity. In the remove demo that next activity is the
 * launcher again, so the demo loops; in the clone demo it is the result screen. Two nested
 * DemoActivity subclasses record into mDone what their DemoScriptBuilder scripts have run, so
 * ordering, blocking, pause and resume can be checked without any picture work.
 */
package com.qualcomm.qces.objectcloneremoveshared.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.qualcomm.qces.Host;
import com.qualcomm.qces.R;
import com.qualcomm.qces.objectcloneremoveshared.ImageSharingIntentExtras;
import com.qualcomm.qces.objectclone.CloneMaskActivity;
import com.qualcomm.qces.objectclone.CloneResultActivity;
import com.qualcomm.qces.objectclone.ObjectCloneDemoMode;
import com.qualcomm.qces.objectremove.ObjectRemoveDemoMode;
import com.qualcomm.qces.objectremove.RemoveMaskActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DemoTest {
    /**
     * The tests read the demo flag by this literal key, so they fail if DemoActivity puts the flag
     * under a different name.
     */
    private static final String DEMO_MODE = "com.qualcomm.qces.objectcloneremoveshared.ui.DemoActivity.KEY_DEMO_MODE";
    /**
     * Opaque background colour; after a removal, pixels are compared to it with Host.near rather
     * than exactly.
     */
    private static final int SKY = 0xFF3080C0;

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private File mAlbum;

    @Before
    public void mountStorage() {
        // Storage is marked as mounted before Host.album() is resolved, and again before each
        // test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mAlbum = Host.album();
    }

    /** Starts the entry, and the demo activity that it starts; asserts what that is. */
    private Activity startDemo(Class<?> entry, Class<?> demo) throws Exception {
        Activity launcher = Host.launch(new Intent(RuntimeEnvironment.getApplication(), entry)).get();
        // The launcher must finish itself rather than stay under the demo.
        assertTrue(launcher.isFinishing());
        // getNextStartedActivity consumes the intent, so a later call sees only activities started
        // after this one.
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(demo.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra(DEMO_MODE, false));
        return Host.launch(started).get();
    }

    /** Runs the demo until it starts the next activity, and returns that intent. */
    private static Intent runUntilNext(Activity demo, long maxMs) throws Exception {
        // peekNextStartedActivity leaves the intent in place for the polling condition; only the
        // final get consumes it.
        assertTrue(Host.runUntil(demo, () -> shadowOf(demo).peekNextStartedActivity() != null, maxMs));
        return shadowOf(demo).getNextStartedActivity();
    }

    /** The demo's hand, over the content, fully opaque. */
    private static boolean handShows(Activity demo) {
        ViewGroup content = demo.findViewById(android.R.id.content);
        // The demo layer is taken to be the last child added to the content view, and the hand its
        // first child.
        ViewGroup demoLayer = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        ImageView hand = (ImageView) demoLayer.getChildAt(0);
        // Both the view alpha and the image alpha must be at full value, so a hand that is still
        // fading in does not count as shown.
        return hand != null && hand.getAlpha() == 1 && hand.getImageAlpha() == 255;
    }

    @Test
    public void removeDemoRemovesBothObjectsAndStartsAgain() throws Exception {
        // Two objects where the demo's strokes cross a picture of the strokes' own proportions.
        Host.picture(mAlbum, RuntimeEnvironment.getApplication().getString(R.string.demoRemoveScene),
                500, 300, SKY, Color.RED, new Rect(140, 120, 190, 180), new Rect(310, 120, 360, 180));
        Activity demo = startDemo(ObjectRemoveDemoMode.class, RemoveMaskActivity.class);
        // The hand has to appear within 10 s; the full removal and the restart then get up to 60
        // s.
        assertTrue(Host.runUntil(demo, () -> handShows(demo), 10000));
        Intent again = runUntilNext(demo, 60000);
        // The remove demo loops by starting its own launcher again in the same package.
        assertEquals(ObjectRemoveDemoMode.class.getName(), again.getComponent().getClassName());
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), again.getComponent().getPackageName());
        Bitmap result = Host.shown(demo, R.id.removeMaskImage);
        assertTrue(Host.near(SKY, result.getPixel(165, 150)));
        assertTrue(Host.near(SKY, result.getPixel(335, 150)));
    }

    @Test
    public void cloneDemoOutlinesThenMovesAndScalesTheCloneAndStartsAgain() throws Exception {
        // The clone scene is plain sky, so any blended object changes the background pixels.
        Host.picture(mAlbum, RuntimeEnvironment.getApplication().getString(R.string.demoCloneScene),
                500, 300, SKY, SKY);
        File object = Host.picture(mFolder.getRoot(), "object.png", 300, 200, Color.LTGRAY, Color.MAGENTA,
                new Rect(100, 50, 200, 150));
        Activity mask = startDemo(ObjectCloneDemoMode.class, CloneMaskActivity.class);
        // The mask activity first asks for an object picture, and the test answers that request
        // with the published file.
        Intent pick = shadowOf(mask).getNextStartedActivity();
        shadowOf(mask).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Host.publish(object)));
        Intent next = runUntilNext(mask, 10000);
        assertEquals(CloneResultActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(DEMO_MODE, false));

        Activity result = Host.launch(next).get();
        Bitmap firstBlend = Host.shown(result, R.id.cloneResultBackground);
        float[] placed = new float[9];
        ((ImageView) result.findViewById(R.id.cloneResultClipped)).getImageMatrix().getValues(placed);
        Intent again = runUntilNext(result, 30000);
        assertEquals(ObjectCloneDemoMode.class.getName(), again.getComponent().getClassName());
        float[] moved = new float[9];
        ((ImageView) result.findViewById(R.id.cloneResultClipped)).getImageMatrix().getValues(moved);
        // The clone must have grown, moved sideways and been blended again at its new place before
        // the restart.
        assertTrue(moved[0] > placed[0]);
        assertNotEquals(placed[2], moved[2]);
        assertNotEquals(firstBlend, Host.shown(result, R.id.cloneResultBackground));
    }

    @Test
    public void demoIgnoresRealTouchesAndBackGoesHome() throws Exception {
        File photo = Host.picture(mFolder.getRoot(), "photo.png", 500, 300, SKY, Color.RED,
                new Rect(200, 100, 300, 200));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RemoveMaskActivity.class)
                .putExtra(ImageSharingIntentExtras.EXTRA_TARGET_IMAGE, photo.getPath());
        DemoActivity.makeDemoActivityLaunchIntent(intent);
        Activity demo = Host.launch(intent).get();
        ImageView view = demo.findViewById(R.id.removeMaskImage);
        // The stroke crosses the red square (200 to 300 by 100 to 200) twice, at y 150 and 160,
        // yet no removal may start.
        Host.stroke(demo, view, Host.onScreen(view, Host.path(190, 150, 310, 150, 190, 160, 310, 160)));
        assertEquals(android.view.View.GONE, demo.findViewById(R.id.removeProgressbar).getVisibility());
        assertEquals(Color.RED, Host.shown(demo, R.id.removeMaskImage).getPixel(250, 150));

        // In demo mode, back starts the home screen and finishes the demo.
        demo.onBackPressed();
        Intent home = shadowOf(demo).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(demo.isFinishing());
    }

    @Test
    public void scriptRunsInOrderAndWaitsAtABlockUntilUnblocked() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScriptedActivity.class);
        DemoActivity.makeDemoActivityLaunchIntent(intent);
        // setup() takes the activity through create, start and resume, so the script is already
        // built when the clock runs.
        ScriptedActivity scripted = Robolectric.buildActivity(ScriptedActivity.class, intent).setup().get();
        // 1000 ms is enough to pass the 300 ms delay, but the script must stop at the block before
        // "third".
        Host.run(scripted, 1000);
        assertEquals(List.of("first", "second"), scripted.mDone);
        // Once unblocked, the script runs the rest within 100 ms.
        scripted.unblockDemo();
        Host.run(scripted, 100);
        assertEquals(List.of("first", "second", "third"), scripted.mDone);
    }

    @Test
    public void pauseStopsATwoFingerMoveAndResumeRunsTheScriptAgain() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TwoFingerActivity.class);
        DemoActivity.makeDemoActivityLaunchIntent(intent);
        // Host.framesFollowTheClock is set up before the activity is built, since the two-finger
        // move plays over time.
        Host.framesFollowTheClock();
        ActivityController<TwoFingerActivity> controller =
                Robolectric.buildActivity(TwoFingerActivity.class, intent).setup();
        Host.run(controller.get(), 300);
        // The pause comes 300 ms in, partway through the 500 ms move, and the following 1000 ms
        // must not reach the callback.
        controller.pause();
        Host.run(controller.get(), 1000);
        assertEquals(List.of(), controller.get().mDone);
        // Resuming starts the script again from its first action, and a second 1000 ms is enough
        // to get through the whole move to the callback.
        controller.resume();
        Host.run(controller.get(), 1000);
        assertEquals(List.of("moved"), controller.get().mDone);
    }

    /** A demo whose script records what it has run. */
    public static class ScriptedActivity extends DemoActivity {
        /**
         * Package-private so the tests can read it; every script callback appends its name in the
         * order it runs.
         */
        final List<String> mDone = new ArrayList<>();

        @Override
        protected Iterator<DemoScriptBuilder.Action> buildDemoScript(ViewGroup contentLayout) {
            DemoScriptBuilder dsb = new DemoScriptBuilder();
            dsb.addCallbackAction(() -> mDone.add("first"));
            dsb.addDelayAction(300);
            dsb.addCallbackAction(() -> mDone.add("second"));
            // The script waits here until unblockDemo is called.
            dsb.addBlockAction();
            dsb.addCallbackAction(() -> mDone.add("third"));
            return dsb.getDemoScript();
        }

        @Override
        public void unblockDemo() {
            // The override only delegates to DemoActivity.
            super.unblockDemo();
        }
    }

    /** Two fingers down, the second moving for half a second. */
    public static class TwoFingerActivity extends ScriptedActivity {
        @Override
        protected Iterator<DemoScriptBuilder.Action> buildDemoScript(ViewGroup contentLayout) {
            DemoScriptBuilder dsb = new DemoScriptBuilder();
            // The second pointer goes down at an offset of (50, 0), and the translate action then
            // moves it by (100, 0) over 500 ms.
            dsb.addPointerDown(100, 100);
            dsb.addPointerDown(50, 0);
            dsb.addTranslateOffsetAction(100, 0, 500);
            dsb.addCallbackAction(() -> mDone.add("moved"));
            return dsb.getDemoScript();
        }
    }
}
