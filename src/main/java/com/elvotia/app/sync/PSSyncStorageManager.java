/*
 * Runs a two-way sync of pages, documents and folders between a local app-data store and a remote
 * store, and records each run in a sync history row. sync() loads the metadata lists of both
 * sides, builds the union of ids for each kind, and runs every id once through syncPage or
 * syncDocument in estimation mode, which only sorts ids into SyncResult buckets. If every id lands
 * in nothingTodo, the run ends at once. Otherwise the ids are replayed in execution mode: first
 * the no-op and status-only buckets, then the copy, conflict and delete buckets, with pages before
 * documents before folders. Each per-id decision compares presence on each side with the etags
 * stored in the last sync status, and every copy writes a fresh status so that the next run sees
 * the item as unchanged.
 */
package com.elvotia.app.sync;

import com.elvotia.app.PSApplication;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.backend.DBService;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.model.PSSyncHistory;
import com.elvotia.app.model.PSSyncStatusDocument;
import com.elvotia.app.model.PSSyncStatusPage;
import com.elvotia.app.sync.exception.PSSyncCriteriaException;
import com.elvotia.app.sync.metadata.PSDocumentMetaData;
import com.elvotia.app.sync.metadata.PSPageMetaData;
import com.elvotia.app.sync.storage.PSAppDataSyncableStorage;
import com.elvotia.app.sync.storage.PSSyncableStorage;
import com.elvotia.app.util.NetworkUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * An instance holds the state of one run in fields: metadata lists, id unions, estimation results,
 * progress and the cancel flag. The helper methods read these fields rather than taking them as
 * parameters, so they only make sense while sync() is running. syncCancel is only ever set to
 * true, so after a cancel any later sync on the same instance stops at its first cancel check.
 */
public class PSSyncStorageManager {

    /**
     * Prefix put on every log line written through PSGlobal.PSLog, so the log output of this class
     * can be filtered.
     */
    private String LOGGING_TAG = "PSSync-PSSyncStorageManager:";

    /**
     * Stored in syncHistory.syncStatus. It is set to UNDEFINED when the history row is created,
     * and it is replaced when the run ends through the cancel, failure or success helper.
     */
    public enum PSSyncStatus {
        STATUS_SYNC_SUCCESS,
        STATUS_SYNC_FAILED,
        STATUS_SYNC_CANCEL,
        STATUS_SYNC_UNDEFINED
    }

    /**
     * Buckets of ids, one per action, filled only during the estimation pass. The per-kind
     * decision tables cover all eight presence combinations, so each id of a kind's union lands in
     * exactly one bucket of that kind's result. This is why the sizes of all buckets add up to
     * totalProgress.
     */
    public class SyncResult<T> {
        public List<T>  copyToLocal;
        public List<T>  copyToRemote;
        public List<T>  deleteFromLocal;
        public List<T>  deleteFromRemote;
        public List<T>  resolveConflict;
        /**
         * Ids whose only work is writing or deleting a status record: case 5 with equal etags, and
         * case 6. They run in the first phase together with nothingTodo.
         */
        public List<T>  updateSyncStatus;
        /**
         * Ids absent everywhere with no status, or unchanged on both sides since the last sync
         * (case 7.1). sync() compares the total of the three nothingTodo sizes with totalProgress
         * to decide whether the run can end early.
         */
        public List<T>  nothingTodo;

        SyncResult() {
            this.copyToLocal = new ArrayList<>();
            this.copyToRemote = new ArrayList<>();
            this.deleteFromLocal = new ArrayList<>();
            this.deleteFromRemote = new ArrayList<>();
            this.resolveConflict = new ArrayList<>();
            this.updateSyncStatus = new ArrayList<>();
            this.nothingTodo = new ArrayList<>();
        }
    }

    /**
     * The union of page ids from the local and remote page metadata lists, local order first, with
     * duplicates removed. Its size is part of totalProgress and of the history totals.
     */
    private List<Integer> syncPageIdList;
    private List<Integer> syncDocumentIdList;
    /**
     * Also read inside syncDocument, where it decides whether an id passed with isDocumentOrFolder
     * false is treated as a folder.
     */
    private List<Integer> syncFolderIdList;
    /**
     * The first-phase lists hold the nothingTodo ids followed by the updateSyncStatus ids. They
     * are executed before any copy or delete of the same kind.
     */
    private List<Integer> firstSyncPageIdList;
    private List<Integer> firstSyncDocumentIdList;
    private List<Integer> firstSyncFolderIdList;
    /**
     * The second-phase lists hold ids in this order: copyToRemote, copyToLocal, resolveConflict,
     * deleteFromRemote, deleteFromLocal. Execution follows that order.
     */
    private List<Integer> secondSyncPageIdList;
    private List<Integer> secondSyncDocumentIdList;
    private List<Integer> secondSyncFolderIdList;

    /**
     * The local side. It also keeps the sync account and the per-id sync status records (the
     * baseline etags) for both documents and pages.
     */
    private PSAppDataSyncableStorage appDataStorage;
    private PSSyncableStorage remoteStorage;


    /**
     * Fetched once per run. syncDocument and syncPage look ids up with indexOf on a probe that
     * carries only the id, so matching goes through the metadata class's equals.
     */
    private List<PSDocumentMetaData> appDataFolderMetaDataList;
    private List<PSDocumentMetaData> appDataDocumentMetaDataList;
    private List<PSPageMetaData> appDataPageMetaDataList;

    /**
     * Remote metadata entries are used straight from these lists. Local metadata, by contrast, is
     * read again from appDataStorage for each id.
     */
    private List<PSDocumentMetaData> remoteFolderMetaDataList;
    private List<PSDocumentMetaData> remoteDocumentMetaDataList;
    private List<PSPageMetaData> remotePageMetaDataList;

    /**
     * Set by cancelSync and checked by sync at fixed points. A copy or delete that has already
     * started finishes before the flag is seen.
     */
    private boolean syncCancel;

    private DBService dbService;
    /**
     * One history object per instance. Counters such as remoteDocAdd or localPageTrash are raised
     * in memory by the action branches and written out by the next updatePSSynHistory call made by
     * the end-of-run helpers.
     */
    private PSSyncHistory syncHistory;

    /**
     * Created again before each estimation pass, so the buckets of a previous run are never mixed
     * in.
     */
    private SyncResult<Integer> syncResultPageEstimation;
    private SyncResult<Integer> syncResultDocumentEstimation;
    private SyncResult<Integer> syncResultFolderEstimation;
    private PSSyncStorageManagerListener listener;
    /**
     * progress is reset to 0 and rises by one after each executed id. totalProgress is the sum of
     * the three union sizes; for example, 3 folders, 5 documents and 10 pages give 18.
     */
    private int progress, totalProgress;
    /**
     * Passed on each criteria check to PSFileSyncUtil.isMeetsSyncCriteria, which decides whether
     * execution may continue.
     */
    private boolean forceSync;

    /**
     * The database service comes from the default PSStorage, and the single history object used by
     * every run of this instance is created here.
     */
    public PSSyncStorageManager(PSAppDataSyncableStorage appDataStorage, PSSyncableStorage remoteStorage) {
        this.appDataStorage = appDataStorage;
        this.remoteStorage = remoteStorage;
        dbService = PSStorage.defaultStorage().dbService();
        syncHistory = new PSSyncHistory();
    }

    /**
     * Fills the account and connection fields, marks the status UNDEFINED and inserts the row. The
     * later helpers update this same object, so this insert has to come before them.
     */
    private void syncHistoryCreate(PSSyncAccount account) {
        syncHistory.syncCloudType = account.syncCloudType;
        syncHistory.accountId = account.accountId;
        syncHistory.dateCreated = new Date();
        syncHistory.connectionStatus = NetworkUtil.getConnectionType(PSApplication.getAppContext());
        syncHistory.syncStatus = PSSyncStatus.STATUS_SYNC_UNDEFINED;
        dbService.insertPSSynHistory(syncHistory);
    }

    /**
     * Stamps the start date only once estimation has found real work. Runs with nothing to do get
     * a creation date and an end date but no start date.
     */
    private void syncHistoryStart() {
        syncHistory.dateStart = new Date();
        dbService.updatePSSynHistory(syncHistory);
    }

    /**
     * The totals are the sizes of the id unions, not the number of items that actually change. An
     * unchanged page still counts in totalPage.
     */
    private void syncHistoryTotal(int totalFolders, int totalDocuments, int totalPages ) {
        syncHistory.totalDir = totalFolders;
        syncHistory.totalDoc = totalDocuments;
        syncHistory.totalPage = totalPages;
        dbService.updatePSSynHistory(syncHistory);
    }

    private void syncHistoryCancel() {
        syncHistory.dateEnd = new Date();
        syncHistory.syncStatus = PSSyncStatus.STATUS_SYNC_CANCEL;
        dbService.updatePSSynHistory(syncHistory);
    }

