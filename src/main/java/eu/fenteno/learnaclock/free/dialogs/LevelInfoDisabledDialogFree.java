package eu.fenteno.learnaclock.free.dialogs;

import eu.fenteno.learnaclock.dialogs.LevelInfoDisabledDialog;

/**
 * {@link LevelInfoDisabledDialog} for the free version
 *
 */
public class LevelInfoDisabledDialogFree extends LevelInfoDisabledDialog {}
