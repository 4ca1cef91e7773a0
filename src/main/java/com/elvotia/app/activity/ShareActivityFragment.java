/*
 * Lets the user pick how scanned documents are shared or saved: output format, size level, file
 * name, target app or storage folder. The fragment reads a PSShareObject from its arguments or
 * saved state, then changes it in place as the spinners, name field and overwrite box change.
 * reloadSupportIntent rebuilds shareIntent and the list of matching apps whenever the format
 * changes, and updatePresentState shows or hides the controls to match. Picking an app or pressing
 * the save button hands the shareObject and shareIntent to the host activity, which must implement
 * ShareActivityFragmentListener. The chosen folder and recent apps are kept in PSSettings.
 */
package com.elvotia.app.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.folderselector.FolderChooserDialog;
import com.mydocsscanner.document.scanner.R;
import com.elvotia.app.PSApplication;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSSettings;
import com.elvotia.app.helper.RecyclerItemClickListener;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSLauncher;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.model.bean.PSShareDocumentBean;
import com.elvotia.app.model.bean.PSShareObject;
import com.elvotia.app.util.FileUtil;
import com.elvotia.app.util.FormatUtil;
import com.elvotia.app.util.PSMimeType;
import com.elvotia.app.util.StringUtil;
import com.elvotia.app.util.VersionUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The host activity does the actual export; this fragment only collects choices and reports them
 * once through the listener.
 */
public class ShareActivityFragment extends Fragment {


    private static final String    TAG                               = "ShareActivityFragment";

    /**
     * Request code for the system folder picker; onActivityResult ignores any result that does not
     * carry it.
     */
    public static final int        REQUEST_ACTION_OPEN_DOCUMENT_TREE = 3001;

    private RecyclerView           mRecyclerView;
    private MyAdapter              mAdapter;
    private RecyclerView.LayoutManager mGridManager;
    private RecyclerView.LayoutManager mLinearManager;


    /**
     * Holds the user's current choices, which the spinner and click listeners change in place; it
     * is saved in onSaveInstanceState so the choices survive the fragment being recreated.
     */
    private PSShareObject          shareObject;
    /**
     * Rebuilt by reloadSupportIntent for intent and email-to-myself shares; an app click then
     * fixes its target class before the intent is passed on.
     */
    private Intent                 shareIntent;
    private ShareActivityFragmentListener listener;

    private TextView               txtFilenameTitle;
    private EditText               txtFilename;
    private TextView               txtShareAsTitle;
    private TextView               txtFileSizeTitle;
    private Spinner                spinFileType;
    private Spinner                spinFileSize;
    private TextView               textFileSize;
    private View                   containerFileType;
    private View                   containerFilename;
    private View                   containerFileSize;
    private View                   containerStorageFolder;
    private TextView               txtStorageFolderTitle;
    private TextView               txtStorageFolder;
    private Button                 btnStorageFolder;
    private CheckBox               chkOverwrite;
    private View                   buttonConfirmSaveToStorage;
    

    /**
     * Called once the user either picks an app from the list or confirms saving to storage.
     */
    public interface ShareActivityFragmentListener {
        public void onShareActivityFragmentSelected(PSShareObject shareObject, Intent shareIntent);
    }

