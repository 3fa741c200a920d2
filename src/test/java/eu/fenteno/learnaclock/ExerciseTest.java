/*
 * Robolectric tests that open a level, switch to exercise mode and answer tasks. An answer is
 * given by writing the clock's time and pressing done. The tests check the prompt in toast and
 * speech, the sound, vibration and spoken retry after a miss, the help hands, cancelling, and the
 * stored stars, unlock and rating offer. Setup names the child and starts recording sound playback
 * into played.
 */
package eu.fenteno.learnaclock;

import static eu.fenteno.learnaclock.HostAccess.clock;
import static eu.fenteno.learnaclock.HostAccess.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.View;

import eu.fenteno.learnaclock.base.R;
import eu.fenteno.learnaclock.free.MainActivityFree;
import eu.fenteno.learnaclock.props.AbstractProperties;
import eu.fenteno.learnaclock.props.ClockProperties;
import eu.fenteno.learnaclock.util.time.Time;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Locale;

/** The exercise of a level, and the progress that five right answers bring. */
@RunWith(RobolectricTestRunner.class)
public class ExerciseTest {

    private MainActivityFree activity;
    private ClockViewThread thread;
    private TextToSpeech tts;
    private List<String> played;

    @Before
    public void englishVoiceForAnna() throws Exception {
        // The child name "anna" is spoken as "Anna!" before the first prompt.
        HostAccess.prefs().edit().putString("pref_languages_key", "EN_TTS").putBoolean("pref_animation_key", false)
                .putString("pref_childnames_key", "anna").commit();
        // Called before any level opens, so every sound played afterwards reaches the list.
        played = HostAccess.recordPlayback();
    }

    private void openExercises(int level) {
        activity = HostAccess.startLevel(level);
        tts = HostAccess.startTts(Locale.ENGLISH);
        thread = clock(activity);
        // Exercise mode alone leaves done disabled; only asking a task enables it.
        activity.findViewById(R.id.mode_exercise_btn).performClick();
    }

    private Time startTask() {
        activity.findViewById(R.id.btn_exercise).performClick();
        // Three seconds of looper time for the task to be picked and announced before it is read.
        idle(3000);
        return new Time(thread.timeCtx.getExercise().getTime());
    }

    private void answer(Time time) {
        thread.timeCtx.time = new Time(time);
        activity.findViewById(R.id.btn_done_exercise).performClick();
        idle(3000);
    }

    @Test
    public void exerciseAsksChecksHelpsAndCancels() {
        openExercises(4);
        assertFalse(activity.findViewById(R.id.btn_done_exercise).isEnabled());
        Time task = startTask();
        assertTrue(activity.findViewById(R.id.btn_done_exercise).isEnabled());
        String minutes = String.format("%02d", task.getMinutes());
        assertEquals("Set the clock to " + task.getHours() + ":" + minutes, ShadowToast.getTextOfLatestToast());
        // Whole hours are spoken as "3 o'clock" and others as "3 15"; the toast pads minutes
        // instead, as in 3:05.
        String said = task.getHours() + (task.getMinutes() == 0 ? " o'clock" : " " + task.getMinutes());
        assertEquals(List.of("Anna!", "Set the clock to", said), HostAccess.spoken(tts));

        // Right minutes but the hour one past the task's, mod 12, so the answer is always wrong.
        answer(new Time(task.getHours() % 12 + 1, task.getMinutes(), false));
        assertTrue(ShadowToast.showedToast("Not quite. Try again!"));
        assertEquals(List.of("sounds/notext/fail_trombone_01.wav"), played);
        Vibrator vibrator = (Vibrator) HostAccess.app().getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
        // Entries 0 to 2 are the first prompt; entries 3 and 4 show that the retry repeats the
        // prompt without the name.
        assertEquals(List.of("Set the clock to", said), HostAccess.spoken(tts).subList(3, 5));

        activity.findViewById(R.id.btn_help_exercise).performClick();
        // Eight seconds for the help hands to move to the task time.
        idle(8000);
        assertEquals(task, thread.timeCtx.helpTime);
        answer(task);
        assertEquals("Well done!", ShadowToast.getTextOfLatestToast());
        assertEquals("sounds/notext/magic_chime_1.wav", played.get(played.size() - 1));
        assertEquals(0, thread.getSucceededAttempts());   // helped answers don't count

        // A task answered without help counts as one success.
        answer(startTask());
        assertEquals(1, thread.getSucceededAttempts());
        startTask();
        // Cancelling mid-task leaves exercise mode and disables done again.
        activity.findViewById(R.id.btn_cancel_exercise).performClick();
        assertFalse(thread.isExercise());
        assertFalse(activity.findViewById(R.id.btn_done_exercise).isEnabled());
    }

    @Test
    public void addTimeTaskReadsAsASentence() {
        // Level 9 (0-based) asks to move the clock by whole hours. Its last two utterances are
        // joined as one sentence.
        openExercises(9);
        startTask();
        List<String> said = HostAccess.spoken(tts);
        String task = said.get(said.size() - 2) + ", " + said.get(said.size() - 1);
        // Passing the joined text as the message shows the actual sentence when the match fails.
        assertTrue(task, task.matches("Move the clock, (forward \\d+ hours?|\\d+ hours? back)"));
    }

    @Test
    public void fiveRightAnswersStarTheLevelUnlockTheNextAndAskForARating() {
        // Five right answers on level 2 (0-based) should finish it.
        openExercises(2);
        for (int i = 0; i < 5; i++) {
            answer(startTask());
        }
        // Progress is read from the stored preferences file, not from the activity.
        ClockProperties props = AbstractProperties.getPropertiesInstance(
                activity.getSharedPreferences("LearnAClockProps", Context.MODE_PRIVATE));
        assertEquals(ClockProperties.LevelProgress.Starred, props.getLevelProgress(2));
        assertEquals(ClockProperties.LevelProgress.Unlocked, props.getLevelProgress(3));

        // The level info dialog is closed before the rating dialog is looked up.
        HostAccess.press(HostAccess.dialog(activity, "levelinfo"), AlertDialog.BUTTON_POSITIVE);
        HostAccess.press(HostAccess.dialog(activity, "rating"), AlertDialog.BUTTON_POSITIVE);
        Intent market = HostAccess.nextStarted();
        assertEquals("market://details?id=eu.fenteno.learnaclock", market.getDataString());
        // Read again, because the rating was stored after the first read.
        props = AbstractProperties.getPropertiesInstance(activity.getSharedPreferences("LearnAClockProps", Context.MODE_PRIVATE));
        assertEquals(ClockProperties.Rating.Rated, props.getRating(ClockProperties.RatingTry.First));
    }
}
