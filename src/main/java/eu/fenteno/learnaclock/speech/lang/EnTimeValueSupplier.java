/*
 * Builds the English spoken text for either a time difference or a clock time from string
 * resources. A TimeDiff is read as its hours and/or minutes, with the plus word before the text or
 * the minus word after it. A plain time is read in one of three ways: as an o'clock reading, as
 * past/to phrases in ALTERNATIVE mode, or as the hour followed by the minutes. In TIMEOFDAY mode a
 * time-of-day phrase is appended, unless the time was read as noon or midnight.
 */
package eu.fenteno.learnaclock.speech.lang;

import android.content.Context;
import android.content.res.Resources;

import eu.fenteno.learnaclock.base.R;
import eu.fenteno.learnaclock.skins.AbstractSkin.ClockReadMode;
import eu.fenteno.learnaclock.util.DayEveningNightMorningDefImpl;
import eu.fenteno.learnaclock.util.time.Time;
import eu.fenteno.learnaclock.util.time.TimeDiff;

public class EnTimeValueSupplier extends BaseTimeValueSupplier {

    public EnTimeValueSupplier(Context context) {
        super(context);
    }

    @Override
    protected String getLanguage() {
        return "en";
    }

    @Override
    public String getTimeValue(Time time, ClockReadMode readMode, Resources resources) {
        String text = null;

        if (time instanceof TimeDiff) {
            // Zero minutes reads hours only, and zero hours reads minutes only; otherwise both
            // parts are joined by a single space.
            if (time.getMinutes() == 0) {
                text = getHoursString(resources, time.getHours());
            }
            else if (time.getHours() == 0) {
                text = getMinutesString(resources, time.getMinutes(), readMode);
            } else {
                text = getHoursString(resources, time.getHours())
                        + " "
                        + getMinutesString(resources, time.getMinutes(), readMode);
            }

            // A direction above zero puts the plus word in front; zero or a negative direction
            // appends the minus word at the end instead.
            if (((TimeDiff) time).getDirection() > 0) {
                text = resources.getString(R.string.tts_add_plus) + " " + text;
            } else {
                text = text + " " + resources.getString(R.string.tts_add_minus);
            }
        } else {
            // This flag keeps the time-of-day phrase from being appended after a noon or midnight
            // word.
            boolean noonOrMidnight = false;
            if (time.getMinutes() == 0) {
                if (readMode == ClockReadMode.TIMEOFDAY) {
                    text = getNoonOrMidnight(resources, time);
                    // A null result means the hour is neither noon nor midnight, so the o'clock
                    // reading below is used.
                    noonOrMidnight = text != null;
                }

                if (!noonOrMidnight) {
                    text = getHours12aware(time, readMode) + " " + resources.getString(R.string.tts_oclock);
                }
            }
            else if (readMode == ClockReadMode.ALTERNATIVE) {
                boolean isQuarterCase = isQuarterCase(time.getMinutes(), readMode);
                // Half is checked first. Minutes of 15 and 45 get the quarter word only when
                // isQuarterCase agrees; otherwise they fall through to the numeric past/to forms.
                if (time.getMinutes() == 30) {
                    text = resources.getString(R.string.tts_alt_half, time.getHours());
                }
                else if (time.getMinutes() == 15 && isQuarterCase) {
                    text = resources.getString(R.string.tts_alt_past, resources.getString(R.string.tts_alt_quarter), time.getHours());
                }
                else if (time.getMinutes() == 45 && isQuarterCase) {
                    // To-phrases name the following hour, with 12 wrapping to 1, so 12:45 passes
                    // hour 1.
                    text = resources.getString(R.string.tts_alt_to, resources.getString(R.string.tts_alt_quarter), time.getHours() == 12 ? 1 : time.getHours() + 1);
                }
                else if (time.getMinutes() < 30) {
                    text = resources.getString(R.string.tts_alt_past, time.getMinutes(), time.getHours());
                }
                else {
                    // Minutes above 30 are counted down to the next hour, e.g. 7:40 passes 20 and
                    // 8.
                    text = resources.getString(R.string.tts_alt_to, 60 - time.getMinutes(), time.getHours() == 12 ? 1 : (time.getHours() + 1));
                }
            } else {
                // The hour and the raw minute number are joined by a space, with no filler word
                // for minutes below ten.
                text = getHours12aware(time, readMode) + " " + time.getMinutes();
            }

            // Every TIMEOFDAY reading gets the phrase except one already replaced by noon or
            // midnight.
            if (!noonOrMidnight && readMode == ClockReadMode.TIMEOFDAY) {
                text += " " + DayEveningNightMorningDefImpl.getInstance(getLanguage())
                        .getTimeOfTheDay(time, true, resources);
            }
        }

        return text;
    }


}
