/*
 * Runs the remove screen under Robolectric from a launch intent carrying a photo path, through a
 * scribble, the progress wait, undo and save. Before each test a 400 by 250 sky picture with a red
 * square is written and opened through REMOVE_CUSTOM_INTENT. removeObject scribbles over the
 * square and waits for the progress bar to be hidden again, and the tests then check the shown
 * bitmap, the button visibility and what the save writes to the album.
 */
package com.qualcomm.qces.objectremove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Environment;
import android.view.View;

import com.qualcomm.qces.Host;
import com.qualcomm.qces.R;
import com.qualcomm.qces.maskimageview.MaskImageView;
import com.qualcomm.qces.objectcloneremoveshared.ImageSharingIntentExtras;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RemoveMaskActivityTest {
    private static final int SKY = 0xFF3080C0;
    /**
     * After an undo, RED is compared exactly, because the original pixels must come back
     * unchanged.
     */
    private static final int RED = 0xFFD03030;

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private Activity mActivity;
    private MaskImageView mView;

    @Before
    public void startWithPhoto() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File photo = Host.picture(mFolder.getRoot(), "photo.png", 400, 250, SKY, RED,
                new Rect(150, 90, 210, 150));
        Intent intent = new Intent(RemoveMaskActivity.REMOVE_CUSTOM_INTENT)
                .putExtra(ImageSharingIntentExtras.EXTRA_TARGET_IMAGE, photo.getPath());
        mActivity = Host.launch(intent).get();
        mView = mActivity.findViewById(R.id.removeMaskImage);
    }

    private int shownPixel(int x, int y) {
        return Host.shown(mActivity, R.id.removeMaskImage).getPixel(x, y);
    }

    private void scribbleOverObject() {
        // The stroke has 18 points stored as x, y pairs.
        float[] image = new float[36];
        for (int i = 0; i < 18; i++) {
            // The points zigzag between x 140 and 220 while y steps 80, 85, up to 165, so the
            // stroke covers the square with a margin of 10 or more on every side.
            image[2 * i] = i % 2 == 0 ? 140 : 220;
            image[2 * i + 1] = 80 + 5 * i;
        }
        Host.stroke(mActivity, mView, Host.onScreen(mView, image));
    }

    private void removeObject() throws Exception {
        scribbleOverObject();
        View progress = mActivity.findViewById(R.id.removeProgressbar);
        // Right after the stroke, the progress bar must already show and the view must refuse
        // further input.
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertFalse(mView.isEnabled());
        // Removal runs in the background; the test waits up to 20 s for the progress bar to be
        // hidden.
        assertTrue(Host.runUntil(mActivity, () -> progress.getVisibility() == View.GONE, 20000));
    }

    @Test
    public void scribbleRemovesTheObject() throws Exception {
        removeObject();
        assertTrue(mView.isEnabled());
        assertTrue(Host.near(SKY, shownPixel(180, 120)));
        // A pixel near the square's corner checks that the edges were removed as well as the
        // middle.
        assertTrue(Host.near(SKY, shownPixel(152, 92)));
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.resultSaveButton).getVisibility());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.resultActionButton).getVisibility());
    }

    @Test
    public void undoBringsTheObjectBackEachTime() throws Exception {
        // Runs twice to show that the same removal and undo still work after an earlier undo.
        for (int i = 0; i < 2; i++) {
            removeObject();
            mActivity.findViewById(R.id.resultActionButton).performClick();
            assertEquals(RED, shownPixel(180, 120));
            // After an undo, both result buttons are hidden again but keep their space in the
            // layout.
            assertEquals(View.INVISIBLE, mActivity.findViewById(R.id.resultSaveButton).getVisibility());
            assertEquals(View.INVISIBLE, mActivity.findViewById(R.id.resultActionButton).getVisibility());
        }
    }

    @Test
    public void saveWritesTheResultAndFinishes() throws Exception {
        removeObject();
        Bitmap result = Host.shown(mActivity, R.id.removeMaskImage);
        mActivity.findViewById(R.id.resultSaveButton).performClick();
        File[] saved = Host.album().listFiles();
        assertEquals(1, saved.length);
        // A save writes exactly one file into the album, with a name that starts with OCR and ends
        // in .jpg.
        assertTrue(saved[0].getName().matches("OCR.*\\.jpg"));
        Bitmap jpeg = android.graphics.BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(result.getWidth(), jpeg.getWidth());
        // JPEG is lossy, so the saved pixel is compared with Host.near.
        assertTrue(Host.near(SKY, jpeg.getPixel(180, 120)));
        // The saved file must also be handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getPath()));
        assertEquals(mActivity.getString(R.string.image_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void saveWithoutStorageOrAlbumTellsAndFinishes() throws Exception {
        removeObject();
        // Storage is unmounted only after the removal, so the failure comes from the save step.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        mActivity.findViewById(R.id.resultSaveButton).performClick();
        assertEquals(mActivity.getString(R.string.media_not_mounted), ShadowToast.getTextOfLatestToast());
        // No album directory may be created when storage is not mounted.
        assertFalse(Host.album().exists());
        assertTrue(mActivity.isFinishing());

        // Calling the @Before method again starts a second, fresh activity with a new photo inside
        // the same test.
        startWithPhoto();
        removeObject();
        Host.album().getParentFile().mkdirs();
        // A plain file at the album path keeps the album directory from being created, which gives
        // the failure toast.
        assertTrue(Host.album().createNewFile());
        mActivity.findViewById(R.id.resultSaveButton).performClick();
        assertEquals(mActivity.getString(R.string.media_action_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(mActivity.isFinishing());
    }
}
