/*
 * Makes AppPreferencesActivity use LevelSelectionActivityFree as its level-selection class, while
 * the free level-selection and main activities return AppPreferencesActivityFree.
 */
package eu.fenteno.learnaclock.free;

import eu.fenteno.learnaclock.AppPreferencesActivity;
import eu.fenteno.learnaclock.LevelSelectionActivity;

/**
 * {@link AppPreferencesActivity} for the free version
 *
 */
public class AppPreferencesActivityFree extends AppPreferencesActivity {
	@Override
	protected Class<? extends LevelSelectionActivity> getLevelSelectionActivityClass() {
		return LevelSelectionActivityFree.class;
	}
}
