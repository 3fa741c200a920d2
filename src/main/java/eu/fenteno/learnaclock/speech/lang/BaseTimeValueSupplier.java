package eu.fenteno.learnaclock.speech.lang;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import eu.fenteno.learnaclock.base.R;
import eu.fenteno.learnaclock.skins.AbstractSkin;
import eu.fenteno.learnaclock.speech.TimeSpeech;
import eu.fenteno.learnaclock.util.DayEveningNightMorning;
import eu.fenteno.learnaclock.util.DayEveningNightMorningDefImpl;
import eu.fenteno.learnaclock.util.time.Time;

/**
 * Implements the {@link TimeValueSupplier} interface. Most of the methods are not defined abstract here.
 */
public abstract class BaseTimeValueSupplier implements TimeValueSupplier {

    private static final String TAG = BaseTimeValueSupplier.class.getSimpleName();

    protected Context context;

    /**
     * Initialise time value supplier with context used later to resolve quarter and half-an-hour
     * shared preference.
     * @param context context to use
     */
    public BaseTimeValueSupplier(Context context) {
        this.context = context;
    }

    @Override
    public String getHoursString(Resources resources, int hours) {
        // The singular form is used only for exactly 1; 0 uses the plural.
        return getNumberAsString(hours) + " "
                + resources.getString((hours == 1) ? R.string.tts_1hour : R.string.tts_hours);
    }

    @Override
    public String getMinutesString(Resources resources, int min, AbstractSkin.ClockReadMode readMode) {
        return getMinutesString(resources, min, readMode, TimeSpeech.TimeUnit.MINUTES);
    }

    @Override
    public String getMinutesString(Resources resources, int min, AbstractSkin.ClockReadMode readMode,
            TimeSpeech.TimeUnit timeUnit) {
        if (isQuarterCase(min, readMode)) {
            // isQuarterCase is also true for 60, 75 and so on. Those values fall through to the
            // numeric form.
            if (min == 15 || min == 30 || min == 45) {
                return getQuarterString(resources, min, timeUnit);
            }
        }
        return getNumberAsString(min) + " "
                + resources.getString((min == 1) ? R.string.tts_1minute : R.string.tts_minutes);
    }

    @Override
    public boolean isQuarterCase(int minutes, AbstractSkin.ClockReadMode readMode) {
        // Zero and negative minutes are never a quarter case.
        boolean quartersUsed = (minutes > 0 && (minutes % 15 == 0));
        if (quartersUsed) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // The preference is read on every call, so a change takes effect at once. It defaults
            // to false.
            boolean prefQuarterHalfVsMin = preferences.getBoolean("pref_quarterhalf_key",
                    false);
            // Quarter wording applies only in ALTERNATIVE read mode.
            quartersUsed = prefQuarterHalfVsMin && (readMode == AbstractSkin.ClockReadMode.ALTERNATIVE);
        }
        return quartersUsed;
    }

    /**
     * Overwrite to define another value supplier using a different format of quarters.
     * @param minutes
     * @return
     */
    protected String getQuarterString(Resources resources, int minutes, TimeSpeech.TimeUnit timeUnit) {
        // MINUTES gives the full form and any other unit the short form. 45 has a single form.
        // Values other than 15, 30 and 45 return null.
        if (minutes == 15) {
            return (timeUnit == TimeSpeech.TimeUnit.MINUTES) ? resources.getString(R.string.tts_quarter_full)
                    : resources.getString(R.string.tts_quarter);
        } else if (minutes == 30) {
            return (timeUnit == TimeSpeech.TimeUnit.MINUTES) ? resources.getString(R.string.tts_halfAnHour_full)
                    : resources.getString(R.string.tts_halfAnHour);
        } else if (minutes == 45) {
            return resources.getString(R.string.tts_quarterTo);
        }
        return null;
    }

    /**
     * Returns a string representation of the given number.
     * @param number
     * @return string representation of number
     */
    protected String getNumberAsString(int number) {
        return String.valueOf(number);
    }

    /**
     * If given time is midnight or noon, returns a string indicating this,
     * e.g. "Mittag", "in the evening" etc. Else returns null.
     * @param resources
     * @param time
     * @return a string indicating noon or midnight or null
     */
    protected String getNoonOrMidnight(Resources resources, Time time) {
        // Only exact noon or midnight yields text; other times return null.
        DayEveningNightMorning denm = DayEveningNightMorningDefImpl.getInstance(getLanguage());
        if (denm.isNoon(time) || denm.isMidnight(time))
            return denm.getTimeOfTheDay(time, false, resources);
        else
            return null;
    }

    /**
     * Returns a 12-hour value of the given time, if necessary for the given read mode.
     * @param time
     * @param readMode
     * @return a 12-hour value of the given time, if time of the day is to be printed
     */
    protected int getHours12aware(Time time, AbstractSkin.ClockReadMode readMode) {
        // Only TIMEOFDAY mode converts to 12-hour values; other modes keep the raw hour.
        return readMode == AbstractSkin.ClockReadMode.TIMEOFDAY ? time.getHoursAs12() : time.getHours();
    }

    /**
     * @return language acronym of supplier's implementation (e.g. "de" for German)
     */
    protected abstract String getLanguage();
}