    public ShareActivityFragment() {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {

        // Arguments are read first and saved state then takes over, so a recreated fragment keeps
        // the type and size the user picked instead of the original request.
        this.shareObject = getArguments().getParcelable("shareObject");
        
        if (savedInstanceState != null) {
            this.shareObject = savedInstanceState.getParcelable("shareObject");
        }


        View rootView = inflater.inflate(R.layout.fragment_share, container, false);

        // initView must run before the next two calls, because both use the views and the
        // RecyclerView it sets up.
        initView(rootView);

        reloadSupportIntent();
        updatePresentState();

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws at attach time if the host does not implement the listener, so the later listener
        // calls never find it unset.
        if (context instanceof ShareActivityFragmentListener) {
            listener = (ShareActivityFragmentListener) context;
        }
        else {
            throw new RuntimeException(context.toString() + " must ShareActivityFragmentListener");
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored under the same key onCreateView reads back.
        outState.putParcelable("shareObject", this.shareObject);
        super.onSaveInstanceState(outState);
    }

    private void initView(View rootView) {

        containerFilename = rootView.findViewById(R.id.containerFileName);
        txtFilenameTitle = (TextView) rootView.findViewById(R.id.txtFilenameTitle);
        txtFilename = (EditText) rootView.findViewById(R.id.txtFilename);
        containerFileType = rootView.findViewById(R.id.containerFileType);
        txtShareAsTitle = (TextView) rootView.findViewById(R.id.txtShareAsTitle);
        txtFileSizeTitle = (TextView) rootView.findViewById(R.id.txtFileSizeTitle);
        spinFileType = (Spinner) rootView.findViewById(R.id.spinFileType);
        spinFileSize = (Spinner) rootView.findViewById(R.id.spinFileSize);
        textFileSize = (TextView) rootView.findViewById(R.id.textFileSize);
        containerFileSize = rootView.findViewById(R.id.containerFileSize);

        containerStorageFolder = rootView.findViewById(R.id.containerStorageFolder);
        txtStorageFolderTitle = (TextView) rootView.findViewById(R.id.txtStorageFolderTitle);
        txtStorageFolder = (TextView) rootView.findViewById(R.id.txtStorageFolder);
        btnStorageFolder = (Button) rootView.findViewById(R.id.btnStorageFolder);
        chkOverwrite = (CheckBox) rootView.findViewById(R.id.chkOverwrite);

        txtFilenameTitle.setText(PSGlobal.PSLocalizedString(R.string.FILE_NAME)+": ");
        txtShareAsTitle.setText(PSGlobal.PSLocalizedString(R.string.SHARE_AS)+": ");
        txtFileSizeTitle.setText(PSGlobal.PSLocalizedString(R.string.FILE_SIZE)+": ");
        txtStorageFolderTitle.setText(PSGlobal.PSLocalizedString(R.string.STORAGE_FOLDER)+": ");

        // Selecting the whole name on focus lets the user replace the document title by simply
        // typing.
        txtFilename.setSelectAllOnFocus(true);


        // Spinner positions are mapped to PSShareFileType by ordinal in both directions, both in
        // the setSelection below and in values()[position] in the item listener, so this list's
        // order has to follow the enum's order. The text formats are offered only when the share
        // holds at least one OCR document.
        final String[] fileTypes;
        if (shareObject.allOCRDocument() > 0) {
            if (shareObject.shareType == PSGlobal.PSShareType.kPSShareTypeSaveToDisk) {
                fileTypes = new String[]{".pdf", ".jpg", ".txt"};
            }
            else {
                fileTypes = new String[]{".pdf", ".jpg", ".txt", "text"};
            }
        }
        else {
            fileTypes = new String[]{".pdf", ".jpg"};
        }


        final ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, fileTypes );
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);


        // Pages saved at JPEG quality 100 are summed apart from the rest, because each size level
        // below scales the two groups by different percentages.
        long totalLosslessFileSize = 0;
        long totalLossyFileSize = 0;

        for (PSShareDocumentBean b : shareObject.shareDocumentBeanList) {
            for (PSPage p : b.pageList) {
                if (p.jpgQuality == 100) {
                    totalLosslessFileSize += p.resultFileSize;
                }
                else {
                    totalLossyFileSize += p.resultFileSize;
                }
            }
        }

        long totalLargeFileSize = totalLosslessFileSize + totalLossyFileSize;
        // Multiplying before dividing keeps integer precision. For example, 1,000,000 lossless
        // bytes and 2,000,000 lossy bytes give 1,760,000 for medium, 1,360,000 for small and
        // 1,070,000 for smallest, while large is the plain total of 3,000,000.
        long totalMediumFileSize = (totalLosslessFileSize * 26 / 100) + (totalLossyFileSize * 75 / 100);
        long totalSmallFIleSize = (totalLosslessFileSize * 20 / 100) + (totalLossyFileSize * 58 / 100);
        long totalSmallestFileSize = (totalLosslessFileSize * 15 / 100) + (totalLossyFileSize * 46 / 100);

        final String[] fileSizes = new String[] {
            PSGlobal.PSLocalizedString(R.string.LARGE) + " (" + FormatUtil.formatPageSize(totalLargeFileSize)+")",
            PSGlobal.PSLocalizedString(R.string.MEDIUM) + " (~" + FormatUtil.formatPageSize(totalMediumFileSize)+")",
            PSGlobal.PSLocalizedString(R.string.SMALL) + " (~" + FormatUtil.formatPageSize(totalSmallFIleSize)+")",
            PSGlobal.PSLocalizedString(R.string.SMALLEST) + " (~" + FormatUtil.formatPageSize(totalSmallestFileSize)+")"
        };
        final ArrayAdapter<String> fileSizeAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, fileSizes );
        fileSizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinFileType.setAdapter(spinnerArrayAdapter);
        spinFileSize.setAdapter(fileSizeAdapter);
        // This text takes the place of the size spinner for the TXT format (see
        // updatePresentState) and shows the OCR size.
        textFileSize.setText(" "+FormatUtil.formatPageSize(this.shareObject.getShareDocumentOcrSize()));

