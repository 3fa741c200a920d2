/*
 * Holds the mutable state of one clock screen: the shown, source and help times, values read
 * during animations, exercise counters and a short history of minute-hand positions.
 * addMinuteHistory feeds a rolling window of timestamped samples, and calculateCurrentSpeed
 * averages the movement between neighbouring samples. readFrom, writeTo and clearPrefs keep a
 * subset of the fields in SharedPreferences under the timectx_ keys. readFrom yields null unless a
 * time was stored, so state survives only after a writeTo.
 */
package eu.fenteno.learnaclock;

import android.content.SharedPreferences;

import eu.fenteno.learnaclock.anim.ZiBlaAnimState;
import eu.fenteno.learnaclock.ex.Exercise;
import eu.fenteno.learnaclock.skins.AbstractSkin;
import eu.fenteno.learnaclock.util.time.Time;

import java.util.Vector;

/**
 * Stores state of the {@link eu.fenteno.learnaclock.util.time.Time}
 */
public class TimeContext {
    /**
     * Window size for minutesHistory; addMinuteHistory drops the oldest sample as soon as a sixth
     * is added.
     */
    private static final int HISTORY_LENGTH = 5;
    private static final String TAG = TimeContext.class.getSimpleName();
    private static final String PREF_TIMECTX_TIME = "timectx_time";
    private static final String PREF_TIMECTX_HELPTIME = "timectx_helptime";
    private static final String PREF_TIMECTX_SOURCETIME = "timectx_srctime";
    private static final String PREF_TIMECTX_SUCATTEMPTS = "timectx_sucAttempts";
    private static final String PREF_TIMECTX_SUCSTRIKE = "timectx_sucStrike";
    private static final String PREF_TIMECTX_DISPLAY24 = "timectx_display24";
    public Time time;
    public Time sourceTime;
    public Time helpTime;
    public float animatedHourHlt = -1f;
    public float animatedMinutesHlt = -1f;
    public float animatedHourNumbersChange = -2;
    public boolean animatedMinutesClockwiseDir = true;
    /**
     * Oldest sample at index 0, newest last; after each addMinuteHistory call it holds at most
     * HISTORY_LENGTH entries.
     */
    public Vector<MinuteAtTime> minutesHistory = new Vector<MinuteAtTime>();
    public ZiBlaAnimState ziBlaAnimState;
    public AbstractSkin.PopupHelp popupHelp = AbstractSkin.PopupHelp.START_EXERCISE_BUTTON;
    private Exercise exercise;
    private boolean arrowPressed = false;
    public int succeededStrike = 0;
    public int succeededAttempts = 0;
    public int handAlpha = -1;
    public float eyeRadiusFactor = -1;
    private boolean showSourceTime = true;
    private boolean display24 = true;

    /**
     * Stamps the sample with the wall clock in milliseconds, so calculateCurrentSpeed yields
     * minutes per millisecond.
     */
    public void addMinuteHistory(double minutes) {
        minutesHistory.add(new MinuteAtTime(minutes, System.currentTimeMillis()));
        if (minutesHistory.size() > HISTORY_LENGTH) {
            minutesHistory.remove(0);
        }
    }

    public double calculateCurrentSpeed() {
        MinuteAtTime last, previous;
        double speed = 0;
        for (int i = 1; i < minutesHistory.size(); i++) {
            last = minutesHistory.get(i);
            previous = minutesHistory.get(i - 1);
            // A pair with equal timestamps would divide by zero, so it adds nothing to the sum.
            if (previous.systime != last.systime) {
                double minDiff = last.minutes - previous.minutes;
                // A difference beyond half the dial is taken as passing the twelve: from 58 to 2
                // the raw -56 becomes +4, and from 2 to 58 the raw 56 becomes -4.
                if (minDiff > 30) {
                    minDiff -= 60;
                } else if (minDiff < -30) {
                    minDiff += 60;
                }
                // Example: 10 minutes at 0 ms, then 12 minutes at 1000 ms, adds 2 / 1000 = 0.002.
                speed += minDiff / (last.systime - previous.systime);
            }
        }
        // With zero or one sample there is no pair, so the speed is 0 and no division by zero
        // happens.
        if (minutesHistory.size() < 2) {
            return 0;
        } else {
            // The sum is divided by the number of pairs: five samples give four differences.
            return speed / (minutesHistory.size() - 1);
        }
    }

