/*
 * Keeps every speech engine created so far, keyed by engine class, plus one current engine that
 * all play, stop and query calls go to; the current engine starts as a silent NoVoiceSpeechEngine.
 * initAll and initForVoice build engines through initEngine. For a TTS engine, initEngine waits
 * for the asynchronous TTS callback before it reports the supported voices and, if asked, makes
 * the engine current; any other engine is made current at once. setCurrentVoice only switches to
 * an engine that is already registered, so an init call has to come first. The playTime methods
 * first play a singular or plural time prefix, or none, and start the actual time speech from that
 * playback's completion callback.
 */
package eu.fenteno.learnaclock.speech;

import android.content.Context;
import android.util.Log;

import eu.fenteno.learnaclock.skins.AbstractSkin;
import eu.fenteno.learnaclock.util.time.Time;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

// this class provides methods for all engines
public class SpeechSupport {
	private static final String TAG = "SpeechSupport";

    // the SoundFile representing the world TIME
	private static final SoundFile[] timePrefix = {ConstSoundFile.TIME};
	private static final SoundFile[] timePrefix_plural = {ConstSoundFile.TIME_PLURAL};
	/**
	 * Used when no prefix is wanted, so the time speech still runs through the same
	 * playText-then-callback path.
	 */
	private static final SoundFile[] emptyPrefix = new SoundFile[] {};

    // the engine that is currently set to be active
	private SpeechEngine currentSpeechEngine = new NoVoiceSpeechEngine();
    // a map of all possible engines
	private Map<Class<? extends SpeechEngine>, SpeechEngine> allEngines = new HashMap<>();

	/**
	 * Set once a TTS engine reports a successful init, or when initForVoice picks a non-TTS voice.
	 * initAll never sets it itself.
	 */
	private boolean initialized;


	// initializes the Speech Engines once
	public void initAll(Context context, final SpeechEnginesInitListener onInitListener) {
		if (!initialized) {

			// go through all supported voices
			for (final SupportedVoices speechMode : SupportedVoices.values()) {
				// Voices that share an engine class get a single instance. The first voice of each
				// class creates it, and initEngine puts the class key right away, so later voices
				// of that class are skipped.
				if (!allEngines.containsKey(speechMode.getEngineClass())) {
					// Only a TTS engine calls this listener, after its asynchronous init ends.
					// Engines of other classes are registered without any callback.
					initEngine(context, speechMode, new SpeechEnginesInitListener() {
						@Override
						public void speechEnginesInitialized(List<SupportedVoices> suppoprtedVoices) {
							onInitListener.speechEnginesInitialized(suppoprtedVoices);
						}

						@Override
						public void speechEnginesInitFailed(List<SupportedVoices> supportedVoices) {
							onInitListener.speechEnginesInitFailed(supportedVoices);
						}
					}, false);
				}
			}
		} else if (onInitListener != null) {
			// A set merges the lists from all engines. getSupportedVoices adds the custom and
			// silent voices for every engine, so a plain list would hold duplicates.
			Set<SupportedVoices> supportedVoices = new HashSet<>();
			for (Class<? extends SpeechEngine> engineClass : allEngines.keySet()) {
				SpeechEngine speechEngine = allEngines.get(engineClass);
				supportedVoices.addAll(getSupportedVoices(speechEngine));
			}
			onInitListener.speechEnginesInitialized(new ArrayList<>(supportedVoices));
		}
	}


	public void initForVoice(Context context, final SupportedVoices voice, final SpeechEnginesInitListener onInitListener) {
		SpeechEngine engine = initEngine(context, voice, new SpeechEnginesInitListener() {
			@Override
			public void speechEnginesInitialized(List<SupportedVoices> suppoprtedVoices) {
				onInitListener.speechEnginesInitialized(suppoprtedVoices);
			}

			@Override
			public void speechEnginesInitFailed(List<SupportedVoices> supportedVoices) {
				onInitListener.speechEnginesInitFailed(supportedVoices);
			}
		}, true);
		// A TTS engine reports later through its own callback. Any other engine was already made
		// current inside initEngine, so success is reported here at once with only the requested
		// voice.
		if (!(engine instanceof TtsSpeechEngine) && onInitListener != null) {
			onInitListener.speechEnginesInitialized(Collections.nCopies(1, voice));
			initialized = true;
		}
	}


