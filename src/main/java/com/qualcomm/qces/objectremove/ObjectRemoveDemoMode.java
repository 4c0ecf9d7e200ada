/*
 * Opens the remove mask screen in demo mode and closes at once; makeDemoIntent, which the clone
 * launcher also calls, builds an explicit intent to the given screen class, sets the scene file's
 * path in the album as the target-image extra, and hands the intent to DemoActivity to be marked
 * for a demo launch.
 */
package com.qualcomm.qces.objectremove;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import com.qualcomm.qces.R;
import com.qualcomm.qces.objectcloneremoveshared.ImageSharingIntentExtras;
import com.qualcomm.qces.objectcloneremoveshared.ui.DemoActivity;

import java.io.File;

/**
 * Launcher entry of the remove demo: starts RemoveMaskActivity in demo mode on the demo scene,
 * which lies in Pictures/ObjectCloneRemove.
 */
public class ObjectRemoveDemoMode extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(makeDemoIntent(this, RemoveMaskActivity.class, getString(R.string.demoRemoveScene)));
        // Finishing right after the start leaves only the demo screen on the back stack.
        finish();
    }

    public static Intent makeDemoIntent(Activity activity, Class<?> demo, String sceneName) {
        Intent intent = new Intent(activity, demo);
        File album = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "ObjectCloneRemove");
        intent.putExtra(ImageSharingIntentExtras.EXTRA_TARGET_IMAGE, new File(album, sceneName).getPath());
        DemoActivity.makeDemoActivityLaunchIntent(intent);
        return intent;
    }
}
