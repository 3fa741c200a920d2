package eu.fenteno.learnaclock.anim;

import android.animation.ValueAnimator;

import java.util.HashSet;
import java.util.Set;

/**
 * Animator that is able to remember all values already passed by animation
 *
 * @param <T> datatype of the values that are animated. Has to implement {@link Object#equals(Object)}
 *            and {@link Object#hashCode()}
 */
public class HistoryAnimator<T> extends ValueAnimator {
    /**
     * Duplicate values are ignored by the set. Nothing here clears it, so values persist across
     * restarts of the animator.
     */
    private Set<T> historyValues = new HashSet<T>();
    private OnCustomAnimationEnd onCustomAnimationEnd;

    public void addHistory(T object) {
        historyValues.add(object);
    }

    public boolean containsHistory(T object) {
        return historyValues.contains(object);
    }

    /**
     * Fires only when called explicitly, not from ValueAnimator's own end events. It does nothing
     * when no callback is set.
     */
    public void onCustomAnimationEnd() {
        if (onCustomAnimationEnd != null) {
            onCustomAnimationEnd.onAnimationEnd();
        }
    }

    public void setOnCustomAnimationEnd(OnCustomAnimationEnd onCustomAnimationEnd) {
        this.onCustomAnimationEnd = onCustomAnimationEnd;
    }

    /**
     * Callback invoked from {@link #onCustomAnimationEnd()}
     */
    public interface OnCustomAnimationEnd {
        void onAnimationEnd();
    }
}
