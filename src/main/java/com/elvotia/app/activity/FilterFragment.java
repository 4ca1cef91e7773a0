/*
 * Hosts one scanned page for filter editing: it shows the cropped bitmap, runs an image estimate
 * that can pick an automatic enhancement, re-filters the crop whenever the enhance type or colour
 * mode changes, rotates the display, and finally saves the filtered bitmap with the page. The host
 * activity calls setPage(page, bitmap) before the view is created; onCreateView then inflates the
 * layout, starts the estimate, and on the first layout pass shows the image and applies the stored
 * rotation. Every filter choice writes into the page's process info and then calls
 * filterImageBySelectionOption, whose output reaches resultImage through filterDone. Estimate,
 * filter and save each bracket their work with Start/End listener calls. Across instance saves the
 * two bitmaps go to backup files, and those files are deleted only after a successful save.
 */
package com.elvotia.app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.mydocsscanner.document.scanner.R;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSSettings;
import com.elvotia.app.model.PSImageEstimationInfoBean;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.task.PSEstimateImageTask;
import com.elvotia.app.task.filter.PSBaseFilterOperation;
import com.elvotia.app.task.filter.PSEnhanceDocumentOperation;
import com.elvotia.app.task.filter.PSLightenFilterOperation;
import com.elvotia.app.task.filter.PSOriginalFilterOperation;
import com.elvotia.app.task.io.PSSaveResultImageTask;
import com.elvotia.app.util.FileUtil;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.PSImageUtil;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Keeps two bitmaps, the unchanged crop that every filter reads and the latest filter output, and
 * shows one of them at a time in filterImageView.
 */
public class FilterFragment extends Fragment {
    // input
    public PSPage          page;
    /**
     * Source for every filter run; filter output never replaces it, so each change of option
     * starts again from the crop rather than stacking effects.
     */
    private Bitmap          cropedImage;
    // output
    public Bitmap          resultImage;

    /**
     * Set in onAttach and cleared in onDetach; task results can arrive after detach, so each
     * callback checks it for null.
     */
    private FilterFragmentListener        mListener;

    private SubsamplingScaleImageView filterImageView;
    private int originalWidth;
    private int originalHeight;

    /**
     * Stays null until the estimate task succeeds or the lighten path computes it synchronously;
     * the lighten filter needs its white and black points.
     */
    private PSImageEstimationInfoBean   imageEstimationInfoBean;

    public FilterFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Normalises the rotation into 0..359 before the page is parcelled, so the restored page
        // already holds the wrapped angle.
        saveChange();

        outState.putParcelable("filterEditingPage", page);

        File file;

        // Bitmaps are not put in the bundle; each is written to a fixed backup file and only its
        // path is stored. Recycled bitmaps are skipped because compressing them would throw.
        if (null != cropedImage && (! cropedImage.isRecycled())) {
            file = FileUtil.pathForBackupCropFile();
            outState.putString("cropedImage", file.getAbsolutePath());
            writeBitmap(cropedImage, file);
        }

