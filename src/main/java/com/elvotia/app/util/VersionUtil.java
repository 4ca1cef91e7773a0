/*
 * Answers feature questions from the API level, except open-document-tree support, which is
 * decided once when the class loads by asking whether any activity handles that request; the
 * application context must therefore exist before first use.
 */
package com.elvotia.app.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import com.elvotia.app.PSApplication;

import java.util.List;

public class VersionUtil {
    /**
     * Cached for the life of the process, so handlers installed later are not seen.
     */
    private static final boolean isSupportActionOpenDocumentTree;
    static {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
        isSupportActionOpenDocumentTree = hasHandlerIntents(PSApplication.getAppContext(), intent);
    }

    /**
     * True when at least one default-category activity resolves the intent.
     */
    private static boolean hasHandlerIntents(Context mainContext, Intent testIntent) {
        final PackageManager packageManager = mainContext.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY);

        if (list != null && list.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isSupportActionOpenDocumentTree() {
        // Below Lollipop the answer is false whatever the cached check found.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }
        return isSupportActionOpenDocumentTree;
    }

    public static boolean isSupportActionCreateDocument() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return false;
        }
        return true;
    }

    /**
     * False only on API level 25.
     */
    public static boolean isSupportToast() {
        boolean isSupport = true;
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
            isSupport = false;
        }
        return isSupport;
    }
}
