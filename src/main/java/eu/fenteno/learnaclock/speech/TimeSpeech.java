package eu.fenteno.learnaclock.speech;

import eu.fenteno.learnaclock.skins.AbstractSkin;
import eu.fenteno.learnaclock.util.time.Time;

// the TimeSpeech defines methods for playing text
// mainly for playing times
public interface TimeSpeech {

    // possible TimeUnits
    public enum TimeUnit {
		/**
		 * Passed to playNumber so the engine can choose a form for the unit. NoVoiceSpeechEngine
		 * ignores it.
		 */
		MINUTES,
        MINUTES_SHORT,
		HOURS
	}

    // let the engine speak a time string (depending on the time and read mode)
	void playTime(Time time, AbstractSkin.ClockReadMode clockReadMode, OnSpeechCompletionListener listener);

    // let the engine speak a number as HOURS
	void playHours(int number, OnSpeechCompletionListener listener);

    // let the engine speak a number as MINUTES
	void playMinutes(int number, OnSpeechCompletionListener listener, AbstractSkin.ClockReadMode readMode);

    // general method for letting the engine speak any number in any timeUnit
	void playNumber(int number, OnSpeechCompletionListener listener, TimeUnit timeUnit, AbstractSkin.ClockReadMode readMode);

	/**
	 * SpeechSupport forwards this to the current engine. NoVoiceSpeechEngine always answers false.
	 */
	boolean nextHourIf(int minutes);

    // factor for the delay between playing each text part and the following part,
    // which may differ between engines
	float getDelayFactor();

}
