package com.qualcomm.qces.objectclone;

import android.app.Activity;
import android.os.Bundle;

import com.qualcomm.qces.R;
import com.qualcomm.qces.objectremove.ObjectRemoveDemoMode;

/**
 * Launcher entry of the clone demo: starts CloneMaskActivity in demo mode on the demo scene.
 */
public class ObjectCloneDemoMode extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(ObjectRemoveDemoMode.makeDemoIntent(this, CloneMaskActivity.class,
                getString(R.string.demoCloneScene)));
        finish();
    }
}
