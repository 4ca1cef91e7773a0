/*
 * Checks the preference screen against the app's settings object. It flips the in-app camera
 * switch, picks French for OCR, types an e-mail address, and checks that the document-name entry
 * opens a screen of its own. It then clears the settings singleton through reflection, so the next
 * sharedInstance() reads from storage, and checks the values that were saved.
 */
package com.elvotia.app.activity;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;

import com.elvotia.app.AppTestBase;
import com.elvotia.app.PSSettings;
import com.mydocsscanner.document.scanner.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class SettingsActivityTest extends AppTestBase {

    @Test
    public void preferenceScreenEditsTheAppSettings() throws Exception {
        PSSettings.sharedInstance();   // the app has started once and saved its settings
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The preferences fragment is hosted in content_frame.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The stored paper size is a paper_size id: the locale default 35 is Letter.
        assertEquals("Letter", fragment.findPreference("KEY_PS_SETTINGS_DEFAULT_PDF_PAPER_SIZE_ID_NEW").getSummary().toString());

        // One click toggles the switch. The reloaded value must be false, so it started out true.
        fragment.findPreference("KEY_PS_SETTINGS_USE_IN_APP_CAMERA").performClick();
        fragment.findPreference("KEY_PS_SETTINGS_OCR_LANGUAGE").performClick();
        // Lets the language dialog open before it is read.
        idle(100);
        AlertDialog languages = (AlertDialog) ShadowDialog.getLatestDialog();
        // The click is by position, and the summary check below fails if the list order changes.
        languages.getListView().performItemClick(null, 5, 5);   // French
        idle(100);
        fragment.findPreference("KEY_PS_SETTINGS_EMAIL_TO").performClick();
        idle(100);
        AlertDialog emailTo = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) emailTo.findViewById(android.R.id.edit)).setText("me@example.com");
        // The positive button stores the typed address.
        emailTo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);

        fragment.findPreference("KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME_TEMPLATE").performClick();
        // The name template is edited on its own screen, not in a preference dialog.
        assertEquals(DocumentNameSettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        assertEquals("French", fragment.findPreference("KEY_PS_SETTINGS_OCR_LANGUAGE").getSummary().toString());
        assertEquals("me@example.com", fragment.findPreference("KEY_PS_SETTINGS_EMAIL_TO").getSummary().toString());
        // The app starts again: the settings read back what the screen saved.
        Field instance = PSSettings.class.getDeclaredField("sharedInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        PSSettings settings = PSSettings.sharedInstance();
        assertFalse(settings.useInAppCamera);
        // The OCR language is stored as a three-letter code, fra for French.
        assertEquals("fra", settings.ocrLanguage);
        assertEquals("me@example.com", settings.emailTo);
    }
}
