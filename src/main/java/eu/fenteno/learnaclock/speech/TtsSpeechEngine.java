/*
 * Speaks clock times, hours, minutes, numbers and text through Android's TextToSpeech engine.
 * initTTSEngine must run first: its asynchronous init callback marks the engine ready, filters
 * clockSupportedLocales down to the languages the engine can speak, and registers this object for
 * utterance-completion callbacks. setLocale then picks a language and, through setCurrentLocale, a
 * locale-specific inner TimeSpeech whose TimeValueSupplier builds the spoken text. The play
 * methods delegate to that TimeSpeech and do nothing unless the engine is initialized and a
 * current language is set. Completion listeners are stored in completionListeners under a random
 * utterance id, then fired and removed when the engine reports that id finished.
 */
package eu.fenteno.learnaclock.speech;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import eu.fenteno.learnaclock.skins.AbstractSkin;
import eu.fenteno.learnaclock.speech.lang.DeTimeValueSupplier;
import eu.fenteno.learnaclock.speech.lang.EnTimeValueSupplier;
import eu.fenteno.learnaclock.speech.lang.EsTimeValueSupplier;
import eu.fenteno.learnaclock.speech.lang.PtTimeValueSupplier;
import eu.fenteno.learnaclock.speech.lang.RuTimeValueSupplier;
import eu.fenteno.learnaclock.speech.lang.TimeValueSupplier;
import eu.fenteno.learnaclock.util.time.Time;
import eu.fenteno.svglib.util.TextToFileName;

