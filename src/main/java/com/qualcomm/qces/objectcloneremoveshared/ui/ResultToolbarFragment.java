/*
 * Provides the bottom toolbar for a result screen, with a save button and an action button whose
 * icon comes from the actionButtonIcon layout attribute. The icon is read when the fragment is
 * inflated from XML, both buttons start hidden, and the host activity shows them through
 * EnableSaveButton and EnableActionButton. Save writes the host's bitmap as a JPEG into an album
 * under the public Pictures directory, has the media scanner index it, and then finishes the
 * activity. The slide-in entrance animation plays once, and a flag kept in the saved state stops
 * it replaying after recreation. setToolbarInterface must be called before either button is
 * clicked.
 */
package com.qualcomm.qces.objectcloneremoveshared.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.Toast;

import com.qualcomm.qces.R;
import com.qualcomm.qces.objectcloneremoveshared.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Toolbar at the end of each demo app. Has a save button and some sort of
 * action button. Action button is configured through the
 * actionButtonIcon attribute.
 */
public class ResultToolbarFragment extends Fragment {
    private static final String TAG = "ResultToolbarFragment";
    /**
     * Bundle key for whether the entrance animation is still pending, so a recreated fragment does
     * not slide in again.
     */
    private static final String KEY_ANIMATE_ENTRANCE =
            "com.qualcomm.qces.objectcloneremoveshared.ui.ResultToolbarFragment.ANIMATE_ENTRANCE";

    private static final int SHARE_COMPLETE_REQUEST_CODE = 627631;
    /**
     * Subfolder created under the public Pictures directory to hold saved images.
     */
    private static final String SAVE_IMAGE_ALBUM = "ObjectCloneRemove";

    /**
     * Host callbacks, set through setToolbarInterface; both click listeners dereference this
     * without a null check.
     */
    private ToolbarInterface mToolbarInterface;
    private Drawable mActionIcon;
    private ImageButton mActionButton;
    private ImageButton mSaveButton;
    /**
     * True until the first onStart plays the entrance animation.
     */
    private boolean mShouldAnimateEntrance;
    private String mTempFilePath;

    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);

        TypedArray typedArray = activity.obtainStyledAttributes(attrs, new int[] {
                R.attr.actionButtonIcon});
        mActionIcon = typedArray.getDrawable(0);
        typedArray.recycle();

        // Fails fast at inflation, because onCreateView puts this drawable on the action button
        // unconditionally.
        if (mActionIcon == null) {
            throw new IllegalArgumentException("actionButtonIcon attribute must be specified " +
                    "for this fragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_result_toolbar, container, false);

        // A fresh creation animates, while a restored one uses the saved flag, which is false once
        // the animation has run.
        mShouldAnimateEntrance = (savedInstanceState != null) ?
                savedInstanceState.getBoolean(KEY_ANIMATE_ENTRANCE) : true;

        mActionButton = (ImageButton) v.findViewById(R.id.resultActionButton);
        mActionButton.setImageDrawable(mActionIcon);
        mActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mToolbarInterface.onActionButtonClicked();
            }
        });
        // GONE at first, but EnableActionButton only switches between VISIBLE and INVISIBLE, so
        // once shown the button keeps its layout space.
        mActionButton.setVisibility(View.GONE);

        mSaveButton = (ImageButton) v.findViewById(R.id.resultSaveButton);
        // INVISIBLE rather than GONE keeps the toolbar layout stable while the button is hidden.
        mSaveButton.setVisibility(View.INVISIBLE);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If storage is not mounted, nothing is written, but the activity still finishes
                // below.
                if (Util.verifyExternalStorageMounted(getActivity())) {
                    try {
                        File directory = new File (Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_PICTURES)
                                + File.separator + SAVE_IMAGE_ALBUM + File.separator);
                        // The mkdirs result is ignored; if the folder cannot be made,
                        // createTempFile throws an IOException, which is caught below.
                        directory.mkdirs();
                        // createTempFile picks a unique name with this prefix and suffix, so
                        // repeated saves never overwrite each other.
                        File f = File.createTempFile("OCR", ".jpg", directory);

                        FileOutputStream fos = new FileOutputStream(f);
                        // JPEG quality 95 on the 0–100 scale; the host must return a non-null
                        // bitmap here.
                        mToolbarInterface.getOutputBitmap().compress(Bitmap.CompressFormat.JPEG,
                                95, fos);
                        fos.close();

                        // Registers the new file so gallery apps can see it.
                        MediaScannerConnection.scanFile(getActivity(), new String[] { f.getPath() },
                                null, null);
                        Toast.makeText(getActivity(), R.string.image_saved,
                                Toast.LENGTH_SHORT).show();
                    } catch (IOException ie) {
                        Toast.makeText(getActivity(), R.string.media_action_failed,
                                Toast.LENGTH_LONG).show();
                    }
                }

                // Runs after a successful, failed or skipped save alike, so the save button always
                // ends the screen.
                getActivity().finish();
            }
        });
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (mShouldAnimateEntrance) {
            // Cleared before the animation starts, so later onStart calls and saved state skip it.
            mShouldAnimateEntrance = false;

            getView().startAnimation(AnimationUtils.loadAnimation(getActivity(),
                    R.anim.result_toolbar_slide_in));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(KEY_ANIMATE_ENTRANCE, mShouldAnimateEntrance);
    }

    public void setToolbarInterface(ToolbarInterface toolbarInterface) {
        mToolbarInterface = toolbarInterface;
    }

    private void tryDeleteTempFile() {
        // Clears the path after deleting, so a second call does nothing.
        if (mTempFilePath != null) {
            // Yes, we're not explicitly waiting until it's actually deleted.
            // This still suffices for our purposes.
            File f = new File(mTempFilePath);
            f.delete();
            mTempFilePath = null;
        }
    }

    /**
     * INVISIBLE rather than GONE, so hiding the button does not shift the layout.
     */
    public void EnableSaveButton(boolean enable) {
        if (enable) {
            mSaveButton.setVisibility(View.VISIBLE);
        } else {
            mSaveButton.setVisibility(View.INVISIBLE);
        }
    }

    public void EnableActionButton(boolean enable) {
        if (enable) {
            mActionButton.setVisibility(View.VISIBLE);
        } else {
            mActionButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The demos which use this fragment must implement this interface to work.
     */
    public interface ToolbarInterface {
        /**
         * Invoked on each action-button click.
         */
        public void onActionButtonClicked();
        /**
         * Supplies the bitmap that the save button compresses and writes.
         */
        public Bitmap getOutputBitmap();
    }
}
