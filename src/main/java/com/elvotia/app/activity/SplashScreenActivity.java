/*
 * Shows a full-screen splash, then opens MainActivity after a 5000 ms delay, or at once on return
 * if the user left before the delay ended. When launched by one particular caller package, it
 * copies that caller's intent extras (app name, token, company, driver name, trip ID, path) into a
 * PSDataObject kept in Share.dataPSObject, where other code can read it.
 */
package com.elvotia.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

import com.mydocsscanner.document.scanner.R;
import com.elvotia.app.api.PSDataObject;

public class SplashScreenActivity extends Activity {
    Runnable runnable;
    private Handler timeoutHandler = new Handler();
    private boolean is_pause = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash_screen);


        Log.e("CHECK", "onCreate: "+getIntent().getStringExtra("com.mydocsscanner.document.scanner.from") );

        // The null check runs first so equalsIgnoreCase is called only on a present extra; a
        // missing or different sender skips the copy.
        if ((getIntent().getStringExtra("com.mydocsscanner.document.scanner.from") != null ) && (getIntent().getStringExtra("com.mydocsscanner.document.scanner.from").equalsIgnoreCase("com.smallarc.fleetspin"))) {

            PSDataObject object = new PSDataObject();
            object.setApp_name(getIntent().getStringExtra("com.mydocsscanner.document.scanner.app_name"));
            object.setAuthorization(getIntent().getStringExtra("com.mydocsscanner.document.scanner.token"));
            object.setCompany(getIntent().getStringExtra("com.mydocsscanner.document.scanner.company"));
            object.setDriver_name(getIntent().getStringExtra("com.mydocsscanner.document.scanner.driver_name"));
            object.setTrip_id(getIntent().getStringExtra("com.mydocsscanner.document.scanner.trip_id"));
            object.setPath(getIntent().getStringExtra("com.mydocsscanner.document.scanner.path"));

            Share.dataPSObject = object;

        }


        runnable = new Runnable() {
            @Override
            public void run() {
                nextScreen();
            }
        };

        timeoutHandler.postDelayed(runnable, 5000);

    }


    @Override
    protected void onResume() {
        super.onResume();
        // onPause, onStop and onDestroy set is_pause and cancel the timer. So if the user leaves
        // at 2 s and comes back, nextScreen runs here at once instead of waiting again; on first
        // launch the flag is false and the timer handles navigation.
        if (is_pause) {
            is_pause = false;
            nextScreen();
        }
    }

    private void nextScreen() {

        Intent i = new Intent(SplashScreenActivity.this, MainActivity.class);
        startActivity(i);
        // Finishing removes the splash from the back stack, so Back from MainActivity does not
        // return here.
        finish();


    }


    @Override
    protected void onPause() {
        super.onPause();
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacks(runnable);
        }
        is_pause = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        is_pause = true;
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacks(runnable);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        is_pause = true;
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacks(runnable);
        }
    }

}
