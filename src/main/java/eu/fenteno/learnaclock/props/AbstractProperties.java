package eu.fenteno.learnaclock.props;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Abstract implementation of {@link ClockProperties} with some basic features
 * 
 */
public abstract class AbstractProperties implements ClockProperties {
	/**
	 * Keys in the SharedPreferences file. Renaming one loses the value stored by existing
	 * installs.
	 */
	protected static final String PROPNAME_VERSION = "version";
	protected static final String PROPNAME_LEVEL_PROGRESS = "lvl_prg";
	protected static final String PROPNAME_RATING = "rating";
	protected static final String PROPNAME_ASK_FOR_IAB = "askIab";
	protected static final String PROPNAME_ASK_FOR_FULLVERSION = "tryFull";
	protected static final String PROPNAME_ASKITEM_PREFIX = "askItem_";
	protected static final String PROPNAME_FREE_INSTALLED = "freeInstalled_";
	protected static final String PROPNAME_SHOWN_WHATISNEW_DE_MAXIM = "whatisnewMaxim";
	public static final String PROP_FILENAME = "LearnAClockProps";
	
	private static final String TAG = "AbstractProperties";
	
	private int version = -1;
	/**
	 * One slot per level, at index level number minus 1. The length 14 must match the loops in
	 * initInternal, read and save.
	 */
	private ClockProperties.LevelProgress[] levelProgress = new ClockProperties.LevelProgress[14]; //TODO Magic number
	private Map<RatingTry, Rating> rating = new HashMap<RatingTry, Rating>(RatingTry.values().length);
	private boolean askIab = true;
	private boolean tryFullVersion = true;
	private Map<AskItem, Integer> askItems = new HashMap<ClockProperties.AskItem, Integer>();
	/**
	 * null means never determined. save writes this key only once it is set.
	 */
	private Boolean freeVersionInstalled = null;
	private boolean whatisnewDeMaximShown = false;
	
	/**
	 * initInternal runs here, before any subclass constructor body, so an override cannot rely on
	 * subclass fields.
	 */
	protected AbstractProperties(int version) {
		this.version = version;
		
		initInternal();
	}
	
	protected void initInternal() {
		levelProgress[0] = ClockProperties.LevelProgress.Unlocked; //1st level is set to unlocked by default.
		// Levels 2 to 14 (indices 1 to 13) start locked.
		for (int i=2;i<=14;i++) { //TODO Magic number
			levelProgress[i-1] = ClockProperties.LevelProgress.Locked;
		}
	}
	
	/**
	 * Creates the class instance according to the version of the preferences in parameter 
	 * 
	 * @param settings The preferences
	 * @return The properties read from the preferences, or new properties if none were stored yet
	 */
	public static ClockProperties getPropertiesInstance(SharedPreferences settings) {
		
		// -1 means the preferences hold no version key yet, as on first run.
		int version = settings.getInt(PROPNAME_VERSION, -1);
		
		AbstractProperties result = null;
		// Every stored version, including unknown ones, loads as PropertiesV1.
		switch (version) {
			case (1) : result = new PropertiesV1();
				break;
			default : result = new PropertiesV1();
				break;
		}
		
		//Either we read existing properties or we save the new properties with the properties version
		//TODO Hier ggf. noch eine Konvertierung der früheren Properties vorsehen?
		if (version == -1) {
			// First run writes the defaults and the version, so the next start takes the read
			// path.
			result.save(settings);
		} else {
			result.read(settings);
		}
		
		return result;
	}
	
	/**
	 * Read the properties. To be overridden by subclasses if version specific features are to be added
	 * @param prefs The SharedPreferences
	 */
	protected void read(SharedPreferences prefs) {
		
		//read level progress (if levels are added, this has to be increased)
		for (int i=1;i<=14;i++) { //TODO Magic number
										
			try {
				// Keys run from lvl_prg_0 to lvl_prg_13. A missing key reads as Locked.
				String value = prefs.getString(PROPNAME_LEVEL_PROGRESS + "_" + (i-1), ClockProperties.LevelProgress.Locked.name());
				levelProgress[i-1] = ClockProperties.LevelProgress.valueOf(value);
			} catch (IllegalArgumentException e) {
				// An unknown stored name falls back to Locked instead of failing the whole load.
				levelProgress[i-1] = ClockProperties.LevelProgress.Locked;
			}			
		}

		//The 1st level is always unlocked.
		if (levelProgress[0] == ClockProperties.LevelProgress.Locked) {
			levelProgress[0] = ClockProperties.LevelProgress.Unlocked;
		}
		
		//If the 12th level (index 11) was once unlocked, the 13th and 14th level have to be unlocked too
		if (levelProgress[11] != ClockProperties.LevelProgress.Locked) {
			if (levelProgress[12] == ClockProperties.LevelProgress.Locked) {
				levelProgress[12] = ClockProperties.LevelProgress.Unlocked;			
			}
			if (levelProgress[13] == ClockProperties.LevelProgress.Locked) {
				levelProgress[13] = ClockProperties.LevelProgress.Unlocked;			
			}
		}
		
		//Read rating tries
		for (RatingTry ratingTry: RatingTry.values()) {			
			// An unreadable rating is logged and left out of the map; getRating then returns
			// NotSet.
			String value = prefs.getString(PROPNAME_RATING + "_" + ratingTry.name(), Rating.NotSet.name());
			try {
				Rating specificRating = Rating.valueOf(value);
				rating.put(ratingTry, specificRating);
			} catch (IllegalArgumentException e) {
				Log.w(TAG, "Can't read property value: " + value);
			}
		}
		
		//Read usage settings
		askIab = prefs.getBoolean(PROPNAME_ASK_FOR_IAB, true);
		tryFullVersion = prefs.getBoolean(PROPNAME_ASK_FOR_FULLVERSION, true);
		
		//Read ask counter
		for (AskItem item: AskItem.values()) {
			// Missing counters read as 0, so every AskItem gets an entry.
			askItems.put(item, prefs.getInt(PROPNAME_ASKITEM_PREFIX + item.name(), 0));
		}

		//Read infos
		if (prefs.contains(PROPNAME_FREE_INSTALLED)) {
			freeVersionInstalled = prefs.getBoolean(PROPNAME_FREE_INSTALLED, false);
		}
		
		whatisnewDeMaximShown = prefs.getBoolean(PROPNAME_SHOWN_WHATISNEW_DE_MAXIM, false);
	}
	
