/*
 * Shows and edits app-wide settings held in the PSSettings shared instance: paper size, page
 * orientation, image scale, scan quality, OCR language, four on/off toggles, and the email To and
 * Subject texts. onCreate builds the paper-size lists from the database, findIds binds the views
 * and fills the other spinners, ViewClicks attaches the handlers, and updatePrefUI copies the
 * current settings into the views. Every handler writes one PSSettings field and calls save() at
 * once, so there is no separate confirm step and leaving the screen commits nothing. Quality,
 * orientation and scale are stored as the chosen spinner position turned into a string. While
 * resumed, the activity also listens for SharedPreferences changes, refreshing the views and
 * sending an analytics event for each one.
 */
package com.elvotia.app.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.mydocsscanner.document.scanner.R;
import com.elvotia.app.PSAnalytics;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSSettings;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.bean.PSPaperSizeInfoBean;
import com.elvotia.app.util.FormatUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Acts as its own listener for SharedPreferences changes and for the quality spinner; the other
 * spinners and all the images and rows use anonymous listeners created in ViewClicks.
 */
public class TestActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener, AdapterView.OnItemSelectedListener {

    /**
     * Paper-size names shown in spinPageSize, in database order; position i here matches position
     * i in pagePaperSizeEntryValues.
     */
    private String[] pagePaperSizeEntries;
    /**
     * Position 0 is aspect fit and 1 is scale to fill; defaultPageContentMode stores that position
     * as a string.
     */
    private String[] pageContentModeEntries = new String[]{PSGlobal.PSLocalizedString(R.string.DOCUMENT_SETTINGS_PDF_IMAGE_SCALE_ASPECT_FIT), PSGlobal.PSLocalizedString(R.string.DOCUMENT_SETTINGS_PDF_IMAGE_SCALE_SCALE_TO_FILL)};
    /**
     * Positions 0, 1 and 2 are portrait, landscape and automatic; defaultPageOrientation stores
     * that position as a string.
     */
    private String[] pageOrientationEntries = new String[]{PSGlobal.PSLocalizedString(R.string.DOCUMENT_SETTINGS_PDF_ORIENTATION_PORTRAIT), PSGlobal.PSLocalizedString(R.string.DOCUMENT_SETTINGS_PDF_ORIENTATION_LANSCAPE), PSGlobal.PSLocalizedString(R.string.DOCUMENT_SETTINGS_PDF_ORIENTATION_AUTOMATIC)};

    /**
     * paperSizeID of each shown paper size as a string, parallel to pagePaperSizeEntries; the
     * paper-size listener stores the entry at the chosen position.
     */
    private String[] pagePaperSizeEntryValues;

    /**
     * Each boolean setting is shown as a pair of images, one for on and one for off; after
     * updatePrefUI runs, one image of each pair is visible, and tapping it swaps the pair and
     * stores the opposite value.
     */
    private ImageView imgAppCameraOn, imgAppCameraOff, imgBack, imgAutoSaveOn, imgAutoSaveOff, imgAutoSyncOn, imgAutoSyncOff, imgSyncWifiOn, imgSyncWifiOff, imgSyncNetworkOn, imgSyncNetworkOff;
    private LinearLayout llDocumentName, llTo, llSubject;
    /**
     * Position 0 is high and 1 is medium; imageQuality stores that position as a string.
     */
    private String[] scanQualityEntries = new String[]{PSGlobal.PSLocalizedString(R.string.HIGH), PSGlobal.PSLocalizedString(R.string.MEDIUM)};
    Spinner spinQuality, spinImageScale, spinpageOrientation, spinPageSize, SpinLanguage;
    TextView txtHintDocument, txtHintTo, txtHintSub;
    /**
     * Captured once in onCreate, so the document name preview formats the template with the time
     * the screen opened, not the time of each refresh.
     */
    private Date CURRENT_DATE;

