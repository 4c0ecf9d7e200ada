package com.qualcomm.qces.objectcloneremoveshared;

import android.app.Activity;
import android.os.Environment;
import android.widget.Toast;

import com.qualcomm.qces.R;

public class Util {
	/**
	 * True when external storage is mounted; otherwise tells the user so and returns false.
	 */
	public static boolean verifyExternalStorageMounted(Activity activity) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return true;
		}
		Toast.makeText(activity, R.string.media_not_mounted, Toast.LENGTH_LONG).show();
		return false;
	}
}
