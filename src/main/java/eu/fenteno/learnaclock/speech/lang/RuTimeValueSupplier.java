package eu.fenteno.learnaclock.speech.lang;

import android.content.Context;
import android.content.res.Resources;

import eu.fenteno.learnaclock.base.R;
import eu.fenteno.learnaclock.skins.AbstractSkin.ClockReadMode;
import eu.fenteno.learnaclock.util.time.Time;

/**
 * Time conversion with from int value to TTS-aware string value for Russian language. Uses Russian
 * resource strings.
 */
public class RuTimeValueSupplier extends BaseTimeValueSupplier {

    public RuTimeValueSupplier(Context context) {
        super(context);
    }

    @Override
    protected String getLanguage() {
        return "ru";
    }

    @Override
    public String getTimeValue(Time time, ClockReadMode readMode, Resources resources) {
        // The read mode is ignored and no TimeDiff direction is spoken; every time is read as
        // hours, then minutes.
        String text = time.getHours() + " ";
        // The unit word depends on the last digit of the number; 10 to 19 take the plural
        int hours = time.getHours() / 10 == 1 ? 0 : time.getHours() % 10;
        if (hours == 1) {
            text += resources.getString(R.string.tts_1hour);
        } else if (hours >= 2 && hours <= 4) {
            text += resources.getString(R.string.tts_ru_x234hour);
        } else {
            text += resources.getString(R.string.tts_hours);
        }
        // Zero minutes are left out entirely.
        if (time.getMinutes() > 0) {
            text += " " + time.getMinutes() + " ";
            // The same last-digit rule picks the minute word, e.g. 23 ends in 3 and takes the form
            // for 2 to 4, while 13 takes the plural.
            int mins = time.getMinutes() / 10 == 1 ? 0 : time.getMinutes() % 10;
            if (mins == 1) {
                text += resources.getString(R.string.tts_1minute);
            } else if (mins >= 2 && mins <= 4) {
                text += resources.getString(R.string.tts_ru_x234minute);
            } else {
                text += resources.getString(R.string.tts_minutes);
            }
        }
        return text;
    }
}
