/*
 * Exercises the toolbar menu and the screen's saved state. setUp gives the shadowed
 * ActivityManager three cached processes that stay listed after each kill. The tests open the menu
 * through the appcompat action bar, fire its items, and read the results from preferences, started
 * intents, toasts and the boost's private media player. The sound test toggles the volume
 * preference before and during a boost and watches the player loop, stop looping and be released,
 * while the state test recreates the activity before and after a boost and expects the needle
 * angle, texts and button image to survive.
 */
package com.caldelix.tools.rambooster;

import static com.caldelix.tools.rambooster.BoostTest.fragmentOf;
import static com.caldelix.tools.rambooster.BoostTest.process;
import static com.caldelix.tools.rambooster.BoostTest.runFor;
import static com.caldelix.tools.rambooster.BoostTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.TransitionDrawable;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ImageButton;
import android.widget.TextSwitcher;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import rambooster.caldelix.com.rambooster.R;

@RunWith(RobolectricTestRunner.class)
public class MenuAndStateTest {
	/**
	 * The app's package name, which the share and rate links carry.
	 */
	private static final String PACKAGE = "rambooster.caldelix.com.rambooster";
	private Application application;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		application = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(application);
		// Background processes, each kept by the host after it is killed.
		List<RunningAppProcessInfo> processes = new ArrayList<>();
		// Three processes, so a boost runs for three ticks.
		for (int i = 1; i <= 3; i++) {
			processes.add(process("com.example.app" + i, 400));
		}
		shadowOf((ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(processes);
	}

	private static Menu menuOf(MainActivity activity) {
		// The clock moves 20 ms before the toolbar is read, so that anything the launch posted has
		// run.
		runFor(20);
		return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
	}

	private static int iconOf(Menu menu, int id) {
		// Gives the drawable resource the item's icon was loaded from.
		return shadowOf(menu.findItem(id).getIcon()).getCreatedFromResId();
	}

	@Test
	public void soundItemSwitchesTheBoostSound() {
		// Every media source reports a length of 15000 ms, which the later position check relies
		// on.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(15000, 0));
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		Menu menu = menuOf(controller.get());
		assertEquals(android.R.drawable.ic_lock_silent_mode, iconOf(menu, R.id.menu_item_silence));
		// The first tap turns the volume preference on and switches the icon to silent_mode_off.
		menu.performIdentifierAction(R.id.menu_item_silence, 0);
		assertTrue(prefs.getBoolean("volume", false));
		assertEquals(android.R.drawable.ic_lock_silent_mode_off, iconOf(menu, R.id.menu_item_silence));

		controller.recreate();
		MainActivity activity = controller.get();
		menu = menuOf(activity);
		// Recreation keeps the sound setting and its icon.
		assertEquals(android.R.drawable.ic_lock_silent_mode_off, iconOf(menu, R.id.menu_item_silence));
		BoostFragment fragment = fragmentOf(activity);
		// Frames run only when the test moves the clock, so that the needles' animations do not
		// move it past the next tick.
		ShadowChoreographer.setPaused(true);
		activity.findViewById(R.id.button).performClick();
		runFor(20);
		// The player is a private field of the fragment's progressRunner, read by reflection; null
		// means no player is held.
		MediaPlayer player = ReflectionHelpers.getField(fragment.progressRunner, "mediaPlayer");
		assertTrue(player.isPlaying());
		// The sound loops while processes remain.
		assertTrue(player.isLooping());
		// Three ticks of about 300 ms, one per background process.
		runFor(3 * 300);
		assertFalse(player.isLooping());
		// 13000 is 2000 ms short of the 15000 ms length, the same span the next step waits before
		// it finds the player gone.
		assertEquals(13000, player.getCurrentPosition());
		runFor(2000);
		assertNull(ReflectionHelpers.getField(fragment.progressRunner, "mediaPlayer"));

		activity.findViewById(R.id.button).performClick();
		runFor(20);
		player = ReflectionHelpers.getField(fragment.progressRunner, "mediaPlayer");
		assertTrue(player.isPlaying());
		// Muting in mid-boost turns the preference off and sets the icon back to silent_mode.
		menu.performIdentifierAction(R.id.menu_item_silence, 0);
		assertFalse(prefs.getBoolean("volume", true));
		assertEquals(android.R.drawable.ic_lock_silent_mode, iconOf(menu, R.id.menu_item_silence));
		// Within one tick the player stops and is dropped.
		runFor(300);
		assertFalse(player.isPlaying());
		assertNull(ReflectionHelpers.getField(fragment.progressRunner, "mediaPlayer"));
	}

	@Test
	public void shareItemSendsTheStoreLink() {
		// Registers one activity that answers a plain-text send, so the share submenu has a single
		// target.
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
		ResolveInfo chat = new ResolveInfo();
		chat.nonLocalizedLabel = "Chat";
		chat.activityInfo = new ActivityInfo();
		chat.activityInfo.packageName = "com.example.chat";
		chat.activityInfo.name = "com.example.chat.ShareActivity";
		chat.activityInfo.applicationInfo = new ApplicationInfo();
		shadowOf(application.getPackageManager()).addResolveInfoForIntent(send, chat);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Menu menu = menuOf(activity);

		menu.performIdentifierAction(R.id.menu_item_share, 0);
		// Fires the submenu item with id 0; the started intent shows that it is the chat target
		// registered above.
		menu.findItem(R.id.menu_item_share).getSubMenu().performIdentifierAction(0, 0);
		Intent shared = shadowOf(application).getNextStartedActivity();
		assertEquals("com.example.chat.ShareActivity", shared.getComponent().getClassName());
		assertEquals("text/plain", shared.getType());
		// The text is the share string followed by the Play Store page of PACKAGE.
		assertEquals(activity.getString(R.string.share) + "https://play.google.com/store/apps/details?id=" + PACKAGE,
				shared.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void rateItemOpensTheStoreOrToastsWithoutOne() {
		Menu menu = menuOf(Robolectric.buildActivity(MainActivity.class).setup().get());
		menu.performIdentifierAction(R.id.app_rate, 0);
		assertEquals("market://details?id=" + PACKAGE, shadowOf(application).getNextStartedActivity().getDataString());

		// checkActivities(true) makes startActivity throw when no activity resolves the intent, as
		// with no store installed; the app then shows a toast and starts nothing.
		shadowOf(application).checkActivities(true);
		menu.performIdentifierAction(R.id.app_rate, 0);
		assertNull(shadowOf(application).getNextStartedActivity());
		assertEquals("This action not supported", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void screenKeepsItsStateAcrossRecreation() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		float degree = fragmentOf(controller.get()).degree;
		controller.recreate();
		BoostFragment fragment = fragmentOf(controller.get());
		// The needle angle must come back unchanged, to the exact float.
		assertEquals(degree, fragment.degree, 0f);
		// Before any boost the button shows its TransitionDrawable.
		assertTrue(((ImageButton) controller.get().findViewById(R.id.button)).getDrawable() instanceof TransitionDrawable);

		controller.get().findViewById(R.id.button).performClick();
		// Three seconds cover the three ticks, the report and the time after it.
		runFor(3000);
		degree = fragment.degree;
		String mainText = text(controller.get(), R.id.text);
		// Nothing is freed because memory is unchanged, and none are killed because the host keeps
		// each process listed.
		assertEquals("Freed: 0MB Killed: 0 tasks", mainText);
		controller.recreate();
		MainActivity activity = controller.get();
		fragment = fragmentOf(activity);
		// After a boost, recreation also keeps the report text, the bottom row's device_optimize
		// text and the plain button image.
		assertEquals(degree, fragment.degree, 0f);
		assertEquals(mainText, text(activity, R.id.text));
		TextSwitcher bottomRow = (TextSwitcher) activity.findViewById(R.id.small_text_container);
		assertEquals(activity.getString(R.string.device_optimize), ((TextView) bottomRow.getCurrentView()).getText().toString());
		assertFalse(((ImageButton) activity.findViewById(R.id.button)).getDrawable() instanceof TransitionDrawable);
	}
}
