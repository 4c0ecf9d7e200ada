package com.qualcomm.qces.objectcloneremoveshared;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class TemporaryImageUtils {
	/**
	 * Compresses the bitmap into a new temporary file in directory. The caller deletes the file.
	 */
	public static File saveBitmapToTemporaryFile(File directory, Bitmap bitmap,
			Bitmap.CompressFormat format, int quality) throws IOException {
		File f = File.createTempFile("image", "." + format.name().toLowerCase(), directory);
		FileOutputStream fos = new FileOutputStream(f);
		try {
			if (!bitmap.compress(format, quality, fos)) {
				throw new IOException("Could not compress to " + f);
			}
		} finally {
			fos.close();
		}
		return f;
	}
}
