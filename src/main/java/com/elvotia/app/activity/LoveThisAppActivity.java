/*
 * Inflates activity_love_this_app and formats the app name into both the on-screen message and the
 * shared text. The Share button builds an ACTION_SEND intent and hands it to a chooser, and the
 * Close button simply calls finish.
 */
package com.elvotia.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mydocsscanner.document.scanner.R;
import com.elvotia.app.util.PSMimeType;

/**
 * Invites the user to tell friends about the app. Share opens the system chooser with a short
 * text naming the app; Close, like back, leaves the screen.
 */
public class LoveThisAppActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_love_this_app);
        // Read once and captured by the share listener, so the message, subject and shared text
        // all use the same name.
        final String appName = getString(R.string.app_name);

        TextView txtMessage = findViewById(R.id.love_this_app_message);
        txtMessage.setText(getString(R.string.love_this_app_message, appName));

        findViewById(R.id.love_this_app_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                // The chooser lists only apps that accept ACTION_SEND for this MIME type.
                sendIntent.setType(PSMimeType.TEXT);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, appName);
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.love_this_app_share_text, appName));
                // createChooser shows the picker every time, even when the user has set a default
                // sharing app.
                startActivity(Intent.createChooser(sendIntent, getString(R.string.INVITE_FRIENDS_VIA)));
            }
        });
        findViewById(R.id.love_this_app_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
