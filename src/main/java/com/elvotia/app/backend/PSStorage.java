/*
 * Manages the app's storage folder: it fixes the paths of subfolders and hidden temp and backup
 * files, opens the database there, and tracks a storage format version kept as JSON in a
 * ".version" file. defaultStorage builds the shared instance and calls connect. connect creates
 * the folders, opens the DBService and reads the version. Until connect has run, version is null,
 * so needUpdate and updateStorageToCurrentVersion depend on it. When the stored version is below
 * CURRENT_VERSION, the upgrade rewrites document and page ids behind a file backup that is
 * restored if anything fails.
 */
package com.elvotia.app.backend;

import com.google.gson.Gson;
import com.elvotia.app.PSApplication;
import com.elvotia.app.PSSettings;
import com.elvotia.app.util.FileUtil;
import com.elvotia.app.util.PSException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.commons.io.FileUtils;

public class PSStorage {


    /**
     * Read outside the lock in defaultStorage, so it is volatile.
     */
    private static volatile PSStorage defaultStorage;


    /**
     * Storage format version this code expects; a stored versionCode below it triggers
     * updateStorageToCurrentVersion's upgrade.
     */
    public int CURRENT_VERSION = 1;

    public static class PSStorageVersion {
        int versionCode;
    }

    private PSStorageVersion version;
    private File appStorageDir = null;
    private File originalImageDir = null;
    private File shareDir = null;
    private File nomedia = null;
    private File backup_crop_file = null;
    private File backup_result_file = null;
    private File storage_version = null;

    private File temp_compress_jpeg_file = null;

    private File temp_jpg_file = null;

    private File temp_pdf_file = null;
    private File temp_sync_jpg_file = null;
    private File temp_txt_file = null;


    private static String DATABASE_NAME = "pdfclarity.db";
    private static final int DATABASE_VERSION = 4;

    public DBService dbService() {
        return _dbService;
    }

    private DBService _dbService;


    public boolean isConnect() {
        return _dbService != null;
    }

