/*
 * MainActivity is the shared screen for one level of a game. onCreate reads the level and its
 * stored progress from the intent, sets the layout, the view-mode buttons and the action bar. Each
 * onResume builds a new ModernSkin and a new SpeechSupport and hands both to the ClockView and its
 * thread. The button listeners and menu callbacks then drive that thread. The done button may
 * write level progress to the "LearnAClockProps" preferences and show a StarDialog. onPause
 * cancels animators, releases speech and saves the thread's state to the default preferences.
 * Subclasses supply the level-selection class, the unlock limit, the star dialog and the
 * preferences class.
 */
package eu.fenteno.learnaclock;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import eu.fenteno.learnaclock.base.R;
import eu.fenteno.learnaclock.components.ToggleImageButton;
import eu.fenteno.learnaclock.dialogs.Display24Dialog;
import eu.fenteno.learnaclock.dialogs.GlobalHelpDialog;
import eu.fenteno.learnaclock.dialogs.StarDialog;
import eu.fenteno.learnaclock.props.AbstractProperties;
import eu.fenteno.learnaclock.props.ClockProperties;
import eu.fenteno.learnaclock.skins.AbstractSkin;
import eu.fenteno.learnaclock.skins.AbstractSkin.ClockReadMode;
import eu.fenteno.learnaclock.skins.ModernSkin;
import eu.fenteno.learnaclock.speech.SpeechSupport;
import eu.fenteno.learnaclock.speech.SupportedVoices;
import eu.fenteno.learnaclock.util.LevelIconsDrawables;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for the main Activity used in each game for each level.
 */
public abstract class MainActivity extends BaseActivity implements StatusBar {

    /**
     * Log tag, used only by the warnings in initSpeech.
     */
    private static final String TAG = "MainActivity";

    /** Available view modes. */
    public static enum ViewMode {
        /** TrainingViewMode: the clock.*/
        TrainingViewMode, 
        /** ExerciseViewMode: the exercise.*/
        ExerciseViewMode, 
        ;
    }

    /**
     * Level index from the intent extra "level" (default 0). It indexes
     * LevelIconsDrawables.mThumbIds and LevelSelectionActivity.mLevelTitles, so an out-of-range
     * value throws. It also picks the options menu: above 11 gives the 24-hour menu, 1/3/5/6/11
     * give the quarter menu, and 12 enables the display-24 help.
     */
    private int level = 0;
    /**
     * Current view mode. setViewMode changes it and pushes it to the clock thread, and onResume
     * pushes it again after the skin is rebuilt.
     */
    private ViewMode mode = ViewMode.TrainingViewMode;
    /**
     * Replaced by initSpeech on every resume and released in onPause, so it is valid only between
     * those two calls.
     */
    private SpeechSupport speechSupport;
    /**
     * Taken from the "progress" extra, so it is null if the extra is absent. It is set to Starred
     * after a starred run, so later runs in this activity do not write the star again.
     */
    private ClockProperties.LevelProgress levelProgress;

    // Dialog Elements
    private static final String display24Dialog = "display24Dialog";

    // -----------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        level = getIntent().getIntExtra("level", 0);
        // The content view must be set before setViewMode, which looks up exercise_btn_group and
        // clockView.
        setContentView(getLayoutResourceId(level));

	// false keeps done/cancel/help disabled in exercise mode until an exercise is started.
	setViewMode(getDefaultViewMode(level), false);
        // Yields null when the intent has no "progress" extra; setSkin passes it on as is.
        levelProgress = (ClockProperties.LevelProgress)getIntent().getSerializableExtra("progress");

        ActionBar actionBar = getActionBar();
        actionBar.setIcon(LevelIconsDrawables.mThumbIds[level]);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // init bottom buttons for toggle swithcing the view mode of clock
        installToggleButtonListeners();
    
