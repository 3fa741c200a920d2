/*
 * Drives SpeechSupport on the Robolectric host: a voice is chosen with initForVoice, a time is
 * played with playTime, and the host's record of spoken strings or played files is compared with
 * the expected words. Quarter words are switched on before each test, and completed counts
 * completion callbacks so each test can check that every playback reached its end. Text-to-speech
 * voices are checked through the strings given to the engine, custom voices through the asset
 * paths played in order, and a last test plays every hour, minute, difference and fixed text of
 * both custom voices and expects no log from ChainPlayer.
 */
package eu.fenteno.learnaclock.speech;

import static eu.fenteno.learnaclock.skins.AbstractSkin.ClockReadMode.ALTERNATIVE;
import static eu.fenteno.learnaclock.skins.AbstractSkin.ClockReadMode.NORMAL;
import static eu.fenteno.learnaclock.skins.AbstractSkin.ClockReadMode.TIMEOFDAY;
import static org.junit.Assert.assertEquals;

import android.speech.tts.TextToSpeech;

import eu.fenteno.learnaclock.HostAccess;
import eu.fenteno.learnaclock.skins.AbstractSkin;
import eu.fenteno.learnaclock.speech.lang.RuTimeValueSupplier;
import eu.fenteno.learnaclock.util.time.Time;
import eu.fenteno.learnaclock.util.time.TimeDiff;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Each voice says a whole time in its own language, or plays its files, to the end. */
@RunWith(RobolectricTestRunner.class)
public class VoicesTest {

    /**
     * One SpeechSupport serves the whole test, so each choose switches its voice, and completed
     * keeps counting across voices: 3 English times plus 4 German ones give 7.
     */
    private final SpeechSupport speech = new SpeechSupport();
    private int completed;
    private final OnSpeechCompletionListener done = () -> completed++;
    private final List<SupportedVoices> offered = new ArrayList<>();

    @Before
    public void quarterWords() {
        HostAccess.prefs().edit().putBoolean("pref_quarterhalf_key", true).commit();
    }

    /**
     * Sets up speech for one voice; only the success callback records the reported voices, while a
     * failed setup leaves offered as it was.
     */
    private void choose(SupportedVoices voice) {
        speech.initForVoice(HostAccess.app(), voice, new SpeechSupport.SpeechEnginesInitListener() {
            @Override
            public void speechEnginesInitialized(List<SupportedVoices> voices) {
                offered.addAll(voices);
            }

            @Override
            public void speechEnginesInitFailed(List<SupportedVoices> voices) {
            }
        });
    }

    /**
     * Plays a 12-hour time and lets the host run for a second so the playback can finish and call
     * done.
     */
    private void say(int hours, int minutes, AbstractSkin.ClockReadMode mode) {
        speech.playTime(new Time(hours, minutes, false), mode, done, true);
        HostAccess.idle(1000);
    }

    @Test
    public void textToSpeechVoicesSayTheTimeInTheirLanguage() {
        // in Russian, numbers from 11 to 14 take the plural words
        assertEquals("11 hours 11 minutes", new RuTimeValueSupplier(HostAccess.app())
                .getTimeValue(new Time(11, 11, false), NORMAL, HostAccess.app().getResources()));
        // English speaks a prefix and the time as two strings: NORMAL reads the numbers,
        // ALTERNATIVE uses quarter words, and 12:40 becomes "20 to 1", counting to the next hour,
        // which wraps from 12 to 1.
        choose(SupportedVoices.EN_TTS);
        TextToSpeech tts = HostAccess.startTts(Locale.ENGLISH, Locale.GERMAN);
        say(3, 15, NORMAL);
        say(3, 15, ALTERNATIVE);
        say(12, 40, ALTERNATIVE);
        assertEquals(List.of("It is", "3 15", "It is", "quarter past 3", "It is", "20 to 1"), HostAccess.spoken(tts));
        assertEquals(3, completed);

        // German half past 12 is "halb eins", naming the next hour, and 1:00 read NORMAL is "ein
        // Uhr".
        choose(SupportedVoices.DE_TTS);
        tts = HostAccess.startTts();
        say(3, 15, NORMAL);
        say(3, 15, ALTERNATIVE);
        say(12, 30, ALTERNATIVE);
        say(1, 0, NORMAL);
        assertEquals(List.of("Es ist", "3 Uhr und 15 Minuten", "Es ist", "Viertel nach 3", "Es ist", "halb eins",
                "Es ist", "ein Uhr"), HostAccess.spoken(tts));
        assertEquals(7, completed);
    }

