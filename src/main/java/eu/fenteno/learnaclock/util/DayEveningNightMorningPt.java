/*
 * Portuguese day parts: afternoon ends at 18:59 and evening covers every hour from 19, so no hour
 * from 0 to 23 falls through to night.
 */
package eu.fenteno.learnaclock.util;

import eu.fenteno.learnaclock.util.time.Time;

public class DayEveningNightMorningPt extends DayEveningNightMorningDefImpl {

	@Override
	public boolean isMorning(Time time) {
		return time.getHours() < 12;
	}

	@Override
	public boolean isAfternoon(Time time) {
		return time.getHours() >= 12 && time.getHours() < 19;
	}

	@Override
	public boolean isEvening(Time time) {
		return time.getHours() >= 19;
	}

	@Override
	public boolean isNight(Time time) {
		return false;
	}	

}
