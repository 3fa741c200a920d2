/*
 * Level-info page that ends the global help chain, using the info_level_part1 layout and a single
 * OK button that only closes it.
 */
package eu.fenteno.learnaclock.dialogs;

import android.app.AlertDialog;
import android.view.View;

import eu.fenteno.learnaclock.base.R;

public class GlobalLevelInfoDialog extends AbstractLevelInfoDialog {

    @Override
    protected void addButtons(AlertDialog.Builder builder, View infoView) {
        builder.setPositiveButton(R.string.btn_ok,
            null);
    }

    @Override
    protected int getLayout() {
        return R.layout.info_level_part1;
    }
}
