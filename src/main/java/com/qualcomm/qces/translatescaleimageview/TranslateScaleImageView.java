package com.qualcomm.qces.translatescaleimageview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import com.qualcomm.qces.R;

/**
 * An ImageView that allows users to move and zoom the image.
 */
public class TranslateScaleImageView extends ImageView {
	/** The styleable index for the minimum hit rectangle size attribute. */
	private final static int MIN_HITRECT_SIZE = 0;
	/** The styleable index for the hit rectangle padding attribute. */
	private final static int HITRECT_PADDING = 1;
	
	
	/**
	 * Interface implemented to listen for changes to the translation/scale
	 * state of the instance of {@link TranslateScaleImageView} this is
	 * registered with.
	 */
	public interface OnTranslateScaleListener {
		/**
		 * On Translate Scale Started.
		 *
		 * @param view the view
		 */
		public abstract void onTranslateScaleStarted(TranslateScaleImageView view);
		
		/**
		 * On Translate Scale Finished.
		 *
		 * @param view the view
		 */
		public abstract void onTranslateScaleFinished(TranslateScaleImageView view);
	};
	
	/**
	 * The optional, client-defined listener triggered when the user is first
	 * interacting and last after the user is finished interacting.
	 */
	private OnTranslateScaleListener mOnTranslateScaleListener;
	
	/**
	 * The user-defined hit region used to define the region of user interest,
	 * in local image bounds. If null, the bounds of the drawable are used.
	 */
	private RectF mUserHitRect;
	/**
	 * The amount of padding to add to the reference hit rectangle.
	 */
	private int mHitRectPadding;
	/**
	 * The minimum touchable hit rectangle size, in pixels.
	 */
	private int mMinHitRectSize;
	
	/**
	 * Stores the reference hit rectangle to avoid re-computing the value every
	 * time the value is referenced. Initialize to null to ensure first call to
	 * {@link TranslateScaleImageView#getReferenceHitRect()} actually
	 * initializes this. This should only ever be modified internally. It will
	 * only be updated when the view or user hit rect changes.
	 */
	private RectF mReferenceHitRect;
	/**
	 * Stores the cached bounds of the drawable. Used by
	 * {@link TranslateScaleImageView#getDrawableDimensions()} to avoid needless
	 * allocations of Rects. If a drawable _can_ and _does_ change dimensions in
	 * place, ensure that function returns something that calculates these
	 * dimensions and remove caching. Otherwise the reference hit rect may not
	 * be accurate and subject to regions that aren't actually touched.
	 */
	private RectF mCachedDrawableDimensions;
	
	/**
	 * Used to determine how much the image is translated from the top-left
	 * corner.
	 */
	private PointF mTranslate;
	/**
	 * The saved translation used to keep track of where the translation was
	 * when an event started.
	 */
	private PointF mTranslateSaved;
	/**
	 * Used to reflect the amount the image is scaled.
	 */
	private float mScale;
	/**
	 * The saved scale used to keep track of the scale when an event started.
	 */
	private float mScaleSaved;
	
	/**
	 * Scratch used to hold the hit rect adjusted for translation and scale.
	 */
	private RectF mAdjustedHitRect;
	
	/**
	 * The instance of our translate scale gesture listener.
	 */
	TranslateScaleGestureListener mGestureListener = new TranslateScaleGestureListener();
	/**
	 * The instance of our gesture detector for translations.
	 */
	GestureDetector mTranslateGesture;
	/**
	 * The instance of our gesture detector for scales.
	 */
	ScaleGestureDetector mScaleGesture;
	/**
	 * The instance of the runnable used to update the matrix for animation.
	 */
	SingleInstanceRunnable mUpdateMatrix = new SingleInstanceRunnable() {
		@Override
		public void run() {
			super.run();
			applyTranslateScaleMatrix();
		}
	};
	
	/**
	 * Instantiates a new translate scale image view.
	 *
	 * @param context the context
	 */
	public TranslateScaleImageView(Context context) {
		this(context, null);
	}
	
