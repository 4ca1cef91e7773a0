/*
 * Runs an in-app back-camera screen that photographs pages into the document passed in the
 * launching intent's "bundle" extra and hands the new pages back to the caller. onCreate wires the
 * views, builds the Fotoapparat camera with focus, flash and photo-resolution selectors, and
 * restores newPageList and captureMode after recreation. onStart starts the camera after a short
 * delay, and adjustViewsVisibility then reads the camera capabilities to build the flash cycle,
 * the zoom range and the resolution list. Each shot is saved into a file reserved by the
 * persistence service, confirmed by a task and appended to newPageList; single mode returns at
 * once, while multi mode keeps shooting until done is tapped. updatePresentState redraws buttons,
 * thumbnail and counter from newPageList, captureMode and the saved flash type, so it is called
 * after each change to them.
 */
package com.elvotia.app.activity.camera;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mydocsscanner.document.scanner.R;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSPersistenceService;
import com.elvotia.app.PSSettings;
import com.elvotia.app.activity.BaseActivity;
import com.elvotia.app.activity.Share;
import com.elvotia.app.activity.adapter.ResolutionAdapter;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.model.ResolutionModel;
import com.elvotia.app.task.io.PSConfirmPersistPageTask;
import com.elvotia.app.task.io.PSDeletePageTask;
import com.elvotia.app.util.PSException;

import de.hdodenhof.circleimageview.CircleImageView;

import io.fotoapparat.Fotoapparat;
import io.fotoapparat.capability.Capabilities;
import io.fotoapparat.configuration.UpdateConfiguration;
import io.fotoapparat.error.CameraErrorListener;
import io.fotoapparat.exception.camera.CameraException;
import io.fotoapparat.parameter.Flash;
import io.fotoapparat.parameter.FocusMode;
import io.fotoapparat.parameter.Resolution;
import io.fotoapparat.parameter.ScaleType;
import io.fotoapparat.parameter.Zoom;
import io.fotoapparat.result.PendingResult;
import io.fotoapparat.result.WhenDoneListener;
import io.fotoapparat.view.CameraView;
import io.fotoapparat.view.FocusView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import static io.fotoapparat.log.LoggersKt.logcat;
import static io.fotoapparat.log.LoggersKt.loggers;
import static io.fotoapparat.selector.FlashSelectorsKt.autoFlash;
import static io.fotoapparat.selector.FlashSelectorsKt.off;
import static io.fotoapparat.selector.FlashSelectorsKt.on;
import static io.fotoapparat.selector.FlashSelectorsKt.torch;
import static io.fotoapparat.selector.FocusModeSelectorsKt.autoFocus;
import static io.fotoapparat.selector.FocusModeSelectorsKt.continuousFocusPicture;
import static io.fotoapparat.selector.FocusModeSelectorsKt.fixed;
import static io.fotoapparat.selector.LensPositionSelectorsKt.back;
import static io.fotoapparat.selector.SelectorsKt.firstAvailable;

/**
 * Implements SensorEventListener so that device motion can re-apply the focus mode, and
 * ResolutionAdapter.positionClick so that taps in the horizontal resolution list reach
 * resolutionClick.
 */
public class CameraActivity extends BaseActivity implements SensorEventListener, ResolutionAdapter.positionClick {
    private static final String LOGGING_TAG = "CameraActivity";

    private CameraView cameraView;
    private FocusView focusView;
    private View pinchToZoomView;
    private ScaleGestureDetector scaleGestureDetector;
    /**
     * Set only when the camera capabilities report variable zoom; it stays null on cameras with
     * fixed zoom.
     */
    private Zoom.VariableZoom cameraZoom;
    private ImageView captureView;
    private SensorManager sensorMan;
    private Sensor accelerometer;
    /**
     * Copy of the latest accelerometer values, read only while continuous picture focus is
     * supported.
     */
    private float[] mGravity;
    /**
     * Smoothed change in acceleration magnitude; each event keeps 90% of the old value and adds
     * the new delta, so it decays back toward zero when the device is still.
     */
    private float mAccel;
    /**
     * Both magnitudes start at standard gravity, so a device at rest produces a first delta near
     * zero instead of a jump from zero.
     */
    private float mAccelCurrent;
    private float mAccelLast;
    private ImageButton btnTorch;
    private ImageButton btnCancel;
    private SeekBar zoomSeekBarView;
    private CircleImageView captureResultView;
    private ImageView captureModeView;
    private ImageView captureDoneView;
    private TextView captureCounter;
    private ProgressBar captureProgressWheel;

