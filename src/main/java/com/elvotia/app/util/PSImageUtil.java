package com.elvotia.app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

import java.io.File;

/**
 * Bitmap helpers. Every method that returns a bitmap returns a new one, so callers may recycle
 * the source and the result independently.
 */
public class PSImageUtil {

    /**
     * Decodes the file with its longer side at most maxSize. The decoder first skips pixels by a
     * power of two (inSampleSize), then the result is scaled down to maxSize if still larger. EXIF
     * orientation is not applied.
     */
    public static Bitmap decodeBitmapFile(String path, int maxSize) throws PSException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new PSException("Cannot decode image file " + path);
        }

        int longSide = Math.max(options.outWidth, options.outHeight);
        int sampleSize = 1;
        while (longSide / (sampleSize * 2) >= maxSize) {
            sampleSize *= 2;
        }

        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            throw new PSException(e);
        }
        if (bitmap == null) {
            throw new PSException("Cannot decode image file " + path);
        }

        if (Math.max(bitmap.getWidth(), bitmap.getHeight()) > maxSize) {
            Bitmap resized = resizeImage(bitmap, maxSize, maxSize);
            safeRecycledBitmap(bitmap);
            bitmap = resized;
        }
        return bitmap;
    }

    public static void safeRecycledBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * A new bitmap that fits in maxWidth x maxHeight with the same aspect ratio. Never scales up:
     * a bitmap that already fits is copied.
     */
    public static Bitmap resizeImage(Bitmap bitmap, int maxWidth, int maxHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scale = Math.min(1.0f, Math.min((float) maxWidth / width, (float) maxHeight / height));
        if (scale >= 1.0f) {
            return bitmap.copy(Bitmap.Config.ARGB_8888, false);
        }
        int newWidth = Math.max(1, Math.round(width * scale));
        int newHeight = Math.max(1, Math.round(height * scale));
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    /**
     * A new bitmap whose longer side is at most maxSize.
     */
    public static Bitmap thumbnailImage(Bitmap bitmap, int maxSize) {
        return resizeImage(bitmap, maxSize, maxSize);
    }

    /**
     * A new bitmap turned clockwise by degrees.
     */
    public static Bitmap rotateImage(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * True when the file is an image the decoder can read.
     */
    public static boolean isBitmap(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return options.outWidth > 0 && options.outHeight > 0;
    }

    /**
     * Fills mat with the bitmap's pixels as 8-bit RGBA (CV_8UC4), rows x cols = height x width.
     */
    public static void bitmapToMat(Bitmap bitmap, Mat mat) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] rgba = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            rgba[i * 4] = (byte) (c >> 16);
            rgba[i * 4 + 1] = (byte) (c >> 8);
            rgba[i * 4 + 2] = (byte) c;
            rgba[i * 4 + 3] = (byte) (c >>> 24);
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }
}
