package eu.fenteno.learnaclock.speech.lang;

import android.content.res.Resources;

import eu.fenteno.learnaclock.skins.AbstractSkin.ClockReadMode;
import eu.fenteno.learnaclock.speech.TimeSpeech.TimeUnit;
import eu.fenteno.learnaclock.util.time.Time;

/**
 * Time conversion with from int value to TTS-aware string value.
 */
public interface TimeValueSupplier {

    /**
     * Returns the given time as a string
     * @param readMode Current {@link ClockReadMode}
     * @return Time value as TTS-friendly string
     */
    String getTimeValue(Time time, ClockReadMode readMode, Resources resources);

    /**
     * Returns minutes value as a string for the given {@link TimeUnit}.
     *
     * @param minute Current minutes value
     * @param readMode Current {@link ClockReadMode}
     * @param time {@link TimeUnit}
     */
    String getMinutesString(Resources resources, int minute, ClockReadMode readMode, TimeUnit time);

    /**
     * Returns minutes value as a string.
     * @param minute Minutes value
     * @param readMode Current {@link ClockReadMode}
     * @return Minutes as TTS String
     */
    String getMinutesString(Resources resources, int minute, ClockReadMode readMode);

    /**
     * Returns hours value as a string.
     * @param hour Hours value
     * @return Hours as TTS String
     */
    String getHoursString(Resources resources, int hour);

    /**
     * Tells whether a minute value may be spoken with the quarter word in the given mode. The
     * suppliers here ask it only in ALTERNATIVE mode and use the answer only for 15 and 45; a
     * false result makes them read the plain minute count instead.
     */
    boolean isQuarterCase(int minutes, ClockReadMode mode);
}
