/*
 * Lets the user edit the default document-name template, where each date or time token (a percent
 * sign with three digits, or a lone apostrophe) is drawn as a labelled rounded chip, and saves the
 * trimmed result. onCreate loads the allowed date and time codes from remote config, fills the
 * editor with the stored template, and sets up the add-date and add-time buttons to open
 * pick-lists. Each edit runs through beforeTextChanged and afterTextChanged: partly deleting a
 * chip removes the rest of its token, chips are rebuilt, the preview is reformatted, and each add
 * button hides once its kind of token is present. The ignoreTextChangedEvents flag keeps the
 * watcher from acting on its own edits.
 */
package com.elvotia.app.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.ReplacementSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.common.collect.Iterables;
import com.mydocsscanner.document.scanner.R;
import com.elvotia.app.PSApplication;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSRemoteConfig;
import com.elvotia.app.PSSettings;
import com.elvotia.app.model.PSTemplatePattern;
import com.elvotia.app.util.FormatUtil;
import com.elvotia.app.util.StringUtil;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.collections4.Transformer;
import org.apache.commons.lang3.ArrayUtils;

public class DocumentNameSettingActivity extends BaseActivity implements TextWatcher, TextView.OnEditorActionListener {

    /**
     * Every match becomes a chip, but only matches listed in the date or time value arrays affect
     * the add buttons.
     */
    private final Pattern PATTERN = Pattern.compile("%\\d{3}|'");
    /**
     * Values are raw template codes from remote config; entries are the same codes formatted with
     * TEMPLATE_DATE, index-aligned so a dialog pick at position i maps back to values[i].
     */
    private String[] templateDateValues, templateDateEntries, templateTimeValues, templateTimeEntries;
    /**
     * Captured in beforeTextChanged over the deleted range, then consumed and cleared in
     * afterTextChanged.
     */
    private RoundedBackgroundSpan[] spansToRemove;
    private boolean ignoreTextChangedEvents;
    /**
     * Offsets of the removed characters in the text as it was before the change.
     */
    private int textRemovedStart, textRemovedEnd;
    private AppCompatEditText editText = null;
    private TextView preview = null;
    private TextView txtSampleTitle = null;
    /**
     * TEMPLATE_DATE renders the dialog samples; CURRENT_DATE is fixed at creation and used for
     * every preview.
     */
    private Date TEMPLATE_DATE, CURRENT_DATE;
    private Button btnAddDate, btnAddTime;

