/*
 * Produces clock exercises whose difficulty follows a level that succeed raises and fail lowers,
 * never below 0. generateNext first settles any BOTH mode at random. It then chooses hour and
 * minute ranges by exercise mode, read mode, 24-hour flag and level, and draws random times that
 * avoid earlier tries and the current time. Succeeded and failed times are tracked in memory. The
 * level and the current exercise are saved to preferences and restored by the constructor.
 */
package eu.fenteno.learnaclock.ex;

import android.content.SharedPreferences;

import eu.fenteno.learnaclock.skins.AbstractSkin;
import eu.fenteno.learnaclock.util.time.Time;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

public class ExerciseGenerator {
    private static final String PREF_EXCGEN_LEVEL = "exgen_level";

    /**
     * succeed and fail each move the current time out of the other set, so a time sits in at most
     * one of the two sets.
     */
    private Set<Time> succeededTries = new HashSet<Time>();
    private Set<Time> failedTries = new HashSet<Time>();
    /**
     * The hour and minute values that can be drawn, built once from the skin for the count
     * methods; setSkin does not rebuild them.
     */
    private int[] allHoursValues;
    private int[] allMinutesValues;
    private int exerciseLevel = 0;
    private Random random = new Random();
    private AbstractSkin skin;
    private Exercise currentExercise;

    /**
     * A stored level restores both the level and the current exercise, though Exercise.readFrom
     * may still return null.
     */
    public ExerciseGenerator(AbstractSkin skin, boolean levelStarred, SharedPreferences prefs) {
        this.skin = skin;
        int exerciseLevel = prefs.getInt(PREF_EXCGEN_LEVEL, -1);
        if (exerciseLevel != -1) {
            this.exerciseLevel = exerciseLevel;
            currentExercise = Exercise.readFrom(prefs, skin.isMode24h());
        }
        generateAllValues();
    }

    public void setSkin(AbstractSkin skin) {
        this.skin = skin;
    }

    public Exercise generateNext(Time currentTime) {
        Time sourceTime = null;
        Time time;
        AbstractSkin.ExerciseMode mode = skin.getExcerciseMode();
        if (mode == AbstractSkin.ExerciseMode.BOTH) {
            // nextInt(3) returns 0 to 2, so NORMAL is chosen with a probability of 2/3 and
            // ADDITIVE with 1/3.
            if (random.nextInt(3) < 2) {
                mode = AbstractSkin.ExerciseMode.NORMAL;
            } else {
                mode = AbstractSkin.ExerciseMode.ADDITIVE;
            }
        }
        AbstractSkin.ClockReadMode readMode = skin.getClockReadMode();
        if (readMode == AbstractSkin.ClockReadMode.BOTH) {
            if (random.nextInt(3) < 2) {
                readMode = AbstractSkin.ClockReadMode.NORMAL;
            } else {
                readMode = AbstractSkin.ClockReadMode.ALTERNATIVE;
            }
        }
        // In additive mode the source time is drawn first, avoiding the current time, and the
        // target is then drawn avoiding the source. For example, level 0 uses hours 1–3 and
        // minutes 0–15 for the source, and hours 4–6 and minutes 15–30 for the target.
        if (mode == AbstractSkin.ExerciseMode.ADDITIVE) {
            switch (exerciseLevel) {
                case 0:
                    sourceTime = currentTime;
                    sourceTime = generateRandomTime(1, 3, 0, 15, sourceTime, readMode);
                    time = generateRandomTime(4, 6, 15, 30, sourceTime, readMode);
                    break;
                case 1:
                    sourceTime = generateRandomTime(1, 6, 0, 30, currentTime, readMode);
                    time = generateRandomTime(1, 6, 0, 30, sourceTime, readMode);
                    break;
                case 2:
                    sourceTime = generateRandomTime(7, 12, 30, 60, currentTime, readMode);
                    time = generateRandomTime(7, 12, 30, 60, sourceTime, readMode);
                    break;
                case 3:
                    sourceTime = generateRandomTime(4, 6, 15, 30, currentTime, readMode);
                    time = generateRandomTime(1, 3, 0, 15, sourceTime, readMode);
                    break;
                default:
                    sourceTime = generateRandomTime(12, 60, currentTime, readMode);
                    time = generateRandomTime(12, 60, sourceTime, readMode);
                    break;
            }
        } else if (readMode == AbstractSkin.ClockReadMode.ALTERNATIVE) {
            switch (exerciseLevel) {
                case 0:
                    time = generateRandomTime(1, 3, getSupportedMinimalMinutes(readMode), getSupportedMinimalMinutes(readMode), currentTime, readMode);
                    break;
                case 1:
                    time = generateRandomTime(1, 6, getSupportedMinimalMinutes(readMode), 30, currentTime, readMode);
                    break;
                case 2:
                    time = generateRandomTime(1, 6, 30, 60 - getSupportedMinimalMinutes(readMode), currentTime, readMode);
                    break;
                default:
                    time = generateRandomTime(1, 12, getSupportedMinimalMinutes(readMode), 60 - getSupportedMinimalMinutes(readMode), currentTime, readMode);
                    break;
            }
        } else {
            // In 24-hour mode the levels widen the hours: level 0 uses 1–12 with minutes 0–30,
            // level 1 uses 12–18, level 2 uses 19–24, and higher levels use 0–23.
            if (skin.isMode24h()) {
                switch (exerciseLevel) {
                    case 0:
                        time = generateRandomTime(1, 12, 0, 30, currentTime, readMode);
                        break;
                    case 1:
                        time = generateRandomTime(12, 18, 0, 60, currentTime, readMode);
                        break;
                    case 2:
                        time = generateRandomTime(19, 24, 0, 60, currentTime, readMode);
                        break;
                    default:
                        time = generateRandomTime(0, 23, 0, 60, currentTime, readMode);
                        break;
                }
            } else {
                // These calls go through the short overload, so the hours start at 1; level 0
                // draws hours 1–2 and minutes 0–15.
                switch (exerciseLevel) {
                    case 0:
                        time = generateRandomTime(2, 15, currentTime, readMode);
                        break;
                    case 1:
                        time = generateRandomTime(3, 30, currentTime, readMode);
                        break;
                    case 2:
                        time = generateRandomTime(6, 45, currentTime, readMode);
                        break;
                    default:
                        time = generateRandomTime(12, 60, currentTime, readMode);
                        break;
                }
            }
        }

        // When the hour hand is hidden, only the minutes are checked.
        Exercise exercise = new Exercise(time, !skin.isShowHourArrow());
        exercise.setSourceTime(sourceTime);
        exercise.setReadMode(readMode);
        exercise.setMode(mode);
        // The exercise is remembered so that succeed or fail can record its time.
        currentExercise = exercise;
        return exercise;
    }

