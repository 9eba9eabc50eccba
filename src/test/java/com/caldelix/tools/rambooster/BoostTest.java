package com.caldelix.tools.rambooster;

import static android.os.Looper.getMainLooper;
import static com.caldelix.tools.rambooster.MainActivityTest.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.preference.PreferenceManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import rambooster.caldelix.com.rambooster.R;

@RunWith(RobolectricTestRunner.class)
public class BoostTest {
	/**
	 * Shadow of the application's ActivityManager; the tests set its process list and memory info
	 * before the app reads them during a boost.
	 */
	private ShadowActivityManager activityManager;
	/**
	 * Default shared preferences, where the tests find first_run, day_in_year and last_hour.
	 */
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		Context context = RuntimeEnvironment.getApplication();
		activityManager = shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Every test starts from 500 MB free, so a later reading of 620 MB shows up as 120 MB
		// freed.
		memory(500);
	}

	/**
	 * Builds a process entry with pid 1 and no package list; importance takes the
	 * RunningAppProcessInfo constants, such as 100 for foreground and 400 for cached.
	 */
	static RunningAppProcessInfo process(String name, int importance) {
		RunningAppProcessInfo info = new RunningAppProcessInfo(name, 1, null);
		info.importance = importance;
		return info;
	}

	private void memory(long availableMb) {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		// Megabytes become bytes: 500 gives 524288000 available out of a fixed 2048 MB total.
		info.availMem = availableMb * 1048576L;
		info.totalMem = 2048 * 1048576L;
		activityManager.setMemoryInfo(info);
	}

	private static int adsShown() {
		int count = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalytics")) {
			if (item.msg.startsWith("send {category=Ad,")) {
				count++;
			}
		}
		return count;
	}

	/** Lets the time pass in steps of 10 ms, running what falls due in each. */
	static void runFor(long millis) {
		// A duration that is not a multiple of 10 is rounded up: runFor(15) idles twice, 20 ms in
		// all.
		for (long passed = 0; passed < millis; passed += 10) {
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}

	/**
	 * The boost screen sits in the R.id.content container; the cast fails if another fragment is
	 * shown there.
	 */
	static BoostFragment fragmentOf(MainActivity activity) {
		return (BoostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
	}

	static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void boostKillsEachBackgroundProcessAndReports() {
		// Frames run only when the test moves the clock, so that the needles' animations do not
		// move it past the next tick.
		ShadowChoreographer.setPaused(true);
		// The app itself in the foreground, a cached mail app, a music service and the launcher;
		// only mail and music are to be killed, in this order.
		activityManager.setProcesses(Arrays.asList(process("rambooster.caldelix.com.rambooster", 100),
				process("com.example.mail", 400), process("com.example.music", 300),
				process("com.android.launcher3", 400)));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ImageButton button = (ImageButton) activity.findViewById(R.id.button);

		button.performClick();
		// The button stays disabled from the click until well after the report.
		assertFalse(button.isEnabled());
		assertTrue(logged("FlurryAgent", "logEvent Boost"));
		// What the system leaves once both are killed.
		activityManager.setProcesses(Arrays.asList(process("rambooster.caldelix.com.rambooster", 100),
				process("com.android.launcher3", 400)));
		// This is 120 MB more than the 500 MB set in setUp, and the final report must show that
		// difference as freed.
		memory(620);
		// The first tick falls within 20 ms and shows the package it kills.
		runFor(20);
		assertEquals("com.example.mail", text(activity, R.id.text));
		// getBackgroundPackage holds the last package passed to killBackgroundProcesses.
		assertEquals("com.example.mail", activityManager.getBackgroundPackage());

		// The next kill comes within another 300 ms.
		runFor(300);
		assertEquals("com.example.music", text(activity, R.id.text));
		assertEquals("com.example.music", activityManager.getBackgroundPackage());
		runFor(300);
		// After the last process the report follows: 620 - 500 = 120 MB, and two tasks, since both
		// are gone from the new list.
		assertEquals("Freed: 120MB Killed: 2 tasks", text(activity, R.id.text));
		BoostFragment fragment = fragmentOf(activity);
		// The main needle is checked against a range of about 110 to 120 degrees rather than an
		// exact angle, while the small needle must rest at 90.
		assertTrue(String.valueOf(fragment.degree), fragment.degree > 109.9f && fragment.degree < 120.1f);
		assertEquals(90f, fragment.smallDegree, 0.01f);
		assertEquals(" just now!", text(activity, R.id.text_last_boot));
		TextSwitcher bottomRow = (TextSwitcher) activity.findViewById(R.id.small_text_container);
		assertEquals(activity.getString(R.string.device_optimize), ((TextView) bottomRow.getCurrentView()).getText().toString());
		Calendar now = Calendar.getInstance();
		// The boost time is stored as day of year and hour of day, which the gauge later compares
		// with the present.
		assertEquals(now.get(Calendar.DAY_OF_YEAR), prefs.getInt("day_in_year", -1));
		assertEquals(now.get(Calendar.HOUR_OF_DAY), prefs.getInt("last_hour", -1));
		// The pulsing TransitionDrawable has been replaced by the plain boost_btn image.
		assertEquals(R.drawable.boost_btn, shadowOf(button.getDrawable()).getCreatedFromResId());
		assertFalse(button.isEnabled());
		// Only about a second after the report does the button accept clicks again.
		runFor(1000);
		assertTrue(button.isEnabled());
	}

	@Test
	public void boostWithNoBackgroundProcessEndsAtOnce() {
		activityManager.setProcesses(Arrays.asList(process("rambooster.caldelix.com.rambooster", 100)));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.button).performClick();
		// idle runs only what is due now without moving the clock, so with nothing to kill the
		// report must already be there.
		shadowOf(getMainLooper()).idle();
		assertEquals("Freed: 0MB Killed: 0 tasks", text(activity, R.id.text));
		// No kill call was made at all.
		assertNull(activityManager.getBackgroundPackage());
	}

	@Test
	public void firstBoostShowsMessageAndLaterBoostsShowAnAd() {
		activityManager.setProcesses(Arrays.asList(process("com.example.mail", 400)));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		LinearLayout root = (LinearLayout) activity.findViewById(R.id.root);
		// The child count before the boost is kept so the test can see the message view come and
		// go.
		int children = root.getChildCount();

		activity.findViewById(R.id.button).performClick();
		runFor(1500);
		// The first boost adds one view to the root layout, clears first_run and shows no ad yet.
		assertEquals(children + 1, root.getChildCount());
		assertFalse(prefs.getBoolean("first_run", true));
		assertEquals(0, adsShown());
		// The message is the root's first child; its OK button removes it and shows the first ad.
		root.getChildAt(0).findViewById(R.id.ok_btn).performClick();
		assertEquals(children, root.getChildCount());
		assertNull(activity.findViewById(R.id.ok_btn));
		assertEquals(1, adsShown());

		// Later boosts skip the message and show an ad straight away.
		activity.findViewById(R.id.button).performClick();
		runFor(1500);
		assertEquals(children, root.getChildCount());
		assertEquals(2, adsShown());
	}

	@Test
	public void comingBackToTheAppShowsTheTwoAdsByTurns() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.pause().stop().restart().start().resume();
		controller.pause().stop().restart().start().resume();
		assertEquals(2, adsShown());
		assertTrue(logged("MobileCore", "showInterstitial"));
		assertTrue(logged("StartApp", "showAd"));
	}

	@Test
	public void retainsOnlyBackgroundProcessesThatAreNoLauncher() {
		// The entries are copied into an ArrayList because retainBackgroundProcesses removes
		// entries from the list it is given, and a list from Arrays.asList cannot shrink.
		List<RunningAppProcessInfo> processes = new ArrayList<>(Arrays.asList(process("foreground", 100),
				process("visible", 200), process("perceptible", 230), process("service", 300),
				process("com.android.launcher3", 400), process("cached", 400)));
		BoostHelper.retainBackgroundProcesses(processes);
		List<String> kept = new ArrayList<>();
		for (RunningAppProcessInfo process : processes) {
			kept.add(process.processName);
		}
		// Importances 100 and 200 are dropped, 230 and above are kept, and the launcher is dropped
		// despite its 400.
		assertEquals(Arrays.asList("perceptible", "service", "cached"), kept);
	}

	/** Launches with a boost stored daysAgo and hoursAgo (or none with daysAgo -1) and checks the gauge. */
	private void checkGauge(int daysAgo, int hoursAgo, int color, float minDegree, float maxDegree, String lastBoost) {
		Calendar now = Calendar.getInstance();
		// clear() drops what earlier calls stored, so each case starts with no boost unless one is
		// written.
		SharedPreferences.Editor editor = prefs.edit().clear();
		if (daysAgo >= 0) {
			editor.putInt("day_in_year", now.get(Calendar.DAY_OF_YEAR) - daysAgo)
					.putInt("last_hour", now.get(Calendar.HOUR_OF_DAY) - hoursAgo);
		}
		editor.commit();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		BoostFragment fragment = fragmentOf(activity);
		TransitionDrawable gauge = (TransitionDrawable) ((ImageView) activity.findViewById(R.id.speed)).getDrawable();
		// The status colour sits in the first layer of the transition's first drawable.
		GradientDrawable status = (GradientDrawable) ((LayerDrawable) gauge.getDrawable(0)).getDrawable(0);
		// getColor is null unless a solid colour was set on the shape.
		assertNotNull(status.getColor());
		assertEquals(lastBoost, color, status.getColor().getDefaultColor());
		assertTrue(lastBoost + " " + fragment.degree, fragment.degree >= minDegree && fragment.degree <= maxDegree);
		assertEquals(lastBoost, text(activity, R.id.text_last_boot));
	}

	@Test
	public void gaugeFollowsTheTimeSinceTheLastBoost() {
		Context context = RuntimeEnvironment.getApplication();
		Calendar now = Calendar.getInstance();
		// A stored day or hour of -1 reads as never boosted, so that day and hour are stepped over.
		int hoursAgo = now.get(Calendar.HOUR_OF_DAY) == 2 ? 4 : 3;
		int daysAgo = now.get(Calendar.DAY_OF_YEAR) == 2 ? 4 : 3;
		// With nothing stored, the gauge is red and the needle sits between -100 and -90.
		checkGauge(-1, 0, 0xFFFF0000, -100, -90, "never!");
		checkGauge(0, 0, context.getColor(R.color.Green4), 90, 100, "last hour");
		checkGauge(0, hoursAgo, context.getColor(R.color.Green2), 60, 70, hoursAgo + " hours!");
		// A boost one day ago pins the needle at exactly -30.
		checkGauge(1, 0, context.getColor(R.color.red1), -30, -30, "1 day!");
		// Three days use red3; the other count used here, four, uses red4.
		checkGauge(daysAgo, 0, context.getColor(daysAgo == 3 ? R.color.red3 : R.color.red4), -90, -70, daysAgo + " days!");
		// A boost on 30 December 2026 (day 364), looked at on 2 January 2027.
		prefs.edit().putInt("day_in_year", 364).commit();
		// 2026 has 365 days, so 365 - 364 + 2 = 3 days across the new year.
		assertEquals(3, new BoostFragment().getDaysSince(new GregorianCalendar(2027, Calendar.JANUARY, 2), prefs));
	}
}
