/*
 * Interpolates between two Time values for Android property animation by moving a copy of the
 * start time along the signed difference to the target.
 */
package eu.fenteno.learnaclock.util;

import android.animation.TypeEvaluator;

import eu.fenteno.learnaclock.util.time.Time;
import eu.fenteno.learnaclock.util.time.TimeDiff;

public class TimeEvaluator implements TypeEvaluator<Time> {

	private  boolean evaluateOnlyMinutes = false;
	
	@Override
	public Time evaluate(float fraction, Time fromTime, Time targetTime) {

		TimeDiff diff = evaluateOnlyMinutes ? TimeDiff.calculateDiffForMinutes(targetTime, fromTime) : TimeDiff.calculateDiff(targetTime, fromTime);
		// Example: getMinutesFromZero of 40 with direction -1 and fraction 0.5 adds -20; the int
		// cast truncates, so fraction 0.33 adds -13.
		long diffInS = diff.getMinutesFromZero() * diff.getDirection();
		Time result = new Time(fromTime);
		result.add((int) (diffInS * fraction));
		return result;
	}

	public void setEvaluateOnlyMinutes(boolean evaluateOnlyMinutes) {
		this.evaluateOnlyMinutes = evaluateOnlyMinutes;
	}

}
