/*
 * Shows the levels as a grid of thumbnails and turns a tap into a dialog. Levels past the
 * subclass's last enabled index get an IAB or disabled-info dialog, locked levels get a
 * locked-info dialog, and the rest get a level-info dialog; both of the last two can start the
 * main activity for that level. Each resume reapplies the stored language, reloads level progress
 * from the LearnAClockProps preferences and rebuilds the adapter, whose thumbnails follow each
 * level's progress. Subclasses supply the activity classes, the dialogs, the thumbnail arrays and
 * the enabled-level limit.
 */
package eu.fenteno.learnaclock;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import eu.fenteno.learnaclock.base.R;
import eu.fenteno.learnaclock.dialogs.AskForIabDialog;
import eu.fenteno.learnaclock.dialogs.LevelInfoDialog;
import eu.fenteno.learnaclock.dialogs.LevelInfoDisabledDialog;
import eu.fenteno.learnaclock.dialogs.LevelInfoLockedDialog;
import eu.fenteno.learnaclock.dialogs.whatisnew.WhatIsNewDeMaximDialog;
import eu.fenteno.learnaclock.ex.Exercise;
import eu.fenteno.learnaclock.ex.ExerciseGenerator;
import eu.fenteno.learnaclock.props.AbstractProperties;
import eu.fenteno.learnaclock.props.ClockProperties;

/**
 * This activity allows for selection of a level, the level itself is run by
 * {@link MainActivity}.
 * 
 */
public abstract class LevelSelectionActivity extends BaseActivity {

	/** The log tag for Android's logging system. */
	@SuppressWarnings("unused")
	private static final String TAG = "LevelSelectionActivity";
	
	// titles of the levels
	public static Integer[] mLevelTitles = { R.string.title_lvl_1, R.string.title_lvl_2, R.string.title_lvl_3,
			R.string.title_lvl_4, R.string.title_lvl_5, R.string.title_lvl_6, R.string.title_lvl_7,
			R.string.title_lvl_8, R.string.title_lvl_9, R.string.title_lvl_10, R.string.title_lvl_11,
			R.string.title_lvl_12, R.string.title_lvl_13, R.string.title_lvl_14 };

