/*
 * Drives the sweep that introduces a skin's arrows: hours, then minutes, then the arrow states in
 * turn. createAnimator builds up to three ValueAnimators over the state subclasses and plays them
 * in sequence in one AnimatorSet. Their listeners write each evaluated state into TimeContext
 * through setZiBlaAnimState and play a sound whenever the state changes. The set's listener resets
 * the context to null on end or cancel. States compare by getOrder first (hours 0, minutes 1,
 * arrow states 2) and then by getValue.
 */
package eu.fenteno.learnaclock.anim;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;

import eu.fenteno.learnaclock.TimeContext;
import eu.fenteno.learnaclock.skins.AbstractSkin;
import eu.fenteno.learnaclock.speech.ConstSoundFile;
import eu.fenteno.learnaclock.speech.SoundFile;
import eu.fenteno.learnaclock.speech.SpeechSupport;
import eu.fenteno.learnaclock.util.time.Time;

import java.util.ArrayList;
import java.util.List;

/**
 * Animation shown when the clock skin demands the minute and the hour arrows to be shown
 */
public abstract class ZiBlaAnimState implements Comparable<ZiBlaAnimState> {
    private static final String TAG = ZiBlaAnimState.class.getName();

    public abstract int getValue();

    public abstract int getOrder();

    /**
     * Base states map to no time; HourState and MinuteState override this.
     */
    public Time getAsTime() {
        return null;
    }

    public boolean isFinalState() {
        return false;
    }

    /**
     * Animators run in list order. The hour sweep and the minute sweep are added only if the skin
     * shows that arrow, and the arrow-state animator is always added last.
     */
    public static AnimatorSet createAnimator(final AbstractSkin skin, final TimeContext ctx, final SpeechSupport speechSupport) {
        List<Animator> result = new ArrayList<Animator>();

        if (skin.isShowHourArrow()) {
            // Sweeps 0 to 23 in 24-hour mode and 1 to 12 otherwise, over two seconds.
            ValueAnimator animator = ValueAnimator.ofObject(new HourEvaluator(),
                    new HourState(skin.isMode24h() ? 0 : 1, skin.isMode24h()), new HourState(skin.isMode24h() ? 23 : 12, skin.isMode24h()));
            animator.setDuration(2000);
            ZiBlaUpdateListener listener = new ZiBlaUpdateListener(ctx, ConstSoundFile.MIREDO, speechSupport);
            animator.addUpdateListener(listener);
            animator.addListener(listener);
            result.add(animator);
        }
        if (skin.isShowMinuteArrow()) {
            // The step is stored on the start state because MinuteEvaluator reads it from
            // startValue alone.
            MinuteState start = new MinuteState(skin.getMinimalMinutes());
            start.minimalMinutes = skin.getMinimalMinutes();
            // The range is symmetric: with a step of 15 the sweep covers 15, 30 and 45.
            MinuteState end = new MinuteState(60 - skin.getMinimalMinutes());
            end.minimalMinutes = skin.getMinimalMinutes();
            ValueAnimator animator = ValueAnimator.ofObject(new MinuteEvaluator(),
                    start, end);
            ZiBlaUpdateListener listener;
            // A 15-minute step gets its own sound and a two-second sweep; any other step takes 2.5
            // seconds with the same sound as the hour sweep.
            if (skin.getMinimalMinutes() == 15) {
                animator.setDuration(2000);
                listener = new ZiBlaUpdateListener(ctx, ConstSoundFile.MIREDO4, speechSupport);
            } else {
                animator.setDuration(2500);
                listener = new ZiBlaUpdateListener(ctx, ConstSoundFile.MIREDO, speechSupport);
            }
            animator.addUpdateListener(listener);
            animator.addListener(listener);
            result.add(animator);
        }
        List<EnumState> states = new ArrayList<EnumState>();
        if (skin.isShowHourArrow()) {
            // The hour state is final only when no minute state follows it.
            states.add(new EnumState(StateEnum.HourArrow, !skin.isShowMinuteArrow()));
        }
        if (skin.isShowMinuteArrow()) {
            states.add(new EnumState(StateEnum.MinArrow, true));
        }
        // One second per arrow state, counted before the duplication below.
        int duration = states.size() * 1000;
        // ofObject is given a start and an end value, so a single state is repeated and the
        // animator stays on that one final state.
        if (states.size() == 1) {
            states.add(states.get(0));
        }
        ZiBlaArrowUpdateListener listener = new ZiBlaArrowUpdateListener(ctx, ConstSoundFile.ARROW_RELEASED, speechSupport);
        ValueAnimator animator = ValueAnimator.ofObject(new StateEnumEvaluator(),
                states.toArray());
        animator.setDuration(duration);
        animator.addUpdateListener(listener);
        animator.addListener(listener);
        result.add(animator);

        ZiBlaAnimatorSetListener animSetListener = new ZiBlaAnimatorSetListener(ctx);
        AnimatorSet set = new AnimatorSet();
        set.playSequentially(result);
        set.addListener(animSetListener);
        return set;
    }