    private int getSupportedMinimalMinutes(AbstractSkin.ClockReadMode clockReadMode) {
        // Alternative reading uses a minute step of at least 5; other read modes use the skin's
        // own step.
        return clockReadMode == AbstractSkin.ClockReadMode.ALTERNATIVE ? Math.max(5, skin.getSupportedMinimalMinutes()) : skin.getSupportedMinimalMinutes();
    }

    public void fail() {
        if (currentExercise != null) {
            failedTries.add(currentExercise.getTime());
            succeededTries.remove(currentExercise.getTime());
        }
        // The level is clamped at 0. succeed has no upper bound, but any level above 3 uses the
        // default branches.
        exerciseLevel--;
        if (exerciseLevel < 0) {
            exerciseLevel = 0;
        }
    }

    public void succeed() {
        if (currentExercise != null) {
            succeededTries.add(currentExercise.getTime());
            failedTries.remove(currentExercise.getTime());
        }
        exerciseLevel++;
    }

    public int getAllValuesCount() {
        return allHoursValues.length * allMinutesValues.length;
    }

    /**
     * Counts the values at or below each limit. For example, a step of 15 gives minutes 15, 30, 45
     * and 60, so toMinutes 30 counts 2, which is then multiplied by the number of hours at or
     * below toHours.
     */
    public int getAllValuesCount(int toHours, int toMinutes) {
        return getCount(allHoursValues, toHours) * getCount(allMinutesValues, toMinutes);
    }

    public int getAllValuesCountWithoutTries() {
        return allHoursValues.length * allMinutesValues.length - succeededTries.size() - failedTries.size();
    }

    public int getAllValuesCountWithoutTries(int toHours, int toMinutes) {
        return getCount(allHoursValues, toHours) * getCount(allMinutesValues, toMinutes);
    }

    private Time generateRandomTime(int toHour, int toMinutes, Time currentTime, AbstractSkin.ClockReadMode readMode) {
        return generateRandomTime(1, toHour, 0, toMinutes, currentTime, readMode);
    }

