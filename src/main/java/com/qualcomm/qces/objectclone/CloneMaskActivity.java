package com.qualcomm.qces.objectclone;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.qualcomm.qces.R;
import com.qualcomm.qces.maskimageview.MaskImageView;
import com.qualcomm.qces.objectcloneremoveshared.BitmapCache;
import com.qualcomm.qces.objectcloneremoveshared.ImageSharingIntentExtras;
import com.qualcomm.qces.objectcloneremoveshared.ScreenPositioner;
import com.qualcomm.qces.objectcloneremoveshared.TemporaryImageUtils;
import com.qualcomm.qces.objectcloneremoveshared.ui.DemoActivity;
import com.qualcomm.qces.objectcloneremoveshared.ui.DemoScriptBuilder;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

/**
 * Lets the user pick a character image and draw a mask over it. A non-empty mask is saved to a
 * temporary file and handed, with both image paths, to CloneResultActivity, and this activity then
 * finishes.
 */
public class CloneMaskActivity extends DemoActivity {
    public static final String CLONE_CUSTOM_INTENT = "com.qualcomm.qces.CUSTOM_ACTION.OBJECT_CLONE";

	private String mBackgroundPath;
	private String mObjectPath;
    private Bitmap mBackground;
    private Bitmap mObject;

    private static final String TAG = "CloneMaskActivity";

	// mask "masks" the object, and only allows the non-masked region of the object to be selected for the clone operation. 
    private MaskImageView mMaskImageView;
	
	// background image upon which the object may be cloned
    private ImageView mBackgroundImageView;
    
    private static final int SELECT_PHOTO = 1;
    
    @Override
    protected void  onCreate(Bundle savedInstanceState)    {
    	Log.v(TAG,"onCreate ");
    	super.onCreate(savedInstanceState);
    	
        setContentView(R.layout.activity_clone_mask);
        
        // path of the background image passed by the caller
        mBackgroundPath = getIntent().getStringExtra(ImageSharingIntentExtras.EXTRA_TARGET_IMAGE);

		// request character image to be cloned into background image
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK); 
        photoPickerIntent.setType("image/*"); 
        // The picker is started on every onCreate. Its result is handled in onActivityResult,
        // which finishes this activity unless the result is SELECT_PHOTO with RESULT_OK.
        startActivityForResult(photoPickerIntent, SELECT_PHOTO);
        
		// load masked image view and imageview for background image
        mBackgroundImageView = (ImageView)findViewById(R.id.mask_background);
        mMaskImageView = (MaskImageView)findViewById(R.id.mask_image); 

