package com.elvotia.app.util;

import android.graphics.Matrix;
import android.widget.ImageView;

/**
 * Converts between coordinates in an ImageView's bitmap and coordinates in the view, through the
 * view's image matrix and padding.
 */
public class ImageViewUtil {

    /**
     * Bitmap pixel (x, y) to the view point where it is drawn.
     */
    public static float[] getViewCoordinate(ImageView imageView, float x, float y) {
        float[] point = new float[]{x, y};
        imageView.getImageMatrix().mapPoints(point);
        point[0] += imageView.getPaddingLeft();
        point[1] += imageView.getPaddingTop();
        return point;
    }

    /**
     * View point (x, y) to the bitmap pixel drawn there.
     */
    public static float[] getBitmapCoordinate(ImageView imageView, int x, int y) {
        float[] point = new float[]{x - imageView.getPaddingLeft(), y - imageView.getPaddingTop()};
        Matrix inverse = new Matrix();
        imageView.getImageMatrix().invert(inverse);
        inverse.mapPoints(point);
        return point;
    }
}
