/*
 * Runs a drawing loop and handles touch, speech and exercises for an interactive learning clock.
 * The loop locks the SurfaceHolder canvas about every 50 ms and asks the current skin to paint
 * background, sun and moon, dial, hands and popup help from the shared TimeContext. Touch
 * positions arrive through setCurrentPosition, are mapped back to a unit square with the matrix
 * captured on the first frame, and are turned into a dial angle that sets hours and minutes.
 * Speech, hand moves and effects run as Android animators started through the Handler, and their
 * update listeners write highlight, alpha and time fields into the same TimeContext that the loop
 * reads. setSkin must run before anything is drawn, because doRun skips drawing while no skin is
 * set, and touches are ignored until the first frame has set the matrix.
 */
package eu.fenteno.learnaclock;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorSet;
import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import eu.fenteno.learnaclock.MainActivity.ViewMode;
import eu.fenteno.learnaclock.anim.HistoryAnimator;
import eu.fenteno.learnaclock.anim.SpeechCompoundAnimator;
import eu.fenteno.learnaclock.anim.ZiBlaAnimState;
import eu.fenteno.learnaclock.base.R;
import eu.fenteno.learnaclock.ex.Exercise;
import eu.fenteno.learnaclock.ex.ExerciseGenerator;
import eu.fenteno.learnaclock.props.ClockProperties.LevelProgress;
import eu.fenteno.learnaclock.skins.AbstractSkin;
import eu.fenteno.learnaclock.skins.AbstractSkin.ClockReadMode;
import eu.fenteno.learnaclock.skins.AbstractSkin.ExerciseMode;
import eu.fenteno.learnaclock.skins.AbstractSkin.PopupHelp;
import eu.fenteno.learnaclock.speech.ChildnameSoundFile;
import eu.fenteno.learnaclock.speech.ConstSoundFile;
import eu.fenteno.learnaclock.speech.OnSpeechCompletionListener;
import eu.fenteno.learnaclock.speech.SoundFile;
import eu.fenteno.learnaclock.speech.SpeechSupport;
import eu.fenteno.learnaclock.speech.TimeSpeech.TimeUnit;
import eu.fenteno.learnaclock.util.BaseAnimatorListener;
import eu.fenteno.learnaclock.util.DayEveningNightMorningDefImpl;
import eu.fenteno.learnaclock.util.NumberUtils;
import eu.fenteno.learnaclock.util.PopupHelper;
import eu.fenteno.learnaclock.util.QuarterConfiguration;
import eu.fenteno.learnaclock.util.TimeEvaluator;
import eu.fenteno.learnaclock.util.time.Time;
import eu.fenteno.learnaclock.util.time.TimeDiff;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Acts as a StatusBar by forwarding to another StatusBar, and as a QuarterConfiguration that
 * setSkin hands to the skin so it can read the quarter preferences.
 */
public class ClockViewThread extends Thread implements StatusBar, QuarterConfiguration {

	private static final String TAG = "ClockViewThread";
	/**
	 * Shared state read by the drawing loop and written by touch handling and by animator
	 * listeners. It can be replaced as a whole by the previous thread's context or by one restored
	 * from preferences in setSkin.
	 */
	protected TimeContext timeCtx = new TimeContext();
	protected SurfaceHolder surfaceHolder;
	protected Context context;
	private Handler handler;
	private boolean running;
	/**
	 * Stays null until doRun locks its first canvas; setCurrentPosition ignores touches while it
	 * is null, because mapPoint needs its inverse.
	 */
	private Matrix canvasMatrix;
	private PointF currentPosition;
	private AnimatorSet ziBlaAnimator;
	private ValueAnimator nearestTimeAnimator;
	private ValueAnimator hourNumbersChangeAnimator;
	private SpeechCompoundAnimator speechComboundAnimator;
	private AnimatorSet move2TimeAnimator;
	private PopupHelper popupHelper;
	private Runnable statusRunnable;
	/**
	 * A value of -1 means no delayed stop is pending; softStop(long) sets an absolute time in
	 * milliseconds.
	 */
	private long softStopTime = -1;
	/**
	 * Holds the MotionEvent action of the latest accepted touch, and -1 before any touch;
	 * calculateTime and acceptTime branch on it.
	 */
	private int currentAction = -1;
	protected SpeechSupport speechSupport = new SpeechSupport();
	private boolean useAudioEffects = true;
	/**
	 * Popup help is drawn only when more than 2000 ms have passed since this time, so it stays
	 * hidden while the user is touching the dial.
	 */
	private long lastTouchTime = System.currentTimeMillis();
	private View parentView;
	private ExerciseGenerator exerciseGenerator;
	private AbstractSkin skin;
	private StatusBar statusBar;

