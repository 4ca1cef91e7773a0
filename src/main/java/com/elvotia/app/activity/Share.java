/*
 * Holds static fields that any class can read or write directly, so values persist across
 * activities within the process.
 */
package com.elvotia.app.activity;

import android.net.Uri;

import com.elvotia.app.api.PSDataObject;
import com.elvotia.app.model.PSDocument;

import java.util.ArrayList;
import java.util.List;

public class Share {


    public static Uri image_files;


    public static List<PSDocument> selectedlist = new ArrayList<>();


    public static PSDataObject dataPSObject;
}
