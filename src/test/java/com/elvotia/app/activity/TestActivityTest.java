/*
 * Walks through the settings screen opened from the main screen's settings row: five on/off
 * switches, five spinners and two text dialogs. After the screen is finished, the settings
 * singleton is cleared through reflection so the next read comes from storage, and the screen is
 * opened again. Each control must show what was chosen, and the settings object must hold the
 * stored meaning of each choice, such as quality 100 for High and deu for German. The helpers pick
 * spinner entries by label and type into the first EditText found in a dialog.
 */
package com.elvotia.app.activity;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.elvotia.app.AppTestBase;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSSettings;
import com.elvotia.app.model.PSDocument;
import com.mydocsscanner.document.scanner.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TestActivityTest extends AppTestBase {

    @Test
    public void everySettingIsSavedShownAgainAndReadWithTheSameMeaning() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ll_setting).performClick();
        TestActivity settings = startedActivity(main, TestActivity.class);

        // Each switch is a pair of images, one per state. Tapping the on image turns the setting
        // off and the off image turns it on, as the reopened screen shows.
        settings.findViewById(R.id.img_app_camera_on).performClick();
        settings.findViewById(R.id.img_auto_save_off).performClick();
        settings.findViewById(R.id.img_auto_sync_off).performClick();
        settings.findViewById(R.id.img_auto_sync_wifi_on).performClick();
        settings.findViewById(R.id.img_auto_sync_network_on).performClick();
        select(settings, R.id.spin_image_quality, "High");
        select(settings, R.id.spin_page_size, "Letter");
        select(settings, R.id.spin_page_orient, "Portrait");
        select(settings, R.id.spin_img_scale, "Fill Page");
        select(settings, R.id.spin_language, "German");
        typeInDialog(settings, R.id.ll_to, "me@example.com");
        typeInDialog(settings, R.id.ll_subject, "Scans");
        // The screen is finished before the settings are reloaded.
        settings.finish();

        // The app starts again: settings come back from what was saved.
        Field instance = PSSettings.class.getDeclaredField("sharedInstance");
        // Clearing the private static field makes the next sharedInstance() read the stored values
        // afresh.
        instance.setAccessible(true);
        instance.set(null, null);
        // The same main screen opens the settings screen again, and it now reads the reloaded
        // settings.
        main.findViewById(R.id.ll_setting).performClick();
        TestActivity reopened = startedActivity(main, TestActivity.class);
        idle(100);

        // For each switch the opposite image is now visible, which shows that each tap was saved.
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.img_app_camera_off).getVisibility());
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.img_auto_save_on).getVisibility());
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.img_auto_sync_on).getVisibility());
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.img_auto_sync_wifi_off).getVisibility());
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.img_auto_sync_network_off).getVisibility());
        assertEquals("High", selected(reopened, R.id.spin_image_quality));
        assertEquals("Letter", selected(reopened, R.id.spin_page_size));
        assertEquals("Portrait", selected(reopened, R.id.spin_page_orient));
        assertEquals("Fill Page", selected(reopened, R.id.spin_img_scale));
        assertEquals("German", selected(reopened, R.id.spin_language));
        assertEquals("me@example.com", ((TextView) reopened.findViewById(R.id.txtHintTo)).getText().toString());
        assertEquals("Scans", ((TextView) reopened.findViewById(R.id.txtHintSubject)).getText().toString());

        PSSettings saved = PSSettings.sharedInstance();
        assertFalse(saved.useInAppCamera);
        // Save to gallery and sync were turned on, and the two sync limits were both turned off.
        assertTrue(saved.autoSaveScanToGallery && saved.autoSyncEnabled);
        assertFalse(saved.autoSyncWifiOnly || saved.dataUsageWarning);
        // High maps to an image quality value of 100.
        assertEquals(100, saved.getImageQualityValue());
        // Letter is stored as paper size id 35, read here through the default of a new document.
        assertEquals(35, new PSDocument().paperSizeID);
        assertEquals(PSGlobal.PSDocumentPageOrientation.kPSDocumentPageOrientationPortrait, saved.getDefaultPageOrientation());
        assertEquals(PSGlobal.PSDocumentPageContentMode.kPSDocumentPageContentModeScaleToFill, saved.getDefaultPageContentMode());
        // German is stored as the three-letter code deu.
        assertEquals("deu", saved.ocrLanguage);
        assertEquals("me@example.com", saved.emailTo);
        assertEquals("Scans", saved.emailSubject);
    }

    /**
     * Selects the entry with the given label, idles so its listener can run, and fails if no entry
     * has that label.
     */
    private static void select(TestActivity activity, int spinnerId, String entry) {
        Spinner spinner = activity.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (entry.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                idle(100);
                return;
            }
        }
        // Reached only when no entry matched, so a renamed label fails the test clearly.
        throw new AssertionError("no entry " + entry);
    }

    private static String selected(TestActivity activity, int spinnerId) {
        // The entries are strings, so the selected item can be cast directly.
        return (String) ((Spinner) activity.findViewById(spinnerId)).getSelectedItem();
    }

    /**
     * Opens the row's dialog, types the text into its edit field and presses the positive button.
     */
    private static void typeInDialog(TestActivity activity, int rowId, String text) {
        activity.findViewById(rowId).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The edit field is found by searching the dialog's views, as the test has no id for it.
        findEditText(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    /**
     * Depth-first search that returns the first EditText in the view tree, or null when there is
     * none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
