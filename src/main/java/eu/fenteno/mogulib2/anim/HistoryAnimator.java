package eu.fenteno.mogulib2.anim;

import android.animation.ValueAnimator;

import java.util.HashSet;
import java.util.Set;

/**
 * ValueAnimator with history of all values.
 * To use it, you have to call addHistory(object),
 * when any value passes. Objects are stored in a set,
 * so an object equal to an already stored one won't be stored again.
 * @param <T> Type of the objects, that have to be remembered
 */
public class HistoryAnimator<T> extends ValueAnimator {

    /**
     * Membership uses the equals and hashCode of T. The Equalizer only affects containsHistory,
     * never what is stored.
     */
    private Set<T> historyValues = new HashSet<>();
    private Equalizer<T> equalizer;
    private OnNewHistoryValueListener<T> onNewHistoryValueListener;

    /**
     * Call this, when some object passes.
     * @param object Object that have to be stored.
     */
    public void addHistory(T object) {
        // The listener fires only for the first of several equal objects, and only after it has
        // been added.
        boolean newValue = historyValues.add(object);
        if (onNewHistoryValueListener != null && newValue) {
            onNewHistoryValueListener.onNewHistoryValueAdded(object);
        }
    }

    /**
     * Returns true, if given object is in history of already passed objects.
     * If HistoryAnimator.Equalizer is set, it returns true, if Equalizer returns true
     * at least once, when comparing given object wit all stored objects.
     * @param object Object, that have to be compared with stored objects.
     * @return Returns true, if given object is in history of already passed objects.
     * If HistoryAnimator.Equalizer is set, returns true, if Equalizer returns true
     * at least once, when comparing given object wit all stored objects.
     */
    public boolean containsHistory(T object) {
        // Once an equalizer is set, the set's own equality lookup is no longer used.
        if (equalizer != null) {
            for (T h : historyValues) {
                // Linear scan over all stored values, with the stored value passed first.
                if (equalizer.isEqual(h, object)) {
                    return true;
                }
            }
        } else {
            return historyValues.contains(object);
        }
        return false;
    }

    /**
     * Sets the equalizer, that will be used to compare given objects with already stored ones
     * in containsHistory(object).
     * @param equalizer Equalizer, that will be used to compare objects
     */
    public void setEqualizer(Equalizer<T> equalizer) {
        this.equalizer = equalizer;
    }

    /**
     * Returns number of already stored objects.
     * @return Number of already stored objects.
     */
    public int getHistorySize() {
        // Counts distinct objects, not calls to addHistory.
        return historyValues.size();
    }

    /**
     * Sets the callback, that will be fired, when the new object is stored.
     * @param onNewHistoryValueListener Callback, that will be fired, when the new object is stored.
     */
    public void setOnNewHistoryValueListener(OnNewHistoryValueListener<T> onNewHistoryValueListener) {
        this.onNewHistoryValueListener = onNewHistoryValueListener;
    }

    /**
     * Callback, that will be used to fire the new object that was stored.
     */
    public interface OnNewHistoryValueListener<T> {

        /**
         * Called, when the new object was stored.
         * @param value Stored object.
         */
        void onNewHistoryValueAdded(T value);

    }

    /**
     * Interface for comparing two objects of some type.
     * @param <E> Type of values that will be compared.
     */
    public interface Equalizer<E> {

        /**
         * Returns true, if both of the objects can be considered as the same.
         * @param savedValue The object that was stored in the past.
         * @param valueToCompare The object, that is used now for comparing.
         * @return Returns true, if both of objects can be considered as same.
         */
        boolean isEqual(E savedValue, E valueToCompare);

    }

}
