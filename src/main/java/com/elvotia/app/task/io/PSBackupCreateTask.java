/*
 * Writes a tar archive of the app's storage folder to a caller-supplied output stream on a
 * background scheduler, and reports per-page progress to a weakly held listener on the Android
 * main thread. One shared instance holds the storage, stream, listener and progress object, so
 * setStorage and setOutputStream must be called before go or goWithScheduler. The archive first
 * takes the allowed files directly inside the app folder, then the allowed files of each page's
 * folder. Each file is stored under "app_data/" plus its path relative to the app folder. A cancel
 * sets a flag on the current WaitingHandler, and that flag is checked after each page.
 */
package com.elvotia.app.task.io;

import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.WaitingHandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.io.IOUtils;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PSBackupCreateTask {

    /**
     * Volatile so the double-checked locking in sharedInstance never hands out a partly
     * constructed object.
     */
    private static volatile PSBackupCreateTask sharedInstance = null;

    private PSStorage storage;

    private BackupCreateProgress backupCreateProgress = new BackupCreateProgress();
    /**
     * Held weakly so the task does not keep the listener alive; once it is collected, every
     * callback is skipped.
     */
    private WeakReference<PSBackupCreateTaskListenner> wListener;
    private WaitingHandler waitingHandler;

    /**
     * Set from the number of pages selected for backup each time the observable is subscribed.
     */
    int pageCount;

    private OutputStream outputStream;

    /**
     * Exact file names accepted from the app folder; addFolderContent also accepts any name
     * containing the database name.
     */
    private  final List<String> appFolderFiles = new ArrayList<>();
    private  final List<String> pageFolderFiles = new ArrayList<>();

    /**
     * Sum of each page's resultFileSize, recomputed from zero on every subscription.
     */
    long estimateSize;

    public static PSBackupCreateTask sharedInstance() {

        //force dubble lock
        if (sharedInstance == null) {
            // Locking on the class means two first callers cannot each create an instance.
            synchronized (PSBackupCreateTask.class) {

                // double check
                if (sharedInstance == null)
                    sharedInstance = new PSBackupCreateTask();
            }
        }

        return sharedInstance;
    }

    private PSBackupCreateTask() {
        appFolderFiles.add(".version");
        appFolderFiles.add(".nomedia");

        pageFolderFiles.add("etag.json");
        pageFolderFiles.add("process.info");
        pageFolderFiles.add("result.jpg");
        pageFolderFiles.add("thumbnail.jpg");
    }

    public void setStorage(PSStorage storage) {
        this.storage = storage;
    }

    public void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }



    public void setListener(PSBackupCreateTaskListenner listener) {

        this.wListener = new WeakReference<>(listener);

    }

    /**
     * True from goWithScheduler until onCompleted or onError has been delivered on the main
     * thread.
     */
    private boolean inProgress;

    public boolean isInprogress() {
        return this.inProgress;
    }


    /**
     * Has no effect before the first run because no handler exists yet; during a run the loop
     * stops only after the page being archived is finished.
     */
    public void cancelCreateBackup() {
        if (this.waitingHandler != null) {
            this.waitingHandler.runCanceled = true;
        }
    }

    /**
     * Returns true before any run has started.
     */
    public boolean isCancel() {
        if (this.waitingHandler != null) {
            return this.waitingHandler.runCanceled;
        }

        return true;
    }


    /**
     * The same object is mutated and emitted in every onNext, so listeners always see the latest
     * counts.
     */
    public BackupCreateProgress getBackupCreateProgress() {
        return backupCreateProgress;
    }

    public Subscription go() {
        return goWithScheduler(Schedulers.io());
    }

    public Subscription goWithScheduler(Scheduler scheduler) {

        // A fresh WaitingHandler per run means a cancel from an earlier run does not carry over.
        this.inProgress = true;

        waitingHandler = new WaitingHandler();

        backupCreateProgress.progress = 0;
        backupCreateProgress.total = 0;

        return Observable.create(new Observable.OnSubscribe<BackupCreateProgress>() {
            @Override
            public void call(Subscriber<? super BackupCreateProgress> subscriber) {

                estimateSize = 0;
                // Everything inside call runs on the given scheduler when subscribed, including
                // this database query.
                List<PSPage> pages = storage.dbService().selectAllPageToBackup();
                pageCount = pages.size();
                for (PSPage p : pages) {
                    estimateSize += p.resultFileSize;
                }

                // Progress counts pages, so with 3 pages the listener receives progress 1, 2 and 3
                // against a total of 3.
                backupCreateProgress.total = pageCount;

                File appFolder = storage.getAppStorageDir();

                try {



                    final TarArchiveOutputStream taos = (TarArchiveOutputStream) new ArchiveStreamFactory().
                            createArchiveOutputStream("tar",
                                    new BufferedOutputStream(
                                            outputStream));
                    // GNU long-name mode lets entry names longer than 100 characters be written
                    // instead of failing.
                    taos.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU);


                    //add the app files
                    addFolderContent(taos, appFolder, appFolder.getAbsolutePath(), appFolderFiles, waitingHandler, subscriber);

                    for (PSPage page: pages) {


                        // The base path is the app folder rather than the page folder, so page
                        // entries keep their subfolder path inside the archive.
                        addFolderContent(taos, page.absoluteStoragePath(), appFolder.getAbsolutePath(), pageFolderFiles, waitingHandler, subscriber);


                        backupCreateProgress.progress += 1;
                        subscriber.onNext(backupCreateProgress);

                        // Checked after emitting, so the page just written is still counted; the
                        // run then completes and the listener gets isCancel true.
                        if (waitingHandler.isRunCanceled()) {
                            break;
                        }
                    }


                    // Closing writes the tar end records and closes the caller's stream through
                    // the buffered wrapper.
                    taos.close();

                    subscriber.onCompleted();
                }catch (Exception e) {
                    // The caller's stream is closed so the partial archive is not left open.
                    IOUtils.closeQuietly(outputStream);
                    subscriber.onError(e);
                }


            }
        }).subscribeOn(scheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BackupCreateProgress>() {
            @Override
            public void onCompleted() {
                inProgress = false;
                if (wListener != null && wListener.get() != null) {
                    wListener.get().onBackupCreateSucceed(waitingHandler.isRunCanceled());
                }
            }

            @Override
            public void onError(Throwable e) {
                inProgress = false;
                if (wListener != null && wListener.get() != null) {
                    // Any other throwable is wrapped so the listener always receives a
                    // PSException.
                    PSException exception = e instanceof PSException ?
                            (PSException)e : new PSException(e);
                    wListener.get().onBackupCreateFailed(exception);
                }
            }

            @Override
            public void onNext(BackupCreateProgress progress) {
                if (wListener != null && wListener.get() != null) {
                    wListener.get().onBackupCreateProgress(progress);
                }
            }
        });
    }



    /**
     * Only direct children are archived, not subfolders. If folder is missing or not a directory,
     * listFiles returns null, the loop throws NullPointerException, and the run ends through
     * onError.
     */
    private void addFolderContent(final ArchiveOutputStream taos,
                                  final File folder,
                                  String absoluteBasePath,
                                  List<String> filesName,
                                  final WaitingHandler waitingHandler,
                                  Subscriber subscriber) throws FileNotFoundException, IOException {
        if (absoluteBasePath == null) {
            absoluteBasePath = folder.getAbsolutePath();
        }

        for (File f : folder.listFiles()) {
            // The double negation reduces to: the name is in filesName, or it contains the
            // database name.
            if (!f.isDirectory() &&
                    !(!filesName.contains(f.getName()) && !isDBFile(f.getName()))) {

                addFile(taos, f, absoluteBasePath, waitingHandler, subscriber);

            }
        }
    }


    /**
     * Matches by substring, so a name such as "pdfclarity.db-journal" also counts.
     */
    private boolean isDBFile(String fileName) {
        if (fileName == null) {
            return false;
        } else if (fileName.indexOf("pdfclarity.db") >= 0 ) {
            return true;
        } else {
            return false;
        }
    }

    private void addFile(final ArchiveOutputStream taos,
                          final File f,
                          String absoluteBasePath,
                          final WaitingHandler waitingHandler,
                          Subscriber subscriber) throws FileNotFoundException, IOException {
        if (absoluteBasePath == null) {
            absoluteBasePath = f.getAbsolutePath();
        }

        BufferedInputStream origin = null;
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(f);
            origin = new BufferedInputStream(fileInputStream, 2048);

            int count;
            byte data[] = new byte[2048];

            String abs = f.getAbsolutePath();

            // Drops the base path and its separator. For example, base "/data/app" and file
            // "/data/app/p1/result.jpg" give "p1/result.jpg", then "app_data/p1/result.jpg". The
            // file must lie under the base path.
            abs = abs.substring(absoluteBasePath.length()+1);
            abs = "app_data/" + abs;

            TarArchiveEntry entry = new TarArchiveEntry(f, abs);

            // The tar header records the entry size before the data, so it must match the bytes
            // copied below.
            entry.setSize(f.length());
            taos.putArchiveEntry(entry);

            while ((count = origin.read(data, 0, 2048)) != -1) {

                taos.write(data, 0, count);
            }


            taos.closeArchiveEntry();

        } finally {
            // Errors while closing are only printed, so they never replace an exception from the
            // copy.
            try {
                if (origin != null) {
                    origin.close();
                }

                if (fileInputStream != null) {
                    fileInputStream.close();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * All three callbacks arrive on the Android main thread.
     */
    public interface PSBackupCreateTaskListenner {
        void onBackupCreateProgress(BackupCreateProgress progress);
        void onBackupCreateSucceed(boolean isCancel);
        void onBackupCreateFailed(PSException e);
    }

    public static class BackupCreateProgress {
        public int progress;
        public int total;
    }


}
