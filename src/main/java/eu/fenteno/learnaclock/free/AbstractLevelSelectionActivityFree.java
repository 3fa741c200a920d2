/*
 * Fills in LevelSelectionActivity's hooks for the free variant. It supplies the level icon arrays
 * and a start-disabled level of 5. It names MainActivityFree and AppPreferencesActivityFree as the
 * activity classes and creates the free dialog subclasses. LevelSelectionActivityFree, its
 * concrete subclass, adds only isIabAvailable returning false.
 */
package eu.fenteno.learnaclock.free;

import eu.fenteno.learnaclock.AppPreferencesActivity;
import eu.fenteno.learnaclock.LevelSelectionActivity;
import eu.fenteno.learnaclock.MainActivity;
import eu.fenteno.learnaclock.dialogs.AskForIabDialog;
import eu.fenteno.learnaclock.dialogs.LevelInfoDisabledDialog;
import eu.fenteno.learnaclock.free.dialogs.AskForIabDialogFree;
import eu.fenteno.learnaclock.free.dialogs.LevelInfoDisabledDialogFree;
import eu.fenteno.learnaclock.free.util.LevelIconsDrawablesFree;
import eu.fenteno.learnaclock.util.LevelIconsDrawables;

public abstract class AbstractLevelSelectionActivityFree extends LevelSelectionActivity {
	@Override
	protected Integer[] getThumbIds() {
		return LevelIconsDrawablesFree.mThumbIds;
	}

	@Override
	protected Integer[] getLockedThumbIds() {
		return LevelIconsDrawablesFree.mThumbIdsLocked;
	}

	@Override
	protected Integer[] getStarredThumbIds() {
		// Starred icons come from the shared LevelIconsDrawables, not from
		// LevelIconsDrawablesFree.
		return LevelIconsDrawables.mThumbIdsStarred;
	}

	@Override
	protected int getStartDisabledLevel() {
		// The same 5 is returned by MainActivityFree.getStartDisabledLevel and
		// StarDialogFree.getLastEnabledLevel.
		return 5; //TODO Konfiguration
	}

	@Override
	protected Class<? extends MainActivity> getMainActivityClass() {
		return MainActivityFree.class;
	}

	@Override
	public Class<? extends AppPreferencesActivity> getAppPreferencesActivityClass() {
		return AppPreferencesActivityFree.class;
	}

	@Override
	protected AskForIabDialog createAskForIabDialog() {
		return new AskForIabDialogFree();
	}

	@Override
	protected LevelInfoDisabledDialog createLevelInfoDisabledDialog() {
		return new LevelInfoDisabledDialogFree();
	}

}
