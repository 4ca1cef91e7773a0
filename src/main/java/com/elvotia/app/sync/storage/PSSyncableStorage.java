/*
 * Defines what sync code needs from one storage side: setup, account and quota details, metadata
 * lists with etags for pages, documents and folders, reading models and page images, and writing
 * or deleting them by numeric id. Folders travel as PSDocument objects.
 */
package com.elvotia.app.sync.storage;

import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.sync.PSSyncAccount;
import com.elvotia.app.sync.metadata.PSDocumentMetaData;
import com.elvotia.app.sync.metadata.PSPageMetaData;

import java.io.InputStream;
import java.util.List;

public interface PSSyncableStorage {

    /**
     * Quota and available space as plain longs; the local file implementation never returns one,
     * because its getStorageInfo throws.
     */
    public class PSStorageInfo {
        public long storageQuota;
        public long storageAvailable;
    }

    /**
     * The local file implementation returns true when any directory had to be created.
     */
    public boolean init() throws Exception;

    public PSSyncAccount getSyncAccount() throws Exception;

    public PSStorageInfo getStorageInfo() throws Exception;

    List<PSPageMetaData> getPageMetadataList() throws Exception;
    List<PSDocumentMetaData> getDocumentMetadataList() throws Exception;
    List<PSDocumentMetaData> getFolderMetadataList() throws Exception;

    public PSPage getPage(int pageID) throws Exception;
    public PSDocument getFolder(int folderId) throws Exception;
    public PSDocument getDocument(int documentId) throws Exception;

    public InputStream getPageImageInputStream(int pageID) throws Exception;

    public void copyFolder(PSDocument folder) throws Exception;
    public void copyDocument(PSDocument document) throws Exception;

    public void copyPage(PSPage page) throws Exception;
    public void copyPageImage(int pageId, InputStream pageImageInputStream) throws Exception;

    public void deleteFolder(int folderId) throws Exception;
    public void deleteDocument(int documentId) throws Exception;
    public void deletePage(int pageId) throws Exception;
}
