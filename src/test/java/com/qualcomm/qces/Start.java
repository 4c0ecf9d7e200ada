/*
 * Plays one app session under Robolectric: it copies an optional scene into the album, builds an
 * intent from system properties, launches it through Host, then polls in 100 ms simulated steps.
 * It answers picker requests from start.pick, replaces the shown activity on explicit starts after
 * a screenshot, and stops when the shown activity finishes or time runs out.
 */
package com.qualcomm.qces;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.qualcomm.qces.objectcloneremoveshared.ImageSharingIntentExtras;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The start: plays the device for one run of the app. Run with
 * mvn test -Dtest=Start -Dstart.action=... | -Dstart.entry=... [-Dstart.image=path]
 * [-Dstart.pick=path] [-Dstart.scene=path] [-Dstart.seconds=n]. Writes target/start/NN-Activity.png
 * of each screen as it is left and at the end, and prints each activity shown and each toast.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private int mScreens;

    @Test
    public void start() throws Exception {
        // Without this, the app's storage check would show a toast and refuse to go on.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String scene = System.getProperty("start.scene");
        if (scene != null) {
            File album = Host.album();
            album.mkdirs();
            // The one scene file is copied under both demo scene names, so either demo launcher
            // finds it; REPLACE_EXISTING lets a rerun overwrite earlier copies.
            for (int name : new int[] {R.string.demoRemoveScene, R.string.demoCloneScene}) {
                Files.copy(new File(scene).toPath(),
                        new File(album, RuntimeEnvironment.getApplication().getString(name)).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Intent intent = new Intent(System.getProperty("start.action"));
        // With start.entry the intent becomes explicit; Host.launch still resolves it through the
        // manifest and throws if nothing matches.
        if (System.getProperty("start.entry") != null) {
            intent.setClassName(RuntimeEnvironment.getApplication(), System.getProperty("start.entry"));
        }
        if (System.getProperty("start.image") != null) {
            intent.putExtra(ImageSharingIntentExtras.EXTRA_TARGET_IMAGE, System.getProperty("start.image"));
        }
        String pick = System.getProperty("start.pick");
        // Seconds may be fractional: 2.5 gives 2500 ms, which the loop covers in 25 steps of 100
        // ms.
        long endMs = (long) (1000 * Double.parseDouble(System.getProperty("start.seconds", "5")));

        ActivityController<? extends Activity> shown = show(intent);
        int toasts = 0;
        for (long t = 0; t < endMs; t += 100) {
            // A condition that never holds makes runUntil spend the whole 100 ms: seven frames, at
            // 0, 16, ..., 96, each followed by a 1 ms real sleep so worker threads can progress.
            Host.runUntil(shown.get(), () -> false, 100);
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            // getNextStartedActivity takes the intent off the queue, so each start is handled
            // once.
            Intent next = shadowOf(shown.get()).getNextStartedActivity();
            if (next != null && Intent.ACTION_PICK.equals(next.getAction())) {
                System.out.println("picker asked for " + next.getType() + ", answered with " + pick);
                if (pick == null) {
                    shadowOf(shown.get()).receiveResult(next, Activity.RESULT_CANCELED, null);
                } else {
                    shadowOf(shown.get()).receiveResult(next, Activity.RESULT_OK,
                            new Intent().setData(Host.publish(new File(pick))));
                }
            } else if (next != null && next.getComponent() != null) {
                leave(shown);
                shown = show(next);
            } else if (next != null) {
                System.out.println("started outside the app: " + next);
            } else if (shown.get().isFinishing()) {
                System.out.println(shown.get().getClass().getSimpleName() + " finished");
                leave(shown);
                return;
            }
        }
        shot(shown.get());
    }

    private ActivityController<? extends Activity> show(Intent intent) throws Exception {
        ActivityController<? extends Activity> controller = Host.launch(intent);
        System.out.println("shown: " + controller.get().getClass().getName());
        return controller;
    }

    private void leave(ActivityController<? extends Activity> controller) throws Exception {
        // The screenshot comes before teardown, while the window can still draw.
        shot(controller.get());
        controller.pause().stop().destroy();
    }

    private void shot(Activity activity) throws Exception {
        // The counter is bumped first, so a third capture showing CloneResultActivity would be
        // target/start/03-CloneResultActivity.png.
        File f = new File(String.format("target/start/%02d-%s.png", ++mScreens,
                activity.getClass().getSimpleName()));
        Host.save(Host.screen(activity), f);
        System.out.println("screen: " + f);
    }
}