    /**
     * Stores the exception message, which can be null, together with the end date and the FAILED
     * status.
     */
    private void syncHistoryFailed(Exception e) {
        syncHistory.errorMessage = e.getMessage();
        syncHistory.dateEnd = new Date();
        syncHistory.syncStatus = PSSyncStatus.STATUS_SYNC_FAILED;
        dbService.updatePSSynHistory(syncHistory);
    }

    private void syncHistorySuccess() {
        syncHistory.dateEnd = new Date();
        syncHistory.syncStatus = PSSyncStatus.STATUS_SYNC_SUCCESS;
        dbService.updatePSSynHistory(syncHistory);
    }

    /**
     * The result depends on the forceSync flag that sync() stored for this run.
     */
    private boolean isMeetsSyncCriteria() {
        return PSFileSyncUtil.isMeetsSyncCriteria(forceSync);
    }

    /**
     * Thrown from inside the execution loops. It leaves sync() directly, without a history update
     * or listener callback, so the history row keeps whatever status it had.
     */
    private void checkToThrowSyncCriteriaException() throws PSSyncCriteriaException {
        if (!isMeetsSyncCriteria()) {
            throw new PSSyncCriteriaException();
        }
    }

    /**
     * Only raises the flag. The running sync notices it at its next checkpoint, which may come
     * after several more storage operations.
     */
    public void cancelSync() {
        this.syncCancel = true;
    }

    public boolean isSyncCanceled() {
        return this.syncCancel;
    }

    /**
     * sync() overwrites this field with its own listener argument, so a listener set here is
     * replaced when the next run starts.
     */
    public void setListener(PSSyncStorageManagerListener listener) {
        this.listener = listener;
    }

    /**
     * In one run the calls come in this order: onSyncStart, then either an early onSyncCancel,
     * onSyncFailed or onSyncSucceed(false), or onSyncProgressStart followed by
     * onSyncProgressUpdate calls and finally onSyncSucceed(true) or onSyncCancel.
     * onSyncSucceed(false) means nothing needed syncing.
     */
    public interface PSSyncStorageManagerListener {
        void onSyncStart();
        void onSyncCancel();
        void onSyncProgressStart(int totalProgress);
        void onSyncProgressUpdate(int progress, int totalProgress);
        void onSyncFailed(Exception e);
        void onSyncSucceed(boolean isSynced);
    }

