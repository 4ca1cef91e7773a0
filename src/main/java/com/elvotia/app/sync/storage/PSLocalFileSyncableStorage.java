/*
 * Stores sync data as plain files. Page, document and folder models are serialized to JSON with
 * the shared Gson setup into a data directory, and page images go as JPEG files into an image
 * directory. Each file is named by a fixed prefix, its kind and its numeric id. init must run
 * first, because it sets the two directory fields that every other method builds its paths from.
 * The metadata list methods scan those directories, parse ids back out of the filenames, reload
 * each model through the get methods and attach etags, so each stored item can be compared by its
 * etag. Copy methods overwrite files, and delete methods remove them without checking whether a
 * file existed.
 */
package com.elvotia.app.sync.storage;

import com.google.gson.Gson;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.sync.EtagUtil;
import com.elvotia.app.sync.PSFileSyncUtil;
import com.elvotia.app.sync.PSSyncAccount;
import com.elvotia.app.sync.PSSyncConstants;
import com.elvotia.app.sync.metadata.PSDocumentMetaData;
import com.elvotia.app.sync.metadata.PSPageMetaData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class PSLocalFileSyncableStorage implements PSSyncableStorage {

    /**
     * Subdirectory names under dir: PAGES_DIR holds the JPEG page images and DATA_DIR holds all
     * JSON model files.
     */
    private static final String PAGES_DIR = "image";
    private static final String DATA_DIR = "data";

    /**
     * Root directory given by the caller; dataDir and imageDir stay null until init sets them, so
     * every other method relies on init having run first.
     */
    private File dir;
    private File dataDir;
    private File imageDir;

    /**
     * Prefix for log lines; its trailing space separates it from the method name appended after
     * it.
     */
    private String LOGGING_TAG="PSLocalFileSyncableStorage ";

    public PSLocalFileSyncableStorage(File dir) {
        this.dir = dir;
    }

    /*
        Initialize local file storage. Recreate directory if necessary.
        Returns true if any directory had to be created.
     */
    @Override
    public boolean init() throws Exception {

        // Set when any of the three directories is created, so a fresh or wiped storage returns
        // true and a second call on the same storage returns false.
        boolean isDirCreated = false;

        if (dir.exists() == false){
            dir.mkdirs();
            isDirCreated = true;
        }

        // mkdirs reports failure only through its ignored return value, so existence is checked
        // again and a still-missing directory becomes an IOException.
        if (dir.exists() == false)
            throw new IOException();

        // The same create-then-recheck step is repeated for the data and image subdirectories;
        // either one failing aborts init before the next is touched.
        dataDir = new File(dir, DATA_DIR);
        if (dataDir.exists() == false){
            dataDir.mkdirs();
            isDirCreated = true;
        }

        if (dataDir.exists() == false)
            throw new IOException();

        imageDir = new File(dir, PAGES_DIR);
        if (imageDir.exists() == false) {
            imageDir.mkdirs();
            isDirCreated = true;
        }

        if (imageDir.exists() == false)
            throw new IOException();

        return isDirCreated;
    }

    /**
     * Page 7 maps to data/clearscan_sync_page_7.json; its image uses the same stem with .jpg under
     * image, and the two differ only by directory and extension.
     */
    private File getPageModelFile(int pageId){
        return new File(dataDir, "clearscan_sync_" + "page_" + pageId + ".json");
    }

    private File getDocumentModelFile(int documentId){
        return new File(dataDir, "clearscan_sync_" + "doc_" + documentId + ".json");
    }

    /**
     * Folder models share the data directory with pages and documents and differ only by the
     * folder_ part of the name.
     */
    private File getFolderModelFile(int folderId){
        return new File(dataDir, "clearscan_sync_" + "folder_" + folderId + ".json");
    }

    private File getPageImageFile(int pageId){
        return new File(imageDir, "clearscan_sync_" + "page_" + pageId + ".jpg");
    }

    private void storePageModel(PSPage item) throws Exception {
        File pageModelFile = getPageModelFile(item.pageID);

        FileOutputStream fos = null;
        try {
            // getBytes encodes with the platform default charset, the same one the
            // InputStreamReader in getPage decodes with, so a model round-trips on the same
            // platform.
            String jsonString = PSFileSyncUtil.getGsonSerialization().toJson(item);
            fos = new FileOutputStream(pageModelFile);
            fos.write(jsonString.getBytes());
        } catch (Throwable e) {
            // a failed write reaches the caller, so the model is not taken as stored
            throw e;
        } finally {
            IOUtils.closeQuietly(fos);
        }
    }

    private void storeDocumentModel(PSDocument item) throws Exception {
        File documentModelFile = getDocumentModelFile(item.documentID);

        FileOutputStream fos = null;
        try {
            String jsonString = PSFileSyncUtil.getGsonSerialization().toJson(item);
            fos = new FileOutputStream(documentModelFile);
            fos.write(jsonString.getBytes());
        } catch (Throwable e) {
            // a failed write reaches the caller, so the model is not taken as stored
            throw e;
        } finally {
            IOUtils.closeQuietly(fos);
        }
    }

    private void storeFolderModel(PSDocument item) throws Exception {
        // Folders are PSDocument objects, so the file is keyed by documentID.
        File folderModelFile = getFolderModelFile(item.documentID);

        FileOutputStream fos = null;
        try {
            String jsonString = PSFileSyncUtil.getGsonSerialization().toJson(item);
            fos = new FileOutputStream(folderModelFile);
            fos.write(jsonString.getBytes());
        } catch (Throwable e) {
            // a failed write reaches the caller, so the model is not taken as stored
            throw e;
        } finally {
            IOUtils.closeQuietly(fos);
        }
    }

    @Override
    public PSSyncAccount getSyncAccount() throws Exception {
        // A fixed account for local file sync; no account lookup or credentials are involved.
        PSSyncAccount syncAccount = new PSSyncAccount();
        syncAccount.syncCloudType = PSSyncAccount.SyncCloudType.LocalFile;
        syncAccount.accountId = "test";
        syncAccount.accountDisplayName = "test";
        return syncAccount;
    }

    @Override
    public PSStorageInfo getStorageInfo() throws Exception {
        // Callers must expect this exception, since this storage reports no quota.
        throw new Exception("not supported yet");
    }

    @Override
    public List<PSPageMetaData> getPageMetadataList() throws Exception
    {
        PSGlobal.PSLog(LOGGING_TAG + "getPageMetadataList");

        ArrayList<PSPageMetaData> metadataList = new ArrayList<PSPageMetaData>();

        // First pass: one entry for each page JSON model, with its etag computed from the page
        // reloaded through getPage.
        for(File file : dataDir.listFiles()) {
            if (file.isFile()) {
                String filename = file.getName();
                PSSyncConstants.PSFileSyncType fileSyncType = PSFileSyncUtil.getPageFileSyncType(filename);
                if (fileSyncType == PSSyncConstants.PSFileSyncType.PageJSONModel) {

                    PSPageMetaData metaData = new PSPageMetaData();

                    int pageId = PSFileSyncUtil.getIdFromFilename(filename);
                    PSPage page = getPage(pageId);
                    String pageEtag = EtagUtil.getEtagPage(page);

                    metaData.pageId = pageId;

                    metaData.etagModel = pageEtag;

                    metadataList.add(metaData);
                }
            }
        }

        // Second pass: each page image either joins an existing entry or, when indexOf finds none,
        // becomes a new entry with only etagImage set. Matching goes through PSPageMetaData.equals
        // on a fresh object that carries only pageId. For example, with page_3.json and
        // page_3.jpg, and an equals that compares pageId, the image pass finds the page 3 entry
        // and adds etagImage to it. A page_5.jpg with no model adds a new entry.
        for(File file : imageDir.listFiles()) {
            if (file.isFile()) {
                String filename = file.getName();
                PSSyncConstants.PSFileSyncType fileSyncType = PSFileSyncUtil.getPageFileSyncType(filename);
                if (fileSyncType == PSSyncConstants.PSFileSyncType.PageResultJPGImage) {
                    PSPageMetaData metaData = new PSPageMetaData();
                    int pageId = PSFileSyncUtil.getIdFromFilename(filename);
                    metaData.pageId = pageId;
                    int metaDataIndex = metadataList.indexOf(metaData);
                    if (metaDataIndex >= 0) {
                        // The found entry replaces the fresh object, so the etag assignment below
                        // updates the element already in the list.
                        metaData = metadataList.get(metaDataIndex);
                    } else {
                        metadataList.add(metaData);
                    }
                    metaData.etagImage = EtagUtil.getEtagFile(file);
                }
            }
        }
        return metadataList;
    }

    @Override
    public List<PSDocumentMetaData> getDocumentMetadataList() throws Exception
    {
        PSGlobal.PSLog(LOGGING_TAG + "getDocumentMetadataList");
        ArrayList<PSDocumentMetaData> metadataList = new ArrayList<PSDocumentMetaData>();

        for(File file : dataDir.listFiles()) {
            if (file.isFile()) {
                String filename = file.getName();
                // Document filenames are classified with the same getPageFileSyncType call; only
                // those reported as DocumentJSONModel are listed.
                PSSyncConstants.PSFileSyncType fileSyncType = PSFileSyncUtil.getPageFileSyncType(filename);
                if (fileSyncType == PSSyncConstants.PSFileSyncType.DocumentJSONModel) {

                    PSDocumentMetaData psDocumentMetaData = new PSDocumentMetaData();

                    int documentId = PSFileSyncUtil.getIdFromFilename(filename);
                    psDocumentMetaData.documentId = documentId;

                    // The entry is added before its etag is set; the list holds the same object,
                    // so the later assignment still appears in the result.
                    metadataList.add(psDocumentMetaData);

                    PSDocument psDocument = getDocument(documentId);
                    String documentEtag = EtagUtil.getEtagDocument(psDocument);

                    psDocumentMetaData.etagModel = documentEtag;
                }
            }
        }
        return metadataList;
    }

    @Override
    public List<PSDocumentMetaData> getFolderMetadataList() throws Exception
    {
        PSGlobal.PSLog(LOGGING_TAG + "getFolderMetadataList");
        ArrayList<PSDocumentMetaData> metadataList = new ArrayList<PSDocumentMetaData>();

        for(File file : dataDir.listFiles()) {
            if (file.isFile()) {
                String filename = file.getName();
                PSSyncConstants.PSFileSyncType fileSyncType = PSFileSyncUtil.getPageFileSyncType(filename);
                if (fileSyncType == PSSyncConstants.PSFileSyncType.FolderJSONModel) {

                    PSDocumentMetaData psDocumentMetaData = new PSDocumentMetaData();

                    int folderId = PSFileSyncUtil.getIdFromFilename(filename);
                    // Folder ids go into documentId because folders reuse the document metadata
                    // type.
                    psDocumentMetaData.documentId = folderId;

                    metadataList.add(psDocumentMetaData);

                    PSDocument psDocument = getFolder(folderId);
                    String folderEtag = EtagUtil.getEtagDocument(psDocument);

                    psDocumentMetaData.etagModel = folderEtag;
                }
            }
        }
        return metadataList;
    }

    @Override
    public PSPage getPage(int pageID) throws Exception
    {
        PSGlobal.PSLog(LOGGING_TAG + "getPage - " + pageID);
        PSPage page = null;

        File pageModelFile = getPageModelFile(pageID);

        InputStreamReader reader = null;
        try{
            Gson gson = PSFileSyncUtil.getGsonSerialization();
            reader = new InputStreamReader(new FileInputStream(pageModelFile));
            // The reader is opened and parsed inside the try, so an absent file makes this method
            // return null instead of throwing.
            page = gson.fromJson(reader, PSPage.class);
        } catch (Throwable e) {
            // unreadable or missing model yields null
            page = null;
        } finally {
            IOUtils.closeQuietly(reader);
        }
        return page;
    }

    @Override
    public PSDocument getFolder(int folderId) throws Exception{
        PSGlobal.PSLog(LOGGING_TAG + "getFolder - " + folderId);
        PSDocument folder = null;

        File folderModelFile = getFolderModelFile(folderId);

        InputStreamReader reader = null;
        try{
            Gson gson = PSFileSyncUtil.getGsonSerialization();
            reader = new InputStreamReader(new FileInputStream(folderModelFile));
            // Read the same way as pages and documents, with the same Gson setup the store methods
            // write with.
            folder = gson.fromJson(reader, PSDocument.class);
        } catch (Throwable e) {
            // unreadable or missing model yields null
            folder = null;
        } finally {
            IOUtils.closeQuietly(reader);
        }
        return folder;
    }

    @Override
    public PSDocument getDocument(int documentId) throws Exception
    {
        PSGlobal.PSLog(LOGGING_TAG + "getDocument - " + documentId);
        PSDocument document = null;

        File documentModelFile = getDocumentModelFile(documentId);

        InputStreamReader reader = null;
        try{
            Gson gson = PSFileSyncUtil.getGsonSerialization();
            reader = new InputStreamReader(new FileInputStream(documentModelFile));
            document = gson.fromJson(reader, PSDocument.class);
        } catch (Throwable e) {
            // unreadable or missing model yields null
            document = null;
        } finally {
            IOUtils.closeQuietly(reader);
        }
        return document;
    }

    @Override
    public InputStream getPageImageInputStream(int pageID) throws Exception
    {
        PSGlobal.PSLog(LOGGING_TAG + "getPageImageInputStream - " + pageID);

        File pageImageFile = getPageImageFile(pageID);
        // FileInputStream throws FileNotFoundException when no image is stored for the id; the
        // caller owns the returned stream and must close it.
        return new FileInputStream(pageImageFile);
    }

    @Override
    public void copyFolder(PSDocument folder) throws Exception {
        PSGlobal.PSLog(LOGGING_TAG + "copyFolder - " + folder.documentID);
        // Writes the folder model to its file, overwriting any folder model already stored under
        // the same id.
        storeFolderModel(folder);
    }

    @Override
    public void copyDocument(PSDocument document) throws Exception {
        PSGlobal.PSLog(LOGGING_TAG + "copyDocument - " + document.documentID);
        storeDocumentModel(document);
    }

    @Override
    public void copyPage(PSPage page) throws Exception {
        PSGlobal.PSLog(LOGGING_TAG + "copyPage - " + page.pageID);
        // Stores only the JSON model; the page image is written separately through copyPageImage.
        storePageModel(page);
    }

    @Override
    public void copyPageImage(int pageId, InputStream pageImageInputStream) throws Exception {
        PSGlobal.PSLog(LOGGING_TAG + "copyPageImage - " + pageId);

        FileOutputStream fos = null;
        try {
            // Opening truncates any existing image, so a copy that fails partway leaves a partial
            // file; the failure reaches the caller, which then records no sync status for it.
            fos = new FileOutputStream(getPageImageFile(pageId));
            // IOUtils.copy reads the input until end of stream and writes everything it reads into
            // the image file.
            IOUtils.copy(pageImageInputStream, fos);
        } catch (Throwable e) {
            throw e;
        } finally {
            // The caller's stream is closed here on success and on failure, so it cannot be reused
            // after this call.
            IOUtils.closeQuietly(pageImageInputStream);
            IOUtils.closeQuietly(fos);
        }
    }

    @Override
    public void deleteFolder(int folderId) throws Exception {
        PSGlobal.PSLog(LOGGING_TAG + "deleteFolder - " + folderId);
        File folderModelFile = getFolderModelFile(folderId);
        // The boolean result of delete is ignored, so deleting an id with no stored folder does
        // nothing and reports nothing.
        folderModelFile.delete();
    }

    @Override
    public void deleteDocument(int documentId) throws Exception {
        PSGlobal.PSLog(LOGGING_TAG + "deleteDocument - " + documentId);
        File documentModelFile = getDocumentModelFile(documentId);
        documentModelFile.delete();
    }

    @Override
    public void deletePage(int pageId) throws Exception {
        PSGlobal.PSLog(LOGGING_TAG + "deletePage - " + pageId);
        File pageModelFile = getPageModelFile(pageId);
        // Both the page model and the page image are removed, and either may be absent without an
        // error.
        pageModelFile.delete();
        File pageImageFile = getPageImageFile(pageId);
        pageImageFile.delete();
    }
}
