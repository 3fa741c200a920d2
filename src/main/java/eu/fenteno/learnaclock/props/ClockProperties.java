/*
 * Declares the user state saved to SharedPreferences through save: per-level progress, answers to
 * two rating prompts, prompt flags and counters, and two info flags. AbstractProperties implements
 * it.
 */
package eu.fenteno.learnaclock.props;

import android.content.SharedPreferences;

public interface ClockProperties {

    /**
     * Stored by constant name; AbstractProperties.read turns an unknown name into Locked, so
     * renaming a constant resets saved levels.
     */
    public static enum LevelProgress {
        Locked,
        Unlocked,
        Starred
    }

    public static enum Rating {
        NotSet,
        Rated,
        Later
    }

    /**
     * Names form part of preference keys, for example rating_First.
     */
    public static enum RatingTry {
        First,
        Second
    }

    public static enum AskItem {
        Display24,
        UnlockFirstLevels
    }

    public abstract void save(SharedPreferences settings);

    /**
     * AbstractProperties returns null for an index outside 0 to 13.
     */
    public abstract LevelProgress getLevelProgress(int level);

    public abstract void setLevelProgress(int level,
                                          LevelProgress newValue);

    public abstract int getPropertiesVersion();

    public abstract Rating getRating(RatingTry ratingTry);

    public abstract void setRating(RatingTry ratingTry, Rating newValue);

    public abstract boolean isRated();

    public abstract boolean isAskIab();

    public abstract void setAskIab(boolean askIab);

    public abstract boolean isTryFullVersion();

    public abstract void setTryFullVersion(boolean tryFullVersion);

    public abstract void addCountForAskItem(AskItem askItem);

    public abstract int getCountForAskItem(AskItem askItem);

    /**
     * Null means no value was ever stored.
     */
    public abstract Boolean isFreeVersionInstalled();

    public abstract void setFreeVersionInstalled(boolean freeVersionInstalled);

    public abstract boolean wasWhatisnewDeMaximShown();

    public abstract void setWhatisnewDeMaximShown(boolean whatisnewDeMaxim);

}
