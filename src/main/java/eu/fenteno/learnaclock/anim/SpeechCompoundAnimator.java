/*
 * Plays a chain of animations, each started after a sound, and announces the time after the last
 * one. Each Compound pairs a HistoryAnimator with an optional SoundFile. chainAnimators asks
 * speechSupport to play the first compound's sound and starts that animator on the handler once
 * speech completes. When the animator's onCustomAnimationEnd fires, it recurses on the rest of the
 * list. The running flag is shared by play, cancel and these callbacks, and after cancel it stops
 * any pending start.
 */
package eu.fenteno.learnaclock.anim;

import android.os.Handler;

import eu.fenteno.learnaclock.skins.AbstractSkin;
import eu.fenteno.learnaclock.speech.OnSpeechCompletionListener;
import eu.fenteno.learnaclock.speech.SoundFile;
import eu.fenteno.learnaclock.speech.SpeechSupport;
import eu.fenteno.learnaclock.util.time.Time;
import eu.fenteno.learnaclock.util.time.TimeDiff;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that encapsulates multiple {@link HistoryAnimator} with speech sound effects. Each animation
 * is started once its {@link SoundFile} has finished playing, and the animations are chained one
 * after another
 */
public class SpeechCompoundAnimator {
    /**
     * Set by play; cleared by cancel and by the last animator's end callback.
     */
    private boolean running;
    private List<Compound> compounds = new ArrayList<Compound>();
    private SpeechSupport speechSupport;

    private SpeechCompoundAnimator(SpeechSupport speechSupport) {
        this.speechSupport = speechSupport;
    }

    public SpeechCompoundAnimator(SpeechSupport speechSupport, HistoryAnimator<?> anim, SoundFile soundFile) {
        this(speechSupport);
        addAnimator(anim, soundFile);
    }

    public SpeechCompoundAnimator(SpeechSupport speechSupport, List<HistoryAnimator<?>> anim, SoundFile soundFile) {
        this(speechSupport);
        addAnimator(anim, soundFile);
    }

    /**
     * Appends the provided {@link HistoryAnimator} to the chain of animations
     *
     * @param anim      animator to add
     * @param soundFile sound file to play before the animation starts. null if no sound is to be played
     * @return this to be chained up with
     */
    public SpeechCompoundAnimator addAnimator(HistoryAnimator<?> anim, SoundFile soundFile) {
        compounds.add(new Compound(anim, soundFile));
        return this;
    }

    /**
     * Only the first animator of the list gets the sound: three animators with sound S become
     * compounds S, null, null, and the later two go through playText with no sound file.
     */
    public SpeechCompoundAnimator addAnimator(List<HistoryAnimator<?>> anim, SoundFile soundFile) {
        for (int i = 0; i < anim.size(); i++) {
            compounds.add(new Compound(anim.get(i), i == 0 ? soundFile : null));
        }
        return this;
    }

    /**
     * Needs at least one compound, since chainAnimators reads compounds.get(0); the list
     * constructor given an empty list adds none.
     */
    public void play(final AbstractSkin skin, final Time time, final Handler handler) {
        running = true;
        chainAnimators(compounds, skin, time, handler);
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Clearing running first makes any speech completion that still arrives skip starting its
     * animator.
     */
    public void cancel() {
        running = false;
        for (int i = 0; i < compounds.size(); i++) {
            compounds.get(i).animator.cancel();
        }
        speechSupport.stopPlay();
    }

    private void chainAnimators(final List<Compound> compounds, final AbstractSkin skin, final Time time,
                                final Handler handler) {
        // The chain moves on through HistoryAnimator's onCustomAnimationEnd, not the Animator end
        // event. subList is a view of the same list, so each step works on index 0 of the
        // remaining compounds.
        if (compounds.size() > 1) {
            compounds.get(0).animator.setOnCustomAnimationEnd(new HistoryAnimator.OnCustomAnimationEnd() {
                @Override
                public void onAnimationEnd() {
                    chainAnimators(compounds.subList(1, compounds.size()), skin, time, handler);
                }
            });
        } else {
            compounds.get(0).animator.setOnCustomAnimationEnd(new HistoryAnimator.OnCustomAnimationEnd() {
                @Override
                public void onAnimationEnd() {
                    // The time is spoken one second after the last animation ends. With a visible
                    // hour arrow or a TimeDiff the whole time is read; otherwise only the minutes
                    // are read.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (skin.isShowHourArrow() || time instanceof TimeDiff) {
                                speechSupport.playTime(time, skin.getClockReadMode(), null, true);
                            } else {
                                AbstractSkin.ClockReadMode clockReadMode = skin.getClockReadMode();
                                speechSupport.playTimeMins(time, null, true, clockReadMode);
                            }
                        }
                    }, 1000);
                    // Cleared at once, so isRunning is already false during the one-second wait
                    // before the announcement.
                    running = false;
                }
            });
        }

        OnSpeechCompletionListener listener = new OnSpeechCompletionListener() {
            @Override
            public void onCompletion() {
                if (running) {
                    // Posted so that the animator starts on the handler's thread, whichever thread
                    // reports the speech completion.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            compounds.get(0).animator.start();
                        }
                    });
                }
            }
        };
        if (compounds.get(0).soundFile != null) {
            speechSupport.playText(listener, 0, compounds.get(0).soundFile);
        } else {
            // Without a sound file the same listener is still passed, so the start still waits for
            // speechSupport to report completion.
            speechSupport.playText(listener, 0);
        }
    }

    class Compound {
        HistoryAnimator<?> animator;
        SoundFile soundFile;

        Compound(HistoryAnimator<?> animator, SoundFile soundFile) {
            this.animator = animator;
            this.soundFile = soundFile;
        }
    }
}
