/*
 * Drives a speed-gauge screen that, on a button press, walks the background process list one entry
 * every 300 ms, asking the system to kill each entry while two needles rotate and the text
 * updates, and then reports freed memory and killed tasks. The click listener sets up the per-run
 * state (filtered list, step angles, starting memory) and posts progressRunner, which reposts
 * itself until the list is used up; transitionRunner pulses the idle button. The day and hour of
 * the last finished run are kept in shared preferences, and getDaysSince and getHoursSince turn
 * them into the gauge colour, starting needle angle and last-boost text whenever the view is
 * built.
 */
package com.caldelix.tools.rambooster;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import rambooster.caldelix.com.rambooster.R;

public class BoostFragment extends Fragment {
	ImageButton boostButton;
	ImageView needleLine;
	TextView mainText;
	TextView lastBoostText;
	ImageView speedGauge;
	ImageView smallSpeedGauge;
	ImageView smallNeedleLine;
	Handler handler;
	Random random;
	private List<RunningAppProcessInfo> runningProcesses;
	private ActivityManager activityManager;
	/**
	 * Main needle angle in degrees; it carries over from one run to the next and goes into the
	 * saved state only while idle.
	 */
	float degree;
	float smallDegree;
	/**
	 * Per-step increments set at click time, so after processCount steps the main needle reaches a
	 * random 110 to 120 and the small needle sweeps 180 degrees, from -90 to 90.
	 */
	float degreeStep;
	float smallDegreeStep;
	/**
	 * Length of the filtered list at the start of a run; processIndex counts the steps taken and
	 * also sizes a restarted gauge transition.
	 */
	int processCount;
	int processIndex;
	SharedPreferences prefs;
	boolean firstRun;
	Context context;
	LinearLayout rootLayout;
	Animation shakeAnim;
	long totalMemMb;
	/**
	 * Available memory in MB at click time, compared with the value read when the run ends.
	 */
	private long memBeforeMb;
	/**
	 * Preference keys for the last completed run's day of year and hour of day, and for whether
	 * the first-run message is still due.
	 */
	private final String dayKey = "day_in_year";
	private final String lastHourKey = "last_hour";
	private final String firstRunKey = "first_run";
	/**
	 * True from the click until a run finishes while the fragment is added; onCreateView, onResume
	 * and onSaveInstanceState branch on it.
	 */
	boolean boosting;
	/**
	 * Vertical pivot of the main needle, as a fraction of its own height.
	 */
	float needlePivotY = 0.85F;

	public static BoostFragment newInstance() {
		return new BoostFragment();
	}

