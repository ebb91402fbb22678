/*
 * Stand-in for the ad network's banner loader (not rebuilt here): it loads nothing and leaves the
 * container empty.
 */
package com.adlib.ads;

import android.app.Activity;
import android.widget.FrameLayout;

public final class BannerHelper {

    private BannerHelper() {
    }

    public static void loadBanner(Activity activity, FrameLayout container) {
    }
}
