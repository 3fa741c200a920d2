/*
 * Speech engine for Russian and German that speaks times, hours, minutes, numbers and text by
 * chaining recorded assets. setLocale picks an inner strategy, German for "de" and Russian for any
 * other language, and each play call is forwarded to it; until a locale is set those calls do
 * nothing. German builds a sentence from a value supplier and maps it to mp3 files under
 * sounds/de/mp3. Russian assembles wav paths itself from hour, minute and alternative recordings.
 * Both play their lists through ChainPlayer on the shared MediaPlayer.
 */
package eu.fenteno.learnaclock.speech;

import android.content.Context;

import eu.fenteno.learnaclock.skins.AbstractSkin;
import eu.fenteno.learnaclock.speech.lang.DeTimeValueSupplier;
import eu.fenteno.learnaclock.speech.lang.RuTimeValueSupplier;
import eu.fenteno.learnaclock.speech.lang.TimeValueSupplier;
import eu.fenteno.learnaclock.util.DayEveningNightMorning;
import eu.fenteno.learnaclock.util.DayEveningNightMorningDefImpl;
import eu.fenteno.learnaclock.util.time.Time;
import eu.fenteno.learnaclock.util.time.TimeDiff;
import eu.fenteno.svglib.util.TextToFileName;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CustomSpeechEngine extends AbstractSpeechEngine implements eu.fenteno.learnaclock.speech.SpeechEngine {
    private static final String TAG = CustomSpeechEngine.class.getName();
	/**
	 * Fixed list of the two languages with recordings, handed out directly by
	 * getSupportedLanguages.
	 */
	private static final List<Locale> supportedLanguage = new ArrayList<Locale>(2);
    /**
     * Strategy chosen by setLocale. It stays null until then, and each forwarding method checks
     * for that.
     */
    private BaseCustomTimeSpeech currentSpeechEngine;

	static {
		supportedLanguage.add(new Locale("ru"));
		supportedLanguage.add(new Locale("de"));
	}

	@Override
	public List<Locale> getSupportedLanguages() {
		return supportedLanguage; // TODO: would be nicer to return an immutable list...
	}

	@Override
	public void setLocale(Context context, Locale selectedLocale) {
		setCurrentLocale(selectedLocale, context);
		setLocaleInternal(context, selectedLocale);
		// Any language other than "de" falls to the Russian strategy, including languages missing
		// from the supported list. selectedLocale must be non-null because getLanguage is called
		// on it.
		if(selectedLocale.getLanguage().equals("de"))
            currentSpeechEngine = new DeCustomTimeSpeech(context);
        else
            currentSpeechEngine = new RuCustomTimeSpeech(context);
    }

	@Override
	public boolean isInitialized() {
		return true;
	}

	@Override
	public boolean nextHourIf(int minutes) {
		// Before a locale is set, only minutes == 30 returns true.
		return currentSpeechEngine != null ? currentSpeechEngine.nextHourIf(minutes) : minutes == 30;
	}

    @Override
    public void playTime(Time time, AbstractSkin.ClockReadMode readMode, OnSpeechCompletionListener listener) {
        if(currentSpeechEngine != null) {
            currentSpeechEngine.playTime(time, readMode, listener);
        }
    }

    @Override
    public void playHours(int hours, OnSpeechCompletionListener listener) {
        if(currentSpeechEngine != null) {
            currentSpeechEngine.playHours(hours, listener);
        }
    }

    @Override
    public void playMinutes(int minutes, OnSpeechCompletionListener listener, AbstractSkin.ClockReadMode readMode) {
        if(currentSpeechEngine != null) {
            currentSpeechEngine.playMinutes(minutes, listener, readMode);
        }
    }

	@Override
	public void playNumber(int number, OnSpeechCompletionListener listener, TimeSpeech.TimeUnit timeUnit, AbstractSkin.ClockReadMode readMode) {
        if(currentSpeechEngine != null) {
            currentSpeechEngine.playNumber(number, listener, timeUnit, readMode);
        }
	}

    @Override
    public void playText(OnSpeechCompletionListener listener, long pause, SoundFile... text) {
        if(currentSpeechEngine != null) {
            currentSpeechEngine.playText(listener, pause, text);
        }
    }

    @Override
    public float getDelayFactor() {
        // German reports 1.4, Russian 1.1, and 1 is used before a locale is set.
        return currentSpeechEngine != null ? currentSpeechEngine.getDelayFactor() : 1f;
    }

    class DeCustomTimeSpeech extends BaseCustomTimeSupplierSpeech<DeTimeValueSupplier> {
        public DeCustomTimeSpeech(Context context) {
            super(new DeTimeValueSupplier(context));
        }

        /**
         * Builds "sounds/<lang>/mp3/<n>.mp3"; for example, 7 gives "sounds/de/mp3/7.mp3". The
         * language comes from the engine's current locale, not from the parameter.
         */
        @Override
        protected String getNumFile(String currentLanguage, int number) {
            String prefix = "sounds/" + getCurrentLanguage() + "/" + mediaExtension();
            prefix = prefix + "/" + String.valueOf(number) + "." + mediaExtension();
            return prefix;
        }

        @Override
        public float getDelayFactor() {
            return 1.4f;
        }

        @Override
        public boolean nextHourIf(int minutes) {
            // True from 30 minutes on and false below, except that 15 is true only when the
            // supplier's quarter preference is off. For example, 10 gives false and 45 gives true.
            switch(minutes) {
                case 30:
                    return true;
                case 15:
                    return !supplier.isPrefQuarternachKey();
                default:
                    return minutes < 30 ? false : true;
            }

        }
    }

	class RuCustomTimeSpeech extends BaseCustomTimeSupplierSpeech<RuTimeValueSupplier> {

        public RuCustomTimeSpeech(Context context) {
            super(new RuTimeValueSupplier(context));
        }

        @Override
        public void playTime(Time time, AbstractSkin.ClockReadMode readMode, OnSpeechCompletionListener listener) {
            List<String> files = new ArrayList<String>();
            int hours = time.getHours();
            int hoursAs12 = time.getHoursAs12();

            if(readMode == AbstractSkin.ClockReadMode.NORMAL || readMode == AbstractSkin.ClockReadMode.TIMEOFDAY || time.getMinutes() == 0) {
                DayEveningNightMorning.DAYTIME dayTimeEnum = null;
                String timeOfDay = null;
                boolean dayTime = false;
                // In TIMEOFDAY mode the period recording for the enum value is appended after the
                // time. For Noon and Midnight that recording replaces the hour and minute
                // recordings entirely.
                if(readMode == AbstractSkin.ClockReadMode.TIMEOFDAY) {
                    DayEveningNightMorning def = DayEveningNightMorningDefImpl.getInstance(getCurrentLanguage());
                    dayTimeEnum = def.getDayTime(time);
                    switch (dayTimeEnum) {
                        case Morning:
                            timeOfDay = "utro";
                            break;
                        case Afternoon:
                            timeOfDay = "den";
                            break;
                        case Evening:
                            timeOfDay = "ve4er";
                            break;
                        case Night:
                            timeOfDay = "no4";
                            break;
                        case Noon:
                            timeOfDay = "polden";
                            dayTime = true;
                            break;
                        case Midnight:
                            timeOfDay = "polnoch";
                            dayTime = true;
                            break;
                    }
                }
                if(!dayTime) {
                    // TIMEOFDAY reads the 12-hour value and NORMAL the 24-hour one. For example,
                    // 15:20 gives 03_hours in TIMEOFDAY mode and 15_hours otherwise.
                    int hourToRead = readMode == AbstractSkin.ClockReadMode.TIMEOFDAY ? hoursAs12 : hours;
                    // A TimeDiff with zero hours skips the hour recording, so a 0:20 difference
                    // reads only its minutes.
                    if(!(time instanceof TimeDiff) || hours > 0) {
                        files.add(getHoursFile(getCurrentLanguage(), hourToRead));
                    }
                    if (time.getMinutes() > 0) {
                        files.add(getMinutesFile(getCurrentLanguage(), time.getMinutes()));
                    }
                    // A positive direction puts "4erez" at the front of the list. A direction of
                    // zero or less appends "nazad" at the end.
                    if(time instanceof TimeDiff) {
                        if(((TimeDiff)time).getDirection() > 0) {
                            files.add(0, getAltFile(getCurrentLanguage(), "4erez"));
                        } else {
                            files.add(getAltFile(getCurrentLanguage(), "nazad"));
                        }
                    }
                }
                if (timeOfDay != null) {
                    files.add(getSoundsFile(getCurrentLanguage(), timeOfDay));
                }
            } else {
                // Example for 3:10 (or 15:10): "sounds/ru/10_mins.wav", then
                // "sounds/ru/alternative/4_go.wav". An hour of 12 (or 0) wraps to "1_go".
                if (time.getMinutes() < 30) {
                    files.add(getMinutesFile(getCurrentLanguage(), time.getMinutes()));
                    files.add(getAltFile(getCurrentLanguage(), (hoursAs12 == 12 ? "1" : hoursAs12 + 1) + "_go"));
                } else if (time.getMinutes() == 30) {
                    // Half hour: "polowina" and then the next hour's "_go" form; for example, 2:30
                    // gives polowina and then 3_go.
                    files.add(getAltFile(getCurrentLanguage(), "polowina"));
                    files.add(getAltFile(getCurrentLanguage(), (hoursAs12 == 12 ? "1" : (hoursAs12 + 1)) + "_go"));
                } else {
                    // Past the half hour: "bez_<60-m>" and then the next hour as a plain number;
                    // for example, 3:45 gives bez_15 and then 04_num. At hour 12 the "4as"
                    // recording takes the number's place.
                    files.add(getAltFile(getCurrentLanguage(), "bez_" + (60 - time.getMinutes())));
                    if (hoursAs12 == 12)
                        files.add(getAltFile(getCurrentLanguage(), "4as"));
                    else
                        files.add(getNumFile(getCurrentLanguage(), hoursAs12 + 1));
                }
            }
            playFiles(files, listener);
        }

        /**
         * Builds "sounds/<lang>/<word>.wav"; for example, "utro" gives "sounds/ru/utro.wav".
         */
        private String getSoundsFile(String currentLanguage, String timeOfDay) {
            String prefix = "sounds/" + currentLanguage;
            return prefix + "/" + timeOfDay + ".wav";
        }

        @Override
        public void playHours(int hours, OnSpeechCompletionListener listener) {
            List<String> l = new ArrayList<String>();
            l.add(getHoursFile(getCurrentLanguage(), hours));
            playFiles(l, listener);
        }

        @Override
        public void playMinutes(int minutes, OnSpeechCompletionListener listener, AbstractSkin.ClockReadMode readMode) {
            List<String> l = new ArrayList<String>();
            l.add(getMinutesFile(getCurrentLanguage(), minutes));
            playFiles(l, listener);
        }

        private String getHoursFile(String currentLanguage, int hours) {
            String prefix = "sounds/" + currentLanguage;
            return prefix + "/" + getAs2Pos(hours) + "_hours." + AbstractSpeechEngine.MEDIA_EXTENSION;
        }

        private String getMinutesFile(String currentLanguage, int minutes) {
            String prefix = "sounds/" + currentLanguage;
            return prefix + "/" + getAs2Pos(minutes) + "_mins." + AbstractSpeechEngine.MEDIA_EXTENSION;
        }

        @Override
        protected String getNumFile(String currentLanguage, int number) {
            String prefix = "sounds/" + currentLanguage;
            return prefix + "/" + getAs2Pos(number) + "_num." + AbstractSpeechEngine.MEDIA_EXTENSION;
        }

        private String getAltFile(String currentLanguage, String constant) {
            String prefix = "sounds/" + currentLanguage;
            return prefix + "/alternative/" + constant + "." + AbstractSpeechEngine.MEDIA_EXTENSION;
        }

        /**
         * Zero-pads to two digits: 5 becomes "05", and 12 stays "12".
         */
        private String getAs2Pos(int number) {
            return number > 9 ? String.valueOf(number) : "0" + number;
        }

        @Override
        public void playText(OnSpeechCompletionListener listener, long pause, SoundFile... text) {
            playSoundFiles(listener, pause, text);
        }

        @Override
        public boolean nextHourIf(int minutes) {
            return true;
        }

        @Override
        public float getDelayFactor() {
            return 1.1f;
        }
    }

    /**
     * Shared base for the language strategies. It plays a list of asset paths on the engine's
     * MediaPlayer and plays a number as the single file that getNumFile names.
     */
    abstract class BaseCustomTimeSpeech implements TimeSpeech {

        /**
         * Each call creates a new ChainPlayer with no pause between files. All of them share the
         * engine's one MediaPlayer, so starting a new sequence resets that player and replaces the
         * earlier sequence's completion callback.
         */
        protected void playFiles(List<String> files, OnSpeechCompletionListener listener) {
            ChainPlayer cp = new ChainPlayer(files, assetManager, mediaPlayer);
            cp.setOnCompletionListener(listener);
            cp.play();
        }

        public void playText(OnSpeechCompletionListener listener, long pause, SoundFile... text) {
            playSoundFiles(listener, pause, text);
        }

        @Override
        public void playNumber(int number, OnSpeechCompletionListener listener, TimeUnit timeUnit, AbstractSkin.ClockReadMode readMode) {
            List<String> files = new ArrayList<String>();
            files.add(getNumFile(getCurrentLanguage(), number));
            playFiles(files, listener);
        }

        protected abstract String getNumFile(String currentLanguage, int number);
    }

    /**
     * Adds a language supplier that turns times and numbers into text.
     * TextToFileName.toSingleTokens then splits that text into mp3 paths under sounds/<lang>/mp3/.
     */
    abstract class BaseCustomTimeSupplierSpeech<T extends TimeValueSupplier> extends BaseCustomTimeSpeech {
        protected T supplier;
        public BaseCustomTimeSupplierSpeech(T supplier) {
            this.supplier = supplier;
        }

        @Override
        public void playTime(Time time, AbstractSkin.ClockReadMode readMode, OnSpeechCompletionListener listener) {
            // resources is the locale-bound Resources built by setLocaleInternal, so the
            // supplier's wording follows the selected language.
            String s = supplier.getTimeValue(time, readMode, resources);
            String prefix = "sounds/" + getCurrentLanguage() + "/" + mediaExtension() + "/";
            List<String> files = TextToFileName.toSingleTokens(prefix, s, "." + mediaExtension());
            playFiles(files, listener);
        }

        @Override
        public void playHours(int hours, OnSpeechCompletionListener listener) {
            String s = supplier.getHoursString(resources, hours);
            String prefix = "sounds/" + getCurrentLanguage() + "/" + mediaExtension() + "/";
            List<String> l = TextToFileName.toSingleTokens(prefix, s, "." + mediaExtension());
            playFiles(l, listener);
        }

        /**
         * Overload that takes the unit, so playNumber can pass MINUTES_SHORT through; the
         * three-argument form always uses MINUTES.
         */
        public void playMinutes(int minutes, OnSpeechCompletionListener listener, AbstractSkin.ClockReadMode readMode, TimeUnit timeUnit) {
            String s = supplier.getMinutesString(resources, minutes, readMode, timeUnit);
            String prefix = "sounds/" + getCurrentLanguage() + "/" + mediaExtension() + "/";
            List<String> l = TextToFileName.toSingleTokens(prefix, s, "." + mediaExtension());
            playFiles(l, listener);
        }

        @Override
        public void playMinutes(int minutes, OnSpeechCompletionListener listener, AbstractSkin.ClockReadMode readMode) {
            playMinutes(minutes, listener, readMode, TimeUnit.MINUTES);
        }

        @Override
        public void playText(OnSpeechCompletionListener listener, long pause, SoundFile... text) {
            List<String> files = new ArrayList<String>();
            String prefix = "sounds/" + getCurrentLanguage() + "/" + mediaExtension() + "/";
            // Entries backed by a string resource are spoken from that text, split into per-word
            // recordings. Other entries use their own file path.
            for(SoundFile t : text) {
                if(t.isResource()) {
                    files.addAll(TextToFileName.toSingleTokens(prefix, t.getAsStringResource(resources), "." + mediaExtension()));
                } else {
                    files.add(t.getFilepath(getCurrentLanguage()));
                }
            }
            playFiles(files, listener);
        }

        @Override
        public void playNumber(int number, OnSpeechCompletionListener listener, TimeUnit timeUnit, AbstractSkin.ClockReadMode readMode) {
            // Minute numbers that the supplier treats as quarter cases use the minutes wording
            // instead of a bare number file. All other numbers, and all non-minute units, play
            // getNumFile's single recording.
            if((timeUnit == TimeUnit.MINUTES || timeUnit == TimeUnit.MINUTES_SHORT) && supplier.isQuarterCase(number, readMode)) {
                playMinutes(number, listener, readMode, timeUnit);
            } else {
                super.playNumber(number, listener, timeUnit, readMode);
            }
        }

        /**
         * "mp3" serves as both the folder name and the extension, so paths look like
         * "sounds/de/mp3/<word>.mp3".
         */
        protected String mediaExtension() {
            return AbstractSpeechEngine.MEDIA_EXTENSION_MP3;
        }
    }
}