        // add mask listener after mask is generated to switch to clone result activity
        mMaskImageView.setOnMaskGeneratedListener(new MaskImageView.OnMaskGeneratedListener() {
            @Override
            public void onMaskGenerated() {
                RectF r = mMaskImageView.getMaskBoundingRect();

                // an empty selection is discarded so the user can draw again
                if (r.isEmpty()) { 
                	mMaskImageView.clearMask();
                } else {
                    // get mask resulting from user input
                    File fMask = null;
                	try {
                        // PNG is lossless, so the quality value 100 has no effect. Because
                        // TEMP_MASK_IMAGE is set to true below, CloneResultActivity deletes this
                        // file in its onDestroy.
                        fMask = TemporaryImageUtils.saveBitmapToTemporaryFile(
                                getExternalCacheDir(), mMaskImageView.getMask(), Bitmap.CompressFormat.PNG, 100);
                        Log.v(TAG,"onMaskGenerated Mask Rect is " + mMaskImageView.getMaskBoundingRect());
                        
                        // switch to clone result activity, and pass background image, object image, and mask
                        Intent intent = new Intent(CloneMaskActivity.this, CloneResultActivity.class);
                        // The rect is in mask bitmap pixels. CloneResultActivity crops both the
                        // object and the mask with it, so it has to lie inside both bitmaps.
                        intent.putExtra(CloneResultActivity.EXTRA_MASK_BOUNDING_RECT, mMaskImageView.getMaskBoundingRect());
                        intent.putExtra(ImageSharingIntentExtras.EXTRA_TARGET_IMAGE, mBackgroundPath);
                        intent.putExtra(ImageSharingIntentExtras.EXTRA_OBJECT_IMAGE, mObjectPath);
                        intent.putExtra(ImageSharingIntentExtras.EXTRA_MASK_IMAGE, fMask.getPath());
                        intent.putExtra(ImageSharingIntentExtras.EXTRA_TEMP_MASK_IMAGE, true);
                        startActivity(intent);
                        overridePendingTransition(0,R.anim.clone_mask_exit_animation);
                        finish(); // replace current activity in stack with next activity
                	} catch (IOException e) {
                		// On a failed save the activity stays open and the mask is not cleared.
                		Toast.makeText(CloneMaskActivity.this, R.string.media_action_failed, Toast.LENGTH_SHORT).show();
                	}
                }
            }
        });
    }
    
    @Override
    protected void  onStart()  {
    	Log.v(TAG,"onStart ");
        super.onStart();

        // load background to be used as background image for cloning operation later
        if (mBackgroundPath != null) {
            mBackground = BitmapCache.loadBitmapThroughCache(getResources(), mBackgroundPath);
            if (mBackground != null) {
                mBackgroundImageView.setImageBitmap(mBackground);
                mBackgroundImageView.setAlpha(0.5f);
            }
        }

        // load character image to use as object image for cloning operation later
        // character is "masked" by the user, and final mask is stored
        if (mObjectPath != null) {
            // mObjectPath stays null until a picture has been picked. On later starts the bitmap
            // is reloaded here, because onStop drops it.
            mObject = BitmapCache.loadBitmapThroughCache(getResources(), mObjectPath);
            if (mObject != null){
            	mMaskImageView.setImageBitmap(mObject);
            }
        }
    }
    
    @Override
    protected void onStop() {
    	Log.v(TAG,"onStop ");
        super.onStop();
        
        // release references to background and object images
        mBackground = null;
        mObject = null;

        // release background image view's bitmap
        mBackgroundImageView.setImageDrawable(null);

        // remove dependency of mask image view on character/object image
        mMaskImageView.setImageDrawable(null);
    }
    
    /**
     * Receives the character image picked by the user; finishes this activity if none was picked.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) { 
    	Log.v(TAG,"onActivityResult ");
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 

        if (requestCode == SELECT_PHOTO && resultCode == RESULT_OK) {
            Uri imageUri = imageReturnedIntent.getData();
            loadCharacter(imageUri);
        } else {
            Log.e(TAG,"onActivityResult - error in getting character image. Exit this activity ");
            finish();
        }
    }

    /**
     * Resolves the picked content URI to a file path through the MediaStore DATA column. The path,
     * not the URI, is what CloneResultActivity receives.
     */
    private void loadCharacter(Uri imageUri) {
    	Log.v(TAG,"loadCharacter ");
        // Get the path to the character image selected by user
        String[] filePathColumn = { MediaStore.Images.Media.DATA };
        Cursor cursor = getContentResolver().query( imageUri, filePathColumn, null, null, null );
        cursor.moveToFirst();
        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
        mObjectPath = cursor.getString( columnIndex );        
        cursor.close();
        Log.v(TAG,"mObjectPath path is " + mObjectPath );
    	
        // load object/character image into memory (and cache) through bitmap factory
        mObject = BitmapCache.loadBitmapThroughCache(getResources(), mObjectPath);
        
        // show the character image in the mask image view
        mMaskImageView.setImageBitmap(mObject);
    }

    @Override
    protected void onResume() {
    	Log.v(TAG,"onResume ");
        super.onResume();
    }

    @Override
    protected void onPause() {
    	Log.v(TAG,"onPause ");
        super.onPause();
    }

    @Override
    public void onBackPressed() {
    	Log.v(TAG,"onBackPressed ");
        super.onBackPressed();
        finish();  // end current activity and return to activity on top of stack
    }

    /**
     * Build a simple script that traces the demo mask path.
     */
    @Override
    protected Iterator<DemoScriptBuilder.Action> buildDemoScript(ViewGroup rootLayout) {
        Path p = loadDemoPath();

        // Determine initial hand position
        PathMeasure pm = new PathMeasure(p, false);
        float[] pos = new float[2];
        // Distance 0 gives the first point of the transformed path, so the hand lands where the
        // trace begins.
        pm.getPosTan(0, pos, null);

        DemoScriptBuilder dsb = new DemoScriptBuilder();
        // Wait 1200 ms, move the hand to the start, show it, wait 500 ms, then press and trace the
        // path over 4000 ms.
        dsb.addDelayAction(1200);
        dsb.addTranslateAction(Math.round(pos[0]), Math.round(pos[1]), 0);
        dsb.addHandVisibilityAction(true);
        dsb.addDelayAction(500);
        dsb.addPointerDown(0, 0);
        dsb.addTracePathAction(p, 4000);
        dsb.addHandVisibilityAction(false);
        dsb.addPointerUp();

        return dsb.getDemoScript();
    }

    /**
     * Load the demo path from {@link R.array#demo_clone_mask_path} and translate it into
     * {@link #mMaskImageView} coordinates.
     * @return a translated path useful for demo scripts
     */
    private Path loadDemoPath() {
        // demo_clone_mask_path holds flat x,y pairs, and the first pair is the start point. The
        // array must have an even length of at least 2, or rawPath[i+1] reads past the end.
        Path p = new Path();
        int[] rawPath = getResources().getIntArray(R.array.demo_clone_mask_path);
        p.moveTo(rawPath[0], rawPath[1]);
        for(int i = 2; i < rawPath.length; i += 2) {
            p.lineTo(rawPath[i], rawPath[i+1]);
        }

        // Center the path inside the mask image view's padded frame
        int[] rawSize = getResources().getIntArray(R.array.demo_clone_mask_size);
        // The source bounds come from demo_clone_mask_size, not from the points, so the path keeps
        // its place within that reference frame. With ScaleToFit.CENTER, a 100x50 source mapped
        // into a 300x300 rect is scaled by 3 and shifted 75 px down.
        RectF sourcePathBounds = new RectF(0, 0, rawSize[0], rawSize[1]);
        RectF pathBounds = new RectF(sourcePathBounds);
        // The frame is built from getLeft/getTop, so it is in the parent's coordinates. It is only
        // meaningful after layout; before layout all four edges are 0.
        RectF targetFrame = new RectF(mMaskImageView.getLeft() + mMaskImageView.getPaddingLeft(),
                mMaskImageView.getTop() + mMaskImageView.getPaddingTop(),
                mMaskImageView.getRight() - mMaskImageView.getPaddingRight(),
                mMaskImageView.getBottom() - mMaskImageView.getPaddingBottom());
        ScreenPositioner.centerInside(pathBounds, targetFrame);
        Matrix m = new Matrix();
        m.setRectToRect(sourcePathBounds, pathBounds, Matrix.ScaleToFit.CENTER);
        p.transform(m);

        return p;
    }
}
