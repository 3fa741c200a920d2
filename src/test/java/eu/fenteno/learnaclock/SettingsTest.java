/*
 * Opens the free edition's settings screen under Robolectric and checks the voice setting: its
 * summary, the voices it lists once a text-to-speech engine has started, the value it stores, and
 * the screen started after a choice. openSettings builds the screen from an intent that another
 * screen started, and languages reaches the LanguagePreference through the first fragment. The
 * second test stores a voice that no started engine offers and checks that the level screen then
 * leads to the settings, where the voice list shows without a call to show while the stored value
 * stays as it was.
 */
package eu.fenteno.learnaclock;

import static eu.fenteno.learnaclock.HostAccess.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.support.v4.app.NavUtils;

import eu.fenteno.learnaclock.base.R;
import eu.fenteno.learnaclock.free.AppPreferencesActivityFree;
import eu.fenteno.learnaclock.free.LevelSelectionActivityFree;
import eu.fenteno.learnaclock.speech.SupportedVoices;
import eu.fenteno.learnaclock.util.LanguagePreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** The settings, and the way there when the stored voice is missing. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Builds the settings activity from a caught intent, then calls idle(100) so that work posted
     * during setup can run before the checks.
     */
    private static AppPreferencesActivity openSettings(Intent intent) {
        AppPreferencesActivity settings = Robolectric.buildActivity(AppPreferencesActivityFree.class, intent).setup().get();
        idle(100);
        return settings;
    }

    private static LanguagePreference languages(AppPreferencesActivity settings) {
        // Takes the first fragment as the PreferenceFragment and finds the voice setting by
        // pref_languages_key, the same key the tests read from the preferences.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
        return (LanguagePreference) fragment.findPreference("pref_languages_key");
    }

    @Test
    public void settingsOfferTheVoicesOfTheDeviceAndStoreTheChoice() {
        // Robolectric only records the intents an activity starts, so the settings screen opened
        // by the grid's first menu item is built from the caught intent.
        LevelSelectionActivity grid = Robolectric.buildActivity(LevelSelectionActivityFree.class).setup().get();
        HostAccess.tapMenuItem(HostAccess.optionsMenu(grid), 0);
        Intent intent = HostAccess.nextStarted();
        assertEquals(AppPreferencesActivityFree.class.getName(), intent.getComponent().getClassName());

        AppPreferencesActivity settings = openSettings(intent);
        LanguagePreference languages = languages(settings);
        // With no stored voice the summary reads Automatic.
        assertEquals("Automatic", languages.getSummary());
        languages.show();
        // The list is read after an engine with English has started; English appears once, beside
        // the other entries and No voice.
        HostAccess.startTts(Locale.ENGLISH);
        idle(100);
        ShadowAlertDialog choice = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
        List<CharSequence> offered = Arrays.asList(choice.getItems());
        assertEquals(List.of("Deutsch (Maxim)", "English", "Русский (Maxim)", "No voice"), offered);
        // The entry is chosen by its label rather than its position; the choice stores the voice's
        // enum name and starts the level grid.
        choice.clickOnItem(offered.indexOf("Deutsch (Maxim)"));
        idle(100);
        assertEquals("DE_CUSTOM", HostAccess.prefs().getString("pref_languages_key", null));
        assertEquals(LevelSelectionActivityFree.class.getName(), HostAccess.nextStarted().getComponent().getClassName());

        // Up goes to the declared parent (the host only records the up navigation itself)
        assertEquals(LevelSelectionActivityFree.class.getName(), NavUtils.getParentActivityIntent(settings).getComponent().getClassName());
        shadowOf(settings).clickMenuItem(android.R.id.home);
    }

    @Test
    public void storedVoiceThatNoEngineOffersLeadsToTheLanguageSetting() {
        // A voice is stored before the level starts, so the check runs against it once the engines
        // are up.
        HostAccess.prefs().edit().putString("pref_languages_key", "ES_TTS").commit();
        HostAccess.startLevel(4);
        // One engine start with English, then a second with no locale arguments; after both, the
        // latest dialog is the question about the voice.
        HostAccess.startTts(Locale.ENGLISH);
        idle(100);
        HostAccess.startTts();
        idle(100);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(ask);
        // The positive button starts the settings, and the voice list is showing once they are
        // built.
        HostAccess.press(ask, AlertDialog.BUTTON_POSITIVE);
        Intent intent = HostAccess.nextStarted();
        assertEquals(AppPreferencesActivityFree.class.getName(), intent.getComponent().getClassName());
        openSettings(intent);
        List<CharSequence> offered = Arrays.asList(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getItems());
        assertEquals(List.of("Deutsch (Maxim)", "English", "Русский (Maxim)", "No voice"), offered);
        // Showing the list does not change the stored choice, which is still ES_TTS.
        assertEquals(SupportedVoices.ES_TTS.name(), HostAccess.prefs().getString("pref_languages_key", null));
    }
}
