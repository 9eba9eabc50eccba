// Stand-in for the StartApp ad SDK's start-up: it logs the call.
package com.startapp.android.publish;

import android.app.Activity;
import android.util.Log;

public final class StartAppSDK {
    public static void init(Activity activity, String devId, String appId, boolean returnAds) {
        Log.i("StartApp", "init " + devId + " " + appId + " " + returnAds);
    }
}
