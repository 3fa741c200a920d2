/*
 * Each time the dialog is built, it reads the clock properties from the private preferences file,
 * adds one to the Display24 ask count and saves them. Only then does it build a plain message
 * dialog whose OK button just closes it.
 */
package eu.fenteno.learnaclock.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import eu.fenteno.learnaclock.base.R;
import eu.fenteno.learnaclock.props.AbstractProperties;
import eu.fenteno.learnaclock.props.ClockProperties;

/**
 * Tells how the menu switches between the 12 and the 24 hour display. Each showing is counted
 * under {@link ClockProperties.AskItem#Display24}.
 */
public class Display24Dialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        SharedPreferences prefs = getActivity().getSharedPreferences("LearnAClockProps", Context.MODE_PRIVATE);
        ClockProperties props = AbstractProperties.getPropertiesInstance(prefs);
        props.addCountForAskItem(ClockProperties.AskItem.Display24);
        // The count is saved before the dialog shows, so every call of onCreateDialog is counted,
        // even if the user never presses OK.
        props.save(prefs);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.display24_text);
        builder.setPositiveButton(R.string.btn_ok, null);
        return builder.create();
    }
}
