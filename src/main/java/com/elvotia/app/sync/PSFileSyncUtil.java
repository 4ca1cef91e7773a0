/*
 * Classifies sync file names, extracts numeric ids from them, builds the Gson instance used for
 * sync JSON, and decides whether the network allows a sync. The name patterns and PSSyncValidator
 * accept the same id range.
 */
package com.elvotia.app.sync;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.elvotia.app.PSApplication;
import com.elvotia.app.PSSettings;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.util.NetworkUtil;
import com.elvotia.app.util.StringUtil;

import java.util.Date;
import java.util.regex.Pattern;

public class PSFileSyncUtil {

    private static PSPageJsonSerializer pageJsonSerializer = new PSPageJsonSerializer();
    private static PSDocumentJsonSerializer documentJsonSerializer = new PSDocumentJsonSerializer();
    private static DateLongFormatTypeAdapter dateLongFormatTypeAdapter = new DateLongFormatTypeAdapter();

    /**
     * Each pattern needs the prefix, then exactly ten digits starting with 1, then the extension.
     * For example, prefix plus "1234567890.json" matches, while "0234567890" or nine digits do
     * not. That is ids 1000000000 to 1999999999.
     */
    public static Pattern folderFilenamePattern = Pattern.compile("^clearscan_sync_folder_[1]\\d{9}\\.json");
    public static Pattern docFilenamePattern = Pattern.compile("^clearscan_sync_doc_[1]\\d{9}\\.json");
    public static Pattern pageFilenamePattern = Pattern.compile("^clearscan_sync_page_[1]\\d{9}\\.json");
    public static Pattern imageFilenamePattern = Pattern.compile("^clearscan_sync_page_[1]\\d{9}\\.jpg");

    /**
     * Tries folder, document, page JSON, then JPG image; an empty name or no full-name match gives
     * NotAtAll.
     */
    public static PSSyncConstants.PSFileSyncType getPageFileSyncType(String filename) {
        if (!StringUtil.isEmpty(filename)) {
            if(folderFilenamePattern.matcher(filename).matches()) {
                return PSSyncConstants.PSFileSyncType.FolderJSONModel;
            }
            else if(docFilenamePattern.matcher(filename).matches()) {
                return PSSyncConstants.PSFileSyncType.DocumentJSONModel;
            }
            else if(pageFilenamePattern.matcher(filename).matches()) {
                return PSSyncConstants.PSFileSyncType.PageJSONModel;
            }
            else if(imageFilenamePattern.matcher(filename).matches()) {
                return PSSyncConstants.PSFileSyncType.PageResultJPGImage;
            }
        }
        return PSSyncConstants.PSFileSyncType.NotAtAll;
    }

    public static int getIdFromFilename(String filename) {
        try {
            // Strips every non-digit and parses what is left, so prefix plus "1234567890.json"
            // gives 1234567890. A name with no digits, too many digits, or null throws inside and
            // gives 0.
            return Integer.parseInt(filename.replaceAll("\\D+", ""));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Builds a new Gson on each call. The page and document serializers cover only writing, so
     * reading those types uses Gson's defaults, with Date still read through the millisecond
     * adapter.
     */
    public static Gson getGsonSerialization() {
        return new GsonBuilder()
                .registerTypeAdapter(Date.class, dateLongFormatTypeAdapter)
                .registerTypeAdapter(PSDocument.class, documentJsonSerializer)
                .registerTypeAdapter(PSPage.class, pageJsonSerializer)
                .create();
    }

    /**
     * Passing true skips every check. Otherwise, with the wifi-only setting on, any connection
     * status other than TYPE_MOBILE passes; with it off, the result is true.
     */
    public static boolean isMeetsSyncCriteria(boolean ignoreMobileNetwork) {
        boolean isValid = ignoreMobileNetwork;

        if (!isValid) {
            if (PSSettings.sharedInstance().autoSyncWifiOnly) {
                // check if internet connection available and
                // - if it's wifi, we're ok
                // - if it's mobile network, then don't sync
                NetworkUtil.ConnectionStatus connStatus = NetworkUtil.getConnectionType(PSApplication.getAppContext());
                isValid = (connStatus != NetworkUtil.ConnectionStatus.TYPE_MOBILE);
            } else {
                // ok
                isValid = true;
            }
        }

        return isValid;
    }
}
