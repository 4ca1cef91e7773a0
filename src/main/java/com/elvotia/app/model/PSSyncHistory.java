/*
 * Maps one row of the sync_history table, a record of one sync run with its account, cloud type,
 * times, connection, status, error and per-kind change counts, to fields and back. A cursor
 * constructor fills the fields by column position, and getContentValue turns them back into named
 * columns for a database write. Equality and hashing use only the primary key.
 */
package com.elvotia.app.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.elvotia.app.sync.PSSyncAccount;
import com.elvotia.app.sync.PSSyncStorageManager;
import com.elvotia.app.util.NetworkUtil;

import java.util.Date;

public class PSSyncHistory {

    public static final String TABLE_NAME = "sync_history";
    /**
     * Matches the 30 columns the cursor constructor reads: nine header fields, three totals, nine
     * local counts and nine remote counts.
     */
    public static int columnCount = 30;

    // PRIMARY KEY
    public int syncHistoryId;

    // OTHER FIELDS
    public Date dateCreated;

    public String accountId;
    public PSSyncAccount.SyncCloudType syncCloudType;

    public Date dateStart;
    public Date dateEnd;
    public NetworkUtil.ConnectionStatus connectionStatus;
    public PSSyncStorageManager.PSSyncStatus syncStatus;
    public String errorMessage;

    public int totalDir;
    public int totalDoc;
    public int totalPage;

    public int localDirAdd;
    public int localDirUpdate;
    public int localDirTrash;
    public int localDocAdd;
    public int localDocUpdate;
    public int localDocTrash;
    public int localPageAdd;
    public int localPageUpdate;
    public int localPageTrash;

    public int remoteDirAdd;
    public int remoteDirUpdate;
    public int remoteDirTrash;
    public int remoteDocAdd;
    public int remoteDocUpdate;
    public int remoteDocTrash;
    public int remotePageAdd;
    public int remotePageUpdate;
    public int remotePageTrash;

    public PSSyncHistory() {
        super();
    }

    public PSSyncHistory(Cursor cr) {
        this(cr, 0);
    }

    /**
     * Reads 30 consecutive columns starting at startingColPos, so a caller whose query puts other
     * columns first can pass their count as the offset. The read order is fixed and differs from
     * the field order above, with cloud type before account id, so the query's column order must
     * match it.
     */
    public PSSyncHistory(Cursor cr, int startingColPos) {
        int colPos = startingColPos;

        syncHistoryId = cr.getInt(colPos); colPos ++;

        // Enums are stored as ordinals. An ordinal past the end of values() throws inside the try,
        // the exception is swallowed, and the default set on the line before is kept.
        syncCloudType = PSSyncAccount.SyncCloudType.GoogleDrive;
        try { syncCloudType = PSSyncAccount.SyncCloudType.values()[cr.getInt(colPos)]; } catch (Exception e) {} colPos ++;
        accountId = cr.getString(colPos); colPos ++;

        dateCreated = new Date(cr.getLong(colPos)); colPos ++;

        // A NULL column becomes a null Date rather than the epoch. getContentValue then leaves
        // these keys out, so an update does not change the stored value.
        dateStart = cr.isNull(colPos) ? null : new Date(cr.getLong(colPos)); colPos ++;
        dateEnd = cr.isNull(colPos) ? null : new Date(cr.getLong(colPos)); colPos ++;

        // Same ordinal fallback as for the cloud type, but here the caught exception's stack trace
        // is printed before TYPE_WIFI is kept.
        connectionStatus = NetworkUtil.ConnectionStatus.TYPE_WIFI;
        try { connectionStatus = NetworkUtil.ConnectionStatus.values()[cr.getInt(colPos)]; } catch (Exception e) { e.printStackTrace(); } colPos ++;

        // An unreadable status ordinal falls back to STATUS_SYNC_SUCCESS.
        syncStatus = PSSyncStorageManager.PSSyncStatus.STATUS_SYNC_SUCCESS;
        try { syncStatus = PSSyncStorageManager.PSSyncStatus.values()[cr.getInt(colPos)]; } catch (Exception e) {} colPos ++;
        errorMessage = cr.getString(colPos); colPos ++;

        totalDir = cr.getInt(colPos); colPos ++;
        totalDoc = cr.getInt(colPos); colPos ++;
        totalPage = cr.getInt(colPos); colPos ++;

        localDirAdd = cr.getInt(colPos); colPos ++;
        localDirUpdate = cr.getInt(colPos); colPos ++;
        localDirTrash = cr.getInt(colPos); colPos ++;
        localDocAdd = cr.getInt(colPos); colPos ++;
        localDocUpdate = cr.getInt(colPos); colPos ++;
        localDocTrash = cr.getInt(colPos); colPos ++;
        localPageAdd = cr.getInt(colPos); colPos ++;
        localPageUpdate = cr.getInt(colPos); colPos ++;
        localPageTrash = cr.getInt(colPos); colPos ++;

        remoteDirAdd = cr.getInt(colPos); colPos ++;
        remoteDirUpdate = cr.getInt(colPos); colPos ++;
        remoteDirTrash = cr.getInt(colPos); colPos ++;
        remoteDocAdd = cr.getInt(colPos); colPos ++;
        remoteDocUpdate = cr.getInt(colPos); colPos ++;
        remoteDocTrash = cr.getInt(colPos); colPos ++;
        remotePageAdd = cr.getInt(colPos); colPos ++;
        remotePageUpdate = cr.getInt(colPos); colPos ++;
        remotePageTrash = cr.getInt(colPos); colPos ++;

    }

