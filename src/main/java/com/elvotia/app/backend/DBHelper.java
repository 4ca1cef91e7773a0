/*
 * Opens the app's SQLite database through SQLiteAssetHelper, with the database file placed in the
 * given storage directory.
 */
package com.elvotia.app.backend;

import android.content.Context;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

public class DBHelper extends SQLiteAssetHelper {

    public DBHelper(Context context, String storagePath, String databaseName, int databaseVersion) {
        super(context, databaseName, storagePath, null, databaseVersion);
    }
}
