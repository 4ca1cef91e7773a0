/*
 * Keeps the app's user settings as one lazily created shared instance backed by a private
 * SharedPreferences file. The constructor first fills every field with a default, then overlays
 * whatever is stored, then writes the full set back, so after first use the file holds every key.
 * Callers read and change the public fields directly and call save() to persist them. Enum
 * settings are stored as ordinals, and a few are stored as ordinal or ID strings that typed
 * getters parse with fallbacks. A one-time step during loading folds three older document-name
 * keys into a single template key.
 */
package com.elvotia.app;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.documentfile.provider.DocumentFile;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mydocsscanner.document.scanner.R;
import com.elvotia.app.model.PSLauncher;
import com.elvotia.app.model.PSTemplatePattern;
import com.elvotia.app.util.FileUtil;
import com.elvotia.app.util.StringUtil;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.Predicate;

public class PSSettings {

    /**
     * Name of the preferences file; load, save and loadOldDocName all open this same file with
     * MODE_PRIVATE, so every key below lives in one store.
     */
    public static final String PS_SETTINGS_PREF_NAME = "settings_prefs";

    /**
     * Holds the image quality as a string of a PSImageQuality ordinal, not an int; getImageQuality
     * parses it back.
     */
    public static final String KEY_PS_SETTINGS_IMAGE_QUALITY = "KEY_PS_SETTINGS_IMAGE_QUALITY";
    /**
     * This key and the _DATE and _TIME keys below are read only by loadOldDocName, which merges
     * them into the _TEMPLATE key and then removes them.
     */
    public static final String KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME = "KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME";
    public static final String KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME_DATE = "KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME_DATE";
    public static final String KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME_TEMPLATE = "KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME_TEMPLATE";
    public static final String KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME_TIME = "KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME_TIME";
    public static final String KEY_PS_SETTINGS_DOCUMENT_SORT_BY = "KEY_PS_SETTINGS_DOCUMENT_SORT_BY";
    public static final String KEY_PS_SETTINGS_ENHANCE_IN_AUTO_PROCESS_DOCUMENT = "KEY_PS_SETTINGS_ENHANCE_IN_AUTO_PROCESS_DOCUMENT";

    /**
     * Paper size is stored as a numeric ID in string form; getDefaultPaperSizeID parses it and
     * falls back to the locale-based ID.
     */
    public static final String KEY_PS_SETTINGS_DEFAULT_PDF_PAPER_SIZE_ID_NEW = "KEY_PS_SETTINGS_DEFAULT_PDF_PAPER_SIZE_ID_NEW";
    public static final String KEY_PS_SETTINGS_DEFAULT_PDF_PAGE_ORIENTATION = "KEY_PS_SETTINGS_DEFAULT_PDF_PAGE_ORIENTATION";
    public static final String KEY_PS_SETTINGS_DEFAULT_PDF_PAGE_CONTENT_MODE = "KEY_PS_SETTINGS_DEFAULT_PDF_PAGE_CONTENT_MODE";
    public static final String KEY_PS_SETTINGS_DEFAULT_DOCUMENT_ENHANCE_TYPE = "KEY_PS_SETTINGS_DEFAULT_DOCUMENT_ENHANCE_TYPE";
    public static final String KEY_PS_SETTINGS_DEFAULT_COLOR_MODE = "KEY_PS_SETTINGS_DEFAULT_COLOR_MODE";
    public static final String KEY_PS_SETTINGS_DEFAULT_CAMERA_FLASH_MODE = "KEY_PS_SETTINGS_DEFAULT_CAMERA_FLASH_MODE";
    public static final String KEY_PS_SETTINGS_DEFAULT_CAMERA_RES_WIDTH = "KEY_PS_SETTINGS_DEFAULT_CAMERA_RES_WIDTH";
    public static final String KEY_PS_SETTINGS_DEFAULT_CAMERA_RES_HEIGHT = "KEY_PS_SETTINGS_DEFAULT_CAMERA_RES_HEIGHT";
    public static final String KEY_PS_SETTINGS_USE_IN_APP_CAMERA = "KEY_PS_SETTINGS_USE_IN_APP_CAMERA";
    public static final String KEY_PS_SETTINGS_DEFAULT_CAMERA_SHOT_TYPE = "KEY_PS_SETTINGS_DEFAULT_CAMERA_SHOT_TYPE";
    public static final String KEY_PS_SETTINGS_DEFAULT_CAMERA_TORCH_TYPE = "KEY_PS_SETTINGS_DEFAULT_CAMERA_TORCH_TYPE";
    public static final String KEY_PS_SETTINGS_BATCH_DEFAULT_CROP = "KEY_PS_SETTINGS_BATCH_DEFAULT_CROP";
    public static final String KEY_PS_SETTINGS_BATCH_DEFAULT_FILTER = "KEY_PS_SETTINGS_BATCH_DEFAULT_FILTER";