	/**
	 * Registers the new engine in allEngines, replacing any earlier one of the same class (which is
	 * released at once, or when the new one becomes current if it is current still), then calls
	 * init. Returns null if it cannot be instantiated.
	 */
	private SpeechEngine initEngine(final Context context, final SupportedVoices voice, final SpeechEnginesInitListener onInitListener, final boolean setAsCurrent) {
		try {
			// create an instance of the engine which holds the voice
			final SpeechEngine engine = voice.getEngineClass().newInstance();

			if (engine instanceof TtsSpeechEngine) {
				((TtsSpeechEngine) engine).initTTSEngine(context, new OnSpeechEngineInitListener() {
					@Override
					public void onInitSucceeded() {
						List<SupportedVoices> supportedVoices = getSupportedVoices(engine);

						// The switch happens only if the TTS engine actually offers the requested
						// voice's locale. Otherwise the current engine stays as it is, and the
						// listener still gets the list.
						if (setAsCurrent && supportedVoices.contains(voice)) {
							engine.setLocale(context, voice.getLocale());
							// An engine that this one replaced in allEngines is released now.
							SpeechEngine previous = currentSpeechEngine;
							currentSpeechEngine = engine;
							// Checking previous != engine keeps the engine that was just made
							// current from being released if it was already current.
							if (previous != engine && !allEngines.containsValue(previous)) {
								previous.release();
							}
						}

						initialized = true;
						onInitListener.speechEnginesInitialized(supportedVoices);
					}


					@Override
					public void onInitFailed() {
						onInitListener.speechEnginesInitFailed(getSupportedVoices(engine));
					}
				});
			} else if (setAsCurrent) {
				engine.setLocale(context, voice.getLocale());
				currentSpeechEngine = engine;
			}

			// This put runs right after the TTS init has started and before its callback, so
			// initAll's containsKey check sees the class at once.
			SpeechEngine replaced = allEngines.put(voice.getEngineClass(), engine);
			if (replaced != null && replaced != currentSpeechEngine) {
				replaced.release();
			}
			// For a non-TTS engine that is being made current, setLocale has already run before
			// this init.
			engine.init(context);

			return engine;
		} catch (InstantiationException e) {
			Log.e(TAG, voice + " engine can't be instantiated!");
		} catch (IllegalAccessException e) {
			Log.e(TAG, voice + " engine can't be instantiated!");
		}
		return null;
	}


	/**
	 * Searches only registered engines and compares by class. A voice whose engine was never
	 * created by initAll or initForVoice throws IllegalArgumentException. An engine that reports
	 * itself uninitialized is initialized again before its locale is set.
	 */
	public void setCurrentVoice(Context context, SupportedVoices speechMode) {
		for (Class<? extends SpeechEngine> engineClass : allEngines.keySet()) {
			SpeechEngine speechEngine = allEngines.get(engineClass);

			if (speechEngine.getClass().equals(speechMode.getEngineClass())) {
				if (!speechEngine.isInitialized()) {
					speechEngine.init(context);
				}
				speechEngine.setLocale(context, speechMode.getLocale());
				currentSpeechEngine = speechEngine;

				return;
			}
		}

		throw new IllegalArgumentException("Don't supported: " + speechMode);
	}


	public void playTime(final Time time, final AbstractSkin.ClockReadMode readMode,
						 final OnSpeechCompletionListener listener, boolean timeSpeechPrefix) {
        // wrap listener to play time without time prefix after prefix was played
		currentSpeechEngine.playText(new OnSpeechCompletionListener() {
			@Override
			public void onCompletion() {
				// currentSpeechEngine is read only when the prefix finishes, so a voice switch in
				// the meantime sends the time speech to the new engine.
				currentSpeechEngine.playTime(time, readMode, listener);
			}
		}, 0L, getTimePrefix(time, readMode, timeSpeechPrefix));
	}


	public void playTimeHours(final Time time, final OnSpeechCompletionListener listener, boolean timeSpeechPrefix) {
		// The prefix follows the hour value: 1 takes the singular prefix, and any other value, 0
		// included, takes the plural.
		currentSpeechEngine.playText(new OnSpeechCompletionListener() {
			@Override
			public void onCompletion() {
				currentSpeechEngine.playHours(time.getHours(), listener);
			}
		}, 0L, (timeSpeechPrefix) ? (time.getHours() == 1) ? timePrefix : timePrefix_plural : emptyPrefix);
	}


	public void playTimeMins(final Time time, final OnSpeechCompletionListener listener, boolean timeSpeechPrefix, final AbstractSkin.ClockReadMode readMode) {
		// Same rule as for hours, applied to the minute value.
		currentSpeechEngine.playText(new OnSpeechCompletionListener() {
			@Override
			public void onCompletion() {
				currentSpeechEngine.playMinutes(time.getMinutes(), listener, readMode);
			}
		}, 0L, (timeSpeechPrefix) ? (time.getMinutes() == 1) ? timePrefix : timePrefix_plural : emptyPrefix);
	}


