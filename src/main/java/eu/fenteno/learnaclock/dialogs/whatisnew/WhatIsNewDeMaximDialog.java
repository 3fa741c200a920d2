/*
 * Gives the German "what is new" dialog its layout and sets a "shown" flag in the stored
 * properties, whichever button is pressed. The OK button also opens the preferences screen.
 */
package eu.fenteno.learnaclock.dialogs.whatisnew;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceActivity;

import eu.fenteno.learnaclock.AppPreferencesActivity;
import eu.fenteno.learnaclock.LevelSelectionActivity;
import eu.fenteno.learnaclock.base.R;
import eu.fenteno.learnaclock.props.AbstractProperties;
import eu.fenteno.learnaclock.props.ClockProperties;

public class WhatIsNewDeMaximDialog extends AbstractWhatIsNewDialog {

    @Override
    protected int getLayout() {
        return R.layout.whatisnew_de_maxim;
    }

    @Override
    protected void onLater() {
        setProperty();
    }

    @Override
    protected void onOK() {
        setProperty();

        // The host activity must be a LevelSelectionActivity, because it supplies the preferences
        // activity class.
        Intent intent = new Intent(getActivity(), ((LevelSelectionActivity) getActivity()).getAppPreferencesActivityClass());
        // These extras open the common preferences fragment directly, without the headers list.
        intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, AppPreferencesActivity.CommonPrefsFragment.class.getName());
        startActivity(intent);
    }

    /**
     * Loads the properties, sets the flag and saves them back to the same "LearnAClockProps"
     * preferences.
     */
    private void setProperty() {
        SharedPreferences prefs = getActivity().getSharedPreferences("LearnAClockProps", Context.MODE_PRIVATE);
        ClockProperties props = AbstractProperties.getPropertiesInstance(prefs);
        props.setWhatisnewDeMaximShown(true);
        props.save(prefs);
    }
}
