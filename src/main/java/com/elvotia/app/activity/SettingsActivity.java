/*
 * Shows the app's settings screen. The activity hosts one preference fragment, which binds the
 * preference widgets to the "settings_prefs" file, fills the list choices from localized labels
 * and stored paper sizes, and copies each stored value into the PSSettings singleton while setting
 * readable summaries. updatePrefUI is the single sync point: it runs once after the XML loads, on
 * every resume and after every preference change, so the singleton and the summaries follow what
 * is stored. Each change is also sent to analytics as a key_value event, and tapping the document
 * name template row opens a separate activity.
 */
package com.elvotia.app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.mydocsscanner.document.scanner.R;
import com.elvotia.app.PSAnalytics;
import com.elvotia.app.PSApplication;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSSettings;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.bean.PSPaperSizeInfoBean;
import com.elvotia.app.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class SettingsActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.WHITE);


        setContentView(R.layout.activity_settings);
        // Display the fragment as the main content.
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The fragment manager restores the fragment after a configuration change, so a new one is
        // added only when the container is empty; otherwise a second settings fragment would be
        // stacked on the restored one.
        if (fragmentManager.findFragmentById(R.id.content_frame) == null) {
            fragmentManager
                    .beginTransaction()
                    .replace(R.id.content_frame, new SettingsFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar Up arrow behaves like the back key, and returning true marks the event as
        // consumed.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Listens to preference changes only between onResume and onPause, where it registers and
     * unregisters itself.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Labels and stored values are parallel arrays: the label at index i is shown for the
         * value at index i. Each value is an enum ordinal turned into a string, so the preference
         * file holds ordinals, not labels.
         */
        private String[] scanQualityEntries = { PSGlobal.PSLocalizedString(R.string.HIGH), PSGlobal.PSLocalizedString(R.string.MEDIUM)};
        /**
         * Left null here and filled from the database in onCreatePreferences, together with
         * pagePaperSizeEntryValues.
         */
        private String[] pagePaperSizeEntries;
        private String[] pageContentModeEntries = {PSGlobal.PSLocalizedString(R.string.DOCUMENT_SETTINGS_PDF_IMAGE_SCALE_ASPECT_FIT), PSGlobal.PSLocalizedString(R.string.DOCUMENT_SETTINGS_PDF_IMAGE_SCALE_SCALE_TO_FILL)};
        private String[] pageOrientationEntries = {PSGlobal.PSLocalizedString(R.string.DOCUMENT_SETTINGS_PDF_ORIENTATION_PORTRAIT), PSGlobal.PSLocalizedString(R.string.DOCUMENT_SETTINGS_PDF_ORIENTATION_LANSCAPE), PSGlobal.PSLocalizedString(R.string.DOCUMENT_SETTINGS_PDF_ORIENTATION_AUTOMATIC)};

        private String[] scanQualityEntryValues = { String.valueOf(PSGlobal.PSImageQuality.kImageQualityHigh.ordinal()), String.valueOf(PSGlobal.PSImageQuality.kImageQualityMedium.ordinal())};
        private String[] pagePaperSizeEntryValues;
        private String[] pageContentModeEntryValues = {String.valueOf(PSGlobal.PSDocumentPageContentMode.kPSDocumentPageContentModeAspectFit.ordinal()), String.valueOf(PSGlobal.PSDocumentPageContentMode.kPSDocumentPageContentModeScaleToFill.ordinal())};
        private String[] pageOrientationEntryValues = {String.valueOf(PSGlobal.PSDocumentPageOrientation.kPSDocumentPageOrientationPortrait.ordinal()), String.valueOf(PSGlobal.PSDocumentPageOrientation.kPSDocumentPageOrientationLandscape.ordinal()), String.valueOf(PSGlobal.PSDocumentPageOrientation.kPSDocumentPageOrientationAuto.ordinal()) };

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String key) {
            PreferenceManager prmg = getPreferenceManager();
            // Name and mode must be set before the XML is loaded so every preference reads and
            // writes the private "settings_prefs" file; getSharedPreferences in onResume and
            // onPause then returns that same file.
            prmg.setSharedPreferencesName("settings_prefs");
            prmg.setSharedPreferencesMode(Context.MODE_PRIVATE);

            setPreferencesFromResource(R.xml.preferences, key);

            // Load all saved PaperSize into pagePaperSizeEntries and pagePaperSizeEntryValues
            List<PSPaperSizeInfoBean> papersizeInfos = PSStorage.defaultStorage().dbService().selectShowPaperSize();

            List<String> tempPageSizeEntries = new ArrayList<>();
            List<String> tempPageEntryValues = new ArrayList<>();
            for (int i = 0; i < papersizeInfos.size(); i++) {
                PSPaperSizeInfoBean item = papersizeInfos.get(i);
                // Rows whose paperSizeID is 999 are left out. Names and IDs are added in the same
                // order, so the two lists stay index-aligned.
                if (item.paperSize.paperSizeID != 999) {
                    tempPageSizeEntries.add(item.paperSize.paperSizeName);
                    tempPageEntryValues.add(String.valueOf(item.paperSize.paperSizeID));
                }
            }
            // Stored in fields because initCustomPrefs and updatePrefUI read them, so both must be
            // called after this point.
            pagePaperSizeEntries = tempPageSizeEntries.toArray(new String[tempPageSizeEntries.size()]);
            pagePaperSizeEntryValues = tempPageEntryValues.toArray(new String[tempPageEntryValues.size()]);

            initCustomPrefs();

            // update UI
            updatePrefUI();
        }

        /**
         * Supplies the choices of the four list preferences at runtime and sets placeholder hints
         * on the two email fields; each hint is applied whenever the edit dialog binds its
         * EditText.
         */
        private void initCustomPrefs() {
            ListPreference imageQuality = (ListPreference) findPreference("KEY_PS_SETTINGS_IMAGE_QUALITY");
            imageQuality.setEntryValues(scanQualityEntryValues);
            imageQuality.setEntries(scanQualityEntries);

            ListPreference pdfPaperSize = (ListPreference) findPreference("KEY_PS_SETTINGS_DEFAULT_PDF_PAPER_SIZE_ID_NEW");
            pdfPaperSize.setEntryValues(pagePaperSizeEntryValues);
            pdfPaperSize.setEntries(pagePaperSizeEntries);

            ListPreference pageOrientation = (ListPreference) findPreference("KEY_PS_SETTINGS_DEFAULT_PDF_PAGE_ORIENTATION");
            pageOrientation.setEntryValues(pageOrientationEntryValues);
            pageOrientation.setEntries(pageOrientationEntries);

            ListPreference pdfImageSize = (ListPreference) findPreference("KEY_PS_SETTINGS_DEFAULT_PDF_PAGE_CONTENT_MODE");
            pdfImageSize.setEntryValues(pageContentModeEntryValues);
            pdfImageSize.setEntries(pageContentModeEntries);

            EditTextPreference emailTo = (EditTextPreference) findPreference("KEY_PS_SETTINGS_EMAIL_TO");
            emailTo.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
                @Override
                public void onBindEditText(@NonNull EditText editText) {
                    // The hint shows the expected format: several addresses, each followed by a
                    // semicolon.
                    editText.setHint("me@example.com;john@example.com;");
                }
            });

            EditTextPreference emailSubject = (EditTextPreference) findPreference("KEY_PS_SETTINGS_EMAIL_SUBJECT");
            emailSubject.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
                @Override
                public void onBindEditText(@NonNull EditText editText) {
                    editText.setHint(PSGlobal.PSLocalizedString(R.string.EMAIL_SETTING_SUBJECT_PLACEHOLDER) + " " + PSGlobal.PS_APP_DISPLAY_NAME);
                }
            });
        }

        /**
         * Copies each preference's current stored value into the PSSettings singleton fields and
         * refreshes the summaries. This method only assigns the fields; it does not call save on
         * the singleton.
         */
        private void updatePrefUI() {
            PSSettings settings = PSSettings.sharedInstance();

            CheckBoxPreference use_in_app_camera = (CheckBoxPreference) findPreference("KEY_PS_SETTINGS_USE_IN_APP_CAMERA");
            settings.useInAppCamera = use_in_app_camera.isChecked();

            CheckBoxPreference auto_save_to_gallery = (CheckBoxPreference) findPreference("KEY_AUTO_SAVE_SCAN_TO_GALLERY");
            settings.autoSaveScanToGallery = auto_save_to_gallery.isChecked();

            // KEY_PS_SETTINGS_IMAGE_QUALITY

            ListPreference imageQuality = (ListPreference) findPreference("KEY_PS_SETTINGS_IMAGE_QUALITY");
            // A list preference with no stored value returns null, and then its singleton field
            // and summary are left unchanged. Example: a stored value equal to the string of
            // kImageQualityMedium's ordinal sits at index 1 of scanQualityEntryValues, so the
            // summary becomes scanQualityEntries[1], the Medium label.
            String tmpImageQuality = imageQuality.getValue();
            if (tmpImageQuality != null) {
                settings.imageQuality = tmpImageQuality;
                int tmpIndex = Arrays.asList(scanQualityEntryValues).indexOf(tmpImageQuality);
                imageQuality.setSummary(scanQualityEntries[tmpIndex]);
            }

            ListPreference pdfPaperSize = (ListPreference) findPreference("KEY_PS_SETTINGS_DEFAULT_PDF_PAPER_SIZE_ID_NEW");
            String tmpPdfPaperSize = pdfPaperSize.getValue();
            if (tmpPdfPaperSize != null) {
                settings.defaultPDFpaperSizeID = tmpPdfPaperSize;
                // Looked up in the arrays built from the database in onCreatePreferences.
                int tmpIndex = Arrays.asList(pagePaperSizeEntryValues).indexOf(tmpPdfPaperSize);
                pdfPaperSize.setSummary(pagePaperSizeEntries[tmpIndex]);
            }

            ListPreference pageOrientation = (ListPreference) findPreference("KEY_PS_SETTINGS_DEFAULT_PDF_PAGE_ORIENTATION");
            String tmpPageOrientation = pageOrientation.getValue();
            if (tmpPageOrientation != null) {
                settings.defaultPageOrientation = tmpPageOrientation;
                int tmpIndex = Arrays.asList(pageOrientationEntryValues).indexOf(tmpPageOrientation);
                pageOrientation.setSummary(pageOrientationEntries[tmpIndex]);
            }

            ListPreference pdfImageSize = (ListPreference) findPreference("KEY_PS_SETTINGS_DEFAULT_PDF_PAGE_CONTENT_MODE");
            String tmpPdfPageContentMode = pdfImageSize.getValue();
            if (tmpPdfPageContentMode != null) {
                settings.defaultPageContentMode = tmpPdfPageContentMode;
                int tmpIndex = Arrays.asList(pageContentModeEntryValues).indexOf(tmpPdfPageContentMode);
                pdfImageSize.setSummary(pageContentModeEntries[tmpIndex]);
            }


            // KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME_TEMPLATE
            Preference defaultDocumentNameTemplate = findPreference("KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME_TEMPLATE");
            // The summary is a sample name generated from the current date and time, so it shows
            // what the template yields now and is rebuilt on every call.
            defaultDocumentNameTemplate.setSummary(StringUtil.defaultNewDocumentName(new Date()));


            // KEY_PS_SETTINGS_EMAIL_TO
            EditTextPreference emailTo = (EditTextPreference) findPreference("KEY_PS_SETTINGS_EMAIL_TO");
            String tmpEmailTo = emailTo.getText();
            // Unlike the list preferences, the text is copied to the singleton even when it is
            // null or empty; only the summary falls back to the localized None.
            settings.emailTo = tmpEmailTo;
            if (StringUtil.isEmpty(tmpEmailTo)) {
                emailTo.setSummary(PSGlobal.PSLocalizedString(R.string.NONE));
            } else {
                emailTo.setSummary(tmpEmailTo);
            }

            // KEY_PS_SETTINGS_EMAIL_SUBJECT
            EditTextPreference emailSubject = (EditTextPreference) findPreference("KEY_PS_SETTINGS_EMAIL_SUBJECT");
            String tmpEemailSubject = emailSubject.getText();
            settings.emailSubject = tmpEemailSubject;
            if (StringUtil.isEmpty(tmpEemailSubject)) {
                emailSubject.setSummary(PSGlobal.PSLocalizedString(R.string.NONE));
            } else {
                emailSubject.setSummary(tmpEemailSubject);
            }

            // KEY_PS_SETTINGS_OCR_LANGUAGE
            ListPreference ocrLanguage = (ListPreference) findPreference("KEY_PS_SETTINGS_OCR_LANGUAGE");
            String tmpOcrLanguage = ocrLanguage.getValue();
            settings.ocrLanguage = tmpOcrLanguage;

            if (StringUtil.isEmpty(tmpOcrLanguage)) {
                ocrLanguage.setSummary(PSGlobal.PSLocalizedString(R.string.NONE));
            } else {
                Context context = PSApplication.getAppContext();
                // The code and title arrays are parallel, so the code's index selects the title.
                // If the stored code is not in the array, the summary is left unchanged.
                List<String> latinLanguageCodes = Arrays.asList( context.getResources().getStringArray(R.array.latinlangcode));
                int index = latinLanguageCodes.indexOf(tmpOcrLanguage);
                if (index >= 0) {
                    String[] latinLanguageTitle =   context.getResources().getStringArray(R.array.latinlangtitle);
                    ocrLanguage.setSummary(latinLanguageTitle[index]);
                }
            }

            // KEY_PS_SETTINGS_AUTO_SYNC_ENABLED
            CheckBoxPreference auto_sync_enabled = (CheckBoxPreference) findPreference("KEY_PS_SETTINGS_AUTO_SYNC_ENABLED");
            // Checkbox states are copied as booleans on every call, including unchanged ones.
            settings.autoSyncEnabled = auto_sync_enabled.isChecked();

            // KEY_PS_SETTINGS_AUTO_SYNC_WIFI_ONLY
            CheckBoxPreference auto_sync_wifi_only = (CheckBoxPreference) findPreference("KEY_PS_SETTINGS_AUTO_SYNC_WIFI_ONLY");
            settings.autoSyncWifiOnly = auto_sync_wifi_only.isChecked();

            // KEY_PS_SETTINGS_DATA_USAGE_WARNING
            CheckBoxPreference data_usage_warning = (CheckBoxPreference) findPreference("KEY_PS_SETTINGS_DATA_USAGE_WARNING");
            settings.dataUsageWarning = data_usage_warning.isChecked();

        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // Stays empty if the read fails with any exception other than ClassCastException.
            String tmpValue = "";
            // Runs before logging so the singleton and summaries already reflect the new value.
            updatePrefUI();

            try {
                // The key's type is not known here, so a string read is tried first; a
                // ClassCastException means a boolean is stored, as with the checkboxes, and that
                // is read instead. Example: unticking auto sync logs
                // KEY_PS_SETTINGS_AUTO_SYNC_ENABLED_false.
                tmpValue = "" + prefs.getString(key, "");
            } catch (Exception e) {
                if (e instanceof ClassCastException) {
                    tmpValue = "" + prefs.getBoolean(key, false);
                }
            }

            try {
                // Analytics errors are caught and printed so a failed log does not interrupt the
                // preference change.
                PSAnalytics.logEventParam("settings", "change", key + "_" + tmpValue);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onResume() {
            super.onResume();

            // Paired with the removal in onPause, so callbacks arrive only while the fragment is
            // visible; the updatePrefUI call here picks up any change made while it was paused.
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

            updatePrefUI();
        }

        @Override
        public void onPause() {
            // Unregistered before calling super.
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

            super.onPause();
        }

        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            // Opens the template editor for that row; the click is still passed to the superclass
            // so its default handling runs.
            if ("KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME_TEMPLATE".equals(preference.getKey())) {
                Intent intent = new Intent(getActivity(), DocumentNameSettingActivity.class);
                startActivity(intent);
            }
            return super.onPreferenceTreeClick(preference);
        }


    }


}
