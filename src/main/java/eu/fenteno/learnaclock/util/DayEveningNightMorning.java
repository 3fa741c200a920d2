/*
 * Contract for sorting a Time into a part of the day, returned either as a DAYTIME value or as a
 * display string read from Android resources, with a flag choosing the string variant.
 */
package eu.fenteno.learnaclock.util;

import android.content.res.Resources;

import eu.fenteno.learnaclock.util.time.Time;

public interface DayEveningNightMorning {

	public boolean isMorning(Time time);
	public boolean isAfternoon(Time time);
	public boolean isEvening(Time time);
	public boolean isNight(Time time);
	public boolean isNoon(Time time);
	public boolean isMidnight(Time time);
	
	enum DAYTIME {Morning, Afternoon, Evening, Night, Noon, Midnight}
	
	public String getTimeOfTheDay(Time time, boolean atThe, Resources resources);
	
	public DAYTIME getDayTime(Time time);
	
}
