/*
 * Tests the document-name template editor. The first test reaches it from the settings screen,
 * builds a template from typed text plus date and time entries picked from MaterialDialog lists,
 * saves it to the settings preferences, and checks that a new PSDocument takes its title from the
 * template. The second feeds composing text through an InputConnection as a soft keyboard would
 * and checks that the token inside the word survives. choose taps a row in the latest dialog and
 * returns that row's label.
 */
package com.elvotia.app.activity;

import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.elvotia.app.AppTestBase;
import com.elvotia.app.PSApplication;
import com.elvotia.app.PSSettings;
import com.elvotia.app.model.PSDocument;
import com.mydocsscanner.document.scanner.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DocumentNameSettingActivityTest extends AppTestBase {

    @Test
    public void templateBuiltFromDateAndTimeTokensNamesNewDocuments() throws Exception {
        ActivityController<TestActivity> controller = Robolectric.buildActivity(TestActivity.class).setup();
        TestActivity settings = controller.get();
        settings.findViewById(R.id.ll_document_name).performClick();
        DocumentNameSettingActivity activity = startedActivity(settings, DocumentNameSettingActivity.class);
        EditText template = activity.findViewById(R.id.edit_template);
        template.setText("Invoice ");
        // Moves the cursor to the end so that picked entries are inserted after "Invoice ".
        template.setSelection(template.length());

        activity.findViewById(R.id.bt_add_date).performClick();
        String dateEntry = choose(1);   // dd-MM-yyyy, shown for the sample date
        template.append(" ");
        activity.findViewById(R.id.bt_add_time).performClick();
        String timeEntry = choose(0);   // HH.mm

        assertEquals("31-12-2019", dateEntry);
        assertEquals("15.45", timeEntry);
        // The field holds tokens, not the formatted sample text: the date entry became %002 and
        // the time entry %101.
        assertEquals("Invoice %002 %101", template.getText().toString());
        String sample = ((TextView) activity.findViewById(R.id.txt_sample)).getText().toString();
        // The sample line renders the tokens with the current date and time, so it is matched by
        // shape, not compared to a fixed string.
        assertTrue(sample, sample.matches("Invoice \\d\\d-\\d\\d-\\d{4} \\d\\d\\.\\d\\d"));

        activity.findViewById(R.id.img_done).performClick();
        assertTrue(activity.isFinishing());
        assertEquals("Invoice %002 %101", PSApplication.getAppContext().getSharedPreferences(PSSettings.PS_SETTINGS_PREF_NAME, 0)
                .getString(PSSettings.KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME_TEMPLATE, null));
        // Pausing and resuming the settings screen makes it reread the saved template into its
        // hint.
        controller.pause().resume();   // back on the settings screen
        assertTrue(((TextView) settings.findViewById(R.id.txtHintDocumentName)).getText().toString().startsWith("Invoice "));
        PSDocument document = new PSDocument();
        // A new PSDocument titles itself from the saved template. Formatting its own dateCreate
        // keeps the expectation on the same minute as the title.
        assertEquals("Invoice " + new SimpleDateFormat("dd-MM-yyyy HH.mm").format(document.dateCreate), document.documentTitle);
    }

    @Test
    public void backspaceWhileTheKeyboardComposesAWordKeepsTheTokenInIt() {
        // The template is saved before the activity is built so that the editor loads it on
        // creation.
        PSSettings.sharedInstance().defaultDocumentNameTemplate = "My %002abc";
        PSSettings.sharedInstance().save();
        DocumentNameSettingActivity activity = Robolectric.buildActivity(DocumentNameSettingActivity.class).setup().get();
        EditText template = activity.findViewById(R.id.edit_template);

        // The keyboard composes the word after the space; backspace sets it one letter shorter.
        InputConnection keyboard = template.onCreateInputConnection(new EditorInfo());
        // "My %002abc" is 10 characters long, so region 3 to 10 covers "%002abc". Replacing it
        // with "%002ab" is what a backspace looks like while a word is composing.
        keyboard.setComposingRegion(3, 10);
        keyboard.setComposingText("%002ab", 1);
        idle(0);

        // Only the last letter goes; the token at the start of the composed word stays whole.
        assertEquals("My %002ab", template.getText().toString());
    }

    private static String choose(int index) {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The idle lets the dialog's RecyclerView lay out rows before the view holder is looked
        // up; a row not laid out would come back null.
        idle(100);
        RecyclerView items = dialog.getRecyclerView();
        RecyclerView.ViewHolder row = items.findViewHolderForAdapterPosition(index);
        String entry = dialog.getItems().get(index).toString();
        row.itemView.performClick();
        idle(100);
        return entry;
    }
}