    /**
     * Keys are column names, so their order here does not matter, unlike in the cursor
     * constructor. syncCloudType, connectionStatus and dateCreated are dereferenced without a null
     * check and must be set before calling. Only syncStatus, dateStart and dateEnd are skipped
     * when null.
     */
    public ContentValues getContentValue() {
        ContentValues val = new ContentValues();
        val.put("i_sync_history_id", syncHistoryId);

        val.put("i_sync_cloud_type", syncCloudType.ordinal());
        val.put("c_account_id", accountId);

        val.put("i_date_created", dateCreated.getTime());

        if(dateStart != null) val.put("i_date_start", dateStart.getTime());
        if(dateEnd != null) val.put("i_date_end", dateEnd.getTime());
        val.put("i_connection_status", connectionStatus.ordinal());
        if(syncStatus != null) val.put("i_sync_status", syncStatus.ordinal());
        val.put("c_error_message", errorMessage);

        val.put("i_total_dir", totalDir);
        val.put("i_total_doc", totalDoc);
        val.put("i_total_page", totalPage);

        val.put("i_local_dir_add", localDirAdd);
        val.put("i_local_dir_update", localDirUpdate);
        val.put("i_local_dir_trash", localDirTrash);
        val.put("i_local_doc_add", localDocAdd);
        val.put("i_local_doc_update", localDocUpdate);
        val.put("i_local_doc_trash", localDocTrash);
        val.put("i_local_page_add", localPageAdd);
        val.put("i_local_page_update", localPageUpdate);
        val.put("i_local_page_trash", localPageTrash);

        val.put("i_remote_dir_add", remoteDirAdd);
        val.put("i_remote_dir_update", remoteDirUpdate);
        val.put("i_remote_dir_trash", remoteDirTrash);
        val.put("i_remote_doc_add", remoteDocAdd);
        val.put("i_remote_doc_update", remoteDocUpdate);
        val.put("i_remote_doc_trash", remoteDocTrash);
        val.put("i_remote_page_add", remotePageAdd);
        val.put("i_remote_page_update", remotePageUpdate);
        val.put("i_remote_page_trash", remotePageTrash);
        return val;
    }

    /**
     * Identity is only syncHistoryId, so two records that both still hold the default id 0 compare
     * equal whatever their other fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PSSyncHistory)) {
            return false;
        }

        PSSyncHistory other = (PSSyncHistory) o;

        return syncHistoryId == other.syncHistoryId;
    }

    /**
     * Returns the id itself, which keeps hashing consistent with equals.
     */
    @Override
    public int hashCode() {
        return this.syncHistoryId;
    }

}
