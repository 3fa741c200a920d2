/*
 * Base activity that applies the stored language choice: initResources reads the voice name saved
 * under pref_languages_key and builds speech resources for that voice's locale.
 */
package eu.fenteno.learnaclock;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import eu.fenteno.learnaclock.speech.AbstractSpeechEngine;
import eu.fenteno.learnaclock.speech.SupportedVoices;

public abstract class BaseActivity extends Activity {
	/** The log tag for Android's logging system. */
	private static final String TAG = "BaseActivity";

	protected void initResources() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		String language = prefs.getString("pref_languages_key", null);
		// With no saved value nothing happens. A name that is not a SupportedVoices constant, or
		// any exception while building resources, is only logged.
		if (language != null) {
			try {
				final SupportedVoices voice = SupportedVoices.valueOf(language);
				AbstractSpeechEngine.createResources(this, voice.getLocale());
			} catch (Exception e) {
				Log.w(TAG, "Can't handle voice: " + language);
			}
		}
	}

}