	/**
	 * Instantiates a new translate scale image view.
	 *
	 * @param context the context
	 * @param attrs the attrs
	 */
	public TranslateScaleImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	/**
	 * Instantiates a new translate scale image view.
	 *
	 * @param context the context
	 * @param attrs the attrs
	 * @param defStyle the def style
	 */
	public TranslateScaleImageView(Context context, AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		
		final TypedArray styleAttrs = context.obtainStyledAttributes(
				attrs, R.styleable.TranslateScaleImageView, 0, R.style.TranslateScaleImageViewDefaultStyle);
		
		mMinHitRectSize = styleAttrs.getDimensionPixelSize(MIN_HITRECT_SIZE, 0);
		mHitRectPadding = styleAttrs.getDimensionPixelSize(HITRECT_PADDING, 0);
		styleAttrs.recycle();
		
		mTranslateGesture = new GestureDetector(context, mGestureListener);
		// With long press enabled, GestureDetector stops reporting scrolls once a press is held
		// still. Disabling it keeps slow drags translating.
		mTranslateGesture.setIsLongpressEnabled(false);
		mScaleGesture = new ScaleGestureDetector(context, mGestureListener);
		
		// setImageMatrix only affects drawing when the scale type is MATRIX.
		setScaleType(ImageView.ScaleType.MATRIX);
		// mCachedDrawableDimensions is still null here, so this always runs
		// resetTranslateScaleState. That creates mTranslate, mTranslateSaved and mAdjustedHitRect
		// before any touch or matrix call uses them.
		resetDrawableState();
	}
	
	/**
	 * Gets the cached drawable dimensions. The rect will be calculated only
	 * once for that cached value. This cached value will be modified
	 * internally whenever the cached value changes or is first initialized.
	 *
	 * @return the drawable dimensions
	 */
	private RectF getDrawableDimensions() {
		return mCachedDrawableDimensions;
	}
	
	/**
	 * Gets the reference hit rectangle: the user hit rectangle, or the
	 * drawable dimensions if none was set, inset outwards by the hit
	 * rectangle padding. The value is computed lazily and cached until it
	 * is reset.
	 *
	 * @return the reference hit rect
	 */
	private RectF getReferenceHitRect() {
		if (mReferenceHitRect == null) {
			// Set the hit rectangle first so all functions can consistenly
			// determine how the reference hit rectangle will be calculated
			mReferenceHitRect = mUserHitRect == null
					? new RectF(getDrawableDimensions())
					: new RectF(mUserHitRect);
			
			// Adjust for padding
			mReferenceHitRect.inset(-mHitRectPadding, -mHitRectPadding);
		}
		
		return mReferenceHitRect;
	}
	
	/**
	 * Resets the drawable state when a new one is set via constructor or calls
	 * to: <ul> <li>{@link #setImageResource(int)}</li>
	 * <li>{@link #setImageURI(Uri)}</li> <li>{@link #setImageDrawable(Drawable)}
	 * </li> <li>{@link #setImageBitmap(Bitmap)}</li> <li>{@link #setImageLevel(int)}</li> </ul>
	 * <P>
	 * Resetting the drawable state involves updating the cached drawable
	 * dimensions and, if they changed, resetting all state mentioned by
	 * {@link TranslateScaleImageView#resetTranslateScaleState()}.</P>
	 */
	private void resetDrawableState() {
		final RectF oldDimensions = mCachedDrawableDimensions;
		// A new object rather than an in-place update, so oldDimensions stays intact for the
		// comparison below.
		mCachedDrawableDimensions = new RectF();
		
		final Drawable image = getDrawable();
		if (image != null){
			mCachedDrawableDimensions.right = image.getIntrinsicWidth();
			mCachedDrawableDimensions.bottom = image.getIntrinsicHeight();
			
			// Drawables with no intrinsic size report -1 here, so their current bounds are used
			// instead.
			if (mCachedDrawableDimensions.right <= 0 || mCachedDrawableDimensions.bottom <= 0) {
				// Fall back to the drawable bounds if the intrinsic
				// dimensions aren't available
				final Rect bounds = image.getBounds();
				mCachedDrawableDimensions.right = bounds.right;
				mCachedDrawableDimensions.bottom = bounds.bottom;
			}
		}
		
		/* Only reset translate scale if the dimensions are actually not equal. */
		if (oldDimensions == null || !oldDimensions.equals(mCachedDrawableDimensions)) {
			// Equal dimensions keep the current translation, scale and hit rect. A level change on
			// the same-sized drawable therefore doesn't jump the view.
			resetTranslateScaleState();
		}
	}
	
