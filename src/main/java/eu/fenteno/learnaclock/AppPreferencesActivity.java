/*
 * Preference screen for choosing the speech language. CommonPrefsFragment loads the German or the
 * default preference XML according to the device language. It fills the language list from the
 * voices passed in the starting intent. On each change it rebuilds speech resources for the chosen
 * voice and opens the level selection activity that the subclass supplies. The activity admits
 * only CommonPrefsFragment as a fragment and maps the action bar home button to up navigation.
 */
package eu.fenteno.learnaclock;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.MenuItem;

import eu.fenteno.learnaclock.base.R;
import eu.fenteno.learnaclock.speech.AbstractSpeechEngine;
import eu.fenteno.learnaclock.speech.SupportedVoices;
import eu.fenteno.learnaclock.util.LanguagePreference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * {@linkplain PreferenceActivity} used to store all preferences. 
 */
public abstract class AppPreferencesActivity extends PreferenceActivity {
	/** Intent key used to pass the supported voices. */
	public static final String INT_SUPPORTED_VOICES = "supportedVoices";

	/** The log tag for Android's logging system. */
	private static final String TAG = "AppPreferencesActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void onBuildHeaders(List<Header> target) {
		loadHeadersFromResource(R.xml.preferences_headers, target);
	}

	/**
	 * This fragment shows the common preferences, e.g. the language selection.
	 * 
	 */
	public static class CommonPrefsFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// Only the device language is compared, so any German locale, for example de_AT, gets
			// the German preference XML.
			if (getResources().getConfiguration().locale.getLanguage().equals(Locale.GERMAN.getLanguage())) {
				addPreferencesFromResource(R.xml.preferences_de);
			} else {
				addPreferencesFromResource(R.xml.preferences);
			}

			// BaseActivity.initResources reads the same key to apply the stored voice. With no
			// stored value getEntry() is null, and the summary shows the automatic-language text
			// instead.
			final LanguagePreference langPreferences = (LanguagePreference) findPreference("pref_languages_key");
			if (langPreferences.getEntry() != null)
				langPreferences.setSummary(langPreferences.getEntry().toString());
			else
				langPreferences.setSummary(getActivity().getResources().getString(R.string.pref_lang_auto));
			langPreferences.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					if (newValue != null) {
						try {
							// The new value must be the name of a SupportedVoices constant. An
							// unknown name throws, which is only logged, and the summary update
							// and navigation below still run.
							final SupportedVoices voice = SupportedVoices.valueOf(newValue.toString());
							AbstractSpeechEngine.createResources(getActivity(), voice.getLocale());
						} catch (Exception e) {
							Log.w(TAG, "Can't parse voice: " + newValue);
						}
						preference.setSummary(langPreferences.getEntries()[langPreferences
								.findIndexOfValue(newValue.toString())]);
					}
					// The subclass's level selection activity is started after every change,
					// including a null value.
					final Intent levelIntent = new Intent(getActivity(),
							((AppPreferencesActivity) getActivity()).getLevelSelectionActivityClass());
					startActivity(levelIntent);
					// Returning true lets the preference store the new value.
					return true;
				}
			});

			@SuppressWarnings("unchecked")
			List<SupportedVoices> voices = (ArrayList<SupportedVoices>) getActivity().getIntent().getSerializableExtra(
					INT_SUPPORTED_VOICES);
			if (voices != null) {
				// Copying before sorting leaves the list held in the intent extra in its original
				// order. Without that extra the voice list is never set or shown.
				voices = new ArrayList<SupportedVoices>(voices);
				Collections.sort(voices);
				langPreferences.setSupportedVoices(voices);
				langPreferences.show();
			}
		}
	}

	@Override
	@TargetApi(Build.VERSION_CODES.KITKAT)
	protected boolean isValidFragment(String fragmentName) {
		// Only this fragment name is accepted. It matches the show_fragment extra that
		// LevelSelectionActivity.onSettingsClick sends.
		if (CommonPrefsFragment.class.getName().equals(fragmentName)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Provides the Activity implementation that is used to select a level.
	 */
	protected abstract Class getLevelSelectionActivityClass();

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home is handled here only when a parent activity is declared for this activity;
		// otherwise the superclass decides.
		if (NavUtils.getParentActivityName(this) != null) {
			switch (item.getItemId()) {
			case android.R.id.home:
				NavUtils.navigateUpFromSameTask(this);
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}
}