    ImageView imgBack, imgDone;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.WHITE);
        setContentView(R.layout.activity_document_name_setting);
        TEMPLATE_DATE = PSGlobal.dateSettingsDefault;
        CURRENT_DATE = new Date();
        // These arrays must exist before the editor is filled, because the chip builder and
        // updateAddButton look tokens up in them.
        templateDateValues = getTemplateValuesOfType("date");
        templateTimeValues = getTemplateValuesOfType("time");
        editText = (AppCompatEditText) findViewById(R.id.edit_template);
        txtSampleTitle = (TextView) findViewById(R.id.txt_title_sample);
        preview = (TextView) findViewById(R.id.txt_sample);
        txtSampleTitle.setText(String.format("%s :", PSGlobal.PSLocalizedString(R.string.title_sample_doc_name)));

        final PSSettings defaultSettings = PSSettings.sharedInstance();
        updatePreview(defaultSettings.defaultDocumentNameTemplate);

        if (null != editText) {
            editText.setHorizontallyScrolling(false);
            editText.setMaxLines(3);
            editText.setText(defaultSettings.defaultDocumentNameTemplate);
            Log.e("date", "onCreate: Name ==> " + defaultSettings.defaultDocumentNameTemplate);
            // Chips and the text are set before the watcher is attached, so this setup does not
            // run afterTextChanged.
            updateDateTimeTemplateEditable(editText.getEditableText());
            editText.setSelection(editText.getText().length());
            editText.addTextChangedListener(this);
            editText.setOnEditorActionListener(this);
        }

        templateDateEntries = new String[templateDateValues.length];
        for (int i = 0; i < templateDateValues.length; i++) {
            // Each entry shows the code formatted against TEMPLATE_DATE, giving the user a sample
            // to choose from.
            templateDateEntries[i] = FormatUtil.formatDateTimeTemplate(templateDateValues[i], TEMPLATE_DATE);
        }

        btnAddDate = (Button) findViewById(R.id.bt_add_date);
        btnAddDate.setText(String.format("+ %s", PSGlobal.PSLocalizedString(R.string.SETTINGS_DEFAULT_DOCUMENT_NAME_DATE)));
        btnAddDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSelectTemplateDialog(templateDateValues, templateDateEntries, PSGlobal.PSLocalizedString(R.string.title_date_format));
                Log.e("date", "onClick: Date  ==> " + PSGlobal.PSLocalizedString(R.string.title_date_format));
            }
        });
        templateTimeEntries = new String[templateTimeValues.length];
        for (int i = 0; i < templateTimeValues.length; i++) {
            templateTimeEntries[i] = FormatUtil.formatDateTimeTemplate(templateTimeValues[i], TEMPLATE_DATE);
            Log.e("date", "onCreate:  name ===> " + defaultSettings.defaultDocumentNameTemplate);
        }
        btnAddTime = (Button) findViewById(R.id.bt_add_time);
        btnAddTime.setText(String.format("+ %s", PSGlobal.PSLocalizedString(R.string.SETTINGS_DEFAULT_DOCUMENT_NAME_TIME)));
        btnAddTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSelectTemplateDialog(templateTimeValues, templateTimeEntries, PSGlobal.PSLocalizedString(R.string.title_time_format));
            }
        });
        // Hides the button for any token kind the stored template already contains.
        updateAddButton(defaultSettings.defaultDocumentNameTemplate);
        editText.requestFocus();
    }

    /**
     * Keeps the remote-config patterns whose type equals the given string and returns their
     * templates in config order; no match gives an empty array and an empty pick-list.
     */
    private String[] getTemplateValuesOfType(final String type) {
        return Iterables.toArray(IterableUtils.transformedIterable(
                IterableUtils.filteredIterable(
                        PSRemoteConfig.sharedInstance().document_name_template,
                        new Predicate<PSTemplatePattern>() {
                            @Override
                            public boolean evaluate(PSTemplatePattern pattern) {
                                return pattern.type.equals(type);
                            }
                        }),
                new Transformer<PSTemplatePattern, String>() {
                    @Override
                    public String transform(PSTemplatePattern o) {
                        return o.getTemplate();
                    }
                }), String.class);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_document_name_setting, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Records only net deletions (count > 0 and after < count). Deleting one char at index 5
        // gives start 5, count 1, after 0, so the range is 5..6; replacing 3 chars at 4 with 1
        // gives 5..7.
        if (!ignoreTextChangedEvents && count > 0 && after < count) {
            textRemovedStart = start + after;
            textRemovedEnd = start + count;
            spansToRemove = editText.getText().getSpans(textRemovedStart, textRemovedEnd, RoundedBackgroundSpan.class);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (!ignoreTextChangedEvents) {
            beginUnwatchedTextChange();
            // Remove the whole template token when part of it is deleted
            if (null != spansToRemove && spansToRemove.length == 1) {
                final RoundedBackgroundSpan spanToRemove = spansToRemove[0];
                // Acts only when the deletion starts after the chip's first char, as with a
                // backspace at its end; deleting from the chip's start skips this. The span's
                // start and end were stored when chips were last rebuilt, so they match the text
                // before this edit.
                if (spanToRemove.start < textRemovedStart) {
                    final int start = spanToRemove.start;
                    // For a token at 10..14 where a backspace removed index 13, the remaining
                    // token chars are 10..13, so replace(10, 13) removes them.
                    final int end = spanToRemove.end - 1;
                    if (start < editable.length()) {
                        // Clamps the end so replace never reaches past the current text.
                        final int finalEnd = Math.min(end, editable.length());
                        editable.removeSpan(spanToRemove);
                        editable.replace(start, finalEnd, "");
                        // Below API 24 the text is reset from a plain string and the editable
                        // re-read, so the chip rebuild and preview below work on the editor's
                        // current buffer.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            editText.setText(editable.toString());
                            editable = editText.getText();
                        }
                        // Posted so the caret moves to where the token began after the current
                        // change finishes.
                        editText.post(new Runnable() {
                            @Override
                            public void run() {
                                editText.setSelection(start);
                            }
                        });
                    }
                }
            }
            // Cleared so a later edit never reuses spans from this one.
            spansToRemove = null;
            // Empty text shows the warning and skips the chip rebuild; otherwise every chip is
            // rebuilt from scratch.
            if (editable.length() == 0) {
                setError(PSGlobal.PSLocalizedString(R.string.label_document_name_empty_warning));
            } else {
                updateDateTimeTemplateEditable(editable);
                setError(null);
            }
            updatePreview(editable.toString());
            updateAddButton(editable.toString());
            // Edits made above ran while the flag was set, so any nested afterTextChanged calls
            // returned without acting.
            endUnwatchedTextChange();
        }
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        // The keyboard's Done action saves; false is returned in both branches.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            done();
            return false;
        }
        return false;
    }

    private void beginUnwatchedTextChange() {
        ignoreTextChangedEvents = true;
    }

    private void endUnwatchedTextChange() {
        ignoreTextChangedEvents = false;
    }

    private void setError(String error) {
        if (null != editText) {
            editText.setError(error);
        }
    }

    /**
     * A token found in the date values counts as date only; tokens in neither array are ignored.
     * INVISIBLE keeps each button's layout space.
     */
    private void updateAddButton(String strTemplate) {
        boolean hasDate = false, hasTime = false;
        Matcher matcher = PATTERN.matcher(strTemplate);
        while (matcher.find()) {
            String token = matcher.group();
            if (ArrayUtils.indexOf(templateDateValues, token) != -1) {
                hasDate = true;
            } else if (ArrayUtils.indexOf(templateTimeValues, token) != -1) {
                hasTime = true;
            }
        }
        btnAddDate.setVisibility(hasDate ? View.INVISIBLE : View.VISIBLE);
        btnAddTime.setVisibility(hasTime ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Formats the template with CURRENT_DATE; if the formatter throws IllegalArgumentException,
     * the invalid-characters error is shown and the old preview text stays.
     */
    private void updatePreview(String documentName) {
        if (null == preview)
            return;
        if (StringUtil.isEmpty(documentName)) {
            preview.setText("");
        } else {
            try {
                preview.setText(FormatUtil.formatDateTimeTemplate(documentName, CURRENT_DATE));
            } catch (IllegalArgumentException ex) {
                setError(PSGlobal.PSLocalizedString(R.string.label_document_name_invalid_characters_warning));
            }
        }
    }

    /**
     * The selection start is read before the dialog opens, and the callback captures the end at
     * construction, using the start when nothing is selected so insertion happens at the caret.
     */
    private void showSelectTemplateDialog(final String[] values, final String[] entries, final String title) {
        final int selectionStart = editText.getSelectionStart();
        new MaterialDialog.Builder(this)
                .title(title)
                .items(entries)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    private final int selectionStartCopy = selectionStart;
                    private final String[] valuesCopy = values;
                    private final int selectionEnd = editText.hasSelection() ?
                            editText.getSelectionEnd() :
                            selectionStart;

                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence allText) {
                        onTemplateItemSelected(selectionStartCopy, valuesCopy, selectionEnd, dialog, view, which, allText);
                    }
                })
                .negativeText(android.R.string.cancel)
                .show();
    }

    /**
     * Rebuilds the text as prefix + template + suffix, replacing the selected range. With "Doc_1",
     * caret at 3 and code T, prefix is "Doc", suffix "_1", giving "DocT_1"; setText fires the
     * watcher, which rebuilds chips, preview and buttons.
     */
    public void onTemplateItemSelected(int selectionStart, String[] values, int selectionEnd, MaterialDialog dialog, View view, int which, CharSequence text) {
        Editable editable = editText.getText();
        if (editable != null) {
            String editableStr = editable.toString();
            final String prefix = editableStr.substring(0, selectionStart);
            final String template = values[which];
            final int length = editableStr.length();
            final String suffix = selectionEnd > -1 && selectionEnd < length ?
                    editableStr.substring(selectionEnd, length) :
                    "";
            // Insert the template and reset the selection
            editText.setText(prefix + template + suffix);
            // Posted so caret placement runs after the watcher's updates from setText.
            editText.post(new Runnable() {
                private final String prefixCopy = prefix;
                private final String templateCopy = template;

                @Override
                public void run() {
                    insertTemplateAndFocus(prefixCopy, templateCopy);
                }
            });
        }
    }

    public void insertTemplateAndFocus(String prefix, String template) {
        // Puts the caret right after the inserted template, then shows the soft keyboard.
        editText.setSelection(prefix.length() + template.length());
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Trims the text; empty after trimming shows the warning and keeps the screen open. Otherwise
     * it updates the shared settings instance, writes the template to the preferences file with
     * apply (an asynchronous write), and finishes.
     */
    private void done() {
        Editable editableTemplate = editText.getText();
        if (null != editableTemplate) {
            final String documentName = editableTemplate.toString().trim();
            if (documentName.isEmpty()) {
                setError(PSGlobal.PSLocalizedString(R.string.label_document_name_empty_warning));
            } else {
                setError(null);
                final PSSettings defaultSettings = PSSettings.sharedInstance();
                defaultSettings.defaultDocumentNameTemplate = documentName;

                SharedPreferences sp = PSApplication.getAppContext().getSharedPreferences("settings_prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME_TEMPLATE", documentName);
                editor.apply();
                finish();
                Log.e("date", "done: Doc Name ===> KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME_TEMPLATE");
            }
        }
    }

    /**
     * Removes all existing chips, then adds one per PATTERN match; a match is labelled Time only
     * when listed in templateTimeValues, otherwise Date. Exclusive-exclusive flags keep text typed
     * at a chip's edge out of the span.
     */
    private void updateDateTimeTemplateEditable(Spannable editableTemplate) {
        String editableTemplateStr = editableTemplate.toString();
        for (RoundedBackgroundSpan span : editableTemplate.getSpans(0, editableTemplateStr.length(), RoundedBackgroundSpan.class))
            editableTemplate.removeSpan(span);
        Matcher matcher = PATTERN.matcher(editableTemplateStr);
        while (matcher.find()) {
            String title = PSGlobal.PSLocalizedString(R.string.SETTINGS_DEFAULT_DOCUMENT_NAME_DATE);
            if (ArrayUtils.indexOf(templateTimeValues, matcher.group()) != -1) {
                title = PSGlobal.PSLocalizedString(R.string.SETTINGS_DEFAULT_DOCUMENT_NAME_TIME);
            }
            RoundedBackgroundSpan span = new RoundedBackgroundSpan(
                    title,
                    matcher.start(),
                    matcher.end(),
                    ContextCompat.getColor(this, R.color.colorPrimaryDark),
                    Color.WHITE);
            editableTemplate.setSpan(span, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Finishes without saving, so edits are discarded.
     */
    public void backClick(View v) {
        finish();
    }

    /**
     * Runs the same save path as the keyboard's Done action.
     */
    public void doneClick(View v) {
        done();
    }

    /**
     * Draws a title label on a rounded background in place of the token's own characters; the
     * underlying text still holds the raw code.
     */
    public class RoundedBackgroundSpan extends ReplacementSpan {

        private static final int CORNER_RADIUS = 15;
        private static final int PADDING_X = 10; // Horizontal padding on each side
        private CharSequence title;
        private int backgroundColor, textColor, start, end;

        /**
         * Start and end are the token's offsets at creation and are never updated as the text
         * changes.
         */
        RoundedBackgroundSpan(String title, int start, int end, int backgroundColor, int textColor) {
            this.title = title;
            this.start = start;
            this.end = end;
            this.backgroundColor = backgroundColor;
            this.textColor = textColor;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end,
                           Paint.FontMetricsInt fm) {
            if (paint != null) {
                // Width is the measured title plus padding on each side; a title measuring 60px
                // gives 80.
                return (int) (PADDING_X + paint.measureText(title, 0, title.length()) + PADDING_X);
            } else {
                return 0;
            }
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end,
                         float x, int top, int y, int bottom, Paint paint) {
            if (canvas != null && paint != null) {
                RectF backgroundRect = new RectF(
                        x, top, x + PADDING_X + paint.measureText(title, 0, title.length()) + PADDING_X, bottom);
                // Insets the rectangle 2px on each side, leaving a small gap between adjacent
                // chips.
                backgroundRect.left += 2;
                backgroundRect.right -= 2;

                // The shared paint is recoloured twice, so it is left with the text colour after
                // drawing.
                paint.setColor(backgroundColor);
                canvas.drawRoundRect(backgroundRect, CORNER_RADIUS, CORNER_RADIUS, paint);
                paint.setColor(textColor);
                // The label starts one padding in from the chip's left edge, on the line's
                // baseline y.
                canvas.drawText(title, 0, title.length(), x + PADDING_X, y, paint);
            }
        }
    }
}