    public static final String KEY_PS_SETTINGS_EMAIL_TO = "KEY_PS_SETTINGS_EMAIL_TO";
    public static final String KEY_PS_SETTINGS_EMAIL_CC = "KEY_PS_SETTINGS_EMAIL_CC";
    public static final String KEY_PS_SETTINGS_EMAIL_BCC = "KEY_PS_SETTINGS_EMAIL_BCC";
    public static final String KEY_PS_SETTINGS_EMAIL_SUBJECT = "KEY_PS_SETTINGS_EMAIL_SUBJECT";
    public static final String KEY_PS_SETTINGS_SHARE_FILE_TYPE = "KEY_PS_SETTINGS_SHARE_FILE_TYPE";
    public static final String KEY_PS_SETTINGS_SHARE_FILE_SIZE = "KEY_PS_SETTINGS_SHARE_FILE_SIZE";
    public static final String KEY_PS_SETTINGS_OCR_LANGUAGE = "KEY_PS_SETTINGS_OCR_LANGUAGE";

    public static final String KEY_PS_SETTINGS_ALREADY_SHOW_CLOUD_FEATURE = "KEY_PS_SETTINGS_ALREADY_SHOW_CLOUD_FEATURE";
    public static final String KEY_PS_SETTINGS_AUTO_SYNC_ENABLED = "KEY_PS_SETTINGS_AUTO_SYNC_ENABLED";
    public static final String KEY_PS_SETTINGS_AUTO_SYNC_WIFI_ONLY = "KEY_PS_SETTINGS_AUTO_SYNC_WIFI_ONLY";
    public static final String KEY_PS_SETTINGS_DATA_USAGE_WARNING = "KEY_PS_SETTINGS_DATA_USAGE_WARNING";
    public static final String KEY_AUTO_SAVE_SCAN_TO_GALLERY = "KEY_AUTO_SAVE_SCAN_TO_GALLERY";
    public static final String KEY_RECENT_SHARED_APP = "KEY_RECENT_SHARED_APP";
    public static final String KEY_LAYOUT_TYPE = "KEY_LAYOUT_TYPE";
    public static final String KEY_RECEIVE_SEND_ACTION_ACTIVITY_OPEN = "KEY_RECEIVE_SEND_ACTION_ACTIVITY_OPEN";
    /**
     * Stored as epoch milliseconds via putLong; load treats 0 or a missing key as no date.
     */
    public static final String KEY_PS_INSTALL_DATE =  "KEY_PS_INSTALL_DATE";
    public static final String KEY_PS_PRO_VERSION =  "KEY_PS_PRO_VERSION";
    /**
     * The constant name and the stored key string differ; preferences hold this flag under
     * "KEY_BUG1_FIXED".
     */
    public static final String KEY_BUG1 =  "KEY_BUG1_FIXED";
    public static final String KEY_BUG_COUNT =  "KEY_BUG_COUNT";
    public static final String KEY_DEFAULT_STORAGE_PATH =  "KEY_DEFAULT_STORAGE_PATH";
    public static final String KEY_PATH_FOR_SAVE_TO_STORAGE_FOLDER = "KEY_PATH_FOR_SAVE_TO_STORAGE_FOLDER";
    /**
     * Holds the URI string for the save-to-storage target; load derives it from the folder path
     * when it is missing.
     */
    public static final String KEY_TREE_PATH_FOR_SAVE_TO_STORAGE_FOLDER = "KEY_TREE_PATH_FOR_SAVE_TO_STORAGE_FOLDER";
    public static final String KEY_OVERWRITE_EXISTING_FILE = "KEY_OVERWRITE_EXISTING_FILE";
    public static final String KEY_IMAGE_PICKER_SORT_BY = "KEY_IMAGE_PICKER_SORT_BY";

