/*
 * Launches the app once with native graphics, echoes every log line to standard output, prints
 * each visible text on the screen, and writes the rendered window to a PNG file.
 */
package com.caldelix.tools.rambooster;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;

/**
 * The app's start: launches MainActivity as Android does (application, then the activity created,
 * started, resumed and visible), prints the screen's texts and saves target/boost-screen.png.
 * Run with: mvn test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
	static {
		// Every log line from here on goes straight to standard output as it is written.
		ShadowLog.stream = System.out;
	}

	@Test
	public void run() throws Exception {
		// What the application logged before this class set the stream.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			System.out.println(item.tag + ": " + item.msg);
		}
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs whatever the launch posted to the main looper before the screen is read.
		shadowOf(Looper.getMainLooper()).idle();
		View screen = activity.getWindow().getDecorView();
		printTexts(screen);

		// The host measured the needles' rotations before their views had sizes and draws no
		// frames since: printTexts resets the rotations, the drawing time is set to now, and a
		// first draw measures them again, so the second shows them as on a device.
		Object attachInfo = ReflectionHelpers.getField(screen, "mAttachInfo");
		ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
		// Sized to the window's decor view, which must already be laid out, since createBitmap
		// throws on a width or height of 0.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		screen.draw(canvas);
		// The target folder must already exist, as it does after a Maven build; the stream is
		// closed even if compressing fails.
		try (FileOutputStream out = new FileOutputStream("target/boost-screen.png")) {
			// The quality of 100 has no effect for PNG, which is lossless.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to target/boost-screen.png");
	}

	/**
	 * Walks the view tree depth first, resetting any animation on each view and printing every
	 * shown, non-empty TextView in layout order.
	 */
	private static void printTexts(View view) {
		if (view.getAnimation() != null) {
			view.getAnimation().reset();
		}
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			System.out.println("Screen text: " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
