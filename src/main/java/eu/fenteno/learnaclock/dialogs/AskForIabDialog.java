/*
 * Dialog that asks the user about a purchase, where the subclass decides what the positive button
 * does through performPurchase. The negative button first stores askIab false in the
 * LearnAClockProps preferences, but only if the "don't ask" checkbox is ticked. It then runs the
 * optional callback with the current activity.
 */
package eu.fenteno.learnaclock.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import eu.fenteno.learnaclock.base.R;
import eu.fenteno.learnaclock.props.AbstractProperties;
import eu.fenteno.learnaclock.props.ClockProperties;

public abstract class AskForIabDialog extends DialogFragment {

    /**
     * This is optional and only the negative button uses it. A fragment recreated by the system
     * starts with it null.
     */
    private Callback callback;

    public interface Callback {
        void callback(Activity activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View infoView = inflater.inflate(R.layout.ask_for_iab, null);

        builder.setView(infoView);

        // The properties are loaded once when the dialog is built. The negative handler edits this
        // same instance and saves it back to the same preferences file.
        final ClockProperties clockProps = AbstractProperties
                .getPropertiesInstance(getActivity().getSharedPreferences("LearnAClockProps", Context.MODE_PRIVATE));

        final CheckBox dontaskCB = (CheckBox) infoView.findViewById(R.id.dontaskiab);

        builder.setPositiveButton(R.string.five_stars_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The callback is not called here, so the subclass handles whatever
                        // follows the purchase.
                        performPurchase();
                    }
                });
        builder.setNegativeButton(R.string.five_stars_later,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // When the box is unticked nothing is written, so the question can be
                        // asked again later.
                        if (dontaskCB.isChecked()) {
                            clockProps.setAskIab(false);
                            clockProps.save(getActivity().getSharedPreferences("LearnAClockProps", Context.MODE_PRIVATE));
                        }
                        if (callback != null) {
                            callback.callback(getActivity());
                        }
                    }
                });

        return builder.create();
    }

    protected abstract void performPurchase();

    public void setCallback(Callback callback) {
        this.callback = callback;
    }
}