    @Test
    public void customVoicesPlayTheirFilesInOrder() throws Exception {
        // Custom voices play asset files rather than text; recordPlayback gives the list that the
        // host fills with each played path.
        List<String> played = HostAccess.recordPlayback();
        choose(SupportedVoices.DE_CUSTOM);
        say(3, 15, NORMAL);
        // German 3:15 read NORMAL is built word by word, one mp3 per word under sounds/de/mp3.
        assertEquals(List.of("es", "ist", "3", "uhr", "und", "15", "minuten").stream()
                .map(w -> "sounds/de/mp3/" + w + ".mp3").toList(), played);

        played.clear();
        choose(SupportedVoices.RU_CUSTOM);
        say(3, 40, ALTERNATIVE);
        // 3:40 plays three files from the ru folders, named with 20, the minutes left to the hour,
        // and with 4, the next hour.
        assertEquals(List.of("sounds/ru/text/time.wav", "sounds/ru/alternative/bez_20.wav", "sounds/ru/04_num.wav"), played);
        played.clear();
        // A 24-hour time is played directly: 15:10 read ALTERNATIVE plays the file named for 10
        // minutes and then one named for hour 4, the hour after 3 on the 12-hour dial.
        speech.playTime(new Time(15, 10, true), ALTERNATIVE, done, true);
        HostAccess.idle(1000);
        assertEquals(List.of("sounds/ru/text/time.wav", "sounds/ru/10_mins.wav", "sounds/ru/alternative/4_go.wav"), played);

        played.clear();
        choose(SupportedVoices.NO_VOICE);
        say(3, 15, NORMAL);
        assertEquals(List.of(), played);
        // The count of 4 covers the three custom playbacks above and the silent one of NO_VOICE,
        // which plays no file but still reports completion.
        assertEquals(4, completed);
    }

    @Test
    public void everySoundTheCustomVoicesAskForExists() throws Exception {
        HostAccess.recordPlayback();
        // A child name is stored so createNameFile has a name to build its sound from.
        HostAccess.prefs().edit().putString("pref_childnames_key", "anna").commit();
        for (SupportedVoices voice : new SupportedVoices[] {SupportedVoices.DE_CUSTOM, SupportedVoices.RU_CUSTOM}) {
            choose(voice);
            // every hour and every minute, in each reading the levels use (ALTERNATIVE only on 12-hour levels)
            for (int m = 0; m < 60; m++) {
                // m runs from 0 to 59 and drives the hours too: m % 24 covers 0 to 23 and m % 12 +
                // 1 covers 1 to 12, so the 60 rounds reach every hour.
                int h24 = m % 24;
                int h12 = m % 12 + 1;
                speech.playTime(new Time(h24, m, true), NORMAL, done, true);
                speech.playTime(new Time(h24, m, true), TIMEOFDAY, done, true);
                speech.playTime(new Time(h12, m, false), ALTERNATIVE, done, true);
                // The difference is h12 % 12 * 60 + m minutes, so hour 12 counts as 0: m = 11
                // gives h12 = 12 and 11 minutes; each difference is played in both directions.
                speech.playTime(new TimeDiff(h12 % 12 * 60 + m, 1, false), NORMAL, done, false);
                speech.playTime(new TimeDiff(h12 % 12 * 60 + m, -1, false), NORMAL, done, false);
                speech.playNumber(m, done, TimeSpeech.TimeUnit.MINUTES, ALTERNATIVE);
                speech.playNumber(h24, done, TimeSpeech.TimeUnit.HOURS, NORMAL);
                speech.playHours(h24, done);
            }
            // The loop pairs each hour with one minute, so 12:00 never comes up (m = 12 gives
            // 12:12) and noon is played here on its own.
            speech.playTime(new Time(12, 0, true), TIMEOFDAY, done, true);
            speech.playText(done, 0, ConstSoundFile.SET_TIME, ConstSoundFile.ADD_TIME_NOW, ConstSoundFile.COUNT_HOURS,
                    ConstSoundFile.COUNT_MINUTES, ConstSoundFile.TIME_PLURAL, ConstSoundFile.NEG_ANSWER, ConstSoundFile.POS_ANSWER,
                    ConstSoundFile.ADD_TIME_BACK_START, ConstSoundFile.ADD_TIME_FWD_START, ConstSoundFile.ARROW_PRESSED,
                    ConstSoundFile.ARROW_RELEASED, ConstSoundFile.SWITCH,
                    ChildnameSoundFile.createNameFile(HostAccess.prefs(), HostAccess.app().getResources()));
        }
        // Every request is queued first and all run during this one idle; any ChainPlayer log
        // entry fails the test, so each requested file must play without logging.
        HostAccess.idle(1000);
        assertEquals(List.of(), ShadowLog.getLogsForTag("ChainPlayer"));
    }
}
