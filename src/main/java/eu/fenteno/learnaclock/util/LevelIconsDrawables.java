/*
 * Holds three parallel tables of 14 drawable resource ids for level icons: plain, locked and
 * starred. The same index selects the same level's icon in each table, so callers pick a table by
 * the level's state and then index into it. As interface fields these arrays are implicitly
 * public, static and final.
 */
package eu.fenteno.learnaclock.util;

import eu.fenteno.learnaclock.base.R;

public interface LevelIconsDrawables {

	Integer[] mThumbIds = {
			R.drawable.level_1_196, R.drawable.level_2_196,
			R.drawable.level_3_196, R.drawable.level_4_196,
			R.drawable.level_5_196, R.drawable.level_6_196,
			R.drawable.level_7_196, R.drawable.level_8_196,
			R.drawable.level_9_196, R.drawable.level_10_196,
			R.drawable.level_11_196, R.drawable.level_12_196,
			R.drawable.level_13_196, R.drawable.level_14_196
	};
	
	/**
	 * The first entry reuses the plain level 1 icon, so index 0 looks the same in the plain and
	 * locked tables.
	 */
	Integer[] mThumbIdsLocked = {
			R.drawable.level_1_196, R.drawable.level_2_locked_196,
			R.drawable.level_3_locked_196, R.drawable.level_4_locked_196,
			R.drawable.level_5_locked_196, R.drawable.level_6_locked_196,
			R.drawable.level_7_locked_196, R.drawable.level_8_locked_196,
			R.drawable.level_9_locked_196, R.drawable.level_10_locked_196,
			R.drawable.level_11_locked_196, R.drawable.level_12_locked_196,
			R.drawable.level_13_locked_196, R.drawable.level_14_locked_196
	};
	
	
	/**
	 * Same order and length as the two tables above.
	 */
	Integer[] mThumbIdsStarred = {
			R.drawable.level_1_starred_196, R.drawable.level_2_starred_196,
			R.drawable.level_3_starred_196, R.drawable.level_4_starred_196,
			R.drawable.level_5_starred_196, R.drawable.level_6_starred_196,
			R.drawable.level_7_starred_196, R.drawable.level_8_starred_196,
			R.drawable.level_9_starred_196, R.drawable.level_10_starred_196,
			R.drawable.level_11_starred_196, R.drawable.level_12_starred_196,
			R.drawable.level_13_starred_196, R.drawable.level_14_starred_196
	};
	
}
