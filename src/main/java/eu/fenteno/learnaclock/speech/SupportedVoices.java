package eu.fenteno.learnaclock.speech;

import java.util.Locale;

// list of all supported voices which will be shown to the user
// every mode has its according engine class to instantiate
// and the locale which will be set
public enum SupportedVoices {

	/**
	 * Declaration order sets the order of getSupportedVoices and which voice searchForLanguage
	 * finds first.
	 */
	DE_TTS(Locale.GERMAN, TtsSpeechEngine.class), // platfrom tts
	DE_CUSTOM(Locale.GERMAN, CustomSpeechEngine.class), // taken from app

	EN_TTS(Locale.ENGLISH, TtsSpeechEngine.class),

	RU_CUSTOM(new Locale("ru"), CustomSpeechEngine.class), // taken from app

	/**
	 * The country takes part in the match, so a TTS engine must report es_ES for this voice to be
	 * offered.
	 */
	ES_TTS(new Locale("es", "es"), TtsSpeechEngine.class),

	PT_TTS(new Locale("pt", "pt"), TtsSpeechEngine.class),

    // no voice
    NO_VOICE(new Locale("xx"), NoVoiceSpeechEngine.class);

	private Locale locale;
	private Class<? extends SpeechEngine> engineClass;

	SupportedVoices(Locale locale, Class<? extends SpeechEngine> clazz) {
		this.locale = locale;
		this.engineClass = clazz;
	}


	public Locale getLocale() {
		return locale;
	}


	public Class<? extends SpeechEngine> getEngineClass() {
		return engineClass;
	}

	// returns the supported voice matching the language
	public static SupportedVoices searchForLanguage(String lang) {
		// Matches on language only and returns the first hit: "de" gives DE_TTS, never DE_CUSTOM.
		// An unknown language gives null.
		for (SupportedVoices voices : SupportedVoices.values()) {
			if (voices.getLocale().getLanguage().equals(lang)) {
				return voices;
			}
		}

		return null;
	}

}
