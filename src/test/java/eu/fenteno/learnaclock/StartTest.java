/*
 * Starts the launcher the way the system resolves it, through the package's MAIN and LAUNCHER
 * intent, and checks how it moves on to the level grid. launch asserts that there is exactly one
 * launcher, loads its class by name and builds it as a StartActivity; openedLevelSelection takes
 * the next started intent and builds the free level selection from it. One test lets two seconds
 * pass on the main looper, and the other taps the logo and pauses the start screen before the
 * delay runs out.
 */
package eu.fenteno.learnaclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

import eu.fenteno.learnaclock.base.R;

import eu.fenteno.learnaclock.free.LevelSelectionActivityFree;

/** The launcher that the manifest names opens the level grid. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Resolving the launcher through the package manager ties the test to the manifest rather than
     * to a class name; asSubclass throws ClassCastException if the launcher is not a
     * StartActivity.
     */
    static ActivityController<? extends StartActivity> launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        assertEquals(1, found.size());
        Class<?> launcher = Class.forName(found.get(0).activityInfo.name);
        return Robolectric.buildActivity(launcher.asSubclass(StartActivity.class)).setup();
    }

    static LevelSelectionActivity openedLevelSelection(StartActivity start) {
        // getNextStartedActivity takes the recorded intent off the queue, so a later peek sees
        // only intents started after it.
        Intent next = shadowOf(start).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(LevelSelectionActivityFree.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(LevelSelectionActivityFree.class, next).setup().get();
    }

    @Test
    public void launcherOpensLevelGridAfterTwoSeconds() throws Exception {
        StartActivity start = launch().get();
        // Right after setup nothing has been started; the grid only follows once the main looper
        // has moved on by the 2000 ms delay.
        assertEquals(null, shadowOf(start).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        GridView grid = openedLevelSelection(start).findViewById(R.id.gridview);
        // The grid's adapter holds 14 entries.
        assertEquals(14, grid.getAdapter().getCount());
    }

    @Test
    public void tapOnLogoOpensLevelGrid() throws Exception {
        ActivityController<? extends StartActivity> controller = launch();
        StartActivity start = controller.get();
        start.findViewById(R.id.imageViewLogo).performClick();
        assertNotNull(openedLevelSelection(start));
        // the grid covers the start screen, which pauses: no second grid after the delay
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(null, shadowOf(start).peekNextStartedActivity());
    }
}
