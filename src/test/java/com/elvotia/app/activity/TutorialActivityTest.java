/*
 * Checks that the tutorial screen and the backup screen's info menu item each load a bundled HTML
 * help page into a WebView, and that each asset file exists and is not empty. The backup help
 * opens in a separate window, so the test searches the window manager's views for it instead of
 * the activity's own views.
 */
package com.elvotia.app.activity;

import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import com.elvotia.app.AppTestBase;
import com.mydocsscanner.document.scanner.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TutorialActivityTest extends AppTestBase {

    @Test
    public void helpAndBackupHelpShowTheirPages() throws Exception {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        WebView help = tutorial.findViewById(R.id.webView);
        // Robolectric's WebView shadow records the requested URL rather than rendering it, so the
        // check is on that URL, and assertPageExists then confirms the file behind it.
        assertEquals("file:///android_asset/help.html", shadowOf(help).getLastLoadedUrl());
        assertPageExists("help.html");

        MyBackupActivity backup = Robolectric.buildActivity(MyBackupActivity.class).setup().get();
        Toolbar toolbar = backup.findViewById(R.id.backup_toolbar);
        assertTrue(backup.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.nav_backup_info)));
        View popup = null;
        // The popup is not in the activity's view tree, so every window root added through the
        // shadowed window manager is scanned. The one holding the close button is taken as the
        // popup, and the last match wins.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(backup.getWindowManager())).getViews()) {
            if (view.findViewById(R.id.ib_close) != null) {
                popup = view;
            }
        }
        assertNotNull("no help popup", popup);
        WebView backupHelp = popup.findViewById(R.id.webView);
        assertEquals("file:///android_asset/backup/backup_help.html", shadowOf(backupHelp).getLastLoadedUrl());
        assertPageExists("backup/backup_help.html");
    }

    private void assertPageExists(String asset) throws Exception {
        // Opening a missing asset throws, and read() returns -1 on an empty file, so this fails in
        // both cases.
        try (InputStream in = app.getAssets().open(asset)) {
            assertTrue(in.read() >= 0);
        }
    }
}
