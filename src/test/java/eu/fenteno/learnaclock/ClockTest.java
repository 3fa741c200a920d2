/*
 * Robolectric tests that open a level of the free edition and drive its clock directly. Each test
 * writes timeCtx.time on the clock's thread, then draws a frame into a bitmap or dispatches
 * made-up touch events. It then lets the main looper run with idle, so that posted work finishes
 * before drawn colours, set times, spoken words or restored state are checked.
 */
package eu.fenteno.learnaclock;

import static eu.fenteno.learnaclock.HostAccess.clock;
import static eu.fenteno.learnaclock.HostAccess.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import eu.fenteno.learnaclock.base.R;
import eu.fenteno.learnaclock.free.MainActivityFree;
import eu.fenteno.learnaclock.util.time.Time;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** The clock of a level, speaking its time, and its state across a pause. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClockTest {

    /**
     * Runs before each test, so that speech is English and there is no intro animation; commit
     * writes the values at once, before the test creates its activity.
     */
    @Before
    public void englishVoiceWithoutIntro() {
        HostAccess.prefs().edit().putString("pref_languages_key", "EN_TTS").putBoolean("pref_animation_key", false).commit();
    }

    /** The device's surface: each frame of the clock's drawing thread goes into the bitmap. */
    static Bitmap drawFrame(ClockViewThread thread) throws InterruptedException {
        // ARGB_8888 keeps full colour depth, so the exact RGB values checked later can appear.
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        // A dynamic proxy implements the holder: lockCanvas returns a canvas over the bitmap, and
        // every other method returns null.
        thread.surfaceHolder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) ->
                        method.getName().equals("lockCanvas") ? new Canvas(bitmap) : null);
        // doRun is called on the test thread rather than by starting the thread, so the frame is
        // in the bitmap when it returns.
        thread.doRun();
        return bitmap;
    }

    /** A finger at the given angle (degrees from 12 o'clock) and radius of the 400 px dial. */
    static void touch(View clockView, int action, double degrees, double radius) {
        // Uses a 4 px margin and a 392 px span. Radius 0 gives the centre (200, 200), and radius
        // 0.5 reaches the edge. For 90 degrees at radius 0.4, x = 4 + 392 * 0.9 = 356.8 and y =
        // 200.
        float x = (float) (4 + 392 * (0.5 + radius * Math.sin(Math.toRadians(degrees))));
        // The cosine is subtracted because screen y grows downward, so 0 degrees points up to 12
        // o'clock.
        float y = (float) (4 + 392 * (0.5 - radius * Math.cos(Math.toRadians(degrees))));
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; meta state 0 means no modifier keys.
        clockView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * Samples one pixel in each 4 x 4 block, 10,000 pixels of a 400 x 400 frame, enough to catch
     * large areas of colour.
     */
    private static Set<Integer> colours(Bitmap bitmap) {
        Set<Integer> colours = new HashSet<>();
        for (int x = 0; x < bitmap.getWidth(); x += 4) {
            for (int y = 0; y < bitmap.getHeight(); y += 4) {
                // The mask drops alpha, so colours compare as 0xRRGGBB.
                colours.add(bitmap.getPixel(x, y) & 0xFFFFFF);
            }
        }
        return colours;
    }

    @Test
    public void clockIsDrawnAndDraggedHandSnapsToTheLevelStep() throws Exception {
        MainActivityFree activity = HostAccess.startLevel(4);
        ClockViewThread thread = clock(activity);
        thread.timeCtx.time = new Time(3, 0, false);
        Set<Integer> drawn = colours(drawFrame(thread));
        assertTrue(drawn.contains(0xBDBDBD) && drawn.contains(0xC8C8C8));   // gray fabric behind the dial
        assertTrue(drawn.contains(0xEF6C00) || drawn.contains(0xF57C00));   // orange hour disc
        assertTrue(drawn.contains(0x2E7D32) || drawn.contains(0x388E3C));   // green minute ring

        View clockView = activity.findViewById(R.id.clockView);
        // Grabs the hand at 12 o'clock, 0.4 of the dial from the centre, and drags it clockwise.
        touch(clockView, MotionEvent.ACTION_DOWN, 0, 0.4);
        touch(clockView, MotionEvent.ACTION_MOVE, 60, 0.4);
        // The drag ends at 100 degrees, which is 100 / 6 ≈ 16.7 minutes. The test accepts the
        // five-minute steps 15 or 20 on either side.
        touch(clockView, MotionEvent.ACTION_MOVE, 100, 0.4);
        touch(clockView, MotionEvent.ACTION_UP, 100, 0.4);
        // Two seconds of looper time let the snap finish before the time is read.
        idle(2000);
        Time set = thread.timeCtx.time;
        assertEquals(3, set.getHours());
        assertEquals(0, set.getMinutes() % 5);
        assertTrue(set.getMinutes() == 15 || set.getMinutes() == 20);
    }

    @Test
    public void sunAndMoonShowOnTheTwentyFourHourLevels() throws Exception {
        MainActivityFree activity = HostAccess.startLevel(12);
        ClockViewThread thread = clock(activity);
        // Noon, then midnight, in 24-hour form; the test looks for the sun's colour, then the
        // moon's.
        thread.timeCtx.time = new Time(12, 0, true);
        assertTrue(colours(drawFrame(thread)).contains(0xFFD600));
        thread.timeCtx.time = new Time(0, 0, true);
        assertTrue(colours(drawFrame(thread)).contains(0xECEFF1));

        // at 23 o'clock the hand is grabbed at 11 only, and moves from there
        thread.timeCtx.time = new Time(23, 0, true);
        View clockView = activity.findViewById(R.id.clockView);
        // 180 degrees is 6 o'clock; a tap there must leave the 23 o'clock hand where it is.
        touch(clockView, MotionEvent.ACTION_DOWN, 180, 0.4);
        touch(clockView, MotionEvent.ACTION_UP, 180, 0.4);
        idle(2000);
        assertEquals(23, thread.timeCtx.time.getHours());
        // 330 degrees is 11 on the face; dragging to 300 degrees (10) lowers the time to 22.
        touch(clockView, MotionEvent.ACTION_DOWN, 330, 0.4);
        touch(clockView, MotionEvent.ACTION_MOVE, 300, 0.4);
        touch(clockView, MotionEvent.ACTION_UP, 300, 0.4);
        idle(2000);
        assertEquals(22, thread.timeCtx.time.getHours());
    }

    @Test
    public void speakButtonCountsAndSaysTheTime() {
        // Built with its controller rather than startLevel, so the same activity can later be
        // paused and resumed.
        ActivityController<MainActivityFree> level = Robolectric.buildActivity(MainActivityFree.class,
                new Intent(HostAccess.app(), MainActivityFree.class).putExtra("level", 4)).setup();
        MainActivityFree activity = level.get();
        // Runs the init callback of the engine created last, so speech can start.
        TextToSpeech tts = HostAccess.startTts(Locale.ENGLISH);
        clock(activity).timeCtx.time = new Time(3, 15, false);
        activity.findViewById(R.id.btn_gorovi).performClick();
        assertEquals("It is 3:15", ShadowToast.getTextOfLatestToast());
        // Thirty seconds of looper time, in 1 s steps, for the counting to reach its end.
        for (int s = 0; s < 30; s++) {
            idle(1000);
        }
        // Hours are counted up to 3 and minutes in fives up to 15, then the time is said.
        assertEquals(List.of("Let's count the hours", "1", "2", "3", "Let's count the minutes", "5", "10", "15", "It is", "3 15"),
                HostAccess.spoken(tts));

        // left while counting and come back: the button speaks again
        activity.findViewById(R.id.btn_gorovi).performClick();
        level.pause();
        idle(1000);
        level.resume();
        // startTts is called again after resume and takes whichever engine was created last.
        TextToSpeech again = HostAccess.startTts(Locale.ENGLISH);
        // Clears the toast record, so the check proves the second press showed a toast of its own.
        ShadowToast.reset();
        activity.findViewById(R.id.btn_gorovi).performClick();
        assertEquals("It is 3:15", ShadowToast.getTextOfLatestToast());
        idle(1000);
        assertEquals("Let's count the hours", HostAccess.spoken(again).get(0));
    }

    @Test
    public void leavingTheLevelKeepsTimeStrikeAndExercise() {
        ActivityController<MainActivityFree> first = Robolectric.buildActivity(MainActivityFree.class,
                new Intent(HostAccess.app(), MainActivityFree.class).putExtra("level", 4)).setup();
        ClockViewThread thread = clock(first.get());
        // Switches to exercise mode, then asks for a task.
        first.get().findViewById(R.id.mode_exercise_btn).performClick();
        first.get().findViewById(R.id.btn_exercise).performClick();
        Time task = new Time(thread.timeCtx.getExercise().getTime());
        // The hour is one past the task's, mod 12, with 5 minutes: a task at 11 gives 12:05, at 12
        // gives 1:05, so the time is always wrong.
        Time wrong = new Time(task.getHours() % 12 + 1, 5, false);
        thread.timeCtx.time = new Time(wrong);
        // Time, strike and help are set just before teardown, so the new activity can only get
        // them from saved state.
        thread.timeCtx.succeededStrike = 3;
        first.get().findViewById(R.id.btn_help_exercise).performClick();
        first.pause().stop().destroy();

        // A fresh activity for the same level, started as from the grid.
        ClockViewThread back = clock(HostAccess.startLevel(4));
        assertEquals(wrong, back.timeCtx.time);
        assertEquals(3, back.getSucceededStrike());
        assertEquals(task, back.timeCtx.getExercise().getTime());
        assertTrue(back.timeCtx.getExercise().isShowHelp());
        // the help hands start from where the child had set the clock
        assertEquals(wrong, back.timeCtx.helpTime);
    }
}
