/*
 * Builds the Spanish spoken text for a time difference or a clock time from string resources. The
 * branches match the English reading, with three differences: numbers are turned into words
 * through a per-number resource lookup, hours and minutes are joined by the tts_time_und word, and
 * both the plus and minus words go in front. In ALTERNATIVE mode the hour argument comes first in
 * each format string, followed by the half word, the quarter word or the minute count.
 */
package eu.fenteno.learnaclock.speech.lang;

import android.content.Context;
import android.content.res.Resources;

import eu.fenteno.learnaclock.base.R;
import eu.fenteno.learnaclock.skins.AbstractSkin.ClockReadMode;
import eu.fenteno.learnaclock.util.DayEveningNightMorningDefImpl;
import eu.fenteno.learnaclock.util.time.Time;
import eu.fenteno.learnaclock.util.time.TimeDiff;

public class EsTimeValueSupplier extends BaseTimeValueSupplier {

    public EsTimeValueSupplier(Context context) {
        super(context);
    }

    @Override
    protected String getLanguage() {
        return "es";
    }

    @Override
    public String getTimeValue(Time time, ClockReadMode readMode, Resources resources) {

        String text = null;
        if (time instanceof TimeDiff) {
            // Zero minutes reads hours only and zero hours reads minutes only; otherwise the two
            // are joined with the connecting word between them.
            if (time.getMinutes() == 0) {
                text = getHoursString(resources, time.getHours());
            }
            else if (time.getHours() == 0) {
                text = getMinutesString(resources, time.getMinutes(), readMode);
            } else {
                text = getHoursString(resources, time.getHours())
                        + " " + resources.getString(R.string.tts_time_und) + " "
                        + getMinutesString(resources, time.getMinutes(), readMode);
            }
            // Both directions prefix their word, so the minus word also comes before the amount.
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
                    // Null means the hour is not noon or midnight, so the o'clock form is used
                    // instead.
                    noonOrMidnight = text != null;
                }

                if (!noonOrMidnight) {
                    // The hour number is spoken through getNumberAsString, so it comes from a tts_
                    // resource when one exists.
                    text = getNumberAsString(resources, getHours12aware(time, readMode)) + " " + resources.getString(R.string.tts_oclock);
                }
            }
            else if (readMode == ClockReadMode.ALTERNATIVE) {
                boolean isQuarterCase = isQuarterCase(time.getMinutes(), readMode);
                // The format gets the hour text first and the half word second.
                if (time.getMinutes() == 30) {
                    text = resources.getString(R.string.tts_alt_past, getNumberAsString(resources, time.getHours()), resources.getString(R.string.tts_alt_half));
                }
                else if (time.getMinutes() == 15 && isQuarterCase) {
                    text = resources.getString(R.string.tts_alt_past, getNumberAsString(resources, time.getHours()), resources.getString(R.string.tts_alt_quarter));
                }
                else if (time.getMinutes() == 45 && isQuarterCase) {
                    // The next hour is passed first, with 12 wrapping to 1, and then the quarter
                    // word.
                    text = resources.getString(R.string.tts_alt_to,
                            time.getHours() == 12 ? getNumberAsString(resources, 1) : getNumberAsString(resources, (time.getHours() + 1)),
                            resources.getString(R.string.tts_alt_quarter));
                }
                else if (time.getMinutes() < 30) {
                    text = resources.getString(R.string.tts_alt_past, getNumberAsString(resources, time.getHours()), getNumberAsString(resources, time.getMinutes()));
                }
                else {
                    // Minutes above 30 count down to the next hour, e.g. 3:50 passes the text for
                    // 4 and then for 10.
                    text = resources.getString(R.string.tts_alt_to,
                            time.getHours() == 12 ? getNumberAsString(resources, 1) : getNumberAsString(resources, (time.getHours() + 1)),
                            getNumberAsString(resources, (60 - time.getMinutes())));
                }
            } else {
                // The digital reading joins the hour and minute number words with the connecting
                // word.
                text = getNumberAsString(resources, getHours12aware(time, readMode)) + " " + resources.getString(R.string.tts_time_und) + " " + getNumberAsString(resources, time.getMinutes());
            }
            // The time-of-day phrase is skipped only when the text is a noon or midnight word.
            if (!noonOrMidnight && readMode == ClockReadMode.TIMEOFDAY) {
                text += " " + DayEveningNightMorningDefImpl.getInstance(getLanguage())
                        .getTimeOfTheDay(time, true, resources);
            }
        }
        return text;
    }


    /**
     * Looks up a "tts_&lt;number&gt;" string resource and falls back to the base conversion if none exists.
     */
    protected String getNumberAsString(Resources resources, int number) {
        // The package name is taken from tts_0, so the lookup searches the package that owns these
        // strings; e.g. 7 looks up "tts_7". getIdentifier returns 0 when no such resource exists.
        int resourceString = resources.getIdentifier("tts_" + number, "string", resources.getResourcePackageName(R.string.tts_0));
        // A zero identifier falls back to the inherited numeric conversion, so numbers without
        // their own resource still produce text.
        return resourceString == 0 ? super.getNumberAsString(number) : resources.getString(resourceString);
    }

}
