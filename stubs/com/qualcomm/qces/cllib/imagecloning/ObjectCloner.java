/*
 * Stand-in for the maker's object cloning (com.qualcomm.qces.cllib), which can't be had. It
 * blends the object into the background with OpenCV's seamless cloning, on the CPU only.
 */
package com.qualcomm.qces.cllib.imagecloning;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.qualcomm.qces.cllib.CvBitmaps;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.opencv.photo.Photo;

public class ObjectCloner {
    private final Mat mBackground;
    private final Mat mObject;
    private final Mat mMask;

    /** The object and the mask are the same size; resources and useGpu go unused. */
    public ObjectCloner(Resources res, Bitmap background, Bitmap object, Bitmap mask,
            boolean useGpu) {
        mBackground = CvBitmaps.toBgr(background);
        mObject = CvBitmaps.toBgr(object);
        mMask = CvBitmaps.toMask(mask);
    }

    /**
     * A new bitmap of the background with the object blended in where m, from object pixels to
     * background pixels, puts it. Where it falls off the background, that part is left out.
     */
    public Bitmap clone(Matrix m) {
        float[] v = new float[9];
        m.getValues(v);
        Mat affine = new Mat(2, 3, CvType.CV_64F);
        affine.put(0, 0, v[Matrix.MSCALE_X], v[Matrix.MSKEW_X], v[Matrix.MTRANS_X],
                v[Matrix.MSKEW_Y], v[Matrix.MSCALE_Y], v[Matrix.MTRANS_Y]);
        Mat object = new Mat();
        Mat mask = new Mat();
        Imgproc.warpAffine(mObject, object, affine, mBackground.size(), Imgproc.INTER_LINEAR);
        Imgproc.warpAffine(mMask, mask, affine, mBackground.size(), Imgproc.INTER_NEAREST);
        // seamlessClone leaves out the mask's outermost pixels, and centres the masked part at
        // the given point: at the centre of what is left it stays where the matrix put it.
        Scalar none = new Scalar(0);
        mask.row(0).setTo(none);
        mask.row(mask.rows() - 1).setTo(none);
        mask.col(0).setTo(none);
        mask.col(mask.cols() - 1).setTo(none);
        Rect box = Imgproc.boundingRect(mask);
        Mat blend = mBackground;
        if (box.width > 2 && box.height > 2) {
            blend = new Mat();
            Photo.seamlessClone(object, mBackground, mask,
                    new Point(box.x + box.width / 2, box.y + box.height / 2), blend, Photo.NORMAL_CLONE);
        }
        return CvBitmaps.toBitmap(blend);
    }

    public void close() {
        mBackground.release();
        mObject.release();
        mMask.release();
    }
}