    /**
     * Queried from the database when the activity object is constructed, before onCreate runs;
     * onCreate filters it into the two paper-size arrays.
     */
    List<PSPaperSizeInfoBean> selectShowPaperSize = PSStorage.defaultStorage().dbService().selectShowPaperSize();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        setContentView(R.layout.activity_test);
        List<String> pagePaperSizeNames = new ArrayList<String>();
        List<String> psEntryValues = new ArrayList<String>();
        CURRENT_DATE=new Date();
        // Copies every paper size except the one with paperSizeID 999 into two parallel lists,
        // keeping database order. For example IDs 1, 999, 3 give the names for 1 and 3 and the
        // values "1" and "3"; a stored default of "3" then selects position 1.
        for (int i = 0; i < selectShowPaperSize.size(); i++) {
            PSPaperSizeInfoBean tmpPaperSizeInfoBean = selectShowPaperSize.get(i);
            if (tmpPaperSizeInfoBean.paperSize.paperSizeID != 999) {
                pagePaperSizeNames.add(tmpPaperSizeInfoBean.paperSize.paperSizeName);
                psEntryValues.add(String.valueOf(tmpPaperSizeInfoBean.paperSize.paperSizeID));
            }
        }

        // The array is sized exactly to the list, so toArray fills it in place and the field
        // refers to that same array, not to a new one.
        String myArray[] = new String[pagePaperSizeNames.size()];
        pagePaperSizeNames.toArray(this.pagePaperSizeEntries = myArray);

        myArray = new String[psEntryValues.size()];
        psEntryValues.toArray(this.pagePaperSizeEntryValues = myArray);


