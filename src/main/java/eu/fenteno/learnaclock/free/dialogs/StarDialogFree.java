/*
 * Configures StarDialog for the free variant with last enabled level 5 and first rating level 3.
 * It uses FiveStarsDialogFree as its FiveStarsDialog.
 */
package eu.fenteno.learnaclock.free.dialogs;

import eu.fenteno.learnaclock.dialogs.FiveStarsDialog;
import eu.fenteno.learnaclock.dialogs.StarDialog;

public class StarDialogFree extends StarDialog {
	@Override
	protected int getLastEnabledLevel() {
		return 5; //TODO Konfiguration
	}

	@Override
	protected int getFirstRatingLevel() {
		return 3; //TODO Konfiguration
	}

	@Override
	protected FiveStarsDialog createFiveStarsDialog() {
		return new FiveStarsDialogFree();
	}
}