    /**
     * The most recent sample, the last in the vector. Returns null when no history exists.
     */
    public MinuteAtTime getLastHistoryEntry() {
        return minutesHistory.isEmpty() ? null : minutesHistory.lastElement();
    }

    public boolean isArrowPressed() {
        return arrowPressed;
    }

    public void setArrowPressed(boolean arrowPressed) {
        this.arrowPressed = arrowPressed;
    }

    public ZiBlaAnimState getZiBlaAnimState() {
        return ziBlaAnimState;
    }

    public void setZiBlaAnimState(ZiBlaAnimState ziBlaAnimState) {
        this.ziBlaAnimState = ziBlaAnimState;
    }

    public Exercise getExercise() {
        return exercise;
    }

    public void setExercise(Exercise exercise) {
        this.exercise = exercise;
    }

    public void saveToPreferences(SharedPreferences settings) {

    }

    /**
     * mode24 goes into each restored Time, while display24 is read on its own and falls back to
     * false, unlike the field default of true. Only time, helpTime, the two counters and display24
     * are restored; all other fields keep their initial values.
     */
    public static TimeContext readFrom(SharedPreferences preferences, boolean mode24) {
        int time = preferences.getInt(PREF_TIMECTX_TIME, -1);
        if (time != -1) {
            TimeContext timeCtx = new TimeContext();
            timeCtx.time = new Time(preferences.getInt(PREF_TIMECTX_TIME, 0), mode24);
            time = preferences.getInt(PREF_TIMECTX_HELPTIME, -1);
            // The key is absent when writeTo ran with a null helpTime, and then helpTime stays
            // null.
            if (time != -1) {
                timeCtx.helpTime = new Time(time, mode24);
            }
            timeCtx.succeededAttempts = preferences.getInt(PREF_TIMECTX_SUCATTEMPTS, 0);
            timeCtx.succeededStrike = preferences.getInt(PREF_TIMECTX_SUCSTRIKE, 0);
            timeCtx.display24 = preferences.getBoolean(PREF_TIMECTX_DISPLAY24, false);
            return timeCtx;
        }
        return null;
    }

    /**
     * time must not be null here, as it is dereferenced unconditionally. apply() stores the edits
     * without waiting for the disk write.
     */
    public void writeTo(SharedPreferences preferences) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREF_TIMECTX_TIME, time.getMinutesFromOne());
        if (helpTime != null) {
            editor.putInt(PREF_TIMECTX_HELPTIME, helpTime.getMinutesFromOne());
        } else {
            // Removing the key, rather than writing a placeholder, lets readFrom's -1 check mean
            // no help time.
            editor.remove(PREF_TIMECTX_HELPTIME);
        }
        editor.putInt(PREF_TIMECTX_SUCATTEMPTS, succeededAttempts);
        editor.putInt(PREF_TIMECTX_SUCSTRIKE, succeededStrike);
        editor.putBoolean(PREF_TIMECTX_DISPLAY24, display24);
        editor.apply();
    }

    /**
     * Removes every key that writeTo sets, so a later readFrom returns null.
     */
    public static void clearPrefs(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(PREF_TIMECTX_TIME);
        editor.remove(PREF_TIMECTX_HELPTIME);
        editor.remove(PREF_TIMECTX_SUCATTEMPTS);
        editor.remove(PREF_TIMECTX_SUCSTRIKE);
        editor.remove(PREF_TIMECTX_DISPLAY24);
        editor.apply();
    }

    public boolean isShowSourceTime() {
        return showSourceTime;
    }

    public void setShowSourceTime(boolean showSourceTime) {
        this.showSourceTime = showSourceTime;
    }

    public boolean isDisplay24() {
        return display24;
    }

    public void setDisplay24(boolean display24) {
        this.display24 = display24;
    }

    public class MinuteAtTime {
        double minutes;
        long systime;

        public MinuteAtTime(double minutes, long systime) {
            this.minutes = minutes;
            this.systime = systime;
        }

        public double getMinutes() {
            return minutes;
        }

        public long getSystime() {
            return systime;
        }
    }
}
