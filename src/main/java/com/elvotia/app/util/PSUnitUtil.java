/*
 * Scales dp to pixels by densityDpi over DENSITY_DEFAULT (160): at xhdpi's 320 dpi, 10 dp gives 20
 * px.
 */
package com.elvotia.app.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class PSUnitUtil {

    public static float convertDpToPixel(float dp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }
}
