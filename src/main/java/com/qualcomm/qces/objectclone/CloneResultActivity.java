package com.qualcomm.qces.objectclone;

import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.qualcomm.qces.R;
import com.qualcomm.qces.cllib.imagecloning.ObjectCloner;
import com.qualcomm.qces.objectcloneremoveshared.BitmapCache;
import com.qualcomm.qces.objectcloneremoveshared.ImageSharingIntentExtras;
import com.qualcomm.qces.objectcloneremoveshared.ScreenPositioner;
import com.qualcomm.qces.objectcloneremoveshared.ui.DemoActivity;
import com.qualcomm.qces.objectcloneremoveshared.ui.DemoScriptBuilder;
import com.qualcomm.qces.objectcloneremoveshared.ui.ResultToolbarFragment;
import com.qualcomm.qces.translatescaleimageview.TranslateScaleImageView;

import java.io.File;
import java.util.Iterator;

/**
 * Shows the masked object, with a dark glow, over the background. The user moves and scales it,
 * and each finished gesture reruns the ObjectCloner and shows the blend in the background view.
 */
public class CloneResultActivity extends DemoActivity {

    public static final String EXTRA_MASK_BOUNDING_RECT = "com.qualcomm.qces.objectcloneremoveshared.CloneResultActivity.MASK_BOUNDING_RECT";

	private ImageView mBackgroundImageView;
	private TranslateScaleImageView mClippedImageView;

    private Bitmap mBackground;
    private Bitmap mObject;
    private Bitmap mMask;
	private Bitmap mClippedGlowing;
    private Bitmap mBlend;
    private boolean mSetInitialClippedLocation;

	private static final String TAG = "CloneResultActivity";
	
	private ResultToolbarFragment mResultToolbar;

    private ViewGroup mRootLayout;

    // Set to true when the initial layout/centering has completed
    private boolean mInitialLayoutComplete;

    // native cloner that blends the object into the background
	private ObjectCloner mObjectCloner;
	
	// temporary mask image file name
    private String mTempMaskFilename = ""; 

    private static final int BLUR_COLOR = Color.BLACK;
    private static final float BLUR_RADIUS = 40.0f;

    // For the created {@link #mClippedGlowing} bitmap, mClippedGlowingInflation holds the glow's
    // offset around the mask bounding rect; it is inset in the rect and undone in the
    // matrix used to map from mask to background image coordinates. 
    private int[] mClippedGlowingInflation = new int[2];
    
