/*
 * Holds one clock exercise: the target time, an optional source time, a minutes-only check flag, a
 * help flag, a read mode and an exercise mode. writeTo stores these under fixed preference keys,
 * readFrom rebuilds an Exercise from them, and clearPrefs removes every one of those keys.
 * isRightSolution compares an answer against the target.
 */
package eu.fenteno.learnaclock.ex;

import android.content.SharedPreferences;
import android.util.Log;

import eu.fenteno.learnaclock.skins.AbstractSkin;
import eu.fenteno.learnaclock.util.time.Time;

public class Exercise {
    private static final String TAG = "Exercise";

    private static final String PREF_EXCS_SHOWHELP = "excs_showHelp";
    private static final String PREF_EXCS_TIME = "excs_time";
    private static final String PREF_EXCS_CHCKMIN = "excs_checkminutes";
    private static final String PREF_EXCS_MODE = "excs_mode";
    private static final String PREF_EXCS_READMODE = "excs_readmode";
    private static final String PREF_EXCS_SRCTIME = "excs_srctime";

    private Time time;
    private Time sourceTime;
    private boolean checkMinutesOnly = false;
    private boolean showHelp;
    /**
     * Both modes default to NORMAL when they are never set or cannot be read back.
     */
    private AbstractSkin.ClockReadMode readMode = AbstractSkin.ClockReadMode.NORMAL;
    private AbstractSkin.ExerciseMode mode = AbstractSkin.ExerciseMode.NORMAL;

    public Exercise(Time time, boolean checkMinutesOnly) {
        this.time = time;
        this.checkMinutesOnly = checkMinutesOnly;
    }

    public boolean isShowHelp() {
        return showHelp;
    }

    public void setShowHelp(boolean showHelp) {
        this.showHelp = showHelp;
    }

    public Time getTime() {
        return time;
    }

    public boolean isRightSolution(Time solution) {
        // In minutes-only mode the hours are ignored, so an answer of 7:20 matches a target of
        // 3:20.
        return checkMinutesOnly ? solution.getMinutes() == time.getMinutes() : solution.equals(time);
    }

    public AbstractSkin.ClockReadMode getReadMode() {
        return readMode;
    }

    public void setReadMode(AbstractSkin.ClockReadMode readMode) {
        this.readMode = readMode;
    }

    public Time getSourceTime() {
        return sourceTime;
    }

    public void setSourceTime(Time sourceTime) {
        this.sourceTime = sourceTime;
    }

    public void setMode(AbstractSkin.ExerciseMode mode) {
        this.mode = mode;
    }

    public AbstractSkin.ExerciseMode getMode() {
        return mode;
    }

    public static Exercise readFrom(SharedPreferences prefs, boolean mode24h) {
        // A value of -1 means no exercise is stored, and the method then returns null.
        int sTime = prefs.getInt(PREF_EXCS_TIME, -1);
        Exercise exercise = null;
        if (sTime != -1) {
            boolean chckMin = prefs.getBoolean(PREF_EXCS_CHCKMIN, false);
            exercise = new Exercise(new Time(sTime, mode24h), chckMin);
            exercise.setShowHelp(prefs.getBoolean(PREF_EXCS_SHOWHELP, false));
            // valueOf throws IllegalArgumentException for an unknown stored name. The error is
            // only logged. If the read mode fails, the mode is not read at all, so both stay
            // NORMAL.
            try {
                exercise.setReadMode(AbstractSkin.ClockReadMode.valueOf(prefs.getString(PREF_EXCS_READMODE, AbstractSkin.ClockReadMode.NORMAL.name())));
                exercise.setMode(AbstractSkin.ExerciseMode.valueOf(prefs.getString(PREF_EXCS_MODE, AbstractSkin.ExerciseMode.NORMAL.name())));
            } catch (IllegalArgumentException iae) {
                Log.w(TAG, "Unknown enum: " + iae.getMessage());
            }
            // The source time is optional, and -1 means it was absent.
            int hSrcTime = prefs.getInt(PREF_EXCS_SRCTIME, -1);
            if (hSrcTime != -1) {
                exercise.setSourceTime(new Time(hSrcTime, mode24h));
            }
        }
        return exercise;
    }

    public void writeTo(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        // The time is stored as getMinutesFromOne and is rebuilt by readFrom through the Time(int,
        // boolean) constructor.
        editor.putInt(PREF_EXCS_TIME, this.time.getMinutesFromOne());
        editor.putBoolean(PREF_EXCS_CHCKMIN, this.checkMinutesOnly);
        editor.putBoolean(PREF_EXCS_SHOWHELP, this.showHelp);
        editor.putString(PREF_EXCS_MODE, this.mode.name());
        editor.putString(PREF_EXCS_READMODE, this.readMode.name());
        if (this.sourceTime != null) {
            editor.putInt(PREF_EXCS_SRCTIME, this.sourceTime.getMinutesFromOne());
        } else {
            // Removing the key stops a source time from an earlier exercise from being restored
            // with this one.
            editor.remove(PREF_EXCS_SRCTIME);
        }
        // apply writes in the background and does not report failures.
        editor.apply();
    }

    public static void clearPrefs(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(PREF_EXCS_TIME);
        editor.remove(PREF_EXCS_SHOWHELP);
        editor.remove(PREF_EXCS_CHCKMIN);
        editor.remove(PREF_EXCS_MODE);
        editor.remove(PREF_EXCS_READMODE);
        editor.remove(PREF_EXCS_SRCTIME);
        editor.apply();
    }

    @Override
    public String toString() {
        return "Exercise time: " + this.time + ", sourceTime: " + this.sourceTime;
    }
}
