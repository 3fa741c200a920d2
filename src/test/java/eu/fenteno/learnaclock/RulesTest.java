/*
 * Checks the app's model classes directly, with Robolectric supplying the context and
 * SharedPreferences that several of them need. Time and TimeDiff are tested for wrap-around on the
 * 12- and 24-hour dials, for the direction of the short way between two times, and for rounding
 * and snapping. ExerciseGenerator is built over a ModernSkin set up for a level and checked
 * against the rules of sample levels, and for restoring its current exercise from preferences.
 * ClockProperties is saved and read back, and the quarter-word rule and the parts of the day per
 * language are checked with fixed inputs.
 */
package eu.fenteno.learnaclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import eu.fenteno.learnaclock.ex.Exercise;
import eu.fenteno.learnaclock.ex.ExerciseGenerator;
import eu.fenteno.learnaclock.props.AbstractProperties;
import eu.fenteno.learnaclock.props.ClockProperties;
import eu.fenteno.learnaclock.props.ClockProperties.LevelProgress;
import eu.fenteno.learnaclock.skins.AbstractSkin;
import eu.fenteno.learnaclock.skins.ModernSkin;
import eu.fenteno.learnaclock.util.DayEveningNightMorning;
import eu.fenteno.learnaclock.util.DayEveningNightMorning.DAYTIME;
import eu.fenteno.learnaclock.util.DayEveningNightMorningDefImpl;
import eu.fenteno.learnaclock.util.time.Time;
import eu.fenteno.learnaclock.util.time.TimeDiff;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that the jobs rest on: time arithmetic, exercises, stored progress, day parts. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void timeArithmeticWrapsOnTheTwelveAndTwentyFourHourDial() {
        // On the 12-hour dial hours run from 1 to 12, so 0 becomes 12 and 13 becomes 1; on the
        // 24-hour dial they run from 0 to 23, so 24 becomes 0 and -1 wraps to 23.
        assertEquals(12, Time.normalizeHours(0, false));
        assertEquals(1, Time.normalizeHours(13, false));
        assertEquals(0, Time.normalizeHours(24, true));
        assertEquals(23, Time.normalizeHours(-1, true));

        // Adding minutes carries into the hour and wraps the dial: 23:50 plus 20 is 0:10 on 24
        // hours, and 12:50 plus 20 is 1:10 on 12 hours.
        Time beforeMidnight = new Time(23, 50, true);
        beforeMidnight.add(20);
        assertEquals(new Time(0, 10, true), beforeMidnight);
        Time beforeOne = new Time(12, 50, false);
        beforeOne.add(20);
        assertEquals(new Time(1, 10, false), beforeOne);

        // the short way round the dial, with its direction
        TimeDiff back = TimeDiff.calculateDiff(new Time(12, 50, false), new Time(1, 10, false));
        // Direction is -1 when the short way from the first time to the second runs forward (12:50
        // to 1:10, 20 minutes ahead) and 1 when it runs back (5:00 to 2:30, 150 minutes back).
        assertEquals(-1, back.getDirection());
        assertEquals(20, back.getMinutesFromZero());
        TimeDiff forward = TimeDiff.calculateDiff(new Time(5, 0, false), new Time(2, 30, false));
        assertEquals(1, forward.getDirection());
        assertEquals(new TimeDiff(150, 1, false), forward);
        // 720 minutes is a full turn of the 12-hour dial, so the hours come out as 0.
        assertEquals(0, new TimeDiff(720, 1, false).getHours());
        // Only the minutes count here: from :50 to :10 the short way runs forward across the hour,
        // 20 minutes, so the direction is -1; from :10 to :50 it runs back 20 minutes, so it is 1.
        assertEquals(20, TimeDiff.calculateDiffForMinutes(new Time(3, 50, false), new Time(3, 10, false)).getMinutes());
        assertEquals(-1, TimeDiff.calculateDiffForMinutes(new Time(3, 50, false), new Time(3, 10, false)).getDirection());
        assertEquals(1, TimeDiff.calculateDiffForMinutes(new Time(3, 10, false), new Time(3, 50, false)).getDirection());
        Time dragged = new Time(1, 0, false);
        // 2.999 hours is 179.94 minutes, and the result is 3:00, not the 2:59 that cutting off the
        // fraction would give.
        dragged.setHoursAsFloat(2.999f);
        assertEquals(new Time(3, 0, false), dragged);

        // findNearest snaps to a multiple of the step: direction -1 goes down (3:24 to 3:20), 1
        // goes up (3:24 to 3:30), and with no direction it takes the closest one, carrying into
        // the next hour (3:53 to 4:00).
        assertEquals(new Time(3, 20, false), new Time(3, 24, false).findNearest(10, -1));
        assertEquals(new Time(3, 30, false), new Time(3, 24, false).findNearest(10, 1));
        assertEquals(new Time(4, 0, false), new Time(3, 53, false).findNearest(15));
    }

    /**
     * Sets up a ModernSkin for the level and gives it that level's initial read mode before the
     * generator is built, since the generator takes the skin as it stands; all callers pass the
     * same preferences, so one generator can read what another stored.
     */
    private static ExerciseGenerator generator(int level, SharedPreferences prefs) {
        ModernSkin skin = new ModernSkin();
        skin.initSkin(level);
        skin.setClockReadMode(skin.getInitialClockReadModeForLevel());
        return new ExerciseGenerator(skin, false, prefs);
    }

    @Test
    public void exercisesStayWithinTheLevelsStepAndMode() {
        SharedPreferences prefs = HostAccess.prefs();
        Time now = new Time(3, 0, false);
        // Generation is repeated 40 times so that each rule is checked on many generated
        // exercises.
        for (int i = 0; i < 40; i++) {
            // Level 0 asks for full hours only, and never for the hour the clock shows now, 3:00.
            ExerciseGenerator hours = generator(0, prefs);
            Exercise e = hours.generateNext(now);
            assertEquals(0, e.getTime().getMinutes());
            assertNotEquals(3, e.getTime().getHours());

            // A fresh level 5 generator records four successes, after which it gives quarter-hour
            // times read in ALTERNATIVE mode.
            ExerciseGenerator quarters = generator(5, prefs);
            for (int s = 0; s < 4; s++) {
                quarters.succeed();
            }
            e = quarters.generateNext(now);
            assertEquals(0, e.getTime().getMinutes() % 15);
            assertEquals(AbstractSkin.ClockReadMode.ALTERNATIVE, e.getReadMode());

            // Level 9 gives additive exercises, whose target time differs from their source time.
            e = generator(9, prefs).generateNext(now);
            assertEquals(AbstractSkin.ExerciseMode.ADDITIVE, e.getMode());
            assertNotEquals(e.getSourceTime(), e.getTime());

            // On level 1 only the minutes are judged, so hour 7 with the right minutes counts as a
            // right answer.
            e = generator(1, prefs).generateNext(now);
            assertTrue(e.isRightSolution(new Time(7, e.getTime().getMinutes(), false)));   // no hour hand
        }
        // a saved generator gives its exercise back
        ExerciseGenerator saved = generator(4, prefs);
        // writeTo stores the current exercise, and a new generator for the same level built on the
        // same preferences starts from it.
        Exercise current = saved.generateNext(now);
        saved.writeTo(prefs);
        assertEquals(current.getTime(), generator(4, prefs).getCurrentExercise().getTime());
    }

    @Test
    public void progressIsReadAsItWasSaved() {
        SharedPreferences file = HostAccess.app().getSharedPreferences("LearnAClockProps", Context.MODE_PRIVATE);
        ClockProperties props = AbstractProperties.getPropertiesInstance(file);
        assertEquals(LevelProgress.Unlocked, props.getLevelProgress(0));
        assertEquals(LevelProgress.Locked, props.getLevelProgress(13));
        // Several kinds of state are changed, saved together, and then read through a new instance
        // from the same file.
        props.setLevelProgress(13, LevelProgress.Starred);
        props.setRating(ClockProperties.RatingTry.Second, ClockProperties.Rating.Later);
        props.addCountForAskItem(ClockProperties.AskItem.Display24);
        props.setTryFullVersion(false);
        props.save(file);

        ClockProperties read = AbstractProperties.getPropertiesInstance(file);
        assertEquals(LevelProgress.Starred, read.getLevelProgress(13));
        assertEquals(ClockProperties.Rating.Later, read.getRating(ClockProperties.RatingTry.Second));
        // A rating set only for the second try leaves the first one NotSet, and with the second at
        // Later isRated is false.
        assertEquals(ClockProperties.Rating.NotSet, read.getRating(ClockProperties.RatingTry.First));
        assertFalse(read.isRated());
        assertEquals(1, read.getCountForAskItem(ClockProperties.AskItem.Display24));
        assertFalse(read.isTryFullVersion());
    }

    @Test
    public void quarterWordsAreOfferedOnTheirLevelsButNotInPortugueseOrRussian() {
        assertTrue(MainActivity.isPrefQuarterSupported(1, "en"));
        assertTrue(MainActivity.isPrefQuarterSupported(11, "de"));
        assertFalse(MainActivity.isPrefQuarterSupported(2, "en"));
        assertFalse(MainActivity.isPrefQuarterSupported(5, "pt"));
        assertFalse(MainActivity.isPrefQuarterSupported(6, "ru"));
    }

    /**
     * Asks the language's rules about half past the given hour on the 24-hour dial, so each check
     * falls inside an hour and not on a boundary minute.
     */
    private static DAYTIME at(String language, int hours) {
        return DayEveningNightMorningDefImpl.getInstance(language).getDayTime(new Time(hours, 30, true));
    }

    @Test
    public void partsOfTheDayFollowEachLanguage() {
        DayEveningNightMorning english = DayEveningNightMorningDefImpl.getInstance("en");
        // Exactly 12:00 and 0:00 get their own parts, Noon and Midnight.
        assertEquals(DAYTIME.Noon, english.getDayTime(new Time(12, 0, true)));
        assertEquals(DAYTIME.Midnight, english.getDayTime(new Time(0, 0, true)));
        // Each language puts its limits at its own hours: in English 20:30 is evening and 21:30
        // night, in German night ends between 3:30 and 4:30, in Spanish afternoon still holds at
        // 19:30 and 2:30 is already morning, and in Portuguese evening has begun by 19:30.
        assertEquals(DAYTIME.Morning, at("en", 11));
        assertEquals(DAYTIME.Evening, at("en", 20));
        assertEquals(DAYTIME.Night, at("en", 21));
        assertEquals(DAYTIME.Night, at("de", 3));
        assertEquals(DAYTIME.Morning, at("de", 4));
        assertEquals(DAYTIME.Evening, at("ru", 23));
        assertEquals(DAYTIME.Afternoon, at("es", 19));
        assertEquals(DAYTIME.Evening, at("es", 20));
        assertEquals(DAYTIME.Morning, at("es", 2));
        assertEquals(DAYTIME.Afternoon, at("pt", 18));
        assertEquals(DAYTIME.Evening, at("pt", 19));
    }
}