	/**
	 * Constructor for BoostFragment class.
	 */
	public BoostFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		shakeAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
		random = new Random();
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		// The slide animations are loaded here because onCreateView hands them to the text
		// switcher.
		slideInAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
		slideOutAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
		context = getActivity();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_boost, container, false);
		rootLayout = (LinearLayout) rootView.findViewById(R.id.root);
		boostButton = (ImageButton) rootView.findViewById(R.id.button);
		needleLine = (ImageView) rootView.findViewById(R.id.line);
		mainText = (TextView) rootView.findViewById(R.id.text);
		// The text switcher and the small needle may be missing from the inflated layout, so every
		// use of them is null-checked.
		smallTextSwitcher = (TextSwitcher) rootView.findViewById(R.id.small_text_container);
		if (smallTextSwitcher != null) {
			smallTextSwitcher.setInAnimation(slideInAnim);
			smallTextSwitcher.setOutAnimation(slideOutAnim);

			smallTextSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
				@Override
				public View makeView() {
					return inflater.inflate(R.layout.bottom_text_row, null);
				}
			});
		}

		speedGauge = (ImageView) rootView.findViewById(R.id.speed);
		smallSpeedGauge = (ImageView) rootView.findViewById(R.id.small_speed);
		smallNeedleLine = (ImageView) rootView.findViewById(R.id.small_line);
		lastBoostText = (TextView) rootView.findViewById(R.id.text_last_boot);
		
		activityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
		handler = new Handler();

		// The gauge image is a TransitionDrawable whose transition is timed to the run length, 300
		// ms per process.
		final TransitionDrawable drawable = (TransitionDrawable) speedGauge.getDrawable();
		boostButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Reset the per-run state; the main needle keeps its current angle, so its step is
				// measured from there.
				processIndex = 0;
			    smallDegree = -90;
				FlurryAgent.logEvent("Boost");
				boostButton.setEnabled(false);

				ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
				activityManager.getMemoryInfo(mi);
				memBeforeMb = mi.availMem / 1048576L;

				// Copied into an ArrayList, whose iterator supports the removals made by
				// retainBackgroundProcesses.
				runningProcesses = new ArrayList<RunningAppProcessInfo>(activityManager.getRunningAppProcesses());
				BoostHelper.retainBackgroundProcesses(runningProcesses);
				processCount = runningProcesses.size();

				int duration = processCount * 300;
				drawable.startTransition(duration);
				// E.g. degree -80, a random 115 and 5 processes: (115 - -80) / 5 = 39 per step, so
				// five steps end at 115.
				degreeStep = (BoostHelper.randomInRange(random, 110, 120) - degree) / processCount;
				smallDegreeStep = 180F / processCount;

				// Stop the idle pulse for the length of the run; only the next onCreateView posts
				// it again.
				handler.removeCallbacks(transitionRunner);
				boostButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.clear_boost_btn));

				// The first step runs at once; each later step is posted 300 ms after the one
				// before it.
				handler.post(progressRunner);
				boosting = true;
			}
		});

		// The gauge colour reflects the time since the last completed run and is painted into the
		// first layer of the transition's first state.
		Calendar currentTime = Calendar.getInstance();
		int statusColor = getStatusColor(currentTime, getActivity());
		LayerDrawable ld = (LayerDrawable) drawable.getDrawable(0);
		((GradientDrawable) ld.getDrawable(0)).setColor(statusColor);

		// While idle, take the button's pulse drawable and place the needles; during a run,
		// restart the gauge transition for the steps still left.
		if (!boosting) {
			buttonTransition = (TransitionDrawable) boostButton.getDrawable();
			
			if (savedInstanceState == null) {
				degree = getInitialDegree(currentTime);
				smallDegree = -90;
			} else {
				degree = savedInstanceState.getFloat("degree");
				smallDegree = savedInstanceState.getFloat("smallDegree");
			}

			// A zero-length rotation with fill-after sets the angle without visible motion.
			BoostHelper.rotateView(needleLine, 0, degree, 0.5f, needlePivotY, 0);
			if (smallNeedleLine != null) {
				// The small needle is placed at -90 here whatever smallDegree holds.
				BoostHelper.rotateView(smallNeedleLine, 0, -90, 0.5f, 0.81f, 0);
			}

			updateLastBoostText(currentTime);
		} else {
			// E.g. 10 processes with 4 already done restarts an 1800 ms transition.
			drawable.startTransition((processCount - processIndex) * 300);			
		}

		// The pulse resumes on first creation or when the saved button still held its transition
		// drawable; otherwise the plain button image is restored.
		if (savedInstanceState == null || savedInstanceState.getBoolean("btn")) {
			handler.post(transitionRunner);
		} else {
			boostButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.boost_btn));
		}
		
		if (savedInstanceState != null) {
			if (smallTextSwitcher != null) {
				smallTextSwitcher.setText(savedInstanceState.getString("bottomRow"));
			}
			mainText.setText(savedInstanceState.getString("mainRow"));
		}
		
		firstRun = prefs.getBoolean(firstRunKey, true);

		return rootView;
	}
	
	boolean layoutAdjusted = false;
	Animation slideInAnim;
	private TextSwitcher smallTextSwitcher;
	private Animation slideOutAnim;
	@Override
	public void onResume() {
		super.onResume();
		// Each resume adds a layout listener that removes itself; this flag lets only the first
		// layout pass after a resume apply the sizes.
		layoutAdjusted = false;
		
		// Outside a run the step counter is cleared; during a run it is kept so progressRunner
		// carries on from the same entry.
		if (!boosting) {
			processIndex = 0;
		}
		
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(mi);
		// MemoryInfo.totalMem exists from API 16 on; older devices read /proc/meminfo instead.
		if (Build.VERSION.SDK_INT >= 16) {
			totalMemMb = mi.totalMem / 1048576L;
		} else {
			totalMemMb = BoostHelper.readTotalMemory() / 1048576L;
		}
		
		lastBoostText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				if (!layoutAdjusted) {
					layoutAdjusted = true;
					lastBoostText.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					final LinearLayout lastBoostParent = (LinearLayout) lastBoostText.getParent();
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) lastBoostParent.getLayoutParams();
					// Sizes are fractions of the gauge image, e.g. a 500-pixel-tall gauge gives an
					// 80-pixel bottom margin and a 250-pixel needle.
					params.bottomMargin = (int)(speedGauge.getHeight() * 0.16);
					params.width = (int)(speedGauge.getWidth() * 0.292);
					lastBoostParent.setLayoutParams(params);
					
					params = (RelativeLayout.LayoutParams) needleLine.getLayoutParams();
					params.bottomMargin = (int) (speedGauge.getHeight() * 0.4);
					params.height = (int) (speedGauge.getHeight() * 0.5);
					needleLine.setLayoutParams(params);
					// The enclosing RelativeLayout is set to exactly the gauge's size.
					ViewGroup.LayoutParams parentParams = ((RelativeLayout)lastBoostParent.getParent()).getLayoutParams();
					parentParams.width = speedGauge.getWidth();
					parentParams.height = speedGauge.getHeight();
					((RelativeLayout)lastBoostParent.getParent()).setLayoutParams(parentParams);
				}
			}
		});
	}

	/**
	 * Each call is one step of a run: it matches the looping sound to the volume preference, then
	 * either handles the next listed process and reposts itself after 300 ms, or ends the run.
	 */
	Runnable progressRunner = new Runnable() {
		MediaPlayer mediaPlayer;
		AssetFileDescriptor afd;
		boolean volumeOn;
		
		@Override
		public void run() {
			// Read on every step, so changing the volume setting during a run starts or stops the
			// sound.
			volumeOn = prefs.getBoolean("volume", false);
			if (mediaPlayer != null && !volumeOn && mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
			} else if (mediaPlayer == null && volumeOn) {
				try {
					afd = getActivity().getAssets().openFd("boost.mp3");

					mediaPlayer = new MediaPlayer();
					mediaPlayer.setLooping(true);					
					mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					// The descriptor is closed once setDataSource has been given its file
					// descriptor, offset and length.
					afd.close();
					mediaPlayer.prepare();
					mediaPlayer.start();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			if (processIndex < runningProcesses.size()) {
				if (smallTextSwitcher != null) {
					// The status row is reset on every fourth step: 0, 4, 8 and so on.
					if (processIndex % 4 == 0) {
						smallTextSwitcher.setText("Optimizing");
					}
				}
				RunningAppProcessInfo processInfo = runningProcesses.get(processIndex);
				final int importance = processInfo.importance;
				final String processToKill = processInfo.processName;
				if (smallNeedleLine != null) {
					// Both needles animate over the 300 ms before the next post, each starting
					// from the angle where the previous step ended.
					BoostHelper.rotateView(smallNeedleLine, smallDegree, smallDegree + smallDegreeStep, 0.5f, 0.81f, 300);					
				}
				BoostHelper.rotateView(needleLine, degree, degree + degreeStep, 0.5f, needlePivotY, 300);
				degree += degreeStep;
				smallDegree += smallDegreeStep;
				processIndex += 1;

				// This is the same test retainBackgroundProcesses applies, so it passes for every
				// entry of the filtered list; the name is shown and the kill request is sent three
				// times.
				if (importance > RunningAppProcessInfo.IMPORTANCE_VISIBLE && !processToKill.contains("launcher")) {
					mainText.setText(processToKill);
				
					for (int i = 0; i < 3; i++) {
						activityManager.killBackgroundProcesses(processToKill);
					}
				}
				handler.postDelayed(this, 300);
			} else {
				// The sound stops looping and jumps to 13000 ms so the rest of it plays out, after
				// which the completion listener releases the player.
				if (mediaPlayer != null) {
					mediaPlayer.setLooping(false);
					mediaPlayer.seekTo(13000);
					mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer player) {
							mediaPlayer.release();
							mediaPlayer = null;
						}
					});
				}
				final Calendar currentTime = Calendar.getInstance();
				updateLastBoostText(currentTime);

				// The processes are listed again with the same filter; the killed count is how
				// many fewer remain than at the start, e.g. 12 at start and 9 now reports 3.
				runningProcesses = new ArrayList<RunningAppProcessInfo>(activityManager.getRunningAppProcesses());
				BoostHelper.retainBackgroundProcesses(runningProcesses);
				int processesLeft = runningProcesses.size();

				// Records this run for later colour, angle and text; commit writes synchronously.
				prefs.edit().putInt(dayKey, currentTime.get(Calendar.DAY_OF_YEAR)).putInt(lastHourKey, currentTime.get(Calendar.HOUR_OF_DAY)).commit();
				
				// Views and context are touched only while the fragment is attached; if it is
				// detached, boosting stays true.
				if (isAdded()) {
					lastBoostText.setText(" just now!");

					ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
					activityManager.getMemoryInfo(mi);

					// Absolute change in available MB against the click-time value, e.g. 350
					// before and 420 after reports 70.
					long memDiffMb = (mi.availMem / 1048576L) - memBeforeMb;
					if (memDiffMb < 0) {
						memDiffMb *= -1L;
					}
					mainText.setText("Freed: " + Long.toString(memDiffMb) + "MB Killed: " + Integer.toString(processCount - processesLeft) + " tasks");
					if (smallTextSwitcher != null) {
						smallTextSwitcher.setText(context.getString(R.string.device_optimize));
					}
					boostButton.setImageDrawable(context.getResources().getDrawable(R.drawable.boost_btn));

					boosting = false;
					// One second later the button is enabled again and either the one-time
					// first-run message or an ad is shown.
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							if (isAdded()) {
								boostButton.setEnabled(true);
								if (firstRun) {
									showFirstBoostMessage();
									firstRun = false;
									prefs.edit().putBoolean(firstRunKey, false).commit();
								} else {
									BoostHelper.showAd((MainActivity)context);
								}
							}
						}
					}, 1000);
				}
			}
		}
	};

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops the pulse loop, which would otherwise repost itself every 2 s.
		handler.removeCallbacks(transitionRunner);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// 'btn' records whether the button still showed the pulse drawable rather than a plain
		// image.
		outState.putBoolean("btn", boostButton.getDrawable() instanceof TransitionDrawable);
		outState.putString("mainRow", mainText.getText().toString());
		// Angles are saved only while idle; during a run onCreateView does not read them.
		if (!boosting) {
			outState.putFloat("degree", degree);
			outState.putFloat("smallDegree", smallDegree);
		}
		if (smallTextSwitcher != null) {
			outState.putString("bottomRow", ((TextView)smallTextSwitcher.getCurrentView()).getText().toString());
		}
	}
	
	/**
	 * Pulses the button by alternating forward and reverse 2 s transitions; it reposts itself
	 * until removed from the handler, at the latest when the view is destroyed.
	 */
	Runnable transitionRunner = new Runnable() {
		boolean forward = true;

		@Override
		public void run() {
			if (forward) {
				buttonTransition.startTransition(2000);
			} else {
				buttonTransition.reverseTransition(2000);
			}
			forward = !forward;
			handler.postDelayed(this, 2000);
		}
	};
	private TransitionDrawable buttonTransition;

	/**
	 * Maps time since the last run to a starting needle angle: never run gives -100 to -90; on the
	 * same day it runs from 90 to 100 within the hour down to 40 to 60 after more than four hours;
	 * yesterday gives -30; older gives -90 to -70.
	 */
	private float getInitialDegree(Calendar currentTime) {
		switch (getDaysSince(currentTime, prefs)) {
		case -1:
			return BoostHelper.randomInRange(random, -100, -90);
		case 0:
			int hoursSince = getHoursSince(currentTime, prefs);
			if (hoursSince == -1) {
				BoostHelper.randomInRange(random, -90, -80);
				return -30F;
			} else if (hoursSince == 0) {
				return BoostHelper.randomInRange(random, 90, 100);
			} else if (hoursSince <= 2) {
				return BoostHelper.randomInRange(random, 80, 85);
			} else if (hoursSince <= 4) {
				return BoostHelper.randomInRange(random, 60, 70);
			}

			return BoostHelper.randomInRange(random, 40, 60);
		case 1:
			return -30F;
		default:
			return BoostHelper.randomInRange(random, -90, -70);

		}
	}

	/**
	 * Grades colour by recency: greens within the same day by hour gap, red1 to red4 for one to
	 * four days, and plain red otherwise, including when there has never been a run.
	 */
	private int getStatusColor(Calendar currentTime, Context context) {
		int result = Color.RED;
		switch (getDaysSince(currentTime, prefs)) {
		case 0:
			int hoursSince = getHoursSince(currentTime, prefs);
			if (hoursSince == -1) {
				result = Color.WHITE;
			} else if (hoursSince == 0) {
				result = context.getResources().getColor(R.color.Green4);
			} else if (hoursSince <= 2) {
				result = context.getResources().getColor(R.color.Green3);
			} else if (hoursSince <= 4) {
				result = context.getResources().getColor(R.color.Green2);
			} else if (hoursSince <= 6) {
				result = context.getResources().getColor(R.color.Green1);
			} else
				result = context.getResources().getColor(R.color.Green0);
			break;
		case 1:
			result = context.getResources().getColor(R.color.red1);
			break;
		case 2:
			result = context.getResources().getColor(R.color.red2);
			break;
		case 3:
			result = context.getResources().getColor(R.color.red3);
			break;
		case 4:
			result = context.getResources().getColor(R.color.red4);
			break;
		}
		return result;
	}

	/**
	 * E.g. the same day 3 hours later shows '3 hours!'; two days later shows '2 days!'.
	 */
	private void updateLastBoostText(Calendar currentTime) {
		int daysSince = getDaysSince(currentTime, prefs);
		if (daysSince == -1) {
			lastBoostText.setText("never!");
		} else if (daysSince == 0) {
			int hoursSince = getHoursSince(currentTime, prefs);
			if (hoursSince == 0) {
				lastBoostText.setText("last hour");
			} else if (hoursSince == 1) {
				lastBoostText.setText("1 hours!");
			} else {
				lastBoostText.setText(Integer.toString(hoursSince) + " hours!");
			}
		} else if (daysSince == 1) {
			lastBoostText.setText(Integer.toString(daysSince) + " day!");
		} else {
			lastBoostText.setText(Integer.toString(daysSince) + " days!");
		}
	}

	/**
	 * Returns -1 when no boost was stored; otherwise the day-of-year difference, e.g. stored 40
	 * and today 43 gives 3. A stored day later than today is taken as last year's, e.g. stored
	 * 364 and today 2 gives 3 after a 365-day year.
	 */
	public int getDaysSince(Calendar cal, SharedPreferences prefs) {
		int lastDay = prefs.getInt(dayKey, -1);
		if (lastDay != -1) {
			int daysSince = cal.get(Calendar.DAY_OF_YEAR) - lastDay;
			if (daysSince < 0) {
				Calendar lastYear = (Calendar) cal.clone();
				lastYear.add(Calendar.YEAR, -1);
				daysSince += lastYear.getActualMaximum(Calendar.DAY_OF_YEAR);
			}
			return daysSince;
		}

		return -1;
	}

	/**
	 * Returns -1 when no hour is stored, else the current hour minus the stored one, e.g. 17 and
	 * 14 give 3; callers use it only when getDaysSince returns 0.
	 */
	public int getHoursSince(Calendar cal, SharedPreferences prefs) {
		int lastHour = prefs.getInt(lastHourKey, -1);
		if (lastHour != -1) {
			return cal.get(Calendar.HOUR_OF_DAY) - lastHour;
		}
		return -1;
	}
	
	/**
	 * Lays a message over the top of the root layout, using a snapshot bitmap of the root's
	 * current drawing as its background; its OK button removes it and shows an ad.
	 */
	private void showFirstBoostMessage() {
		final LinearLayout messageView = (LinearLayout)((MainActivity)context).getLayoutInflater().inflate(R.layout.first_boost_massage, null);
		rootLayout.setDrawingCacheEnabled(true);
		rootLayout.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
		Drawable drawable = null;
		try {
			// The snapshot is taken while the cache is on; the finally block turns it off even if
			// copying throws.
			Bitmap bitmap = Bitmap.createBitmap(rootLayout.getDrawingCache());
			drawable = new BitmapDrawable(bitmap);
		} finally {
			rootLayout.setDrawingCacheEnabled(false);
		}
		messageView.setBackgroundDrawable(drawable);
		rootLayout.setDrawingCacheEnabled(false);
		rootLayout.addView(messageView, 0);
		messageView.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				rootLayout.removeView(messageView);
				BoostHelper.showAd((MainActivity) context);
			}
		});
	}
}