	/**
	 * Loaded in onResume and read by the click handler, startMainActivity and
	 * ImageAdapter.getView, so it stays null until the first resume.
	 */
	private ClockProperties properties = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.level_selection);
		getActionBar().setHomeButtonEnabled(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
                
                // Runs first so that a language change made in the preferences screen takes effect
                // when the user returns.
                initResources();
                
                // Reloaded on every resume so that progress changed while playing a level shows in
                // the grid. It must be set before the adapter below draws, since getView reads it.
                properties = AbstractProperties.getPropertiesInstance(getSharedPreferences("LearnAClockProps",
		    Context.MODE_PRIVATE));
                
                getActionBar().setTitle(getResources().getString(R.string.level_selection));
		
		GridView gridview = (GridView) findViewById(R.id.gridview);
		gridview.setAdapter(new ImageAdapter(this));
                
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                                
                                Bundle arguments = new Bundle();
                                // The grid position is the zero-based level index handed to the
                                // dialogs.
                                arguments.putInt("ARG_LVL", position);

                                // Example: if getStartDisabledLevel() returns 4, positions 0 to 4
                                // pass. Position 5 or later opens one of the dialogs below and
                                // returns without starting the level.
                                if (position > getStartDisabledLevel()) {
                                    // Because isIabAvailable() returns false as defined here, this
                                    // branch falls through to the disabled-info dialog.
                                    if (isIabAvailable() && properties.isAskIab()) {
                                        AskForIabDialog d = createAskForIabDialog();
                                        d.show(getFragmentManager(), "ask for IAB");
                                    } else {
                                        LevelInfoDisabledDialog d = createLevelInfoDisabledDialog();
                                        d.setArguments(arguments);
                                        d.show(getFragmentManager(), "levelinfo_disabled");
                                    }
                                    return;
                                }

                                // A locked level can still be started, but only through the unlock
                                // button of the locked-info dialog.
                                if (properties.getLevelProgress(position) == ClockProperties.LevelProgress.Locked) {
                                    LevelInfoLockedDialog d = new LevelInfoLockedDialog();
                                    d.setArguments(arguments);
                                    d.setUnlockListener(new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int id) {
							startMainActivity(position);
						}
                                        });
                                    d.show(getFragmentManager(), "levelinfo_locked");
                                } else {
                                    LevelInfoDialog d = new LevelInfoDialog();
                                    d.setArguments(arguments);
                                    d.setClickListener(new DialogInterface.OnClickListener() {
                                        
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            startMainActivity(position);
                                        }
                                    });
                                    d.show(getFragmentManager(), "levelinfo");
                                }
			}
		});
                
                // the German "what is new" hint is shown unless it was shown before
                // and only if the device locale is German
                if (!properties.wasWhatisnewDeMaximShown() && getResources().getConfiguration()
                    .locale.getLanguage().equals("de")) {
                    WhatIsNewDeMaximDialog dialog = new WhatIsNewDeMaximDialog();
                    dialog.show(getFragmentManager(), "what is new");
                }
		
	}

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.level_sel_menu, menu);
            return true;
        }
        
	/**
	 * Opens the preferences.
	 */
	public void onSettingsClick(MenuItem item) {
		final Intent intent = new Intent(this, getAppPreferencesActivityClass());
		// These are PreferenceActivity's no-headers and show-fragment extras. They open the screen
		// directly on CommonPrefsFragment, which AppPreferencesActivity.isValidFragment accepts.
		intent.putExtra(":android:no_headers", true);
		intent.putExtra(":android:show_fragment", AppPreferencesActivity.CommonPrefsFragment.class.getName());
		startActivity(intent);
	}

	/**
         * @param level the level to start
        */
	public void startMainActivity(int level) {
		final Intent levelIntent = new Intent(this, getMainActivityClass());
		levelIntent.putExtra("level", level);
		// The level's progress is read from properties at the moment of the tap and passed along
		// with the level number.
		levelIntent.putExtra("progress", properties.getLevelProgress(level));
		// State that TimeContext, ExerciseGenerator and Exercise keep in the default preferences
		// is cleared on every level start, before the new activity is launched.
		clearStatePrefs();
		startActivity(levelIntent);
	}

	private void clearStatePrefs() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		TimeContext.clearPrefs(prefs);
		ExerciseGenerator.clearPrefs(prefs);
		Exercise.clearPrefs(prefs);
	}
        
        /*** 
         * Indicates if IAB is available or not
         * @return true if IAB is available
         */
        protected boolean isIabAvailable() {
            // Returns false here, so the IAB dialog can appear only in a subclass that overrides
            // this.
            return false;
        }
        
        protected abstract AskForIabDialog createAskForIabDialog();
        
        protected abstract LevelInfoDisabledDialog createLevelInfoDisabledDialog();

	protected abstract Class<? extends MainActivity> getMainActivityClass();

	public abstract Class<? extends AppPreferencesActivity> getAppPreferencesActivityClass();

	// references to our images
	protected abstract Integer[] getThumbIds();
        
        // references to our locked images
        protected abstract Integer[] getLockedThumbIds();
        
        
        /**
         * Like getThumbIds() and getLockedThumbIds(), this array is indexed by level position.
         * Each of the three arrays needs at least as many entries as getThumbIds(), which sets the
         * grid count.
         */
        protected abstract Integer[] getStarredThumbIds();
       /***
        * @return the last enabled level, all levels above it are disabled
        */
        protected abstract int getStartDisabledLevel();

	public class ImageAdapter extends BaseAdapter {
		private Context mContext;

		public ImageAdapter(Context c) {
			mContext = c;
		}

		public int getCount() {
			// The normal thumbnail array sets the number of grid cells. mLevelTitles and the other
			// thumbnail arrays are indexed by the same positions.
			return getThumbIds().length;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view;

			// Recycled views are reused, so the image and title below are reassigned for every
			// position.
			if (convertView == null) {
				// if it's not recycled, initialize some attributes
				LayoutInflater inflater = getLayoutInflater();
				view = inflater.inflate(R.layout.level_selection_item, null);
			} else {
				view = convertView;
			}

			ImageView imageView = (ImageView) view.findViewById(R.id.ls_imageview);
                        // Starred and Locked levels use their own thumbnail arrays; any other
                        // progress value uses the normal one.
                        switch (properties.getLevelProgress(position)) {
                            case Starred:
                                imageView.setImageResource(getStarredThumbIds()[position]);    
                                break;
                            case Locked:
                                imageView.setImageResource(getLockedThumbIds()[position]);
                                break;
                            default:
                                imageView.setImageResource(getThumbIds()[position]);
                        }

			TextView titleView = (TextView) view.findViewById(R.id.ls_titleview);
			// The title is set only if the item layout contains a title view.
			if (titleView != null) {
				String txt = getResources().getString(mLevelTitles[position]);
				titleView.setText(txt);
			}
			return view;
		}

	}
}
