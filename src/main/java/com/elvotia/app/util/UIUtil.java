/*
 * Static helpers that dim disabled views and menu items, rotate a page bitmap by the user's angle,
 * hide or show all menu items but one, and reflectively enable icons in overflow menus; they share
 * no state.
 */
package com.elvotia.app.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.elvotia.app.model.PSDocumentProcessInfo;
import com.elvotia.app.model.PSPage;

import java.lang.reflect.Method;

public class UIUtil {
    /**
     * Disabled views are drawn at half opacity; the alpha and the enabled flag change together.
     */
    public static void setEnabled(View v, boolean enabled)  {
        if (enabled) {
            v.setAlpha(1.0f);
        } else {
            v.setAlpha(0.5f);
        }
        v.setEnabled(enabled);
    }

    /**
     * Alpha 127 of 255 is about half opacity; items without an icon only change their enabled
     * state.
     */
    public static void setMenuItemEnabled(MenuItem item, boolean enabled) {
        if (enabled) {
            item.setEnabled(true);
            Drawable icon = item.getIcon();
            if (icon != null) {
                icon.setAlpha(255);
            }
        } else {
            item.setEnabled(false);
            Drawable icon = item.getIcon();
            if (icon != null) {
                icon.setAlpha(127);
            }
        }
    }

    /**
     * Returns the same bitmap unless the page's process info gives exactly 90, 180 or 270; then a
     * new filtered copy, so a 400x300 bitmap turned 90 degrees becomes 300x400.
     */
    public static Bitmap createFinalImageWithPage(PSPage psPage, Bitmap bitmap) {
        PSDocumentProcessInfo dpInfo = psPage.getDocumentProcessInfo();
        if (dpInfo == null) {
            return bitmap;
        }

        float degree = dpInfo.userRotateDegree;
        if (dpInfo.userRotateDegree != 90 && dpInfo.userRotateDegree != 180 && dpInfo.userRotateDegree != 270) {
            return bitmap;
        }

        Matrix m = new Matrix();
        m.postRotate(degree);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, m, true);
    }

    /**
     * The exception is matched by reference and left as it is; a null exception changes every
     * item.
     */
    public static void setItemsVisibility(Menu menu, MenuItem exception, boolean visible) {
        for (int i=0; i<menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item != exception) {
                item.setVisible(visible);
            }
        }
    }

    /**
     * Acts only on MenuBuilder menus, whose hidden setOptionalIconsVisible is called by
     * reflection; any failure leaves icons unchanged.
     */
    public static void setMenuOptionalIconsVisible(Menu menu, boolean isVisible) {
        if (menu != null
                && menu.getClass().getSimpleName().equals("MenuBuilder")) {
            try {
                Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
                m.setAccessible(true);
                m.invoke(menu, isVisible);
            } catch (Exception e) {
                // ignored: the menu keeps its default icon visibility
            }
        }
    }
}