    @Override
    protected void  onCreate(Bundle savedInstanceState)    {
    	Log.v(TAG,"onCreate");
    	super.onCreate(savedInstanceState);
    	
        setContentView(R.layout.activity_clone_result);
        mRootLayout = (ViewGroup) findViewById(R.id.rootLayout);

        mClippedImageView = (TranslateScaleImageView) findViewById(R.id.cloneResultClipped);
        mBackgroundImageView = (ImageView)findViewById(R.id.cloneResultBackground);

		mBackgroundImageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			
            @Override
            public void onLayoutChange(View v, int left, int top, int right,
            		int bottom, int oldLeft, int oldTop, int oldRight,
            		int oldBottom) {
            	// Re-blend when the background view's bounds change after the initial layout.
                if (mInitialLayoutComplete 
                		&& (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom)) {
                    blendImages();
                    mBackgroundImageView.setImageBitmap(mBlend);
                }
            }
        });

        mResultToolbar = (ResultToolbarFragment)getFragmentManager().findFragmentById(R.id.cloneResultToolbar);
        mResultToolbar.EnableSaveButton(true);
        mResultToolbar.setToolbarInterface(new ResultToolbarFragment.ToolbarInterface() {
            @Override
            public Bitmap getOutputBitmap() {
                return mBlend;
            }
            @Override
            public void onActionButtonClicked() {
            }
        });
        
        // This check is necessary to avoid reseting the clipped image's coordinates during view
        // state restoration.
        mSetInitialClippedLocation = savedInstanceState == null;
    }

    @Override
    protected void  onStart()  {
    	Log.v(TAG,"onStart");
        super.onStart();

        // Get passed resources
        mBackground = BitmapCache.loadBitmapThroughCache(getResources(), getIntent().getStringExtra(ImageSharingIntentExtras.EXTRA_TARGET_IMAGE));
        mObject = BitmapCache.loadBitmapThroughCache(getResources(), getIntent().getStringExtra(ImageSharingIntentExtras.EXTRA_OBJECT_IMAGE));
        mMask = BitmapCache.loadBitmapThroughCache(getResources(), getIntent().getStringExtra(ImageSharingIntentExtras.EXTRA_MASK_IMAGE));
        if (getIntent().getBooleanExtra(ImageSharingIntentExtras.EXTRA_TEMP_MASK_IMAGE,false)) {
        	mTempMaskFilename = new String(getIntent().getStringExtra(ImageSharingIntentExtras.EXTRA_MASK_IMAGE));
        }

        mBackgroundImageView.setImageBitmap(mBackground);
        
        // layout is not complete until the global layout listener below has run
        mInitialLayoutComplete = false;
        
        // Initialize mClippedImageView; its initial placement is done in a global layout
        // listener, once the view sizes are known.
        final RectF origObjectRect = new RectF(0, 0, mObject.getWidth(), mObject.getHeight());
        final RectF maskBoundingRect = new RectF((RectF)getIntent().getParcelableExtra(EXTRA_MASK_BOUNDING_RECT));
        
        Log.v(TAG,"maskBoundingRect = " + maskBoundingRect + " origObjectRect = " + origObjectRect);
        
        // crop mask bitmap to the mask bounding rect
        mMask = Bitmap.createBitmap(mMask,(int)maskBoundingRect.left,(int)maskBoundingRect.top,(int)maskBoundingRect.width(),(int)maskBoundingRect.height());

        // crop object bitmap 
        mObject = Bitmap.createBitmap(mObject,(int)maskBoundingRect.left,(int)maskBoundingRect.top,(int)maskBoundingRect.width(),(int)maskBoundingRect.height());

		// clipped and glowing version of mask clipped object  
		mClippedGlowing = createGlowingBitmap(mObject, mMask, mClippedGlowingInflation);
	    
        mClippedImageView.setImageBitmap(mClippedGlowing);
        // create crop box relative to mClippedGlowing
        maskBoundingRect.inset(mClippedGlowingInflation[0], mClippedGlowingInflation[1]);
        // now maskBoundingRect describes mClippedGlowing as it is stored in memory
        
		final RectF destClippedObjectRect = new RectF(maskBoundingRect);

        mClippedImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
			@Override
            public void onGlobalLayout() {
            	// Removed first so the placement runs only once per onStart.
            	mClippedImageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                // Skipped after state restoration so the clipped view keeps its restored position.
                // The blend is still created below.
                if (mSetInitialClippedLocation) {
                    mSetInitialClippedLocation = false;

                    // Center the clipped image
                    RectF destObjectRect = new RectF(origObjectRect);
                    ScreenPositioner.centerInside(destObjectRect, new RectF(ScreenPositioner.getInstance(mRootLayout).getSubImageFrame()));
                    
                    // Build a matrix using the original images dimensions
                    Matrix m = new Matrix();
                    // Maps full-object coordinates into the centered frame. Applied to
                    // destClippedObjectRect, it puts the glowing crop where it sits within the
                    // centered full image.
                    m.setRectToRect(origObjectRect,destObjectRect,Matrix.ScaleToFit.CENTER);
                    
                    // Use this matrix to map the image to its storage dimensions
                    m.mapRect(destClippedObjectRect);
                    // Move and scale the clipped image to destClippedObjectRect
                    mClippedImageView.translateScaleTo(destClippedObjectRect);
                }
                // create the initial blend
                mOnTranslateScaleListener.onTranslateScaleFinished(mClippedImageView);

                // Set flag indicating the layout has been completed.
                // This has to be the absolute last item in this listener
                mInitialLayoutComplete = true;
            }
        });

        // The hit rect is expressed in the glowing bitmap's own coordinates, starting at (0,0).
        maskBoundingRect.offsetTo(0.f,0.f);
        
        mClippedImageView.setDrawableHitRect(maskBoundingRect);
        // The cloner gets the cropped object and mask, so the matrix from blendImages must map
        // cropped-object pixels into background pixels.
        mObjectCloner = new ObjectCloner(getResources(),
                mBackground,
                mObject,
                mMask,
                getUseGpu());
        // Set only after the cloner exists, because the listener calls blendImages.
        mClippedImageView.setOnTranslateScaleListener(mOnTranslateScaleListener);
    }

    /**
     * GPU cloning is disabled.
     * @return always false
     */
    private boolean getUseGpu() {
    	Log.v(TAG,"getUseGpu - false");
    	return false;
    }

    @Override
    protected void  onStop()  {
    	Log.v(TAG,"onStop");
        super.onStop();

        // The listener is removed before the cloner is closed and nulled, so later gesture
        // callbacks cannot reach blendImages with no cloner.
        mClippedImageView.setOnTranslateScaleListener(null);
        
        mObjectCloner.close();
        mObjectCloner = null;
        
        mBackground = null;
        mObject = null;
        mMask = null;
        mClippedGlowing = null;
        mBlend = null;

        // Clear background ImageView's reference to the blended bitmap
        mBackgroundImageView.setImageDrawable(null);
    }

    @Override
    protected void  onDestroy()  {
    	Log.v(TAG,"onDestroy");
        super.onDestroy();

        // delete mask temporary file (if exists) once the screen is gone, unless a rotation's new
        // activity loads it again; onStart reloads it after every stop
        if (!isChangingConfigurations() && (mTempMaskFilename!=null) && (!mTempMaskFilename.equals(""))) {
	        try {
				File file = new File(mTempMaskFilename);
				file.delete();
	        } catch (Exception e) {
	        }
        }
    }
    
    /**
     * Create a soft glow outline of the given src-in-mask
     * @param src source image masked by alpha
     * @param mask mask of source image
	 * @param blurOffset [OUT] filled with the offset of the blur from the subject 
     * @return representation of src-in-mask with glowing outline
     */
    private static Bitmap createGlowingBitmap(
    		Bitmap src, 
    		Bitmap mask, 
    		int[] blurOffset) {
    	
    	Log.v(TAG,"createGlowingBitmap");
    	
        // Exactly two entries are required, the x and y offsets written by extractAlpha.
        if (blurOffset!=null 
        	&& (blurOffset.length != 2)) {
            throw new IllegalArgumentException("If blurOffset provided, must have a length of 2");
        }
        
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // OUTER keeps only the halo outside the mask's shape. extractAlpha enlarges the result to
        // fit the blur and writes its origin into blurOffset.
        paint.setMaskFilter(new BlurMaskFilter(BLUR_RADIUS, BlurMaskFilter.Blur.OUTER));
        Bitmap blurMask =
        		mask.extractAlpha(
        				paint, 
        				blurOffset);
        // Prepare a darker version of the glowing bitmap
		Bitmap dst =
				Bitmap.createBitmap(
						blurMask.getWidth(),
						blurMask.getHeight(),
						Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(dst);

        paint.setMaskFilter(null);
        paint.setColor(BLUR_COLOR);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));

        // The alpha bitmap is drawn in opaque black, and each DARKEN pass raises halo alpha by Sa
        // + Da - Sa*Da. An edge alpha of 0.25 grows to 0.44, 0.58, then 0.68 after four passes.
        for (int i = 0; i < 4; ++i) {
            c.drawBitmap(blurMask, 0, 0, paint);
        } 

        blurMask.recycle();
        Bitmap clipped = createClippedBitmap(src, mask);

        // Drawing at minus the offset aligns the object with its halo. With an offset of
        // (-40,-40), the object lands at (40,40) inside dst.
        c.drawBitmap(clipped, -blurOffset[0], -blurOffset[1], null);
        clipped.recycle();

        return dst;
    }

    /**
     * The result has the object's size. The mask is drawn first, then SRC_IN keeps object pixels
     * only where the mask has alpha. The mask is expected to match the object's size, since both
     * are cropped with the same rect.
     */
    private static Bitmap createClippedBitmap(
    		Bitmap object, 
    		Bitmap mask) {
    	
    	Log.v(TAG,"createClippedBitmap");
        Bitmap clipped = Bitmap.createBitmap(
        		object.getWidth(), 
        		object.getHeight(), 
        		Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(clipped);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        c.drawBitmap(mask, 0f, 0f, null);
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        c.drawBitmap(object, 0, 0, p);

        return clipped;
    }

    /**
     * Clone the object into the background at the clipped view's current position;
     * the result is stored in mBlend.
     */
    private void blendImages() {
    	Log.v(TAG,"blendImages");
        // The previous blend is recycled, and callers set the new mBlend on the background view
        // right afterwards.
        if (mBlend != null) {
            mBlend.recycle();
        }
        
        // build object-to-background-image matrix
        Matrix m = new Matrix();
        // The chain reads right to left. A cropped-object pixel is shifted by the glow inflation
        // into glow-bitmap pixels, the clipped view's matrix takes it to the screen, and the
        // inverted background matrix takes it to background pixels. With an inflation of
        // (-40,-40), object pixel (0,0) is glow pixel (40,40).
        mBackgroundImageView.getImageMatrix().invert(m); // map background from screen to image coordinates 
        m.preConcat(mClippedImageView.getImageMatrix()); // preconcat with object from clipped image to screen coordinates
        m.preTranslate(-mClippedGlowingInflation[0], -mClippedGlowingInflation[1]);

        // clone object into background image
        mBlend = mObjectCloner.clone(m);
    }

    /**
     * Build a demo edit script complete with animations
     */
    @Override
    protected Iterator<DemoScriptBuilder.Action> buildDemoScript(ViewGroup rootLayout) {
        // Initial hand position at the center of the clipped object
        RectF toolRect =     new RectF(0, 0, mClippedGlowing.getWidth(), mClippedGlowing.getHeight());
        mClippedImageView.getImageMatrix().mapRect(toolRect);
        DemoScriptBuilder dsb = new DemoScriptBuilder();
        dsb.addTranslateAction(
                Math.round(toolRect.left + toolRect.width()/2),
                Math.round(toolRect.top  + toolRect.height()/2),
                0);
        dsb.addDelayAction(1500);
        dsb.addPointerDown(0,0);
        dsb.addPointerDown(-100, -100);
        dsb.addHandMultiTouchModeAction(DemoScriptBuilder.HandMultiTouchModeAction.Mode.PINCH);
        dsb.addHandVisibilityAction(true);
        dsb.addDelayAction(500);
        dsb.addTranslateOffsetAction(50, 50, 1000);
        dsb.addHandVisibilityAction(false);
        dsb.addPointerUp();
        dsb.addPointerUp();
        dsb.addDelayAction(2000);
        dsb.addHandVisibilityAction(true);
        dsb.addDelayAction(500);
        dsb.addPointerDown(0,0);
        dsb.addTranslateOffsetAction(-200, 50, 1200);
        dsb.addPointerUp();
        dsb.addHandVisibilityAction(false);

        dsb.addDelayAction(2000);
        dsb.addPointerDown(0,0);
        dsb.addPointerDown(-100, -100);
        dsb.addHandMultiTouchModeAction(DemoScriptBuilder.HandMultiTouchModeAction.Mode.STRETCH);
        dsb.addHandVisibilityAction(true);
        dsb.addDelayAction(500);
        dsb.addTranslateOffsetAction(-100, -100, 1000);
        dsb.addHandVisibilityAction(false);
        dsb.addPointerUp();
        dsb.addPointerUp();

        dsb.addDelayAction(4000);

        dsb.addCallbackAction(new DemoScriptBuilder.CallbackAction.Callback() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			@Override
            public void callback() {
                // Restart the demo from ObjectCloneDemoMode
                Intent intent = Intent.makeRestartActivityTask(new ComponentName("com.qualcomm.qces", "com.qualcomm.qces.objectclone.ObjectCloneDemoMode"));
                // makeCustomAnimation needs API 16, so older versions restart without the fade.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                	ActivityOptions options = 
                			ActivityOptions.makeCustomAnimation(
                            	CloneResultActivity.this, 
                            	0, 
                            	R.anim.splashscreen_fade);
	                startActivity(intent, options.toBundle());
                } else {
                	startActivity(intent);
                }
            }
        });
        return dsb.getDemoScript();
    }
        
    /* ---------------------------- BEGIN CALLBACK FUNCTIONS --------------------------- */
	
	TranslateScaleImageView.OnTranslateScaleListener mOnTranslateScaleListener = new TranslateScaleImageView.OnTranslateScaleListener() {

		@Override
		public void onTranslateScaleStarted(TranslateScaleImageView view) {
			// restore background, set full opacity for clipped view, and invalidate
	        mBackgroundImageView.setImageBitmap(mBackground);
	        mClippedImageView.clearAnimation();
	        mClippedImageView.setAlpha(1.0f);
	        mClippedImageView.invalidate();
		}

		@Override
		public void onTranslateScaleFinished(TranslateScaleImageView view) {
            blendImages();
            mBackgroundImageView.setImageBitmap(mBlend);

            Animation hideAnimation = AnimationUtils.loadAnimation(CloneResultActivity.this, R.anim.clone_result_hide_rough_clip);
            mClippedImageView.startAnimation(hideAnimation);
		}
	};
}