	public void playHours(int number, OnSpeechCompletionListener listener) {
		currentSpeechEngine.playHours(number, listener);
	}


	public void playMinutes(int number, OnSpeechCompletionListener listener, AbstractSkin.ClockReadMode readMode) {
		currentSpeechEngine.playMinutes(number, listener, readMode);
	}


    public void playNumber(int number, OnSpeechCompletionListener listener, TimeSpeech.TimeUnit timeUnit, AbstractSkin.ClockReadMode readMode) {
        currentSpeechEngine.playNumber(number, listener, timeUnit, readMode);
    }


    public void playText(OnSpeechCompletionListener listener, long playTime, SoundFile... text) {
        currentSpeechEngine.playText(listener, playTime, text);
    }


	public void stopPlay() {
		currentSpeechEngine.stopPlay();
	}


	/**
	 * Releases each registered engine but leaves it in allEngines, and leaves currentSpeechEngine
	 * and initialized unchanged. The default silent engine is released only if it has been
	 * registered.
	 */
	public void release() {
		Set<Class<? extends SpeechEngine>> engineClasses = allEngines.keySet();
		for (Class<? extends SpeechEngine> clazz : engineClasses) {
			SpeechEngine engine = allEngines.get(clazz);
			engine.release();
		}
	}


	public boolean isInitialized() {
		return initialized;
	}


	public boolean nextHourIf(int minutes) {
		return currentSpeechEngine.nextHourIf(minutes);
	}


	public float getDelayFactor() {
		return currentSpeechEngine.getDelayFactor();
	}


	// returns which TTS engine supports which Voices
	private List<SupportedVoices> getSupportedVoices(SpeechEngine engine) {
        // holds supported voices to return in the end
		List<SupportedVoices> supported = new ArrayList<>();
        // a list of languages which the engine supports
		List<Locale> ttsLanguages = engine.getSupportedLanguages();

		// Only voices backed by TtsSpeechEngine can be added here, and only when their locale is
		// equal under Locale.equals to one of the engine's languages. For example, es_ES matches
		// ES_TTS, but plain es does not.
		for (SupportedVoices sv : SupportedVoices.values()) {
			for (Locale ttsLocale : ttsLanguages) {
				if (ttsLocale.equals(sv.getLocale()) && sv.getEngineClass().equals(TtsSpeechEngine.class)) {
					supported.add(sv);
				}
			}
		}

		// The custom voices and NO_VOICE are added whatever the engine reports, so every result
		// offers them.
		supported.add(SupportedVoices.RU_CUSTOM);
		supported.add(SupportedVoices.DE_CUSTOM);
        supported.add(SupportedVoices.NO_VOICE);

		// sort it by ordinal
		Collections.sort(supported, new Comparator<SupportedVoices>() {
			@Override
			public int compare(SupportedVoices lhs, SupportedVoices rhs) {
				// Ordinal order is the order of declaration in SupportedVoices, so DE_TTS comes
				// before DE_CUSTOM.
				return lhs.ordinal() - rhs.ordinal();
			}
		});

		return supported;
	}


	/**
	 * Gives the singular prefix when the hour is 1 in NORMAL or TIMEOFDAY mode, or in ALTERNATIVE
	 * mode up to minute 30. It also gives the singular for hour 12 past minute 30 in ALTERNATIVE
	 * mode. For example, 1:45 in ALTERNATIVE gives the plural and 12:45 gives the singular. All
	 * other times get the plural, and there is no prefix when the flag is off.
	 */
	private SoundFile[] getTimePrefix(Time time, AbstractSkin.ClockReadMode readmode, boolean timeSpeechPrefix) {
		return (timeSpeechPrefix)
				? (time.getHours() == 1
					 && (readmode == AbstractSkin.ClockReadMode.NORMAL
					 	 || (readmode == AbstractSkin.ClockReadMode.ALTERNATIVE && time.getMinutes() <= 30)
					 	 || readmode == AbstractSkin.ClockReadMode.TIMEOFDAY))
					? timePrefix
					: (readmode == AbstractSkin.ClockReadMode.ALTERNATIVE && time.getHours() == 12 && time.getMinutes() > 30)
							? timePrefix
							: timePrefix_plural
				: emptyPrefix;
	}

	// called when engines were initialized
	public interface SpeechEnginesInitListener {

        // called when the engines were initialized successfully
		void speechEnginesInitialized(List<SupportedVoices> supportedVoices);

        // called when an engine failed to initialize
		void speechEnginesInitFailed(List<SupportedVoices> failedVoices);
	}
}
