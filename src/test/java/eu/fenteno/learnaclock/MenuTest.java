/*
 * Drives the free edition's main screen under Robolectric through HostAccess: each test starts a
 * level, reads or taps its options menu, and checks the toasts, stored preferences, clock state
 * and dialogs that follow. The first test uses the first menu item as a toggle whose icon names
 * the mode a tap would switch to, on level 12 for the hour display and on level 1 for the quarter
 * words. The second walks the help dialogs tagged "HELP" by pressing their positive button. The
 * third counts how often the 24-hour hint appears over several level starts, using the ask counter
 * stored in ClockProperties.
 */
package eu.fenteno.learnaclock;

import static eu.fenteno.learnaclock.HostAccess.clock;
import static eu.fenteno.learnaclock.HostAccess.dialog;
import static eu.fenteno.learnaclock.HostAccess.optionsMenu;
import static eu.fenteno.learnaclock.HostAccess.press;
import static eu.fenteno.learnaclock.HostAccess.tapMenuItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.fenteno.learnaclock.base.R;
import eu.fenteno.learnaclock.free.MainActivityFree;
import eu.fenteno.learnaclock.props.AbstractProperties;
import eu.fenteno.learnaclock.props.ClockProperties;
import eu.fenteno.learnaclock.skins.AbstractSkin.ClockReadMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The menu of a level, its help pages, and the 24-hour hint. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /**
     * Returns the resource id that the first menu item's icon was created from, read through
     * Robolectric's drawable shadow, so the tests can compare it with R.drawable ids.
     */
    private static int icon(Menu menu) {
        return shadowOf(menu.getItem(0).getIcon()).getCreatedFromResId();
    }

    /**
     * Depth-first search of the view tree for a TextView whose text equals the given string
     * exactly; it returns true at the first match and false when nothing matches, so a dialog can
     * be checked for a text without knowing its layout.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void menuSwitchesTheHourDisplayAndTheQuarterWords() {
        // Level 12 starts in 24-hour display: before the tap the icon is mode12, the state a tap
        // gives, and after the tap it is mode24; switching to 12 hours also sets the skin's read
        // mode to TIMEOFDAY.
        MainActivityFree day = HostAccess.startLevel(12);
        Menu menu = optionsMenu(day);
        assertEquals(R.drawable.mode12, icon(menu));
        tapMenuItem(menu, 0);
        assertEquals("12-hour display", ShadowToast.getTextOfLatestToast());
        assertFalse(clock(day).isDisplay24());
        assertEquals(ClockReadMode.TIMEOFDAY, clock(day).getSkin().getClockReadMode());
        assertEquals(R.drawable.mode24, icon(optionsMenu(day)));

        // On level 1 the same first item toggles quarter words instead, and each tap flips the
        // stored pref_quarterhalf_key and shows a toast naming the new state.
        MainActivityFree quarters = HostAccess.startLevel(1);
        menu = optionsMenu(quarters);
        assertEquals(R.drawable.quarterq, icon(menu));
        tapMenuItem(menu, 0);
        assertEquals("Quarters instead of minutes", ShadowToast.getTextOfLatestToast());
        assertTrue(HostAccess.prefs().getBoolean("pref_quarterhalf_key", false));
        // Turning quarter words on also moves the skin's read mode to ALTERNATIVE.
        assertEquals(ClockReadMode.ALTERNATIVE, clock(quarters).getSkin().getClockReadMode());
        tapMenuItem(menu, 0);
        assertEquals("Minutes instead of quarters", ShadowToast.getTextOfLatestToast());
        // The default of true makes this check fail if the second tap removed the key instead of
        // storing false.
        assertFalse(HostAccess.prefs().getBoolean("pref_quarterhalf_key", true));

        // Level 0's menu holds one item only, unlike levels 1 and 12.
        assertEquals(1, optionsMenu(HostAccess.startLevel(0)).size());
    }

    @Test
    public void aboutShowsTheHelpPagesAndEndsOnTheLevelInfo() {
        MainActivityFree activity = HostAccess.startLevel(3);
        Menu menu = optionsMenu(activity);
        // The help is opened through the last menu item, found by position, so an item added after
        // it would change what this taps.
        tapMenuItem(menu, menu.size() - 1);
        // The help is a chain of dialogs under the tag "HELP": two global text pages, each left
        // with the positive button, then the level info page, which is looked up again after every
        // press.
        AlertDialog page = dialog(activity, "HELP");
        assertTrue(shows(page.getWindow().getDecorView(), activity.getString(R.string.help_global1_text)));
        press(page, AlertDialog.BUTTON_POSITIVE);
        page = dialog(activity, "HELP");
        assertTrue(shows(page.getWindow().getDecorView(), activity.getString(R.string.help_global2_text)));
        press(page, AlertDialog.BUTTON_POSITIVE);
        page = dialog(activity, "HELP");
        // The info page counts levels from 1, so level index 3 shows "Level 4", and on this last
        // page the positive button reads OK.
        assertEquals("Level 4", ((TextView) page.findViewById(R.id.info_level_title)).getText());
        assertEquals("OK", page.getButton(AlertDialog.BUTTON_POSITIVE).getText());
    }

    @Test
    public void twentyFourHourHintShowsAtMostTwice() {
        // Each of two starts of level 12 shows the hint and raises the Display24 count in the
        // LearnAClockProps file, to 1 and then to 2.
        for (int shown = 1; shown <= 2; shown++) {
            assertTrue(dialog(HostAccess.startLevel(12), "display24Dialog").isShowing());
            ClockProperties props = AbstractProperties.getPropertiesInstance(
                    HostAccess.app().getSharedPreferences("LearnAClockProps", Context.MODE_PRIVATE));
            assertEquals(shown, props.getCountForAskItem(ClockProperties.AskItem.Display24));
        }
        // After two showings the hint is not shown again, neither on level 12 nor on level 13.
        assertNull(dialog(HostAccess.startLevel(12), "display24Dialog"));
        assertNull(dialog(HostAccess.startLevel(13), "display24Dialog"));
    }
}
