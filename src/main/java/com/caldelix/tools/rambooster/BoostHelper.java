/*
 * Static helpers for the boost screen: needle rotation, inclusive random integers, total memory
 * from /proc/meminfo, filtering the process list to background entries, and switching between two
 * interstitial ad sources on each call.
 */
package com.caldelix.tools.rambooster;

import android.app.ActivityManager.RunningAppProcessInfo;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import com.ironsource.mobilcore.MobileCore;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class BoostHelper {
	/**
	 * Fill-after keeps the view at degreeTo once the animation ends; the pivots are fractions of
	 * the view's own size.
	 */
	public static void rotateView(View view, float degreeFrom, float degreeTo, float pivotXValue, float pivotYValue,
			int duration) {
		RotateAnimation r = new RotateAnimation(degreeFrom, degreeTo, Animation.RELATIVE_TO_SELF, pivotXValue,
				Animation.RELATIVE_TO_SELF, pivotYValue);
		r.setDuration(duration);
		r.setFillAfter(true);
		view.startAnimation(r);
	}

	/**
	 * Both bounds are inclusive, e.g. 110 and 120 yield one of 11 values.
	 */
	public static int randomInRange(Random random, int min, int max) {
		int range = max - min + 1;
		return random.nextInt(range) + min;
	}

	/**
	 * Returns bytes: the second whitespace-separated field of the first /proc/meminfo line, in kB,
	 * is multiplied by 1024, e.g. 2048000 becomes 2097152000; returns -1 on a read failure.
	 */
	public static long readTotalMemory() {
		String line;
		long total = -1L;
		try {
			FileReader fileReader = new FileReader("/proc/meminfo");
			BufferedReader bufferedReader = new BufferedReader(fileReader, 8192);

			line = bufferedReader.readLine();
			String[] fields = line.split("\\s+");
			for (String field : fields) {
				Log.i(line, field + "\t");
			}

			total = Integer.parseInt(fields[1]);
			total *= 1024;
			bufferedReader.close();
		} catch (IOException e) {
			total = -1L;
		}

		return total;
	}
	private static boolean startAppNext;

	/**
	 * Removes in place every entry whose importance is visible or more important (lower numbers)
	 * and every process whose name contains 'launcher'.
	 */
	public static void retainBackgroundProcesses(List<RunningAppProcessInfo> runningProcesses) {
		final Iterator<RunningAppProcessInfo> processesIterator = runningProcesses.iterator();
		while (processesIterator.hasNext()) {
			RunningAppProcessInfo task = processesIterator.next();
			final int importance = task.importance;
			final String processName = task.processName;
			if (importance <= RunningAppProcessInfo.IMPORTANCE_VISIBLE || processName.contains("launcher")) {
				processesIterator.remove();
			}
		}
	}
	static void showAd(MainActivity mainActivity) {
		try {
			String adName;
			if (startAppNext) {
				mainActivity.startAppAd.showAd();
				mainActivity.startAppAd.loadAd();
				adName = "startApp";
			} else {
				MobileCore.showInterstitial(mainActivity, null);
				adName = "mobileCore";
			}
			((MyApplication)mainActivity.getApplication()).trackEvent("Ad", adName);

			// Reached only when showing and tracking did not throw, so after a failure the same ad
			// source is tried again next time.
			startAppNext  = !startAppNext;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