        try {
            // An ordinal past the end of this share's list, such as a text format when no OCR
            // document exists, falls back to the first entry, and the share object is reset to PDF
            // to match.
            int id = shareObject.shareFileType.ordinal();
            if (id >= 0 && id < fileTypes.length) {
                spinFileType.setSelection(id);
            }
            else {
                spinFileType.setSelection(0);
                shareObject.shareFileType = PSGlobal.PSShareFileType.kPSShareFileTypePDF;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }


        // The name field is filled only when one document is shared, which is also when
        // isShowFilename can show it.
        if (shareObject.shareDocumentBeanList.size() == 1) {
            final String documentTitle = shareObject.shareDocumentBeanList.get(0).document.documentTitle;
            txtFilename.setText(documentTitle);
            txtFilename.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean focused) {
                    // Leaving the field empty restores the document title when focus is lost, so
                    // an empty name is never shown as the user's choice.
                    if (!focused && StringUtil.isEmpty(txtFilename.getText().toString())) {
                        txtFilename.setText(documentTitle);
                    }
                }
            });
        }


        // Relies on the four size entries being listed in the same order as the PSShareFileSize
        // enum.
        spinFileSize.setSelection(shareObject.shareFileSize.ordinal());


        buttonConfirmSaveToStorage = rootView.findViewById(R.id.buttonConfirmSaveToStorage);



        // RecyclerView
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.my_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mLinearManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLinearManager);
        mRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(getContext()));
        // Returning false hides the keyboard but still lets the touch go on to the list, so
        // scrolling and item clicks work as usual.
        mRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideSoftKeyboard();
                return false;
            }
        });


        spinFileType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Changing the format changes which apps can accept it and which controls apply,
                // so the app list and the visible controls are both rebuilt.
                shareObject.shareFileType = PSGlobal.PSShareFileType.values()[position];
                reloadSupportIntent();
                updatePresentState();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        spinFileType.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideSoftKeyboard();
                return false;
            }
        });


        spinFileSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Only the size is stored; unlike the format, it does not change the intent or
                // which apps are listed.
                shareObject.shareFileSize = PSGlobal.PSShareFileSize.values()[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        spinFileSize.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideSoftKeyboard();
                return false;
            }
        });
        
        
        btnStorageFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                hideSoftKeyboard();

                // Where the system tree picker is supported it is used, and its result comes back
                // through onActivityResult; otherwise the in-app folder chooser dialog is shown
                // instead.
                if (VersionUtil.isSupportActionOpenDocumentTree()) {
                    
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
                    startActivityForResult(intent, REQUEST_ACTION_OPEN_DOCUMENT_TREE);
                    return;
                }


                // The cast requires the host to be a ShareActivity; the dialog starts at the
                // folder saved earlier, when there is one.
                FolderChooserDialog.Builder builder = new FolderChooserDialog.Builder((ShareActivity) getActivity()).chooseButton(R.string.md_choose_label).allowNewFolder(true, 0);
                String folder = PSSettings.sharedInstance().pathForSaveToStorageFolder;
                if (folder != null) {
                    builder.initialPath(folder);
                }

                try {
                    builder.show(getParentFragmentManager());
                }
                catch (Exception e) {
                    // A failure to show the dialog is reported to the user as a toast rather than
                    // thrown.
                    PSGlobal.toastError(getActivity(), e.getMessage());
                }
            }
        });


        buttonConfirmSaveToStorage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The size is read again from the spinner at confirm time, so the current
                // selection is used even if the item listener did not fire.
                shareObject.shareFileSize = PSGlobal.PSShareFileSize.values()[spinFileSize.getSelectedItemPosition()];
                shareObject.overwriteExistingFile = chkOverwrite.isChecked();

                // The typed name replaces the title only for a single document and only when the
                // field is not empty; an empty field keeps the title already set.
                if (isShowFilename()) {

                    String filename = txtFilename.getText().toString();
                    if (!StringUtil.isEmpty(filename)) {
                        setPreferDocname(shareObject.shareDocumentBeanList.get(0), filename);
                    }
                }

                // The overwrite choice is stored in settings as well as in the share object.
                PSSettings.sharedInstance().overwriteExistingFile = shareObject.overwriteExistingFile;
                PSSettings.sharedInstance().save();

                // reloadSupportIntent assigns shareIntent only for intent and email shares, so a
                // save-to-disk share passes on whatever that field already holds.
                listener.onShareActivityFragmentSelected(shareObject, shareIntent);
            }
        });

        
        mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), mRecyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                MyAdapter ma = (MyAdapter) mRecyclerView.getAdapter();
                ResolveInfo repItem = ma.getItem(position);

                String packageName = repItem.activityInfo.applicationInfo.packageName;
                String className = repItem.activityInfo.name;

                // Making the intent explicit sends it straight to the chosen activity instead of
                // opening a system chooser.
                shareIntent.setClassName(packageName, className);


                shareObject.shareFileSize = PSGlobal.PSShareFileSize.values()[spinFileSize.getSelectedItemPosition()];

                // Save share app
                PSLauncher psLauncher = new PSLauncher();
                psLauncher.packageName = packageName;
                psLauncher.className = className;

                // Removing the entry before adding it again keeps one entry per app and moves it
                // to the end of the list, which the recent sort treats as the latest share. This
                // depends on PSLauncher equality matching package and class name.
                if (PSSettings.sharedInstance().recentShareApps.contains(psLauncher)) {
                    PSSettings.sharedInstance().recentShareApps.remove(psLauncher);
                }
                PSSettings.sharedInstance().recentShareApps.add(psLauncher);
                PSSettings.sharedInstance().save();


                // Filename
                if (isShowFilename()) {
                    String filename = txtFilename.getText().toString();
                    if (!StringUtil.isEmpty(filename)) {
                        setPreferDocname(shareObject.shareDocumentBeanList.get(0), filename);
                    }
                }

                listener.onShareActivityFragmentSelected(shareObject, shareIntent);
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results for other request codes and cancelled picks leave the settings unchanged.
        if (requestCode != REQUEST_ACTION_OPEN_DOCUMENT_TREE) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            // nothing to do
            return;
        }

        Uri uri = (data != null ? data.getData() : null);
        if (uri == null) {
            PSGlobal.PSLog("missing URI?");
            return;
        }

        Context context = PSApplication.getAppContext();

        DocumentFile documentFile;

        documentFile = DocumentFile.fromTreeUri(getContext(), uri);

        // A folder that passes isPossibleInAppFolder is refused, and so is one that cannot be
        // written; in both cases an error toast is shown and nothing is saved.
        if (FileUtil.isPossibleInAppFolder(documentFile)) {
            PSGlobal.toastError(getActivity(), "Must not be in ClearScanner!");
            return;
        }
        else if (documentFile.canWrite() == false) {
            PSGlobal.toastError(getActivity(), "This directory cannot be written!");
            return;
        }

        try {
            // Taking a persistable grant keeps read and write access to the tree after the app
            // restarts. If it fails, the failure is only logged and the URI is still saved below.
            context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        catch (SecurityException e) {
            PSGlobal.PSLog("FAILED TO TAKE PERMISSION"+ e.getMessage());
        }


        PSSettings.sharedInstance().fileUrlOrTreeUrlForSaveToStorage = uri.toString();
        PSSettings.sharedInstance().save();

        // Refreshes the folder label, its colour and whether the save button is enabled for the
        // new folder.
        updatePresentState();
    }

    // MARK - Private method
    // ---------------------------------------------------------------
    private void setPreferDocname(PSShareDocumentBean shareDocBean, String docname) {

        PSDocument newDoc = shareDocBean.document.clone();
        newDoc.documentTitle = docname;

        shareDocBean.document = newDoc;
    }

    /**
     * Builds shareIntent from the share type and file type, then lists the activities that can
     * handle it, with recently used apps first and the rest by name. Other share types get an
     * empty list and leave shareIntent as it was. A new adapter is set on every call, so the list
     * always matches the current format.
     */
    private void reloadSupportIntent() {

        List<ResolveInfo> launchables;
        if (this.shareObject.shareType == PSGlobal.PSShareType.kPSShareTypeIntent || this.shareObject.shareType == PSGlobal.PSShareType.kPSShareTypeEmailToMySelf) {
            shareIntent = new Intent();

            // For email to myself, a single item uses ACTION_SENDTO with a mailto: URI, which
            // limits the list to email apps; several items need ACTION_SEND_MULTIPLE with the MIME
            // type instead. A single item means one document for PDF, one page for JPG and one OCR
            // document for TXT.
            if (this.shareObject.shareType == PSGlobal.PSShareType.kPSShareTypeEmailToMySelf) {
                if (this.shareObject.shareFileType == PSGlobal.PSShareFileType.kPSShareFileTypePDF) {

                    if (this.shareObject.shareDocumentBeanList.size() == 1) {
                        shareIntent.setAction(Intent.ACTION_SENDTO);
                        shareIntent.setData(Uri.parse("mailto:"));
                    }
                    else {
                        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                        shareIntent.setType(PSMimeType.PDF);                // Set PDF on default
                    }
                }
                else if (this.shareObject.shareFileType == PSGlobal.PSShareFileType.kPSShareFileTypeJPG) {

                    if (this.shareObject.allPageCount() == 1) {
                        shareIntent.setAction(Intent.ACTION_SENDTO);
                        shareIntent.setData(Uri.parse("mailto:"));
                    }
                    else {
                        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                        shareIntent.setType(PSMimeType.JPG);
                    }
                }
                else if (this.shareObject.shareFileType == PSGlobal.PSShareFileType.kPSShareFileTypeTXT) {
                    if (this.shareObject.allOCRDocument() == 1) {
                        shareIntent.setAction(Intent.ACTION_SENDTO);
                        shareIntent.setData(Uri.parse("mailto:"));
                    }
                    else {
                        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                        shareIntent.setType(PSMimeType.TXT);
                    }
                }
                else {
                    shareIntent.setAction(Intent.ACTION_SENDTO);
                    shareIntent.setData(Uri.parse("mailto:"));
                }
            }
            else if (this.shareObject.shareType == PSGlobal.PSShareType.kPSShareTypeIntent) {
                // For a general share the MIME type is always set, and only the action depends on
                // the count. For example, JPG with three pages gives ACTION_SEND_MULTIPLE with the
                // JPG type, while PDF for one document gives ACTION_SEND.
                if (this.shareObject.shareFileType == PSGlobal.PSShareFileType.kPSShareFileTypePDF) {
                    shareIntent.setType(PSMimeType.PDF);                // Set PDF on default
                    if (this.shareObject.shareDocumentBeanList.size() == 1) {
                        shareIntent.setAction(Intent.ACTION_SEND);
                    }
                    else {
                        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    }
                }
                else if (this.shareObject.shareFileType == PSGlobal.PSShareFileType.kPSShareFileTypeJPG) {
                    shareIntent.setType(PSMimeType.JPG);
                    if (this.shareObject.allPageCount() == 1) {
                        shareIntent.setAction(Intent.ACTION_SEND);
                    }
                    else {
                        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    }
                }
                else if (this.shareObject.shareFileType == PSGlobal.PSShareFileType.kPSShareFileTypeTXT) {
                    shareIntent.setType(PSMimeType.TXT);
                    if (this.shareObject.allOCRDocument() == 1) {
                        shareIntent.setAction(Intent.ACTION_SEND);
                    }
                    else {
                        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    }
                }
                else {
                    shareIntent.setType(PSMimeType.TEXT);
                    shareIntent.setAction(Intent.ACTION_SEND);
                }
            }

            // Lets the receiving app read the content URIs that are attached to the intent.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Build the list of launchables
            final PackageManager pm = getContext().getPackageManager();
            launchables = pm.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);

            String myPackageName = PSApplication.getAppContext().getPackageName();
            // Walking backwards lets entries be removed without shifting indexes that have not
            // been visited yet; this removes this app's own activities from the list.
            for (int i = launchables.size() - 1; i >= 0; i--) {
                ResolveInfo launchable = launchables.get(i);
                String p = launchable.activityInfo.applicationInfo.packageName;
                if (p != null && p.equals(myPackageName)) {
                    launchables.remove(i);
                }
            }

            // Sort the list
            Collections.sort(launchables, new ResolveInfo.DisplayNameComparator(pm));
        }
        else {
            launchables = new ArrayList<ResolveInfo>();
        }


        sortLaunchablesByRecentShare(launchables);

        // Fill the view
        mAdapter = new MyAdapter(launchables);
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Splits the list into recent and other apps, orders the recent part, then refills the
     * caller's list in place; that is why nothing is returned. An empty list stays empty.
     */
    private void sortLaunchablesByRecentShare(List<ResolveInfo> launchables) {

        // Moving the recently shared to the TOP IF recently shared app still support.
        final List<PSLauncher> recentShareApps = PSSettings.sharedInstance().recentShareApps;

        final List<ResolveInfo> recentApps = new ArrayList<>();
        final List<ResolveInfo> sampleApps = new ArrayList<>();

        // One key object is reused for every lookup, so contains and indexOf depend on PSLauncher
        // equality comparing package and class name.
        final PSLauncher launcher = new PSLauncher();

        for (ResolveInfo r : launchables) {

            launcher.packageName = r.activityInfo.applicationInfo.packageName;
            launcher.className = r.activityInfo.name;

            if (recentShareApps.contains(launcher)) {
                recentApps.add(r);
            }
            else {
                sampleApps.add(r);
            }
        }

        // Sorts recent apps by descending index in recentShareApps, so the latest share comes
        // first. For example, a stored list [A, B, C] shows as C, B, A. Both indexes are
        // non-negative because only contained apps reach here, so the subtraction cannot overflow.
        Collections.sort(recentApps, new Comparator<ResolveInfo>() {
            public int compare(ResolveInfo left, ResolveInfo right) {

                launcher.packageName = left.activityInfo.applicationInfo.packageName;
                launcher.className = left.activityInfo.name;
                final int leftIndex = recentShareApps.indexOf(launcher);

                launcher.packageName = right.activityInfo.applicationInfo.packageName;
                launcher.className = right.activityInfo.name;
                final int rightIndex = recentShareApps.indexOf(launcher);

                return rightIndex - leftIndex;
            }
        });

        launchables.clear();
        launchables.addAll(recentApps);
        launchables.addAll(sampleApps);
    }


    private boolean isShowFilename() {
        // The name field applies only to a single document and not to the kPSShareTypeTEXT format,
        // which has no file to name.
        return (shareObject.shareDocumentBeanList.size() == 1) && (shareObject.shareFileType != PSGlobal.PSShareFileType.kPSShareTypeTEXT);
    }

    // View Controller
    // ---------------------------------------------------------------


    private void hideSoftKeyboard() {
        // Does nothing when the fragment is detached or no view has focus.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            View view = getActivity().getCurrentFocus();
            if (view != null) {
                // Clearing focus triggers the name field's focus listener, which restores the
                // document title if the field was left empty.
                view.clearFocus();
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    // ---------------------------------------------------------------
    public void updatePresentState() {

        // justFileName hides both the format and the size rows; the TEXT format also hides the
        // size row, while TXT keeps the row but swaps the spinner for the OCR size text.
        containerFileType.setVisibility(this.shareObject.justFileName ? View.GONE : View.VISIBLE);

        containerFilename.setVisibility(this.isShowFilename() ? View.VISIBLE : View.GONE);

        containerFileSize.setVisibility((this.shareObject.justFileName || this.shareObject.shareFileType == PSGlobal.PSShareFileType.kPSShareTypeTEXT) ? View.GONE : View.VISIBLE);

        boolean hasFileSize = this.shareObject.shareFileType != PSGlobal.PSShareFileType.kPSShareFileTypeTXT;
        spinFileSize.setVisibility(hasFileSize ? View.VISIBLE : View.GONE);
        textFileSize.setVisibility(hasFileSize ? View.GONE : View.VISIBLE);


        // Storage folder
        boolean showStorageFolder = this.shareObject.shareType == PSGlobal.PSShareType.kPSShareTypeSaveToDisk;
        containerStorageFolder.setVisibility(showStorageFolder ? View.VISIBLE : View.GONE);
        chkOverwrite.setVisibility(showStorageFolder ? View.VISIBLE : View.GONE);
        buttonConfirmSaveToStorage.setVisibility(showStorageFolder ? View.VISIBLE : View.GONE);
        boolean writeable = false;
        // Newer systems read the stored tree or file URI, and older ones read a plain folder path;
        // each branch sets writeable itself.
        if (VersionUtil.isSupportActionOpenDocumentTree()) {

            String urlOrTreeUrl = PSSettings.sharedInstance().fileUrlOrTreeUrlForSaveToStorage;
            if (StringUtil.isEmpty(urlOrTreeUrl)) {
                txtStorageFolder.setText(PSGlobal.PSLocalizedString(R.string.NONE));
            }
            else {
                Uri uri = Uri.parse(urlOrTreeUrl);
                boolean isFileScheme = URLUtil.isFileUrl(urlOrTreeUrl);

                DocumentFile documentFile;
                // A file: URL is opened as a plain file, and any other URI is treated as a
                // document tree granted through the picker.
                if (isFileScheme) {
                    documentFile = DocumentFile.fromFile(new File(uri.getPath()));
                }
                else {
                    documentFile = DocumentFile.fromTreeUri(getContext(), uri);
                }
                txtStorageFolder.setText(documentFile.exists() ? documentFile.getName() : PSGlobal.PSLocalizedString(R.string.NONE));
                // A folder counts as writable only if it exists, can be written and is not refused
                // by isPossibleInAppFolder, the same check onActivityResult applies.
                writeable = documentFile.exists() && documentFile.canWrite() && FileUtil.isPossibleInAppFolder(documentFile) == false;
            }
        }
        else {
            String urlOrTreeUrl = PSSettings.sharedInstance().pathForSaveToStorageFolder;
            if (StringUtil.isEmpty(urlOrTreeUrl)) {
                txtStorageFolder.setText(PSGlobal.PSLocalizedString(R.string.NONE));
            }
            else {
                File file = new File(urlOrTreeUrl);
                txtStorageFolder.setText(urlOrTreeUrl);
                writeable = file.exists() && file.canWrite() && FileUtil.isPossibleInAppFolder(file) == false;
            }
        }
        // An unusable or unset folder is shown in red and the save button is disabled, so
        // confirming can only happen with a writable folder.
        txtStorageFolder.setTextColor(writeable ? Color.BLACK : Color.RED);
        buttonConfirmSaveToStorage.setEnabled(writeable);
        // The checkbox always shows the share object's value, which the confirm button copies back
        // and stores in settings.
        chkOverwrite.setChecked(this.shareObject.overwriteExistingFile);
    }

    /**
     * Adapter for recycler view.
     */
    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder>{


        /**
         * Caches the icon and label views of one row so binding does not look them up again.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView imageVIew;
            public TextView title;
            
            
            public ViewHolder(View v) {
                super(v);
                imageVIew = (ImageView) v.findViewById(R.id.imageViewAppIcon);
                title = (TextView) v.findViewById(R.id.textViewAppTitle);
            }
        }

        /**
         * Kept as the list passed in, so position in this list is the row position that getItem
         * and the click listener use.
         */
        private List<ResolveInfo> launchables;

        public MyAdapter(List<ResolveInfo> launchables) {
            this.launchables = launchables;
        }

        // Create new views (invoked by the layout manager)
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.listitem_share, parent, false);

            return new ViewHolder(v);
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element

            ResolveInfo r = launchables.get(position);
            ActivityInfo activity = r.activityInfo;
            ComponentName cn = new ComponentName(activity.applicationInfo.packageName, activity.name);

            // The icon and label are loaded from the package manager on each bind, not stored
            // ahead of time.
            holder.imageVIew.setImageDrawable(r.loadIcon(getContext().getPackageManager()));
            holder.title.setText(r.loadLabel(getContext().getPackageManager()));
        }

        private boolean isRecentShareApp(ResolveInfo r) {
            final String packageName = r.activityInfo.applicationInfo.packageName;
            final String className = r.activityInfo.name;

            PSLauncher psLauncher = new PSLauncher();
            psLauncher.packageName = packageName;
            psLauncher.className = className;

            return PSSettings.sharedInstance().recentShareApps.contains(psLauncher);
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            return launchables.size();
        }
        
        /**
         * Used by the item click listener to turn a row position back into the activity it
         * launches.
         */
        public ResolveInfo getItem(int position) {
            return launchables.get(position);
        }
    }

}