    @Override
    public int compareTo(ZiBlaAnimState another) {
        if (this.getOrder() == another.getOrder()) {
            // Subtraction cannot overflow here: orders run from 0 to 2 and values are hours,
            // minutes or enum ordinals.
            return this.getValue() - another.getValue();
        } else {
            return this.getOrder() - another.getOrder();
        }
    }

    public enum StateEnum {
        HourArrow, MinArrow
    }

    public static final class StateEnumEvaluator implements TypeEvaluator<EnumState> {
        @Override
        public EnumState evaluate(float fraction, EnumState startValue, EnumState endValue) {
            // Interpolates between ordinals and rounds. For HourArrow to MinArrow, fractions below
            // 0.5 give a new non-final HourArrow. From 0.5 on it returns the end state itself,
            // which keeps its final flag.
            float value = startValue.getValue() + (endValue.getValue() - startValue.getValue()) * fraction;

            StateEnum indexToTest = StateEnum.values()[Math.round(value)];
            if (indexToTest != endValue.getState()) {
                return new EnumState(indexToTest, false);
            }
            return endValue;
        }
    }

    private static class ZiBlaAnimatorSetListener implements Animator.AnimatorListener {
        private TimeContext ctx;

        public ZiBlaAnimatorSetListener(TimeContext ctx) {
            this.ctx = ctx;
        }

        @Override
        public void onAnimationStart(Animator animation) {
        }

        /**
         * Clearing the context on both end and cancel stops a leftover state from outliving the
         * animation.
         */
        @Override
        public void onAnimationEnd(Animator animation) {
            ctx.setZiBlaAnimState(null);
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            ctx.setZiBlaAnimState(null);
        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }

    private static class ZiBlaArrowUpdateListener implements ValueAnimator.AnimatorUpdateListener,
            Animator.AnimatorListener {
        private ZiBlaAnimState currentState;
        private TimeContext ctx;
        private SoundFile soundFile;
        private SpeechSupport speechSupport;

        public ZiBlaArrowUpdateListener(TimeContext ctx, SoundFile soundFile, SpeechSupport speechSupport) {
            this.ctx = ctx;
            this.soundFile = soundFile;
            this.speechSupport = speechSupport;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            ZiBlaAnimState newState = (ZiBlaAnimState) animation.getAnimatedValue();
            // Uses equals, which EnumState bases on the arrow alone, so the release sound plays
            // once per arrow.
            if (currentState == null || !currentState.equals(newState)) {
                speechSupport.playText(null, 0, soundFile);
                currentState = newState;
            }
            // A final state clears the context instead of being stored. With only one arrow the
            // repeated state is final, so the context is cleared from the first frame while the
            // sound still plays once.
            ctx.setZiBlaAnimState(newState.isFinalState() ? null : newState);
        }

        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    }

    private static class ZiBlaUpdateListener implements ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener {
        private ZiBlaAnimState currentState;
        private TimeContext ctx;
        private SoundFile soundFile;
        private SpeechSupport speechSupport;

