/*
 * Loads nothing; loadAds only empties a non-null layout.
 */
package com.mivorio.dev914653.app1066587;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: no ads are loaded, so the ad layout stays empty.
 */
public final class AdLoader {

    private AdLoader() {
    }

    public static void loadAds(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
        }
    }

    public static void reset() {
    }
}
