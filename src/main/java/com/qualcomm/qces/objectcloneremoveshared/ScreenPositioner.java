/*
 * Keeps one shared layout description built from the first root view given: the image area is the
 * root minus a toolbar width, and the sub-image frame is that area inset by a padding. Getters
 * hand out copies of these rectangles. Static helpers move or scale a RectF in place to sit inside
 * a frame.
 */
package com.qualcomm.qces.objectcloneremoveshared;

import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.qualcomm.qces.R;

public class ScreenPositioner {
	private static ScreenPositioner mInstance;
	
	private Rect mImageMax;
	private Rect mSubImage;
	
	/**
	 * Sizes are read only on the first call, so the root must already be laid out then. Roots
	 * passed later are ignored.
	 */
	public static ScreenPositioner getInstance( View root){
		if (mInstance == null) {
			mInstance = new ScreenPositioner( root);
		}
		return mInstance;
	}
	
	protected ScreenPositioner( View root) {
		Resources res = root.getResources();
		int toolbarWidth = res.getDimensionPixelSize( R.dimen.resultToolbarWidth);
		int framePadding = res.getDimensionPixelSize( R.dimen.subImageFramePadding);
		// For example, a 1080x1920 root with a 200-pixel toolbar gives 880x1920.
		mImageMax = new Rect( 0, 0, root.getWidth() - toolbarWidth, root.getHeight());
		mSubImage = new Rect( mImageMax);
		mSubImage.inset( framePadding, framePadding);
	}
	
	public int getImageMaxWidth() {
		return mImageMax.width();
	}
	
	public int getImageMaxHeight() {
		return mImageMax.height();
	}
	
	public Rect getImageMaxRect() {
		// A copy is returned, so callers may change it without affecting the shared state.
		return new Rect( mImageMax);
	}
	
	public Rect getFullScreenImageFrame() {
		return getImageMaxRect();
	}
	
	public Rect getSubImageFrame() {
		return new Rect( mSubImage);
	}
	
	public static void centerInside( RectF src, RectF frame) {
		// A rectangle that already fits is only moved: 100x50 in a 400x300 frame at the origin
		// lands at (150,125). A larger one is scaled down to fit.
		if (src.width() <= frame.width() && src.height()<= frame.height()) {
			src.offsetTo(frame.left + ((frame.width() - src.width())/2.0f), frame.top + ((frame.height() - src.height())/2.0f));
		} else {
			Matrix m = new Matrix();
			m.setRectToRect(src, frame, Matrix.ScaleToFit.CENTER);
			m.mapRect(src);
		}
	}
	
	/**
	 * Unlike centerInside, this also scales up small rectangles to fill the frame.
	 */
	public static void fitCenter( RectF src, RectF frame) {
		Matrix m = new Matrix();
		m.setRectToRect(src, frame, Matrix.ScaleToFit.CENTER);
		m.mapRect(src);
	}

}