        public ZiBlaUpdateListener(TimeContext ctx, SoundFile soundFile, SpeechSupport speechSupport) {
            this.ctx = ctx;
            this.soundFile = soundFile;
            this.speechSupport = speechSupport;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            ZiBlaAnimState newState = (ZiBlaAnimState) animation.getAnimatedValue();
            // The sweep sound plays once for each new hour or minute.
            if (currentState == null || currentState.compareTo(newState) != 0) {
                speechSupport.playText(null, 0, soundFile);
                currentState = newState;
            }
            // Unlike the arrow listener, every sweep state is stored, and it stays until the next
            // update or until the set listener clears it.
            ctx.setZiBlaAnimState(newState);
        }

        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    }

    public static final class HourState extends ZiBlaAnimState {
        private int hour;
        private boolean mode24h;

        public HourState(int hour, boolean mode24h) {
            this.hour = hour;
            this.mode24h = mode24h;
        }

        public int getHour() {
            return hour;
        }

        public int getValue() {
            return hour;
        }

        public int getOrder() {
            return 0;
        }

        /**
         * Minutes are 0, so the state stands for the full hour.
         */
        public Time getAsTime() {
            return new Time(hour, 0, mode24h);
        }
    }

    public static final class HourEvaluator implements TypeEvaluator<HourState> {
        @Override
        public HourState evaluate(float fraction, HourState startValue, HourState endValue) {
            // Returns the first hour whose threshold is above the fraction. For 1 to 12 at
            // fraction 0.5, hour 6 is the first with 6/11 ≈ 0.545 above it, and fractions below
            // 1/11 give the start hour. Fraction 1 returns the end hour.
            for (int i = startValue.getValue(); i < endValue.getValue(); i++) {
                if (fraction < (i + 1 - ((float) startValue.getValue())) / (endValue.getValue() - startValue.getValue())) {
                    return new HourState(i, startValue.mode24h);
                }
            }
            // The last threshold in the loop is exactly 1, so the end hour (12 or 23) appears only
            // at fraction 1. In 24-hour mode, fraction 0.5 gives hour 11, since 12/23 ≈ 0.522 is
            // the first threshold above it.
            return new HourState(endValue.getValue(), endValue.mode24h);
        }
    }

    public static final class MinuteState extends ZiBlaAnimState {
        private int minute;
        private int minimalMinutes;

        public MinuteState(int minute) {
            this.minute = minute;
        }

        public int getValue() {
            return minute;
        }

        public int getOrder() {
            return 1;
        }

        public int getMinute() {
            return minute;
        }

        public Time getAsTime() {
            // Hours are 0 and 24-hour mode is off, so only the minute carries meaning.
            return new Time(0, minute, false);
        }
    }

    public static final class MinuteEvaluator implements TypeEvaluator<MinuteState> {
        @Override
        public MinuteState evaluate(float fraction, MinuteState startValue, MinuteState endValue) {
            // Steps by the start state's minimalMinutes and returns the first value whose
            // threshold exceeds the fraction. From 15 to 45 the thresholds are 1/30, 16/30 and
            // 31/30. So 15 shows only below about 0.033, 30 up to about 0.533, and 45 from there
            // to the end.
            for (int i = startValue.getValue(); i <= endValue.getValue(); i += startValue.minimalMinutes) {
                if (fraction < (i + 1 - startValue.getValue()) * 1.f / (endValue.getValue() - startValue.getValue())) {
                    // The returned state leaves minimalMinutes at 0; the evaluator reads the step
                    // only from startValue.
                    return new MinuteState(i);
                }
            }
            return new MinuteState(endValue.getValue());
        }
    }

    public static final class EnumState extends ZiBlaAnimState {
        private StateEnum state;
        private boolean finalState;

        public EnumState(StateEnum state, boolean finalState) {
            this.state = state;
            this.finalState = finalState;
        }

        public StateEnum getState() {
            return state;
        }

        @Override
        public int getValue() {
            return state.ordinal();
        }

        @Override
        public int getOrder() {
            return 2;
        }

        /**
         * hashCode and equals use only the arrow, so two states that differ only in the final flag
         * are equal.
         */
        @Override
        public int hashCode() {
            return state.ordinal();
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof EnumState ? ((EnumState) o).getState().equals(this.getState()) : false;
        }

        @Override
        public boolean isFinalState() {
            return finalState;
        }
    }
}