        Log.e("language", "findIds: OCR Language ==> " + PSSettings.sharedInstance().ocrLanguage);
        // findIds must run before anything below, because the adapter setup, ViewClicks and
        // updatePrefUI all use the views it looks up.
        findIds();
        Log.e("qposition", "onCreate: " + PSSettings.sharedInstance().imageQuality);
        // The adapter shows the name list, whose positions line up with pagePaperSizeEntryValues,
        // so a selected position can index that array directly.
        ArrayAdapter<String> aa = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, pagePaperSizeNames);
        aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        //Setting the ArrayAdapter data on the Spinner
        spinPageSize.setAdapter(aa);

        // defaultPDFpaperSizeID holds a paperSizeID, as PSSettings and new documents read it; the
        // spinner shows the entry with that ID. Null falls back to the first entry.
        if (PSSettings.sharedInstance().defaultPDFpaperSizeID == null)
            spinPageSize.setSelection(0);
        else
            spinPageSize.setSelection(Arrays.asList(pagePaperSizeEntryValues).indexOf(PSSettings.sharedInstance().defaultPDFpaperSizeID));

        // Listeners are attached before updatePrefUI sets the spinner selections, so those
        // selections can reach the listeners, which write the same value back and save. ViewClicks
        // also calls updatePrefUI itself.
        ViewClicks();
        updatePrefUI();
    }

    /**
     * Attaches a handler to every interactive view. A toggle handler only swaps its own image pair
     * and changes one boolean; it does not call updatePrefUI, since nothing else on screen depends
     * on that field.
     */
    private void ViewClicks() {
        // Tapping the visible "on" image turns the in-app camera off: it hides itself, shows the
        // "off" image, stores false and saves immediately.
        imgAppCameraOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imgAppCameraOn.setVisibility(View.GONE);
                imgAppCameraOff.setVisibility(View.VISIBLE);
                PSSettings.sharedInstance().useInAppCamera = false;
                PSSettings.sharedInstance().save();
                Log.e("appCamera", "updatePrefUI: " + PSSettings.sharedInstance().useInAppCamera);
            }
        });

        // Reverse of the handler above: shows the "on" image and stores true.
        imgAppCameraOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imgAppCameraOff.setVisibility(View.GONE);
                imgAppCameraOn.setVisibility(View.VISIBLE);

                PSSettings.sharedInstance().useInAppCamera = true;
                PSSettings.sharedInstance().save();
                Log.e("appCamera", "updatePrefUI: " + PSSettings.sharedInstance().useInAppCamera);

            }
        });

        // Scan quality goes through the activity's own onItemSelected, which stores the chosen
        // position.
        spinQuality.setOnItemSelectedListener(this);

        // Auto-save to gallery: the "off" image turns it on here, and the "on" image below turns
        // it off again.
        imgAutoSaveOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imgAutoSaveOn.setVisibility(View.VISIBLE);
                imgAutoSaveOff.setVisibility(View.GONE);
                PSSettings.sharedInstance().autoSaveScanToGallery = true;
                PSSettings.sharedInstance().save();
                Log.e("appCamera", "updatePrefUI: " + PSSettings.sharedInstance().imageQuality);

            }
        });

        imgAutoSaveOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imgAutoSaveOff.setVisibility(View.VISIBLE);
                imgAutoSaveOn.setVisibility(View.GONE);
                PSSettings.sharedInstance().autoSaveScanToGallery = false;
                PSSettings.sharedInstance().save();
                Log.e("appCamera", "updatePrefUI: " + PSSettings.sharedInstance().imageQuality);

            }
        });

        // Auto sync uses the same pattern with autoSyncEnabled.
        imgAutoSyncOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imgAutoSyncOn.setVisibility(View.VISIBLE);
                imgAutoSyncOff.setVisibility(View.GONE);
                PSSettings.sharedInstance().autoSyncEnabled = true;
                PSSettings.sharedInstance().save();
                Log.e("appCamera", "updatePrefUI: " + PSSettings.sharedInstance().imageQuality);
            }
        });

        imgAutoSyncOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imgAutoSyncOn.setVisibility(View.GONE);
                imgAutoSyncOff.setVisibility(View.VISIBLE);
                PSSettings.sharedInstance().autoSyncEnabled = false;
                PSSettings.sharedInstance().save();
                Log.e("appCamera", "updatePrefUI: " + PSSettings.sharedInstance().imageQuality);

            }
        });

        // The Wi-Fi pair drives autoSyncWifiOnly.
        imgSyncWifiOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imgSyncWifiOn.setVisibility(View.VISIBLE);
                imgSyncWifiOff.setVisibility(View.GONE);
                PSSettings.sharedInstance().autoSyncWifiOnly = true;
                PSSettings.sharedInstance().save();
                Log.e("appCamera", "updatePrefUI: " + PSSettings.sharedInstance().imageQuality);

            }
        });

        imgSyncWifiOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imgSyncWifiOn.setVisibility(View.GONE);
                imgSyncWifiOff.setVisibility(View.VISIBLE);
                PSSettings.sharedInstance().autoSyncWifiOnly = false;
                PSSettings.sharedInstance().save();
                Log.e("appCamera", "updatePrefUI: " + PSSettings.sharedInstance().imageQuality);

            }
        });

        // The network pair drives dataUsageWarning: tapping the "off" image sets it true, and the
        // "on" image below sets it false.
        imgSyncNetworkOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imgSyncNetworkOn.setVisibility(View.VISIBLE);
                imgSyncNetworkOff.setVisibility(View.GONE);
                PSSettings.sharedInstance().dataUsageWarning = true;
                PSSettings.sharedInstance().save();
                Log.e("appCamera", "updatePrefUI: " + PSSettings.sharedInstance().imageQuality);

            }
        });

        imgSyncNetworkOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imgSyncNetworkOn.setVisibility(View.GONE);
                imgSyncNetworkOff.setVisibility(View.VISIBLE);
                PSSettings.sharedInstance().dataUsageWarning = false;
                PSSettings.sharedInstance().save();
                Log.e("appCamera", "updatePrefUI: " + PSSettings.sharedInstance().imageQuality);

            }
        });

        // Opens DocumentNameSettingActivity. When the user returns, onResume calls updatePrefUI,
        // so the preview shows the template as it is then.
        llDocumentName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TestActivity.this, DocumentNameSettingActivity.class);
                startActivity(intent);
            }
        });

        // Position i comes from an adapter built on the name list, which has the same length as
        // pagePaperSizeEntryValues, so any position the user can pick is in range.
        spinPageSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Stores the paperSizeID of the chosen entry.
                PSSettings.sharedInstance().defaultPDFpaperSizeID = pagePaperSizeEntryValues[i];
                PSSettings.sharedInstance().save();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Stores "0" for portrait, "1" for landscape or "2" for automatic, the order of
        // pageOrientationEntries.
        spinpageOrientation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                PSSettings.sharedInstance().defaultPageOrientation = String.valueOf(i);
                PSSettings.sharedInstance().save();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Stores "0" for aspect fit or "1" for scale to fill, the order of pageContentModeEntries.
        spinImageScale.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                PSSettings.sharedInstance().defaultPageContentMode = String.valueOf(i);
                PSSettings.sharedInstance().save();

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        // Edits the email To text in a dialog. OK stores the text exactly as typed, without
        // splitting or checking it; the hint only shows a semicolon-separated form.
        llTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(TestActivity.this);
                builder.setTitle("To");
                // Set up the input
                final EditText input = new EditText(TestActivity.this);
                input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

                builder.setView(input);
                builder.setCancelable(true);

                // emailTo is read with isEmpty, so it must be non-null here; an existing value is
                // placed in the field for editing, otherwise only the hint is shown.
                if (!PSSettings.sharedInstance().emailTo.isEmpty()) {
                    input.setText(PSSettings.sharedInstance().emailTo);
                } else {
                    input.setHint("me@example.com;john@example.com");
                }

                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // An empty text is stored as is; the updatePrefUI call then shows "None"
                        // in the summary.
                        PSSettings.sharedInstance().emailTo = input.getText().toString();
                        PSSettings.sharedInstance().save();
                        updatePrefUI();
                    }
                });
                // Cancel leaves the stored setting unchanged.
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.show();
            }
        });

        // Same dialog flow as the To row, for emailSubject; emailSubject must also be non-null for
        // the isEmpty check.
        llSubject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(TestActivity.this);
                builder.setTitle("Subject");
                // Set up the input
                final EditText input = new EditText(TestActivity.this);
                input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

                builder.setView(input);
                builder.setCancelable(true);
                if (!PSSettings.sharedInstance().emailSubject.isEmpty()) {
                    input.setText(PSSettings.sharedInstance().emailSubject);
                } else {
                    input.setHint("Document created by PDF Clarity");
                }
                // OK stores the text and refreshes the summaries; an empty text shows "None".
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        PSSettings.sharedInstance().emailSubject = input.getText().toString();
                        PSSettings.sharedInstance().save();
                        updatePrefUI();

                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.show();
            }
        });

        SpinLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Stores the language code of the chosen title, for example "eng" for the fourth
                // title in R.array.latinlangtitle.
                PSSettings.sharedInstance().ocrLanguage = getResources().getStringArray(R.array.latinlangcode)[i];
                PSSettings.sharedInstance().save();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }

        });

        // Just closes the screen; every change was saved when it was made.
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        updatePrefUI();
    }

    /**
     * Copies each shown setting from PSSettings into the views. For each of the four booleans it
     * shows the matching image of the pair, writes back the value it read and calls save, so a
     * single call saves four times. The three position settings go through Integer.parseInt, so
     * each must hold a numeric string, or NumberFormatException is thrown. The string fields it
     * reads must be non-null.
     */
    private void updatePrefUI() {
        Log.e("appCamera", "updatePrefUI: " + PSSettings.sharedInstance().useInAppCamera);

        // An empty template shows the fixed text "Document"; otherwise FormatUtil fills the
        // template with CURRENT_DATE.
        if (PSSettings.sharedInstance().defaultDocumentNameTemplate.isEmpty()) {
            txtHintDocument.setText("Document");
        } else {
            String formattedDate = FormatUtil.formatDateTimeTemplate(PSSettings.sharedInstance().defaultDocumentNameTemplate,
                    CURRENT_DATE);
            txtHintDocument.setText(formattedDate);
        }

        // To and Subject each show "None" when empty and the stored text otherwise.
        if (PSSettings.sharedInstance().emailTo.isEmpty()) {
            txtHintTo.setText("None");
        } else {
            txtHintTo.setText(PSSettings.sharedInstance().emailTo);
        }

        if (PSSettings.sharedInstance().emailSubject.isEmpty()) {
            txtHintSub.setText("None");
        } else {
            txtHintSub.setText(PSSettings.sharedInstance().emailSubject);
        }

        if (PSSettings.sharedInstance().useInAppCamera) {
            imgAppCameraOn.setVisibility(View.VISIBLE);
            imgAppCameraOff.setVisibility(View.GONE);
        } else {
            imgAppCameraOn.setVisibility(View.GONE);
            imgAppCameraOff.setVisibility(View.VISIBLE);
        }

        // For example an imageQuality of "1" selects the second entry, medium.
        spinQuality.setSelection(Integer.parseInt(PSSettings.sharedInstance().imageQuality));

        if (PSSettings.sharedInstance().autoSaveScanToGallery) {
            imgAutoSaveOn.setVisibility(View.VISIBLE);
            imgAutoSaveOff.setVisibility(View.GONE);
            PSSettings.sharedInstance().autoSaveScanToGallery = true;
            PSSettings.sharedInstance().save();

        } else {
            imgAutoSaveOff.setVisibility(View.VISIBLE);
            imgAutoSaveOn.setVisibility(View.GONE);
            PSSettings.sharedInstance().autoSaveScanToGallery = false;
            PSSettings.sharedInstance().save();
        }

        if (PSSettings.sharedInstance().autoSyncEnabled) {
            imgAutoSyncOn.setVisibility(View.VISIBLE);
            imgAutoSyncOff.setVisibility(View.GONE);
            PSSettings.sharedInstance().autoSyncEnabled = true;
            PSSettings.sharedInstance().save();
        } else {
            imgAutoSyncOff.setVisibility(View.VISIBLE);
            imgAutoSyncOn.setVisibility(View.GONE);
            PSSettings.sharedInstance().autoSyncEnabled = false;
            PSSettings.sharedInstance().save();
        }

        if (PSSettings.sharedInstance().autoSyncWifiOnly) {
            imgSyncWifiOn.setVisibility(View.VISIBLE);
            imgSyncWifiOff.setVisibility(View.GONE);
            PSSettings.sharedInstance().autoSyncWifiOnly = true;
            PSSettings.sharedInstance().save();
        } else {
            imgSyncWifiOff.setVisibility(View.VISIBLE);
            imgSyncWifiOn.setVisibility(View.GONE);
            PSSettings.sharedInstance().autoSyncWifiOnly = false;
            PSSettings.sharedInstance().save();
        }
        if (PSSettings.sharedInstance().dataUsageWarning) {
            imgSyncNetworkOn.setVisibility(View.VISIBLE);
            imgSyncNetworkOff.setVisibility(View.GONE);
            PSSettings.sharedInstance().dataUsageWarning = true;
            PSSettings.sharedInstance().save();
        } else {
            imgSyncNetworkOff.setVisibility(View.VISIBLE);
            imgSyncNetworkOn.setVisibility(View.GONE);
            PSSettings.sharedInstance().dataUsageWarning = false;
            PSSettings.sharedInstance().save();
        }
        spinpageOrientation.setSelection(Integer.parseInt(PSSettings.sharedInstance().defaultPageOrientation));
        spinImageScale.setSelection(Integer.parseInt(PSSettings.sharedInstance().defaultPageContentMode));

    }

    /**
     * Binds the views and fills the quality, image scale, orientation and language spinners from
     * their entry arrays. spinPageSize is only looked up here; onCreate gives it its adapter after
     * this method returns.
     */
    private void findIds() {
        spinQuality = (Spinner) findViewById(R.id.spin_image_quality);
        ArrayAdapter aa = new ArrayAdapter(this, android.R.layout.simple_spinner_item, scanQualityEntries);
        aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        //Setting the ArrayAdapter data on the Spinner
        spinQuality.setAdapter(aa);

        spinImageScale = (Spinner) findViewById(R.id.spin_img_scale);
        ArrayAdapter imageScaleAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, pageContentModeEntries);
        imageScaleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        //Setting the ArrayAdapter data on the Spinner
        spinImageScale.setAdapter(imageScaleAdapter);

        spinpageOrientation = (Spinner) findViewById(R.id.spin_page_orient);
        ArrayAdapter imageOrientedAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, pageOrientationEntries);
        imageOrientedAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        //Setting the ArrayAdapter data on the Spinner
        spinpageOrientation.setAdapter(imageOrientedAdapter);
        spinPageSize = (Spinner) findViewById(R.id.spin_page_size);

        SpinLanguage = (Spinner) findViewById(R.id.spin_language);
        // The title order in this resource matches R.array.latinlangcode, whose code the language
        // listener stores.
        List<String> languageTitles = Arrays.asList(getResources().getStringArray(R.array.latinlangtitle));
        ArrayAdapter<String> languageAdapeter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, languageTitles);
        languageAdapeter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        //Setting the ArrayAdapter data on the Spinner
        SpinLanguage.setAdapter(languageAdapeter);

        // A null ocrLanguage selects the first title.
        if (PSSettings.sharedInstance().ocrLanguage == null) {
            SpinLanguage.setSelection(0);
        } else {
            // The stored code is looked up in the code list, whose positions match the titles.
            int spinnerPosition = Arrays.asList(getResources().getStringArray(R.array.latinlangcode)).indexOf(PSSettings.sharedInstance().ocrLanguage);
            SpinLanguage.setSelection(spinnerPosition);
        }

        // The toggle images, rows and summary texts are bound after the spinners; ViewClicks and
        // updatePrefUI use all of them, so neither may run before this method.
        imgAppCameraOn = (ImageView) findViewById(R.id.img_app_camera_on);
        imgAppCameraOff = (ImageView) findViewById(R.id.img_app_camera_off);
        imgAutoSaveOn = (ImageView) findViewById(R.id.img_auto_save_on);
        imgAutoSaveOff = (ImageView) findViewById(R.id.img_auto_save_off);
        imgAutoSyncOn = (ImageView) findViewById(R.id.img_auto_sync_on);
        imgAutoSyncOff = (ImageView) findViewById(R.id.img_auto_sync_off);
        imgSyncWifiOn = (ImageView) findViewById(R.id.img_auto_sync_wifi_on);
        imgSyncWifiOff = (ImageView) findViewById(R.id.img_auto_sync_wifi_off);
        imgSyncNetworkOn = (ImageView) findViewById(R.id.img_auto_sync_network_on);
        imgSyncNetworkOff = (ImageView) findViewById(R.id.img_auto_sync_network_off);
        imgBack = (ImageView) findViewById(R.id.img_setting_back);

        llDocumentName = (LinearLayout) findViewById(R.id.ll_document_name);
        llTo = (LinearLayout) findViewById(R.id.ll_to);
        llSubject = (LinearLayout) findViewById(R.id.ll_subject);

        txtHintDocument = (TextView) findViewById(R.id.txtHintDocumentName);
        txtHintTo = (TextView) findViewById(R.id.txtHintTo);
        txtHintSub = (TextView) findViewById(R.id.txtHintSubject);
    }

    /**
     * Runs only between onResume and onPause, while registered. It refreshes the views, then reads
     * the changed value as a string; if the key holds a boolean, getString throws
     * ClassCastException and the value is read with getBoolean instead. Any other failure leaves
     * the logged value empty.
     */
    @Override
    public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key)
    {
        String newValLog = "";
        updatePrefUI();
        try {
            String newVal = prefs.getString(key, "");
            newValLog = "" + newVal;
        } catch (Exception e) {
            if (e instanceof ClassCastException) {
                final boolean newVal = prefs.getBoolean(key, false);
                newValLog = "" + newVal;
            }
        }
        // Sends category "settings", action "change" and the key joined to the value, for example
        // a key k set to true gives "k_true"; a failure in the analytics call is printed and
        // ignored.
        try {
            PSAnalytics.logEventParam("settings", "change", key + "_" + newValLog);
        } catch(Exception e) {e.printStackTrace();}
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listens for preference changes only while the screen is in front, and refreshes the
        // views so that settings changed while the activity was paused show up.
        SharedPreferences sp = this.getSharedPreferences("", Context.MODE_PRIVATE);
        sp.registerOnSharedPreferenceChangeListener(this);
        updatePrefUI();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops listening when the screen leaves the front, pairing with the registration in
        // onResume.
        SharedPreferences sp = this.getSharedPreferences("", Context.MODE_PRIVATE);
        sp.unregisterOnSharedPreferenceChangeListener(this);
        updatePrefUI();



    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters again; onPause has normally done this already.
        SharedPreferences sp = this.getSharedPreferences("", Context.MODE_PRIVATE);
        sp.unregisterOnSharedPreferenceChangeListener(this);
        updatePrefUI();

    }

    /**
     * Listener for spinQuality only: stores the chosen position as imageQuality, "0" for high or
     * "1" for medium, and saves.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        Log.e("qposition", "onItemSelected: " + i);
        PSSettings.sharedInstance().imageQuality = String.valueOf(i);
        Log.e("qposition", "onItemSelected: " + PSSettings.sharedInstance().imageQuality);
        PSSettings.sharedInstance().save();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
