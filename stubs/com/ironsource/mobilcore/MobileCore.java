// Stand-in for the MobileCore ad SDK: it shows no ad and logs each call.
package com.ironsource.mobilcore;

import android.app.Activity;
import android.util.Log;

import java.util.Arrays;

public final class MobileCore {
    private static final String TAG = "MobileCore";

    public enum LOG_TYPE { PRODUCTION }

    public enum AD_UNITS { INTERSTITIAL }

    public static void init(Activity activity, String devHash, LOG_TYPE logType, AD_UNITS... adUnits) {
        Log.i(TAG, "init " + devHash + " " + logType + " " + Arrays.toString(adUnits));
    }

    public static void showInterstitial(Activity activity, Object callback) {
        Log.i(TAG, "showInterstitial");
    }
}
