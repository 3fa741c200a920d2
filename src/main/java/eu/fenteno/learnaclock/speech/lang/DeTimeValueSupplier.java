/*
 * Builds the German spoken text for hours, minutes, durations and clock times. getTimeValue takes
 * two paths: TimeDiff values become signed durations built from hour and minute phrases, while
 * plain times are told as full hours plus minutes. ALTERNATIVE mode uses the colloquial past, to,
 * half and quarter style, and TIMEOFDAY mode adds a time-of-day phrase. Two quarter preferences
 * choose between quarter forms based on the current or the next hour; they are read once when the
 * supplier is built, so later preference changes take effect only with a new instance. Pieces are
 * joined with '|' markers that the engine passes through TextToFileName.toResourceString before
 * speaking.
 */
package eu.fenteno.learnaclock.speech.lang;

import android.content.Context;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import eu.fenteno.learnaclock.base.R;
import eu.fenteno.learnaclock.skins.AbstractSkin;
import eu.fenteno.learnaclock.speech.TimeSpeech;
import eu.fenteno.learnaclock.util.DayEveningNightMorning;
import eu.fenteno.learnaclock.util.DayEveningNightMorningDefImpl;
import eu.fenteno.learnaclock.util.time.Time;
import eu.fenteno.learnaclock.util.time.TimeDiff;

public class DeTimeValueSupplier extends BaseTimeValueSupplier {

    /**
     * True means 15 minutes is told as a quarter past the current hour; false selects the quarter
     * form that names the next hour.
     */
    private boolean prefQuarternachKey;
    /**
     * True means 45 minutes is told as a quarter to the next hour; false selects the three-quarter
     * form, both in getTimeValue and in getQuarterString.
     */
    private boolean prefQuartervorKey;

    /**
     * Constructs {@link DeTimeValueSupplier} using the given context for later
     * preferences lookup.
     * @param context
     */
    public DeTimeValueSupplier(Context context) {
        super(context);

        // Both preferences default to true when unset.
        prefQuarternachKey = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("pref_quarternach_key", true);

        prefQuartervorKey = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("pref_quartervor_key", true);
    }

    /**
     * Constructs {@link DeTimeValueSupplier} using the given booleans.
     * @param prefQuarternachKey whether "quarter past" is used for 15 minutes
     * @param prefQuartervorKey whether "quarter to" is used for 45 minutes
     */
    public DeTimeValueSupplier(Context context, boolean prefQuarternachKey, boolean prefQuartervorKey) {
        super(context);

        // This constructor skips the preference lookup; the context is still kept because
        // isQuarterCase reads its preference on every call.
        this.prefQuarternachKey = prefQuarternachKey;
        this.prefQuartervorKey = prefQuartervorKey;
    }

    @Override
    protected String getLanguage() {
        // Selects the German DayEveningNightMorning instance used for noon/midnight and
        // time-of-day phrases.
        return "de";
    }