    /**
     * Several errors are only printed: remote init, reading either account and reading the local
     * page list. A failed remote page list ends the run with onSyncFailed. Failures in the
     * document and folder list fetches, the rethrow from deleteAllSyncStatus and
     * PSSyncCriteriaException propagate to the caller.
     */
    public void sync(PSSyncStorageManagerListener listener, boolean forceSync) throws Exception {

        boolean isRemoteStorageInitNew = false;

        boolean isSameSyncAccount = false;

        this.listener = listener;
        this.forceSync = forceSync;

        // An exception thrown by the listener's own onSyncStart ends the run as failed before
        // either storage is touched.
        if (listener != null) {
            try {
                listener.onSyncStart();
            } catch (Exception e) {
                syncHistoryFailed(e);
                if (listener != null) {
                    listener.onSyncFailed(e);
                }
                return;
            }
        }

        try {
            // If init throws, the error is only printed and isRemoteStorageInitNew stays false, so
            // a failed init does not by itself clear the sync statuses.
            isRemoteStorageInitNew = remoteStorage.init();
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        PSSyncAccount remoteSyncAccount = null;

        try {
            // If this throws, remoteSyncAccount stays null, and the null is then compared, stored
            // and used for the history row.
            remoteSyncAccount = remoteStorage.getSyncAccount();
        } catch (Exception exp) {
            exp.printStackTrace();
        }


        try {
            // An exception during the comparison leaves isSameSyncAccount false, which makes the
            // code below treat the remote account as a new one.
            isSameSyncAccount = isSameSyncAccount(remoteSyncAccount, appDataStorage.getSyncAccount());
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        // The history row is created only after the remote account is known, because the account's
        // cloud type and id are copied into it.
        syncHistoryCreate(remoteSyncAccount);

        PSGlobal.PSLog(LOGGING_TAG + "isRemoteStorageInitNew:" + isRemoteStorageInitNew);
        PSGlobal.PSLog(LOGGING_TAG + "isSameSyncAccount:" + isSameSyncAccount);

        /* set a new sync account if not same */
        if (isSameSyncAccount == false) {
            // Replaces the stored account before the statuses are cleared. If clearing fails, the
            // catch below sets the account back to null.
            appDataStorage.setSyncAccount(remoteSyncAccount);
        }

        /* if not same sync account, reset change history, else if remote account has been reset, also reset change history */
        if (isRemoteStorageInitNew || isSameSyncAccount == false) {
            // The statuses are the baseline for cases 3, 4, 6 and 7. Once they are cleared, an
            // item present on both sides falls into case 5 (status write or conflict), and an item
            // on one side only is copied across instead of being deleted.
            PSGlobal.PSLog(LOGGING_TAG + "deleteAllSyncStatus");
            try {
                appDataStorage.deleteAllSyncStatus();
            } catch (Exception e) {
                e.printStackTrace();
                // the account is forgotten again, so the next run clears the statuses first
                appDataStorage.setSyncAccount(null);
                throw e;
            }
        }

        // First cancel checkpoint. Only the account and status reset have happened so far, and no
        // item has been touched.
        if (syncCancel) {
            syncHistoryCancel();
            if (listener != null) {
                listener.onSyncCancel();
            }
            return;
        }

        // A failed local fetch is only printed, and the field keeps its previous value, which is
        // null on a fresh instance. A failed remote fetch ends the run as a failure.
        try {
            appDataPageMetaDataList = appDataStorage.getPageMetadataList();
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        try {
            remotePageMetaDataList = remoteStorage.getPageMetadataList();
        } catch (Exception exp) {
            exp.printStackTrace();
            syncHistoryFailed(exp);
            if (listener != null) {
                listener.onSyncFailed(exp);
            }
            return;
        }

        if (syncCancel) {
            syncHistoryCancel();
            if (listener != null) {
                listener.onSyncCancel();
            }
            return;
        }

        // The page union has to be built after both page lists are loaded, since it iterates the
        // local list and then the remote one.
        syncPageIdList = getSyncPageIdList();
        try {
            appDataDocumentMetaDataList = appDataStorage.getDocumentMetadataList();
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        // Unlike the page fetch above, this remote fetch is not caught, so its exception leaves
        // sync() with no failure callback.
        remoteDocumentMetaDataList = remoteStorage.getDocumentMetadataList();

        if (syncCancel) {
            syncHistoryCancel();
            if (listener != null) {
                listener.onSyncCancel();
            }
            return;
        }

        syncDocumentIdList = getSyncDocumentIdList();

        appDataFolderMetaDataList = appDataStorage.getFolderMetadataList();
        remoteFolderMetaDataList = remoteStorage.getFolderMetadataList();

        if (syncCancel) {
            syncHistoryCancel();
            if (listener != null) {
                listener.onSyncCancel();
            }
            return;
        }

        syncFolderIdList = getSyncFolderIdList();

        progress = 0;
        // Example: 2 folders, 4 documents and 6 pages in the unions give totalProgress 12, and
        // onSyncProgressUpdate then reports values out of 12.
        totalProgress = syncFolderIdList.size() + syncDocumentIdList.size() + syncPageIdList.size();
        syncHistoryTotal(syncFolderIdList.size(), syncDocumentIdList.size(), syncPageIdList.size());

        syncResultPageEstimation = new SyncResult<>();
        syncResultDocumentEstimation = new SyncResult<>();
        syncResultFolderEstimation = new SyncResult<>();

        // Estimation pass: with isEstimation true, syncPage and syncDocument only read metadata
        // and status and add the id to one bucket, with no storage writes.
        for (int pageId: syncPageIdList) {
            syncPage(pageId, true);
        }

        // Documents are passed with isDocumentOrFolder true, so syncDocument searches the document
        // lists and calls the document variants of the storage methods.
        for (int documentId: syncDocumentIdList) {
            syncDocument(documentId, true, true);
        }

        // Folders are passed with false. syncDocument then needs the id to be in syncFolderIdList,
        // which holds for every id of this loop.
        for (int folderId: syncFolderIdList) {
            syncDocument(folderId, false, true);
        }

        // The run ends early only when every id is in nothingTodo. Example: of 12 ids, 11
        // nothingTodo and 1 updateSyncStatus make 11 ≠ 12, so execution runs just to write that
        // single status.
        if (syncResultPageEstimation.nothingTodo.size() + syncResultDocumentEstimation.nothingTodo.size() + syncResultFolderEstimation.nothingTodo.size() == totalProgress) {
            /* There is nothing to sync */
            syncHistorySuccess();
            if (listener != null) {
                listener.onSyncSucceed(false);
            }
            return;
        } else {
            syncHistoryStart();
        }

        if (listener != null) {
            listener.onSyncProgressStart(totalProgress);
        }

        // The lists are rebuilt for each run from the estimation buckets. Each id appears once in
        // either the first or the second list of its kind.
        firstSyncPageIdList = new ArrayList<>();
        secondSyncPageIdList = new ArrayList<>();
        firstSyncDocumentIdList = new ArrayList<>();
        secondSyncDocumentIdList = new ArrayList<>();
        firstSyncFolderIdList = new ArrayList<>();
        secondSyncFolderIdList = new ArrayList<>();

        // The first phase holds work that only touches status records or nothing, so it finishes
        // before any content is copied or deleted.
        firstSyncPageIdList.addAll(syncResultPageEstimation.nothingTodo);
        firstSyncPageIdList.addAll(syncResultPageEstimation.updateSyncStatus);

        // Copies run before conflicts, and conflicts before deletions, in the order the lists are
        // appended.
        secondSyncPageIdList.addAll(syncResultPageEstimation.copyToRemote);
        secondSyncPageIdList.addAll(syncResultPageEstimation.copyToLocal);
        secondSyncPageIdList.addAll(syncResultPageEstimation.resolveConflict);
        secondSyncPageIdList.addAll(syncResultPageEstimation.deleteFromRemote);
        secondSyncPageIdList.addAll(syncResultPageEstimation.deleteFromLocal);

        firstSyncDocumentIdList.addAll(syncResultDocumentEstimation.nothingTodo);
        firstSyncDocumentIdList.addAll(syncResultDocumentEstimation.updateSyncStatus);

        secondSyncDocumentIdList.addAll(syncResultDocumentEstimation.copyToRemote);
        secondSyncDocumentIdList.addAll(syncResultDocumentEstimation.copyToLocal);
        secondSyncDocumentIdList.addAll(syncResultDocumentEstimation.resolveConflict);
        secondSyncDocumentIdList.addAll(syncResultDocumentEstimation.deleteFromRemote);
        secondSyncDocumentIdList.addAll(syncResultDocumentEstimation.deleteFromLocal);

        firstSyncFolderIdList.addAll(syncResultFolderEstimation.nothingTodo);
        firstSyncFolderIdList.addAll(syncResultFolderEstimation.updateSyncStatus);

        secondSyncFolderIdList.addAll(syncResultFolderEstimation.copyToRemote);
        secondSyncFolderIdList.addAll(syncResultFolderEstimation.copyToLocal);
        secondSyncFolderIdList.addAll(syncResultFolderEstimation.resolveConflict);
        secondSyncFolderIdList.addAll(syncResultFolderEstimation.deleteFromRemote);
        secondSyncFolderIdList.addAll(syncResultFolderEstimation.deleteFromLocal);

        // Each execution loop raises progress after the item, breaks on cancel, then checks the
        // sync criteria, which throws if they no longer hold. Cancel is tested before the
        // criteria, so a cancel wins over a criteria failure.
        for (int pageId: firstSyncPageIdList) {
            syncPage(pageId, false);
            progress++;

            if (syncCancel) {
                break;
            }

            checkToThrowSyncCriteriaException();
        }

        // Reached after a break or after the loop ends. Either way, a raised flag ends the run as
        // cancelled before the documents are processed.
        if (syncCancel) {
            syncHistoryCancel();
            if (listener != null) {
                listener.onSyncCancel();
            }
            return;
        }

        for (int documentID: firstSyncDocumentIdList) {
            syncDocument(documentID, true, false);
            progress++;

            if (syncCancel) {
                break;
            }

            checkToThrowSyncCriteriaException();
        }

        if (syncCancel) {
            syncHistoryCancel();
            if (listener != null) {
                listener.onSyncCancel();
            }
            return;
        }

        for (int folderId: firstSyncFolderIdList) {
            syncDocument(folderId, false, false);
            progress++;

            if (syncCancel) {
                break;
            }

            checkToThrowSyncCriteriaException();
        }

        if (syncCancel) {
            syncHistoryCancel();
            if (listener != null) {
                listener.onSyncCancel();
            }
            return;
        }

        // The second phase re-runs syncPage without estimation. The decision is taken again from
        // the metadata loaded at the start, so it matches the bucket the estimation chose.
        for (int pageId: secondSyncPageIdList) {
            syncPage(pageId, false);
            progress++;

            if (syncCancel) {
                break;
            }

            checkToThrowSyncCriteriaException();
        }

        if (syncCancel) {
            syncHistoryCancel();
            if (listener != null) {
                listener.onSyncCancel();
            }
            return;
        }

        for (int documentId: secondSyncDocumentIdList) {
            syncDocument(documentId, true, false);
            progress++;

            if (syncCancel) {
                break;
            }

            checkToThrowSyncCriteriaException();
        }

        if (syncCancel) {
            syncHistoryCancel();
            if (listener != null) {
                listener.onSyncCancel();
            }

            return;
        }

        // Once this loop starts it runs to the end. Because every id of every kind was executed
        // exactly once, progress equals totalProgress after it.
        for (int folderId: secondSyncFolderIdList) {
            syncDocument(folderId, false, false);
            progress++;
        }

        // Final report. Here progress equals totalProgress, since each bucketed id was processed
        // once.
        callbackProgress();

        syncHistorySuccess();
        if (listener != null) {
            listener.onSyncSucceed(true);
        }
    }

    /**
     * Called at the start of each copy, remote delete or conflict, before the work, so the
     * reported value counts the items already finished. If the first lists hold 4 ids, the first
     * copy reports 4 of totalProgress.
     */
    private void callbackProgress() {
        PSGlobal.PSLog(LOGGING_TAG + "callbackProgress: " + progress + " total: " + totalProgress);

        if (listener != null) {
            listener.onSyncProgressUpdate(progress, totalProgress);
        }
    }

    /**
     * Accounts match when the cloud type is the same and the account ids are equal. A missing
     * stored account gives false, so a first sync is handled as an account change.
     */
    private boolean isSameSyncAccount(PSSyncAccount account1, PSSyncAccount account2) {
        if (account2 == null) {
            return false;
        }
        return account1.syncCloudType == account2.syncCloudType &&
                account1.accountId.equals(account2.accountId);
    }

    private void prepareAfterSync() {
    }

    /**
     * The decision for a document or folder id rests on three inputs: local metadata (if listed
     * locally), remote metadata (if listed remotely) and the stored status. The eight combinations
     * map to the cases below, and case 8 is absence everywhere. Estimation only records the chosen
     * bucket, and execution carries it out.
     */
    private void syncDocument(int documentId, boolean isDocumentOrFolder, boolean isEstimation) throws Exception {
        PSGlobal.PSLog(LOGGING_TAG + "syncDocument - " + documentId);

        // A probe for indexOf that only has the id set. The lists are searched through the
        // metadata class's equals.
        PSDocumentMetaData searchDocumentMetaData = new PSDocumentMetaData();
        searchDocumentMetaData.documentId = documentId;

        // check if the document id is a DOCUMENT or FOLDER
        // case 1 : "id is a DOCUMENT"
        // case 2 : "id is a FOLDER"
        if (isDocumentOrFolder || syncFolderIdList.contains(documentId)) {
            // every id on either side is synced; the AppData side counts only if listed in its own metadata list
            if ((isDocumentOrFolder ? syncDocumentIdList : syncFolderIdList).contains(documentId)) {
                PSDocument fetchedDocument = null;
                // Local metadata is read from storage only when the id is in the per-run local
                // list. Otherwise it is null, and the id is treated as absent locally.
                PSDocumentMetaData localDocumentMetaData = isDocumentOrFolder
                        ? (appDataDocumentMetaDataList.indexOf(searchDocumentMetaData) >= 0 ? appDataStorage.getDocumentMetadata(documentId) : null)
                        : (appDataFolderMetaDataList.indexOf(searchDocumentMetaData) >= 0 ? appDataStorage.getFolderMetadata(documentId) : null);
                PSDocumentMetaData remoteDocumentMetaData = null;

                if (isDocumentOrFolder)  {
                    // The remote entry comes from the list loaded at the start. A null result
                    // means absent remotely.
                    int index = remoteDocumentMetaDataList.indexOf(searchDocumentMetaData);
                    remoteDocumentMetaData = (index >= 0) ? remoteDocumentMetaDataList.get(index) : null;
                }
                else {
                    int index = remoteFolderMetaDataList.indexOf(searchDocumentMetaData);
                    remoteDocumentMetaData = (index >= 0) ? remoteFolderMetaDataList.get(index) : null;
                }

                // Documents and folders share this status lookup, so one status record serves an
                // id whichever kind it is.
                PSSyncStatusDocument syncStatusDocument = appDataStorage.getSyncStatusDocument(documentId);

                // Absent on both sides and never synced: estimation counts it as nothing to do, and
                // execution only logs it.
                if (localDocumentMetaData == null && remoteDocumentMetaData == null && syncStatusDocument == null) {
                    // All three inputs are null. Estimation adds the id to nothingTodo, so it
                    // counts towards the early-exit total.
                    if (isEstimation) {
                        if (isDocumentOrFolder) {
                            syncResultDocumentEstimation.nothingTodo.add(documentId);
                        }
                        else {
                            syncResultFolderEstimation.nothingTodo.add(documentId);
                        }
                    }
                    else {
                        PSGlobal.PSLog(LOGGING_TAG + "case8 - " + documentId);
                    }

                }
                // case 1 : "Id is a DOCUMENT or FOLDER present in the AppData storage documents && not present in the Remote storage documents && no sync status"
                else if (localDocumentMetaData != null && remoteDocumentMetaData == null && syncStatusDocument == null) {
                    // Present only locally and never synced means new locally, so it belongs to
                    // copyToRemote.
                    if (isEstimation) {
                        if (isDocumentOrFolder) {
                            syncResultDocumentEstimation.copyToRemote.add(documentId);
                        } else {
                            syncResultFolderEstimation.copyToRemote.add(documentId);
                        }
                    }
                    else {
                        PSGlobal.PSLog(LOGGING_TAG + "case1 - " + documentId);

                        // retrieves the document from the AppData storage
                        if (isDocumentOrFolder) {
                            // The full item is read again for the copy. If validation fails
                            // nothing is written and no status is stored, so the same id falls
                            // into case 1 on the next run.
                            fetchedDocument = appDataStorage.getDocument(documentId);
                        } else {
                            fetchedDocument = appDataStorage.getFolder(documentId);
                        }

                        if (PSSyncValidator.validatePSDocument(fetchedDocument)) {
                            // copy the document (custom from the AppData storage) to the Remote storage documents

                            copyLocalDocumentToRemote(fetchedDocument, isDocumentOrFolder, localDocumentMetaData.etagModel);
                            // The add counters are raised only after a successful copy, and they
                            // are saved with the next history update.
                            if (isDocumentOrFolder) {
                                syncHistory.remoteDocAdd++;
                            } else {
                                syncHistory.remoteDirAdd++;
                            }
                        }
                    }

                }
                // case 2 : "Id is a DOCUMENT or FOLDER not present in the AppData storage documents && present in the Remote storage documents && no sync status"
                else if (localDocumentMetaData == null && remoteDocumentMetaData != null && syncStatusDocument == null) {
                    // Present only remotely and never synced means new remotely, so it belongs to
                    // copyToLocal.
                    if (isEstimation){
                        if (isDocumentOrFolder) {
                            syncResultDocumentEstimation.copyToLocal.add(documentId);
                        } else {
                            syncResultFolderEstimation.copyToLocal.add(documentId);
                        }
                    }
                    else {

                        PSGlobal.PSLog(LOGGING_TAG + "case2 - " + documentId);

                        // retrieves the document from the remote storage
                        if (isDocumentOrFolder) {
                            // As in case 1, an invalid remote item is skipped without a status, so
                            // the id comes back as case 2 on the next run.
                            fetchedDocument = remoteStorage.getDocument(documentId);
                        } else {
                            fetchedDocument = remoteStorage.getFolder(documentId);
                        }

                        if (PSSyncValidator.validatePSDocument(fetchedDocument)) {
                            // copy the document (custom from the remote storage) to the AppData storage documents

                            copyRemoteDocumentToLocal(fetchedDocument, isDocumentOrFolder, remoteDocumentMetaData.etagModel);
                            if (isDocumentOrFolder) {
                                syncHistory.localDocAdd++;
                            } else {
                                syncHistory.localDirAdd++;
                            }

                        }
                    }
                }
                // case 3 : "Id is a DOCUMENT or FOLDER present in the AppData storage documents && not present in the Remote storage documents && sync status exist"
                else if (localDocumentMetaData != null && remoteDocumentMetaData == null && syncStatusDocument != null){
                    // A status exists, so the item was synced before, and it is now missing
                    // remotely. It was deleted there, so the local copy is removed.
                    if (isEstimation) {
                        if (isDocumentOrFolder) {
                            syncResultDocumentEstimation.deleteFromLocal.add(documentId);
                        } else {
                            syncResultFolderEstimation.deleteFromLocal.add(documentId);
                        }
                    }
                    else {
                        PSGlobal.PSLog(LOGGING_TAG + "case3 - " + documentId);

                        // delete the document from the appdata
                        if (isDocumentOrFolder) {
                            // The local item is deleted first and its status second. If the delete
                            // throws, the status stays and the case is tried again on the next
                            // run.
                            appDataStorage.deleteDocument(documentId);
                            syncHistory.localDocTrash++;
                        }
                        else {
                            appDataStorage.deleteFolder(documentId);
                            syncHistory.localDirTrash++;
                        }
                        // delete the sync status document from the AppData storage
                        appDataStorage.deleteSyncStatusDocument(documentId);
                    }
                }
                // case 4 : "Id is a DOCUMENT or FOLDER not present in the AppData storage documents && present in the Remote storage documents && sync status exist"
                else if (localDocumentMetaData == null && remoteDocumentMetaData != null && syncStatusDocument != null){
                    // Synced before and now missing locally means it was deleted locally, so the
                    // remote copy is removed.
                    if (isEstimation) {
                        if (isDocumentOrFolder) {
                            syncResultDocumentEstimation.deleteFromRemote.add(documentId);
                        } else {
                            syncResultFolderEstimation.deleteFromRemote.add(documentId);
                        }
                    }
                    else {
                        PSGlobal.PSLog(LOGGING_TAG + "case4 - " + documentId);

                        // Progress is reported before the remote delete, which may be a slow
                        // network call.
                        callbackProgress();

                        // delete the document from the remote storage
                        if (isDocumentOrFolder) {
                            remoteStorage.deleteDocument(documentId);
                            syncHistory.remoteDocTrash++;
                        } else {
                            remoteStorage.deleteFolder(documentId);
                            syncHistory.remoteDirTrash++;
                        }

                        // delete the sync status document
                        appDataStorage.deleteSyncStatusDocument(documentId);
                    }
                }
                // case 5 : "Id is a DOCUMENT or FOLDER present in the AppData storage documents && present in the remote storage documents && not has a sync status exist"
                else if (localDocumentMetaData != null && remoteDocumentMetaData != null && syncStatusDocument == null){
                    // Present on both sides with no baseline, for example right after the statuses
                    // were cleared. There is no history to tell which side changed, so the sides
                    // are compared directly.
                    PSGlobal.PSLog(LOGGING_TAG + "case5 - " + documentId);

                    // Equal etags mean identical content, so only the baseline is recorded.
                    // Different etags are settled by modification date in
                    // documentConflictResolution.
                    if (EtagUtil.isEtagEquals(localDocumentMetaData.etagModel, remoteDocumentMetaData.etagModel)) {

                        if (isEstimation) {
                            if (isDocumentOrFolder) {
                                syncResultDocumentEstimation.updateSyncStatus.add(documentId);
                            } else {
                                syncResultFolderEstimation.updateSyncStatus.add(documentId);
                            }
                        }
                        else {
                            // Stores both current etags as the baseline, so the next run finds
                            // this id in case 7.1.
                            storeDocumentSyncStatus(documentId, localDocumentMetaData.etagModel, remoteDocumentMetaData.etagModel);
                        }
                    }
                    else {
                        if (isEstimation) {
                            if (isDocumentOrFolder) {
                                syncResultDocumentEstimation.resolveConflict.add(documentId);
                            } else {
                                syncResultFolderEstimation.resolveConflict.add(documentId);
                            }
                        }
                        else {
                            documentConflictResolution(documentId, isDocumentOrFolder, localDocumentMetaData, remoteDocumentMetaData);
                        }
                    }
                }
                // case 6 : "Id is a DOCUMENT or FOLDER not present in the AppData storage documents && not present the remote storage documents && has a sync status exist"
                else if (localDocumentMetaData == null && remoteDocumentMetaData == null && syncStatusDocument != null){
                    // Gone from both sides while a status remains. Only the stale status has to
                    // go, so the id is bucketed as a status update.
                    if (isEstimation) {
                        if (isDocumentOrFolder) {
                            syncResultDocumentEstimation.updateSyncStatus.add(documentId);
                        } else {
                            syncResultFolderEstimation.updateSyncStatus.add(documentId);
                        }
                    }
                    else {
                        PSGlobal.PSLog(LOGGING_TAG + "case6 - " + documentId);

                        // delete sync status document
                        appDataStorage.deleteSyncStatusDocument(documentId);
                    }
                }
                // case 7 : "Id is a DOCUMENT or FOLDER present in the AppData storage documents && present in the remote storage documents && sync status exist"
                else if (localDocumentMetaData != null && remoteDocumentMetaData != null && syncStatusDocument != null){
                    // Each side's current etag is compared with the etag recorded for that side at
                    // the last sync. A side whose etag differs has changed since then. Example:
                    // local differs and remote matches, so case 7.2 pushes local to remote.
                    PSGlobal.PSLog(LOGGING_TAG + "case7 - " + documentId);

                    boolean isLocalEtagModelEquals = EtagUtil.isEtagEquals(localDocumentMetaData.etagModel, syncStatusDocument.etagModelLocal);
                    boolean isRemoteEtagModelEquals = EtagUtil.isEtagEquals(remoteDocumentMetaData.etagModel, syncStatusDocument.etagModelRemote);

                    // Neither side changed since the last sync, so there is nothing to do and no
                    // status is written again.
                    if (isLocalEtagModelEquals && isRemoteEtagModelEquals) {
                        if (isEstimation) {
                            if (isDocumentOrFolder) {
                                syncResultDocumentEstimation.nothingTodo.add(documentId);
                            } else {
                                syncResultFolderEstimation.nothingTodo.add(documentId);
                            }
                        }
                        else {
                            PSGlobal.PSLog(LOGGING_TAG + "case7.1 - " + documentId);
                        }
                    } else if (isLocalEtagModelEquals == false && isRemoteEtagModelEquals) {
                        if (isEstimation) {
                            if (isDocumentOrFolder) {
                                syncResultDocumentEstimation.copyToRemote.add(documentId);
                            } else {
                                syncResultFolderEstimation.copyToRemote.add(documentId);
                            }
                        }
                        else {

                            PSGlobal.PSLog(LOGGING_TAG + "case7.2 - " + documentId);

                            // get local copy to remote
                            if (isDocumentOrFolder) {
                                // Case 7.2, where local changed. Local is pushed if valid.
                                // Otherwise the remote copy is pulled. If neither is valid, the
                                // current etags are recorded, so the next run sees 7.1 instead of
                                // retrying.
                                fetchedDocument = appDataStorage.getDocument(documentId);
                            } else {
                                fetchedDocument = appDataStorage.getFolder(documentId);
                            }

                            if (PSSyncValidator.validatePSDocument(fetchedDocument)) {
                                copyLocalDocumentToRemote(fetchedDocument, isDocumentOrFolder, localDocumentMetaData.etagModel);
                                if (isDocumentOrFolder) {
                                    syncHistory.remoteDocUpdate++;
                                } else {
                                    syncHistory.remoteDirUpdate++;
                                }
                                // The return skips the fallbacks once a copy has stored a new
                                // status.
                                return;
                            } else {
                                if (isDocumentOrFolder) {
                                    fetchedDocument = remoteStorage.getDocument(documentId);
                                } else {
                                    fetchedDocument = remoteStorage.getFolder(documentId);
                                }

                                if (PSSyncValidator.validatePSDocument(fetchedDocument)) {
                                    copyRemoteDocumentToLocal(fetchedDocument, isDocumentOrFolder, remoteDocumentMetaData.etagModel);
                                    if (isDocumentOrFolder) {
                                        syncHistory.localDocUpdate++;
                                    } else {
                                        syncHistory.localDirUpdate++;
                                    }
                                    return;
                                } else {
                                    // Neither side is usable. Recording the current etags stops
                                    // this id from being reported as changed on every run.
                                    storeDocumentSyncStatus(documentId, localDocumentMetaData.etagModel, remoteDocumentMetaData.etagModel);
                                }
                            }
                        }
                    } else if (isLocalEtagModelEquals && isRemoteEtagModelEquals == false) {
                        if (isEstimation) {
                            if (isDocumentOrFolder) {
                                syncResultDocumentEstimation.copyToLocal.add(documentId);
                            } else {
                                syncResultFolderEstimation.copyToLocal.add(documentId);
                            }
                        }
                        else {
                            PSGlobal.PSLog(LOGGING_TAG + "case7.3 - " + documentId);

                            // get remote to copy local
                            if (isDocumentOrFolder) {
                                // Case 7.3, the mirror of 7.2: remote changed, so remote is pulled
                                // first, with local as the fallback and a status record as the
                                // last resort.
                                fetchedDocument = remoteStorage.getDocument(documentId);
                            } else {
                                fetchedDocument = remoteStorage.getFolder(documentId);
                            }

                            if (PSSyncValidator.validatePSDocument(fetchedDocument)) {
                                copyRemoteDocumentToLocal(fetchedDocument, isDocumentOrFolder, remoteDocumentMetaData.etagModel);
                                if (isDocumentOrFolder) {
                                    syncHistory.localDocUpdate++;
                                } else {
                                    syncHistory.localDirUpdate++;
                                }
                                return;
                            } else {
                                if (isDocumentOrFolder) {
                                    fetchedDocument = appDataStorage.getDocument(documentId);
                                } else {
                                    fetchedDocument = appDataStorage.getFolder(documentId);
                                }

                                if (PSSyncValidator.validatePSDocument(fetchedDocument)) {
                                    copyLocalDocumentToRemote(fetchedDocument, isDocumentOrFolder, localDocumentMetaData.etagModel);
                                    if (isDocumentOrFolder) {
                                        syncHistory.remoteDocUpdate++;
                                    } else {
                                        syncHistory.remoteDirUpdate++;
                                    }
                                    return;
                                } else {
                                    storeDocumentSyncStatus(documentId, localDocumentMetaData.etagModel, remoteDocumentMetaData.etagModel);
                                }
                            }
                        }
                    } else if (isLocalEtagModelEquals == false && isRemoteEtagModelEquals == false) {
                        // Both sides changed since the last sync. The conflict is settled by
                        // modification date, as in case 5 with different etags.
                        if (isEstimation) {
                            if (isDocumentOrFolder) {
                                syncResultDocumentEstimation.resolveConflict.add(documentId);
                            } else {
                                syncResultFolderEstimation.resolveConflict.add(documentId);
                            }
                        }
                        else {
                            PSGlobal.PSLog(LOGGING_TAG + "case7.4 - " + documentId);

                            // document conflict resolution : use document date modify to copy
                            documentConflictResolution(documentId, isDocumentOrFolder, localDocumentMetaData, remoteDocumentMetaData);
                        }
                    }
                }
                // All case branches end here for ids in the union, which covers every id the sync
                // loops pass in.
                return;
            }
        }
        else {
            // a folder id outside the folder union is only looked up here
            if (appDataFolderMetaDataList.indexOf(searchDocumentMetaData) >= 0) {
                PSDocumentMetaData localFolderMetaData = appDataStorage.getFolderMetadata(documentId);
                PSSyncStatusDocument syncStatusFolder = appDataStorage.getSyncStatusDocument(documentId);
                return;
            }
        }


        PSSyncStatusDocument syncStatusDocument = appDataStorage.getSyncStatusDocument(documentId);

    }

    /**
     * Both status etags are set to the local model etag. On the next run case 7 sees no change
     * only if the remote metadata then reports the same etag for the copied item.
     */
    private void copyLocalDocumentToRemote(PSDocument fetchedDocument, boolean isDocumentOrFolder, String localEtagModel) throws Exception {
        PSGlobal.PSLog(LOGGING_TAG + "copyLocalDocumentToRemote - " + fetchedDocument.documentID +
                "etagModelLocal:" + localEtagModel);

        // Progress is reported before the upload, so the count shown excludes this item.
        callbackProgress();

        if (isDocumentOrFolder) {
            remoteStorage.copyDocument(fetchedDocument);
        }
        else {
            remoteStorage.copyFolder(fetchedDocument);
        }
        appDataStorage.storeSyncStatusDocument(new PSSyncStatusDocument(fetchedDocument.documentID,
                localEtagModel, localEtagModel));
    }

    /**
     * The fetched object is changed before it is stored: its status is set to normal and
     * isDirectory is set from the flag, true for folders and false for documents.
     */
    private void copyRemoteDocumentToLocal(PSDocument fetchedDocument, boolean isDocumentOrFolder, String remoteEtagModel) throws Exception {
        PSGlobal.PSLog(LOGGING_TAG + "copyRemoteDocumentToLocal - " + fetchedDocument.documentID +
                "etagModelRemote:" + remoteEtagModel);

        callbackProgress();

        fetchedDocument.status = PSGlobal.PSItemStatus.kStatusNormal;
        fetchedDocument.isDirectory = !isDocumentOrFolder;

        if (isDocumentOrFolder) {
            appDataStorage.copyDocument(fetchedDocument);
        } else {
            appDataStorage.copyFolder(fetchedDocument);
        }
        // Both status etags are the remote etag, which matches the next run's remote metadata and,
        // if local storage keeps it, the local one too.
        appDataStorage.storeSyncStatusDocument(new PSSyncStatusDocument(fetchedDocument.documentID,
                remoteEtagModel, remoteEtagModel));
    }


    /**
     * Writes one status record per id with the given local and remote model etags. The local etag
     * is always the first argument.
     */
    private void storeDocumentSyncStatus(int documentId, String etagModelLocal, String etagModelRemote) throws Exception {
        PSGlobal.PSLog(LOGGING_TAG + "storeDocumentSyncStatus - " + documentId +
                " etagModelLocal:" + etagModelLocal +
                " etagModelRemote:" + etagModelRemote);
        appDataStorage.storeSyncStatusDocument(new PSSyncStatusDocument(documentId, etagModelLocal, etagModelRemote));
    }

    /**
     * Reads both full items and checks each one. When both are valid, the later dateModify wins.
     * If only one is valid, that one is copied over the other. If neither is, the current etags
     * are recorded.
     */
    private void documentConflictResolution(int documentId, boolean isDocumentOrFolder, PSDocumentMetaData localDocumentMetaData, PSDocumentMetaData remoteDocumentMetaData) throws Exception {
        PSGlobal.PSLog(LOGGING_TAG + "documentConflictResolution - " + documentId +
                " etagModelLocal:" + localDocumentMetaData.etagModel +
                " etagModelRemote:" + remoteDocumentMetaData.etagModel);

        callbackProgress();

        PSDocument fetchedLocalDocument = null;
        PSDocument fetchedRemoteDocument = null;

        if (isDocumentOrFolder) {
            fetchedLocalDocument = appDataStorage.getDocument(documentId);
            fetchedRemoteDocument = remoteStorage.getDocument(documentId);
        }
        else {
            fetchedLocalDocument = appDataStorage.getFolder(documentId);
            fetchedRemoteDocument = remoteStorage.getFolder(documentId);
        }


        boolean isValidLocalDocument = PSSyncValidator.validatePSDocument(fetchedLocalDocument);
        boolean isValidRemoteDocument = PSSyncValidator.validatePSDocument(fetchedRemoteDocument);

        // The remote copy wins only if it is strictly newer. Equal dates fall to the else branch,
        // so ties push local to remote.
        if (isValidLocalDocument && isValidRemoteDocument) {
            // check date modified (latest is copied)
            if (fetchedRemoteDocument.dateModify.after(fetchedLocalDocument.dateModify)) {
                copyRemoteDocumentToLocal(fetchedRemoteDocument, isDocumentOrFolder, remoteDocumentMetaData.etagModel);
                if (isDocumentOrFolder) {
                    syncHistory.localDocUpdate++;
                }
                else {
                    syncHistory.localDirUpdate++;
                }
            }
            else {
                copyLocalDocumentToRemote(fetchedLocalDocument, isDocumentOrFolder, localDocumentMetaData.etagModel);
                if (isDocumentOrFolder) {
                    syncHistory.remoteDocUpdate++;
                }
                else {
                    syncHistory.remoteDirUpdate++;
                }
            }
        }
        else if (isValidLocalDocument) {
            copyLocalDocumentToRemote(fetchedLocalDocument, isDocumentOrFolder, localDocumentMetaData.etagModel);
            if (isDocumentOrFolder) {
                syncHistory.remoteDocUpdate++;
            }
            else {
                syncHistory.remoteDirUpdate++;
            }
        }
        else if (isValidRemoteDocument) {
            copyRemoteDocumentToLocal(fetchedRemoteDocument, isDocumentOrFolder, remoteDocumentMetaData.etagModel);
            if (isDocumentOrFolder) {
                syncHistory.localDocUpdate++;
            }
            else {
                syncHistory.localDirUpdate++;
            }
        }
        else {
            // Neither item is usable. The current etags become the baseline, so the next run lands
            // in case 7.1 rather than repeating this conflict.
            storeDocumentSyncStatus(documentId, localDocumentMetaData.etagModel, remoteDocumentMetaData.etagModel);
        }
    }

    /**
     * A page carries two etags, one for its model and one for its image. It uses the same
     * eight-way table as documents, with each side's state built from both etags, and a copy needs
     * the page to be valid and the relevant etags to be non-null.
     */
    private void syncPage(int pageId, boolean isEstimation) throws Exception {
        PSGlobal.PSLog(LOGGING_TAG + "syncPage - " + pageId);
        PSPageMetaData searchPageMetaData = new PSPageMetaData();
        searchPageMetaData.pageId = pageId;

        String etagModelLocal = null;
        String etagModelRemote = null;

        String etagImageLocal = null;
        String etagImageRemote = null;

        PSPageMetaData localMetaData = null;
        PSPageMetaData remoteMetaData = null;
        PSSyncStatusPage syncStatusPage = null;

        // Local metadata is read from storage only if the page is listed locally. A null read
        // leaves the page treated as absent locally.
        int localIndex = appDataPageMetaDataList.indexOf(searchPageMetaData);

        if (localIndex >= 0) {
            localMetaData = appDataStorage.getPageMetadata(pageId);
            if (localMetaData != null) {
                etagModelLocal = localMetaData.etagModel;
                etagImageLocal = localMetaData.etagImage;
            }
        }

        int remoteIndex = remotePageMetaDataList.indexOf(searchPageMetaData);

        if (remoteIndex >= 0 ) {
           // The remote entry comes from the preloaded list, so its etags are the ones seen when
           // the run started.
           remoteMetaData = remotePageMetaDataList.get(remoteIndex);

           etagModelRemote = remoteMetaData.etagModel;

           etagImageRemote = remoteMetaData.etagImage;
        }

        // The status holds four etags: local and remote values for the model and for the image.
        syncStatusPage = appDataStorage.getSyncStatusPage(pageId);

        if (localMetaData == null && remoteMetaData == null && syncStatusPage == null) {
            if (isEstimation) {
                syncResultPageEstimation.nothingTodo.add(pageId);
            }
            else {
                PSGlobal.PSLog(LOGGING_TAG + "case8 - " + pageId);
            }
        }
         // case 1 : "Page is present in the AppData storage pages && not present the remote storage pages && no sync status exist
        else if (localMetaData != null && remoteMetaData == null && syncStatusPage == null){

            // New locally and never synced, so it belongs to copyToRemote. The early return only
            // skips the end of the method.
            if (isEstimation) {
                syncResultPageEstimation.copyToRemote.add(pageId);
                return;
            }
            else {

                PSGlobal.PSLog(LOGGING_TAG + "case1 - " + pageId);

                // "get page etag model from appdata"
                if (etagModelLocal != null) {
                    // The page is copied only when it has a model etag, passes validation and has
                    // an image etag. Otherwise nothing is written, and it returns as case 1 on the
                    // next run.
                    PSPage page = appDataStorage.getPage(pageId);

                    if (PSSyncValidator.validatePSPage(page)) {

                        // and is an etag image exist ?
                        if (etagImageLocal != null) {

                            // Passing null as the remote image etag says that no remote image is
                            // known, and the copy helper uploads the image whenever the two image
                            // etags are not equal.
                            copyLocalPageAndPageImageToRemote(page, localMetaData, null);
                            syncHistory.remotePageAdd++;
                        }
                    }
                }
            }
        }
         // case 2 : "Page is not present in the AppData storage pages && present the remote storage pages && no sync status exist
        else if (localMetaData == null && remoteMetaData != null && syncStatusPage == null) {
            // New remotely and never synced, so it belongs to copyToLocal.
            if (isEstimation) {
                syncResultPageEstimation.copyToLocal.add(pageId);
                return;
            }
            else {
                PSGlobal.PSLog(LOGGING_TAG + "case2 - " + pageId);

                // get the page from the remote storage
                if (etagModelRemote != null) {
                    // As in case 1, a page without a remote image etag or failing validation is
                    // skipped and comes back on the next run.
                    PSPage page = remoteStorage.getPage(pageId);

                    if (PSSyncValidator.validatePSPage(page)) {

                        if (etagImageRemote != null) {
                            // A null local image etag makes the helper compare against null and
                            // download the remote image when the etags differ.
                            copyRemotePageAndPageImageToLocal(page, remoteMetaData, null);
                            syncHistory.localPageAdd++;
                        }
                    }
                }
            }
        }
        // case 3 : "Page is present in the AppData storage pages && not present the remote storage pages && sync status exist
        else if (localMetaData != null && remoteMetaData == null && syncStatusPage != null){
            // Synced before and now missing remotely, so it was deleted there and the local page
            // is removed.
            if (isEstimation) {
                syncResultPageEstimation.deleteFromLocal.add(pageId);
                return;
            }
            else {
                PSGlobal.PSLog(LOGGING_TAG + "case3 - " + pageId);
                // should delete the page in the AppData storage

                // delete the page from the appdata
                appDataStorage.deletePage(pageId);

                // delete the sync status page
                appDataStorage.deleteSyncStatusPage(pageId);

                // The trash counter is raised after both deletions have succeeded.
                syncHistory.localPageTrash++;
            }
        }
        // case 4 : "Page is not present in the AppData storage pages && present the remote storage pages && sync status exist
        else if (localMetaData == null && remoteMetaData != null && syncStatusPage != null){
            // Synced before and now missing locally, so it was deleted locally and the remote page
            // is removed.
            if (isEstimation) {
                syncResultPageEstimation.deleteFromRemote.add(pageId);
            }
            else {
                // The remote delete is preceded by a progress report, just like a copy.
                PSGlobal.PSLog(LOGGING_TAG + "case4 - " + pageId);
                // should delete the page in the remote storage

                callbackProgress();

                // delete the page from the remote storage
                remoteStorage.deletePage(pageId);

                // delete the sync status page
                appDataStorage.deleteSyncStatusPage(pageId);

                syncHistory.remotePageTrash++;
            }
        }
        // case 5 : "Page is present in the AppData storage pages && present the remote storage pages && no sync status exist
        else if (localMetaData != null && remoteMetaData != null && syncStatusPage == null){
            // Both present with no baseline. The two sides can only be compared directly with each
            // other.
            PSGlobal.PSLog(LOGGING_TAG + "case5 - " + pageId);
            // Both the model etag and the image etag must match for the page to count as
            // identical. Example: same model etag but different image etags make a conflict.
            boolean isLocalEtagModelEquals = EtagUtil.isEtagEquals(etagModelLocal, etagModelRemote);
            boolean isLocalEtagImageEquals = EtagUtil.isEtagEquals(etagImageLocal, etagImageRemote);

            if (isLocalEtagModelEquals && isLocalEtagImageEquals) {
                // don't copy
                // and compute the sync status for page id
                if (isEstimation){
                   syncResultPageEstimation.updateSyncStatus.add(pageId);
                }
                else {
                    // The current four etags become the baseline, so the next run treats the page
                    // as case 7.1.
                    storePageSyncStatus(pageId, localMetaData.etagModel, remoteMetaData.etagModel,
                            localMetaData.etagImage, remoteMetaData.etagImage);
                }
            }
            else  {
                if (isEstimation) {
                    syncResultPageEstimation.resolveConflict.add(pageId);
                }
                else {
                    // Etags differ and no history exists, so the newer page wins in
                    // pageConflictResolution.
                    pageConflictResolution(pageId, localMetaData, remoteMetaData);
                }
            }
        }
        // case 6 : "Page is not present in the AppData storage pages && not present the remote storage pages && has a sync status exist
        else if (localMetaData == null && remoteMetaData == null && syncStatusPage != null){
            // Gone from both sides with a leftover status. Only the status record is deleted.
            if (isEstimation) {
                syncResultPageEstimation.updateSyncStatus.add(pageId);
            }
            else {

                PSGlobal.PSLog(LOGGING_TAG + "case6 - " + pageId);
                //don't copy
                // and delete the sync status from the appdata
                appDataStorage.deleteSyncStatusPage(pageId);
            }
        }
        // case 7 : "Page is present in the AppData storage pages && present the remote storage pages && sync status exist
        else if (localMetaData != null && remoteMetaData != null && syncStatusPage != null){
            // Four comparisons against the baseline. A side counts as changed if either its model
            // etag or its image etag differs from the stored value.
            PSGlobal.PSLog(LOGGING_TAG + "case7 - " + pageId);

            boolean isLocalEtagModelEquals = EtagUtil.isEtagEquals(etagModelLocal, syncStatusPage.etagModelLocal);
            boolean isLocalEtagImageEquals = EtagUtil.isEtagEquals(etagImageLocal, syncStatusPage.etagImageLocal);
            boolean isRemoteEtagModelEquals = EtagUtil.isEtagEquals(etagModelRemote, syncStatusPage.etagModelRemote);
            boolean isRemoteEtagImageEquals = EtagUtil.isEtagEquals(etagImageRemote, syncStatusPage.etagImageRemote);

            // Example: local model unchanged but local image edited makes isLocalEtagEquals false,
            // so the page is pushed in case 7.2 even though its model did not change.
            boolean isLocalEtagEquals = isLocalEtagModelEquals && isLocalEtagImageEquals;
            boolean isRemoteEtagEquals = isRemoteEtagModelEquals && isRemoteEtagImageEquals;

            // No change on either side, so the existing status is kept as it is.
            if (isLocalEtagEquals && isRemoteEtagEquals) {
                // don't copy
                // and don't compute sync status bcoz not changed yet for that page id
                if (isEstimation){
                    syncResultPageEstimation.nothingTodo.add(pageId);
                }
                else {
                    PSGlobal.PSLog(LOGGING_TAG + "case7.1 - " + pageId);
                }
            }
            else if (isLocalEtagEquals == false && isRemoteEtagEquals) {
                if (isEstimation) {
                    syncResultPageEstimation.copyToRemote.add(pageId);
                }
                else {

                    PSGlobal.PSLog(LOGGING_TAG + "case7.2 - " + pageId);

                    // Case 7.2 follows the same fallback chain as documents: push local if valid
                    // with an image, else pull remote if valid with an image, else record the
                    // current etags.
                    PSPage localpage = null;

                    if (etagModelLocal != null) {
                        localpage = appDataStorage.getPage(pageId);
                    }

                    if (PSSyncValidator.validatePSPage(localpage)) {
                        if (etagImageLocal != null) {
                            // The remote image etag is passed, so the image is uploaded only when
                            // it differs from the local image.
                            copyLocalPageAndPageImageToRemote(localpage, localMetaData, remoteMetaData.etagImage);
                            syncHistory.remotePageUpdate++;
                            return;
                        }
                    }

                    PSPage remotePage = null;

                    if (etagModelRemote != null) {
                        remotePage = remoteStorage.getPage(pageId);
                    }

                    if (PSSyncValidator.validatePSPage(remotePage)) {
                        if (etagImageRemote != null) {
                            copyRemotePageAndPageImageToLocal(remotePage, remoteMetaData, localMetaData.etagImage);
                            syncHistory.localPageUpdate++;
                            return;
                        }
                    }

                    // Neither side can be copied. Storing the current etags makes the next run see
                    // no change instead of repeating this branch.
                    storePageSyncStatus(pageId, localMetaData.etagModel, remoteMetaData.etagModel,
                            localMetaData.etagImage, remoteMetaData.etagImage);
                }
            }
            else if (isLocalEtagEquals && isRemoteEtagEquals == false) {
                // Remote changed, so remote is pulled first, local is the fallback and a status
                // record is the last resort.
                if (isEstimation) {
                    syncResultPageEstimation.copyToLocal.add(pageId);
                }
                else {

                    PSGlobal.PSLog(LOGGING_TAG + "case7.3 - " + pageId);
                    // copy to local
                    PSPage remotePage = null;

                    if (etagModelRemote != null) {
                        remotePage = remoteStorage.getPage(pageId);
                    }

                    if (PSSyncValidator.validatePSPage(remotePage)) {
                        if (etagImageRemote != null) {
                            // The local image etag is passed, so the remote image is downloaded
                            // only if it differs from what is stored locally.
                            copyRemotePageAndPageImageToLocal(remotePage, remoteMetaData, localMetaData.etagImage);
                            syncHistory.localPageUpdate++;
                            return;
                        }
                    }

                    PSPage localpage = null;

                    if (etagModelLocal != null) {
                        localpage = appDataStorage.getPage(pageId);
                    }

                    if (PSSyncValidator.validatePSPage(localpage)) {
                        if (etagImageLocal != null) {
                            copyLocalPageAndPageImageToRemote(localpage, localMetaData, remoteMetaData.etagImage);
                            syncHistory.remotePageUpdate++;
                            return;
                        }
                    }

                    // Neither page is usable, so the current etags are recorded as the baseline.
                    storePageSyncStatus(pageId, localMetaData.etagModel, remoteMetaData.etagModel, localMetaData.etagImage, remoteMetaData.etagImage);
                }
            }
            else if (isLocalEtagEquals == false  && isRemoteEtagEquals == false) {
                // Both sides changed since the last sync. The newer page wins in
                // pageConflictResolution.
                if (isEstimation) {
                    syncResultPageEstimation.resolveConflict.add(pageId);
                }
                else {

                    PSGlobal.PSLog(LOGGING_TAG + "case7.4 - " + pageId);
                    // page conflict resolution
                    pageConflictResolution(pageId, localMetaData, remoteMetaData);
                }
            }
        }
    }

    /**
     * Uploads the page model every time and the image only when the image etags differ. The status
     * then records the local etags for both sides, so the next run needs the remote metadata to
     * report those same values for the page to count as unchanged.
     */
    private void copyLocalPageAndPageImageToRemote(PSPage page, PSPageMetaData localMetaData, String remoteEtagImage) throws Exception {
        PSGlobal.PSLog(LOGGING_TAG + "copyLocalPageAndPageImageToRemote - " + page.pageID + " etagModelLocal:" + localMetaData.etagModel +
                " etagImageLocal:" + localMetaData.etagImage + " etagImageRemote:" + remoteEtagImage);

        callbackProgress();

        int pageId = page.pageID;

        // The model is uploaded before the image, so an image failure leaves the new model remote
        // and no new status stored.
        remoteStorage.copyPage(page);

        // Equal etags mean the remote image already matches, so the upload is skipped.
        if (EtagUtil.isEtagEquals(localMetaData.etagImage, remoteEtagImage) == false) {
            InputStream localFileInputStream = appDataStorage.getPageImageInputStream(pageId);
            remoteStorage.copyPageImage(pageId, localFileInputStream);
        }
        // The status is stored only after both uploads have succeeded. An exception above leaves
        // the old status in place.
        storePageSyncStatus(pageId, localMetaData.etagModel, localMetaData.etagModel,
                localMetaData.etagImage, localMetaData.etagImage);
    }

    /**
     * Stores the remote page model locally, downloads the image when the image etags differ, and
     * records the remote model etag and the resulting image etag for both sides.
     */
    private void copyRemotePageAndPageImageToLocal(PSPage page, PSPageMetaData remoteMetaData, String localEtagImage) throws Exception {

        PSGlobal.PSLog(LOGGING_TAG + "copyRemotePageAndPageImageToLocal - " + page.pageID + " etagModelRemote:" + remoteMetaData.etagModel +
                " etagImageRemote:" + remoteMetaData.etagImage + " etagImageLocal:" + localEtagImage);

        callbackProgress();

        int pageId = page.pageID;
        // Marks the incoming page as normal before it is stored locally.
        page.status = PSGlobal.PSItemStatus.kStatusNormal;
        appDataStorage.copyPage(page);

        // The remote etags are copied first, and etagImage may be replaced below by the etag of
        // the downloaded file.
        String etagModel = remoteMetaData.etagModel;
        String etagImage = remoteMetaData.etagImage;

        // if local etag image <> remote etag image
        if (EtagUtil.isEtagEquals(localEtagImage, remoteMetaData.etagImage) == false) {

            // get remote image and copy to local
            File sync_jpeg_file = PSStorage.defaultStorage().getTemp_sync_jpeg_file();
            // etagImage is cleared first; it is set only once the download is stored.
            etagImage = null;
            FileOutputStream newLocalFileOutputStream = null;
            InputStream remoteFileInputStream = null;

            try {
                // The image goes to the shared temp file first. Its etag is then computed from the
                // bytes actually written, not taken from the remote metadata.
                remoteFileInputStream = remoteStorage.getPageImageInputStream(pageId);
                newLocalFileOutputStream = new FileOutputStream(sync_jpeg_file);
                IOUtils.copy(remoteFileInputStream, newLocalFileOutputStream);
                IOUtils.closeQuietly(newLocalFileOutputStream);
                IOUtils.closeQuietly(remoteFileInputStream);

                String new_etag_image = EtagUtil.getEtagFile(sync_jpeg_file);

                // The temp file is read into local storage, and the computed etag is saved on the
                // local page metadata.
                appDataStorage.copyPageImage(pageId, new FileInputStream(sync_jpeg_file));
                appDataStorage.setEtagPageImage(pageId, new_etag_image);

                // The temp file is removed only on this success path.
                if (sync_jpeg_file.exists()) {
                    sync_jpeg_file.delete();
                }

                etagImage = new_etag_image;

            } catch (Throwable e) {
                // The status takes the local image as it is now and no remote image, so the next
                // run takes the remote image again; the failure ends the sync.
                storePageSyncStatus(pageId, etagModel, etagModel, appDataStorage.getPageMetadata(pageId).etagImage, null);
                throw e;
            } finally {
                // closeQuietly ignores null and already-closed streams, so a second close after
                // the copy above has no effect.
                IOUtils.closeQuietly(newLocalFileOutputStream);
                IOUtils.closeQuietly(remoteFileInputStream);
            }
        }

        // The model etag is the remote one for both sides. The image etag is the downloaded one,
        // or the remote one when no download was needed.
        storePageSyncStatus(pageId, etagModel, etagModel, etagImage, etagImage);
    }

    /**
     * Writes one status record per page. The argument order is local model, remote model, local
     * image, remote image.
     */
    private void storePageSyncStatus(int pageId, String etagModelLocal,
                                     String etagModelRemote, String etagImageLocal, String etagImageRemote) throws Exception {

        PSGlobal.PSLog(LOGGING_TAG + "storePageSyncStatus - " + pageId + " etagModelLocal:" + etagModelLocal +
               " etagModelRemote:" + etagModelRemote + " etagImageLocal:" + etagImageLocal +
                " etagImageRemote:" + etagImageRemote);
        appDataStorage.storeSyncStatusPage(new PSSyncStatusPage(pageId, etagModelLocal, etagModelRemote,
                etagImageLocal, etagImageRemote));
    }

    /**
     * A page is usable only if it was fetched, passes validation and has an image etag. With both
     * usable, the strictly newer dateModify wins and equal dates push local. With one usable, it
     * overwrites the other. With neither, the current etags are recorded.
     */
    private void pageConflictResolution(int pageId, PSPageMetaData localMetaData, PSPageMetaData remoteMetaData) throws Exception {
        PSGlobal.PSLog(LOGGING_TAG + "pageConflictResolution - " + pageId + " etagModelLocal:" + localMetaData.etagModel +
                " etagModelRemote:" + remoteMetaData.etagModel + " etagImageLocal:" + localMetaData.etagImage +
                " etagImageRemote:" + remoteMetaData.etagImage);

        callbackProgress();

        PSPage localPage = null, remotePage = null;

        // A side without a model etag is not fetched, so it stays null and fails validation.
        if (localMetaData.etagModel != null) {
            localPage = appDataStorage.getPage(pageId);
        }

        if (remoteMetaData.etagModel != null) {
            remotePage = remoteStorage.getPage(pageId);
        }

        boolean isValidLocalPage;
        boolean isValidRemotePage;

        isValidLocalPage = PSSyncValidator.validatePSPage(localPage) && localMetaData.etagImage != null;
        isValidRemotePage = PSSyncValidator.validatePSPage(remotePage) && remoteMetaData.etagImage != null;

        if (isValidLocalPage && isValidRemotePage) {
            // check date modified
            if (remotePage.dateModify.after(localPage.dateModify)) {
                copyRemotePageAndPageImageToLocal(remotePage, remoteMetaData, localMetaData.etagImage);
                syncHistory.localPageUpdate++;
            }
            else {
                copyLocalPageAndPageImageToRemote(localPage, localMetaData, remoteMetaData.etagImage);
                syncHistory.remotePageUpdate++;
            }
        }
        else if (isValidLocalPage) {
            // copy local to remote
            copyLocalPageAndPageImageToRemote(localPage, localMetaData, remoteMetaData.etagImage);
            syncHistory.remotePageUpdate++;
        }
        else if (isValidRemotePage) {
            // copy remote to local
            copyRemotePageAndPageImageToLocal(remotePage, remoteMetaData, localMetaData.etagImage);
            syncHistory.localPageUpdate++;
        }
        else {
            // Neither side is usable. Recording the current etags turns the next run's check into
            // case 7.1 instead of another conflict.
            storePageSyncStatus(pageId, localMetaData.etagModel, remoteMetaData.etagModel,
                    localMetaData.etagImage, remoteMetaData.etagImage);
        }
    }


    /**
     * Builds the ordered folder-id union: local ids first, then remote ids not yet seen. Example:
     * local [4, 7] and remote [7, 9] give [4, 7, 9]. The contains check scans the list, so cost
     * grows with the square of the number of ids.
     */
    private List<Integer> getSyncFolderIdList() {
        List<Integer> syncIdList = new ArrayList<Integer>();

        for (PSDocumentMetaData d : appDataFolderMetaDataList) {
            if (syncIdList.contains(d.documentId) == false) {
                syncIdList.add(d.documentId);
            }
        }

        for (PSDocumentMetaData d : remoteFolderMetaDataList) {
            if (syncIdList.contains(d.documentId) == false) {
                syncIdList.add(d.documentId);
            }
        }
        return syncIdList;
    }

    /**
     * Same union as for folders, built from the document lists. The result decides which ids
     * syncDocument treats as documents.
     */
    private List<Integer> getSyncDocumentIdList() {
        List<Integer> syncIdList = new ArrayList<Integer>();

        for (PSDocumentMetaData d : appDataDocumentMetaDataList) {
            if (syncIdList.contains(d.documentId) == false) {
                syncIdList.add(d.documentId);
            }
        }

        for (PSDocumentMetaData d : remoteDocumentMetaDataList) {
            if (syncIdList.contains(d.documentId) == false) {
                syncIdList.add(d.documentId);
            }
        }
        return syncIdList;
    }

    /**
     * Same union for pages. Duplicates within one list are also dropped, so each page is processed
     * once per run.
     */
    private List<Integer> getSyncPageIdList() {
        List<Integer> syncPageIdList = new ArrayList<Integer>();

        for (PSPageMetaData metaData : appDataPageMetaDataList) {
            if (syncPageIdList.contains(metaData.pageId) == false) {
                syncPageIdList.add(metaData.pageId);
            }
        }

        for (PSPageMetaData metaData : remotePageMetaDataList) {
            if (syncPageIdList.contains(metaData.pageId) == false) {
                syncPageIdList.add(metaData.pageId);
            }
        }
        return syncPageIdList;
    }
}
