/*
 * Plain holder for the sync account, stored as Gson JSON by PSSyncPreference.
 */
package com.elvotia.app.sync;

public class PSSyncAccount {
    public enum SyncCloudType {
        GoogleDrive,
        Dropbox,
        LocalFile
    }

    public String accountId;
    public String accountDisplayName;
    public String accountPhotoUrl;
    public SyncCloudType syncCloudType;
}