    /**
     * Declared volatile so the double-checked locking in sharedInstance() never hands out a
     * reference before construction has finished on another thread.
     */
    private static volatile PSSettings sharedInstance;
    //network attributes
    public boolean autoSyncEnabled;
    public boolean autoSyncWifiOnly;
    public boolean dataUsageWarning;
    //document attributes
    public String defaultDocumentNameTemplate;
    //Image attributes
    public String imageQuality;
    /**
     * Enum fields like this one are persisted by ordinal in save and restored by indexing values()
     * in load.
     */
    public PSGlobal.PSDocumentSortBy documentSortBy;
    public boolean enhanceInAutoProcessDocument;
    /**
     * This field and the two below hold strings, not enums; use the typed getters, which survive
     * unparsable or out-of-range values.
     */
    public String defaultPageOrientation;
    public String defaultPageContentMode;
    public String defaultPDFpaperSizeID;
    //scan attributes
    public PSGlobal.PSCameraFlashType defaultCameraFlashType;
    public PSGlobal.PSCameraShotType defaultCameraShotType;
    public PSGlobal.PSCameraTorchType defaultCameraTorchType;
    public PSGlobal.PSEnhanceType defaultDocumentEnhanceType;
    public PSGlobal.PSColorType defaultColorMode;
    public boolean defaultBatchCrop;
    public PSGlobal.PSEnhanceType defaultBatchFilter;
    public boolean alreadyShowCloudFeature;
    public boolean autoSaveScanToGallery;
    //Camera Custom Settings
    public int selectCustomCameraPictureResWidth;
    public int selectCustomCameraPictureResHeight;
    public boolean useInAppCamera;
    //Email attributes
    public String emailTo;
    public String emailCc;
    public String emailBcc;
    public String emailSubject;
    public PSGlobal.PSShareFileType defaultShareFileType;
    public PSGlobal.PSShareFileSize defaultShareFileSize;
    public String ocrLanguage;
    //Selected Image Picker order
    public PSGlobal.PSImagePickerSortBy defaultImagePickerSortBy;
    /**
     * Persisted as a JSON array under KEY_RECENT_SHARED_APP; an empty list is stored by removing
     * the key.
     */
    public List<PSLauncher> recentShareApps;
    public PSGlobal.PSLayoutType layoutType;
    public boolean isReceiveSendActionActivityOpen;
    /**
     * Stays null until some caller sets it; save skips the key while it is null, so an earlier
     * stored date is never erased.
     */
    public Date installDate;
    public boolean isPro;
    public int bugCount;
    public boolean bug1Fixed;
    public String defaultStoragePath;
    public String pathForSaveToStorageFolder;
    /**
     * Either a stored URI string or, when that is empty, a file-scheme URI built in load from
     * pathForSaveToStorageFolder.
     */
    public String fileUrlOrTreeUrlForSaveToStorage;
    public boolean overwriteExistingFile;

    /**
     * The first call runs the constructor, which reads preferences through
     * PSApplication.getAppContext(), so the application context must already be available. The
     * lock is taken only while the instance is still null.
     */
    public static PSSettings sharedInstance() {
        if (sharedInstance == null) {
            synchronized (PSSettings.class) {
                if (sharedInstance == null) {
                    sharedInstance = new PSSettings();
                }
            }
        }
        return sharedInstance;
    }
    private PSSettings() {
        // Defaults must come first because every read in load uses the current field value as its
        // fallback; a missing key therefore keeps the default.
        this.resetToDefault();
        this.load();
        // Writing straight back stores any keys that were missing, along with the load-time
        // derivations, so later loads find a complete file.
        this.save();
    }

    /**
     * Some defaults depend on the environment: the document name comes from a localized string
     * resource, the paper size from the device locale, and the two paths from FileUtil. bug1Fixed
     * is not assigned here and keeps the Java field default of false until load.
     */
    private void resetToDefault() {
        this.imageQuality = String.valueOf(PSGlobal.PSImageQuality.kImageQualityMedium.ordinal());
        this.defaultDocumentNameTemplate = PSGlobal.PSLocalizedString(R.string.DEFAULT_NEW_DOCUMENT_NAME);
        this.documentSortBy = PSGlobal.PSDocumentSortBy.kPSDocumentSortByDateCreateDESC;
        this.enhanceInAutoProcessDocument = true;
        this.defaultPDFpaperSizeID = String.valueOf(this.getDefaultPDFpaperSizeIDByLocale());
        this.defaultPageContentMode = String.valueOf(PSGlobal.PSDocumentPageContentMode.kPSDocumentPageContentModeAspectFit.ordinal());
        this.defaultPageOrientation = String.valueOf(PSGlobal.PSDocumentPageOrientation.kPSDocumentPageOrientationAuto.ordinal());
        this.defaultCameraFlashType = PSGlobal.PSCameraFlashType.kPSCameraFlashTypeOff;
        this.selectCustomCameraPictureResWidth = 1800;
        this.selectCustomCameraPictureResHeight = 1800;
        this.useInAppCamera = true;
        this.defaultCameraShotType = PSGlobal.PSCameraShotType.kPSCameraShotTypeSingle;
        this.defaultCameraTorchType = PSGlobal.PSCameraTorchType.kPSCameraTorchTypeOff;
        this.defaultDocumentEnhanceType = PSGlobal.PSEnhanceType.kPSEnhanceTypeDocumentLevel2;
        this.defaultColorMode = PSGlobal.PSColorType.kPSColorTypeColor;
        this.defaultBatchCrop = true;
        // The batch filter starts as the same enum constant as the document enhance type; load may
        // later replace each of them on its own.
        this.defaultBatchFilter = this.defaultDocumentEnhanceType;
        this.emailTo = "";
        this.emailCc = "";
        this.emailBcc = "";
        this.emailSubject = "";
        this.defaultShareFileType = PSGlobal.PSShareFileType.kPSShareFileTypePDF;
        this.defaultShareFileSize = PSGlobal.PSShareFileSize.kPSShareFileSizeActual;
        this.ocrLanguage = null;
        this.alreadyShowCloudFeature = false;
        this.autoSyncEnabled = false;
        this.autoSyncWifiOnly = true;
        this.dataUsageWarning = true;
        this.autoSaveScanToGallery = false;
        this.defaultStoragePath = FileUtil.defaultAppStoragePath();
        this.pathForSaveToStorageFolder = FileUtil.pathForSaveToStorageFolder();
        this.fileUrlOrTreeUrlForSaveToStorage = null;
        this.overwriteExistingFile = true;
        this.defaultImagePickerSortBy = PSGlobal.PSImagePickerSortBy.kPSImagePickerSortByDateModifiedDESC;
        this.recentShareApps = new ArrayList<>();
        this.layoutType = PSGlobal.PSLayoutType.kListView;
        this.isReceiveSendActionActivityOpen = false;
        this.installDate = null;
        this.isPro = false;
        this.bugCount = 0;
    }

