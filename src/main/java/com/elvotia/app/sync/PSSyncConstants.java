/*
 * Holds the file-name prefixes and extensions for sync files, and the kinds that
 * getPageFileSyncType sorts names into.
 */
package com.elvotia.app.sync;

public class PSSyncConstants {
    /**
     * Image and page JSON names share one prefix; only the extension tells them apart.
     */
    public static final String IMAGE_FILENAME_PREFIX = "clearscan_sync_page_";
    public static final String IMAGE_FILENAME_EXT = "jpg";
    public static final String PAGE_FILENAME_PREFIX = "clearscan_sync_page_";
    public static final String DOC_FILENAME_PREFIX = "clearscan_sync_doc_";
    public static final String FOLDER_FILENAME_PREFIX = "clearscan_sync_folder_";
    public static final String JSON_FILENAME_EXT = "json";

    public enum PSFileSyncType {
        FolderJSONModel,
        DocumentJSONModel,
        PageJSONModel,
        PageResultJPGImage,
        NotAtAll
    }
}
