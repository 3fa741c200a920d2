/*
 * Splits the hours of a Time into parts of the day and turns them into a DAYTIME value or a
 * resource string, and hands out one cached rule set per language code. Both lookups test noon and
 * midnight before the hour ranges, and their last branch takes whatever no earlier test claimed.
 * Subclasses therefore change results only by overriding the range checks. The default ranges are
 * morning before 12, afternoon 12 to 17, evening 18 to 20 and night from 21.
 */
package eu.fenteno.learnaclock.util;

import android.content.res.Resources;

import eu.fenteno.learnaclock.base.R;
import eu.fenteno.learnaclock.util.time.Time;

import java.util.HashMap;
import java.util.Map;

public class DayEveningNightMorningDefImpl implements DayEveningNightMorning {
		
	/**
	 * Cache keyed by language code; HashMap accepts a null key, so a null code is cached with the
	 * default rules.
	 */
	private static Map<String, DayEveningNightMorning> instances = new HashMap<String, DayEveningNightMorning>();
	
	public static DayEveningNightMorning getInstance(String language) {
		DayEveningNightMorning result = instances.get(language);
		if(result == null) {
			// Russian and German share one rule set; any code not listed here, including null,
			// gets the default hours.
			if(language != null && (language.equals("ru") || language.equals("de"))) {
				result = new DayEveningNightMorningRuDe();
			} else if(language != null && (language.equals("es"))) {
				result = new DayEveningNightMorningEs();
			} else if(language != null && (language.equals("pt"))) {
				result = new DayEveningNightMorningPt();
			} else {
				result = new DayEveningNightMorningDefImpl();
			}
			
			instances.put(language, result);
		}
		return result;
	}
	
	@Override
	public boolean isMorning(Time time) {
		return time.getHours() < 12;
	}

	@Override
	public boolean isAfternoon(Time time) {
		return time.getHours() >= 12 && time.getHours() < 18;
	}

	@Override
	public boolean isEvening(Time time) {
		return time.getHours() >= 18 && time.getHours() < 21;
	}

	@Override
	public boolean isNight(Time time) {
		return time.getHours() >= 21 ;
	}

	@Override
	public boolean isNoon(Time time) {
		return time.getHours() == 12 && time.getMinutes() == 0;
	}
	
	@Override
	public boolean isMidnight(Time time) {
		return time.getHours() == 0 && time.getMinutes() == 0;
	}

	@Override
	public String getTimeOfTheDay(Time time, boolean atThe, Resources resources) {
		// isNight is never called here. Example: 12:00 gives noon, 12:01 afternoon, 20:59 evening,
		// 21:00 night; atThe picks the in_ or at_ string variant.
		return isNoon(time) ? resources.getString(R.string.noon) : 
			isMidnight(time) ? resources.getString(R.string.midnight) :
			isMorning(time) ? resources.getString(atThe ? R.string.in_morning : R.string.morning) :
			isAfternoon(time) ? resources.getString(atThe ? R.string.in_afternoon : R.string.afternoon) :
			isEvening(time) ? resources.getString(atThe ? R.string.in_evening : R.string.evening) :
			resources.getString(atThe ? R.string.at_night : R.string.night);
	}

	@Override
	public DAYTIME getDayTime(Time time) {
		// Same order as getTimeOfTheDay, so 0:00 is Midnight even though it also passes isMorning.
		return isNoon(time) ? DAYTIME.Noon : 
				isMidnight(time) ? DAYTIME.Midnight :
				isMorning(time) ? DAYTIME.Morning :
				isAfternoon(time) ? DAYTIME.Afternoon :
				isEvening(time) ? DAYTIME.Evening : DAYTIME.Night;
	}
	
	
	
}