    /**
     * Multi mode is the default; a saved instance state can override it in onCreate.
     */
    private PSGlobal.PSCameraShotType captureMode = PSGlobal.PSCameraShotType.kPSCameraShotTypeMulti;
    /**
     * Flash types the camera supports, always added in the order Off, Auto, On, Torch; the torch
     * button cycles through them in that order.
     */
    private List<PSGlobal.PSCameraFlashType> displayFlashList = new ArrayList<PSGlobal.PSCameraFlashType>();
    /**
     * The camera's picture resolutions with sizes under 1800 on both sides removed, sorted with
     * the widest first; refilled each time capabilities arrive.
     */
    private List<Resolution> displayResolutionList = new ArrayList<Resolution>();

    /**
     * Becomes true once the camera lists ContinuousFocusPicture; onSensorChanged does nothing
     * until then.
     */
    private boolean isSupportContinuousFocusPicture = false;

    private Fotoapparat fotoapparat;
    private PSDocument document;
    /**
     * Pages confirmed in this session; they are returned to the caller, kept across recreation, or
     * deleted on discard.
     */
    private ArrayList<PSPage> newPageList;

    /**
     * Guards the read-clamp-write of mZoom in setZoom.
     */
    private final Object mCameraLock = new Object();
    /**
     * Zoom as a multiple of the widest view: 1.0 is no zoom, and setZoom keeps it within 1.0 to
     * mMaxZoom.
     */
    private float mZoom = 1.0F;
    /**
     * Highest zoom ratio divided by the lowest; for ratios running from 100 to 400 it is 4.0.
     */
    private float mMaxZoom;
    private boolean supportResolution = false;
    /**
     * Only becomes true after capabilities report variable zoom; until then setZoom ignores every
     * call.
     */
    boolean zoomable = false;

    public ImageButton btnSetting;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setStatusBarColor(Color.parseColor("#1b1a18"));

        setContentView(R.layout.activity_camera);

        // Created before any restore so the list is never null, even when there is no saved state.
        newPageList = new ArrayList<PSPage>();

        cameraView = (CameraView) findViewById(R.id.cameraView);
        focusView = (FocusView) findViewById(R.id.focusView);
        pinchToZoomView = findViewById(R.id.pinchToZoomView);
        captureView = (ImageView) findViewById(R.id.capture);
        btnTorch = (ImageButton) findViewById(R.id.btnTorch);
        btnCancel = (ImageButton) findViewById(R.id.btnCancel);
        zoomSeekBarView = (SeekBar) findViewById(R.id.zoomSeekBar);
        captureResultView = (CircleImageView) findViewById(R.id.captureResult);
        captureModeView = (ImageView)findViewById(R.id.captureMode);
        captureDoneView = (ImageView)findViewById(R.id.captureDone);
        captureCounter = (TextView)findViewById(R.id.captureCounter);
        captureProgressWheel = (ProgressBar)findViewById(R.id.captureProgressWheel);
        cameraView.setVisibility(View.VISIBLE);

