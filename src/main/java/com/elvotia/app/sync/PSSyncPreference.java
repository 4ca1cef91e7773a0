/*
 * Keeps the last sync account in memory and in a private preferences file as Gson JSON. The
 * constructor resets, loads, then saves right back, so the stored value matches what was read.
 * Callers change lastSyncAccount and then call save to persist it.
 */
package com.elvotia.app.sync;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvotia.app.PSApplication;

public class PSSyncPreference {
    private final String KEY_LAST_SYNC_ACCOUNT = "KEY_LAST_SYNC_ACCOUNT";
    private final String syncPreference = "sync_pref";

    /**
     * volatile so the double-checked locking in sharedInstance hands other threads a fully built
     * object.
     */
    private volatile static PSSyncPreference sharedInstance;

    public static PSSyncPreference sharedInstance() {
        if(sharedInstance == null){
            synchronized(PSSyncPreference.class){
                if(sharedInstance == null){
                    sharedInstance = new PSSyncPreference();
                }
            }
        }
        return sharedInstance;
    }

    public PSSyncAccount lastSyncAccount;

    /**
     * Private, so sharedInstance is the only way to construct it; load must come after
     * resetToDefault so a stored account overrides the null default.
     */
    private PSSyncPreference() {
        this.resetToDefault();
        this.load();
        this.save();
    }

    private void resetToDefault() {
        this.lastSyncAccount = null;
    }

    private void load() {
        SharedPreferences pref = PSApplication.getAppContext().getSharedPreferences(syncPreference, Context.MODE_PRIVATE);
        String json = pref.getString(KEY_LAST_SYNC_ACCOUNT, null);
        // A missing key leaves the account null; JSON is parsed with the same Gson as sync files,
        // and the cloud type is read by its enum name.
        if(json != null)
            this.lastSyncAccount = PSFileSyncUtil.getGsonSerialization().fromJson(json, PSSyncAccount.class);
        else
            this.lastSyncAccount = null;
    }

    public void save() {
        SharedPreferences pref = PSApplication.getAppContext().getSharedPreferences(syncPreference, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        if(this.lastSyncAccount != null)
            editor.putString(KEY_LAST_SYNC_ACCOUNT, PSFileSyncUtil.getGsonSerialization().toJson(this.lastSyncAccount));
        else
            editor.putString(KEY_LAST_SYNC_ACCOUNT, null);
        // commit writes synchronously on the calling thread.
        editor.commit();
    }
}