import java.nio.channels.IllegalSelectorException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Class which implements {@link SpeechEngine} and provides the logic for playing the time using the
 * built-in {@link TextToSpeech} engine.
 * It provides specialised {@link TextToSpeech} playTime methods for all supported locales,
 * see {@link eu.fenteno.learnaclock.speech.SpeechEngine#getSupportedLanguages()} for all languages.
 */
public class TtsSpeechEngine extends AbstractSpeechEngine implements SpeechEngine,
        TextToSpeech.OnUtteranceCompletedListener {

    private static final String TAG = TtsSpeechEngine.class.getSimpleName();

    /**
     * Fallback used by setLocale when the requested locale is not among supportedLanguages; it is
     * applied only if the engine reported it as available.
     */
    private static final Locale DEFAULT_LOCALE = Locale.ENGLISH;

    /**
     * Locales for which the special clock speech is supported. All others (from the system) will
     * be tolerated but ignored.
     */
    public static final Locale[] clockSupportedLocales = new Locale[] { DEFAULT_LOCALE,
            Locale.GERMAN, new Locale("es", "es"), new Locale("pt", "pt") };

    /**
     * Created in initTTSEngine and shut down in release; every speak call in this class goes
     * through it.
     */
    private TextToSpeech tts;

    /**
     * Becomes true only in the successful branch of the init callback, so it can still be false
     * for a while after initTTSEngine returns.
     */
    private boolean ttsInitialized;

    /**
     * Language-specific speech strategy, replaced on every setCurrentLocale call; it is null until
     * a locale has been set, which is why nextHourIf and getDelayFactor check it.
     */
    private TimeSpeech currentTimeSpeech;

    /**
     * Filled by the init callback with those clockSupportedLocales the engine can speak;
     * getSupportedLanguages hands out this list itself, so callers see it grow once init finishes.
     */
    private List<Locale> supportedLanguages = new ArrayList<Locale>();

    // Utterances complete on the engine's thread while new speech adds listeners here.
    private Map<String, OnSpeechCompletionListener> completionListeners =
            new ConcurrentHashMap<String, OnSpeechCompletionListener>();

    @Override
    public List<Locale> getSupportedLanguages() {
        return supportedLanguages;
    }

    @Override
    public void setLocale(Context context, Locale selectedLocale) {
        // setLocale depends on supportedLanguages, which is empty before the init callback
        // succeeds, so an early call throws an unchecked exception instead of silently choosing
        // nothing.
        if (!ttsInitialized)
            throw new IllegalSelectorException();

        // Matching uses Locale.equals, so language, country and variant must all agree; for
        // example new Locale("es") does not match the supported new Locale("es", "es").
        for (Locale loc : supportedLanguages) {
            if (loc.equals(selectedLocale)) {
                setCurrentLocale(selectedLocale, context);
            }
        }
        // English is chosen as fallback only when no locale is current yet and the engine offered
        // English; if a locale was set earlier and the new one is unsupported, the earlier one
        // stays.
        if (getCurrentLocale() == null && supportedLanguages.contains(DEFAULT_LOCALE))
            setCurrentLocale(DEFAULT_LOCALE, context);
        if (getCurrentLocale() != null) {
            // The engine's voice language is switched first, and setLocaleInternal then receives
            // the originally requested locale, not the one finally chosen.
            tts.setLanguage(getCurrentLocale());

            setLocaleInternal(context, selectedLocale);
        }
    }

    public void initTTSEngine(Context context, final OnSpeechEngineInitListener initListener) {
        super.init(context);

        // The engine binds asynchronously and onInit is called later, so nothing here may assume
        // tts is ready when this method returns.
        tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                boolean initSucceeded = status != TextToSpeech.ERROR;
                // The null check covers onInit arriving before the tts field has been assigned;
                // both failure cases are reported through the same callback.
                if (!initSucceeded || tts == null) {
                    initListener.onInitFailed();
                } else {
                    ttsInitialized = true;
                    for (Locale locale : clockSupportedLocales) {
                        int languageAvailable = tts.isLanguageAvailable(locale);
                        // isLanguageAvailable returns non-negative codes when the language (with
                        // or without country/variant) is available and negative codes for missing
                        // data or unsupported languages.
                        if (languageAvailable >= 0)
                            supportedLanguages.add(locale);
                    }
                    // The completion listener is registered before onInitSucceeded, so callers may
                    // start speaking from inside that callback and still receive completion
                    // events.
                    tts.setOnUtteranceCompletedListener(TtsSpeechEngine.this);
                    initListener.onInitSucceeded();
                }
            }
        });
    }

    @Override
    public void playTime(Time time, AbstractSkin.ClockReadMode readMode, OnSpeechCompletionListener listener) {
        // If the engine or the language is not ready, the request is dropped without calling the
        // listener.
        if (ttsInitialized && getCurrentLanguage() != null)
            currentTimeSpeech.playTime(time, readMode, listener);
    }

    @Override
    public void playHours(int hour, OnSpeechCompletionListener listener) {
        if (ttsInitialized && getCurrentLanguage() != null)
            currentTimeSpeech.playHours(hour, listener);
    }

    @Override
    public void playMinutes(int min, OnSpeechCompletionListener listener, AbstractSkin.ClockReadMode readMode) {
        if (ttsInitialized && getCurrentLanguage() != null)
            currentTimeSpeech.playMinutes(min, listener, readMode);
    }

    @Override
    public void playNumber(int number, OnSpeechCompletionListener listener, TimeSpeech.TimeUnit timeUnit,
            AbstractSkin.ClockReadMode readMode) {
        if (ttsInitialized && getCurrentLanguage() != null)
            currentTimeSpeech.playNumber(number, listener, timeUnit, readMode);
    }

    @Override
    public void release() {
        super.release();

        if (tts != null) {
            tts.shutdown();
        }
    }

    @Override
    public void playText(OnSpeechCompletionListener listener, long delay, SoundFile... text) {
        // Unlike the empty-array case below, this early return never calls the listener.
        if (getCurrentLanguage() == null)
            return;
        // An empty array counts as finished at once, so the listener is called synchronously.
        if (text.length == 0) {
            if (listener != null)
                listener.onCompletion();
            return;
        }

        // The array is split into runs of the same kind: text[0] decides the kind, the loop counts
        // how many following entries share it, and the rest is handled by the recursive call at
        // the end. Example: [res, res, file, res] speaks two strings, plays one file, then
        // recurses on the last string.
        boolean resourceNotFilename = text[0].isResource();
        int stringFilesDistance = 1;

        // detect next file of diff. type
        for (int i = 1; i < text.length; i++) {
            if (resourceNotFilename && text[i].isResource()) {
                stringFilesDistance++;
            } else if (!resourceNotFilename && !text[i].isResource()) {
                stringFilesDistance++;
            } else {
                break;
            }
        }
        if (resourceNotFilename) {
            for (int i = 0; i < stringFilesDistance; i++) {
                String textStr;
                // A resource id of -1 means the entry carries its own text instead of a string
                // resource.
                if (text[i].getResourceId() != -1)
                    textStr = resources.getString(text[i].getResourceId());
                else
                    textStr = text[i].getStringValue();
                // QUEUE_ADD keeps earlier utterances playing in order. The listener goes only on
                // the utterance at the last index of the whole array, so it is attached only when
                // this run reaches the end; otherwise the recursive call passes it on.
                tts.speak(String.valueOf(textStr), TextToSpeech.QUEUE_ADD,
                        (i == text.length - 1) ? addOnCompletion(listener) : null);
            }
        } else {
            // The same rule applies to files: playSoundFiles gets the listener only if this run
            // covers the whole array, and it receives the delay that the text branch does not use.
            playSoundFiles(stringFilesDistance == text.length ? listener : null, delay, Arrays
                    .copyOf(text, stringFilesDistance));
        }
        // Each call consumes one run, so the recursion depth equals the number of kind changes
        // plus one.
        if (stringFilesDistance < text.length)
            playText(listener, delay, Arrays.copyOfRange(text, stringFilesDistance, text.length));
    }

    @Override
    public void onUtteranceCompleted(String utteranceId) {
        // Runs on the engine's thread. Lookup followed by removal makes each listener fire once
        // per utterance id, and ids spoken with null params have no entry and are ignored.
        OnSpeechCompletionListener listener = completionListeners.get(utteranceId);
        if (listener != null) {
            listener.onCompletion();
            completionListeners.remove(utteranceId);
        }
    }

    /**
     * Adds the given {@link OnSpeechCompletionListener} to the {@link TextToSpeech} utterance identification map
     * {@link #completionListeners} via a {@link UUID} string.
     * @param listener
     * @return null, if listener is null, an map object containing the UUID as "utteranceId".
     */
    private HashMap<String, String> addOnCompletion(OnSpeechCompletionListener listener) {
        HashMap<String, String> params = null;
        if (listener != null) {
            // A random UUID gives every utterance its own key, so listeners of overlapping
            // utterances do not overwrite each other.
            UUID uuid = UUID.randomUUID();
            params = new HashMap<String, String>(1);
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, uuid.toString());
            // The listener is stored before the params reach speak, so a completion callback
            // cannot arrive before its entry exists.
            completionListeners.put(uuid.toString(), listener);
        }
        return params;
    }

    @Override
    public void setCurrentLocale(Locale currentLocale, Context context) {
        super.setCurrentLocale(currentLocale, context);
        // Only the language code is compared, so any country variant such as es-ES or es-MX gets
        // that language's speech; every language not listed here ends in EnTimeSpeech.
        if (currentLocale.getLanguage().equals(Locale.GERMAN.getLanguage())) {
            currentTimeSpeech = new DeTimeSpeech(context);
        } else if (currentLocale.getLanguage().equals("ru")) {
            currentTimeSpeech = new RuTimeSpeech(context);
        } else if (currentLocale.getLanguage().equals("es")) {
            currentTimeSpeech = new EsTimeSpeech(context);
        } else if (currentLocale.getLanguage().equals("pt")) {
            currentTimeSpeech = new PtTimeSpeech(context);
        } else {
            currentTimeSpeech = new EnTimeSpeech(context);
        }
    }

    @Override
    public boolean isInitialized() {
        return ttsInitialized;
    }

    @Override
    public boolean nextHourIf(int minutes) {
        // Without a speech strategy, the answer is true only at exactly 30 minutes.
        return currentTimeSpeech != null ? currentTimeSpeech.nextHourIf(minutes) : (minutes == 30);
    }

    @Override
    public float getDelayFactor() {
        return currentTimeSpeech != null ? currentTimeSpeech.getDelayFactor() : super.getDelayFactor();
    }

    /**
     * Class implementing TimeSpeech for {@link Locale#GERMAN} via {@link TextToSpeech} and
     * its corresponding {@link DeTimeValueSupplier}.
     */
    class DeTimeSpeech extends BaseTtsTimeSpeech<DeTimeValueSupplier> {

        public DeTimeSpeech(Context context) {
            super(new DeTimeValueSupplier(context));
        }

        /**
         * German refers to the coming hour from half past on. 30 and anything above return true;
         * 15 returns true only when the quarter-past preference is off, because the other quarter
         * form names the next hour; other values below 30 return false.
         */
        @Override
        public boolean nextHourIf(int minutes) {
            if (minutes == 30) {
                return true;
            } else if (minutes == 15) {
                return !supplier.isPrefQuarternachKey();
            } else if (minutes < 30) {
                return false;
            }
            return true;
        }

    }

    /**
     * Class implementing TimeSpeech for {@link Locale#ENGLISH} via {@link TextToSpeech} and
     * its corresponding {@link EnTimeValueSupplier}.
     */
    class EnTimeSpeech extends BaseTtsTimeSpeech<EnTimeValueSupplier> {

        public EnTimeSpeech(Context context) {
            super(new EnTimeValueSupplier(context));
        }

        @Override
        public boolean nextHourIf(int minutes) {
            // English says half past the current hour, so 30 is excluded; from 31 on the base rule
            // gives true.
            if (minutes == 30)
                return false;
            return super.nextHourIf(minutes);
        }
    }

    /**
     * Class implementing TimeSpeech for Russian via {@link TextToSpeech} and
     * its corresponding {@link RuTimeValueSupplier}.
     */
    class RuTimeSpeech extends BaseTtsTimeSpeech<RuTimeValueSupplier> {

        public RuTimeSpeech(Context context) {
            super(new RuTimeValueSupplier(context));
        }

        @Override
        public boolean nextHourIf(int minutes) {
            // Values below 30 return true and the base rule returns true for the rest, so this
            // strategy always answers true.
            if (minutes < 30)
                return true;
            return super.nextHourIf(minutes);
        }
    }

    /**
     * Class implementing TimeSpeech for Spanish via {@link TextToSpeech} and
     * its corresponding {@link EsTimeValueSupplier}.
     */
    class EsTimeSpeech extends BaseTtsTimeSpeech<EsTimeValueSupplier> {

        public EsTimeSpeech(Context context) {
            super(new EsTimeValueSupplier(context));
        }

        @Override
        public float getDelayFactor() {
            // Replaces the base factor of 1.0; the engine's getDelayFactor returns this value
            // while Spanish is current.
            return 1.55f;
        }

        @Override
        public boolean nextHourIf(int minutes) {
            // As in English, half past belongs to the current hour; from 31 minutes on the base
            // rule gives true.
            if (minutes == 30)
                return false;
            return super.nextHourIf(minutes);
        }
    }

    /**
     * Class implementing TimeSpeech for Portuguese via {@link TextToSpeech} and
     * its corresponding {@link PtTimeValueSupplier}.
     */
    class PtTimeSpeech extends BaseTtsTimeSpeech<PtTimeValueSupplier> {

        public PtTimeSpeech(Context context) {
            super(new PtTimeValueSupplier(context));
        }

        @Override
        public boolean nextHourIf(int minutes) {
            if (minutes == 30)
                return false;
            return super.nextHourIf(minutes);
        }
    }

    /**
     * Class providing default implementations of {@link TimeSpeech} functions using a specific
     * {@link TimeValueSupplier}.
     * @param <T> Type of the {@link TimeValueSupplier}
     */
    abstract class BaseTtsTimeSpeech<T extends TimeValueSupplier> implements TimeSpeech {

        /**
         * Builds the language-specific strings; for German, DeTimeSpeech also reads its quarter
         * preference.
         */
        protected T supplier;

        public BaseTtsTimeSpeech(T supplier) {
            this.supplier = supplier;
        }

        @Override
        public void playHours(int hour, OnSpeechCompletionListener listener) {
            // QUEUE_FLUSH drops anything still queued or speaking, unlike playText's QUEUE_ADD, so
            // a new request interrupts the previous one.
            tts.speak(TextToFileName.toResourceString(supplier.getHoursString(resources, hour)),
                    TextToSpeech.QUEUE_FLUSH, addOnCompletion(listener));
        }

        @Override
        public void playMinutes(int min, OnSpeechCompletionListener listener, AbstractSkin.ClockReadMode readMode) {
            tts.speak(TextToFileName.toResourceString(supplier.getMinutesString(resources, min,
                    readMode)), TextToSpeech.QUEUE_FLUSH, addOnCompletion(listener));
        }

        @Override
        public void playNumber(int number, OnSpeechCompletionListener listener, TimeSpeech.TimeUnit timeUnit,
                AbstractSkin.ClockReadMode readMode) {
            String numberToSpeak;
            // Minutes are spoken as words only in the quarter case, meaning a positive multiple of
            // 15 with the quarter preference on in ALTERNATIVE mode. Example: 15 then uses the
            // supplier's quarter phrase, while 20 is spoken as "20". Other units always use the
            // plain number.
            if ((timeUnit == TimeSpeech.TimeUnit.MINUTES || timeUnit == TimeSpeech.TimeUnit.MINUTES_SHORT)
                    && supplier.isQuarterCase(number, readMode)) {
                numberToSpeak = TextToFileName.toResourceString(supplier.getMinutesString(resources,
                        number, readMode, timeUnit));
            } else {
                numberToSpeak = String.valueOf(number);
            }
            tts.speak(numberToSpeak, TextToSpeech.QUEUE_FLUSH, addOnCompletion(listener));
        }

        @Override
        public boolean nextHourIf(int minutes) {
            // Base rule: from minute 30 on, a time is told relative to the next hour.
            return minutes >= 30;
        }

        @Override
        public float getDelayFactor() {
            return 1.0f;
        }

        @Override
        public void playTime(Time time, AbstractSkin.ClockReadMode readMode, OnSpeechCompletionListener listener) {
            // The supplier builds the whole sentence, including its '|' markers, and
            // toResourceString converts it before speaking.
            String speechText = supplier.getTimeValue(time, readMode, resources);
            speechText = TextToFileName.toResourceString(speechText);
            tts.speak(speechText, TextToSpeech.QUEUE_FLUSH, addOnCompletion(listener));
        }
    }
}