        // When a shared Share.dataPSObject is pending, asks before clearing it and finishing;
        // otherwise finishes at once. Neither path calls setResult, so the caller receives a
        // cancelled result.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (Share.dataPSObject != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(CameraActivity.this);
                    builder.setTitle("Abort Contoso Operation");
                    builder.setMessage("Are sure you want to abort this scanning process?");
                    // Not cancelable, so the user must pick Yes or No.
                    builder.setCancelable(false);
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Share.dataPSObject = null;
                            dialog.dismiss();
                            finish();
                        }
                    });
                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog dialog = builder.create();

                    dialog.show();
                } else {
                    finish();
                }


            }
        });


        // setResolution appends to resolutionModels, so it has to run once, before the adapter is
        // given the list.
        setResolution();
        Log.e("size", "onCreate: SIze ==> " + resolutionModels.size());
        recyclerView = (RecyclerView) findViewById(R.id.recycler_resolusion);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // The adapter reports taps through resolutionClick, which maps the position back into
        // resolutionModels.
        recyclerView.setAdapter(new ResolutionAdapter(this,resolutionModels,this));

        // Focus prefers continuous picture focus, then auto, then fixed. Flash uses the saved
        // type, and firstAvailable falls back to off when the camera lacks that mode.
        fotoapparat = Fotoapparat

                .with(this)
                .into(cameraView)
                .focusView(focusView)
                .previewScaleType(ScaleType.CenterCrop)
                .lensPosition(back())
                .focusMode(firstAvailable(
                        continuousFocusPicture(),
                        autoFocus(),
                        fixed()
                ))
                .flash(firstAvailable(
                        getCameraFlash(PSSettings.sharedInstance().defaultCameraFlashType),
                        off()
                ))
                .logger(loggers(logcat()))
                .cameraErrorCallback(new CameraErrorListener() {
                    @Override
                    public void onError(CameraException e) {
                        // Camera errors only raise an error toast; the activity stays open.
                        PSGlobal.toastError(CameraActivity.this, e.toString());
                    }
                })
                .previewScaleType(ScaleType.CenterInside)
                .photoResolution(new Function1<Iterable<Resolution>, Resolution>() {
                    @Override
                    public Resolution invoke(Iterable<Resolution> resolutionIterable) {
                        List<Resolution> resolutionList = convertToPictureResolution(resolutionIterable);
                        sortResolutionList(resolutionList);
                        return getDefaultPictureResolution(resolutionList);
                    }
                })
                .build();

        // Sends every touch to the pinch detector and to the focus view for tap-to-focus, and
        // returns true to consume it. The detector is assigned below, which works because touches
        // arrive only after onCreate returns.
        pinchToZoomView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                scaleGestureDetector.onTouchEvent(event);
                focusView.onTouchEvent(event);
                return true;
            }
        });

        // Both the start of a pinch and each step of it multiply the current zoom by the
        // detector's scale factor.
        scaleGestureDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                onZoom(detector.getScaleFactor(), false);
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                onZoom(detector.getScaleFactor(), true);
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {

            }
        });

        captureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePictureClicked();
            }
        });

        captureModeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchCaptureModeClicked();
            }
        });

        captureDoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doneCaptureClicked();
            }
        });

        // Advances the saved flash type to the next entry of displayFlashList and wraps at the
        // end. With [Off, Auto, On] and a saved On, index 2 becomes 3 and wraps to 0, giving Off.
        // A saved type missing from the list gives index -1, which becomes 0, the first entry. The
        // choice is then saved, sent to the camera and shown on the icon.
        btnTorch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PSSettings settings = PSSettings.sharedInstance();
                PSGlobal.PSCameraFlashType flash = settings.defaultCameraFlashType;
                int nFlash = displayFlashList.indexOf(flash);

                nFlash++;
                if ((nFlash < 0) || (nFlash >= displayFlashList.size()))
                    nFlash = 0;

                // With an empty list, which is the case before capabilities arrive, the saved
                // flash type stays as it is.
                if (nFlash < displayFlashList.size())
                    flash = displayFlashList.get(nFlash);
                settings.defaultCameraFlashType = flash;

                settings.save();

                fotoapparat.updateConfiguration(
                        UpdateConfiguration
                                .builder()
                                .flash(
                                        firstAvailable(
                                                getCameraFlash(PSSettings.sharedInstance().defaultCameraFlashType),
                                                off()
                                        )
                                )
                                .build()
                );

                updatePresentState();
            }
        });

        // The launching intent must carry a "bundle" extra holding a parcelable "document"; each
        // captured page is reserved against it.
        Bundle bundle = getIntent().getBundleExtra("bundle");
        document = bundle.getParcelable("document");

        if (savedInstanceState != null) {
            newPageList = savedInstanceState.getParcelableArrayList("newPageList");
            if (newPageList == null)
                newPageList = new ArrayList<PSPage>();
            // captureMode is stored as a Serializable in onSaveInstanceState and is cast back
            // here.
            captureMode = (PSGlobal.PSCameraShotType) savedInstanceState.get("captureMode");
        }

        sensorMan = (SensorManager)this.getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer only feeds motion-triggered refocus; the listener is registered once
        // the camera has started.
        accelerometer = sensorMan.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mAccel = 0.00f;
        mAccelCurrent = SensorManager.GRAVITY_EARTH;
        mAccelLast = SensorManager.GRAVITY_EARTH;

        updatePresentState();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Keeps the pages already captured and the shot mode when the activity is recreated.
        savedInstanceState.putParcelableArrayList("newPageList", newPageList);
        savedInstanceState.putSerializable("captureMode", captureMode);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Starts the camera 100 ms after onStart, unless the activity has stopped by then. The weak
        // reference keeps a pending runnable from holding the activity alive after it is destroyed.
        WeakReference<CameraActivity> weakRef = new WeakReference<CameraActivity>(this);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                CameraActivity activity = weakRef.get();
                if (activity != null && activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                    activity.fotoapparat.start();
                    activity.adjustViewsVisibility();
                    // Registered here rather than in onCreate, so sensor events only arrive while
                    // the camera is running; onStop unregisters.
                    activity.sensorMan.registerListener(activity, accelerometer,
                            SensorManager.SENSOR_DELAY_UI);
                }
            }
        }, 100);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Undoes both parts of the delayed start in onStart; each return to the foreground repeats
        // that start.
        fotoapparat.stop();
        sensorMan.unregisterListener(this);
    }

    /**
     * Computes the acceleration magnitude sqrt(x²+y²+z²), about 9.81 at rest. A move from 9.81 to
     * 10.30 gives a delta of 0.49, which lifts mAccel above 0.25 and re-applies the focus-mode
     * selector so the camera focuses again after motion.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {

        if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER)
            return;

        if (isSupportContinuousFocusPicture) {
            // Copies the event values before reading them.
            mGravity = event.values.clone();
            // Shake detection
            float x = mGravity[0];
            float y = mGravity[1];
            float z = mGravity[2];
            mAccelLast = mAccelCurrent;
            mAccelCurrent = (float) Math.sqrt(x * x + y * y + z * z);
            float delta = mAccelCurrent - mAccelLast;
            mAccel = mAccel * 0.9f + delta;
            // Make this higher or lower according to how much
            // motion you want to detect
            if (Math.abs(mAccel) > 0.25) {
                System.out.println("zzzz :" + mAccel);
                // Sends the same selector list as onCreate, in the same preference order.
                fotoapparat.updateConfiguration(
                        UpdateConfiguration
                                .builder()
                                .focusMode(firstAvailable(
                                        continuousFocusPicture(),
                                        autoFocus(),
                                        fixed()
                                ))
                                .build()
                );
            }
        }
    }
    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    /**
     * With pages captured, back asks to discard them, which deletes them, instead of returning
     * them. With no pages it behaves normally.
     */
    @Override
    public void onBackPressed() {
        if (newPageList.size() > 0)
        {
            confirmDiscard(newPageList);
        }
        else
        {
            super.onBackPressed();
        }
    }

    RecyclerView recyclerView;
    /**
     * Lists displayResolutionList as "width X height" labels and preselects the current size;
     * nSelected is -1 when that list is empty, because the default is then null. Choosing an entry
     * saves and applies it.
     */
    private void resolutionClicked(View toolbar) {

        Resolution currentResolution = getDefaultPictureResolution(displayResolutionList);
        ArrayList<String> displayResolutionStringList = new ArrayList<String>();

        int nSelected = displayResolutionList.indexOf(currentResolution);

        for (int ndx = 0; ndx < displayResolutionList.size(); ndx++) {
            Resolution resolution = displayResolutionList.get(ndx);
            displayResolutionStringList.add(resolution.width + " X " + resolution.height);
        }

        autoDismissChoiceDialog(
                PSGlobal.PSLocalizedString(R.string.SETTINGS_SCAN_RESOLUTION),
                displayResolutionStringList.toArray(new String[displayResolutionStringList.size()]),
                nSelected,
                android.R.string.cancel,
                new PSChoiceDialogListener() {
                    @Override
                    public void onPositive(int which) {
                        setPictureResolution(displayResolutionList.get(which));
                    }
                    @Override
                    public void onNegative() {

                    }
                }
        );
    }

    /**
     * Fixed labels that do not depend on the camera's capabilities; resolutionClick parses them
     * back into width and height.
     */
    ArrayList<ResolutionModel> resolutionModels = new ArrayList<>();
    private ArrayList<ResolutionModel> setResolution() {

        resolutionModels.add(new ResolutionModel("4160 X 3120"));
        resolutionModels.add(new ResolutionModel("4160 X 2340"));
        resolutionModels.add(new ResolutionModel("4000 X 3000"));
        resolutionModels.add(new ResolutionModel("3840 X 2160"));
        resolutionModels.add(new ResolutionModel("3264 X 2448"));
        resolutionModels.add(new ResolutionModel("3200 X 2400"));
        resolutionModels.add(new ResolutionModel("2976 X 2976"));
        resolutionModels.add(new ResolutionModel("2688 X 1512"));
        resolutionModels.add(new ResolutionModel("2592 X 1944"));
        resolutionModels.add(new ResolutionModel("2592 X 1458"));
        resolutionModels.add(new ResolutionModel("2048 X 1536"));
        resolutionModels.add(new ResolutionModel("1920 X 1080"));
        return resolutionModels;
    }

    /**
     * The title, message and confirm button switch to their "all" wording when more than one page
     * is to be discarded.
     */
    private void confirmDiscard(final ArrayList<PSPage> pageList) {
        confirmDialog(android.R.drawable.ic_dialog_alert,
                pageList.size() > 1 ? PSGlobal.PSLocalizedString(R.string.DISCARD_ALL) : PSGlobal.PSLocalizedString(R.string.DISCARD),
                PSGlobal.PSLocalizedString((pageList.size() > 1 ? R.string.CONFIRM_DISCARD_ALL : R.string.CONFIRM_DISCARD)),
                pageList.size() > 1 ? PSGlobal.PSLocalizedString(R.string.DISCARD_ALL) : PSGlobal.PSLocalizedString(R.string.DISCARD),
                android.R.string.cancel,
                new PSDialogListener() {
                    @Override
                    public void onPositive() {
                        doDiscard(pageList);
                    }
                    @Override
                    public void onNegative() {

                    }
                }
        );
    }

    /**
     * Blocks user input while the delete task runs, then re-enables it and finishes, on failure as
     * well as success, so the screen never stays locked.
     */
    private void doDiscard(final ArrayList<PSPage> pageList) {
        PSGlobal.PS_DISABLE_USER_INTERACTION(this);
        new PSDeletePageTask(pageList, false, new PSDeletePageTask.PSDeletePageTaskListenner() {
            @Override
            public void onSucceed() {
                PSGlobal.PS_ENABLE_USER_INTERACTION(CameraActivity.this);
                finish();
            }

            @Override
            public void onFailed(PSException e) {
                PSGlobal.PS_ENABLE_USER_INTERACTION(CameraActivity.this);
                finish();
            }
        }).go();
    }

    /**
     * In multi mode with at least one page, the done button replaces the mode toggle; otherwise
     * the toggle shows and done is hidden. Once a multi-mode page exists, the mode cannot be
     * switched. The text labels follow their icons' visibility.
     */
    private void updatePresentState() {
        boolean bHidePageCount = true;
        boolean bHideCaptureResult = true;
        boolean bHideCaptureDone = true;

        if ((captureMode == PSGlobal.PSCameraShotType.kPSCameraShotTypeMulti) && (newPageList.size() >= 1))
            bHideCaptureDone = false;
        else
            bHideCaptureDone = true;
        bHideCaptureResult = bHideCaptureDone;

        // Shows the single-page icon in single mode and the PDF icon in multi mode.
        captureModeView.setImageResource(
                captureMode == PSGlobal.PSCameraShotType.kPSCameraShotTypeSingle ?
                        R.drawable.capture_single_page : R.drawable.ic_pdf
        );
        captureModeView.setVisibility(bHideCaptureResult ? View.VISIBLE: View.INVISIBLE);
        captureDoneView.setVisibility(bHideCaptureDone ? View.INVISIBLE: View.VISIBLE);
        findViewById(R.id.captureModeWord).setVisibility(captureModeView.getVisibility());
        findViewById(R.id.captureDoneWord).setVisibility(captureDoneView.getVisibility());

        // Shows the thumbnail of the newest page and the page count whenever at least one page
        // exists, in either mode.
        if (newPageList.size() >= 1) {
            PSPage page = newPageList.get(newPageList.size() - 1);
            Uri uri = Uri.parse("file://" + page.absoluteThumbnailImagePath().getAbsolutePath());
            captureResultView.setImageURI(uri);
            bHidePageCount = false;
        }
        captureResultView.setVisibility(bHidePageCount ? View.INVISIBLE: View.VISIBLE);
        captureCounter.setVisibility(bHidePageCount ? View.INVISIBLE: View.VISIBLE);
        captureCounter.setText("" + newPageList.size());

        btnTorch.setImageResource(getCameraFlashImageResource(PSSettings.sharedInstance().defaultCameraFlashType));
    }

    /**
     * Maps the stored flash type to a Fotoapparat flash selector. Any value not listed gives off,
     * and callers wrap the result in firstAvailable with off as the fallback.
     */
    private Function1 getCameraFlash(PSGlobal.PSCameraFlashType flashType) {
        Function1 flash = off();

        switch (flashType) {
            case kPSCameraFlashTypeOff:
                flash = off();
                break;
            case kPSCameraFlashTypeAuto:
                flash = autoFlash();
                break;
            case kPSCameraFlashTypeOn:
                flash = on();
                break;
            case kPSCameraFlashTypeTorch:
                flash = torch();
                break;
            default:
                break;
        }

        return flash;
    }

    /**
     * Picks the torch button icon for the flash type; the off icon is the default.
     */
    private int getCameraFlashImageResource(PSGlobal.PSCameraFlashType flashType) {
        int resId = R.drawable.ic_flash_off;
        switch (flashType) {
            case kPSCameraFlashTypeOff:
                resId = R.drawable.ic_flash_off;
                break;
            case kPSCameraFlashTypeAuto:
                resId = R.drawable.baseline_flash_auto_24;
                break;
            case kPSCameraFlashTypeOn:
                resId = R.drawable.baseline_flash_on_24;
                break;
            case kPSCameraFlashTypeTorch:
                resId = R.drawable.baseline_flash_torch_24;
                break;
        }
        return resId;
    }

    /**
     * Hides the flash and zoom controls until the camera reports its capabilities. The callback
     * holds the activity only weakly and returns early if the activity has gone. All view and
     * field updates run on the UI thread through runOnUiThread.
     */
    private void adjustViewsVisibility() {
        btnTorch.setVisibility(View.GONE);
        zoomSeekBarView.setVisibility(View.GONE);

        WeakReference<CameraActivity> weakRef = new WeakReference<CameraActivity>(this);

        fotoapparat.getCapabilities().whenAvailable(new Function1<Capabilities, Unit>() {
            @Override
            public Unit invoke(final Capabilities capabilities) {
                CameraActivity activity = weakRef.get();
                if (activity == null)
                    return null;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (capabilities != null) {
                            if (capabilities.getFocusModes().contains(FocusMode.ContinuousFocusPicture.INSTANCE)) {
                                isSupportContinuousFocusPicture = true;
                            }
                            Zoom zoom = capabilities.getZoom();
                            if (zoom != null && zoom instanceof Zoom.VariableZoom) {
                                zoomable = true;
                                cameraZoom = (Zoom.VariableZoom) zoom;
                                // The zoom ratio at the highest index divided by the one at index
                                // 0; for example, 400 over 100 gives 4.0.
                                mMaxZoom = (float) cameraZoom.getZoomRatios().get(cameraZoom.getMaxZoom()) / cameraZoom.getZoomRatios().get(0);

                                // Sets up the slider, pushes the current mZoom to the camera (1.0
                                // on the first start), then moves the slider to match.
                                setupZoomView(cameraZoom);
                                updateZoom();

                                updateZoomView();
                            }

                            // The contains checks keep the list free of duplicates when
                            // capabilities arrive again after a restart.
                            Set<Flash > flashes = capabilities.getFlashModes();
                            if (flashes.contains(Flash.Off.INSTANCE) && !displayFlashList.contains(PSGlobal.PSCameraFlashType.kPSCameraFlashTypeOff))
                                displayFlashList.add(PSGlobal.PSCameraFlashType.kPSCameraFlashTypeOff);
                            if (flashes.contains(Flash.Auto.INSTANCE) && !displayFlashList.contains(PSGlobal.PSCameraFlashType.kPSCameraFlashTypeAuto))
                                displayFlashList.add(PSGlobal.PSCameraFlashType.kPSCameraFlashTypeAuto);
                            if (flashes.contains(Flash.On.INSTANCE) && !displayFlashList.contains(PSGlobal.PSCameraFlashType.kPSCameraFlashTypeOn))
                                displayFlashList.add(PSGlobal.PSCameraFlashType.kPSCameraFlashTypeOn);
                            if (flashes.contains(Flash.Torch.INSTANCE) && !displayFlashList.contains(PSGlobal.PSCameraFlashType.kPSCameraFlashTypeTorch))
                                displayFlashList.add(PSGlobal.PSCameraFlashType.kPSCameraFlashTypeTorch);

                            // The flash button is only useful with at least two choices to cycle
                            // through.
                            btnTorch.setVisibility(displayFlashList.size() > 1 ? View.VISIBLE : View.GONE);

                            Set<Resolution> resolutions = capabilities.getPictureResolutions();
                            // Cleared first so each capabilities callback rebuilds the list from
                            // scratch.
                            displayResolutionList.clear();
                            if (resolutions != null && resolutions.size() > 0) {
                                for (Resolution resolution : resolutions) {
                                    displayResolutionList.add(resolution);
                                }
                                // Drops sizes whose sides are both under 1800: 1920x1080 is kept,
                                // while 1600x1200 is removed.
                                filterResolutionList(1800, displayResolutionList);
                                sortResolutionList(displayResolutionList);
                            }
                            // True only when at least two resolutions remain after filtering.
                            supportResolution = (displayResolutionList.size() <= 1) ? false : true;
                        }
                        // Also covers null capabilities, where the slider stays hidden.
                        if (!zoomable) {
                            zoomSeekBarView.setVisibility(View.GONE);
                        }
                        // Refreshes the controls now that the flash list and icon are known.
                        updatePresentState();
                    }
                });

                return null;
            }
        });
    }

    /**
     * Copies the sizes into a list so they can be sorted and indexed.
     */
    private List<Resolution> convertToPictureResolution(Iterable<Resolution> resolutionIterable) {
        ArrayList<Resolution> resolutionList = new ArrayList<Resolution>();
        for (Resolution resolution : resolutionIterable) {
            resolutionList.add(resolution);
        }

        return resolutionList;
    }

    /**
     * Keeps a size when either side reaches the limit. The loop walks backwards so that removing
     * an index does not shift entries it has yet to visit.
     */
    private void filterResolutionList(int widthLimit, List<Resolution> resolutionList) {
        for (int ndx = resolutionList.size() - 1; ndx >= 0; ndx--) {
            Resolution resolution = resolutionList.get(ndx);
            if (resolution.width < widthLimit && resolution.height < widthLimit) {
                resolutionList.remove(ndx);
            }
        }
    }

    /**
     * Orders sizes mainly by descending width. For 4000x3000 against 3840x2160 the result is
     * (3840-4000)*10+(2160-3000) = -2440, so 4000x3000 comes first. A height gap larger than ten
     * times the width gap decides the order instead.
     */
    private void sortResolutionList(List<Resolution> resolutionList) {
        Collections.sort(resolutionList, new Comparator<Resolution>() {
            @Override
            public int compare(Resolution a, Resolution b) {
                return (b.width - a.width) * 10 + (b.height - a.height);
            }
        });
    }

    /**
     * Returns null for an empty list and returns the saved size if the camera has it. Otherwise it
     * walks from the smallest size upward and returns the first 4:3 size at least as large as the
     * saved one in both sides, else the first and widest entry. With a saved 3000x2000 and the
     * list [4160x3120, 4000x3000, 3840x2160], 3840x2160 fails the 4:3 test (11520 vs 8640) and
     * 4000x3000 passes (12000 vs 12000).
     */
    private Resolution getDefaultPictureResolution(List<Resolution> resolutionList) {
        int defaultWidth = PSSettings.sharedInstance().selectCustomCameraPictureResWidth;
        int defaultHeight = PSSettings.sharedInstance().selectCustomCameraPictureResHeight;

        if (resolutionList.size() <= 0)
            return null;

        for (Resolution resolution : resolutionList) {
            if (resolution.width == defaultWidth && resolution.height == defaultHeight)
                return resolution;
        }

        for (int ndx = resolutionList.size() - 1; ndx >= 0; ndx--) {
            Resolution resolution = resolutionList.get(ndx);
            if (resolution.width < defaultWidth || resolution.height < defaultHeight)
                continue;
            if (resolution.width * 3 == resolution.height * 4)
                return resolution;
        }

        return resolutionList.get(0);
    }

    /**
     * Saves the size first, because the selector it installs reads the saved width and height
     * through getDefaultPictureResolution. A size the camera lacks falls back to the 4:3 rule. The
     * camera is then stopped and started again.
     */
    private void setPictureResolution(Resolution resolution) {
        PSSettings.sharedInstance().selectCustomCameraPictureResWidth = resolution.width;
        PSSettings.sharedInstance().selectCustomCameraPictureResHeight = resolution.height;
        PSSettings.sharedInstance().save();

        fotoapparat.updateConfiguration(
                UpdateConfiguration
                        .builder()
                        .photoResolution(new Function1<Iterable<Resolution>, Resolution>() {
                            @Override
                            public Resolution invoke(Iterable<Resolution> resolutionIterable) {
                                List<Resolution> resolutionList = convertToPictureResolution(resolutionIterable);
                                sortResolutionList(resolutionList);
                                return getDefaultPictureResolution(resolutionList);
                            }
                        })
                        .build()
        );

        fotoapparat.stop();
        fotoapparat.start();
    }

    /**
     * Maps the slider's 0-100 range linearly onto zoom 1.0 to mMaxZoom, only for user drags; with
     * mMaxZoom 4, progress 50 gives 50*3/100+1 = 2.5. Programmatic setProgress calls are ignored,
     * so updateZoomView does not feed back into setZoom.
     */
    private class OnProgressChanged implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        // 进度发生改变的时候调用
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser){
                CameraActivity.this.setZoom((progress * (mMaxZoom - 1.0f) / 100) + 1.0f);
            }
        }
    }

    private void setupZoomView(Zoom.VariableZoom zoom) {
        // The fixed 0-100 range is what OnProgressChanged and updateZoomView assume.
        zoomSeekBarView.setMax(100);
        zoomSeekBarView.setVisibility(View.VISIBLE);
        zoomSeekBarView.setOnSeekBarChangeListener(new OnProgressChanged());
    }

    private void updateZoomView() {
        // The inverse of the slider mapping: mZoom 2.5 with mMaxZoom 4 gives (1.5/3)*100 = 50.
        int progress = (int)( ((mZoom - 1.0f) / (mMaxZoom - 1.0f)) * 100 );
        zoomSeekBarView.setProgress(
                progress
        );
    }

    private void updateZoom() {
        // Fotoapparat takes zoom as a 0 to 1 fraction of its range, so 2.5 out of a maximum of 4
        // is sent as 0.5.
        fotoapparat.setZoom((mZoom - 1.0f) / (mMaxZoom - 1.0f));
    }

    /**
     * Pinch scale factors multiply the current zoom, so successive steps compound; the slider is
     * then synced to the result.
     */
    public void onZoom(float zoomFactor, boolean begin) {
        setZoom(mZoom * zoomFactor);
        updateZoomView();
    }

    private void setZoom(float zoom)
    {
        if (!zoomable)
            return;
        synchronized (mCameraLock)
        {
            // Clamps to the range 1.0 to mMaxZoom, and only sends the zoom to the camera when it
            // actually changes.
            if (zoom < 1.0f) {
                zoom = 1.0f;
            }
            if (zoom > mMaxZoom)
                zoom = mMaxZoom;
            if (mZoom != zoom) {
                mZoom = zoom;
                updateZoom();
            }
        }
    }

    /**
     * Blocks input and shows the spinner, reserves a page for the document, and saves the photo
     * into that page's original-image file. When saving completes, the result is handled on the UI
     * thread.
     */
    private void takePictureClicked() {
        PSGlobal.PS_DISABLE_USER_INTERACTION(this);
        captureProgressWheel.setVisibility(View.VISIBLE);

        PSPersistenceService service = PSPersistenceService.sharedInstance();
        final PSPage prepareToPersistPage = service.prepareToPersistPage(document);

        PendingResult<Unit> photoResult = fotoapparat.takePicture().saveToFile(prepareToPersistPage.absoluteOriginalImagePath());
        photoResult.whenDone(new WhenDoneListener<Unit>() {
            @Override
            public void whenDone(Unit unit) {
                CameraActivity activity = CameraActivity.this;
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.captureProgressWheel.setVisibility(View.INVISIBLE);
                            final File file = prepareToPersistPage.absoluteOriginalImagePath();
                            // A missing or empty file means the capture failed, so only a
                            // non-empty file is confirmed as a page.
                            if (file.exists() && file.length() > 0) {
                                new PSConfirmPersistPageTask(prepareToPersistPage, new PSConfirmPersistPageTask.PSConfirmPersistPageTaskListenner() {
                                    @Override
                                    public void onSucceed(PSPage page) {
                                        // Single mode returns the pages immediately; multi mode
                                        // only refreshes the counter and thumbnail and waits for
                                        // more shots.
                                        newPageList.add(prepareToPersistPage);
                                        if (captureMode == PSGlobal.PSCameraShotType.kPSCameraShotTypeSingle)
                                            doneCapture();
                                        else
                                            updatePresentState();
                                        PSGlobal.PS_ENABLE_USER_INTERACTION(activity);
                                    }
                                    @Override
                                    public void onFailed(PSException exception) {
                                        // On a failed confirm, input is re-enabled and the page is
                                        // not added to newPageList.
                                        PSGlobal.PS_ENABLE_USER_INTERACTION(activity);
                                    }
                                }).go();
                            }
                            else {
                                try {
                                    // Releases the reserved page and removes any partial file so
                                    // nothing is left behind for a failed shot.
                                    PSPersistenceService.sharedInstance().canceledToPersistPage(prepareToPersistPage);
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                } catch (PSException e) {
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                PSGlobal.PS_ENABLE_USER_INTERACTION(activity);
                                // If earlier shots succeeded, they are still returned; with none,
                                // useInAppCamera is saved as false and the activity closes.
                                if (newPageList.size() > 0) {
                                    doneCapture();
                                } else {
                                    PSGlobal.toastWarning(activity, "in-app camera seems not supported, switch to camera app.");
                                    PSSettings.sharedInstance().useInAppCamera = false;
                                    PSSettings.sharedInstance().save();
                                    activity.finish();
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Toggles between single and multi mode; updatePresentState then swaps the icon and the done
     * button.
     */
    private void switchCaptureModeClicked() {
        if (captureMode == PSGlobal.PSCameraShotType.kPSCameraShotTypeSingle)
            captureMode = PSGlobal.PSCameraShotType.kPSCameraShotTypeMulti;
        else
            captureMode = PSGlobal.PSCameraShotType.kPSCameraShotTypeSingle;
        updatePresentState();
    }

    private void doneCaptureClicked() {
        doneCapture();
    }

    /**
     * Returns all pages of this session under "newPageList" with RESULT_OK and closes the
     * activity.
     */
    private void doneCapture() {
        Intent returnIntent = new Intent();
        returnIntent.putParcelableArrayListExtra("newPageList", newPageList);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void resolutionClick(int position) {

        // The position indexes resolutionModels, the "width X height" labels the adapter shows.
        String[] size = resolutionModels.get(position).getResolution().split(" X ");
        // A label such as "3264 X 2448" becomes width 3264 and height 2448, which is saved and
        // applied; if the camera lacks that exact size, getDefaultPictureResolution picks a
        // fallback.
        setPictureResolution(new Resolution(Integer.parseInt(size[0]), Integer.parseInt(size[1])));
    }
}
