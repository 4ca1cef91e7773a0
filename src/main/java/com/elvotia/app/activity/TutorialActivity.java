/*
 * Shows the app's help page, an HTML file from the app's assets whose name comes from a string
 * resource, in a WebView with JavaScript and zoom controls enabled. The back image behaves like
 * the system back key.
 */
package com.elvotia.app.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.mydocsscanner.document.scanner.R;

public class TutorialActivity extends BaseActivity {

    private WebView webView;
    private ImageView imgBack;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        webView = findViewById(R.id.webView);
        // The asset path is built from the string resource, so it follows the app's resources
        // rather than a fixed name.
        webView.loadUrl("file:///android_asset/" + getString(R.string.NAL_HELP_FILE));

        WebSettings webSettings = webView.getSettings();
        webSettings.setDefaultFontSize(16);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setDisplayZoomControls(true);
        webSettings.setBuiltInZoomControls(true);

        imgBack = findViewById(R.id.img_tuto_back);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }
    /**
     * Only delegates to the default back handling, which the back image also uses.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
