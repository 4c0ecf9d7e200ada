/*
 * Lets the user draw a mask over an image and removes the masked object with an ObjectRemover,
 * showing intermediate frames while it works. Before each removal, the pixels under the mask's
 * bounding box are cropped and pushed onto an undo stack; the toolbar's action button paints the
 * newest saved region back into the working image. onCreate wires the views and listeners, onStart
 * loads a mutable copy of the image and creates the remover, and onStop releases both. A scripted
 * demo traces two recorded strokes, waits after each one, and then restarts the demo-mode
 * activity.
 */
package com.qualcomm.qces.objectremove;

import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.qualcomm.qces.R;
import com.qualcomm.qces.cllib.objectremoval.ObjectRemover;
import com.qualcomm.qces.maskimageview.MaskImageView;
import com.qualcomm.qces.objectcloneremoveshared.BitmapCache;
import com.qualcomm.qces.objectcloneremoveshared.ImageSharingIntentExtras;
import com.qualcomm.qces.objectcloneremoveshared.ScreenPositioner;
import com.qualcomm.qces.objectcloneremoveshared.ui.DemoActivity;
import com.qualcomm.qces.objectcloneremoveshared.ui.DemoScriptBuilder;
import com.qualcomm.qces.objectcloneremoveshared.ui.ResultToolbarFragment;

import java.util.Iterator;
import java.util.Stack;

public class RemoveMaskActivity extends DemoActivity {
	/**
	 * Package of the component that the demo script restarts at its end.
	 */
	private static final String REMOVE_PACKAGE = "com.qualcomm.qces";
	private static final String KEY_CURRENT_IMAGE =
			"com.qualcomm.qces.objectremove.RemoveMaskActivity.CURRENT_IMAGE";
    private static final String KEY_HISTORY =
            "com.qualcomm.qces.objectremove.RemoveMaskActivity.HISTORY";
    private static final String TAG = "RemoveMaskActivity";
    public static final String REMOVE_CUSTOM_INTENT = "com.qualcomm.qces.CUSTOM_ACTION.OBJECT_REMOVE";

    private MaskImageView mMaskImageView;
    private ProgressBar mProgressBar;
    private ResultToolbarFragment mResultToolbarFragment;

    /**
     * Path taken from the launching intent; while it is null, no image is loaded or shown.
     */
    private String mImagePath;
    /**
     * Working bitmap. Each finished removal replaces it, and undo draws into it in place.
     */
    private Bitmap mImage;

    private ObjectRemover mObjectRemover;

