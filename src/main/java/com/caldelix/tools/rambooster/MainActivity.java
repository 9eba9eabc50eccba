/*
 * Hosts the app's single screen. On creation it starts crash reporting, the ad SDKs and analytics,
 * then adds a BoostFragment to the content container once. The start and stop callbacks open and
 * close analytics sessions, and below API 14 they also report Google Analytics activity by hand,
 * because automatic reports are enabled only on 14 and up. The options menu shares a store link,
 * opens the market page for rating, and toggles sound. The sound state is stored in the "volume"
 * preference and cached in volumeOn, which onCreateOptionsMenu sets before any item tap reads it.
 */
package com.caldelix.tools.rambooster;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ShareCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.ShareActionProvider;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewConfiguration;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.ironsource.mobilcore.MobileCore;
import com.splunk.mint.Mint;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import java.lang.reflect.Field;

import rambooster.caldelix.com.rambooster.R;

public class MainActivity extends ActionBarActivity {

final String tag="MainActivity";
final String mintApiKey= "YOUR_MINT_API_KEY";
final String startAppId="YOUR_STARTAPP_DEV_ID", startAppKey="YOUR_STARTAPP_APP_ID";
final String mobileCoreKey="YOUR_MOBILECORE_DEV_HASH";
/**
 * Created with this activity at field initialization; its ad is loaded in onCreate.
 */
StartAppAd startAppAd=new StartAppAd(this);
/**
 * Cached copy of the "volume" preference, kept in step with it by the menu toggle.
 */
boolean volumeOn;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ////Splunk Mint session
        Mint.initAndStartSession(this, mintApiKey);

        ////StartApp; the splash is shown on every launch except the first
        StartAppSDK.init(this, startAppId, startAppKey,false);
        SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(this);

        // "first_launch" defaults to true, so the first run skips the splash and stores false, and
        // every later launch shows it.
        if(!prefs.getBoolean("first_launch", true)){
        StartAppAd.showSplash(this, savedInstanceState);
        } else prefs.edit().putBoolean("first_launch", false).commit();
        startAppAd.loadAd();

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // On recreation the fragment manager restores the existing fragment, so this check stops a
        // second one being added on top.
        if(getSupportFragmentManager().findFragmentById(R.id.content)==null)
        getSupportFragmentManager().beginTransaction().add(R.id.content, BoostFragment.newInstance()).commit();

        ////Disable HardwareMenu
        disableHardwareMenuKey();

        ////Initialize MobileCore
        MobileCore.init(this, mobileCoreKey, MobileCore.LOG_TYPE.PRODUCTION, MobileCore.AD_UNITS.INTERSTITIAL);

        ////LAST
        if(Build.VERSION.SDK_INT>=14) {
            // Registers lifecycle callbacks for automatic activity reports, which is why onStart
            // and onStop report manually only below API 14.
            GoogleAnalytics.getInstance(this).enableAutoActivityReports(getApplication());
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onRestart runs only when the activity returns from being stopped, so the ad appears on
        // coming back, not on a fresh launch.
        BoostHelper.showAd(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this);
        if(Build.VERSION.SDK_INT<14)
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
        if(Build.VERSION.SDK_INT<14)
         GoogleAnalytics.getInstance(this).reportActivityStop(this);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Defaults to false when the preference was never written; the icon is swapped only when
        // the sound is on.
        volumeOn= PreferenceManager.getDefaultSharedPreferences(this).getBoolean("volume",false);
        if(volumeOn)
        menu.findItem(R.id.menu_item_silence).setIcon(getResources().getDrawable(android.R.drawable.ic_lock_silent_mode_off));

        ////ShareActionProvider
        ShareActionProvider shareActionProvider=(ShareActionProvider)MenuItemCompat.getActionProvider(menu.findItem(R.id.menu_item_share));

        // Store listing link built from the running package name.
        String message="https://play.google.com/store/apps/details?id="+getPackageName();
        String fullmessage=getString(R.string.share)+message;
        Intent shareIntent=ShareCompat.IntentBuilder.from(this).setType("text/plain").setText(fullmessage).getIntent();
        // The share intent is fixed when the menu is created, so the message is built only once
        // per menu.
        shareActionProvider.setShareIntent(shareIntent);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id){
            case R.id.app_rate:
                // The market scheme needs a store app; if none can handle it, the catch below
                // shows a toast instead of crashing.
                Uri uri = Uri.parse("market://details?id=" + this.getPackageName());
                try {
                    Intent rateIntent= new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(rateIntent);
                }catch(ActivityNotFoundException e){
                    Toast.makeText(this,"This action not supported",Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.menu_item_silence:
                // The new icon shows the state after the toggle: sound on becomes the silent icon,
                // and the reverse.
                if(volumeOn) item.setIcon(getResources().getDrawable(android.R.drawable.ic_lock_silent_mode));
                else item.setIcon(getResources().getDrawable(android.R.drawable.ic_lock_silent_mode_off));

                // The preference and the field must flip together, so the next menu creation and
                // the next tap agree with each other.
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("volume", !volumeOn).commit();
                volumeOn=!volumeOn;
                break;
        }
        // Handled items still fall through to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    private void disableHardwareMenuKey(){
            try{
                ViewConfiguration config= ViewConfiguration.get(this);
                // Forcing this ViewConfiguration flag to false makes the device report no
                // permanent menu key, so the action bar shows its overflow button. Any reflection
                // failure is logged at debug level and ignored.
                Field menuKeyField=ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
                if(menuKeyField!=null){
                    menuKeyField.setAccessible(true);
                    menuKeyField.setBoolean(config, false);
                }
            } catch(Exception e){
                Log.d(tag,e.getLocalizedMessage());
            }
    }
}
