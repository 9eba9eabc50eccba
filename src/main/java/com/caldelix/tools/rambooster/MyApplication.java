/*
 * Starts Flurry once per process with its logging off. It also builds a single Google Analytics
 * tracker from the app_tracker configuration the first time one is needed.
 */
package com.caldelix.tools.rambooster;

import android.app.Application;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import rambooster.caldelix.com.rambooster.R;

public class MyApplication extends Application {

    Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        FlurryAgent.setLogEnabled(false);
        FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");
    }

    /**
     * Synchronized so that concurrent first calls create only one tracker; later calls return the
     * cached one.
     */
    synchronized public Tracker getTracker(){
            if(tracker==null){
                GoogleAnalytics instance= GoogleAnalytics.getInstance(this);
                tracker=instance.newTracker(R.xml.app_tracker);
            }
            return tracker;
    }

    /**
     * Sends an event with only a category and an action, with no label or value.
     */
    synchronized public void trackEvent(String category, String action){
         getTracker().send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).build());
    }
}
