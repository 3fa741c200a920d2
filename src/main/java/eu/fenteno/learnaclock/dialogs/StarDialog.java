/*
 * Shows the end-of-level dialog: it reads the finished level and its starred flag from the
 * fragment arguments, then picks the text, image and buttons. Below the last enabled level, the
 * buttons lead on to the next level. From the last enabled level upward, there is only an OK
 * button. Any button may first open a rating dialog, but only when showRateDialog finds no earlier
 * rating for that try in the stored properties. When the positive button opens the rating dialog,
 * moving to the next level is left to that dialog's callback. Subclasses can override the level
 * limits, the rating gate and the rating dialog factory.
 */
package eu.fenteno.learnaclock.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import eu.fenteno.learnaclock.MainActivity;
import eu.fenteno.learnaclock.base.R;
import eu.fenteno.learnaclock.props.AbstractProperties;
import eu.fenteno.learnaclock.props.ClockProperties;

public class StarDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View infoView = inflater.inflate(R.layout.starred_finish, null);
        // Missing keys fall back to level 0 and not starred.
        final int level = getArguments().getInt("ARG_LVL", 0);
        final boolean starred = getArguments().getBoolean("ARG_STARRED", false);

        // set description and image
        TextView contentView = (TextView) infoView.findViewById(R.id.starred_content);
        // With the default limit of 13, levels 0 to 12 get the "continue" text and level 13 or
        // above gets the end text.
        contentView.setText(level < getLastEnabledLevel() ? R.string.finish_starred_text : R.string.finish_starred_text_end);
        ImageView imageView = (ImageView) infoView.findViewById(R.id.starred_img);
        // A starred finish shows the star image and any other finish shows the lock image.
        imageView.setImageResource(starred ? R.drawable.star_200 : R.drawable.lock_200);

        builder.setView(infoView);

        // This is the same test as for the text, so the buttons always match the message shown.
        if (level < getLastEnabledLevel()){
            builder.setPositiveButton(R.string.finish_starred_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // With the default first rating level of 5, finishing level 4 offers the first
                    // rating try when it was never answered. The next level is then opened by the
                    // callback after rating, and only if that callback's activity is a
                    // MainActivity.
                    if (level + 1 == getFirstRatingLevel() && showRateDialog(ClockProperties.RatingTry.First)) {
                        startRateDialog(ClockProperties.RatingTry.First, new FiveStarsDialog.Callback() {
                            @Override
                            public void callback(Activity activity) {
                                if (activity instanceof MainActivity) {
                                    ((MainActivity) activity).startLevelSelectionActivity(level + 1);
                                }
                            }
                        });

                    } else {
                        // go to next level
                        ((MainActivity) getActivity()).startLevelSelectionActivity(level + 1);
                    }
                }
            });
            builder.setNegativeButton(R.string.finish_starred_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Declining still offers the first rating at the same threshold, but with no
                    // callback, so no level is opened afterwards.
                    if (level + 1 == getFirstRatingLevel() && showRateDialog(ClockProperties.RatingTry.First)) {
                        startRateDialog(ClockProperties.RatingTry.First, null);
                    }
                }
            });
        } else {
            // At the last level, OK can only lead to the second rating try.
            builder.setPositiveButton(R.string.finish_starred_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (showRateDialog(ClockProperties.RatingTry.Second)) {
                        startRateDialog(ClockProperties.RatingTry.Second, null);
                    }
                }
            });
            // no negative Button here
        }
        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Upper bound for offering a next level; subclasses may raise or lower it.
     */
    protected int getLastEnabledLevel() {
        return 13;
    }

    protected int getFirstRatingLevel() {
        return 5;
    }

    /**
     * The try is passed by enum name under "ARG_RATING_TRY" for the rating dialog to read back;
     * the callback may be null.
     */
    private void startRateDialog(ClockProperties.RatingTry ratingTry, FiveStarsDialog.Callback callback) {
        FiveStarsDialog d = createFiveStarsDialog();
        d.setCallback(callback);
        // Supply the rating try as an argument.
        Bundle args = new Bundle();
        args.putString("ARG_RATING_TRY", ratingTry.name());
        d.setArguments(args);
        d.show(getFragmentManager(), "rating");
    }

    protected boolean canStartRateDialog() {
        return true;
    }

    /**
     * The properties are loaded afresh from the "LearnAClockProps" preferences on every call, so a
     * rating saved since the last check is seen.
     */
    private boolean showRateDialog(ClockProperties.RatingTry ratingTry) {
        // ask whether to rate the app
        SharedPreferences prefs = getActivity().getSharedPreferences("LearnAClockProps", Context.MODE_PRIVATE);
        ClockProperties props = AbstractProperties.getPropertiesInstance(prefs);
        return canStartRateDialog() && !props.isRated() && props.getRating(ratingTry) == ClockProperties.Rating.NotSet;
    }

    protected FiveStarsDialog createFiveStarsDialog() {
        return new FiveStarsDialog();
    }
}