    /**
     * Must run before dbService, needUpdate or updateStorageToCurrentVersion are used. An empty
     * .nomedia file tells Android's media scanner to skip the folder; if creating it fails, the
     * error is only printed.
     */
    public void connect() {

        if (!originalImageDir.exists()) {
            originalImageDir.mkdirs();
        }

        if (!shareDir.exists()) {
            shareDir.mkdirs();
        }

        if (!nomedia.exists()) {
            try {
                nomedia.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        _dbService = new DBService(PSApplication.getAppContext(), appStorageDir.getAbsolutePath(), DATABASE_NAME, DATABASE_VERSION);

        _dbService.checkAndPrepareIfDBUpgradeFailed(DATABASE_VERSION);

        readStorageVersion();
    }

    public static PSStorage defaultStorage() {

        if (defaultStorage == null) {
            synchronized (PSStorage.class) {
                if (defaultStorage == null) {
                    File appStorageDir = new File(PSSettings.sharedInstance().defaultStoragePath);
                    // File.canWrite is also false for a folder that does not exist. In that case
                    // the code falls back to the default app path and saves it to settings, so
                    // later launches use that path.
                    if (!appStorageDir.canWrite()) {
                        appStorageDir = new File(FileUtil.defaultAppStoragePath());
                        PSSettings.sharedInstance().defaultStoragePath = appStorageDir.getAbsolutePath();
                        PSSettings.sharedInstance().save();
                    }

                    if (!appStorageDir.exists()) {
                        appStorageDir.mkdir();
                    }


                    defaultStorage = new PSStorage(appStorageDir);
                    defaultStorage.connect();

                }
            }
        }

        return defaultStorage;
    }


    /**
     * Only builds File objects; nothing touches the disk until connect runs.
     */
    public PSStorage(File appStorageDir) {
        this.appStorageDir = appStorageDir;
        this.originalImageDir = new File(appStorageDir, ".original");
        this.shareDir = new File(appStorageDir, "share");
        this.nomedia = new File(appStorageDir, ".nomedia");

        this.backup_crop_file = new File(appStorageDir, ".backup_crop.jpg");
        this.backup_result_file = new File(appStorageDir, ".backup_result.jpg");

        this.temp_compress_jpeg_file = new File(appStorageDir, ".compress_jpeg.jpg");

        this.temp_pdf_file = new File(appStorageDir, ".temp.pdf");
        this.temp_jpg_file = new File(appStorageDir, ".temp.jpg");
        this.temp_txt_file = new File(appStorageDir, ".temp.txt");
        this.storage_version = new File(appStorageDir, ".version");
        this.temp_sync_jpg_file = new File(appStorageDir, ".temp_sync.jpg");


    }

    public File getAppStorageDir() {
        return appStorageDir;
    }

    public File getOriginalImageDir() {
        return originalImageDir;
    }

    public File getShareDir() {
        return shareDir;
    }

    public File getBackup_crop_file() {
        return backup_crop_file;
    }

    public File getBackup_result_file() {
        return backup_result_file;
    }

    public File getTemp_pdf_file() {
        return temp_pdf_file;
    }

    public File getTemp_jpg_file() {
        return temp_jpg_file;
    }

    public File getTemp_txt_file() {
        return temp_txt_file;
    }

    public File getTemp_sync_jpeg_file() {
        return temp_sync_jpg_file;
    }

    public File getTemp_compress_jpeg_file() {
        return temp_compress_jpeg_file;
    }

    /**
     * If the .version file is missing or unreadable, the catch leaves a fresh PSStorageVersion
     * whose versionCode is 0. needUpdate then returns true because 0 is less than 1.
     */
    private void readStorageVersion() {
        InputStreamReader reader = null;
        try {
            Gson gson = new Gson();
            reader = new InputStreamReader(new FileInputStream(storage_version));
            this.version = gson.fromJson(reader, PSStorageVersion.class);
        } catch (Exception e) {
            e.printStackTrace();
            this.version = new PSStorageVersion();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public PSStorageVersion getStorageVersion() {
        return version;
    }

    public boolean needUpdate() {
        return version.versionCode < CURRENT_VERSION;
    }

    /**
     * Only the step from 0 to 1 exists. A versionCode of 0 runs updateFrom0_1, and any other value
     * below CURRENT_VERSION changes nothing.
     */
    public void updateStorageToCurrentVersion() throws PSException {
        if (version.versionCode < CURRENT_VERSION) {
            //need update
            if (version.versionCode == 0) {
                updateFrom0_1();
            }
        }
    }

    /**
     * Copies the database to "pdfclarity.db.bak" first, then rewrites document ids and then page
     * ids. It records version 1 and deletes the backup only after writeStorageVersion returns.
     */
    private void updateFrom0_1() throws PSException {
        File dbFile = new File(appStorageDir, DATABASE_NAME);

        File bkDbFile = new File(appStorageDir, DATABASE_NAME + ".bak");
        try {
            FileUtils.copyFile(dbFile, bkDbFile);

            dbService().updatePSDocumentIds(dbService().selectAllDocumentIdsForImprovePrimaryKey());
            dbService().updatePSPageIds(dbService().selectAllPageIdsToImprovePrimaryKey());

            version.versionCode = 1;

            writeStorageVersion();

            bkDbFile.delete();
        } catch (Exception e){
            // On failure, the database helper is closed before the backup is copied back over the
            // database file. The original exception is then rethrown wrapped in a PSException; a
            // failed restore is only printed.
            try {
                _dbService.getDbHelper().close();

                FileUtils.copyFile(bkDbFile, dbFile);
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }

            throw new PSException(e);
        }
    }


    /**
     * Writes the version as Gson JSON, such as {"versionCode":1}. A null version writes nothing,
     * and any write error is only printed.
     */
    private void writeStorageVersion() {
        FileOutputStream fileOutputStream = null;
        try {
            if (version == null) return;

            Gson gson = new Gson();
            String json = gson.toJson(version);

            fileOutputStream = new FileOutputStream(storage_version);
            fileOutputStream.write(json.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
