/*
 * Represents a signed duration as a Time whose fields hold the magnitude, plus a direction of -1
 * or +1. The static factories measure two times in different ways and store the absolute value.
 * Each takes the direction from the sign, with zero counting as +1.
 */
package eu.fenteno.learnaclock.util.time;

public class TimeDiff extends Time{

    private int direction;

    public TimeDiff(Time time, int direction) {
        super(time);
        this.direction = direction;
    }

    /**
     * The shift of 60 is needed because the count starts at 1:00. In 12-hour mode 90 gives 1:30,
     * while 30 wraps to 12:30, which getHours reports as hour 0.
     */
    public TimeDiff(int minutes, int direction, boolean mode24h) {
        super(minutes - 60, mode24h);
        this.direction = direction;
    }

    /**
     * Picks the shortest of three distances, with ties kept in this order: direct, time1 forward
     * through 1:00 to time2 (negative), and time2 forward through 1:00 to time1 (positive). For
     * 12:50 and 1:10 in 12-hour mode these are 700, 20 and 1420, so the result is 20 minutes,
     * direction -1.
     */
    public static TimeDiff calculateDiff(Time time1, Time time2) {
        int diff1 = Math.abs(time1.getMinutesFromOne() - time2.getMinutesFromOne());
        int diff2 = time1.getMinutesToOneHour() + time2.getMinutesFromOne();
        int diff3 = time1.getMinutesFromOne() + time2.getMinutesToOneHour();
        int resultDiff;

        if (diff1 <= diff2 && diff1 <= diff3) {
            resultDiff = time1.getMinutesFromOne() - time2.getMinutesFromOne();
        } else if (diff2 <= diff1 && diff2 <= diff3) {
            resultDiff = -diff2;
        } else {
            resultDiff = diff3;
        }

        int diffAbs = Math.abs(resultDiff);
        return new TimeDiff(diffAbs, resultDiff < 0 ? -1 : 1, time1.isMode24h());
    }

    public static TimeDiff calculateDiffForMinutes(Time time1, Time time2) {
        // Compares only minutes on a 60-minute face; :50 and :10 give -20 rather than +40.
        int diff1 = Math.abs(time1.getMinutes() - time2.getMinutes());
        int diff2 = 60 - diff1;

        int resultDiff;
        // A tie at 30 minutes keeps the direct difference and its sign.
        if (diff1 <= diff2) {
            resultDiff = time1.getMinutes() - time2.getMinutes();
        } else {
            resultDiff = time1.getMinutes() > time2.getMinutes() ? -diff2 : diff2;
        }

        int diffAbs = Math.abs(resultDiff);
        return new TimeDiff(diffAbs, resultDiff < 0 ? -1 : 1, time1.isMode24h());
    }

    /**
     * No wrapping here: :50 and :10 give +40.
     */
    public static TimeDiff calculateStraightDiffForMinutes(Time time1, Time time2) {
        int resultDiff = time1.getMinutes() - time2.getMinutes();

        int diffAbs = Math.abs(resultDiff);
        return new TimeDiff(diffAbs, resultDiff < 0 ? -1 : 1, time1.isMode24h());
    }

    /**
     * Equal hours give 0, which 12-hour normalizing stores as 12 and getHours reports as 0.
     */
    public static TimeDiff calculateStraightDiffForHours(Time time1, Time time2) {
        int resultDiff = time1.getHours() - time2.getHours();

        int diffAbs = Math.abs(resultDiff);
        return new TimeDiff(new Time(diffAbs, 0, time1.isMode24h()), resultDiff < 0 ? -1 : 1);
    }

    public int getDirection() {
        return direction;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && o instanceof TimeDiff && ((TimeDiff) o).direction == direction;
    }

    @Override
    public String toString() {
        return (direction < 0 ? "-" : "+") + super.toString();
    }

    @Override
    public int getHours() {
        return super.getHours() == 12 && !isMode24h() ? 0 : super.getHours();
    }

    public int getMinutesFromZero() {
        return getHours() * 60 + getMinutes();
    }
}