    @Override
    public String getTimeValue(Time time, AbstractSkin.ClockReadMode readMode, Resources resources) {
        String text = null;
        // For durations, the value 1 uses the tts_add_de_einer word plus the singular unit instead
        // of a digit. Example: 1 h 1 min gives einer and hour, the und word, then einer and
        // minute; 2 h 5 min gives getHoursString(2), und, getMinutesString(5).
        if (time instanceof TimeDiff) {
            if (time.getMinutes() == 0) {
                if (time.getHours() == 1) {
                    text = resources.getString(R.string.tts_add_de_einer) + "| "
                            + resources.getString(R.string.tts_1hour);
                } else {
                    text = getHoursString(resources, time.getHours());
                }
            } else {
                if (time.getHours() == 0) {
                    if (time.getMinutes() == 1) {
                        text = resources.getString(R.string.tts_add_de_einer) + "| "
                                + resources.getString(R.string.tts_1minute);
                    } else {
                        text = getMinutesString(resources, time.getMinutes(), readMode);
                    }
                } else {
                    text = ((time.getHours() == 1)
                            ? (resources.getString(R.string.tts_add_de_einer) + "| " + resources
                                    .getString(R.string.tts_1hour))
                            : getHoursString(resources, time.getHours()))
                            + " |"
                            + resources.getString(R.string.tts_time_und)
                            + " |"
                            + (time.getMinutes() == 1 ? (resources
                                    .getString(R.string.tts_add_de_einer)
                                    + "| " + resources.getString(R.string.tts_1minute))
                                    : getMinutesString(resources, time.getMinutes(), readMode));
                }
            }
            // Every duration gets a sign word, and a direction of zero or less counts as minus.
            if (((TimeDiff) time).getDirection() > 0) {
                text = resources.getString(R.string.tts_add_plus) + " |" + text;
            } else {
                text = resources.getString(R.string.tts_add_minus) + " |" + text;
            }
        } else {
            // clock mode
            boolean isNoonMidnight = false;
            // Noon or midnight is checked only on the full hour in TIMEOFDAY mode; if found, that
            // phrase is the whole text and the time-of-day suffix below is skipped.
            if (time.getMinutes() == 0 && readMode == AbstractSkin.ClockReadMode.TIMEOFDAY) {
                text = getNoonOrMidnight(resources, time);
                isNoonMidnight = text != null;
            }
            if (!isNoonMidnight) {
                // The default text is the hour plus the o'clock word, with the hour on the 12-hour
                // scale in TIMEOFDAY mode; the minute branches below replace or extend it.
                text = getDeHoursString(resources, getHours12aware(time, readMode)) + " "
                + resources.getString(R.string.tts_oclock);
                if (time.getMinutes() > 0) {
                    if (readMode == AbstractSkin.ClockReadMode.ALTERNATIVE) {
                        boolean quarter = isQuarterCase(time.getMinutes(), readMode);
                        // Half past always names the next hour, whatever the quarter preferences,
                        // and hour 12 wraps to 1. Example: 3:30 passes 4 to tts_alt_half.
                        if (time.getMinutes() == 30) {
                            text = resources.getString(R.string.tts_alt_half,
                                    einEins(time.getHours() == 12 ? 1 : time.getHours() + 1));
                        } else if (time.getMinutes() == 15 && quarter) {
                            // Reached only when isQuarterCase holds; otherwise 15 falls through to
                            // the plain past form below, so 3:15 gives (15, 3).
                            if (prefQuarternachKey) {
                                text = resources.getString(R.string.tts_alt_past,
                                        resources.getString(R.string.tts_alt_quarter),
                                        einEins(time.getHours()));
                            } else {
                                text = resources.getString(R.string.tts_alt_quarter_ost,
                                        einEins(time.getHours() == 12 ? 1 : time.getHours() + 1));
                            }

                        } else if (time.getMinutes() == 45 && quarter) {
                            // Example: 3:45 with the preference on gives the to form with the
                            // quarter word and 4; with it off, the three-quarter form with 4.
                            if (prefQuartervorKey) {
                                text = resources.getString(R.string.tts_alt_to,
                                        resources.getString(R.string.tts_alt_quarter),

                                        einEins(time.getHours() == 12 ? 1 : time.getHours() + 1));
                            } else {
                                text = resources.getString(R.string.tts_alt_3quarter_ost,
                                        einEins(time.getHours() == 12 ? 1 : time.getHours() + 1));
                            }
                        } else if (time.getMinutes() < 30) {
                            // Other minutes are counted past the current hour below 30 and to the
                            // next hour above 30. Example: 3:20 gives (20, 3), and 3:40 gives (60
                            // - 40 = 20, 4).
                            text = resources.getString(R.string.tts_alt_past, time.getMinutes(),
                                    einEins(time.getHours()));
                        } else {
                            text = resources.getString(R.string.tts_alt_to, 60 - time.getMinutes(),
                                    einEins(time.getHours() == 12 ? 1 : time.getHours() + 1));
                        }
                    } else {
                        // Outside ALTERNATIVE mode, minutes are appended as digits after und, with
                        // a singular or plural unit; for example 3:01 ends with und 1 and the
                        // singular minute word.
                        text += " |" + resources.getString(R.string.tts_time_und) + " "
                                + time.getMinutes();
                        text += " "
                                + ((time.getMinutes() == 1) ? resources
                                        .getString(R.string.tts_1minute) : resources
                                        .getString(R.string.tts_minutes));

                        if (time instanceof TimeDiff) {
                            if (((TimeDiff) time).getDirection() > 0) {
                                text = resources.getString(R.string.tts_add_plus) + " " + text;
                            } else {
                                text = resources.getString(R.string.tts_add_minus) + " " + text;
                            }
                        }
                    }
                }
            }
            // TIMEOFDAY appends the period of the day, passing true here, unlike the false used
            // for the noon/midnight phrase.
            if (!isNoonMidnight && readMode == AbstractSkin.ClockReadMode.TIMEOFDAY) {
                DayEveningNightMorning denm =
                        DayEveningNightMorningDefImpl.getInstance(getLanguage());
                String addString = denm.getTimeOfTheDay(time, true, resources);
                text += " |" + addString;
            }
        }
        return text;
    }

    private String getDeHoursString(Resources resources, int hours) {
        // One becomes the tts_de_ein resource followed by a '|' marker; other hours stay digits.
        return (hours == 1) ? resources.getString(R.string.tts_de_ein) + "|" : String.valueOf(hours);
    }

    @Override
    protected String getQuarterString(Resources resources, int minutes, TimeSpeech.TimeUnit timeUnit) {
        // Only 45 with the quarter-to preference off changes here, to the three-quarter word: the
        // long form for MINUTES, the short form otherwise. 15, 30 and 45 with the preference on
        // use the base forms.
        if (minutes == 45 && !prefQuartervorKey) {
            return (timeUnit == TimeSpeech.TimeUnit.MINUTES) ? resources
                    .getString(R.string.tts_3quarters_full_de) : resources
                    .getString(R.string.tts_3quarters_de);
        } else {
            return super.getQuarterString(resources, minutes, timeUnit);
        }
    }

    private String einEins(int hours) {
        if (hours == 1) {
            // One becomes the word eins with a leading '|' marker instead of the digit; other
            // hours stay digits.
            return "|eins";
        } else {
            return String.valueOf(hours);
        }
    }

    /**
     * Returns whether the preference "quarter past" is true.
     * @return  whether the preference "quarter past" is true
     */
    public boolean isPrefQuarternachKey() {
        // Read by DeTimeSpeech.nextHourIf to decide whether 15 minutes refers to the next hour.
        return prefQuarternachKey;
    }

    /**
     * Returns whether the preference "quarter to" is true.
     * @return  whether the preference "quarter to" is true
     */
    public boolean isPrefQuartervorKey() {
        return prefQuartervorKey;
    }
}
