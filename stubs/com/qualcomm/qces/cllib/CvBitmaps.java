/*
 * Stand-in for part of the maker's image library com.qualcomm.qces.cllib, which can't be had:
 * moves pixels between Android bitmaps and OpenCV matrices for the ObjectRemover and
 * ObjectCloner stand-ins, which hand the image work to OpenCV.
 */
package com.qualcomm.qces.cllib;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public final class CvBitmaps {
    static {
        nu.pattern.OpenCV.loadLocally();
    }

    private CvBitmaps() {
    }

    /** The bitmap's colours as an 8-bit BGR matrix. */
    public static Mat toBgr(Bitmap bitmap) {
        int[] pixels = pixels(bitmap);
        byte[] bgr = new byte[pixels.length * 3];
        for (int i = 0; i < pixels.length; i++) {
            bgr[3 * i] = (byte) Color.blue(pixels[i]);
            bgr[3 * i + 1] = (byte) Color.green(pixels[i]);
            bgr[3 * i + 2] = (byte) Color.red(pixels[i]);
        }
        Mat mat = new Mat(bitmap.getHeight(), bitmap.getWidth(), CvType.CV_8UC3);
        mat.put(0, 0, bgr);
        return mat;
    }

    /** 255 where the bitmap is not transparent, else 0. */
    public static Mat toMask(Bitmap bitmap) {
        int[] pixels = pixels(bitmap);
        byte[] mask = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            mask[i] = (byte) (Color.alpha(pixels[i]) != 0 ? 255 : 0);
        }
        Mat mat = new Mat(bitmap.getHeight(), bitmap.getWidth(), CvType.CV_8UC1);
        mat.put(0, 0, mask);
        return mat;
    }

    /** A new mutable, opaque ARGB_8888 bitmap of an 8-bit BGR matrix. */
    public static Bitmap toBitmap(Mat bgr) {
        byte[] data = new byte[(int) bgr.total() * 3];
        bgr.get(0, 0, data);
        int[] pixels = new int[(int) bgr.total()];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = Color.rgb(data[3 * i + 2] & 0xff, data[3 * i + 1] & 0xff, data[3 * i] & 0xff);
        }
        Bitmap bitmap = Bitmap.createBitmap(bgr.cols(), bgr.rows(), Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, bgr.cols(), 0, 0, bgr.cols(), bgr.rows());
        return bitmap;
    }

    private static int[] pixels(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        return pixels;
    }
}
