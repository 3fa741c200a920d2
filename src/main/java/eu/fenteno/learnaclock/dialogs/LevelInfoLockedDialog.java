/*
 * Info dialog for a locked level. OK just closes it. For levels below 6, when the properties
 * report the free version as installed, an unlock button marks levels 1 through the current level
 * Unlocked, saves them, and then notifies the optional unlockListener.
 */
package eu.fenteno.learnaclock.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import eu.fenteno.learnaclock.base.R;
import eu.fenteno.learnaclock.props.AbstractProperties;
import eu.fenteno.learnaclock.props.ClockProperties;

public class LevelInfoLockedDialog extends AbstractLevelInfoDialog {

    /**
     * This is optional and is only called after a successful save from the unlock button.
     */
    private DialogInterface.OnClickListener unlockListener;

    @Override
    protected void addButtons(AlertDialog.Builder builder, View infoView) {
        builder.setPositiveButton(R.string.btn_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // do nothing
                    }
                });
        // The level is zero-based, so this covers levels 0 to 5.
        if (getLevel() < 6) {
            final ClockProperties clockProps = AbstractProperties
                    .getPropertiesInstance(getActivity().getSharedPreferences("LearnAClockProps", Context.MODE_PRIVATE));
            // isFreeVersionInstalled returns a Boolean that may be null. Null counts as not
            // installed, and the check avoids a NullPointerException from unboxing.
            if (clockProps.isFreeVersionInstalled() != null && clockProps.isFreeVersionInstalled()) {
                builder.setNegativeButton(R.string.btn_unlock,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The loop starts at 1, so index 0 is never written; for example,
                                // level 3 unlocks 1, 2 and 3. getLevel is read again from the
                                // arguments at click time.
                                for (int i = 1; i <= getLevel(); ++i) {
                                    clockProps.setLevelProgress(i, ClockProperties.LevelProgress.Unlocked);
                                }
                                clockProps.save(getActivity().getSharedPreferences("LearnAClockProps", Context.MODE_PRIVATE));
                                // The listener runs after the save, so it can refresh from the
                                // stored progress.
                                if (unlockListener != null) {
                                    unlockListener.onClick(dialog, which);
                                }
                            }
                        });
            }
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.info_level_locked;
    }

    public void setUnlockListener(DialogInterface.OnClickListener unlockListener) {
        this.unlockListener = unlockListener;
    }
}
