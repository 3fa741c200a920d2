/*
 * Russian and German day parts: morning starts at 4, evening covers 18 onward, and hours 0 to 3
 * count as night, so 2:30 gives Night while 0:00 stays Midnight.
 */
package eu.fenteno.learnaclock.util;

import eu.fenteno.learnaclock.util.time.Time;

public class DayEveningNightMorningRuDe extends DayEveningNightMorningDefImpl {

	@Override
	public boolean isMorning(Time time) {
		return time.getHours() >= 4 && time.getHours() < 12;
	}

	@Override
	public boolean isAfternoon(Time time) {
		return time.getHours() >= 12 && time.getHours() < 18;
	}

	@Override
	public boolean isEvening(Time time) {
		return time.getHours() >= 18;
	}

	@Override
	public boolean isNight(Time time) {
		return time.getHours() >= 0 && time.getHours() < 4;
	}	

}
