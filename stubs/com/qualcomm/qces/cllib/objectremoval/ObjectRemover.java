/*
 * Stand-in for the maker's object removal (com.qualcomm.qces.cllib), which can't be had. It
 * paints the masked object out with OpenCV's inpainting, on the CPU only, strip by strip of
 * patchSize columns, and reports each part-filled picture as it goes.
 */
package com.qualcomm.qces.cllib.objectremoval;

import android.graphics.Bitmap;
import android.os.Handler;

import com.qualcomm.qces.cllib.CvBitmaps;

import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.opencv.photo.Photo;

public class ObjectRemover {
    public interface OnProgressListener {
        void onProgress(Bitmap progress);

        void onFinished(Bitmap finished);
    }

    private final int mPatchSize;
    private volatile boolean mClosed;

    /** useGpu is ignored: this stand-in works on the CPU. */
    public ObjectRemover(boolean useGpu, int patchSize) {
        mPatchSize = patchSize;
    }

    /**
     * Removes the part of image where mask is not transparent, on a worker thread. The listener
     * is called on handler's thread; the image itself is left as it is.
     */
    public void asyncRemove(final Handler handler, Bitmap image, Bitmap mask,
            final OnProgressListener listener) {
        final Mat picture = CvBitmaps.toBgr(image);
        final Mat todo = CvBitmaps.toMask(mask);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Rect box = Imgproc.boundingRect(todo);
                // The inpainting reads known pixels up to twice the patch size around the object.
                int margin = 2 * mPatchSize;
                Rect area = new Rect(Math.max(0, box.x - margin), Math.max(0, box.y - margin), 0, 0);
                area.width = Math.min(picture.cols(), box.x + box.width + margin) - area.x;
                area.height = Math.min(picture.rows(), box.y + box.height + margin) - area.y;
                // Views of the area: what is written to them lands in picture and todo.
                Mat areaPicture = picture.submat(area);
                Mat areaTodo = todo.submat(area);
                for (int x = box.x; x < box.x + box.width && !mClosed; x += mPatchSize) {
                    Mat filled = new Mat();
                    Photo.inpaint(areaPicture, areaTodo, filled, mPatchSize, Photo.INPAINT_TELEA);
                    // Only the strip's pixels are kept; the next strip is filled from them.
                    Rect strip = new Rect(x - area.x, 0, Math.min(mPatchSize, box.x + box.width - x),
                            area.height);
                    filled.submat(strip).copyTo(areaPicture.submat(strip));
                    areaTodo.submat(strip).setTo(new Scalar(0));
                    filled.release();
                    deliver(handler, listener, CvBitmaps.toBitmap(picture), false);
                }
                deliver(handler, listener, CvBitmaps.toBitmap(picture), true);
            }
        }, "ObjectRemover").start();
    }

    private void deliver(Handler handler, final OnProgressListener listener, final Bitmap bitmap,
            final boolean finished) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mClosed) {
                    return;
                }
                if (finished) {
                    listener.onFinished(bitmap);
                } else {
                    listener.onProgress(bitmap);
                }
            }
        });
    }

    /** A removal still under way delivers nothing more. */
    public void close() {
        mClosed = true;
    }
}
