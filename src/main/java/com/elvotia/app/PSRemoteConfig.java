/*
 * Holds the package lists and document-name templates that the rest of the app reads from one
 * lazily created instance. load fills them: the email, invalid-filename and needs-subject lists
 * are fixed package names added in code. Only the document name templates are read from Firebase
 * Remote Config, as a JSON array parsed with Gson. Each parsed pattern is then prepared with
 * buildTemplate.
 */
package com.elvotia.app;

import android.util.Log;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.elvotia.app.model.PSTemplatePattern;

import java.util.ArrayList;
import java.util.List;

public class PSRemoteConfig {
  private static final String KEY_APPS_SHARE_INVALID_FILENAME = "apps_share_invalid_filename";
  private static final String KEY_APPS_SHARE_NEED_SUBJECT     = "apps_share_need_subject";
  private static final String KEY_APP_EMAILS                  = "apps_email";
  private static final String KEY_DOCUMENT_NAME_TEMPLATE      = "document_name_template";
  public List<String> apps_email = new ArrayList<>();
  public List<String> apps_share_invalid_filename = new ArrayList<>();
  public List<String> apps_share_need_subject = new ArrayList<>();
  public List<PSTemplatePattern> document_name_template = new ArrayList<>();
  /**
   * volatile makes double-checked locking work: no thread can see a partly constructed instance,
   * and the lock is taken only while the field is still null.
   */
  private static volatile PSRemoteConfig sharedInstance;
  public static PSRemoteConfig sharedInstance() {
    if (sharedInstance == null) {
      synchronized (PSRemoteConfig .class) {
        if (sharedInstance == null) {
          sharedInstance = new PSRemoteConfig();
        }
      }
    }
    return sharedInstance;
  }

  private PSRemoteConfig() {

  }

  /**
   * Parses the remote value as a JSON array of strings. A null result from Gson becomes an empty
   * list so callers can iterate without checks, while malformed JSON makes Gson throw.
   */
  private  List<String> getListString(FirebaseRemoteConfig remoteConfig, String key) {
    Gson gson = new GsonBuilder().create();
    String strValue = remoteConfig.getString(key);
    List<String> items = gson.fromJson(strValue, new TypeToken<List<String>>(){}.getType());
    return items == null ? new ArrayList<String>() : items;
  }

  /**
   * Works like getListString but maps each array element to PSTemplatePattern.
   */
  private  List<PSTemplatePattern> getPSTemplatePatternList(FirebaseRemoteConfig remoteConfig, String key) {
    Gson gson = new GsonBuilder().create();
    String strValue = remoteConfig.getString(key);
    List<PSTemplatePattern> items = gson.fromJson(strValue, new TypeToken<List<PSTemplatePattern>>(){}.getType());
    return items == null ? new ArrayList<PSTemplatePattern>() : items;

  }

  /**
   * The three fixed lists are appended to with add, so a second call duplicates their entries. The
   * template list is replaced on each call.
   */
  public void load(FirebaseRemoteConfig remoteConfig) {
    apps_email.add("com.android.email");
    apps_email.add("com.google.android.gm");
    apps_email.add("com.google.android.apps.inbox");
    apps_email.add("com.microsoft.office.outlook");
    apps_email.add("com.trtf.blue");
    apps_email.add("com.fsck.k9");
    apps_email.add("com.my.mail");
    apps_email.add("com.boxer.email");
    apps_email.add("com.aol.mobile.altomail");
    apps_email.add("org.kman.AquaMail");
    apps_email.add("com.syntomo.email");
    apps_email.add("com.cloudmagic.mail");
    apps_email.add("com.ninefolders.hd3");
    apps_email.add("com.appple.app.email");
    apps_email.add("com.yahoo.mobile.client.android.mail");
    apps_email.add("yahoo.mail.app");
    apps_email.add("ru.mail.mailapp");

    apps_share_invalid_filename.add("de.einsundeins.dokumente");

    apps_share_need_subject.add("com.microsoft.office.onenote");

    document_name_template = getPSTemplatePatternList(remoteConfig, KEY_DOCUMENT_NAME_TEMPLATE);
    Log.e("DATA", "load: 1 ==> " + apps_email );
    Log.e("DATA", "load: 2 ==> " + apps_share_invalid_filename );
    Log.e("DATA", "load: 3 ==> " + apps_share_need_subject );
    Log.e("DATA", "load: 4 ==> " + document_name_template );

    // Each pattern must be built after parsing, before callers use the templates.
    for (PSTemplatePattern pattern: document_name_template) {
      pattern.buildTemplate();
    }
  }

}
