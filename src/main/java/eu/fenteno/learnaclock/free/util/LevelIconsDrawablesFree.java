/*
 * Holds three parallel arrays of drawable resource ids, 14 entries each, where index i shows level
 * i+1. The length matches the 14 level slots AbstractProperties keeps.
 * AbstractLevelSelectionActivityFree returns mThumbIds and mThumbIdsLocked from here.
 */
package eu.fenteno.learnaclock.free.util;

import eu.fenteno.learnaclock.R;

/**
 * Holds the drawable used for the level selection.
 *
 */
public interface LevelIconsDrawablesFree {
	/**
	 * Levels 1 to 6 use their plain icon, while levels 7 to 14 use the locked-disabled icon, as
	 * they do in all three arrays.
	 */
	public static final Integer[] mThumbIds = {
		R.drawable.level_1_196, R.drawable.level_2_196, R.drawable.level_3_196, R.drawable.level_4_196,
		R.drawable.level_5_196, R.drawable.level_6_196, R.drawable.level_7_locked_disabled_196, R.drawable.level_8_locked_disabled_196,
		R.drawable.level_9_locked_disabled_196, R.drawable.level_10_locked_disabled_196, R.drawable.level_11_locked_disabled_196, R.drawable.level_12_locked_disabled_196,
		R.drawable.level_13_locked_disabled_196, R.drawable.level_14_locked_disabled_196
	};
	
	/**
	 * Only level 1 keeps its plain icon; levels 2 to 6 show their locked icon.
	 */
	public static final Integer[] mThumbIdsLocked = {
		R.drawable.level_1_196, R.drawable.level_2_locked_196, R.drawable.level_3_locked_196, R.drawable.level_4_locked_196,
		R.drawable.level_5_locked_196, R.drawable.level_6_locked_196, R.drawable.level_7_locked_disabled_196, R.drawable.level_8_locked_disabled_196,
		R.drawable.level_9_locked_disabled_196, R.drawable.level_10_locked_disabled_196, R.drawable.level_11_locked_disabled_196, R.drawable.level_12_locked_disabled_196,
		R.drawable.level_13_locked_disabled_196, R.drawable.level_14_locked_disabled_196
	};
	
	/**
	 * Levels 1 to 6 use starred icons; levels 7 to 14 stay locked-disabled.
	 */
	public static final Integer[] mThumbIdsStarred = {

		R.drawable.level_1_starred_196, R.drawable.level_2_starred_196, R.drawable.level_3_starred_196, R.drawable.level_4_starred_196,
		R.drawable.level_5_starred_196, R.drawable.level_6_starred_196, R.drawable.level_7_locked_disabled_196, R.drawable.level_8_locked_disabled_196,
		R.drawable.level_9_locked_disabled_196, R.drawable.level_10_locked_disabled_196, R.drawable.level_11_locked_disabled_196, R.drawable.level_12_locked_disabled_196,
		R.drawable.level_13_locked_disabled_196, R.drawable.level_14_locked_disabled_196
	};
}