	// Runs after setViewMode so the clock thread already exists when its display-24 flag is read.
	showDisplay24Help();
    }

    /**
     * Resources, speech and skin are rebuilt on every resume, because onPause released the speech
     * engines.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initResources();
        initSpeech();
        // init the skin and paints and set it up to the clock score
        setSkin(true);

        ClockView clockView = (ClockView)findViewById(R.id.clockView);
        clockView.setSpeechSupport(speechSupport);

        // The title string resource is looked up by level in the same way as the icon in onCreate.
        getActionBar().setTitle(getResources().getString(LevelSelectionActivity.mLevelTitles[level]));

        // set the view mode on the ClockView thread
        clockView.getThread().setViewMode(mode);
    }

    /**
     * Builds a fresh ModernSkin for the level, initialises its paints against the ClockView, and
     * installs it with the current progress. It also registers this activity as the thread's
     * StatusBar. If an exercise is still running in exercise mode, the buttons are re-enabled.
     * invalidateOptionsMenu rebuilds the menu, so its first icon matches the thread's 24-hour or
     * quarter flag.
     */
    private void setSkin(boolean fullInit) {
        ModernSkin newSkin = new ModernSkin();
        newSkin.initSkin(level);
        ClockView clockView = (ClockView)findViewById(R.id.clockView);
        newSkin.initPaints(clockView, getResources());

        clockView.setSkin(newSkin, levelProgress, fullInit);
        clockView.getThread().setStatusBar(this);

        if (clockView.getThread().isExercise() && this.mode == ViewMode.ExerciseViewMode) {
            enableExerciseButtons(true);
        }
        invalidateOptionsMenu();
    }

    /**
     * Replaces the bottom button group with the buttons of the given mode, then installs
     * listeners. Listeners must come after inflation, or findViewById would not find the new
     * buttons. Running animators are cancelled before the thread switches mode.
     */
    private void setViewMode(ViewMode mode, boolean enableExerciseButtons) {
        this.mode = mode;

        ViewGroup btnGroup = (ViewGroup)findViewById(R.id.exercise_btn_group);
        // Without clearing, every mode switch would add another copy of the buttons.
        btnGroup.removeAllViews();

        // set the buttons to the view mode
        if (this.mode == ViewMode.TrainingViewMode) {
            // set the speak_clock button
            getLayoutInflater().inflate(R.layout.btn_gorovi, btnGroup, true);
            // Training mode holds only btn_gorovi, so the exercise button ids are absent here.
            installTrainingButtonListeners();
        } else {
            // set the exercise / done / cancel / help buttons
            getLayoutInflater().inflate(R.layout.btn_exercise, btnGroup, true);
            getLayoutInflater().inflate(R.layout.btn_exercise_done, btnGroup, true);
            getLayoutInflater().inflate(R.layout.btn_exercise_cancel, btnGroup, true);
            getLayoutInflater().inflate(R.layout.btn_exercise_help, btnGroup, true);
            installButtonListeners();
            // Only done/cancel/help follow this flag; the start-exercise button stays enabled.
            enableExerciseButtons(enableExerciseButtons);
        }

        // change the mode on the clock
        ClockView clockView = (ClockView)findViewById(R.id.clockView);
        clockView.getThread().cancelAnimators();
        clockView.getThread().setViewMode(this.mode);
    }

    /**
     * StatusBar callback, used by the clock thread after setSkin registers it and by speech-init
     * failures. It shows a long toast at the top centre.
     */
    @Override
    public void setStatus(String msg) {
        Toast findItToast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        findItToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        findItToast.show(); 
    }

    /**
     * The speak button asks the clock thread to say the shown time.
     */
    private void installTrainingButtonListeners() {
        final ClockView clockView = (ClockView)findViewById(R.id.clockView);

        // set the listener for the goroviButton
        View button = findViewById(R.id.btn_gorovi);
        button.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                clockView.getThread().speakTime();
            }
        });
    }

    /**
     * Wires the four exercise buttons to the clock thread. After each action, the done/cancel/help
     * buttons are re-enabled according to whether the thread still has an exercise running.
     */
    private void installButtonListeners() {
        final ClockView clockView = (ClockView)findViewById(R.id.clockView);

        // set listener for exercise button
        View button = findViewById(R.id.btn_exercise);
        button.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // startExercise is called with both flags true; the follow-up buttons are then
                // enabled.
                clockView.getThread().startExercise(true, true);
                enableExerciseButtons(true);
            }
        });

        // set listener for done exercise button
        button = findViewById(R.id.btn_done_exercise);
        button.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // After checking the answer, the buttons stay enabled only while the thread
                // reports a running exercise.
                clockView.getThread().proofExercise();
                enableExerciseButtons(clockView.getThread().isExercise());

                // Progress is checked only once the exercise has ended and the strike or the
                // attempt count has reached 5. For example, a strike of 3 with 6 attempts can
                // unlock the next level but not star this one, while a strike of 5 can do both.
                if (!clockView.getThread().isExercise() &&
                    (
                        clockView.getThread().getSucceededStrike() >= 5 ||
                        clockView.getThread().getSucceededAttempts() >= 5
                    )
                ) {
                    // Write progress to progress SharedPreferences to keep track
                    // which level is opened/starred
                    ClockProperties propsInstance = AbstractProperties.
                        getPropertiesInstance(getSharedPreferences("LearnAClockProps",
                            Context.MODE_PRIVATE)
                    );
                    // showLevelDialog drives the user message and changedProgress drives the
                    // single save; here they are always set together.
                    boolean showLevelDialog = false;
                    boolean changedProgress = false;

                    // Stars only a level not already starred and only on a strike of at least 5;
                    // the stored value and the field are both updated.
                    if (levelProgress != ClockProperties.LevelProgress.Starred &&
                            clockView.getThread().getSucceededStrike() >= 5) {
                        // mark this level as 100 "starred"
                        propsInstance.setLevelProgress(level, ClockProperties.LevelProgress.Starred);
                        levelProgress = ClockProperties.LevelProgress.Starred;
                        showLevelDialog = true;
                        changedProgress = true;
                    }
                    // unlock the next level(s)
                    if (level < getStartDisabledLevel() &&
                            propsInstance.getLevelProgress(level+1) == ClockProperties.LevelProgress.Locked) {
                        // Reached only when level is below getStartDisabledLevel() and level+1 is
                        // still Locked. For example, with a limit of 5, level 3 unlocks level 4,
                        // while level 5 unlocks nothing.
                        propsInstance.setLevelProgress(level+1,
                                ClockProperties.LevelProgress.Unlocked);
                        showLevelDialog = true;
                        changedProgress = true;
                    }

                    // write progress to progress SharedPreferences
                    if (changedProgress) {
                        // One save covers both the star and the unlock.
                        propsInstance.save(getSharedPreferences("LearnAClockProps", MODE_PRIVATE));
                    }

                    // show a dialog that informs the user about the reached progress
                    if (showLevelDialog) {
                        StarDialog dialog = createStarDialog();
                        Bundle args = new Bundle();
                        // ARG_LVL is read again from the intent and has the same value as the
                        // level field.
                        args.putInt("ARG_LVL", getIntent().getIntExtra("level", 0));
                        // ARG_STARRED reflects this run's strike, so it can be true when only an
                        // unlock triggered the dialog on an already-starred level.
                        args.putBoolean("ARG_STARRED", (clockView.getThread().getSucceededStrike() >= 5));
                        dialog.setArguments(args);
                        dialog.show(getFragmentManager(), "levelinfo");
                    }
                }
            }
        });

        // set listener for cancel exercise button
        button = findViewById(R.id.btn_cancel_exercise);
        button.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Cancelling normally ends the exercise, so the follow-up buttons usually become
                // disabled.
                clockView.getThread().cancelExercise();
                enableExerciseButtons(clockView.getThread().isExercise());
            }
        });

        // set listener for help exercise button
        button = findViewById(R.id.btn_help_exercise);
        button.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Help is shown by the clock thread; the button state is then re-read from it.
                clockView.getThread().showExerciseHelp();
                enableExerciseButtons(clockView.getThread().isExercise());
            }
        });
    }

    /**
     * Targets only done, cancel and help.
     */
    private void enableExerciseButtons(boolean exercise) {
        enableButtons(exercise,
                R.id.btn_done_exercise,
                R.id.btn_cancel_exercise,
                R.id.btn_help_exercise);
    }

    private void enableButtons(boolean enabled, int ... ids) {
        for (int id : ids) {
            ImageButton btn = (ImageButton)findViewById(id);
            // In training mode these ids are not inflated, so findViewById returns null and those
            // buttons are skipped.
            if (btn != null) {
                btn.setEnabled(enabled);
            }
        }
    }

    /**
     * Chooses one of three menus by level. Levels above 11 get the 12/24 toggle, quarter-supported
     * levels get the quarter toggle, and all others get the plain menu. The first item's icon
     * shows the mode a tap switches to: when display24 is on, the icon is mode12.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (this.level > 11) {
            getMenuInflater().inflate(R.menu.main_activity_menu_24, menu);
            ClockView clockView = (ClockView)findViewById(R.id.clockView);
            if (clockView.getThread().isDisplay24()) {
                menu.getItem(0).setIcon(R.drawable.mode12);
            } else {
                menu.getItem(0).setIcon(R.drawable.mode24);
            }
        } else if (isPrefQuarterSupported(this.level,
                    getResources().getConfiguration().locale.getLanguage())) {
            getMenuInflater().inflate(R.menu.main_activity_menu_q15, menu);
            ClockView clockView = (ClockView)findViewById(R.id.clockView);
            if (clockView.getThread().isPrefQuarterhalfKey()) {
                menu.getItem(0).setIcon(R.drawable.quarter15);
            } else {
                menu.getItem(0).setIcon(R.drawable.quarterq);
            }
        } else {
            getMenuInflater().inflate(R.menu.main_activity_menu, menu);
        }
        return true;
    }

    /**
     * True for levels 1, 3, 5, 6 and 11 unless the language code is "pt" or "ru". For example,
     * level 5 with "de" gives true, and level 5 with "ru" gives false.
     */
    public static boolean isPrefQuarterSupported(int level, String lang) {
        // level 1, 3, 5, 6, 11 (Q15 is Quarter15)
        return (level == 1 || level == 3 || level == 5 || level == 6 || level == 11) && !lang.equals("pt") && !lang.equals("ru");
    }

    /**
     * Home returns to this game's level selection; CLEAR_TOP removes the activities above an
     * existing instance.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                    Intent intent = new Intent(this, getLevelSelectionActivityClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                break;
            default:
                // All other items, including those wired by onClick attributes, fall back to the
                // default handling.
                result = super.onOptionsItemSelected(item);
                break;
        }
    
        return result;
    }

    /** Called when the user click on About. */
    public void onAboutClick(MenuItem item) {
        // The help layout follows the current mode: help_global1 for training, help_global2 for
        // exercise.
        GlobalHelpDialog dialog = new GlobalHelpDialog();
        Bundle args = new Bundle();
        args.putInt("ARG_LAYOUT", 
            this.mode == ViewMode.TrainingViewMode
            ? R.layout.help_global1 : R.layout.help_global2);
        args.putInt("ARG_LVL", level);
        dialog.setArguments(args);
        dialog.show(getFragmentManager());
    }

    /** Called when the user switch to a 24/12 hour display mode. */
    public void on12_24_click(MenuItem item) {
        // Toggles 24-hour display. The skin's read mode is set first: NORMAL for 24 hours,
        // TIMEOFDAY for 12. The thread flag is set after that. The icon then shows the opposite
        // mode, and the toast formats "24" or "12" into toast_display24.
        ClockView clockView = (ClockView)findViewById(R.id.clockView);
        boolean display24 = !clockView.getThread().isDisplay24();
        // inform the skin about the clock read mode
        clockView.getThread().getSkin().setClockReadMode(
            (display24)
                ? AbstractSkin.ClockReadMode.NORMAL
                : AbstractSkin.ClockReadMode.TIMEOFDAY
        );
        clockView.getThread().setDisplay24(display24);
        // inform the user that the setting is changed
        String infoTxt = "";
        if (display24) {
            // show 24
            item.setIcon(R.drawable.mode12);
            final String val = "24";
            infoTxt = getString(R.string.toast_display24, val);
        } else {
            // show 12
            item.setIcon(R.drawable.mode24);
            final String val = "12";
            infoTxt = getString(R.string.toast_display24, val);
        }

        Toast findItToast = Toast.makeText(this, infoTxt, Toast.LENGTH_LONG);
        findItToast.setGravity(Gravity.CENTER, 0, 0);
        findItToast.show(); 
    }

    /** Called when the user click on Quarter Q. */
    public void onQuarter15_click(MenuItem item) {
        ClockView clockView = (ClockView)findViewById(R.id.clockView);
        // Toggles the quarter/half naming on the clock thread.
        boolean useQuarterhalf = !clockView.getThread().isPrefQuarterhalfKey();
        clockView.getThread().setPrefQuarterhalfKey(useQuarterhalf);
        ClockReadMode readMode = clockView.getThread().getSkin().getInitialClockReadModeForLevel();
        // Levels whose initial read mode is ALTERNATIVE or BOTH keep that mode; only the others
        // switch between ALTERNATIVE and NORMAL with the toggle.
        if (readMode != ClockReadMode.ALTERNATIVE && readMode != ClockReadMode.BOTH) {
            // inform the skin about the clock read mode
            clockView.getThread().getSkin().setClockReadMode(
                (useQuarterhalf) 
                    ? ClockReadMode.ALTERNATIVE
                    : ClockReadMode.NORMAL
            );
        }

        // inform the user that the setting is changed
        String infoTxt = "";
        if (useQuarterhalf) {
            // show Q
            item.setIcon(R.drawable.quarter15);
            infoTxt = getString(R.string.toast_useQ);
        } else {
            // show 15
            item.setIcon(R.drawable.quarterq);
            infoTxt = getString(R.string.toast_use15);
        }

        Toast findItToast = Toast.makeText(this, infoTxt, Toast.LENGTH_LONG);
        findItToast.setGravity(Gravity.CENTER, 0, 0);
        findItToast.show(); 

        // Stored in the default preferences under pref_quarterhalf_key; apply writes
        // asynchronously.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("pref_quarterhalf_key", useQuarterhalf);
        editor.apply();
    }

    /**
     * Start the level selection activity.
     */
    public void startLevelSelectionActivity(int level) {
        // launch the level selection activity
        Intent intent = new Intent(this, getLevelSelectionActivityClass());
        // Unlike the home button, no CLEAR_TOP flag is added here, so a new level-selection
        // activity is stacked.
        startActivity(intent);
    }

    /**
     * Either toggle button may be missing from the layout, hence the null checks. Each toggle
     * switches the view mode when it becomes checked.
     */
    private void installToggleButtonListeners() {
        final ClockView clockView = (ClockView)findViewById(R.id.clockView);
        ToggleImageButton btn = (ToggleImageButton)findViewById(R.id.mode_try_btn);
        if (btn != null) {
            btn.setOnCheckedListener(new ToggleImageButton.OnCheckedSetListener() {
                @Override
                public void onCheckedSet(ToggleImageButton buttonView) {
                    // Training needs no exercise buttons, so false is passed.
                    setViewMode(ViewMode.TrainingViewMode, false);
                }
            });
        }
        btn = (ToggleImageButton)findViewById(R.id.mode_exercise_btn);
        if (btn != null) {
            btn.setOnCheckedListener(new ToggleImageButton.OnCheckedSetListener() {
                @Override
                public void onCheckedSet(ToggleImageButton buttonView) {
                    // Re-entering exercise mode during a running exercise keeps done/cancel/help
                    // enabled.
                    setViewMode(ViewMode.ExerciseViewMode, clockView.getThread().isExercise());
                }
            });
        }
    }

    // ----------------------------------------------------------
    // Text To Speech support.
    // ----------------------------------------------------------

    @Override
    protected void onPause() {
        // Animators are cancelled before the speech release, as the comment inside explains.
        super.onPause();
        ClockViewThread clockViewThread = ((ClockView)findViewById(R.id.clockView)).getThread();
        if (clockViewThread != null) {
            // Running animations wait for speech that the release below ends.
            clockViewThread.cancelAnimators();
        }
        if (this.speechSupport != null) {
            // onResume creates a new SpeechSupport through initSpeech, so releasing it here is
            // balanced.
            this.speechSupport.release();
        }
        // Saving on pause keeps the state even if onDestroy is never reached.
        saveStatePrefs();
    }

    @Override
    protected void onDestroy() {
        // Saves again, since the thread state may have changed after the last pause.
        super.onDestroy();
        saveStatePrefs();
    }

    /**
     * Writes the clock thread's state into the default SharedPreferences; nothing is written if
     * the view has no thread.
     */
    private void saveStatePrefs() {
        ClockView clockView = (ClockView)findViewById(R.id.clockView);
        ClockViewThread clockViewThread = clockView.getThread();
        if (clockViewThread != null) {
            clockViewThread.saveToPrefs(PreferenceManager.getDefaultSharedPreferences(this));
        }
    }

    /**
     * Picks a voice in this order: the stored pref_languages_key if it names a SupportedVoices
     * constant, then a voice matching the device language. If neither applies, all engines are
     * initialised and the user is asked to pick a language. If the preferred voice initialises but
     * is missing from the returned list, the same fallback runs. An init failure is shown through
     * setStatus.
     */
    private void initSpeech() {
        final String pref_languages_key = "pref_languages_key";
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        String pref_language = prefs.getString(pref_languages_key, null);

        // chack if such SupportedVoices entry exists
        if (pref_language != null) {
            try {
                // valueOf throws IllegalArgumentException for an unknown name; such a value is
                // discarded here.
                SupportedVoices.valueOf(pref_language);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Can't handle pref voice: " + pref_language);
                pref_language = null;
            }
        }

        if (pref_language == null) {
            // search the device language in SupportedVoices
            String curLang = getResources().getConfiguration().locale.getLanguage();
            // A null result leaves pref_language null, which leads to initAll below.
            SupportedVoices sv = SupportedVoices.searchForLanguage(curLang);
            if (sv != null) {
                pref_language = sv.name();
            }
        }

        // A new instance on each resume; the old one was released in onPause.
        this.speechSupport = new SpeechSupport();
        // pass the SpeechSupport class instance to the speechSupport property of the ClockView
        ClockView clockView = (ClockView)findViewById(R.id.clockView);
        clockView.setSpeechSupport(this.speechSupport);

        // init the engine for the pref voice. If the voice isn't supported,
        // init all voices and open the lang preferences dialog.
        if (pref_language != null) {
            try {
                // If valueOf fails here, pref_language is reset in the catch so the initAll branch
                // below still runs.
                final SupportedVoices prefVoice = SupportedVoices.valueOf(pref_language);
                this.speechSupport.initForVoice(this, prefVoice, new SpeechSupport.SpeechEnginesInitListener() {
                    @Override
                            public void speechEnginesInitialized(List<SupportedVoices> voices) {
                                // The engines came up but none offers the chosen voice, so all
                                // voices are initialised and the preferences dialog lists them.
                                if (!voices.contains(prefVoice)) {
                                    speechSupport.initAll(MainActivity.this, new SpeechSupport.SpeechEnginesInitListener() {
                                        @Override
                                            public void speechEnginesInitialized(List<SupportedVoices> voices) {
                                                openLangPreferences(voices);
                                            }

                                        @Override
                                            public void speechEnginesInitFailed(List<SupportedVoices> voices) {
                                                setStatus(getResources().getString(R.string.tts_engine_init_error));
                                            }
                                    }
                                    );
                                }
                            }
                    @Override
                            public void speechEnginesInitFailed(List<SupportedVoices> voices) {
                                setStatus(getResources().getString(R.string.tts_engine_init_error));
                            }
                });
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Can't handle voice: " + pref_language);
                pref_language = null;
            }
        }

        // if at the end the pref_language is still null, init all languages
        if (pref_language == null) {
            // No usable voice was chosen, so every engine is initialised and the user picks from
            // the resulting list.
            this.speechSupport.initAll(this, new SpeechSupport.SpeechEnginesInitListener() {
                @Override
                public void speechEnginesInitialized(List<SupportedVoices> voices) {
                    openLangPreferences(voices);
                }

                @Override
                public void speechEnginesInitFailed(List<SupportedVoices> voices) {
                    setStatus(getResources().getString(R.string.tts_engine_init_error));
                }
            }
            );
        }
    }

    /**
     * Shows a one-button alert. OK opens this game's preferences activity directly on
     * CommonPrefsFragment, without headers, and passes the available voices as "supportedVoices".
     */
    private void openLangPreferences(final List<SupportedVoices> voices) {
        // show alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.progress_language_text2)
                .setTitle(R.string.progress_language_title)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // start preferences activity
                        Intent intent = new Intent(MainActivity.this, getAppPreferencesActivityClass());
                        // put supported languages into intent
                        intent.putExtra("supportedVoices", new ArrayList<SupportedVoices>(voices));
                        intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
                        intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT,
                            AppPreferencesActivity.CommonPrefsFragment.class.getName());

                        startActivity(intent);
                    }

                    }).show(); 
    }

    // --------------------------------------------------------------------------

    /**
     * Lookups a layout resource id for a gven level.
     * @param level the level to lookup the layout ressource id.
     * @return the layout ressource id
     */
    protected int getLayoutResourceId(int level) {
        // Every level uses activity_main unless a subclass overrides this.
        return R.layout.activity_main;
    }

    /**
     * Returns the default view mode for a given level or the global default view mode
     * if no view mode is defined.
     * @param level the level
     * @return the default view mode 
     */
    protected ViewMode getDefaultViewMode(int level) {
        // Every level starts in training mode unless a subclass overrides this.
        return ViewMode.TrainingViewMode;
    }

    /**
     * Returns the default LevelSelectionActivity class for this game.
     * @return the subclass for the game's LevelSelectionActivity class
     */
    protected abstract Class<? extends LevelSelectionActivity> getLevelSelectionActivityClass();

    /**
     * Returns the start disabled level for this game.
     * The "level" value of the level is returned
     * @return the level value
     */
    protected abstract int getStartDisabledLevel();

    /**
     * Return the StarDialog instance, derived from the StarDialog class for this game.
     * @return a StarDialog instance
     */
    protected abstract StarDialog createStarDialog();

    /**
     * Return the AppPreferencesActivity subclass for this game.
     * @return a AppPreferencesActivity class
     */
    protected abstract Class<? extends AppPreferencesActivity> getAppPreferencesActivityClass();

    /** Shows the dialog about switching the display 24 mode on/off for level 12. */
    private void showDisplay24Help() {
	// Only level 12 shows this help, and only when no dialog with this tag is already attached.
	// The display-24 flag must be on and the Display24 ask count must be below 2: counts 0 and 1
	// show the dialog, 2 does not. The count is only read here.
	if (this.level == 12 && getFragmentManager().findFragmentByTag(display24Dialog) == null) {
	    ClockView clockView = (ClockView)findViewById(R.id.clockView);
	    boolean isDisplay24 = clockView.getThread().isDisplay24();
	    ClockProperties clockProp = AbstractProperties.getPropertiesInstance(
		getSharedPreferences("LearnAClockProps", Context.MODE_PRIVATE));
	    	int helpCount = clockProp.getCountForAskItem(ClockProperties.AskItem.Display24);
	    if (isDisplay24 && helpCount < 2) {
		// show the dialog
		Display24Dialog dialog = new Display24Dialog();
		dialog.show(getFragmentManager(), display24Dialog);
	    }
	}
    }
}
