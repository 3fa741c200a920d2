/*
 * A speech engine that makes no sound. Each play method skips the audio and calls the given
 * completion listener at once, so callers that chain speech through listeners carry on without
 * waiting. It needs no setup and always reports itself initialized. Its only supported language is
 * the NO_VOICE locale, it never answers true to nextHourIf, and it returns a delay factor of 1.0.
 */
package eu.fenteno.learnaclock.speech;

import android.content.Context;

import eu.fenteno.learnaclock.skins.AbstractSkin;
import eu.fenteno.learnaclock.util.time.Time;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class NoVoiceSpeechEngine implements SpeechEngine {


	public NoVoiceSpeechEngine() {
	}


	@Override
	public void init(Context context) {
	}

	@Override
	public void setLocale(Context context, Locale selectedLocale) {

	}


	@Override
	public void playText(OnSpeechCompletionListener listener, long pause, SoundFile... sound) {
		// A null listener is skipped. A non-null one runs on the caller's thread before playText
		// returns, so any chained playback starts inside this call.
		if (listener != null) {
			listener.onCompletion();
		}
	}


	@Override
	public List<Locale> getSupportedLanguages() {
		// Collections.nCopies gives an immutable one-element list, so callers cannot add to it.
		return Collections.nCopies(1, SupportedVoices.NO_VOICE.getLocale());
	}


	@Override
	public void release() {

	}


	@Override
	public void stopPlay() {

	}

	@Override
	public void playTime(Time time, AbstractSkin.ClockReadMode readMode, OnSpeechCompletionListener listener) {
		if (listener != null) {
			listener.onCompletion();
		}
	}


	@Override
	public void playHours(int number, OnSpeechCompletionListener listener) {
		if (listener != null) {
			listener.onCompletion();
		}
	}


	@Override
	public void playMinutes(int number, OnSpeechCompletionListener listener, AbstractSkin.ClockReadMode readMode) {
		if (listener != null) {
			listener.onCompletion();
		}
	}


	@Override
	public void playNumber(int number, OnSpeechCompletionListener listener, TimeUnit timeUnit, AbstractSkin.ClockReadMode readMode) {
		if (listener != null) {
			listener.onCompletion();
		}
	}


	@Override
	public boolean isInitialized() {
		return true;
	}


	@Override
	public boolean nextHourIf(int minutes) {
		return false;
	}


	@Override
	public float getDelayFactor() {
		return 1.0f;
	}
}
