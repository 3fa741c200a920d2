package eu.fenteno.learnaclock.speech;

import android.content.Context;

import java.util.List;
import java.util.Locale;

/**
 * SpeechSupport creates implementations with Class.newInstance, so each needs an accessible
 * no-argument constructor.
 */
public interface SpeechEngine extends TimeSpeech {

    // initializes the engine
	void init(Context context);

    // sets the language which the engine will use
	void setLocale(Context context, Locale currentLocale);

    // returns the initialization status
    boolean isInitialized();

    // releases the ressources used by the engine
	void release();

    // stops the speech engine's currently running playback
	void stopPlay();

    // a list of supported languages
	List<Locale> getSupportedLanguages();

    // let the speech engine speak the SoundFile(s)
	void playText(OnSpeechCompletionListener listener, long playTime, SoundFile... text);
}
