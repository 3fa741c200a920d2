/*
 * Info dialog for a level that cannot be played, with text and buttons chosen by the stored
 * tryFullVersion flag. When the flag is set, OK opens the store page of the full app, a second
 * button clears the flag for good, and a neutral button does nothing. Otherwise the text gets an
 * informational suffix and OK only closes. The base class fills in the level fields before
 * addButtons runs.
 */
package eu.fenteno.learnaclock.dialogs;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import eu.fenteno.learnaclock.base.R;
import eu.fenteno.learnaclock.props.AbstractProperties;
import eu.fenteno.learnaclock.props.ClockProperties;

public class LevelInfoDisabledDialog extends AbstractLevelInfoDialog {

    @Override
    protected int getLayout() {
        return R.layout.info_level_locked_disabled;
    }

    @Override
    protected void addButtons(AlertDialog.Builder builder, View infoView) {
        // The properties are loaded when the buttons are built, and the "never" handler writes
        // back to these same preferences.
        final SharedPreferences sharedPreferences = getActivity().getSharedPreferences("LearnAClockProps", Context.MODE_PRIVATE);
        final ClockProperties props = AbstractProperties.getPropertiesInstance(sharedPreferences);

        TextView textView = (TextView)infoView.findViewById(R.id.info_locked_disabled);
        // The suffix is appended, after a space, to the text the layout already put in
        // info_locked_disabled. The view is inflated fresh for each dialog, so the text does not
        // build up across showings.
        if (props.isTryFullVersion()) {
            textView.setText(textView.getText() + " " + getResources().getString(R.string.info_lvl_install_full));
            builder.setPositiveButton(R.string.btn_ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // This targets the full app's package, not this app's own.
                            Uri uri = buildMarketUri("eu.fenteno.learnaclock.full");
                            Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                            try {
                                startActivity(myAppLinkToMarket);
                            } catch (ActivityNotFoundException e) {
                                handleActivityNotFound("eu.fenteno.learnaclock.full");
                            }
                        }
                    });
            builder.setNegativeButton(R.string.info_lvl_install_full_never,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Saved at once, so later dialogs take the else branch.
                            props.setTryFullVersion(false);
                            props.save(sharedPreferences);
                        }
                    });
            // This button has an empty listener and only dismisses the dialog, leaving the flag
            // set so the offer appears again.
            builder.setNeutralButton(R.string.five_stars_later,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // nothing
                        }
                    });
        } else {
            textView.setText(textView.getText() + " " + getResources().getString(R.string.info_lvl_info_full));
            builder.setPositiveButton(R.string.btn_ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // nothing
                        }
                    });
        }
    }

    /**
     * Same pattern as the store hook in FiveStarsDialog: the package name is appended unescaped.
     */
    protected Uri buildMarketUri(String packageName) {
        return Uri.parse("market://details?id=" + packageName);
    }

    protected void handleActivityNotFound(String packageName) {
        Toast.makeText(getActivity(), "Unable to find market app", Toast.LENGTH_LONG).show();
    }
}
