package eu.fenteno.learnaclock.free.dialogs;

import eu.fenteno.learnaclock.dialogs.FiveStarsDialog;

/**
 * {@link FiveStarsDialog} for the free version
 *
 */
public class FiveStarsDialogFree extends FiveStarsDialog {
	/*Nothing to implement in this version*/
}
