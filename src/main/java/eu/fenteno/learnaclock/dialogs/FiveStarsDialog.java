/*
 * Dialog that asks for a store rating. The rating attempt is read from ARG_RATING_TRY as a
 * RatingTry name. The positive button records Rated for that attempt, saves the properties and
 * opens the app's store page. The negative button records Later, saves, and then calls the
 * optional callback. The store URI and the handling of a missing store app are overridable hooks.
 */
package eu.fenteno.learnaclock.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import eu.fenteno.learnaclock.base.R;
import eu.fenteno.learnaclock.props.AbstractProperties;
import eu.fenteno.learnaclock.props.ClockProperties;
import eu.fenteno.learnaclock.props.ClockProperties.Rating;
import eu.fenteno.learnaclock.props.ClockProperties.RatingTry;

public class FiveStarsDialog extends DialogFragment {

    /**
     * This is optional and only the negative button invokes it. It must be set through setCallback
     * on the instance being shown.
     */
    private Callback callback;

    public interface Callback {
        void callback(Activity activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View infoView = inflater.inflate(R.layout.five_stars, null);

        builder.setView(infoView);

        final ClockProperties clockProps = AbstractProperties
                .getPropertiesInstance(getActivity().getSharedPreferences("LearnAClockProps", Context.MODE_PRIVATE));

        // Fragment arguments must be set. The default string covers a missing key, and the catch
        // keeps First when the stored text is not the name of a RatingTry constant.
        RatingTry ratingTry = RatingTry.First;
        try {
            ratingTry = RatingTry.valueOf(getArguments().getString(DialogArguments.ARG_RATING_TRY, RatingTry.First.name()));
        } catch (IllegalArgumentException iae) {
            // keep the first try as fallback
        }

        // Copied into a final local so the anonymous listeners can capture it.
        final RatingTry ratingTryFin = ratingTry;

        builder.setPositiveButton(R.string.five_stars_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Uri uri = buildMarketUri(getActivity().getPackageName());
                        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        // The rating is saved before the store is launched, so it stays Rated even
                        // when no app can handle the intent.
                        clockProps.setRating(ratingTryFin, Rating.Rated);
                        clockProps.save(getActivity().getSharedPreferences("LearnAClockProps", Context.MODE_PRIVATE));
                        try {
                            startActivity(myAppLinkToMarket);
                        } catch (ActivityNotFoundException e) {
                            handleActivityNotFound(getActivity().getPackageName());
                        }
                    }
                });
        builder.setNegativeButton(R.string.five_stars_later,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The value is stored for this attempt and saved before the callback runs,
                        // so a callback that reloads the properties sees it.
                        clockProps.setRating(ratingTryFin, Rating.Later);
                        clockProps.save(getActivity().getSharedPreferences("LearnAClockProps", Context.MODE_PRIVATE));
                        if (callback != null) {
                            callback.callback(getActivity());
                        }
                    }
                });

        return builder.create();
    }

    protected Uri buildMarketUri(String packageName) {
        // The package name is appended as the id query value without escaping.
        return Uri.parse("market://details?id=" + packageName);
    }

    /**
     * The package name is unused here; overriding subclasses receive it.
     */
    protected void handleActivityNotFound(String packageName) {
        Toast.makeText(getActivity(), "Unable to find market app", Toast.LENGTH_LONG).show();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }
}
