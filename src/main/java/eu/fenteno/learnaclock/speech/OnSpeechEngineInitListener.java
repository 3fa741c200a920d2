package eu.fenteno.learnaclock.speech;

/**
 * SpeechSupport passes one to initTTSEngine and forwards each outcome to its
 * SpeechEnginesInitListener.
 */
public interface OnSpeechEngineInitListener {

    // called when the initialization was successful for a specific engine
	void onInitSucceeded();

    // called when the initialization was not successful for a specific engine
	void onInitFailed();
}
