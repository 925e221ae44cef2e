package com.mobilecorestats.ra4;

import android.app.Activity;

import com.ironsource.mobilcore.MobileCore;

/**
 * Stand-in for the ad SDK, which is not served. It sets the activity's layout and shows no ads.
 */
public class RAmanager {

    public static void setContentView(Activity activity, int layoutResId, boolean showAds) {
        activity.setContentView(layoutResId);
    }

    public static void showInterstitial(Activity activity,
            MobileCore.AD_UNIT_SHOW_TRIGGER trigger, Object listener) {
        // No ad is shown.
    }
}
