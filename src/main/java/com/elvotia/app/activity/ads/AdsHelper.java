package com.elvotia.app.activity.ads;

import android.app.Activity;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.mydocsscanner.document.scanner.R;

/**
 * Loads the banner of a screen. Interstitials are not shown.
 */
public class AdsHelper {

    /**
     * Loads a banner into the activity's AdView (R.id.ad_view_container), if its layout has one.
     * The AdView's own unit id is used; adUnitId is not read.
     */
    public static void loadGoogleAds(Activity activity, String adUnitId) {
        View view = activity.findViewById(R.id.ad_view_container);
        if (view instanceof AdView) {
            ((AdView) view).loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * No interstitial is shown, so onAdClosed, when given, runs at once. showNow and adUnitId are
     * not read.
     */
    public static void loadGoogleInterstitial(Activity activity, Runnable onAdClosed, boolean showNow, String adUnitId) {
        if (onAdClosed != null) {
            onAdClosed.run();
        }
    }
}
