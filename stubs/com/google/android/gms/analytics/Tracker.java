// Stand-in for a Google Analytics tracker: it logs each hit instead of sending it.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    public void send(Map<String, String> hit) {
        Log.i(GoogleAnalytics.TAG, "send " + hit);
    }
}
