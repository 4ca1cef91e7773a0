// Stand-in for AppRater (app-store rating prompt): never prompts and never opens a store.
package org.codechimp.apprater;

import android.content.Context;

public class AppRater {
    private AppRater() {
    }

    public static void app_launched(Context context) {
    }
}
