/*
 * Decides which help popup to show next, using timers per popup that are armed and re-armed as the
 * user switches modes, presses buttons and solves exercises. A timer expires after its duration
 * and, if it carries rules, only while each of them holds for the current TimeContext.
 * getPopupHelper polls the timers and returns the first expired one, but only for skins at level
 * MAX_POPUPED_LEVEL or lower. Press counts per popup cap how often a timer may be re-armed, and
 * dismissing a popup removes its timer. The public methods are synchronized on the helper.
 */
package eu.fenteno.learnaclock.util;

import eu.fenteno.learnaclock.MainActivity.ViewMode;
import eu.fenteno.learnaclock.TimeContext;
import eu.fenteno.learnaclock.skins.AbstractSkin;
import eu.fenteno.learnaclock.skins.AbstractSkin.PopupHelp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PopupHelper {
	
	/**
	 * With 0, popups are offered only for skins whose level is 0 or below.
	 */
	private final static int MAX_POPUPED_LEVEL = 0;
	
	@SuppressWarnings("unused")
	private final static String TAG = "PopupHelper";
	private Set<PopupHelp> alreadyShownPopups = new HashSet<PopupHelp>();
	private Map<PopupHelp, Timer> timers = new HashMap<PopupHelp, PopupHelper.Timer>();
	/**
	 * Press count per popup; addTimer reads it so that a timer is no longer armed once the count
	 * exceeds its bound.
	 */
	private Map<PopupHelp, Integer> alreadyPressed = new HashMap<PopupHelp, Integer>();

	private TimerRule strikeRule = new StrikeRule();
	private TimerRule noExerciseRule = new NoExerciseRule();
	private TimerRule exerciseRule = new ExerciseRule();
	private TimerRule helpRule = new HelpRule();

	public PopupHelper() {
		registerMode(ViewMode.TrainingViewMode);
	}
	
	public synchronized PopupHelp getPopupHelper(TimeContext ctx, AbstractSkin skin) {
		if (skin.getLevel() <= MAX_POPUPED_LEVEL) {
			for (PopupHelp h : PopupHelp.values()) {
				Timer t = timers.get(h);
				// PopupHelp declaration order decides which popup wins when several timers are
				// expired at once.
				if (t != null && t.isExpired(ctx)) {
					return h;
				}
			}
		}
		return null;

	}

	/**
	 * Replaces all timers: training mode arms the speak and exercise-mode hints, and any other
	 * mode arms the start, check and help hints, gated by whether an exercise is running.
	 */
	public synchronized void registerMode(ViewMode mode) {
		timers.clear();
		if (mode == ViewMode.TrainingViewMode) {
			addTimer(PopupHelp.SPEAK_BUTTON, 8000, 3);
			addTimer(PopupHelp.MODE_EXERCISE_BUTTON, 30000, 2);
		} else {
			addTimer(PopupHelp.START_EXERCISE_BUTTON, 2000, 10, noExerciseRule);
			addTimer(PopupHelp.CHECK_EXERCISE_BUTTON, 10000, 5, exerciseRule);
			addTimer(PopupHelp.HELP_EXERCISE_BUTTON, 20000, 5, strikeRule, helpRule, exerciseRule);
		}
	}

	public synchronized void dismiss(PopupHelp popupHelp) {
		alreadyShownPopups.add(popupHelp);
		timers.remove(popupHelp);
	}

	/**
	 * Counts the press, drops this popup's timer and arms follow-up hints. Example: START pressed
	 * an 11th time has a count of 11, above its bound of 10, so the START timer armed after a
	 * cancel is no longer added.
	 */
	public synchronized void press(PopupHelp popupHelp) {
		Integer i = alreadyPressed.get(popupHelp);
		if(i == null) {
			i = 1;
		} else {
			i = i + 1;
		}
		alreadyPressed.put(popupHelp, i);
		
		timers.remove(popupHelp);
		if (popupHelp == PopupHelp.START_EXERCISE_BUTTON) {
			timers.clear();
			addTimer(PopupHelp.CHECK_EXERCISE_BUTTON, 10000, 5, exerciseRule);
			addTimer(PopupHelp.HELP_EXERCISE_BUTTON, 20000, 5, strikeRule, helpRule, exerciseRule);
		} else if (popupHelp == PopupHelp.CANCEL_EXERCISE_BUTTON) {
			timers.clear();
			addTimer(PopupHelp.START_EXERCISE_BUTTON, 1000, 10, noExerciseRule);
		} else if (popupHelp == PopupHelp.HELP_EXERCISE_BUTTON) {
			addTimer(PopupHelp.CANCEL_EXERCISE_BUTTON, 15000, 3, strikeRule, exerciseRule);
		}
	}

	/**
	 * A right answer arms the start hint after 1 s once no exercise is active; a wrong one arms
	 * the help hint after 10 s.
	 */
	public synchronized void excerciseSolved(boolean right) {
		timers.clear();
		if (right) {
			addTimer(PopupHelp.START_EXERCISE_BUTTON, 1000, 10, noExerciseRule);
		} else {
			addTimer(PopupHelp.HELP_EXERCISE_BUTTON, 10000, 5, strikeRule, helpRule);
		}
	}

	private void addTimer(PopupHelp popupHelp, int duration, int bound) {
		// A bound of -1 turns off the limit; with bound 3 the timer is still armed after three
		// presses but not after a fourth.
		if(bound == -1 || pressedSmallerOrEqualsAs(popupHelp, bound)) {
		 	timers.put(popupHelp, new Timer(duration));		
		}
	}
	
	private void addTimer(PopupHelp popupHelp, int duration, int bound, TimerRule... rules) {
		if(bound == -1 || pressedSmallerOrEqualsAs(popupHelp, bound)) {
		 	timers.put(popupHelp, new Timer(duration, rules));		
		}
	}
	
	private void clearTimers(PopupHelp... popupHelps) {
		for (PopupHelp h : popupHelps) {
			timers.remove(h);
		}
	}
	
	/**
	 * A popup never pressed counts as 0 presses.
	 */
	private boolean pressedSmallerOrEqualsAs(PopupHelp popupHelp, int bound) {
		Integer i = alreadyPressed.get(popupHelp);
		return (i == null ? 0 : i) <= bound;
	}

	/**
	 * The start time is taken on construction, so re-arming a popup restarts its countdown.
	 */
	class Timer {
		int duration;
		long startTime;
		TimerRule[] rules;

		private Timer(int duration) {
			this.duration = duration;
			this.startTime = System.currentTimeMillis();
		}

		private Timer(int duration, TimerRule... rules) {
			this(duration);
			this.rules = rules;
		}

		/**
		 * Rules are checked only after the duration has passed; a failing rule holds the timer
		 * back without removing it, so it can fire on a later poll once every rule holds.
		 */
		boolean isExpired(TimeContext timeCtx) {
			boolean expired = System.currentTimeMillis() - startTime > duration;
			if (expired && rules != null) {
				for (TimerRule r : rules) {
					if (!r.isRuleCompleted(timeCtx)) {
						return false;
					}
				}
			}
			return expired;
		}
	}

	/**
	 * Each rule reads one TimeContext field: StrikeRule needs succeededStrike to be -1,
	 * NoExerciseRule no exercise, ExerciseRule an exercise, and HelpRule a null helpTime.
	 */
	interface TimerRule {
		boolean isRuleCompleted(TimeContext timeCtx);
	}

	class StrikeRule implements TimerRule {
		public boolean isRuleCompleted(TimeContext timeCtx) {
			return timeCtx.succeededStrike == -1;
		}
	}

	class NoExerciseRule implements TimerRule {
		public boolean isRuleCompleted(TimeContext timeCtx) {
			return timeCtx.getExercise() == null;
		}
	}

	class ExerciseRule implements TimerRule {
		public boolean isRuleCompleted(TimeContext timeCtx) {
			return timeCtx.getExercise() != null;
		}
	}

	class HelpRule implements TimerRule {
		public boolean isRuleCompleted(TimeContext timeCtx) {
			return timeCtx.helpTime == null;
		}
	}
}
