/*
 * Level info dialog on the info_level layout, whose single OK button forwards its click to a
 * listener set by the caller.
 */
package eu.fenteno.learnaclock.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import eu.fenteno.learnaclock.base.R;

public class LevelInfoDialog extends AbstractLevelInfoDialog {

    /**
     * It is read when the buttons are built, so it must be set before the dialog is created. When
     * it is null, OK only closes the dialog.
     */
    private DialogInterface.OnClickListener clickListener;

    @Override
    protected void addButtons(AlertDialog.Builder builder, View infoView) {
        builder.setPositiveButton(R.string.btn_ok, clickListener);
    }

    @Override
    protected int getLayout() {
        return R.layout.info_level;
    }

    public void setClickListener(DialogInterface.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

}