	/**
	 * Resets all state relating to translation and scale. This function should
	 * be called every time the shape of the image changes (to retrieve
	 * updated dimensions) or every time it changes in dimension.
	 */
	private void resetTranslateScaleState() {
		mTranslateSaved = new PointF();
		mTranslate = new PointF();
		
		mScaleSaved = mScale = 1;
		// Must be cleared before applyTranslateScaleMatrix, which rebuilds it from the new
		// drawable dimensions.
		mReferenceHitRect = null;
		// applyTranslateScaleMatrix maps into this rect, so it has to exist first.
		mAdjustedHitRect = new RectF();
		
		applyTranslateScaleMatrix();
	}
	
	/**
	 * Sets the image bitmap. At this point, we need our cached dimensions
	 * matching the dimensions of whatever mapping function we're using to
	 * depict an image.
	 *
	 * @param bm the new image bitmap
	 */
	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		resetDrawableState();
	}
	
	/**
	 * Sets the image drawable.
	 *
	 * @param drawable the new image drawable
	 */
	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		resetDrawableState();
	}
	
	/**
	 * Sets the image level.
	 *
	 * @param level the new image level
	 */
	@Override
	public void setImageLevel(int level) {
		super.setImageLevel(level);
		resetDrawableState();
	}
	
	/**
	 * Sets the image resource.
	 *
	 * @param resId the new image resource
	 */
	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		resetDrawableState();
	}
	
	/**
	 * Sets the image uri.
	 *
	 * @param uri the new image uri
	 */
	@Override
	public void setImageURI(Uri uri) {
		super.setImageURI(uri);
		resetDrawableState();
	}
	
	/**
	 * Resets the translation and scale state when the view changes size,
	 * except for the first sizing of the view.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// The first sizing (from 0x0) is skipped, so a translation or scale restored or set before
		// the first layout survives.
		if (oldw != 0 || oldh != 0) {
			resetTranslateScaleState();
		}
	}
	
	/**
	 * Touch functionality designed to always return true even if the rest of
	 * the touch event implementations return false, so that the gesture
	 * detectors keep receiving the rest of the gesture.
	 * <P>
	 * Once the end of the gesture is detected the gesture listener is set
	 * inactive and the client listener is notified.</P>
	 * 
	 * @param event The event being passed to the translation and scale gesture
	 *          detectors.
	 * @return Always true.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		
		// Captured before the detectors run, so the default branch can spot the change from
		// inactive to active and fire onTranslateScaleStarted only once per gesture.
		boolean wasTouchActive = mGestureListener.isActive();
		
		final int eventMask = event.getActionMasked();
		if (eventMask == MotionEvent.ACTION_DOWN) {
			// Save the current state so a cancelled gesture can be reverted
			mTranslateSaved.set(mTranslate);
			mScaleSaved = mScale;
		}
		
		// Pass motion event to gesture listeners
		mScaleGesture.onTouchEvent(event);
		mTranslateGesture.onTouchEvent(event);
		
		switch (eventMask) {
			// When the gesture is cancelled, return to the saved position
			case MotionEvent.ACTION_CANCEL:
				// Reverts to the state saved at ACTION_DOWN, then falls through so the listener is
				// deactivated and notified as on ACTION_UP.
				mTranslate.set(mTranslateSaved);
				mScale = mScaleSaved;
				applyTranslateScaleMatrix();
				// Fall through here and below to reset gesture listener;
				
			case MotionEvent.ACTION_UP:
				if (mGestureListener.isActive()) {
					mGestureListener.setInactive();
				
					if (mOnTranslateScaleListener != null) {
						// Flushes a pending matrix update right away, so the listener sees the
						// final image matrix and hit rect rather than ones lagging by up to 10 ms.
						if (mUpdateMatrix.isQueued()) {
							getHandler().removeCallbacks(mUpdateMatrix);
							mUpdateMatrix.run();
						}
						
						mOnTranslateScaleListener.onTranslateScaleFinished(this);
					}
				}
				break;
				
			default:
				if (!wasTouchActive && mGestureListener.isActive()
						&& mOnTranslateScaleListener != null) {
					mOnTranslateScaleListener.onTranslateScaleStarted(this);
				}
				break;
		}
		
		// Always return true to support our processing
		return true;
	}
	
	/**
	 * As translate scaling matrices are applied, also update the inner hit rect
	 * meant to expose the actual drawable dimensions instead of this view's.
	 */
	private void applyTranslateScaleMatrix() {
		Matrix moveImage = new Matrix();
		moveImage.postScale(mScale, mScale);
		moveImage.postTranslate(-mTranslate.x, -mTranslate.y);
		setImageMatrix(moveImage);
		
		// Maps the reference hit rect into view coordinates. For example, rect 0,0,100,50 with
		// scale 2 and translate (10,0) becomes -10,0,190,100.
		moveImage.mapRect(mAdjustedHitRect, getReferenceHitRect());

		// Calculate the deltas to account for minimum size and pad
		// accordingly.
		final float widthDelta = Math.max(0, mMinHitRectSize - mAdjustedHitRect.width());
		final float heightDelta = Math.max(0, mMinHitRectSize - mAdjustedHitRect.height());
		mAdjustedHitRect.inset(-widthDelta / 2, -heightDelta / 2);
	}
	
	/**
	 * Retrieves the saved translate scale state for when the view is being
	 * destroyed, like for example when orientation changes.
	 * 
	 * @return Returns the parcelable defining the saved state of the view.
	 */
	@Override
	protected Parcelable onSaveInstanceState() {
		SavedState savedState = new SavedState(super.onSaveInstanceState());
		savedState.translate = mTranslate;
		savedState.scale = mScale;
		return savedState;
	}
	
	/**
	 * Restore TranslateScaleImageView saved state, like for example when
	 * orientation has changed, if those parameters were successfully saved.
	 * 
	 * @param state The parcelable containing the saved state of the view.
	 */
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Any state not produced by onSaveInstanceState is rejected with an exception.
		if (!(state instanceof SavedState)) {
			throw new IllegalArgumentException("Unexpected type for state. Expected SavedState.");
		}
		
		SavedState savedState = (SavedState) state;
		super.onRestoreInstanceState(savedState.getSuperState());
		
		mTranslate = savedState.translate;
		mScale = savedState.scale;
		applyTranslateScaleMatrix();
	}
	
	/**
	 * <P>MUST be called AFTER an image is set.</ P>
	 * 
	 * <P>Sets a hit rectangle supplied by the user as reference
	 * for building the actual, padded hit rectangle used internally.</P>
	 * 
	 *  <P>Remember to also set the padding if loading this view from an XML layout</P>
	 *  
	 * @param hitRect
	 */
	public void setDrawableHitRect(RectF hitRect) {
		if (hitRect != null) {
			mUserHitRect = new RectF(hitRect);
		} else {
			mUserHitRect = null;
		}
		// The cached reference rect is cleared, and the touchable rect is rebuilt from the new one.
		mReferenceHitRect = null;
		applyTranslateScaleMatrix();
	}
	
	/**
	 * Translates and scales the supplied hit rectangle to the supplied rectangle.
	 * 
	 * @param location The hit rectangle defining the drawable's new translation and scale.
	 */
	public void translateScaleTo(RectF location) {
		// location is in view coordinates. The translate is negated because the matrix subtracts
		// it. Scale comes from width alone, so height follows the drawable's aspect ratio. For
		// example, with a drawable 200 wide and location 50,20,450,220, the scale is 2 and the
		// image is drawn from 50,20. A zero-width drawable gives an infinite or NaN scale.
		mTranslate.x = -location.left;
		mTranslate.y = -location.top;
		mScale = location.width() / getDrawableDimensions().width();
		
		applyTranslateScaleMatrix();
	}
	
	/**
	 * Sets the listener that receives state updates about an image's
	 * translation or scale matrix.
	 * 
	 * @param listener Defines what to do when an image scale or translation
	 *          changes.
	 */
	public void setOnTranslateScaleListener(OnTranslateScaleListener listener) {
		mOnTranslateScaleListener = listener;
	}
	
	/**
	 * Used to capture the important state of the translation and scale gesture
	 * detectors.
	 */
	private final class TranslateScaleGestureListener extends GestureDetector.SimpleOnGestureListener
			implements ScaleGestureDetector.OnScaleGestureListener {
		/** The gesture detector modes defined by the class. */
		private static final int INACTIVE = 0, TRANSLATE = 1, SCALE = 2;
		/** This particular instance's gesture mode. */
		private int mode = TranslateScaleGestureListener.INACTIVE;
		
		/** The original focus x coordinate of the most current event. */
		private float origFocusX;
		/** The original focus y coordinate of the most current event. */
		private float origFocusY;
		/** The original scale when the most current event began. */
		private float origScale;
		/** The original translation when the most current event began. */
		private PointF origTranslate;
		
		/**
		 * On down.
		 *
		 * @param e the event
		 * @return true, if successful
		 */
		@Override
		public boolean onDown(MotionEvent e) {
			// If there is a starting context for this action, start it!
			if (mode == TranslateScaleGestureListener.INACTIVE) {
				// Tested against the adjusted rect, which is in view coordinates, so only touches
				// on the image area (plus padding and minimum size) start a translation.
				if (mAdjustedHitRect.contains(e.getX(), e.getY())) {
					// Init for translation if hit
					mode = TranslateScaleGestureListener.TRANSLATE;
				}
			}
			
			/* Return false if this gesture listener isn't interested in the
			 * event.
			 */
			return mode != TranslateScaleGestureListener.INACTIVE;
		}
		
		/**
		 * On scroll.
		 *
		 * @param e1 the first motion event
		 * @param e2 the second motion event
		 * @param distanceX the distance on the x axis
		 * @param distanceY the distance on the y axis
		 * @return true, if successful
		 */
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// If translating: update
			if (mode == TranslateScaleGestureListener.TRANSLATE
					&& e2.getPointerCount() == 1) {
				// distanceX/Y is the previous position minus the current one. The matrix subtracts
				// the translation, so the image follows the finger.
				mTranslate.offset(distanceX, distanceY);
				// Coalesces rapid scroll events into at most one pending matrix update.
				mUpdateMatrix.queue(10);
			} // Else this event is ignored
			
			return true;
		}
		
		/**
		 * On scale begin.
		 *
		 * @param detector the detector
		 * @return true, if successful
		 */
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// Used in onScale to recalculate the point of origin
			origFocusX = detector.getFocusX();
			origFocusY = detector.getFocusY();
			
			// Used in onScale to get old values.
			origScale = mScale;
			// A copy, so later changes to mTranslate during the gesture don't move the scale
			// origin.
			origTranslate = new PointF(mTranslate.x, mTranslate.y);
			
			// If already translating or the focus is inside the hit rect, scale
			if (mode == TranslateScaleGestureListener.TRANSLATE
					|| mAdjustedHitRect.contains(origFocusX, origFocusY)) {
				mode = TranslateScaleGestureListener.SCALE;
			}
			
			return mode == TranslateScaleGestureListener.SCALE;
		}
		
		/**
		 * onScale: recalculate state from the content that was set when
		 * onScaleBegin() was called like the scale and the translation, then
		 * use the new FocusX and FocusY to calculate what the new translation
		 * is.
		 * 
		 * @param detector Used to retrieve the FocusX/Y and the Scale Factor.
		 * @return Always false, so the scale factor stays relative to the
		 *         start of the gesture.
		 */
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			if (mode == TranslateScaleGestureListener.SCALE) {
				/* Recalculate everything from the original values instead of
				 * adding to the existing ones.
				 */
				final float scaleFactor = detector.getScaleFactor();
				// Always derived from the values at scale begin, not accumulated per event. This
				// relies on onScale returning false.
				mScale = origScale * scaleFactor;
				mTranslate.set(origTranslate);
				
				/* Proof:
				 * 
				 * x is an origFocus;
				 * s is a scaleFactor;
				 * transX/Y is the original translation;
				 * newTransX/Y our new translation;
				 * 
				 * The scaled origin is fixated by the equation:
				 * 		x*s
				 * 
				 * The new origin is always where our focus is. So it is also
				 * represented by:
				 * 		x*s - newTransX
				 * 
				 * So the new translation:
				 * 		(x*s - x*s) + transX*s
				 * 
				 * Simplifying:
				 * 		transX*s
				 * 
				 * Combining the multiplier, then applying for X and Y:
				 * 		newTransX = transX*s;
				 * 		newTransY = transY*s;
				 */
				mTranslate.x *= scaleFactor;
				mTranslate.y *= scaleFactor;
				
				/* Now offset: */
				mTranslate.offset((origFocusX * scaleFactor) - detector.getFocusX(), (origFocusY * scaleFactor)
						- detector.getFocusY());
				
				mUpdateMatrix.queue(10);
			} // Else this event is ignored
			
			return false;
		}
		
		/**
		 * On scale end.
		 *
		 * @param detector the detector
		 */
		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			// Returns to TRANSLATE, not INACTIVE, so the remaining finger keeps panning and the
			// gesture stays active until ACTION_UP or ACTION_CANCEL.
			mode = TranslateScaleGestureListener.TRANSLATE;
		}
		
		/**
		 * Helper function: For this implementation, anything other than
		 * INACTIVE is active.
		 * 
		 * @return Returns whether or not this listener is currently active
		 *         (whether the mode != INACTIVE.
		 */
		public boolean isActive() {
			return mode != TranslateScaleGestureListener.INACTIVE;
		}
		
		/**
		 * Cancels any pending event.
		 */
		public void setInactive() {
			mode = TranslateScaleGestureListener.INACTIVE;
		}
	}

	/**
	 * Simply calling postDelayed(new Runnable(){}) too often can quickly bloat
	 * the message queue. So, keep track of whether it has been queued.
	 */
	private abstract class SingleInstanceRunnable implements Runnable {
		/** Boolean defining whether or not the runnable has been queued. */
		private boolean mDirty;
		
		/**
		 * Override me! Will be called once the Runnable actually hits the head
		 * of the message queue. To queue this runnable, use a call to
		 * queue(int).
		 */
		@Override
		public void run() {
			// The flag is cleared before the subclass body runs, so that work can queue the
			// runnable again.
			mDirty = false;
		}
		
		/**
		 * Queues this runnable in the message handler for the view.
		 * 
		 * @param delay Time in milliseconds to wait before executing this
		 *          runnable in the message queue.
		 */
		public final void queue(int delay) {
			// While a post is pending, further calls are dropped rather than adding more messages.
			if (!mDirty) {
				mDirty = true;
				postDelayed(this, delay);
			}
		}
		
		/**
		 * @return Whether or not this runnable has been queued.
		 */
		public final boolean isQueued() {
			return mDirty;
		}
	}

	/**
	 * Saved state used to help keep state throughout calls where the view is
	 * destroyed, most commonly while orientation changes.
	 */
	private static class SavedState extends View.BaseSavedState {
		PointF translate;
		float scale;
		
		public SavedState(Parcelable superState) {
			super(superState);
		}
		
		private SavedState(Parcel in) {
			super(in);
			translate = in.readParcelable(null);
			scale = in.readFloat();
		}
		
		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			// Writes must stay in the same order as the reads in SavedState(Parcel).
			out.writeParcelable(translate, flags);
			out.writeFloat(scale);
		}
		
		/** Defines methods to be used by the Android Runtime to write and read serialized parcelable data. */
		public static final Parcelable.Creator<SavedState> CREATOR 
				= new Parcelable.Creator<SavedState>() {

			@Override
			/**
			 * Creates a saved state from a given parcel.
			 */
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			/**
			 * Creates a saved state array of the given size.
			 */
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
