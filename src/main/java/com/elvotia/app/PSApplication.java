package com.elvotia.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.mydocsscanner.document.scanner.R;
import com.elvotia.app.notification.PSNotification;
import com.elvotia.app.sync.storage.PSLocalFileSyncableStorage;
import com.elvotia.app.task.io.PSSyncStorageTask;

import java.io.File;

import nu.pattern.OpenCV;

/**
 * The manifest's Application. Sets up the libraries and app singletons before any activity runs,
 * and counts started activities to tell whether the app is in the foreground.
 */
public class PSApplication extends Application implements Configuration.Provider {

    private static PSApplication instance;

    private int startedActivityCount = 0;

    public static Context getAppContext() {
        return instance;
    }

    public static PSApplication get() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                startedActivityCount++;
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivityCount--;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });

        PSGlobal.init(this);

        // Java code paths only: Fresco's native code is not used.
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .experiment().setNativeCodeDisabled(true)
                .build();
        Fresco.initialize(this, config, null, false);

        // The remote config must be loaded before the first PSSettings.sharedInstance(), which
        // reads the document name templates.
        FirebaseApp.initializeApp(this);
        FirebaseRemoteConfig rc = FirebaseRemoteConfig.getInstance();
        rc.setDefaultsAsync(R.xml.remote_config_defaults);
        PSRemoteConfig.sharedInstance().load(rc);

        PSNotification.sharedInstance().init(this);

        // Sync's remote: a plain folder that PSLocalFileSyncableStorage keeps in step with the library.
        PSSyncStorageTask.sharedInstance().setSyncableStorage(new PSLocalFileSyncableStorage(
                new File(Environment.getExternalStorageDirectory(), "AppFleetScannerSync")));

        OpenCV.loadLocally();
    }

    /** WorkManager (the sync worker) starts on first use with its default configuration. */
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    public boolean isAppOnForegrounded() {
        return startedActivityCount > 0;
    }
}
