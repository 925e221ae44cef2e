package com.ironsource.mobilcore;

/**
 * Stand-in for the ad SDK, which is not served: only the trigger names that the app passes.
 */
public class MobileCore {

    public enum AD_UNIT_SHOW_TRIGGER {
        APP_EXIT
    }
}