        if (null != resultImage && (! resultImage.isRecycled())) {
            file = FileUtil.pathForBackupResultFile();
            outState.putString("resultImage", file.getAbsolutePath());
            writeBitmap(resultImage, file);
        }
    }

    /**
     * Writes the bitmap as JPEG at quality 100, overwriting the file. Errors are only printed, so
     * the caller cannot tell whether the file was written. The stream is closed in finally whether
     * or not compress succeeded.
     */
    private void writeBitmap(Bitmap bm, File file)
    {
        FileOutputStream out = null;

        try
        {
            out = new FileOutputStream(file);

            bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        catch (Exception e)
        {
            try
            {
                e.printStackTrace();
            }
            catch (Exception eIOE)
            {
                eIOE.printStackTrace();
            }
        }
        finally
        {
            try
            {
                if (out != null)
                {
                    out.close();
                    out = null;
                }
            }
            catch (Exception eIOE)
            {
                eIOE.printStackTrace();
            }
        }

    }

    /**
     * Returns null after showing an error dialog if decoding fails, and onCreateView stores that
     * null in the field unchanged.
     */
    private Bitmap readBitmap(String path)
    {
        Bitmap bitmap = null;

        try
        {
            bitmap = PSImageUtil.decodeBitmapFile(path, 100000);
        }
        catch (PSException eE)
        {
            eE.printStackTrace();
            PSGlobal.PSExceptionDialog(getActivity(), eE);
        }

        return bitmap;
    }

    /**
     * Recycles the result first; if both fields point to the same bitmap, the isRecycled check
     * stops the crop branch from recycling it twice.
     */
    private void recycledProcessImages()
    {
        if (null != resultImage && (! resultImage.isRecycled()))
        {
            PSImageUtil.safeRecycledBitmap(resultImage);
            resultImage = null;
        }

        if (null != cropedImage && (! cropedImage.isRecycled()))
        {
            PSImageUtil.safeRecycledBitmap(cropedImage);
            cropedImage = null;
        }
    }

    /**
     * Called only after a successful save, so backup files written by onSaveInstanceState
     * otherwise remain on disk.
     */
    private void deleteSavedProcessImages()
    {
        File file;

        file= FileUtil.pathForBackupCropFile();
        if (file.exists())
        {
            file.delete();
        }

        file= FileUtil.pathForBackupResultFile();
        if (file.exists())
        {
            file.delete();
        }
    }

    public void onDestroy()
    {
        // Bitmaps are released before super.onDestroy; any task still running after this point
        // would be reading recycled bitmaps.
        recycledProcessImages();

        System.gc();

        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // True only on fresh creation; it decides whether the estimate also applies an automatic
        // filter or just refreshes the estimate data, leaving a restored resultImage untouched.
        final boolean first;
        if (savedInstanceState != null)
        {
            first = false;

            // The restored page replaces whatever setPage(page, bitmap) supplied to this instance.
            page = savedInstanceState.getParcelable("filterEditingPage");

            String cropedImagePath = savedInstanceState.getString("cropedImage");
            if (null != cropedImagePath)
            {
                cropedImage = readBitmap(cropedImagePath);
            }

            String resultImagePath = savedInstanceState.getString("resultImage");
            if (null != resultImagePath)
            {
                resultImage = readBitmap(resultImagePath);
            }
        }
        else
        {
            first = true;
        }

        final View view = inflater.inflate(R.layout.fragment_filter, container, false);

        filterImageView = (SubsamplingScaleImageView) view.findViewById(R.id.filterImageView);
        // Waits for the first layout so the view has a size before an image is set; the listener
        // removes itself after one run so later layout passes do not reset the image.
        ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                originalWidth = filterImageView.getWidth();
                originalHeight = filterImageView.getHeight();
                // A restored or already filtered result is preferred; otherwise the plain crop is
                // shown.
                if (resultImage != null) {
                    filterImageView.setImage(ImageSource.cachedBitmap(resultImage));
                }
                else {
                    filterImageView.setImage(ImageSource.cachedBitmap(cropedImage));
                }
                // Applies the page's stored rotation to the view; it must run after
                // filterImageView has been found.
                setPage();

                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                if (mListener != null)
                {
                    mListener.onFilterFragmentViewCreated();
                }
            }
        });

        // The estimate starts right after inflation, before the layout callback; it reads
        // cropedImage, so the bitmap must already come from setPage or from the restored state.
        if (first)
        {
            estimate(true);
        }
        else
        {
            estimate(false);
        }
        return view;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener, or attaching fails with a RuntimeException.
        if (context instanceof FilterFragmentListener) {
            mListener = (FilterFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement FilterFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Host entry point for a fresh fragment; it must be called before onCreateView, because the
     * estimate and the first layout read both fields. The bitmap reference is stored as given.
     */
    public void setPage(PSPage page, Bitmap bitmap) {
        this.page = page;
        this.cropedImage	= bitmap;
    }

    /**
     * Only reapplies the stored rotation to the view; it does not change the page or the bitmaps.
     */
    private void setPage()
    {
        rotateTo(page.getDocumentProcessInfo().userRotateDegree, false);
    }

    ///////////////////////////////////////////////////////////////////////
    // Estimate For Easy Auto-Processing
    //////////////////////////////////////////////////////////////////////

    private void estimate(final boolean applyNow)
    {
        // Reports the start, then runs PSEstimateImageTask on the crop and reports the end, with
        // an exception on failure, before any automatic filter is started.
        if (mListener != null)
        {
            mListener.onFilterFragmentStartEstimate();
        }

        PSEstimateImageTask task = new PSEstimateImageTask(cropedImage, new PSEstimateImageTask.PSEstimateImageTaskListenner() {
            @Override
            public void onSucceed(PSImageEstimationInfoBean psImageEstimationInfoBean) {
                if (mListener != null)
                {
                    mListener.onFilterFragmentEndEstimate(null);
                }

                imageEstimationInfoBean = psImageEstimationInfoBean;

                // On a restored fragment the new estimate is only kept for later lighten runs and
                // the current image is left as is.
                if (!applyNow) {
                    return;
                }

                // Try to apply Easy Mode
                if (page.getDocumentProcessInfo().enhanceType!= PSGlobal.PSEnhanceType.kPSEnhanceTypeUndefined)
                {
                    // A saved enhance type wins over the estimate; Original, and any value other
                    // than the three listed, goes to originalImage.
                    switch (page.getDocumentProcessInfo().enhanceType) {
                        case kPSEnhanceTypeLighten:
                            lightenFilter(true);
                            break;
                        case kPSEnhanceTypeDocumentLevel1:
                            enhanceDocumentLevel1Filter(true);
                            break;
                        case kPSEnhanceTypeDocumentLevel2:
                            enhanceDocumentLevel2Filter(true);
                            break;
                        default:
                            originalImage(true);
                            break;
                    }
                }
                else
                {
                    // With no saved type the estimate decides: a photo gets lighten, a document
                    // gets the settings default. Any other image type gets no filter, and the view
                    // keeps the crop.
                    if (imageEstimationInfoBean.imageType == PSGlobal.PSImageType.PSImageTypePhotoImage)
                    {
                        lightenFilter(true);
                    }
                    else if (imageEstimationInfoBean.imageType == PSGlobal.PSImageType.PSImageTypeDocumentImage)
                    {
                        // Only an explicit Level1 default selects Level1; every other default
                        // value falls through to Level2.
                        if (PSSettings.sharedInstance().defaultDocumentEnhanceType == PSGlobal.PSEnhanceType.kPSEnhanceTypeDocumentLevel1)
                        {
                            enhanceDocumentLevel1Filter(true);
                        }
                        else
                        {
                            enhanceDocumentLevel2Filter(true);
                        }
                    }
                }
            }

            @Override
            public void onFailed(PSException e) {
                if (mListener != null)
                {
                    mListener.onFilterFragmentEndEstimate(e);
                }
            }
        });

        task.go();
    }


    ///////////////////////////////////////////////////////////////////////
    // Filter Processor
    //////////////////////////////////////////////////////////////////////

    private void filterImageBySelectionOption(final boolean applyNow)
    {
        // Reports the start and shows the crop at once. It then releases the old result, picks the
        // operation from enhanceType with the current colorType, and starts it; the result arrives
        // through filterHandler.
        if (mListener != null)
        {
            mListener.onFilterFragmentStartFilter();
        }

        // Switches the view back to the crop first, so it no longer shows the result bitmap that
        // is recycled just below.
        filterImageView.setImage(ImageSource.cachedBitmap(cropedImage));

        // Release Image Filtered Image Display (one place)
        if (null != resultImage && resultImage != cropedImage)
        {
            // The crop is never recycled here because it is the input to the filter being started.
            PSImageUtil.safeRecycledBitmap(resultImage);
            resultImage     = null;
        }
        System.gc();

        // On success the end call comes before filterDone stores the bitmap; on failure only the
        // listener is told, and resultImage stays null.
        PSBaseFilterOperation.PSFilterListenner filterHandler = new PSBaseFilterOperation.PSFilterListenner() {
            @Override
            public void onSucceed(Bitmap resultImage) {
                if (mListener != null)
                {
                    mListener.onFilterFragmentEndFilter(null);
                }

                filterDone(resultImage, applyNow);
            }

            @Override
            public void onFailed(PSException e) {
                if (mListener != null)
                {
                    mListener.onFilterFragmentEndFilter(e);
                }
            }
        };

        PSBaseFilterOperation filter = null;
        // Until an enhance type is chosen, the colour mode applies to the plain cropped image.
        if (page.getDocumentProcessInfo().enhanceType == PSGlobal.PSEnhanceType.kPSEnhanceTypeOriginal
                || page.getDocumentProcessInfo().enhanceType == PSGlobal.PSEnhanceType.kPSEnhanceTypeUndefined)
        {
            filter = new PSOriginalFilterOperation(cropedImage, page.getDocumentProcessInfo().colorType, filterHandler);
        }
        else if  (page.getDocumentProcessInfo().enhanceType == PSGlobal.PSEnhanceType.kPSEnhanceTypeLighten)
        {
            // Before the estimate has reported, the white and black points are sampled here.
            if (imageEstimationInfoBean == null)
            {
                try
                {
                    // Runs the estimate on the calling thread. A failure goes through the same
                    // handler, so the listener still gets the End call that matches the Start
                    // above.
                    imageEstimationInfoBean = PSEstimateImageTask.syncGo(cropedImage);
                }
                catch (Exception e)
                {
                    filterHandler.onFailed(new PSException(e));
                    return;
                }
            }
            // The white and black points from the estimate parameterise the lighten pass together
            // with the colour mode.
            filter = new PSLightenFilterOperation(cropedImage, imageEstimationInfoBean.whitePoint, imageEstimationInfoBean.blackPoint, page.getDocumentProcessInfo().colorType, filterHandler);
        }
        else if (page.getDocumentProcessInfo().enhanceType == PSGlobal.PSEnhanceType.kPSEnhanceTypeDocumentLevel1)
        {
            filter = new PSEnhanceDocumentOperation(cropedImage, PSGlobal.PSEnhanceType.kPSEnhanceTypeDocumentLevel1, page.getDocumentProcessInfo().colorType, filterHandler);
        }
        else if (page.getDocumentProcessInfo().enhanceType == PSGlobal.PSEnhanceType.kPSEnhanceTypeDocumentLevel2)
        {
            filter = new PSEnhanceDocumentOperation(cropedImage, PSGlobal.PSEnhanceType.kPSEnhanceTypeDocumentLevel2, page.getDocumentProcessInfo().colorType, filterHandler);
        }

        filter.go();
    }


    /**
     * Shows the new bitmap, then releases any earlier result that is not the crop. For example, if
     * two filter runs overlap, the first result is stored and the second run's filterDone recycles
     * it before storing its own.
     */
    private void filterDone(Bitmap image, boolean applyNow)
    {
        filterImageView.setImage(ImageSource.cachedBitmap(image));

        // Release Image Filtered Image Display (one place)
        if (null != resultImage && resultImage != cropedImage)
        {
            PSImageUtil.safeRecycledBitmap(resultImage);
            resultImage     = null;
        }
        System.gc();

        resultImage = image;
    }



    ///////////////////////////////////////////////////////////////////////
    // Process: Original
    //////////////////////////////////////////////////////////////////////

    public void originalImage(boolean applyNow)
    {
        // Each option writes into the page's process info before filtering, so the operation
        // chooser, get_enhanceType and the saved page all see the new choice.
        page.getDocumentProcessInfo().enhanceType = PSGlobal.PSEnhanceType.kPSEnhanceTypeOriginal;
        filterImageBySelectionOption(applyNow);
    }

    ///////////////////////////////////////////////////////////////////////
    // Process: Lighten
    //////////////////////////////////////////////////////////////////////

    public void lightenFilter(boolean applyNow)
    {
        page.getDocumentProcessInfo().enhanceType = PSGlobal.PSEnhanceType.kPSEnhanceTypeLighten;
        filterImageBySelectionOption(applyNow);
    }

    ///////////////////////////////////////////////////////////////////////
    // Process: Enhance Document
    //////////////////////////////////////////////////////////////////////

    public void enhanceDocumentLevel1Filter(boolean applyNow)
    {
        page.getDocumentProcessInfo().enhanceType = PSGlobal.PSEnhanceType.kPSEnhanceTypeDocumentLevel1;
        filterImageBySelectionOption(applyNow);
    }

    public void enhanceDocumentLevel2Filter(boolean applyNow)
    {
        page.getDocumentProcessInfo().enhanceType = PSGlobal.PSEnhanceType.kPSEnhanceTypeDocumentLevel2;
        filterImageBySelectionOption(applyNow);
    }

    ///////////////////////////////////////////////////////////////////////
    // Process: Color Mode
    //////////////////////////////////////////////////////////////////////

    public void colorModeFilter(boolean applyNow)
    {
        // Colour setters leave enhanceType alone, so the current enhancement runs again with the
        // new colour mode.
        page.getDocumentProcessInfo().colorType = PSGlobal.PSColorType.kPSColorTypeColor;
        filterImageBySelectionOption(applyNow);
    }

    public void grayScaleModeFilter(boolean applyNow)
    {
        page.getDocumentProcessInfo().colorType = PSGlobal.PSColorType.kPSColorTypeGrayScale;
        filterImageBySelectionOption(applyNow);
    }

    ///////////////////////////////////////////////////////////////////////
    // Get Value
    //////////////////////////////////////////////////////////////////////

    public PSGlobal.PSEnhanceType get_enhanceType()
    {
        // Both getters read the page, so they reflect the last option chosen or restored.
        return page.getDocumentProcessInfo().enhanceType;
    }

    public PSGlobal.PSColorType get_colorType()
    {
        return page.getDocumentProcessInfo().colorType;
    }

    ///////////////////////////////////////////////////////////////////////
    // Image Layout Ratational
    //////////////////////////////////////////////////////////////////////

    public void rotateTo(float angle, boolean applyNow)
    {
        // Only the display orientation changes here; the pixels are not rotated. The int cast
        // drops any fraction, so 90.7 is shown as 90.
        filterImageView.setOrientation((int)angle);

        page.getDocumentProcessInfo().userRotateDegree = angle;
    }

    public void rotateRight(boolean applyNow)
    {
        // Adds 90 and wraps, for example 270 becomes 360 and then 0.
        float angle = page.getDocumentProcessInfo().userRotateDegree;

        angle += 90.0;
        angle = ((int)angle) % 360;

        rotateTo(angle, applyNow);
    }

    public void rotateLeft(boolean applyNow)
    {
        float angle;

        // Zero or negative angles count as 360, so 0 turns left to 270 instead of -90; for example
        // 90 becomes 0.
        if (page.getDocumentProcessInfo().userRotateDegree <= 0)
        {
            angle = 360;
        }
        else
        {
            angle = page.getDocumentProcessInfo().userRotateDegree;
        }

        angle -= 90.0;
        angle = ((int)angle) % 360;

        rotateTo(angle, applyNow);
    }

    public void saveChange()
    {
        // Truncates and wraps into 0..359, for example -90 becomes 270 and 450 becomes 90.
        float angle = ((int)page.getDocumentProcessInfo().userRotateDegree) % 360;
        if (angle < 0)
        {
            angle += 360;
        }

        page.getDocumentProcessInfo().userRotateDegree = angle;
    }

    public void save()
    {
        // Interaction stays disabled until the save task reports; both callbacks enable it again.
        PSGlobal.PS_DISABLE_USER_INTERACTION(getActivity());

        saveChange();

        // Only the two document levels become the new default used by the estimate path; lighten
        // and original leave it unchanged, while the colour mode is always stored.
        if (page.getDocumentProcessInfo().enhanceType == PSGlobal.PSEnhanceType.kPSEnhanceTypeDocumentLevel1 ||
           page.getDocumentProcessInfo().enhanceType == PSGlobal.PSEnhanceType.kPSEnhanceTypeDocumentLevel2)
        {
            PSSettings.sharedInstance().defaultDocumentEnhanceType = page.getDocumentProcessInfo().enhanceType;
        }

        PSSettings.sharedInstance().defaultColorMode = page.getDocumentProcessInfo().colorType;
        PSSettings.sharedInstance().save();

        if (mListener != null)
        {
            mListener.onFilterFragmentStartSave();
        }

        // Saves the page together with the current filter output; the settings flag decides
        // whether the scan is also saved to the gallery.
        PSSaveResultImageTask task = new PSSaveResultImageTask(page, resultImage, PSSettings.sharedInstance().autoSaveScanToGallery,
                new PSSaveResultImageTask.PSSaveResultImageTaskListenner() {
            @Override
            public void onSucceed() {
                PSGlobal.PS_ENABLE_USER_INTERACTION(getActivity());

                // Backup files are removed only after success, so a failed save can still be
                // restored from them.
                deleteSavedProcessImages();

                if (mListener != null)
                {
                    mListener.onFilterFragmentEndSave(page, null);
                }
            }

            @Override
            public void onFailed(PSException e) {
                PSGlobal.PS_ENABLE_USER_INTERACTION(getActivity());

                if (mListener != null)
                {
                    // On failure the listener receives no page, only the exception.
                    mListener.onFilterFragmentEndSave(null, e);
                }
            }
        });

        task.go();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface FilterFragmentListener {
        /**
         * Called once, from the first layout pass, after the image and rotation are set.
         */
        void onFilterFragmentViewCreated();

        void onFilterFragmentStartEstimate();
        /**
         * Each End call carries null on success and the exception on failure, and follows the
         * matching Start call.
         */
        void onFilterFragmentEndEstimate(PSException excp);

        void onFilterFragmentStartFilter();
        void onFilterFragmentEndFilter(PSException excp);

        void onFilterFragmentStartSave();
        void onFilterFragmentEndSave(PSPage page, PSException excp);
    }
}
