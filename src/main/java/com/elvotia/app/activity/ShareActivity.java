/*
 * Hosts the share options screen for one PSShareObject passed in the launching intent, titles it
 * by share type and embeds ShareActivityFragment with the same bundle. When the fragment reports a
 * choice, the chosen file size and type are saved as defaults and the share intent and object are
 * returned to the caller. Folder choices from a folder chooser dialog are checked, stored as the
 * save-to-storage path and pushed to the fragment for a refresh.
 */
package com.elvotia.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.folderselector.FolderChooserDialog;
import com.mydocsscanner.document.scanner.R;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSSettings;
import com.elvotia.app.model.bean.PSShareObject;
import com.elvotia.app.util.FileUtil;

import java.io.File;

public class ShareActivity extends BaseActivity implements ShareActivityFragment.ShareActivityFragmentListener, FolderChooserDialog.FolderCallback {

    private TextView txtTitle;
    private ImageView imgBack;

    private PSShareObject shareObject = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getWindow().setStatusBarColor(Color.WHITE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share);

        // The intent must carry a bundle under "bundle" holding a parcelable "shareObject"; after
        // recreation the copy saved in onSaveInstanceState replaces it.
        Bundle intentBundle = getIntent().getBundleExtra("bundle");
        shareObject = intentBundle.getParcelable("shareObject");
        if (savedInstanceState != null) {
            // No need to create the fragment, it will be automatically recreated.

            shareObject = savedInstanceState.getParcelable("shareObject");
        }
        // Share types other than the three handled leave the title empty.
        String shareTitle = "";
        if (shareObject.shareType == PSGlobal.PSShareType.kPSShareTypeIntent)
        {
            shareTitle = PSGlobal.PSLocalizedString(R.string.SHARE);
        }
        else if (shareObject.shareType == PSGlobal.PSShareType.kPSShareTypeEmailToMySelf){
            shareTitle = PSGlobal.PSLocalizedString(R.string.SEND_EMAIL);
        }
        else if (shareObject.shareType == PSGlobal.PSShareType.kPSShareTypeSaveToDisk){
            shareTitle = PSGlobal.PSLocalizedString(R.string.SAVE_TO_STORAGE);
        }

        txtTitle = findViewById(R.id.txtShareTitle);
        txtTitle.setText(shareTitle);

        imgBack = findViewById(R.id.img_share_back);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Added only on first creation; after recreation the fragment manager restores it with its
        // original arguments.
        if (savedInstanceState == null) {
            ShareActivityFragment fragment = new ShareActivityFragment();

            fragment.setArguments(intentBundle);

            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_content, fragment, "shareFragment").commit();
        }
    }

            @Override
            public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("shareObject", shareObject);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }
        // Returns true for every item, so no item reaches the superclass.
        return true;
    }

    @Override
    public void onFolderChooserDismissed(@NonNull FolderChooserDialog dialog) {
    }

    @Override
    public void onFolderSelection(@NonNull FolderChooserDialog dialog, @NonNull File folder) {
        // A folder is accepted only if it is outside the app's document folder and writable;
        // either failure shows an error toast and keeps the previous path.
        if (FileUtil.isPossibleInAppFolder(folder)) {
            PSGlobal.toastError(ShareActivity.this, "Must not be in " + FileUtil.pathForDocumentFolder().getAbsolutePath() + "!");
        } else if (!folder.canWrite()) {
            PSGlobal.toastError(ShareActivity.this, "This directory cannot be written!");
        } else {
            // Written to the singleton and saved right away so the path outlasts this screen.
            PSSettings.sharedInstance().pathForSaveToStorageFolder = folder.getAbsolutePath();
            PSSettings.sharedInstance().save();

            // Let's update the UI
            ShareActivityFragment shareFragment = (ShareActivityFragment) getSupportFragmentManager().findFragmentByTag("shareFragment");
            if (shareFragment != null) {
                shareFragment.updatePresentState();
            }

        }

    }

    @Override
    public void onShareActivityFragmentSelected(PSShareObject shareObject, Intent intent) {
        // update shareOption (defaultShareFileType, defaultShareFileSize)
        PSSettings.sharedInstance().defaultShareFileSize = shareObject.shareFileSize;
        PSSettings.sharedInstance().defaultShareFileType = shareObject.shareFileType;
        PSSettings.sharedInstance().save();


        // The caller gets the share intent and object as extras "shareIntent" and "shareObject"
        // with RESULT_OK, then this screen closes.
        Intent tmpIntent = new Intent();
        tmpIntent.putExtra("shareIntent", intent);
        tmpIntent.putExtra("shareObject", shareObject);
        setResult(Activity.RESULT_OK, tmpIntent);
        finish();
    }


}