    /**
     * One entry per removal, holding that area's pixels from before the removal; entries are
     * restored newest first.
     */
    private Stack<HistoryImageSegment> mUndoStack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		Log.e(TAG,"onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_remove_mask);

        mUndoStack = new Stack<HistoryImageSegment>();

        // Image to be edited is passed as an extra
        mImagePath = getIntent().getStringExtra(
                ImageSharingIntentExtras.EXTRA_TARGET_IMAGE);

        // MaskImageView initialization
        mMaskImageView = (MaskImageView) findViewById(R.id.removeMaskImage);
        mMaskImageView.setOnMaskGeneratedListener(new MaskImageView.OnMaskGeneratedListener() {
            @Override
            public void onMaskGenerated() {
                Bitmap mask = mMaskImageView.getMask();
                Rect rect = new Rect();
                // roundOut widens the float bounds to the enclosing integer rectangle, so the crop
                // covers every masked pixel: a left of 10.3 and a right of 20.2 become 10 and 21.
                // Bitmap.createBitmap throws if this rectangle reaches outside mImage.
                mMaskImageView.getMaskBoundingRect().roundOut(rect);
                Bitmap savedRegion = Bitmap.createBitmap(mImage, rect.left, rect.top,
                        rect.width(), rect.height());

                HistoryImageSegment hist = new HistoryImageSegment();
                hist.originX = rect.left;
                hist.originY = rect.top;
                hist.region = savedRegion;
                // Pushed before removal starts, so the entry holds the original pixels of that
                // area.
                mUndoStack.push(hist);

                mObjectRemover.asyncRemove(new Handler(), mImage, mask,
                        new ObjectRemover.OnProgressListener() {
                    @Override
                    public void onProgress(Bitmap progress) {
                        // Only the displayed bitmap changes here; mImage keeps the pre-removal
                        // image until onFinished.
                        mMaskImageView.setImageBitmap(progress);
                    }

                    @Override
                    public void onFinished(Bitmap finished) {
                        // The result becomes the working image, so the save button and later undo
                        // act on it.
                        mImage = finished;
                        mResultToolbarFragment.EnableSaveButton(true);
                        mResultToolbarFragment.EnableActionButton(true);

                        mProgressBar.setVisibility(View.GONE);
                        mMaskImageView.setImageBitmap(mImage);
                        mMaskImageView.setEnabled(true);
                        mMaskImageView.setImageAlpha(255);

                        // DemoActivity hook, called once the result is shown and the view is
                        // interactive again.
                        unblockDemo();
                    }
                });

                /* While the object is being removed, disable the mask view,
                 * set the image view to be semi-transparent and show the progress bar.
                 */
                mProgressBar.setVisibility(View.VISIBLE);
                // Alpha 200 of 255 dims the image slightly while removal runs; onFinished restores
                // 255.
                mMaskImageView.setImageAlpha(200);
                // Disabling the view also makes the undo handler below ignore clicks until removal
                // finishes.
                mMaskImageView.setEnabled(false);
                // Runs after getMask and the bounding rect were read above, so the next stroke
                // starts from an empty mask.
                mMaskImageView.clearMask();
            }
        });

        mResultToolbarFragment = (ResultToolbarFragment) getFragmentManager()
                .findFragmentById(R.id.removeResultToolbar);
        mResultToolbarFragment.setToolbarInterface(new ResultToolbarFragment.ToolbarInterface() {
            @Override
            public void onActionButtonClicked() {
                // Undo is ignored while a removal is running, because the view is disabled then.
                if (mMaskImageView.isEnabled()) {
                    if (!mUndoStack.isEmpty()) {
                        HistoryImageSegment hist = mUndoStack.pop();
                        Canvas c = new Canvas(mImage);
                        // Drawing the saved crop at its original offset reverts only the area of
                        // the most recent removal; the rest of the image is unchanged.
                        c.drawBitmap(hist.region, hist.originX, hist.originY, null);
                        // mImage was changed in place, so the view must be redrawn explicitly.
                        mMaskImageView.invalidate();
                        mResultToolbarFragment.EnableSaveButton(false);
                        // Both buttons are hidden even if older entries remain, so there is one
                        // undo per finished removal: with two entries, one click leaves one entry
                        // and no visible button until the next removal finishes.
                        mResultToolbarFragment.EnableActionButton(false);
                    }
                }
            }

            @Override
            public Bitmap getOutputBitmap() {
                // This is the image the save button writes; it is null after onStop.
                return mImage;
            }
        });

        mProgressBar = (ProgressBar) findViewById(R.id.removeProgressbar);
        mProgressBar.setVisibility(View.GONE);
        mProgressBar.setIndeterminate(false);
    }

    @Override
    protected void onStart() {
		Log.e(TAG,"onStart");
        super.onStart();

        if (mImagePath != null) {
            // The image comes from our cache; copy it into a mutable bitmap
            // so it can be edited.
            mImage = BitmapCache.loadBitmapThroughCache(getResources(), mImagePath)
                    .copy(Bitmap.Config.ARGB_8888, true);
            // Bitmap.copy can return null, for example when memory runs out.
            if (mImage != null) {
                mMaskImageView.setImageBitmap(mImage);
            }
        }

        // Recreated on every start, because onStop closes the previous instance.
        mObjectRemover = new ObjectRemover(getUseGpu(), getPatchSize());

        // Disable buttons until an image is processed
        mResultToolbarFragment.EnableSaveButton(false);
        mResultToolbarFragment.EnableActionButton(false);
    }

    /**
     * Parses the patch width from a "WxH" string: "14x14" splits into ["14", "14"], and the first
     * part gives 14.
     */
    private int getPatchSize() {
		Log.e(TAG,"getPatchSize - default 14x14");
        String patchSizeString = "14x14";

        return Integer.parseInt(TextUtils.split(patchSizeString, "x")[0]);
    }

    /**
     * Always false, so the remover is created with GPU use off.
     */
    private boolean getUseGpu() {
		Log.e(TAG,"getUseGpu - false");
        return false;
    }

    @Override
    protected void onStop() {
		Log.e(TAG,"onStop");
        super.onStop();

        // Dropped here and reloaded from mImagePath in the next onStart, so a restarted activity
        // shows the original image again.
        mImage = null;
        mProgressBar.setVisibility(View.GONE);

        mObjectRemover.close();
        mObjectRemover = null;
    }