	public ClockViewThread(SurfaceHolder surfaceHolder, Context context, Handler handler, View parentView) {
		this.surfaceHolder = surfaceHolder;
		this.context = context;
		this.handler = handler;
		this.parentView = parentView;
		syncTime(false);
		// Audio effects default to on, the "vor" quarter preference to on, and the quarter-half
		// preference to off when nothing is stored.
		this.useAudioEffects = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_audioeffects_key", true);
		this.prefQuartervorKey = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_quartervor_key", true);
		this.prefQuarterhalfKey = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_QUARTER_HALF_KEY, false);
	}

	/**
	 * Used when the surface is rebuilt, so the new thread keeps the exercise generator, time
	 * context, skin and status bar by taking over the previous thread's references.
	 */
	public ClockViewThread(SurfaceHolder surfaceHolder, Context context, Handler handler, View parentView, ClockViewThread previousThread) {
		this(surfaceHolder, context, handler, parentView);

		if (previousThread != null) {
			this.exerciseGenerator = previousThread.exerciseGenerator;
			timeCtx = previousThread.timeCtx;
			skin = previousThread.skin;
			statusBar = previousThread.statusBar;
		}
	}

	/**
	 * Sets the context time to the device's current hour and minute; the mode flag is passed into
	 * Time and is false when called from the constructor.
	 */
	public void syncTime(boolean mode24h) {
		Calendar time = Calendar.getInstance();
		timeCtx.time = new Time(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), mode24h);
	}

	/**
	 * Applies the fit-to-square matrix to each frame's canvas, computed from that canvas's size,
	 * so the skins can draw in unit coordinates.
	 */
	protected void prepareCanvas(Canvas canvas) {
		canvas.setMatrix(getMatrix(canvas));
	}

	/**
	 * Stops at once: the loop ends after its current frame, the speech, move and ZiBla animators
	 * are cancelled, and the speech support is released.
	 */
	public void softStop() {
		running = false;
		cancelAnimators();
		if (speechSupport != null) {
			speechSupport.release();
		}
	}

	public void setRunning(boolean run) {
		this.running = run;
	}

	/**
	 * Stoppt Thread mit delay.
	 * 
	 * @param delay
	 */
	public void softStop(long delay) {
		// Only records a deadline. running stays true, and run() calls onSoftStop on the first
		// pass after the deadline, so a delay of 3000 ends the loop on the first frame finished
		// more than 3 s later.
		softStopTime = System.currentTimeMillis() + delay;
	}

	protected void onSoftStop() {
		running = false;
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Repeats doRun while running is set. The finally block clears running and calls release()
	 * whether the loop ended normally or through the InterruptedException thrown by the sleep in
	 * doRun.
	 */
	@Override
	public final void run() {
		try {
			while (running) {
				doRun();
				
				// The check comes after each frame, so at least one more frame is drawn after the
				// deadline has passed.
				if (softStopTime > 0 && System.currentTimeMillis() > softStopTime) {
					onSoftStop();
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			running = false;
			release();
		}
	}
	
	protected void release() {
	}

	protected void doRun() throws InterruptedException {
		// Without a skin there is nothing to draw, so the frame is skipped before any canvas is
		// locked.
		if (skin == null) {
			return;
		}
		
		Canvas c = null;
		try {
			c = surfaceHolder.lockCanvas(null);
			if (c != null) {
				// The touch-mapping matrix is taken from the first canvas only, so later changes
				// in canvas size do not reach touch mapping.
				if (canvasMatrix == null) {
					canvasMatrix = getMatrix(c);
				}

				prepareCanvas(c);

				// Drawing happens under the holder's lock, and the order matters because each
				// layer paints over the one before it: background, sun and moon, dial, hands, then
				// popup help.
				synchronized (surfaceHolder) {
					hookOnRun();

					skin.drawBackground(c);
					skin.drawSunAndMoon(
							context, 
							c,
							timeCtx);
					skin.drawZifferblatt(c, timeCtx, context.getResources());
					skin.drawTime(c, timeCtx);
					
					// The popup to show is recomputed each frame, but it is drawn only while no
					// animator is running and at least 2 s after the last touch.
					if (popupHelper != null && skin != null) {
						this.timeCtx.popupHelp = popupHelper.getPopupHelper(this.timeCtx, this.skin);
						if (timeCtx.popupHelp != null && !isAnimatorRunning() 
								&& System.currentTimeMillis() - lastTouchTime > 2000) {
							skin.showPopupHelp(
									c, 
									timeCtx,
									context, 
									parentView);
						}
					}
				}
			}
		} finally {
			// Each frame posts the canvas if one was locked and then sleeps 50 ms, which limits
			// the loop to about 20 frames per second.
			if (!isRunning()) {
				if (c != null) {
					surfaceHolder.unlockCanvasAndPost(c);
				}
				Thread.sleep(50);
			} else {
				if (c != null) {
					surfaceHolder.unlockCanvasAndPost(c);
				}
				Thread.sleep(50);
			}
		}
	}
	
	protected void hookOnRun() {
	}

	/**
	 * Builds a matrix that maps the unit square onto a centered square that is 98% of the shorter
	 * canvas side. For a 1000x1600 canvas, 980 < 1600 gives scale 980, widthPad 10 and heightPad
	 * (1600-980)/2 = 310. For 1600x1000, 1568 is not below 1000, so the scale is 980, widthPad is
	 * (1600-980)/2 = 310 and heightPad is 10.
	 */
	private synchronized Matrix getMatrix(Canvas c) {
		float scale;
		float widthPad, heightPad;

		float k = 0.98f;
		float canvasHeightProzent = k * c.getWidth();
		float canvasHeightPadding = (1 - k) / 2f * c.getHeight();
		float canvasWidthPadding = (1 - k) / 2f * c.getWidth();

		if (canvasHeightProzent < c.getHeight()) {
			scale = canvasHeightProzent;
			widthPad = canvasWidthPadding;
			heightPad = (c.getHeight() - canvasHeightProzent) / 2f;
		} else {
			scale = k * c.getHeight();
			widthPad = (c.getWidth() - scale) / 2f;
			heightPad = canvasHeightPadding;
		}

		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		matrix.postTranslate(widthPad, heightPad);
		return matrix;
	}

	/**
	 * Cancels the speech, move and ZiBla animators first. The new position is still ignored while
	 * the nearest-time or move animator reports running or a ZiBla animation state is set, so a
	 * touch cannot fight an animation that is writing the time.
	 */
	public void setCurrentPosition(PointF currentPosition, int action) {
		cancelAnimators();

		boolean changePos = true;
		if (nearestTimeAnimator != null && nearestTimeAnimator.isRunning()) {
			changePos = false; // false, if any animator uses the time context
		}
		if (changePos && move2TimeAnimator != null && move2TimeAnimator.isRunning()) {
			changePos = false; // false, if any animator uses the time context
		}
		if (changePos && timeCtx.getZiBlaAnimState() != null) {
			changePos = false; // false, if ZiBla Animator is running
		}

		if (changePos && canvasMatrix != null) {
			this.currentAction = action;
			this.currentPosition = currentPosition;
			// A time is computed only for a press or a drag that follows an accepted press; moves
			// without a press on the hand are dropped.
			if (currentAction == MotionEvent.ACTION_DOWN || timeCtx.isArrowPressed()) {
				double degree = calculateTime();
				if (degree >= 0) {
					acceptTime(degree);
				}
			}
		}

		// Any touch dismisses the visible popup help and resets the timer that keeps it hidden.
		if (timeCtx.popupHelp != null && popupHelper != null) {
			popupHelper.dismiss(timeCtx.popupHelp);
			timeCtx.popupHelp = null;
		}

		lastTouchTime = System.currentTimeMillis();
	}

	/**
	 * Covers the speech, move-to-time and ZiBla animators only; the nearest-time and hour-number
	 * animators are left to finish.
	 */
	public void cancelAnimators() {
		if (speechComboundAnimator != null && speechComboundAnimator.isRunning()) {
			speechComboundAnimator.cancel();
		}
		if (move2TimeAnimator != null && move2TimeAnimator.isRunning()) {
			move2TimeAnimator.cancel();
		}
		if (ziBlaAnimator != null && ziBlaAnimator.isRunning()) {
			ziBlaAnimator.cancel();
		}
	}

	/**
	 * Reports true if any of the five animators is running, and the drawing loop uses this to hold
	 * back popup help.
	 */
	private boolean isAnimatorRunning() {
		return (speechComboundAnimator != null && speechComboundAnimator.isRunning()) ||
				isAnimatorRunning(move2TimeAnimator, ziBlaAnimator, nearestTimeAnimator, hourNumbersChangeAnimator);
	}

	private boolean isAnimatorRunning(Animator... animators) {
		for (Animator animator : animators) {
			if (animator != null && animator.isRunning()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Maps a screen point back into the unit square through the inverse of canvasMatrix, so (0.5,
	 * 0.5) is the dial center. canvasMatrix must already be set.
	 */
	private PointF mapPoint(PointF point) {
		float inPoint[] = new float[] { point.x, point.y };
		Matrix invMatrix = new Matrix();
		canvasMatrix.invert(invMatrix);
		invMatrix.mapPoints(inPoint);

		return new PointF(inPoint[0], inPoint[1]);
	}

	/**
	 * Returns the touch angle in degrees clockwise from 12 o'clock, or -1 when a press is
	 * rejected. Traced examples: (0.5, 0) gives alpha 90 with ay < 0, so degree 0. (1, 0.5) gives
	 * alpha 0, so degree 90. (0.5, 1) gives 180. (0, 0.5) gives alpha 180, so degree 270. (0.25,
	 * 0.25) gives alpha 135 with ay < 0, so 450-135 = 315. Only values above 1 are clamped.
	 */
	private double calculateTime() {
		PointF mappedPoint = mapPoint(currentPosition);
		if (mappedPoint.x > 1)
			mappedPoint.x = 1;
		if (mappedPoint.y > 1)
			mappedPoint.y = 1;

		float ax = mappedPoint.x - 0.5f;
		float ay = mappedPoint.y - 0.5f;

		double length = NumberUtils.calculateDistance(mappedPoint, new PointF(0.5f, 0.5f));
		double alpha = Math.acos(ax / length) / Math.PI * 180;
		double degree;

		if (alpha <= 90) {
			if (ay < 0) {
				degree = 90 - alpha;
			} else {
				degree = (90 + alpha);
			}
		} else {
			if (ay < 0) {
				degree = 450 - alpha;
			} else {
				degree = (90 + alpha);
			}
		}

		// A press must land within 0.55 of the center and near the current hand. On an hour-only
		// dial, hour 3 sits at 90°, so a press at 150° (diff 60 > 45) is rejected. With 5-minute
		// steps the limit is 5*6+10 = 40°, so minute 20 (120°) rejects a press at 170° (diff 50).
		// The upper bound handles wrap: minute 58 is 348°, and a press at 5° gives diff 343 > 320,
		// so it is accepted.
		if (currentAction == MotionEvent.ACTION_DOWN) {
			if (length > 0.55f) {
				degree = -1;
			} else if (skin.getMinimalMinutes() == 60) {
				// A 24-hour time is placed on the 12-hour dial, so 15 sits at 90 like 3.
				int currentDegrees = timeCtx.time.getHoursAs12() * 30;
				double diff = Math.abs(currentDegrees - degree);
				if (diff > 45 && diff < 360 - 45) {
					degree = -1;
				}
			} else {
				int currentDegrees = timeCtx.time.getMinutes() * 6;
				double diff = Math.abs(currentDegrees - degree);
				int maxAllowedAngle = (skin.getMinimalMinutes() * 6) + 10;
				if (diff > maxAllowedAngle && diff < 360 - maxAllowedAngle) {
					degree = -1;
				}
			}
		}
		return degree;
	}

	/**
	 * The first press plays the arrow sound and marks the hand as held, and a release clears the
	 * mark. The angle is then turned into a time; for example 93° gives 15 minutes (15.5
	 * truncated) and hour 3.1, which rounds to 3 on an hour-only dial.
	 */
	private void acceptTime(double degree) {
		if (currentAction == MotionEvent.ACTION_DOWN && !timeCtx.isArrowPressed()) {
			timeCtx.setArrowPressed(true);
			if (useAudioEffects) {
				speechSupport.playText(null, 0, ConstSoundFile.ARROW_PRESSED);
			}
		} else if (currentAction == MotionEvent.ACTION_UP && timeCtx.isArrowPressed()) {
			timeCtx.setArrowPressed(false);
		}

		// Skins with steps of 15 minutes or more glide to the nearest allowed time on release;
		// finer skins snap during the drag instead.
		boolean animateToNearest = skin.getMinimalMinutes() >= 15;

		int newMinutes = (int) (degree / 6.0);
		newMinutes = Time.normalizeMinutes(newMinutes);
		int newHours;
		double newHoursDbl = (degree / 30.0);
		if (!skin.isShowMinuteArrow()) {
			newHours = (int) Math.round(newHoursDbl);
			newHours = Time.normalizeHours(newHours, skin.isMode24h());
			newMinutes = 0;
		} else {
			newHours = timeCtx.time.getHours();
			if (!skin.isShowHourArrow()) {
				newHours = 1;
			} else if (newMinutes < 10 && timeCtx.time.getMinutes() > 50) {
				newHours++;
			} else if (newMinutes > 50 && timeCtx.time.getMinutes() < 10) {
				newHours--;
			}
			newHours = Time.normalizeHours(newHours, skin.isMode24h());
		}

		// Records the raw minute angle so that calculateCurrentSpeed can estimate the drag speed
		// used for snapping and for the glide duration.
		this.timeCtx.addMinuteHistory(degree / 6.0);

		// On a 24-hour hour-only skin, the raw angle fits two hours; findNearestToHour picks the
		// one closest to the current hour instead of the normalized result.
		if (skin.isMode24h() && !skin.isShowMinuteArrow()) {
			newHours = findNearestToHour(timeCtx, newHoursDbl);
		}

		// With the 24-hour display and no minute hand, crossing 12 to 13 or 1 to 0 animates the
		// number ring toward -1, and the reverse crossings animate it toward +1.
		if (this.timeCtx.isDisplay24() && !skin.isShowMinuteArrow()) {
			if ((timeCtx.time.getHours() == 12 && newHours == 13)
					|| (timeCtx.time.getHours() == 1 && newHours == 0)) {
				animateHourNumbersChange(false);
			} else if ((timeCtx.time.getHours() == 0 && newHours == 1)
					|| (timeCtx.time.getHours() == 13 && newHours == 12)) {
				animateHourNumbersChange(true);
			}
		}

		timeCtx.time.setHours(newHours);
		timeCtx.time.setMinutes(newMinutes);

		double currSpeed = timeCtx.calculateCurrentSpeed();

		Time nearestTime = timeCtx.time.findNearest(skin.getMinimalMinutes(), currSpeed);
		if (!skin.isShowHourArrow()) {
			nearestTime.setHours(1);
		}
		// Steps of 5 minutes or less take the nearest allowed time at once. Coarser steps keep the
		// raw time until release and then glide to nearestTime, if it differs from the raw time.
		if (skin.getMinimalMinutes() <= 5) {
			timeCtx.time = nearestTime;
		}

		if (animateToNearest && currentAction == MotionEvent.ACTION_UP && !nearestTime.equals(timeCtx.time)) {
			animateToNearestTime(nearestTime, currSpeed);
		}
	}

	/**
	 * Tries the new 12-hour position against the current hour, 12 hours earlier and 12 hours
	 * later, and keeps the smallest jump. With the current hour 11.0 and a new value of 1.0, the
	 * differences are -10, -22 and 2, so the result is 13 and stays in the afternoon. Ties fall
	 * through to the +12 choice.
	 */
	public int findNearestToHour(TimeContext timeCtx, double newHoursDbl) {
		float currentHours = timeCtx.time.getHoursAsFloat();
		float currentAs12 = currentHours % 12;

		double diff1 = newHoursDbl - currentAs12;
		double diff2 = newHoursDbl - currentAs12 - 12;
		double diff3 = newHoursDbl - currentAs12 + 12;

		double diff;
		if (Math.abs(diff1) < Math.abs(diff2) && Math.abs(diff1) < Math.abs(diff3)) {
			diff = diff1;
		} else if (Math.abs(diff2) < Math.abs(diff1) && Math.abs(diff2) < Math.abs(diff3)) {
			diff = diff2;
		} else {
			diff = diff3;
		}

		return Time.normalizeHours((int) Math.round(currentHours + diff), true);
	}

	/**
	 * Glides from the raw time to the nearest allowed time. The duration is the minute distance
	 * divided by the drag speed; a speed that is zero, below 0.01 or above 0.5 is replaced by
	 * 0.05, so 10 minutes lasts 200 ms.
	 */
	private void animateToNearestTime(Time nearestTime, double currSpeed) {
		TimeEvaluator timeEvaluator = new TimeEvaluator();
		timeEvaluator.setEvaluateOnlyMinutes(!skin.isShowHourArrow());
		nearestTimeAnimator = ValueAnimator.ofObject(timeEvaluator, timeCtx.time, nearestTime);

		TimeDiff diff = skin.isShowHourArrow() ? TimeDiff.calculateDiff(timeCtx.time, nearestTime) : TimeDiff.calculateDiffForMinutes(timeCtx.time, nearestTime);

		if (currSpeed == 0 || currSpeed < 0.01 || currSpeed > 0.5) {
			currSpeed = 0.05;
		}
		int minutes = diff.getMinutesFromZero();
		int duration = (int) (minutes / currSpeed);
		nearestTimeAnimator.setDuration(Math.abs(duration));
		nearestTimeAnimator.addUpdateListener(new AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				timeCtx.time = (Time) animation.getAnimatedValue();
			}
		});

		// Started through the handler, so the animator runs on the handler's looper thread rather
		// than on the drawing thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				nearestTimeAnimator.start();
			}
		});
	}

	/**
	 * Animates the hour-ring offset from +1 or -1 down to 0 over one second, with a switch sound
	 * at the start. On end or cancel the offset is set to -2, which marks no change in progress.
	 */
	private void animateHourNumbersChange(boolean newHours1_12) {
		FloatEvaluator floatEvaluator = new FloatEvaluator();

		if (hourNumbersChangeAnimator != null && hourNumbersChangeAnimator.isRunning()) {
			hourNumbersChangeAnimator.cancel();
		}

		hourNumbersChangeAnimator = ValueAnimator.ofObject(floatEvaluator, newHours1_12 ? 1.0f : -1.0f, 0);

		hourNumbersChangeAnimator.setDuration(1000);
		hourNumbersChangeAnimator.addUpdateListener(new AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				timeCtx.animatedHourNumbersChange = (Float) animation.getAnimatedValue();
			}
		});

		hourNumbersChangeAnimator.addListener(new AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				speechSupport.playText(
						null,
						0,
						ConstSoundFile.SWITCH);
			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				timeCtx.animatedHourNumbersChange = -2;
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				timeCtx.animatedHourNumbersChange = -2;
			}
		});

		handler.post(new Runnable() {
			@Override
			public void run() {
				hourNumbersChangeAnimator.start();
			}
		});
	}

	public void speakTime() {
		// A request is ignored while speech is still playing. Otherwise the other animators are
		// cancelled and the hours and minutes are counted up aloud on a copy of the current time.
		if (speechComboundAnimator == null || !speechComboundAnimator.isRunning()) {
			cancelAnimators();

			if (this.skin.getExcerciseMode() != ExerciseMode.ADDITIVE || timeCtx.sourceTime == null) {
				final Time spokenTime = new Time(timeCtx.time);

				final HistoryAnimator<Integer> hoursAnimator = new HistoryAnimator<Integer>();
				int targetHour = spokenTime.getHours();
				// Counting starts just above 0, so hour 0 is not spoken. Midnight on the 24-hour
				// display starts at 0, and noon with a minute hand on that display starts at 12,
				// so the target hour itself is reached and spoken.
				float startHour = 0.01f;
				if (skin.isMode24h() && this.timeCtx.isDisplay24() && targetHour == 0) {
					startHour = 0;
				}
				if (skin.isMode24h() && this.timeCtx.isDisplay24() && skin.isShowMinuteArrow() && targetHour == 12) {
					startHour = 12;
				}

				// Time-of-day reading counts to the 12-hour value. Otherwise, on a 24-hour skin,
				// afternoon hours start counting at 12, so 17 counts from 12.01 to 17.1.
				if (skin.getClockReadMode() == ClockReadMode.TIMEOFDAY) {
					targetHour = spokenTime.getHoursAs12();
				} else if (skin.isMode24h() && targetHour > 12) {
					startHour += 12;
				}
				// In alternative reading, the speech support can make the spoken hour the next
				// hour, as in phrasing that names the coming hour; the result is normalized again.
				if (skin.getEffektiveClockReadMode(timeCtx) == ClockReadMode.ALTERNATIVE) {
					if (spokenTime.getMinutes() > 0 && speechSupport.nextHourIf(spokenTime.getMinutes())) {
						targetHour++;
					}
					targetHour = Time.normalizeHours(targetHour, skin.isMode24h());
				}
				final int finalTargetHour = targetHour;

				hoursAnimator.setFloatValues(startHour, targetHour + 0.1f);
				// Duration is 14000 ms per 12 hours counted, scaled by the speech delay factor.
				// For target 5 from 0.01, this is 14000*4.99/12, about 5822 ms before scaling.
				float diffHour = targetHour - startHour;
				if (diffHour > 12) {
					diffHour = diffHour - 12;
				}
				hoursAnimator.setDuration((int) (14000 * diffHour * speechSupport.getDelayFactor() / 12f));

				hoursAnimator.addUpdateListener(new AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						final HistoryAnimator<Integer> anim = (HistoryAnimator<Integer>) animation;

						timeCtx.animatedHourHlt = ((Float) animation.getAnimatedValue()).floatValue();
						int floorHour = (int) Math.floor(timeCtx.animatedHourHlt);

						// Each whole hour is spoken once, tracked in the animator's history. 0 is
						// spoken only for midnight on the 24-hour display. 12 is spoken only when
						// it is the spoken hour, an alternative-mode target, or midnight on a
						// 24-hour skin without the 24-hour display.
						if (!anim.containsHistory(floorHour) && (floorHour != 0 || (skin.isMode24h() && timeCtx.isDisplay24() && spokenTime.getHours() == 0)) && (floorHour != 12 || (spokenTime.getHours() == 12 || finalTargetHour == 12
								&& skin.getEffektiveClockReadMode(timeCtx) == ClockReadMode.ALTERNATIVE) || (spokenTime.getHours() == 0 && skin.isMode24h() && !timeCtx.isDisplay24()))) {
							anim.addHistory(floorHour);
							OnSpeechCompletionListener listener = null;
							// Only the final hour gets a completion listener, which ends the
							// custom animation after its speech has finished rather than when the
							// float range ends.
							if (floorHour == finalTargetHour) {
								listener = new OnSpeechCompletionListener() {
									@Override
									public void onCompletion() {
										anim.onCustomAnimationEnd();
									}
								};
							}

							speechSupport.playNumber(floorHour,
									listener,
									TimeUnit.HOURS, skin.getEffektiveClockReadMode(timeCtx));
						}
					}
				});

				hoursAnimator.addListener(new BaseAnimatorListener() {
					@Override
					public void onAnimationEnd(Animator animation) {
						timeCtx.animatedHourHlt = -1;
					}

					@Override
					public void onAnimationCancel(Animator animation) {
						timeCtx.animatedHourHlt = -1;
					}
				});

				// For skins finer than 5 minutes and times past minute 5, a first animator counts
				// in 5-minute steps up to fromMinutes. For minute 23 this is 20, then 20 to 23 in
				// fine steps. For minute 25 it is 5*(24/5) = 20, so the last step is always
				// counted by the fine animator.
				final List<HistoryAnimator<?>> minutesAnimators = new ArrayList<HistoryAnimator<?>>();
				int fromMinutes = 0;
				if (skin.getMinimalMinutes() < 5 && spokenTime.getMinutes() > 5) {
					final int minStep = 5;
					fromMinutes = minStep * ((spokenTime.getMinutes() % 5 == 0 ? spokenTime.getMinutes() - 1 : spokenTime.getMinutes()) / minStep);
					HistoryAnimator<Integer> preMinutesAnimator = createMinutesAnimator(0, fromMinutes, minStep);
					minutesAnimators.add(preMinutesAnimator);
				}

				final HistoryAnimator<Integer> minutesAnimator = createMinutesAnimator(fromMinutes, spokenTime.getMinutes(), skin.getMinimalMinutes());
				minutesAnimator.addListener(new BaseAnimatorListener() {
					@Override
					public void onAnimationEnd(Animator animation) {
						timeCtx.animatedMinutesHlt = -1;
					}

					@Override
					public void onAnimationCancel(Animator animation) {
						timeCtx.animatedMinutesHlt = -1;
					}
				});
				minutesAnimators.add(minutesAnimator);

				startSpeechAnimators(spokenTime, hoursAnimator, minutesAnimators);

				setStatus(getFormattedString(
						R.string.sb_current_time,
						R.string.sb_current_time_min,
						R.string.sb_current_time_hour,
						spokenTime));
				if (popupHelper != null) {
					popupHelper.press(PopupHelp.SPEAK_BUTTON);
				}
			} else {
				speakTimeAdditive();
			}
		}

	}

	/**
	 * The order in which the counters play depends on the hands shown: alternative reading counts
	 * minutes before hours, other two-hand reading counts hours then minutes, and single-hand
	 * skins use one group only. A TimeDiff can also be passed as the spoken time.
	 */
	private void startSpeechAnimators(final Time spokenTime, final HistoryAnimator<Integer> hoursAnimator, final List<HistoryAnimator<?>> minutesAnimators) {
		if (skin.isShowHourArrow()) {
			if (skin.isShowMinuteArrow()) {
				if (skin.getEffektiveClockReadMode(timeCtx) == ClockReadMode.ALTERNATIVE) {
					speechComboundAnimator = new SpeechCompoundAnimator(
							speechSupport,
							minutesAnimators,
							ConstSoundFile.COUNT_MINUTES)
							.addAnimator(hoursAnimator, ConstSoundFile.COUNT_HOURS);
				} else {
					speechComboundAnimator = new SpeechCompoundAnimator(speechSupport, hoursAnimator, ConstSoundFile.COUNT_HOURS)
							.addAnimator(minutesAnimators, ConstSoundFile.COUNT_MINUTES);
				}
			} else {
				speechComboundAnimator = new SpeechCompoundAnimator(
						speechSupport,
						hoursAnimator, ConstSoundFile.COUNT_HOURS);
			}
		} else {
			speechComboundAnimator = new SpeechCompoundAnimator(speechSupport,
					minutesAnimators, ConstSoundFile.COUNT_MINUTES);
		}
		speechComboundAnimator.play(skin, spokenTime, handler);
	}

	/**
	 * Speaks the distance from the exercise source time to the current time, in the direction
	 * given by the diff. Nothing plays when both hours and minutes are zero.
	 */
	private void speakTimeAdditive() {
		final TimeDiff diff;
		if (skin.isShowHourArrow() && skin.isShowMinuteArrow()) {
			diff = TimeDiff.calculateDiff(timeCtx.time, timeCtx.sourceTime);
		} else if (skin.isShowMinuteArrow()) {
			diff = TimeDiff.calculateStraightDiffForMinutes(timeCtx.time, timeCtx.sourceTime);
		} else {
			diff = TimeDiff.calculateStraightDiffForHours(timeCtx.time, timeCtx.sourceTime);
		}

		if (diff.getHours() != 0 || diff.getMinutes() != 0) {
			final Time sourceTime = new Time(timeCtx.sourceTime);

			final HistoryAnimator<Integer> hoursAnimator = new HistoryAnimator<Integer>();
			// Hours count from just above 0 to hours+0.1, negated for backward diffs. The
			// highlight sits at the source hour plus that value. The duration uses integer math,
			// so 3 hours give 14000*3/12 = 3500 ms.
			hoursAnimator.setFloatValues(0.01f * diff.getDirection(), (diff.getHours() + 0.1f) * diff.getDirection());
			hoursAnimator.setDuration(14000 * diff.getHours() / 12);

			hoursAnimator.addUpdateListener(new AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					final HistoryAnimator<Integer> anim = (HistoryAnimator<Integer>) animation;

					Float animatedValue = (Float) animation.getAnimatedValue();
					timeCtx.animatedHourHlt = sourceTime.getHoursAsFloat() + animatedValue;

					int floorHour = (int) Math.floor(Math.abs(animatedValue));

					if (!anim.containsHistory(floorHour) && floorHour != 0) {
						anim.addHistory(floorHour);
						OnSpeechCompletionListener listener = null;
						if (floorHour == diff.getHours()) {
							listener = new OnSpeechCompletionListener() {
								@Override
								public void onCompletion() {
									anim.onCustomAnimationEnd();
								}
							};
						}

						speechSupport.playNumber(floorHour,
								listener, TimeUnit.HOURS, skin.getEffektiveClockReadMode(timeCtx));
					}
				}
			});

			hoursAnimator.addListener(new BaseAnimatorListener() {
				@Override
				public void onAnimationEnd(Animator animation) {
					timeCtx.animatedHourHlt = -1;
				}

				@Override
				public void onAnimationCancel(Animator animation) {
					timeCtx.animatedHourHlt = -1;
				}
			});

			List<HistoryAnimator<?>> minutesAnimators = new ArrayList<HistoryAnimator<?>>();

			HistoryAnimator<Integer> minutesAnimator = new HistoryAnimator<Integer>();
			minutesAnimator.setFloatValues(0.01f, diff.getMinutes() + 0.01f);
			// The step count is diff minutes divided by the skin's minute step, in integer
			// division; for example 20 minutes at 5-minute steps is 4 steps, which gives 8000 ms.
			minutesAnimator.setDuration(calculateMinAnimDuration(diff.getMinutes() / skin.getMinimalMinutes()));

			minutesAnimator.addUpdateListener(new AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					final HistoryAnimator<Integer> anim = (HistoryAnimator<Integer>) animation;

					Float animatedValue = (Float) animation.getAnimatedValue();
					// The highlighted minute wraps into 0 to 60. From source minute 50 going
					// backward by 55, the value is -5, which becomes 55.
					float newMin = sourceTime.getMinutes() + diff.getDirection() * animatedValue;
					newMin = newMin % 60;

					if (newMin < 0) {
						newMin += 60;
					}

					timeCtx.animatedMinutesHlt = newMin;
					timeCtx.animatedMinutesClockwiseDir = (diff.getDirection() == 1);

					int floorMin = (int) Math.floor(animatedValue);

					// Speaks each multiple of the minute step once and never speaks 0; the full
					// diff minutes gets the listener that ends the animation.
					if (floorMin % skin.getMinimalMinutes() == 0 && !anim.containsHistory(floorMin)) {
						anim.addHistory(floorMin);
						OnSpeechCompletionListener listener = null;
						if (floorMin == diff.getMinutes()) {
							listener = new OnSpeechCompletionListener() {
								@Override
								public void onCompletion() {
									anim.onCustomAnimationEnd();
								}
							};
						}

						final ClockReadMode effektiveClockReadMode = skin.getEffektiveClockReadMode(timeCtx);
						if (floorMin != 0) {
							speechSupport.playNumber(floorMin,
									listener, TimeUnit.MINUTES, effektiveClockReadMode);
						}
					}
				}
			});
			minutesAnimator.addListener(new BaseAnimatorListener() {
				@Override
				public void onAnimationEnd(Animator animation) {
					timeCtx.animatedMinutesHlt = -1;
				}

				@Override
				public void onAnimationCancel(Animator animation) {
					timeCtx.animatedMinutesHlt = -1;
				}
			});
			minutesAnimators.add(minutesAnimator);

			startSpeechAnimators(diff, hoursAnimator, minutesAnimators);
		}
	}

	/**
	 * Turns a step count into milliseconds: up to 4 steps take 2000 ms each, more steps take 1500
	 * ms each, and 0 becomes 100 ms. So 3 gives 6000, 6 gives 9000 and 0 gives 100.
	 */
	private long calculateMinAnimDuration(int duration) {
		duration = duration <= 4 ? duration * 2000 : duration * 1500;
		if (duration == 0) {
			duration = 100;
		}
		return duration;
	}

	/**
	 * Resets the clock to the current time rounded to the skin's step, with hour-less skins fixed
	 * at hour 1. It also chooses the read mode, builds or updates the exercise generator, and
	 * restores a saved context if one exists. The ZiBla intro animation plays only when nothing
	 * was restored and the animation preference is on.
	 */
	public void setSkin(AbstractSkin skin, LevelProgress levelProgress, boolean fullInit) {
		this.skin = skin;
		syncTime(skin.isMode24h());
		timeCtx.time = timeCtx.time.findNearest(skin.getMinimalMinutes());
		if (!skin.isShowHourArrow()) {
			timeCtx.time.setHours(1);
		}
		
		// The quarter-half preference turns on alternative reading only when the level and the UI
		// language support it, and only when the level does not already start in alternative mode.
		if (skin.getInitialClockReadModeForLevel() != ClockReadMode.ALTERNATIVE) {
			skin.setClockReadMode(prefQuarterhalfKey && MainActivity.isPrefQuarterSupported(skin.getLevel(),
					context.getResources().getConfiguration().locale.getLanguage()) ? ClockReadMode.ALTERNATIVE : ClockReadMode.NORMAL);
		}
		skin.setQuarterConfiguration(this);

		if (fullInit || exerciseGenerator == null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

			if (exerciseGenerator == null) {
				exerciseGenerator = new ExerciseGenerator(skin, levelProgress == LevelProgress.Starred, prefs);
			} else {
				exerciseGenerator.setSkin(skin);
			}
			TimeContext sTimeCtx = TimeContext.readFrom(prefs, skin.isMode24h());
			if (sTimeCtx != null) {
				this.timeCtx = sTimeCtx;
				
				// On 24-hour skins, the restored display flag decides between normal and
				// time-of-day reading.
				if (skin.isMode24h()) {
					skin.setClockReadMode(timeCtx.isDisplay24() 
							? ClockReadMode.NORMAL 
							: ClockReadMode.TIMEOFDAY);
				}

				// A pending exercise from the generator is given the current read mode and put
				// into the context. Its saved copy is then cleared from preferences.
				Exercise currentExercise = exerciseGenerator.getCurrentExercise();
				if (currentExercise != null) {
					currentExercise.setReadMode(skin.getClockReadMode());
					this.timeCtx.setExercise(currentExercise);

					Exercise.clearPrefs(PreferenceManager.getDefaultSharedPreferences(context));
				}
			} else {
				// reset the ctx
				this.timeCtx.setExercise(null);
				if (skin.isMode24h()) {
					skin.setClockReadMode(timeCtx.isDisplay24() 
							? ClockReadMode.NORMAL 
							: ClockReadMode.TIMEOFDAY);
				}
			}

			if (sTimeCtx == null && prefs.getBoolean("pref_animation_key", true)) {
				ziBlaAnimator = ZiBlaAnimState.createAnimator(skin, this.timeCtx, speechSupport);
				handler.post(new Runnable() {
					@Override
					public void run() {
						ziBlaAnimator.start();
					}
				});
			}
		}

		// Additive exercises need a start time. It is built from the 12-hour clock minus 3 hours
		// and two minute steps, so 10:40 with 5-minute steps gives 7:30, which is then rounded to
		// the skin's step.
		if (this.skin.getExcerciseMode() == ExerciseMode.ADDITIVE) {
			Calendar cal = Calendar.getInstance();
			timeCtx.sourceTime = new Time(
					cal.get(Calendar.HOUR) - 3,
					cal.get(Calendar.MINUTE) - (skin.getMinimalMinutes() * 2), 
					skin.isMode24h());
			timeCtx.sourceTime = timeCtx.sourceTime.findNearest(skin.getMinimalMinutes());
		}

		this.popupHelper = new PopupHelper();
	}

	public AbstractSkin getSkin() {
		return skin;
	}

	/**
	 * First fades the hands in from alpha 1 to 255 over 1 s, then sweeps animatedTime from its
	 * current value to targetTime. animatedTime is written in place and is either the live clock
	 * time or the help time.
	 */
	private void animateToTime(Time targetTime, Time animatedTime, OnSpeechCompletionListener onCompletionListener) {
		final Time sourceTime = new Time(animatedTime);

		final ValueAnimator handAlphaAnimator = ValueAnimator.ofInt(1, 255);
		handAlphaAnimator.setDuration(1000);
		handAlphaAnimator.addUpdateListener(new AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				timeCtx.handAlpha = (Integer) animation.getAnimatedValue();
			}
		});

		final ValueAnimator rTAnimator = new ValueAnimator();
		final TimeDiff diff = TimeDiff.calculateDiff(targetTime, sourceTime);

		// Sweep speed: with a minute hand, 1 s per 10 minutes under an hour and 1 s per 30 minutes
		// otherwise; hour-only skins use 1 s per 120 minutes; the minimum is always 1 s. So 45
		// minutes take 4000 ms, 150 minutes take 5000 ms, and hour-only 360 minutes take 3000 ms.
		float sizeDivisor;
		if (skin.isShowMinuteArrow()) {
			if (diff.getMinutesFromZero() < 60) {
				sizeDivisor = 10;
			} else {
				sizeDivisor = 30;
			}
		} else {
			sizeDivisor = 12 * 10;
		}
		// The 0.01 offset lets the truncated minute count reach the full distance on the last
		// frame.
		float targetDiff = diff.getMinutesFromZero() * diff.getDirection() + 0.01f;
		rTAnimator.setFloatValues(0, targetDiff);
		rTAnimator.setDuration(Math.max(1000, ((int) (diff.getMinutesFromZero() / sizeDivisor)) * 1000));

		rTAnimator.addUpdateListener(new AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				Time tm = new Time(sourceTime);
				tm.add(((Float) animation.getAnimatedValue()).intValue());

				animatedTime.setTime(tm);
			}
		});
		// End and cancel both set the exact target, so an interrupted sweep still leaves the hands
		// on the target time.
		rTAnimator.addListener(new BaseAnimatorListener() {
			@Override
			public void onAnimationEnd(Animator animation) {
				animatedTime.setTime(targetTime);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				animatedTime.setTime(targetTime);
			}
		});

		move2TimeAnimator = new AnimatorSet();
		move2TimeAnimator.playSequentially(handAlphaAnimator, rTAnimator);

		// The completion callback runs only on a normal end, so cancelling the move also stops the
		// spoken prompts chained after it.
		move2TimeAnimator.addListener(new BaseAnimatorListener() {
			@Override
			public void onAnimationEnd(Animator animation) {
				timeCtx.handAlpha = -1;

				if (onCompletionListener != null) {
					onCompletionListener.onCompletion();
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				timeCtx.handAlpha = -1;
			}
		});

		handler.post(new Runnable() {
			@Override
			public void run() {
				move2TimeAnimator.start();
			}
		});
	}

	//
	// Exercise mode
	//

	public void startExercise(boolean isShowName, final boolean pressedDirect) {
		// Uses the pending exercise or generates one from the current time. Additive exercises
		// first move the hands to the source time, then speak a chain: the "now" prompt (with the
		// child's name if requested), the source time, the direction phrase, and the difference.
		// Set-time exercises speak the prompt and, 400 ms later, the target time.
		cancelAnimators();
		if (this.timeCtx.getExercise() == null) {
			final Exercise nextEx = exerciseGenerator.generateNext(timeCtx.time);
			this.timeCtx.setExercise(nextEx);
		}

		final Exercise exercise = this.timeCtx.getExercise();
		if (exercise != null) {
			final SoundFile childName = isShowName ? ChildnameSoundFile.createNameFile(PreferenceManager.getDefaultSharedPreferences(context), context.getResources()) : null;

			if (exercise.getMode() == ExerciseMode.ADDITIVE) {
				animateToTime(exercise.getSourceTime(), timeCtx.time,
						new OnSpeechCompletionListener() {
							@Override
							public void onCompletion() {
								final TimeDiff timeDiff = TimeDiff.calculateDiff(exercise.getTime(), exercise.getSourceTime());

								OnSpeechCompletionListener l = new OnSpeechCompletionListener() {
									@Override
									public void onCompletion() {
										OnSpeechCompletionListener l2 = new OnSpeechCompletionListener() {
											@Override
											public void onCompletion() {
												speechSupport.playText(new OnSpeechCompletionListener() {
													@Override
													public void onCompletion() {
														speechSupport.playTime(timeDiff, ClockReadMode.NORMAL, null, false);
													}
												}, 0,
														timeDiff.getDirection() > 0 ?
																ConstSoundFile.ADD_TIME_FWD_START :
																ConstSoundFile.ADD_TIME_BACK_START);
											}
										};
										// Skins without an hour hand read only the minutes of the
										// source time.
										if (skin.isShowHourArrow()) {
											speechSupport.playTime(exercise.getSourceTime(), exercise.getReadMode(), l2, false);
										} else {
											speechSupport.playTimeMins(exercise.getSourceTime(), l2, false, exercise.getReadMode());
										}
									}
								};

								if (childName != null) {
									speechSupport.playText(l,
											0,
											childName,
											ConstSoundFile.ADD_TIME_NOW);
								} else {
									speechSupport.playText(l,
											0,
											ConstSoundFile.ADD_TIME_NOW);
								}

								if (timeDiff.getDirection() > 0) {
									setStatus(getFormattedString(
											R.string.sb_add_time_fwd,
											R.string.sb_add_time_fwd_min,
											R.string.sb_add_time_fwd_hour,
											timeDiff));
								} else {
									setStatus(getFormattedString(
											R.string.sb_add_time_back,
											R.string.sb_add_time_back_min,
											R.string.sb_add_time_back_hour,
											timeDiff));
								}
							}
						});
			} else {
				OnSpeechCompletionListener l = new OnSpeechCompletionListener() {
					@Override
					public void onCompletion() {
						// The 400 ms delay leaves a pause between the prompt and the time being
						// read.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (skin.isShowHourArrow()) {
									speechSupport.playTime(exercise.getTime(), exercise.getReadMode(), null, false);
								} else {
									speechSupport.playTimeMins(exercise.getTime(), null, false, exercise.getReadMode());
								}
							}
						}, 400);
					}
				};
				if (childName != null) {
					speechSupport.playText(l,
							0,
							childName,
							ConstSoundFile.SET_TIME);
				} else {
					speechSupport.playText(l,
							0,
							ConstSoundFile.SET_TIME);
				}
				setStatus(getFormattedString(
						R.string.sb_set_time,
						R.string.sb_set_time_min,
						R.string.sb_set_time_hour,
						exercise.getTime()));
			}

			// The popup helper is told about the press only when the user started the exercise
			// directly, not when it restarts after a wrong answer.
			if (pressedDirect) {
				popupHelper.press(PopupHelp.START_EXERCISE_BUTTON);
			}
		}
	}

	/**
	 * Drops the exercise from the context, the generator and saved preferences, stops any speech,
	 * and records the cancel press for popup help.
	 */
	public void cancelExercise() {
		cancelAnimators();
		timeCtx.setExercise(null);
		exerciseGenerator.clearCurrentExercise();
		Exercise.clearPrefs(PreferenceManager.getDefaultSharedPreferences(context));
		speechSupport.stopPlay();
		popupHelper.press(PopupHelp.CANCEL_EXERCISE_BUTTON);
	}

	/**
	 * Checks the current hand position against the exercise. Correct answers count toward
	 * successes and the streak only when help was not shown. A streak of -1 means no streak, so
	 * the first success sets it to 1.
	 */
	public void proofExercise() {
		cancelAnimators();
		if (timeCtx.getExercise() != null) {
			if (timeCtx.getExercise().isRightSolution(timeCtx.time)) {
				if (useAudioEffects) {
					speechSupport.playText(null, 0, ConstSoundFile.POS_ANSWER);
				}
				if (!timeCtx.getExercise().isShowHelp()) {
					exerciseGenerator.succeed();
					timeCtx.succeededAttempts++;
					if (this.timeCtx.succeededStrike == -1) {
						this.timeCtx.succeededStrike = 1;
					} else {
						this.timeCtx.succeededStrike++;
					}
				}
				timeCtx.setExercise(null);
				exerciseGenerator.clearCurrentExercise();
				Exercise.clearPrefs(PreferenceManager.getDefaultSharedPreferences(context));
				popupHelper.excerciseSolved(true);
				// nextStatus is null, so the praise text stays until another status replaces it.
				postStatus(context.getResources().getString(R.string.sb_molodec), 5000, null);
			} else {
				// A wrong answer reports a failure to the generator, vibrates for 100 ms, and
				// plays the negative sound when effects are on or an empty list otherwise. The
				// exercise prompt is then repeated without the name once that playback completes.
				exerciseGenerator.fail();

				Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
				v.vibrate(100);

				SoundFile[] files;
				if (useAudioEffects) {
					files = new SoundFile[] {ConstSoundFile.NEG_ANSWER};
				} else {
					files = new SoundFile[] {};
				}

				speechSupport.playText(
						new OnSpeechCompletionListener() {
							@Override
							public void onCompletion() {
								if (timeCtx.getExercise() != null) {
									startExercise(false, false);
								}
							}
						},
						0,
						files);

				// Widens the eye-radius factor from 0 to 0.25 over 300 ms; -1 afterwards means no
				// effect is active.
				final ValueAnimator eyeAnimator = ValueAnimator.ofFloat(0f, 0.25f);
				eyeAnimator.setDuration(300);
				eyeAnimator.addUpdateListener(new AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						timeCtx.eyeRadiusFactor = (Float) animation.getAnimatedValue();
					}
				});
				eyeAnimator.addListener(new BaseAnimatorListener() {
					@Override
					public void onAnimationEnd(Animator animation) {
						timeCtx.eyeRadiusFactor = -1;
					}

					@Override
					public void onAnimationCancel(Animator animation) {
						timeCtx.eyeRadiusFactor = -1;
					}
				});

				handler.post(new Runnable() {
					@Override
					public void run() {
						eyeAnimator.start();
					}
				});

				// Any wrong answer resets the streak to -1.
				this.timeCtx.succeededStrike = -1;
				popupHelper.excerciseSolved(false);
				setStatus(context.getResources().getString(R.string.sb_nemolodec));
			}
		}
	}

	/**
	 * A correct position is checked right away. Otherwise the exercise is marked as helped, so a
	 * later success is not counted, and a copy of the current time is moved to the answer in
	 * helpTime while the user's own time stays unchanged.
	 */
	public void showExerciseHelp() {
		if (timeCtx.getExercise() != null) {
			if (timeCtx.getExercise().isRightSolution(timeCtx.time)) {
				proofExercise();
			} else {
				timeCtx.getExercise().setShowHelp(true);
				timeCtx.helpTime = new Time(timeCtx.time);
				animateToTime(timeCtx.getExercise().getTime(), timeCtx.helpTime, null);
			}
			popupHelper.press(PopupHelp.HELP_EXERCISE_BUTTON);
		}
	}

	public boolean isExercise() {
		return timeCtx.getExercise() != null;
	}

	public void setStatusBar(StatusBar statusBar) {
		this.statusBar = statusBar;
	}

	/**
	 * Does nothing until a status bar has been set.
	 */
	@Override
	public void setStatus(String s) {
		if (statusBar != null) {
			statusBar.setStatus(s);
		}
	}

	/**
	 * Shows status right away and, when nextStatus is given, switches to it after delay
	 * milliseconds through the handler.
	 */
	private void postStatus(String status, int delay, final String nextStatus) {
		if (statusRunnable != null) {
			handler.removeCallbacks(statusRunnable);
		}

		setStatus(status);

		if (nextStatus != null) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					setStatus(nextStatus);
				}
			}, delay);
		}
	}

	/**
	 * Chooses one of three string templates: hour-only when there is no minute hand and the
	 * minutes are 0, minutes-only when there is no hour hand, and otherwise hour plus two-digit
	 * minutes. Time-of-day reading uses the 12-hour value and adds a localized time-of-day phrase,
	 * so 17:05 becomes hour 5 with "05".
	 */
	private String getFormattedString(int id, int id_m, int id_h, Time time) {
		String formattedString;
		if (!skin.isShowMinuteArrow() && time.getMinutes() == 0) {
			formattedString = context.getResources().getString(id_h,
					skin.getClockReadMode() == ClockReadMode.TIMEOFDAY ?
							time.getHoursAs12()
							: time.getHours());
		} else if (!skin.isShowHourArrow()) {
			formattedString = context.getResources().getString(id_m,
					String.valueOf(time.getMinutes()));
		} else {
			formattedString = context.getResources().getString(id,
					skin.getClockReadMode() == ClockReadMode.TIMEOFDAY ?
							time.getHoursAs12()
							: time.getHours(),
					get2Digits(time.getMinutes()));
		}
		if (skin.getClockReadMode() == ClockReadMode.TIMEOFDAY) {
			formattedString += " " + DayEveningNightMorningDefImpl.getInstance(
					context.getResources().getConfiguration().locale.getLanguage())
					.getTimeOfTheDay(
							time,
							true,
							context.getResources());
		}
		return formattedString;
	}

	/**
	 * Pads single digits with a leading zero, so 7 becomes "07" and 12 stays "12".
	 */
	private String get2Digits(int m) {
		return m < 10 ? "0" + m : String.valueOf(m);
	}

	public int getSucceededStrike() {
		return timeCtx.succeededStrike;
	}

	public int getSucceededAttempts() {
		return timeCtx.succeededAttempts;
	}

	public void setInlineHelpHighlighting(PointF startPoint) {
		skin.setInlineHelpHighlighting(startPoint);
	}

	/**
	 * Builds an animator that counts minutes from fromMinutes to targetMinutes in steps of
	 * minStep. In alternative reading it counts down from 60 instead, for times past 30 (other
	 * than 45) with an hour hand, for 45 unless the German "vor" preference is off, and for 30
	 * when the speech support moves to the next hour.
	 */
	private HistoryAnimator<Integer> createMinutesAnimator(int fromMinutes, int targetMinutes, int minStep) {
		final HistoryAnimator<Integer> minutesAnimator = new HistoryAnimator<Integer>();

		int count = (targetMinutes - fromMinutes) / minStep;

		if (skin.getEffektiveClockReadMode(timeCtx) == ClockReadMode.ALTERNATIVE &&
				(targetMinutes > 30 && targetMinutes != 45 && skin.isShowHourArrow()
				|| (targetMinutes == 45 && !isNotPrefQuartervorKey(context.getResources().getConfiguration().locale.getLanguage()))
				|| targetMinutes == 30 && speechSupport.nextHourIf(30) && skin.isShowHourArrow())
				) {
			// Backward counting, for example target 50 from 0, runs from 60 to 49.99 with count
			// |60-0-50|/5 = 2. It also sets the direction flag that the dial reads to draw the
			// sweep counterclockwise.
			minutesAnimator.setFloatValues(60 - fromMinutes, targetMinutes - 0.01f);
			count = Math.abs(60 - fromMinutes - targetMinutes) / minStep;

			timeCtx.animatedMinutesClockwiseDir = false;
		} else {
			minutesAnimator.setFloatValues(fromMinutes, targetMinutes + 0.01f);

			timeCtx.animatedMinutesClockwiseDir = true;
		}

		// Duration comes from the step count through calculateMinAnimDuration, scaled by the
		// speech delay factor.
		minutesAnimator.setDuration((int) (calculateMinAnimDuration(count) * speechSupport.getDelayFactor()));

		minutesAnimator.addUpdateListener(new AnimatorUpdateListener() {
			public void onAnimationUpdate(final ValueAnimator animation) {
				final HistoryAnimator<Integer> anim = (HistoryAnimator<Integer>) animation;

				timeCtx.animatedMinutesHlt = ((Float) animation.getAnimatedValue()).floatValue();

				int floorMin = (int) Math.floor(timeCtx.animatedMinutesHlt);

				// A minute is spoken once, only on multiples of the skin step, never at 60, and
				// never at the start value unless the start equals the target.
				if (floorMin % skin.getMinimalMinutes() == 0 &&
						!anim.containsHistory(floorMin) &&
						(floorMin != fromMinutes || targetMinutes == fromMinutes) &&
						floorMin != 60) {

					anim.addHistory(floorMin);
					OnSpeechCompletionListener listener = null;
					if (floorMin == targetMinutes) {
						listener = new OnSpeechCompletionListener() {
							@Override
							public void onCompletion() {
								anim.onCustomAnimationEnd();
							}
						};
					}

					final ClockReadMode effektiveClockReadMode = skin.getEffektiveClockReadMode(timeCtx);
					// When counting backward, values above 30 are spoken as the distance to the
					// hour, so 55 is spoken as 5. The full MINUTES unit is used when the resulting
					// value equals targetMinutes; other values use the short form.
					if (floorMin > 30 && !timeCtx.animatedMinutesClockwiseDir) {
						floorMin = 60 - floorMin;
					}
					if ((floorMin - fromMinutes) % minStep == 0) {
						speechSupport.playNumber(floorMin,
								listener, floorMin == targetMinutes 
											? TimeUnit.MINUTES 
											: TimeUnit.MINUTES_SHORT, 
								effektiveClockReadMode);
					}
				}
			}
		});
		return minutesAnimator;
	}

	public void setSpeechSupport(SpeechSupport speechSupport) {
		this.speechSupport = speechSupport;
	}

	/**
	 * Stores the time context and, if one exists, the exercise generator state, which setSkin
	 * later reads back.
	 */
	public void saveToPrefs(SharedPreferences pref) {
		timeCtx.writeTo(pref);
		if (exerciseGenerator != null) {
			exerciseGenerator.writeTo(pref);
		}
	}

	public void setViewMode(ViewMode viewMode) {
		if (popupHelper != null) {
			popupHelper.registerMode(viewMode);
		}

		// For additive skins, the source time is shown only in the training view.
		if (this.skin != null && this.skin.getExcerciseMode() == ExerciseMode.ADDITIVE) {
			this.timeCtx.setShowSourceTime(viewMode == ViewMode.TrainingViewMode);
		}
	}

	public boolean isDisplay24() {
		return timeCtx.isDisplay24();
	}

	/**
	 * Changing the 24-hour display also switches a pending exercise between normal and time-of-day
	 * reading.
	 */
	public void setDisplay24(boolean display24) {
		timeCtx.setDisplay24(display24);
		
		final Exercise exercise = timeCtx.getExercise();
		if (exercise != null) {
			exercise.setReadMode(display24 
					? ClockReadMode.NORMAL 
					: ClockReadMode.TIMEOFDAY);
		}
	}
	
	//
	// Quarter figuring
	//
	
	public static final String PREF_QUARTER_HALF_KEY = "pref_quarterhalf_key";
	/**
	 * Both flags are read from preferences in the constructor; only the quarter-half flag can be
	 * changed later through its setter.
	 */
	private boolean prefQuartervorKey;
	private boolean prefQuarterhalfKey;
	
	public boolean isPrefQuarterhalfKey() {
		return prefQuarterhalfKey;
	}

	public void setPrefQuarterhalfKey(boolean prefQuarterhalfKey) {
		this.prefQuarterhalfKey = prefQuarterhalfKey;
	}

	/**
	 * True only when the "vor" preference is off and the language code is "de";
	 * createMinutesAnimator uses this to decide whether 45 is counted backward.
	 */
	@Override
	public boolean isNotPrefQuartervorKey(String lang) {
		return !prefQuartervorKey && lang.equals("de");
	}
}
