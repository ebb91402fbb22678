/*
 * Stand-in for the ad network's interstitial manager (not rebuilt here). It never has an ad
 * ready, so no ad is ever shown and every screen goes on as if the user had closed one.
 */
package com.adlib.ads;

import android.app.Activity;
import android.app.Application;

public final class AdManager {

    private AdManager() {
    }

    public static void init(Application application) {
    }

    public static boolean isAdReady(Application application) {
        return false;
    }

    public static void showAd() {
    }

    public static boolean isExitAdReady(Application application) {
        return false;
    }

    public static void showExitAd(Activity activity) {
    }
}
