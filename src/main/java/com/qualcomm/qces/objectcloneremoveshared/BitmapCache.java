/*
 * Loads image files as bitmaps and keeps them in a static map of weak references, keyed by the
 * scaling flag joined to the file path. On a miss, or when the bitmap has been collected, the file
 * is decoded again, shrunk if asked to fit within 1920x1080, and stored. The two-argument overload
 * always asks for scaling.
 */
package com.qualcomm.qces.objectcloneremoveshared;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class BitmapCache {
	@SuppressWarnings("unused")
	private static final String TAG = "BitmapCache";
	
	public static final int resizeToHdImgWidth = 1920;
	public static final int resizeToHdImgHeight = 1080;

	private static HashMap<String, WeakReference<Bitmap>> mMap = new HashMap<String, WeakReference<Bitmap>>();
	
	public static Bitmap loadBitmapThroughCache( Resources res, String fileName, boolean scaleToScreenDimensions)
	{
		Bitmap b = null;
		// Scaled and unscaled pictures of one file are kept apart
		String key = scaleToScreenDimensions + fileName;
		WeakReference<Bitmap> weak = mMap.get( key);
		if( weak != null)
		{
			b = weak.get();
		}
		if( b == null)
		{
			// A failed decode returns null, which is stored too, so the next call for the same key
			// tries to decode again.
			b = BitmapFactory.decodeFile( fileName);
			if (scaleToScreenDimensions && b != null){
				b = ScaleToScreenDimension(b);
			}
			mMap.put( key, new WeakReference<Bitmap>( b));
		}
		return b;
	}

	public static Bitmap loadBitmapThroughCache( Resources res, String fileName){
		return loadBitmapThroughCache(res, fileName, true);
	}
	
	public static Bitmap ScaleToScreenDimension(Bitmap b){
		// Only shrinks: an image within both limits comes back as the same object.
		if (b.getWidth() > resizeToHdImgWidth ||
				b.getHeight() > resizeToHdImgHeight) {
			// We need to scale it down
			Matrix m = new Matrix();
			// CENTER keeps the aspect ratio, so 3840x2160 becomes 1920x1080 and 4000x1000 becomes
			// 1920x480.
			m.setRectToRect(new RectF(0,0,b.getWidth(),b.getHeight()),
					new RectF(0, 0, resizeToHdImgWidth, resizeToHdImgHeight),
					Matrix.ScaleToFit.CENTER);
			b = Bitmap.createBitmap(b, 0, 0,b.getWidth(), b.getHeight(), m, true);
		}
		return b;
	}
}
