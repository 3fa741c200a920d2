package eu.fenteno.learnaclock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.widget.PopupMenu;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import eu.fenteno.learnaclock.base.R;
import eu.fenteno.learnaclock.free.MainActivityFree;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The parts of a device that Robolectric, the app's host, leaves to the tests: the speech
 * engine's start, the voices it offers and the playing of sound files.
 */
public final class HostAccess {

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The speech engine created last starts; the device offers the given voices. */
    public static TextToSpeech startTts(Locale... voices) {
        for (Locale voice : voices) {
            ShadowTextToSpeech.addLanguageAvailability(voice);
        }
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    /** The level's screen as the level grid starts it (level is 0-based). */
    public static MainActivityFree startLevel(int level) {
        Intent intent = new Intent(app(), MainActivityFree.class).putExtra("level", level);
        return Robolectric.buildActivity(MainActivityFree.class, intent).setup().get();
    }

    public static ClockViewThread clock(Activity activity) {
        return ((ClockView) activity.findViewById(R.id.clockView)).getThread();
    }

    /** The activity's options menu, as the action bar builds it. */
    public static Menu optionsMenu(Activity activity) {
        Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    /** A tap on the menu item at the position; items call their android:onClick handler. */
    public static void tapMenuItem(Menu menu, int position) {
        menu.performIdentifierAction(menu.getItem(position).getItemId(), 0);
        idle(100);
    }

    /** The dialog of the fragment shown under the tag. */
    public static AlertDialog dialog(Activity activity, String tag) {
        idle(100);
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    /** A tap on a dialog button; its listener runs on the main looper. */
    public static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle(100);
    }

    /** The next activity that the app asked to start, from any of its screens. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    public static List<String> spoken(TextToSpeech tts) {
        return shadowOf(tts).getSpokenTextList();
    }

    /** Each sound file is played for 10 ms; the list gets the asset path of each played file. */
    public static List<String> recordPlayback() throws IOException {
        Map<DataSource, String> assetsByOffset = new HashMap<>();
        DataSource.setFileDescriptorTransform((fd, offset) -> String.valueOf(offset));
        collect("sounds", assetsByOffset);
        List<String> played = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(assetsByOffset.get(source));
            return new ShadowMediaPlayer.MediaInfo(10, 0);
        });
        return played;
    }

    private static void collect(String dir, Map<DataSource, String> assetsByOffset) throws IOException {
        for (String name : app().getAssets().list(dir)) {
            String path = dir + "/" + name;
            if (name.contains(".")) {
                AssetFileDescriptor fd = app().getAssets().openFd(path);
                assetsByOffset.put(DataSource.toDataSource(String.valueOf(fd.getStartOffset())), path);
                fd.close();
            } else {
                collect(path, assetsByOffset);
            }
        }
    }

    private HostAccess() {
    }
}
