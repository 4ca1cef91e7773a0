package com.elvotia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.mydocsscanner.document.scanner.R;
import com.elvotia.app.util.PSException;
import com.shashank.sony.fancytoastlib.FancyToast;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * App-wide helpers, values and enums. Enum ordinals are stored in the database, in preferences
 * and in parcels, and used as spinner positions, so the order of the constants must not change.
 * The fields that need resources are filled by init, which PSApplication calls at start-up.
 */
public class PSGlobal {

    private static final String TAG = "PSGlobal";

    public static String PS_APP_DISPLAY_NAME;

    public static Drawable DRAWABLE_NOTE;
    public static Drawable DRAWABLE_NOTE_DONE;
    public static Drawable DRAWABLE_OCR;
    public static Drawable DRAWABLE_OCR_DONE;

    // Minimum channel values of a sample pixel that counts as part of a white board.
    public static final int WHITE_BOARD_MIN_RED = 140;
    public static final int WHITE_BOARD_MIN_GREEN = 140;
    public static final int WHITE_BOARD_MIN_BLUE = 140;
    // Minimum channel values of a sample pixel that counts as part of a bluish board.
    public static final int WHITE_BOARD_BLUE_TONE_MIN_RED = 100;
    public static final int WHITE_BOARD_BLUE_TONE_MIN_GREEN = 120;
    public static final int WHITE_BOARD_BLUE_TONE_MIN_BLUE = 140;

    // Fixed sample date for the date/time template lists: day above 12 and an afternoon hour, so
    // every pattern shows which field it formats.
    public static final Date dateSettingsDefault = new GregorianCalendar(2019, Calendar.DECEMBER, 31, 15, 45, 30).getTime();

    public enum PSItemStatus {
        kStatusNormal,
        kStatusTrash
    }

    public enum PSDocumentSortBy {
        kPSDocumentSortByDateCreateASC,
        kPSDocumentSortByDateCreateDESC,
        kPSDocumentSortByDateUpdateASC,
        kPSDocumentSortByDateUpdateDESC,
        kPSDocumentSortByNameASC,
        kPSDocumentSortByNameDESC
    }

    public enum PSTrashDocumentSortBy {
        kPSTrasdDocumentSortByDateDeleteASC,
        kPSTrasdDocumentSortByDateDeleteDESC
    }

    public enum PSImagePickerSortBy {
        kPSImagePickerSortByDateModifiedDESC
    }

    public enum PSLayoutType {
        kGridView,
        kListView
    }

    public enum PSImageQuality {
        kImageQualityHigh,
        kImageQualityMedium
    }

    public enum PSImageType {
        PSImageTypePhotoImage,
        PSImageTypeDocumentImage
    }

    public enum PSPageFileType {
        JPG
    }

    public enum PSEnhanceType {
        kPSEnhanceTypeUndefined,
        kPSEnhanceTypeOriginal,
        kPSEnhanceTypeLighten,
        kPSEnhanceTypeDocumentLevel1,
        kPSEnhanceTypeDocumentLevel2
    }

    public enum PSColorType {
        kPSColorTypeColor,
        kPSColorTypeGrayScale
    }

    public enum PSCameraShotType {
        kPSCameraShotTypeSingle,
        kPSCameraShotTypeMulti
    }

    public enum PSCameraFlashType {
        kPSCameraFlashTypeOff,
        kPSCameraFlashTypeAuto,
        kPSCameraFlashTypeOn,
        kPSCameraFlashTypeTorch
    }

    public enum PSCameraTorchType {
        kPSCameraTorchTypeOff
    }

    public enum PSPageAdjustViewSelectMode {
        PSPageAdjustViewSelectModeUserAdjustableRect,
        PSPageAdjustViewSelectModeFixToFitImage
    }

    public enum PSDocumentPageContentMode {
        kPSDocumentPageContentModeAspectFit,
        kPSDocumentPageContentModeScaleToFill
    }

    public enum PSDocumentPageOrientation {
        kPSDocumentPageOrientationPortrait,
        kPSDocumentPageOrientationLandscape,
        kPSDocumentPageOrientationAuto
    }

    public enum PSShareType {
        kPSShareTypeIntent,
        kPSShareTypeEmailToMySelf,
        kPSShareTypeSaveToDisk
    }

    public enum PSShareFileType {
        kPSShareFileTypePDF,
        kPSShareFileTypeJPG,
        kPSShareFileTypeTXT,
        kPSShareTypeTEXT
    }

    public enum PSShareFileSize {
        kPSShareFileSizeActual,
        kPSShareFileSizeMedium,
        kPSShareFileSizeSmall,
        kPSShareFileSizeSmallest
    }

    /**
     * Fills the fields that need resources. Called once from PSApplication.onCreate.
     */
    public static void init(Context context) {
        PS_APP_DISPLAY_NAME = context.getString(R.string.app_name);
        DRAWABLE_NOTE = ContextCompat.getDrawable(context, R.drawable.ic_note);
        DRAWABLE_NOTE_DONE = ContextCompat.getDrawable(context, R.drawable.ic_note_done);
        DRAWABLE_OCR = ContextCompat.getDrawable(context, R.drawable.ic_ocr);
        DRAWABLE_OCR_DONE = ContextCompat.getDrawable(context, R.drawable.ic_ocr_done);
    }

    public static String PSLocalizedString(int resId) {
        return PSApplication.getAppContext().getString(resId);
    }

    public static void PSLog(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void PSExceptionDialog(Activity activity, PSException e) {
        PSLog("PSException: " + e.getMessage());
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(e.getMessage())
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void PS_ENABLE_USER_INTERACTION(Activity activity) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    public static void PS_DISABLE_USER_INTERACTION(Activity activity) {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * Debug messages are logged always and shown only when the app is debuggable.
     */
    public static void toastDebug(Context context, String message) {
        PSLog(message);
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            FancyToast.makeText(context, message, FancyToast.LENGTH_SHORT, FancyToast.DEFAULT, false).show();
        }
    }

    public static void toastInfo(Context context, String message) {
        FancyToast.makeText(context, message, FancyToast.LENGTH_SHORT, FancyToast.INFO, false).show();
    }

    public static void toastSuccess(Context context, String message) {
        FancyToast.makeText(context, message, FancyToast.LENGTH_SHORT, FancyToast.SUCCESS, false).show();
    }

    public static void toastWarning(Context context, String message) {
        FancyToast.makeText(context, message, FancyToast.LENGTH_LONG, FancyToast.WARNING, false).show();
    }

    public static void toastError(Context context, String message) {
        FancyToast.makeText(context, message, FancyToast.LENGTH_LONG, FancyToast.ERROR, false).show();
    }

    /**
     * Drops the image at this uri from Fresco's memory and disk caches, so views load the file
     * again.
     */
    public static void removeCache(Uri uri) {
        Fresco.getImagePipeline().evictFromCache(uri);
    }
}
