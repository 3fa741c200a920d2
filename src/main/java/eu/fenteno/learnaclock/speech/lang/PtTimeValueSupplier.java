/*
 * Builds the Portuguese spoken text for a time difference or a clock time from string resources.
 * TimeDiff handling matches the Spanish reading: a connecting word sits between hours and minutes,
 * and both the plus and minus words go in front. Plain times use raw digits. An o'clock time picks
 * a singular or plural hour word. ALTERNATIVE mode has no quarter forms.
 */
package eu.fenteno.learnaclock.speech.lang;

import android.content.Context;
import android.content.res.Resources;

import eu.fenteno.learnaclock.base.R;
import eu.fenteno.learnaclock.skins.AbstractSkin.ClockReadMode;
import eu.fenteno.learnaclock.util.DayEveningNightMorningDefImpl;
import eu.fenteno.learnaclock.util.time.Time;
import eu.fenteno.learnaclock.util.time.TimeDiff;

public class PtTimeValueSupplier extends BaseTimeValueSupplier {

    public PtTimeValueSupplier(Context context) {
        super(context);
    }

    @Override
    protected String getLanguage() {
        return "pt";
    }

    @Override
    public String getTimeValue(Time time, ClockReadMode readMode, Resources resources) {
        String text = null;
        if (time instanceof TimeDiff) {
            // Zero minutes gives hours only and zero hours gives minutes only; otherwise both are
            // spoken with the connecting word between them.
            if (time.getMinutes() == 0) {
                text = getHoursString(resources, time.getHours());
            } else if (time.getHours() == 0) {
                text = getMinutesString(resources, time.getMinutes(), readMode);
            } else {
                text = getHoursString(resources, time.getHours()) + " " + resources.getString(R.string.tts_time_und) + " "
                        + getMinutesString(resources, time.getMinutes(), readMode);
            }
            // The plus or minus word is always placed before the amount.
            if (((TimeDiff) time).getDirection() > 0) {
                text = resources.getString(R.string.tts_add_plus) + " " + text;
            } else {
                text = resources.getString(R.string.tts_add_minus) + " " + text;
            }
        } else {
            boolean noonOrMidnight = false;
            if (time.getMinutes() == 0) {
                if (readMode == ClockReadMode.TIMEOFDAY) {
                    text = getNoonOrMidnight(resources, time);
                    // Null means neither noon nor midnight, so the numeric hour reading follows.
                    noonOrMidnight = text != null;
                }

                if (!noonOrMidnight) {
                    int hours12aware = getHours12aware(time, readMode);
                    // Exactly 1 takes the singular hour word and every other value takes the
                    // plural, e.g. 3 gives "3" plus the plural word.
                    if (hours12aware == 1) {
                         text = hours12aware + " " + resources.getString(R.string.tts_1hour);
                    } else {
                         text = hours12aware + " " + resources.getString(R.string.tts_hours);
                    }
                }
            } else if (readMode == ClockReadMode.ALTERNATIVE) {
                // With no quarter branch, 15 and 45 use the numeric forms, e.g. 6:45 passes 15 and
                // 7 to the to-format.
                if (time.getMinutes() == 30) {
                    text = resources.getString(R.string.tts_alt_past, time.getHours(), resources.getString(R.string.tts_alt_half));
                } else if (time.getMinutes() < 30) {
                    // Past-forms pass the hour first and then the minutes; the to-form instead
                    // passes the minutes first and then the next hour.
                    text = resources.getString(R.string.tts_alt_past, time.getHours(), time.getMinutes());
                } else {
                    text = resources.getString(R.string.tts_alt_to, 60 - time.getMinutes(), time.getHours() == 12 ? 1 : (time.getHours() + 1));
                }
            } else {
                // The digital reading is the hour and the minute digits joined by a space.
                text = getHours12aware(time, readMode) + " " + time.getMinutes();
            }

            // A TIMEOFDAY reading gets the phrase unless it was read as noon or midnight.
            if (!noonOrMidnight && readMode == ClockReadMode.TIMEOFDAY) {
                text += " " + DayEveningNightMorningDefImpl.getInstance(getLanguage())
                        .getTimeOfTheDay(time, true, resources);
            }
        }

        return text;
    }


}