    /**
     * Picks the paper size ID from the default locale's country code: "US" or "CA" gives 35 and
     * any other code gives 5. For example, a French locale gives "FR" and so 5, and a locale with
     * no country gives "" and also 5. Any exception in this path also ends in 5.
     */
    private int getDefaultPDFpaperSizeIDByLocale() {
        try {

            Locale current = Locale.getDefault();
            String sCurrent = current.getCountry();
            PSGlobal.PSLog(sCurrent);
            if ("US".equals(sCurrent) || "CA".equals(sCurrent)) {
                return 35;
            }
            return 5;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 5;
    }

    /**
     * Returns the first template in the remote config's document_name_template list whose pattern
     * text equals the given string exactly, or null when none matches.
     */
    private PSTemplatePattern getDocumentTemplatePattern(String pattern) {
        return IterableUtils.find(PSRemoteConfig.sharedInstance().document_name_template, new Predicate<PSTemplatePattern>() {
            @Override
            public boolean evaluate(PSTemplatePattern object) {
                return object.pattern.equals(pattern);
            }
        });
    }

    /**
     * Converts the older name settings (a base name plus a date key and a time key, each naming a
     * remote template pattern) into one template string. The stored keys are cleared at the end,
     * so this work happens only once.
     */
    private void loadOldDocName(SharedPreferences prefs) {
        String docName = prefs.getString(KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME, null);
        String dateName = prefs.getString(KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME_DATE, null);
        String timeName = prefs.getString(KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME_TIME, null);

        // Runs only if at least one legacy value is present; otherwise the default template is
        // kept and stored as it is.
        if (!StringUtil.isEmpty(docName) || !StringUtil.isEmpty(dateName) || !StringUtil.isEmpty(timeName)) {
            String docNameResult = "";
            String dateNameResult = "";
            String timeNameResult = "";
            PSTemplatePattern pattern = null;

            if (StringUtil.isEmpty(docName)) {
                docName = "";
            }

            // Without date or time keys, the base name alone becomes the template, for example
            // "Scan" stays "Scan".
            if (StringUtil.isEmpty(dateName) && StringUtil.isEmpty(timeName)) {
                docNameResult = docName;
            } else {
                // A date or time key that matches no remote pattern adds nothing, so it falls away
                // from the result instead of failing.
                if (!StringUtil.isEmpty(dateName)) {
                    pattern = this.getDocumentTemplatePattern(dateName);
                    if (pattern != null) {
                        dateNameResult = pattern.getTemplate();
                    }

                }

                if (!StringUtil.isEmpty(timeName)) {
                    pattern = this.getDocumentTemplatePattern(timeName);
                    if (pattern != null) {
                        timeNameResult = pattern.getTemplate();
                    }
                }

                // Joining with a space and trimming drops the space when one side is empty: a date
                // template "D" with no time match gives "D ", which trims to "D".
                docNameResult = (dateNameResult + " " + timeNameResult).trim();

                if (!StringUtil.isEmpty(docNameResult)) {
                    // With base name "Scan" and the combined template "D", the result is "Scan D";
                    // with an empty base name the trim leaves just "D".
                    docNameResult = (docName + " " + docNameResult).trim();
                } else {
                    docNameResult = docName;
                }
            }

            // An all-empty result leaves the default template in place, so an empty string is
            // never stored as the template.
            if (!StringUtil.isEmpty(docNameResult)) {
                this.defaultDocumentNameTemplate = docNameResult;
            }
        }

        // Uses a new editor of its own, applied before the constructor's save; both write the same
        // template value, so the order of the two applies does not change it.
        Context context = PSApplication.getAppContext();
        SharedPreferences.Editor editor = context.getSharedPreferences(PS_SETTINGS_PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME_TEMPLATE, this.defaultDocumentNameTemplate);
        // Putting null is the same as removing the key in SharedPreferences, so the next load
        // finds no legacy keys and a non-null template key.
        editor.putString(KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME, null);
        editor.putString(KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME_DATE, null);
        editor.putString(KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME_TIME, null);
        editor.apply();
    }

    /**
     * Overlays stored values onto the defaults from resetToDefault. Every read passes the current
     * field as its fallback, so only keys that are actually present change anything.
     */
    private void load() {
        Context context = PSApplication.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(PS_SETTINGS_PREF_NAME, Context.MODE_PRIVATE);
        {
            this.imageQuality = prefs.getString(KEY_PS_SETTINGS_IMAGE_QUALITY, this.imageQuality);

            // A null here means the template key was never written, which is the signal to run the
            // one-time migration from the older keys.
            String docName = prefs.getString(KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME_TEMPLATE, null);
            if (docName == null) {
                this.loadOldDocName(prefs);
            } else {
                this.defaultDocumentNameTemplate = docName;
            }

            this.enhanceInAutoProcessDocument = prefs.getBoolean(KEY_PS_SETTINGS_ENHANCE_IN_AUTO_PROCESS_DOCUMENT, this.enhanceInAutoProcessDocument);
            // Example: with nothing stored, the fallback is the ordinal of the default sort, so
            // the values() lookup returns that same default.
            int ordinal = prefs.getInt(KEY_PS_SETTINGS_DOCUMENT_SORT_BY, this.documentSortBy.ordinal());
            // Enums are stored by ordinal and indexed straight into values(). Reordering or
            // inserting enum constants changes what already-stored numbers mean. A stored number
            // beyond the enum's length throws here instead of falling back. The same rule applies
            // to every values()[ordinal] line below.
            this.documentSortBy = PSGlobal.PSDocumentSortBy.values()[ordinal];
            this.defaultPDFpaperSizeID = prefs.getString(KEY_PS_SETTINGS_DEFAULT_PDF_PAPER_SIZE_ID_NEW, this.defaultPDFpaperSizeID);
            this.defaultPageOrientation = prefs.getString(KEY_PS_SETTINGS_DEFAULT_PDF_PAGE_ORIENTATION, this.defaultPageOrientation);
            this.defaultPageContentMode = prefs.getString(KEY_PS_SETTINGS_DEFAULT_PDF_PAGE_CONTENT_MODE, this.defaultPageContentMode);
            ordinal = prefs.getInt(KEY_PS_SETTINGS_DEFAULT_DOCUMENT_ENHANCE_TYPE, this.defaultDocumentEnhanceType.ordinal());
            this.defaultDocumentEnhanceType = PSGlobal.PSEnhanceType.values()[ordinal];
            ordinal = prefs.getInt(KEY_PS_SETTINGS_DEFAULT_COLOR_MODE, this.defaultColorMode.ordinal());
            this.defaultColorMode = PSGlobal.PSColorType.values()[ordinal];
            ordinal = prefs.getInt(KEY_PS_SETTINGS_DEFAULT_CAMERA_FLASH_MODE, this.defaultCameraFlashType.ordinal());
            this.defaultCameraFlashType = PSGlobal.PSCameraFlashType.values()[ordinal];
            // Width and height are stored as plain ints with no range check; the defaults are 1800
            // by 1800.
            this.selectCustomCameraPictureResWidth = prefs.getInt(KEY_PS_SETTINGS_DEFAULT_CAMERA_RES_WIDTH, this.selectCustomCameraPictureResWidth);
            this.selectCustomCameraPictureResHeight = prefs.getInt(KEY_PS_SETTINGS_DEFAULT_CAMERA_RES_HEIGHT, this.selectCustomCameraPictureResHeight);
            this.useInAppCamera = prefs.getBoolean(KEY_PS_SETTINGS_USE_IN_APP_CAMERA, this.useInAppCamera);
            ordinal = prefs.getInt(KEY_PS_SETTINGS_DEFAULT_CAMERA_SHOT_TYPE, this.defaultCameraShotType.ordinal());
            this.defaultCameraShotType = PSGlobal.PSCameraShotType.values()[ordinal];
            ordinal = prefs.getInt(KEY_PS_SETTINGS_DEFAULT_CAMERA_TORCH_TYPE, this.defaultCameraTorchType.ordinal());
            this.defaultCameraTorchType = PSGlobal.PSCameraTorchType.values()[ordinal];
            this.defaultBatchCrop = prefs.getBoolean(KEY_PS_SETTINGS_BATCH_DEFAULT_CROP, this.defaultBatchCrop);
            ordinal = prefs.getInt(KEY_PS_SETTINGS_BATCH_DEFAULT_FILTER, this.defaultBatchFilter.ordinal());
            this.defaultBatchFilter = PSGlobal.PSEnhanceType.values()[ordinal];
            this.emailTo = prefs.getString(KEY_PS_SETTINGS_EMAIL_TO, this.emailTo);
            this.emailCc = prefs.getString(KEY_PS_SETTINGS_EMAIL_CC, this.emailCc);
            this.emailBcc = prefs.getString(KEY_PS_SETTINGS_EMAIL_BCC, this.emailBcc);
            this.emailSubject = prefs.getString(KEY_PS_SETTINGS_EMAIL_SUBJECT, this.emailSubject);
            ordinal = prefs.getInt(KEY_PS_SETTINGS_SHARE_FILE_TYPE, this.defaultShareFileType.ordinal());
            this.defaultShareFileType = PSGlobal.PSShareFileType.values()[ordinal];
            ordinal = prefs.getInt(KEY_PS_SETTINGS_SHARE_FILE_SIZE, this.defaultShareFileSize.ordinal());
            this.defaultShareFileSize = PSGlobal.PSShareFileSize.values()[ordinal];


            // ocrLanguage defaults to null, so it stays null until a language has been saved.
            this.ocrLanguage =  prefs.getString(KEY_PS_SETTINGS_OCR_LANGUAGE, this.ocrLanguage);

            this.alreadyShowCloudFeature = prefs.getBoolean(KEY_PS_SETTINGS_ALREADY_SHOW_CLOUD_FEATURE, this.alreadyShowCloudFeature);
            this.autoSyncEnabled = prefs.getBoolean(KEY_PS_SETTINGS_AUTO_SYNC_ENABLED, this.autoSyncEnabled);
            this.autoSyncWifiOnly = prefs.getBoolean(KEY_PS_SETTINGS_AUTO_SYNC_WIFI_ONLY, this.autoSyncWifiOnly);
            this.dataUsageWarning = prefs.getBoolean(KEY_PS_SETTINGS_DATA_USAGE_WARNING, this.dataUsageWarning);
            this.autoSaveScanToGallery = prefs.getBoolean(KEY_AUTO_SAVE_SCAN_TO_GALLERY, this.autoSaveScanToGallery);


            // Replaces the list from resetToDefault with a freshly parsed one, or with an empty
            // list when nothing is stored.
            this.recentShareApps = PSSettings.getPSLaunchers(prefs, KEY_RECENT_SHARED_APP);
            ordinal = prefs.getInt(KEY_LAYOUT_TYPE, this.layoutType.ordinal());
            this.layoutType = PSGlobal.PSLayoutType.values()[ordinal];
            this.isReceiveSendActionActivityOpen = prefs.getBoolean(KEY_RECEIVE_SEND_ACTION_ACTIVITY_OPEN, this.isReceiveSendActionActivityOpen);

            // Zero stands for no stored date; installDate then keeps its null default.
            long installDateLong = prefs.getLong(KEY_PS_INSTALL_DATE, 0);
            if (installDateLong != 0) {
                this.installDate =  new Date(installDateLong);
            }
            this.isPro = prefs.getBoolean(KEY_PS_PRO_VERSION, this.isPro);

            this.defaultStoragePath = prefs.getString(KEY_DEFAULT_STORAGE_PATH, this.defaultStoragePath);
            this.pathForSaveToStorageFolder = prefs.getString(KEY_PATH_FOR_SAVE_TO_STORAGE_FOLDER, this.pathForSaveToStorageFolder);
            this.fileUrlOrTreeUrlForSaveToStorage = prefs.getString(KEY_TREE_PATH_FOR_SAVE_TO_STORAGE_FOLDER, this.fileUrlOrTreeUrlForSaveToStorage);


            // When no URI is stored but a folder path is, a file-scheme URI is built from that
            // path through DocumentFile.fromFile, so later code can read the target as a URI
            // string in either case. The constructor's save then persists the derived URI.
            if (StringUtil.isEmpty(this.fileUrlOrTreeUrlForSaveToStorage) && !StringUtil.isEmpty(this.pathForSaveToStorageFolder)) {
                File folder = new File(this.pathForSaveToStorageFolder);
                this.fileUrlOrTreeUrlForSaveToStorage =  DocumentFile.fromFile(folder).getUri().toString();
            }
            this.overwriteExistingFile = prefs.getBoolean(KEY_OVERWRITE_EXISTING_FILE, this.overwriteExistingFile);

            ordinal = prefs.getInt(KEY_IMAGE_PICKER_SORT_BY, this.defaultImagePickerSortBy.ordinal());
            this.defaultImagePickerSortBy = PSGlobal.PSImagePickerSortBy.values()[ordinal];
            // Unlike the other reads, the fallback here is the literal 0 rather than the current
            // field value; both are 0 after resetToDefault.
            this.bugCount = prefs.getInt(KEY_BUG_COUNT,0);
            this.bug1Fixed = prefs.getBoolean(KEY_BUG1, this.bug1Fixed);

        }
    }

    /**
     * Writes every persisted field into one editor and applies it, which updates the in-memory
     * preferences at once and writes to disk in the background. Callers change the public fields
     * first and then call this.
     */
    public void save() {
        Context context = PSApplication.getAppContext();
        SharedPreferences.Editor editor = context.getSharedPreferences(PS_SETTINGS_PREF_NAME, Context.MODE_PRIVATE).edit();
        {
            editor.putString(KEY_PS_SETTINGS_IMAGE_QUALITY, this.imageQuality);
            editor.putString(KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME_TEMPLATE, this.defaultDocumentNameTemplate);
            editor.putInt(KEY_PS_SETTINGS_DOCUMENT_SORT_BY, this.documentSortBy.ordinal());
            editor.putBoolean(KEY_PS_SETTINGS_ENHANCE_IN_AUTO_PROCESS_DOCUMENT, this.enhanceInAutoProcessDocument);
            editor.putString(KEY_PS_SETTINGS_DEFAULT_PDF_PAPER_SIZE_ID_NEW, this.defaultPDFpaperSizeID);
            editor.putString(KEY_PS_SETTINGS_DEFAULT_PDF_PAGE_ORIENTATION, this.defaultPageOrientation);
            editor.putString(KEY_PS_SETTINGS_DEFAULT_PDF_PAGE_CONTENT_MODE, this.defaultPageContentMode);
            editor.putInt(KEY_PS_SETTINGS_DEFAULT_DOCUMENT_ENHANCE_TYPE, this.defaultDocumentEnhanceType.ordinal());
            editor.putInt(KEY_PS_SETTINGS_DEFAULT_COLOR_MODE, this.defaultColorMode.ordinal());
            editor.putBoolean(KEY_PS_SETTINGS_USE_IN_APP_CAMERA, this.useInAppCamera);
            editor.putInt(KEY_PS_SETTINGS_DEFAULT_CAMERA_SHOT_TYPE, this.defaultCameraShotType.ordinal());
            editor.putInt(KEY_PS_SETTINGS_DEFAULT_CAMERA_TORCH_TYPE, this.defaultCameraTorchType.ordinal());
            // Fields are written in a different order than load reads them, which has no effect
            // because each value goes under its own key.
            editor.putInt(KEY_PS_SETTINGS_DEFAULT_CAMERA_FLASH_MODE, this.defaultCameraFlashType.ordinal());
            editor.putInt(KEY_PS_SETTINGS_DEFAULT_CAMERA_RES_WIDTH, this.selectCustomCameraPictureResWidth);
            editor.putInt(KEY_PS_SETTINGS_DEFAULT_CAMERA_RES_HEIGHT, this.selectCustomCameraPictureResHeight);
            editor.putBoolean(KEY_PS_SETTINGS_BATCH_DEFAULT_CROP, this.defaultBatchCrop);

            // Every enum is stored through ordinal(), so the values()[ordinal] lookups in load
            // depend on the enum declaration order staying the same.
            editor.putInt(KEY_PS_SETTINGS_BATCH_DEFAULT_FILTER, this.defaultBatchFilter.ordinal());
            editor.putString(KEY_PS_SETTINGS_EMAIL_TO, this.emailTo);
            editor.putString(KEY_PS_SETTINGS_EMAIL_CC, this.emailCc);
            editor.putString(KEY_PS_SETTINGS_EMAIL_BCC, this.emailBcc);
            editor.putString(KEY_PS_SETTINGS_EMAIL_SUBJECT, this.emailSubject);
            // A null ocrLanguage removes the key here, and load then falls back to null again.
            editor.putString(KEY_PS_SETTINGS_OCR_LANGUAGE, this.ocrLanguage);
            editor.putBoolean(KEY_PS_SETTINGS_ALREADY_SHOW_CLOUD_FEATURE, this.alreadyShowCloudFeature);
            editor.putBoolean(KEY_PS_SETTINGS_AUTO_SYNC_ENABLED, this.autoSyncEnabled);
            editor.putBoolean(KEY_PS_SETTINGS_AUTO_SYNC_WIFI_ONLY, this.autoSyncWifiOnly);
            editor.putBoolean(KEY_PS_SETTINGS_DATA_USAGE_WARNING, this.dataUsageWarning);
            editor.putBoolean(KEY_AUTO_SAVE_SCAN_TO_GALLERY, this.autoSaveScanToGallery);
            editor.putInt(KEY_PS_SETTINGS_SHARE_FILE_TYPE, this.defaultShareFileType.ordinal());
            editor.putInt(KEY_PS_SETTINGS_SHARE_FILE_SIZE, this.defaultShareFileSize.ordinal());

            editor.putString(KEY_DEFAULT_STORAGE_PATH, this.defaultStoragePath);
            editor.putString(KEY_PATH_FOR_SAVE_TO_STORAGE_FOLDER, this.pathForSaveToStorageFolder);
            editor.putString(KEY_TREE_PATH_FOR_SAVE_TO_STORAGE_FOLDER, this.fileUrlOrTreeUrlForSaveToStorage);
            editor.putBoolean(KEY_OVERWRITE_EXISTING_FILE, this.overwriteExistingFile);

            editor.putInt(KEY_IMAGE_PICKER_SORT_BY, this.defaultImagePickerSortBy.ordinal());
            // Serializes the recent-apps list to JSON, or removes the key when the list is null or
            // empty.
            PSSettings.setPSLaunchers(editor, KEY_RECENT_SHARED_APP, this.recentShareApps);
            editor.putInt(KEY_LAYOUT_TYPE, this.layoutType.ordinal());
            editor.putBoolean(KEY_RECEIVE_SEND_ACTION_ACTIVITY_OPEN, this.isReceiveSendActionActivityOpen);
            // With a null date nothing is written, so a value stored earlier survives this save.
            if (this.installDate != null) {
                editor.putLong(KEY_PS_INSTALL_DATE,this.installDate.getTime());
            }

            editor.putBoolean(KEY_PS_PRO_VERSION, this.isPro);
            editor.putInt(KEY_BUG_COUNT, this.bugCount);
            editor.putBoolean(KEY_BUG1, this.bug1Fixed);
            // Commit to storage
            editor.apply();
        }
    }

    /**
     * Parses the stored ordinal string and indexes into PSImageQuality.values(). Any failure
     * returns Medium: "abc" gives a NumberFormatException, and a number past the last constant
     * gives an index exception.
     */
    public PSGlobal.PSImageQuality getImageQuality() {
        PSGlobal.PSImageQuality result = PSGlobal.PSImageQuality.kImageQualityMedium;

        try {
            result = PSGlobal.PSImageQuality.values()[Integer.parseInt(this.imageQuality)];
        } catch (Exception e) {
            //no need to print
        }

        return result;
    }

    /**
     * Starts from the locale-based ID so that a failed parse still returns a sensible value; for
     * example "12" returns 12, while "" or null returns 35 or 5, depending on the country.
     */
    public int getDefaultPaperSizeID() {
        int result = this.getDefaultPDFpaperSizeIDByLocale();

        try {
            result = Integer.parseInt(this.defaultPDFpaperSizeID);
        } catch (Exception e) {
            //not needed to print
        }

        return result;
    }

    /**
     * Same pattern as getImageQuality: parse the ordinal string, index into values(), and fall
     * back to Auto on any exception, including null, non-numeric or out-of-range text.
     */
    public PSGlobal.PSDocumentPageOrientation getDefaultPageOrientation() {
        PSGlobal.PSDocumentPageOrientation result = PSGlobal.PSDocumentPageOrientation.kPSDocumentPageOrientationAuto;

        try {
            result = PSGlobal.PSDocumentPageOrientation.values()[Integer.parseInt(this.defaultPageOrientation)];
        } catch (Exception e) {
            //not needed to print

        }

        return result;
    }

    /**
     * Parses the stored ordinal string the same way and returns AspectFit whenever the parse or
     * the index lookup fails.
     */
    public PSGlobal.PSDocumentPageContentMode getDefaultPageContentMode() {
        PSGlobal.PSDocumentPageContentMode result = PSGlobal.PSDocumentPageContentMode.kPSDocumentPageContentModeAspectFit;

        try {
            result = PSGlobal.PSDocumentPageContentMode.values()[Integer.parseInt(this.defaultPageContentMode)];
        } catch (Exception e) {
            //not needed to print
        }

        return result;
    }

    /**
     * Maps the quality setting to an int: 80 for Medium and 100 for any other quality, including
     * values that fall back to Medium in getImageQuality, which also give 80.
     */
    public int getImageQualityValue() {
        return  (this.getImageQuality() == PSGlobal.PSImageQuality.kImageQualityMedium) ? 80 : 100;
    }

    /**
     * A missing key yields a new empty ArrayList; otherwise Gson uses the TypeToken to rebuild the
     * ArrayList of PSLauncher objects, since the element type is lost from a plain List class at
     * run time.
     */
    private static List<PSLauncher> getPSLaunchers (SharedPreferences sharedPrefs, String key) {
        String json = sharedPrefs.getString(key, null);
        List<PSLauncher> list = new ArrayList<>();
        if (json == null) {
            return list;
        } else {
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<PSLauncher>>() {}.getType();
            return gson.fromJson(json, type);
        }
    }

    /**
     * A null or empty list is stored as null, which removes the key, so getPSLaunchers later
     * returns an empty list instead of parsing "[]".
     */
    private static void setPSLaunchers(SharedPreferences.Editor sharedPrefsEditor, String key,List<PSLauncher> list) {
        if (list != null && list.size() > 0) {
            Gson gson = new Gson();
            String json = gson.toJson(list);
            sharedPrefsEditor.putString(key, json);
        } else {
            sharedPrefsEditor.putString(key, null);
        }
    }

    /**
     * Reads the isPro field as it currently stands, which is the stored value unless a caller has
     * changed it since load.
     */
    public boolean isProVersion() {
        return this.isPro;
    }

    /**
     * Returns true in every case; no stored setting controls it.
     */
    public boolean showpath() {
        return true;
    }
}
