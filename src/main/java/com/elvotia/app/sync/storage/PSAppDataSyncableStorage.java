/*
 * Presents the app's local database and page image files as a PSSyncableStorage. It reads folders,
 * documents and pages for comparison, and writes downloaded models and images back. It also keeps
 * per-document and per-page sync status rows and trashes items on request. Lookups go through
 * getFolder, getDocument and getPage, which filter by directory flag and, for folders and pages,
 * by normal status; the metadata, image and delete methods build on them. Image etags are cached
 * as JSON in a file for each page and recomputed from the image when absent.
 */
package com.elvotia.app.sync.storage;

import android.graphics.Bitmap;
import android.net.Uri;

import com.google.gson.Gson;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSPersistenceService;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.model.PSSyncStatusDocument;
import com.elvotia.app.model.PSSyncStatusPage;
import com.elvotia.app.sync.EtagUtil;
import com.elvotia.app.sync.PSFileSyncUtil;
import com.elvotia.app.sync.PSSyncAccount;
import com.elvotia.app.sync.PSSyncPreference;
import com.elvotia.app.sync.metadata.PSDocumentMetaData;
import com.elvotia.app.sync.metadata.PSPageMetaData;
import com.elvotia.app.util.FileUtil;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.PSImageUtil;
import com.elvotia.app.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class PSAppDataSyncableStorage implements PSSyncableStorage {
    
    /**
     * Every database call goes through this storage's dbService().
     */
    private PSStorage storage;

    /**
     * Fixed when the instance is built and passed to every delete below, so all items trashed
     * through one instance share this date.
     */
    private Date syncDate = new Date();
    
    public PSAppDataSyncableStorage(PSStorage storage) {
        this.storage = storage;
    }
    
    @Override
    public boolean init() throws Exception {
        // Performs no setup; the result is always false.
        return false;
    }

    /**
     * Returns null whenever getFolder rejects the id: the row is missing, is not a directory, or
     * is not in normal status.
     */
    public PSDocumentMetaData getFolderMetadata(int folderId) throws Exception{
        PSDocument folder = getFolder(folderId);
        if (folder == null) {
            return null;
        }

        PSDocumentMetaData metaData = new PSDocumentMetaData();
        metaData.documentId = folder.documentID;
        metaData.etagModel = EtagUtil.getEtagDocument(folder);
        return metaData;
    }

    /**
     * Returns null only for a missing row or a directory. getDocument checks no status, so
     * documents in any status still get metadata.
     */
    public PSDocumentMetaData getDocumentMetadata(int documentId) throws Exception{
        PSDocument document = getDocument(documentId);
        if (document == null) {
            return null;
        }

        PSDocumentMetaData metaData = new PSDocumentMetaData();
        metaData.documentId = document.documentID;
        metaData.etagModel = EtagUtil.getEtagDocument(document);
        return metaData;
    }

    /**
     * etagImage is null when the result image is missing or its etag file can't be read.
     */
    public PSPageMetaData getPageMetadata(int pageId) throws Exception{
        // Returns null when getPage rejects the id. Reading etagImage may also create or rewrite
        // the page's etag file.
        PSPage page = getPage(pageId);
        if (page == null) {
            return null;
        }

        PSPageMetaData metaData = new PSPageMetaData();
        metaData.pageId = page.pageID;
        metaData.etagModel = EtagUtil.getEtagPage(page);
        metaData.etagImage = getEtagPageImage(page);
        return metaData;
    }

    /**
     * JSON shape of each page's etag file: a single etag string.
     */
    public class EtagImage{
        public String etag;

        private EtagImage() {}
    }

    /**
     * Does nothing for a missing page or a page not in normal status. Write errors are only
     * printed, so callers cannot tell whether the file was updated.
     */
    public void setEtagPageImage(int pageId, String etag) {
        PSPage page = getPage(pageId);
        if (page == null) return;
        File etagFile = page.absoluteEtagFilePath();
        FileOutputStream fileOutputStream = null;
        try {
            EtagImage etagImage = new EtagImage();
            etagImage.etag = etag;
            String serialization = PSFileSyncUtil.getGsonSerialization().toJson(etagImage);
            fileOutputStream = new FileOutputStream(etagFile);
            fileOutputStream.write(serialization.getBytes());
        }catch (Exception ex) {
            ex.printStackTrace();
        }finally {
            // The stream stays null if opening the file failed; the finally block still runs.
            IOUtils.closeQuietly(fileOutputStream);
        }
    }

    // Returns null when the image is missing or the etag file can't be read.
    private String getEtagPageImage(PSPage page) {
        // Without the result image there is no etag, even if an etag file is left over.
        File resultFile = page.absoluteResultImagePath();
        if (!resultFile.exists()) {
            return null;
        }

        File etagFile = page.absoluteEtagFilePath();
        String etag = null;
        // With no etag file (a new or newly edited image), the etag is computed from the image below.
        if (etagFile.exists()) {
            InputStreamReader inputStreamReader = null;
            Gson gson = null;
            // Failing to open the etag file returns null at once instead of recomputing the etag
            // from the image.
            try {
                gson = PSFileSyncUtil.getGsonSerialization();
                inputStreamReader = new InputStreamReader(new FileInputStream(etagFile));
            } catch (Exception ex) {
                ex.printStackTrace();
                IOUtils.closeQuietly(inputStreamReader);
                return null;
            }

            // A parse failure also returns null rather than recomputing, so a corrupt etag file
            // keeps yielding null until setEtagPageImage rewrites it. An empty file makes fromJson
            // return null, and reading .etag then throws, giving null as well.
            try {
                etag = gson.fromJson(inputStreamReader, EtagImage.class).etag;
                IOUtils.closeQuietly(inputStreamReader);
            } catch (Exception ex) {
                ex.printStackTrace();
                IOUtils.closeQuietly(inputStreamReader);
                return null;
            }
        }

            // A missing or empty stored etag is computed from the image and written back. If
            // computing throws, the empty value is returned.
            if (StringUtil.isEmpty(etag)) {
                FileOutputStream fileOutputStream = null;
                try {
                    etag = EtagUtil.getEtagFile(resultFile);
                    EtagImage etagImage = new EtagImage();
                    etagImage.etag = etag;
                    String serialization = PSFileSyncUtil.getGsonSerialization().toJson(etagImage);
                    // If only this write fails, the computed etag is still returned and is
                    // computed again on the next call.
                    fileOutputStream = new FileOutputStream(etagFile);
                    fileOutputStream.write(serialization.getBytes());
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    IOUtils.closeQuietly(fileOutputStream);
                }
            }
        return etag;
    }

    /**
     * Direct row lookup with no status filtering; it gives null when no row exists, and the store
     * method relies on that.
     */
    public PSSyncStatusDocument getSyncStatusDocument(int documentId) {
        return storage.dbService().selectPSSyncStatusDocument(documentId);
    }

    /**
     * Upsert keyed by documentId: the row is updated when one exists and inserted otherwise. The
     * result is whatever the chosen database call returns.
     */
    public boolean storeSyncStatusDocument(PSSyncStatusDocument syncStatusDocument) throws PSException {
        PSSyncStatusDocument old = getSyncStatusDocument(syncStatusDocument.documentId);
        boolean result;
        if (old != null) {
            result = storage.dbService().updatePSSyncStatusDocument(syncStatusDocument);
        }else {
            result = storage.dbService().insertPSSyncStatusDocument(syncStatusDocument);
        }
        return result;
    }

    public boolean deleteSyncStatusDocument(int documentId) throws PSException {
        return storage.dbService().deletePSSyncStatusDocument(documentId);
    }

    public boolean deleteAllSyncStatus() throws PSException {
        return storage.dbService().deleteAllPSSyncStatus();
    }

    public PSSyncStatusPage getSyncStatusPage(int pageId) {
        return storage.dbService().selectPSSyncStatusPage(pageId);
    }

    /**
     * Same upsert as for documents, keyed by pageId.
     */
    public boolean storeSyncStatusPage(PSSyncStatusPage syncStatusPage) throws PSException {
        PSSyncStatusPage old = getSyncStatusPage(syncStatusPage.pageId);
        boolean result;
        if (old != null) {
            result = storage.dbService().updatePSSyncStatusPage(syncStatusPage);
        }else {
            result = storage.dbService().insertPSSyncStatusPage(syncStatusPage);
        }
        return result;
    }

    public boolean deleteSyncStatusPage(int pageId) throws PSException {
        return storage.dbService().deletePSSyncStatusPage(pageId);
    }

    /**
     * Writes to the shared PSSyncPreference instance and saves it at once; getSyncAccount reads
     * back the same field.
     */
    public void setSyncAccount(PSSyncAccount syncAccount) {
        PSSyncPreference.sharedInstance().lastSyncAccount = syncAccount;
        PSSyncPreference.sharedInstance().save();
    }

    /**
     * Upsert by documentID that ignores status and directory flag; copyFolder and copyDocument set
     * isDirectory before calling it.
     */
    private void storeDocumentModel(PSDocument document) throws Exception {
        PSDocument oldSyncedRecord = storage.dbService().selectPSDocument(document.documentID);
        if (oldSyncedRecord != null) {
            storage.dbService().updatePSDocument(document);
        }else {
            storage.dbService().insertPSDocument(document);
        }
    }

    private void storePageModel(PSPage page) throws Exception {
        PSPage oldSyncedRecord = storage.dbService().selectPageByID(page.pageID);
        if (oldSyncedRecord != null) {
            // updatePSPage also dates the page's document now; a synced page leaves that date as it
            // was, so the document's own changes on either side still decide its sync.
            PSDocument document = storage.dbService().selectPSDocument(page.documentID);
            storage.dbService().updatePSPage(page, false);
            // When the page's document row is missing, nothing is restored.
            if (document != null) storage.dbService().updatePSDocumentDateModify(document.documentID, document.dateModify);
        }else {
            storage.dbService().insertPSPage(page);
        }
    }
    
    @Override
    public PSSyncAccount getSyncAccount() throws Exception {
        return PSSyncPreference.sharedInstance().lastSyncAccount;
    }
    
    @Override
    public PSStorageInfo getStorageInfo() throws Exception {
        // Always throws.
        throw new Exception("not supported yet");
    }
    
    ///////////////////////
    // Metadata Storage
    
    @Override
    public List<PSDocumentMetaData> getDocumentMetadataList() throws Exception {
        // The flag picks documents (true) or folders (false), matching getFolderMetadataList.
        return storage.dbService().selectDocumentMetaDataList(true);
    }
    
    @Override
    public List<PSDocumentMetaData> getFolderMetadataList() throws Exception {
        return storage.dbService().selectDocumentMetaDataList(false);
    }
    
    @Override
    public List<PSPageMetaData> getPageMetadataList() throws  Exception {
        return storage.dbService().selectPageMetaDataList();
    }

    @Override
    public PSDocument getFolder(int folderId) throws  Exception {
        // Rejects missing rows and non-directories first, then anything whose status is not
        // normal.
        PSDocument folder = storage.dbService().selectPSDocument(folderId);
        if (folder == null || !folder.isDirectory) {
            return null;
        }

        if (folder.status != PSGlobal.PSItemStatus.kStatusNormal) {
            return null;
        }

        return folder;
    }
    
    @Override
    public PSDocument getDocument(int documentId) throws Exception {
        // Unlike getFolder and getPage, status is not checked here.
        PSDocument document = storage.dbService().selectPSDocument(documentId);
        if (document == null || document.isDirectory) {
            return null;
        }
        return document;
    }
    
    @Override
    public PSPage getPage(int pageId) {
        PSPage page = storage.dbService().selectPageByID(pageId);
        if (page == null) {
            return null;
        }


        // Pages in any status other than normal are treated as absent.
        if (page.status != PSGlobal.PSItemStatus.kStatusNormal) {
            return null;
        }

        return page;
    }
    
    @Override
    public InputStream getPageImageInputStream(int pageId) throws Exception {
        // The page must pass getPage; otherwise page is null and the next line throws a
        // NullPointerException. The caller must close the returned stream.
        PSPage page = getPage(pageId);
        File imageFile = page.absoluteResultImagePath();
        return new FileInputStream(imageFile);
    }
    
    ///////////////////////
    // Download document
    
    // Folder
    @Override
    public void copyFolder(PSDocument folder) throws Exception {
        // Mutates the caller's object so that the stored row is found by getFolder later.
        folder.isDirectory = true;
        storeDocumentModel(folder);
    }
    
    // Document
    @Override
    public void copyDocument(PSDocument document) throws Exception {
        // Forces the document flag, so the row is found by getDocument rather than getFolder.
        document.isDirectory = false;
        storeDocumentModel(document);
    }
    
    // Page model
    @Override
    public void copyPage(PSPage page) throws Exception {
        storePageModel(page);
    }
    
    // Image; failures are thrown after releasing streams and bitmaps
    @Override
    public void copyPageImage(int pageId, InputStream inputStream) throws Exception {
        // For a missing page or a page not in normal status this returns without reading or
        // closing inputStream, so the caller still owns it.
        PSPage page = getPage(pageId);
        if (page == null) return;
        // The result of mkdirs is ignored; a failure shows up when the output stream is opened
        // below.
        File pageFolder = new File(FileUtil.pathForDocumentFolder(), page.storagePath);
        if (!pageFolder.exists()) {
            pageFolder.mkdirs();
        }

        FileOutputStream fileOutputStream = null;
        Bitmap decodedBitmap = null;
        Bitmap bitmap480 = null;
        try {
            fileOutputStream = new FileOutputStream(page.absoluteResultImagePath());
            IOUtils.copy(inputStream, fileOutputStream);
            // The output is closed before decoding so that the whole image is on disk when
            // decodeBitmapFile reads it back.
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(fileOutputStream);

            // Decodes at 480, scales to a 480 thumbnail and writes it as JPEG at quality 70 to the
            // thumbnail path.
            decodedBitmap = PSImageUtil.decodeBitmapFile(page.absoluteResultImagePath().getAbsolutePath(), 480);
            bitmap480 = PSImageUtil.thumbnailImage(decodedBitmap, 480);
            // The variable is reassigned after the first stream is closed, so finally now closes
            // the thumbnail stream; closing an already closed stream again is harmless.
            fileOutputStream = new FileOutputStream(page.absoluteThumbnailImagePath());
            bitmap480.compress(Bitmap.CompressFormat.JPEG, 70, fileOutputStream);

            PSImageUtil.safeRecycledBitmap(decodedBitmap);
            PSImageUtil.safeRecycledBitmap(bitmap480);
            IOUtils.closeQuietly(fileOutputStream);
            PSGlobal.removeCache(Uri.parse("file://" + page.absoluteThumbnailImagePath().getAbsolutePath()));
            PSGlobal.removeCache(Uri.parse("file://" + page.absoluteResultImagePath().getAbsolutePath()));
        } catch (Throwable e) {
            // On success both bitmaps were already recycled above, so this runs only on failure.
            // The Throwable is then rethrown unchanged.
            if (decodedBitmap != null) {
                PSImageUtil.safeRecycledBitmap(decodedBitmap);
                PSImageUtil.safeRecycledBitmap(bitmap480);
            }
            throw e;
        } finally {
            // Runs on every path past the page check, including success, where the streams were
            // already closed.
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(fileOutputStream);
        }
    }

    ///////////////////////
    // Remove item
    @Override
    public void deleteFolder(int folderId) throws Exception {
        // getFolder may return null here, and that value is passed on unchanged. The trash date is
        // the shared syncDate.
        PSPersistenceService.sharedInstance().recursiveTrashDocumentOrFolder(getFolder(folderId), syncDate);
    }

    @Override
    public void deleteDocument(int documentId) throws Exception {
        // getDocument does not filter by status, so a document in any status is passed to the
        // trash call.
        PSPersistenceService.sharedInstance().recursiveTrashDocumentOrFolder(getDocument(documentId), syncDate);
    }

    @Override
    public void deletePage(int pageId) throws Exception {
        // getPage returns null for a page that is missing or not in normal status, and that null
        // is passed on unchanged.
        PSPersistenceService.sharedInstance().trashPage(getPage(pageId), syncDate);
    }

}
