/*
 * Takes images shared from other apps and adds them as pages to a document the user picks.
 * processIntent collects image URIs from a single or multiple send intent, then either starts the
 * document picker or first asks for storage permission. The picker's result opens DocumentActivity
 * with the chosen document and the URIs, and that activity's OK result closes this one with OK.
 * When permission is granted later, a storage upgrade task may run before the picker starts; a
 * permanent denial goes through the app settings screen and comes back through onActivityResult.
 * The URI list is kept in the saved instance state so the flow survives recreation.
 */
package com.elvotia.app.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;

import androidx.appcompat.widget.Toolbar;

import com.mydocsscanner.document.scanner.R;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSSettings;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.patch.PatchTask;
import com.elvotia.app.util.PSException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class ReceiveSendActionActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {
    /**
     * Request codes for child activities, here 1, 1002 and 7; each must differ from the others
     * handled in onActivityResult.
     */
    public static final int REQUEST_ADD_DOCUMENT_PAGE = 1;
    public static final int REQUEST_SELECT_TARGET_DOCUMENT = 1002;
    private static final String TAG = "ReceivedActionActivity";
    private static final int RC_WRITE_EXTERNAL_STORAGE_PERM = 123;
    public static final int REQUEST_WRITE_EXTERNAL_STORAGE_APP_SETTING = 7;
    /**
     * URIs of the shared images, filled by processIntent and passed to DocumentActivity once a
     * target document is picked.
     */
    private ArrayList<Uri> imageUris = new ArrayList<Uri>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate:");
        setContentView(R.layout.activity_receive_send_action);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(PSGlobal.PSLocalizedString(R.string.app_name));

        Intent intent = getIntent();
        // Only a fresh start reads the intent. On recreation the flow is already waiting for a
        // child activity's result, and the saved URIs are read back.
        if (savedInstanceState == null) {
            processIntent(intent);
        } else {
            imageUris = savedInstanceState.getParcelableArrayList("imageUris");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        Log.d(TAG, "onSaveInstanceState:");
        state.putParcelableArrayList("imageUris", imageUris);
        super.onSaveInstanceState(state);
    }

    @Override
    public void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent:");
        processIntent(intent);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: requestCode = " + requestCode + " resultCode = " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // On return from the app settings screen, the permission is checked again: if it is still
        // missing the activity cancels, and if granted it continues as after a normal grant.
        if (requestCode == REQUEST_WRITE_EXTERNAL_STORAGE_APP_SETTING) {
            if (!hasStoragePermission()) {
                finishWithCancel();
            } else {
                afterStoragePermissionGranted();
            }
        } else if (requestCode == ReceiveSendActionActivity.REQUEST_SELECT_TARGET_DOCUMENT) {
            if (resultCode == RESULT_OK) {
                Bundle bundle = data.getBundleExtra("bundle");
                // An OK result without a bundle starts nothing and leaves this activity open.
                if (bundle != null) {
                    PSDocument document = bundle.getParcelable("selected_document");
                    startDocumentActivityIntent(document, DocumentActivity.PSDocumentPickerControllerMode.PSDocumentPickerControllerModeAutoPickFromOtherApps);
                }
            } else {
                finishWithCancel();
            }
        } else if (requestCode == ReceiveSendActionActivity.REQUEST_ADD_DOCUMENT_PAGE) {
            // Any other result from DocumentActivity leaves this activity open.
            if (resultCode == RESULT_OK) {
                finishWithOk();
            }
        }
    }

    private void processIntent(Intent intent) {
        String action = intent.getAction();
        String type = intent.getType();
        // Cleared first so that a new intent replaces the previous images rather than adding to
        // them.
        imageUris.clear();
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                PSGlobal.toastDebug(this, "handleSendImage");
                Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (imageUri != null) {
                    imageUris.add(imageUri);
                    // The stream is removed from the intent once copied, so the intent no longer
                    // carries it.
                    intent.removeExtra(Intent.EXTRA_STREAM);
                }
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                PSGlobal.toastDebug(this, "handleSendMultipleImages");
                ArrayList<Uri> imageUriList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (imageUriList != null) {
                    imageUris.addAll(imageUriList);
                    intent.removeExtra(Intent.EXTRA_STREAM);
                }
            }
        }
        // Nothing usable was shared (another action, a non-image type or no stream), so the caller
        // gets RESULT_CANCELED.
        if (imageUris.size() == 0) {
            finishWithCancel();
        } else {
            // With the permission already held, the picker starts at once without going through
            // checkToUpdateStorageVersion.
            if (hasStoragePermission()) {
                startProcessFromOtherApps();
            } else {
                requestStoragePermission();
            }
        }
        PSSettings.sharedInstance().isReceiveSendActionActivityOpen = true;
    }

    private boolean hasStoragePermission() {
        return EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void requestStoragePermission() {
        EasyPermissions.requestPermissions(this, PSGlobal.PSLocalizedString(R.string.permission_storage_rationale), RC_WRITE_EXTERNAL_STORAGE_PERM, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @AfterPermissionGranted(RC_WRITE_EXTERNAL_STORAGE_PERM)
    private void afterStoragePermissionGranted() {
        // The work is posted with no delay, so it runs on a later pass of the main thread's
        // message loop, after the current callback returns. The weak reference lets the posted
        // task skip everything if the activity is no longer reachable.
        final WeakReference<ReceiveSendActionActivity> receiveSendActionActivity = new WeakReference<ReceiveSendActionActivity>(this);
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (receiveSendActionActivity.get() != null) {
                    checkToUpdateStorageVersion(new PSBaseDoneListener() {
                        @Override
                        public void onDone(Object error) {
                            // If the upgrade task reports an error, nothing further starts and the
                            // activity stays open.
                            if (error == null) {
                                startProcessFromOtherApps();
                            }
                        }
                    });
                }
            }
        }, 0);
    }

    /**
     * Opens the document picker in document mode with an empty source list; its result comes back
     * under REQUEST_SELECT_TARGET_DOCUMENT.
     */
    private void startProcessFromOtherApps() {
        Intent intent = new Intent(this, DocumentPickerActivity.class);
        List<PSDocument> sourceDocuments = new ArrayList<PSDocument>();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("source_documents", (ArrayList<? extends Parcelable>) sourceDocuments);
        bundle.putSerializable("pick_mode", DocumentPickerActivity.DocumentPickerActivityMode.PSDocumentPickerControllerModeDocument);
        intent.putExtra("bundle", bundle);
        startActivityForResult(intent, ReceiveSendActionActivity.REQUEST_SELECT_TARGET_DOCUMENT);
    }

    private void startDocumentActivityIntent(PSDocument document, DocumentActivity.PSDocumentPickerControllerMode mode) {
        Intent intent = new Intent(this, DocumentActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("picker_mode", mode);
        bundle.putParcelable("document", document);
        bundle.putString("search_string", "");
        if (imageUris != null) {
            bundle.putParcelableArrayList("image_uris", imageUris);
        }
        intent.putExtra("bundle", bundle);
        startActivityForResult(intent, ReceiveSendActionActivity.REQUEST_ADD_DOCUMENT_PAGE);
    }

    /**
     * Runs the shared PatchTask only when it has not finished all its work and is not already
     * running. A progress dialog stays up until the task reports success or failure, and then
     * listener receives null or the exception. In every other case, including a task already
     * running, listener is told done with null at once.
     */
    private void checkToUpdateStorageVersion(PSBaseDoneListener listener) {
        PatchTask task = PatchTask.sharedInstance();
        if (task.allDone() == false && task.isRunning() == false) {
            task.setListener(new PatchTask.PatchTaskListener() {
                @Override
                public void onSucceed() {
                    dismissProgress();
                    listener.onDone(null);
                }

                @Override
                public void onFailed(PSException pex) {
                    dismissProgress();
                    pex.printStackTrace();
                    listener.onDone(pex);
                }
            });
            showProgress("Please wait", PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING) + "...");
            task.go();
        } else {
            listener.onDone(null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the system's answer to EasyPermissions, which calls the permission callbacks
        // below and, after a grant, the annotated method.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        Log.d(TAG, "onPermissionsGranted:" + requestCode + ":" + perms.size());
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Log.d(TAG, "onPermissionsDenied:" + requestCode + ":" + perms.size());
        // After a permanent denial the user can grant the permission only from the app settings
        // screen. Its return arrives in onActivityResult with
        // REQUEST_WRITE_EXTERNAL_STORAGE_APP_SETTING.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this)
                    .setRequestCode(REQUEST_WRITE_EXTERNAL_STORAGE_APP_SETTING)
                    .setTitle(R.string.permission_rationale_ask_again_title)
                    .setRationale(R.string.permission_rationale_ask_again)
                    .build()
                    .show();
        } else {
            // Otherwise the request is shown again while the permission is still denied.
            if (EasyPermissions.somePermissionDenied(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                requestStoragePermission();
            }
        }
    }

    @Override
    public void onRationaleAccepted(int requestCode) {
        Log.d(TAG, "onRationaleAccepted:" + requestCode);
    }

    @Override
    public void onRationaleDenied(int requestCode) {
        Log.d(TAG, "onRationaleDenied:" + requestCode);
        // Closes without setting a result, so the caller gets RESULT_CANCELED, the default.
        finish();
    }

    /**
     * Both finish helpers send an empty result intent; only the result code tells the caller what
     * happened.
     */
    private void finishWithCancel() {
        setResult(Activity.RESULT_CANCELED, new Intent());
        finish();
    }

    private void finishWithOk() {
        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }
}
