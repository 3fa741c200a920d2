/*
 * Configures MainActivity for the free variant with a start-disabled level of 5 and StarDialogFree
 * for rating. It names AppPreferencesActivityFree and LevelSelectionActivityFree as the screens it
 * links to.
 */
package eu.fenteno.learnaclock.free;

import eu.fenteno.learnaclock.AppPreferencesActivity;
import eu.fenteno.learnaclock.LevelSelectionActivity;
import eu.fenteno.learnaclock.MainActivity;
import eu.fenteno.learnaclock.dialogs.StarDialog;
import eu.fenteno.learnaclock.free.dialogs.StarDialogFree;

public class MainActivityFree extends MainActivity {
	@Override
	protected int getStartDisabledLevel() {
		// Same 5 as AbstractLevelSelectionActivityFree and StarDialogFree.getLastEnabledLevel
		// return.
		return 5; //TODO Konfiguration
	}

	@Override
	protected StarDialog createStarDialog() {
		return new StarDialogFree();
	}

	@Override
	protected Class<? extends AppPreferencesActivity> getAppPreferencesActivityClass() {
		return AppPreferencesActivityFree.class;
	}
	
	@Override
	protected Class<? extends LevelSelectionActivity> getLevelSelectionActivityClass() {
		return LevelSelectionActivityFree.class;
	}
}
