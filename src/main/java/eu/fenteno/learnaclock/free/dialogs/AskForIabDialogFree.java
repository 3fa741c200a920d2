package eu.fenteno.learnaclock.free.dialogs;

import eu.fenteno.learnaclock.dialogs.AskForIabDialog;

/**
 * {@link AskForIabDialog} for the free version
 *
 */
public class AskForIabDialogFree extends AskForIabDialog {
	/**
	 * Left empty, so confirming this dialog starts no purchase.
	 */
	@Override
	protected void performPurchase() {
		//Nothing to do in this version
	}
}
