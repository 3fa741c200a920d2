/*
 * Robolectric tests of the free edition's level grid. Progress is written as ClockProperties into
 * the LearnAClockProps preferences before the grid opens, and the item icons must match it. Taps
 * open info dialogs that are found by fragment tag after the looper runs. Their buttons start a
 * level, the store page or the settings, or change stored flags, all checked through the next
 * started intent or the stored properties.
 */
package eu.fenteno.learnaclock;

import static eu.fenteno.learnaclock.HostAccess.dialog;
import static eu.fenteno.learnaclock.HostAccess.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import eu.fenteno.learnaclock.base.R;
import eu.fenteno.learnaclock.free.AppPreferencesActivityFree;
import eu.fenteno.learnaclock.free.LevelSelectionActivityFree;
import eu.fenteno.learnaclock.free.MainActivityFree;
import eu.fenteno.learnaclock.props.AbstractProperties;
import eu.fenteno.learnaclock.props.ClockProperties;
import eu.fenteno.learnaclock.props.ClockProperties.LevelProgress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The level grid, its dialogs, and the German news. */
@RunWith(RobolectricTestRunner.class)
public class LevelSelectionTest {

    /**
     * The file where the app keeps ClockProperties; tests write it before opening the grid.
     */
    private static SharedPreferences propsFile() {
        return HostAccess.app().getSharedPreferences("LearnAClockProps", Context.MODE_PRIVATE);
    }

    private static ClockProperties props() {
        return AbstractProperties.getPropertiesInstance(propsFile());
    }

    /**
     * setup runs create, start and resume, so the grid and any dialog shown at start exist on
     * return.
     */
    private static LevelSelectionActivity open() {
        return Robolectric.buildActivity(LevelSelectionActivityFree.class).setup().get();
    }

    private static GridView grid(LevelSelectionActivity activity) {
        return activity.findViewById(R.id.gridview);
    }

    /** A tap on the level at the grid position (0-based). */
    private static void tap(LevelSelectionActivity activity, int position) {
        GridView grid = grid(activity);
        // Calls the grid's item click listener with a newly built item view, the position and id
        // 0.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, 0);
    }

    private static int icon(GridView grid, int position) {
        ImageView image = grid.getAdapter().getView(position, null, grid).findViewById(R.id.ls_imageview);
        // The resource id the drawable was made from names the icon, such as level_2_196 for an
        // unlocked level.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void gridShowsEachLevelWithTheIconOfItsProgress() {
        ClockProperties props = props();
        // Level 1 is starred and level 2 unlocked; later levels keep their default, which the
        // icons show as locked.
        props.setLevelProgress(0, LevelProgress.Starred);
        props.setLevelProgress(1, LevelProgress.Unlocked);
        // Saved before the grid opens, so the activity reads it at creation.
        props.save(propsFile());
        LevelSelectionActivity activity = open();
        GridView grid = grid(activity);

        assertEquals("Choose a level", activity.getActionBar().getTitle());
        // Fourteen levels; position 12 is the 24-hour level.
        assertEquals(14, grid.getAdapter().getCount());
        assertEquals("24 hours", ((TextView) grid.getAdapter().getView(12, null, grid).findViewById(R.id.ls_titleview)).getText());
        assertEquals(R.drawable.level_1_starred_196, icon(grid, 0));
        assertEquals(R.drawable.level_2_196, icon(grid, 1));
        assertEquals(R.drawable.level_3_locked_196, icon(grid, 2));
        // Position 7 shows the disabled variant of the locked icon.
        assertEquals(R.drawable.level_8_locked_disabled_196, icon(grid, 7));
        // each title shows in full, above the next row
        for (int i = 0; i < grid.getChildCount(); i++) {
            View item = grid.getChildAt(i);
            assertTrue(((TextView) item.findViewById(R.id.ls_titleview)).getLineCount() <= 2);
            // Compares each item with the one a row below; items in the last row have none.
            if (i + grid.getNumColumns() < grid.getChildCount()) {
                assertTrue(item.getBottom() <= grid.getChildAt(i + grid.getNumColumns()).getTop());
            }
        }
    }

    @Test
    public void levelDialogsStartTheLevelOrTellWhyNot() {
        LevelSelectionActivity activity = open();
        // With no stored progress, level 1 opens and is passed to the level as Unlocked.
        tap(activity, 0);
        AlertDialog info = dialog(activity, "levelinfo");
        assertEquals("Level 1", ((TextView) info.findViewById(R.id.info_level_title)).getText());
        assertEquals("\"Full hours\"", ((TextView) info.findViewById(R.id.info_level_title2)).getText());
        press(info, AlertDialog.BUTTON_POSITIVE);
        Intent level = HostAccess.nextStarted();
        assertEquals(MainActivityFree.class.getName(), level.getComponent().getClassName());
        // The level extra is the 0-based grid position.
        assertEquals(0, level.getIntExtra("level", -1));
        assertEquals(LevelProgress.Unlocked, level.getSerializableExtra("progress"));

        // Position 3 is locked: confirming its dialog starts nothing.
        tap(activity, 3);
        press(dialog(activity, "levelinfo_locked"), AlertDialog.BUTTON_POSITIVE);
        assertNull(HostAccess.nextStarted());

        // Position 8 is outside the free edition; the positive button leads to the full edition's
        // store page.
        tap(activity, 8);
        AlertDialog disabled = dialog(activity, "levelinfo_disabled");
        assertEquals("This level is not part of the free edition. Install the full edition?",
                ((TextView) disabled.findViewById(R.id.info_locked_disabled)).getText().toString());
        press(disabled, AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=eu.fenteno.learnaclock.full", HostAccess.nextStarted().getDataString());

        tap(activity, 9);
        // Neutral sets the try-full-version flag, and negative clears it; the level is tapped
        // again to reopen the dialog.
        press(dialog(activity, "levelinfo_disabled"), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(true, props().isTryFullVersion());
        tap(activity, 9);
        press(dialog(activity, "levelinfo_disabled"), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(props().isTryFullVersion());
    }

    @Test
    public void germanInterfaceShowsTheNewsOnceAndLeadsToTheSettings() {
        // German is set before the grid opens, so the news dialog shows on this first open.
        HostAccess.prefs().edit().putString("pref_languages_key", "DE_TTS").commit();
        LevelSelectionActivity activity = open();
        press(dialog(activity, "what is new"), AlertDialog.BUTTON_POSITIVE);
        Intent settings = HostAccess.nextStarted();
        assertEquals(AppPreferencesActivityFree.class.getName(), settings.getComponent().getClassName());
        // the German settings hold the German quarter choices
        PreferenceFragment fragment = (PreferenceFragment) Robolectric.buildActivity(AppPreferencesActivityFree.class, settings)
                .setup().get().getFragmentManager().getFragments().get(0);
        assertNotNull(fragment.findPreference("pref_quartervor_key"));
        // A second grid finds no news dialog, so the news shows only once.
        assertNull(dialog(open(), "what is new"));
    }
}