	@Override
	public void save(SharedPreferences prefs) {
		SharedPreferences.Editor prefsEditor = prefs.edit();  
		
		//save version
		prefsEditor.putInt(PROPNAME_VERSION, this.version);
		
		//save level progress (if levels are added, this has to be changed)
		for (int i=1;i<=14;i++) {
			// Every slot must be non-null here, because name() is called on it.
			prefsEditor.putString(PROPNAME_LEVEL_PROGRESS + "_" + (i-1), levelProgress[i-1].name());
		}
		
		//Save rating tries
		Set<RatingTry> ratingTrySet = rating.keySet();
		for (RatingTry ratingTry: ratingTrySet) {
			Rating specificRating = rating.get(ratingTry);
			// Only tries present in the map are written. The value must be non-null.
			prefsEditor.putString(PROPNAME_RATING + "_" + ratingTry.name(), specificRating.name());
		}
		
		//Ask for IAB
		prefsEditor.putBoolean(PROPNAME_ASK_FOR_IAB, askIab);
		prefsEditor.putBoolean(PROPNAME_ASK_FOR_FULLVERSION, tryFullVersion);
		
		//Usage data
		Set<AskItem> askSet = askItems.keySet();
		for (AskItem askItem: askSet) {
			int count = getCountForAskItem(askItem);
			prefsEditor.putInt(PROPNAME_ASKITEM_PREFIX + askItem.name(), count);
		}
		
		//Info data
		if (freeVersionInstalled != null) {
			prefsEditor.putBoolean(PROPNAME_FREE_INSTALLED, freeVersionInstalled);
		}
		prefsEditor.putBoolean(PROPNAME_SHOWN_WHATISNEW_DE_MAXIM, whatisnewDeMaximShown);
		
		// apply writes to disk asynchronously, but the in-memory SharedPreferences reflect the
		// changes immediately.
		prefsEditor.apply();  
	}

	/**
	 * @see eu.fenteno.learnaclock.props.ClockProperties#getLevelProgress(int)
	 */
	@Override
	public ClockProperties.LevelProgress getLevelProgress(int level) {
		// level is the 0-based index. An out-of-range index returns null rather than throwing.
		if ( (level>=0) && (level < levelProgress.length) ) {
			return levelProgress[level];
		} else {
			return null;
		}
	}
	
	/**
	 * @see eu.fenteno.learnaclock.props.ClockProperties#setLevelProgress(int, eu.fenteno.learnaclock.props.ClockProperties.LevelProgress)
	 */
	@Override
	public void setLevelProgress(int level, ClockProperties.LevelProgress newValue) {
		// Out-of-range indices are ignored.
		if ( (level>=0) && (level < levelProgress.length) ) {
			levelProgress[level] = newValue;
		}
	}

	@Override
	public int getPropertiesVersion() {
		return version;
	}
	
	@Override
	public Rating getRating(RatingTry ratingTry) {
		Rating result = rating.get(ratingTry);
		if (result == null) {
			result = Rating.NotSet;
		}
		return result;
	}
	
	@Override
	public void setRating(RatingTry ratingTry, Rating newValue) {
		rating.put(ratingTry, newValue);
	}
	
	@Override
	public boolean isRated() {
		boolean result = false;
		Set<RatingTry> ratingTrySet = rating.keySet();
		for (RatingTry ratingTry: ratingTrySet) {
			// True as soon as any try is Rated. Later and NotSet do not count.
			if (rating.get(ratingTry) == Rating.Rated) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	@Override
	public boolean isAskIab() {
		return askIab;
	}
	
	@Override
	public void setAskIab(boolean askIab) {
		this.askIab = askIab;
	}
	
	@Override
	public boolean isTryFullVersion() {
		return tryFullVersion;
	}
	
	@Override
	public void setTryFullVersion(boolean tryFullVersion) {
		this.tryFullVersion = tryFullVersion;
	}

	@Override
	public void addCountForAskItem(AskItem askItem) {
		// The first call for an item stores 1.
		askItems.put(askItem, getCountForAskItem(askItem)+1);
	}

	@Override
	public int getCountForAskItem(AskItem askItem) {
		Integer result = askItems.get(askItem);
		return result != null ? result : 0;
	}

	@Override
	public Boolean isFreeVersionInstalled() {
		// null until it is set or read from stored preferences.
		return freeVersionInstalled;
	}

	@Override
	public void setFreeVersionInstalled(boolean freeVersionInstalled) {
		this.freeVersionInstalled = freeVersionInstalled;
	}

	@Override
	public boolean wasWhatisnewDeMaximShown() {
		return this.whatisnewDeMaximShown;
	}

	@Override
	public void setWhatisnewDeMaximShown(boolean whatisnewDeMaxim) {
		this.whatisnewDeMaximShown = whatisnewDeMaxim;
	}
}
