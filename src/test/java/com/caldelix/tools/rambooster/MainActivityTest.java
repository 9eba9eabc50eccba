package com.caldelix.tools.rambooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import rambooster.caldelix.com.rambooster.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	static boolean logged(String tag, String message) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.type == Log.INFO && item.msg.equals(message)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void opensOnBoostScreenWithOneFragmentAndSplashAfterFirstLaunch() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		TextView lastBoost = (TextView) controller.get().findViewById(R.id.text_last_boot);
		assertEquals("never!", lastBoost.getText().toString());
		assertTrue(logged("FlurryAgent", "onStartSession MainActivity"));
		// No splash appears on the first launch.
		assertFalse(logged("StartApp", "showSplash"));

		BoostFragment first = BoostTest.fragmentOf(controller.get());
		controller.recreate();
		// The old screen's button stops pulsing; the new one's pulses.
		assertFalse(first.handler.hasCallbacks(first.transitionRunner));
		BoostFragment second = BoostTest.fragmentOf(controller.get());
		assertTrue(second.handler.hasCallbacks(second.transitionRunner));
		int boostFragments = 0;
		for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments()) {
			if (fragment instanceof BoostFragment) {
				boostFragments++;
			}
		}
		// Recreation must not add a second BoostFragment beside the restored one.
		assertEquals(1, boostFragments);
		// The splash is logged only once the activity has been recreated.
		assertTrue(logged("StartApp", "showSplash"));
	}
}
