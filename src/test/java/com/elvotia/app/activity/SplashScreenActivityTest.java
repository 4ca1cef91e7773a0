/*
 * Starts the app from its launcher intent, which must name the splash screen, and lets the splash
 * run for five seconds. It then checks that the splash has handed over to the main screen, whose
 * list shows the one stored document by its title.
 */
package com.elvotia.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvotia.app.AppTestBase;
import com.mydocsscanner.document.scanner.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

public class SplashScreenActivityTest extends AppTestBase {

    @Test
    public void launchEndsOnMainActivityShowingTheLibrary() throws Exception {
        newDocument("Tax return", null, 2);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashScreenActivity.class.getName(), launch.getComponent().getClassName());

        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
        // Idles for 5000 ms so the splash screen moves on to the main screen.
        idle(5000);
        MainActivity main = startedActivity(splash, MainActivity.class);

        RecyclerView list = main.findViewById(R.id.my_recycler_view);
        // The library holds a single document, so the list has one row.
        assertEquals(1, list.getAdapter().getItemCount());
        TextView title = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.textViewTitle);
        assertEquals("Tax return", title.getText().toString());
    }
}