    private Time generateRandomTime(int fromHour, int toHour, int fromMinutes, int toMinutes, Time currentTime, AbstractSkin.ClockReadMode readMode) {
        Time result;
        int tries = 0;
        // Draws at most six candidates. The loop stops early on a time that was never tried and
        // differs from the current time on the visible hands. After the sixth draw it keeps the
        // last candidate even if that time was already used.
        do {
            int hours;
            if (skin.isShowHourArrow()) {
                // The bounds are inclusive: for 4 to 6, nextInt(3) adds 0 to 2.
                hours = fromHour + random.nextInt(toHour - fromHour + 1);
            } else {
                hours = 1;
            }
            int minutes;
            // With the minute hand hidden, or an upper limit of 0, the minutes are always 0.
            if (skin.isShowMinuteArrow() && toMinutes != 0) {
                minutes = fromMinutes + random.nextInt(toMinutes - fromMinutes + 1);
            } else {
                minutes = 0;
            }
            result = new Time(hours, minutes, skin.isMode24h());
            // findNearest is given the read mode's minute step, so the checks against the tried
            // sets and the current time use the adjusted time.
            result = result.findNearest(getSupportedMinimalMinutes(readMode));
            tries++;
            if (tries > 5) {
                break;
            }
        } while (succeededTries.contains(result) || failedTries.contains(result) || equalsArrowAware(skin, result, currentTime));
        // no fresh time found: prefer repeating a randomly chosen failed one
        if (succeededTries.contains(result) && failedTries.size() > 0) {
            // Picks an index uniformly and walks the set in its iteration order to reach it. A
            // candidate that is fresh or already failed is kept as it is.
            int idx = random.nextInt(failedTries.size());
            int i = 0;
            for (Time time : failedTries) {
                if (i == idx) {
                    result = time;
                    break;
                } else {
                    i++;
                }
            }
        }
        return result;
    }

    private boolean equalsArrowAware(AbstractSkin skin, Time time1, Time time2) {
        boolean result;
        // Only the hands the skin shows are compared, so a hidden hand never makes two times
        // differ.
        if (!skin.isShowMinuteArrow()) {
            // minute arrow not showed, so compare only hours
            result = time1.getHours() == time2.getHours();
        } else if (!skin.isShowHourArrow()) {
            // hour arrow not showed, so compare only minutes
            result = time1.getMinutes() == time2.getMinutes();
        } else {
            result = time1.equals(time2);
        }
        return result;
    }

    private void generateAllValues() {
        if (!skin.isShowHourArrow()) {
            allHoursValues = new int[1];
            allHoursValues[0] = 1;
        } else {
            allHoursValues = new int[12];
            for (int h = 1; h <= 12; h++) {
                allHoursValues[h - 1] = h;
            }
        }
        if (!skin.isShowMinuteArrow()) {
            allMinutesValues = new int[1];
            allMinutesValues[0] = 0;
        } else {
            // The minute values run from the step up to 60, with the full hour stored as 60. A
            // step of 5 gives 12 values, 5 to 60. The step must not be 0.
            allMinutesValues = new int[60 / skin.getMinimalMinutes()];
            for (int m = skin.getMinimalMinutes(); m <= 60; m += skin.getMinimalMinutes()) {
                allMinutesValues[(m / skin.getMinimalMinutes()) - 1] = m;
            }
        }
    }

    private int getCount(int[] values, int toValue) {
        int result = 0;
        // Counting stops at the first value above the limit, which relies on the ascending order
        // built by generateAllValues.
        for (int i = 0; i < values.length && values[i] <= toValue; i++) {
            result++;
        }
        return result;
    }

    public Exercise getCurrentExercise() {
        return currentExercise;
    }

    public void clearCurrentExercise() {
        currentExercise = null;
    }

    /**
     * The level goes through this editor and the exercise through its own. A null current exercise
     * leaves any earlier stored exercise keys in place.
     */
    public void writeTo(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PREF_EXCGEN_LEVEL, exerciseLevel);
        if (currentExercise != null) {
            currentExercise.writeTo(prefs);
        }
        editor.apply();
    }

    /**
     * Removes only the level key; the exercise keys are removed by Exercise.clearPrefs.
     */
    public static void clearPrefs(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(PREF_EXCGEN_LEVEL);
        editor.apply();
    }
}
