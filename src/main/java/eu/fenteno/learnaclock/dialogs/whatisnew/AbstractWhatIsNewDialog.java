/*
 * Builds a "what is new" AlertDialog from a layout chosen by a subclass, with two fixed buttons.
 * The positive button is forwarded to onOK and the negative button to onLater. A subclass supplies
 * the layout id and both actions, and onCreateDialog calls them without doing anything else.
 */
package eu.fenteno.learnaclock.dialogs.whatisnew;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import eu.fenteno.learnaclock.base.R;

public abstract class AbstractWhatIsNewDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View infoView = inflater.inflate(getLayout(), null);
        builder.setPositiveButton(R.string.whatsnew_de_to_prefs, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                onOK();
            }
        });
        builder.setNegativeButton(R.string.whatsnew_de_later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                onLater();
            }
        });

        builder.setView(infoView);
        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Layout resource inflated as the dialog body.
     */
    protected abstract int getLayout();

    /**
     * Runs when the "later" button is pressed.
     */
    protected abstract void onLater();

    protected abstract void onOK();
}