    @Override
    protected Iterator<DemoScriptBuilder.Action> buildDemoScript(final ViewGroup rootLayout) {
        // Reused for both paths; getPosTan at distance 0 gives each path's start point, where the
        // hand is moved before touching down.
        PathMeasure pm = new PathMeasure();

        Path path1 = loadDemoPath(R.array.demo_remove_mask1_path, R.array.demo_remove_mask1_size);
        float[] pos1 = new float[2];
        pm.setPath(path1, false);
        pm.getPosTan(0, pos1, null);

        Path path2 = loadDemoPath(R.array.demo_remove_mask2_path, R.array.demo_remove_mask2_size);
        float[] pos2 = new float[2];
        pm.setPath(path2, false);
        pm.getPosTan(0, pos2, null);

        DemoScriptBuilder dsb = new DemoScriptBuilder();
        dsb.addDelayAction(4000);
        // The start point is rounded to whole pixels for the translate action.
        dsb.addTranslateAction(Math.round(pos1[0]), Math.round(pos1[1]), 0);
        dsb.addHandVisibilityAction(true);
        dsb.addDelayAction(500);
        dsb.addPointerDown(0, 0);
        dsb.addTracePathAction(path1, 4000);
        dsb.addPointerUp();

        dsb.addHandVisibilityAction(false);
        // The script waits here after each stroke before continuing with the next step.
        dsb.addBlockAction();
        dsb.addDelayAction(4000);
        dsb.addTranslateAction(Math.round(pos2[0]), Math.round(pos2[1]), 0);
        dsb.addHandVisibilityAction(true);
        dsb.addDelayAction(500);
        dsb.addPointerDown(0, 0);
        dsb.addTracePathAction(path2, 4000);
        dsb.addPointerUp();

        dsb.addHandVisibilityAction(false);
        dsb.addBlockAction();
        dsb.addDelayAction(6000);
        dsb.addCallbackAction(new DemoScriptBuilder.CallbackAction.Callback() {
            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void callback() {
                // Starts the demo-mode component as the root of a cleared task.
                Intent intent = Intent.makeRestartActivityTask(
                        new ComponentName(REMOVE_PACKAGE,
                                "com.qualcomm.qces.objectremove.ObjectRemoveDemoMode"));
                // ActivityOptions and startActivity with options need API 16; the TargetApi
                // annotation only tells lint about the guarded call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    ActivityOptions options = ActivityOptions.makeCustomAnimation(
                            RemoveMaskActivity.this, 0, R.anim.splashscreen_fade);
                    startActivity(intent, options.toBundle());
                } else {
                    startActivity(intent);
                }
            }
        });

        return dsb.getDemoScript();
    }

    /**
     * Builds a polyline from an int array of interleaved x,y pairs: [10,20,30,40] gives
     * moveTo(10,20) and then lineTo(30,40). The array must hold at least one full pair and an even
     * count. The path is then scaled from its recorded size to fit the view.
     */
    private Path loadDemoPath(int pathArrayResId, int sizeArrayResId) {
        Path p = new Path();
        int[] rawPath = getResources().getIntArray(pathArrayResId);
        p.moveTo(rawPath[0], rawPath[1]);
        for (int i = 2; i < rawPath.length; i += 2) {
            p.lineTo(rawPath[i], rawPath[i + 1]);
        }

        // Scale the path from its recorded size to fit the image view
        int[] rawSize = getResources().getIntArray(sizeArrayResId);
        RectF srcPathSize = new RectF(0, 0, rawSize[0], rawSize[1]);
        RectF pathOnScreen = new RectF(srcPathSize);
        // The view's content box, with padding removed, in its parent's coordinates; this is only
        // meaningful after layout.
        RectF targetFrame = new RectF(mMaskImageView.getLeft() + mMaskImageView.getPaddingLeft(),
                mMaskImageView.getTop() + mMaskImageView.getPaddingTop(),
                mMaskImageView.getRight() - mMaskImageView.getPaddingRight(),
                mMaskImageView.getBottom() - mMaskImageView.getPaddingBottom());
        ScreenPositioner.fitCenter(pathOnScreen, targetFrame);

        Matrix m = new Matrix();
        // CENTER keeps the aspect ratio and centres the recorded path inside the fitted rectangle.
        m.setRectToRect(srcPathSize, pathOnScreen, Matrix.ScaleToFit.CENTER);
        p.transform(m);
        return p;
    }

    @Override
    public void onBackPressed(){
    	Log.v(TAG,"onBackPressed ");
        super.onBackPressed();
        finish();
    }

    /**
     * Pixels cropped from the working image before a removal, with their top-left corner in image
     * coordinates.
     */
    private static class HistoryImageSegment {
        public int originX;
        public int originY;
        public Bitmap region;
    }
}
