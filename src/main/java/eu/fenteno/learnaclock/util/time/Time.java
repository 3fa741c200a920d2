/*
 * Holds a clock reading as hours and minutes, in 12-hour mode (hours 1..12) or 24-hour mode (hours
 * 0..23). All arithmetic goes through one linear count, minutes since 1:00. getMinutesFromOne
 * produces that count and setMinutesFromOne turns it back into wrapped fields. add, minusInMinutes
 * and both findNearest variants build on that pair. The first two constructors and setHoursAsFloat
 * wrap their input with normalizeHours and normalizeMinutes, while setHours and setMinutes store
 * values as given.
 */
package eu.fenteno.learnaclock.util.time;

public class Time {

    private boolean mode24h = false;

    private int hours;
    private int minutes;

    public Time(int hours, int minutes, boolean mode24h) {
        this.hours = normalizeHours(hours, mode24h);
        this.minutes = normalizeMinutes(minutes);
        this.mode24h = mode24h;
    }

    public Time(int minutesFromOne, boolean mode24h) {
        this.mode24h = mode24h;
        setMinutesFromOne(minutesFromOne);
    }

    public Time(Time time) {
        this.hours = time.hours;
        this.minutes = time.minutes;
        this.mode24h = time.mode24h;
    }

    /**
     * Inverse of getMinutesFromOne. A negative count first gets one full cycle added. Any minute
     * overflow is left to normalizeMinutes: in 12-hour mode 720 gives hour 13, which wraps to 1,
     * and minutes 720 % 60 = 0, so 1:00.
     */
    private void setMinutesFromOne(int minutesFromOne) {
        if (minutesFromOne < 0) {
            minutesFromOne = minutesFromOne + getMaxHours() * 60;
        }
        hours = normalizeHours(minutesFromOne / 60 + 1, mode24h);
        minutes = normalizeMinutes(minutesFromOne - (hours - 1) * 60);
    }

    public int getHours() {
        return hours;
    }

    public float getHoursAsFloat() {
        return (float) getHours() + (float) getMinutes() / 60;
    }

    public int getHoursAs12() {
        int result;
        if ((result = hours % 12) == 0) {
            result = 12;
        }
        return result;
    }

    public float getHoursAs12Float() {
        return (float) getHoursAs12() + (float) getMinutes() / 60;
    }

    public void setHours(int hours) {
        this.hours = hours;
    }

    public void setHoursAsFloat(float hours) {
        int h = (int) Math.floor(hours);
        // 2.5 gives 2 hours and 30 minutes; 2.999 rounds up to 3:00.
        int m = Math.round(60 * (hours - h));
        if (m == 60) {
            h++;
            m = 0;
        }
        this.hours = normalizeHours(h, mode24h);
        this.minutes = normalizeMinutes(m);
    }

    public int getMinutes() {
        return minutes;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }

    public boolean isMode24h() {
        return mode24h;
    }

    public static boolean areMinutesValid(int minutes) {
        return minutes >= 0 && minutes < 60;
    }

    /**
     * Out-of-range values fold by remainder and lose their sign: 75 gives 15, -15 gives 15.
     */
    public static int normalizeMinutes(int minutes) {
        return !areMinutesValid(minutes) ? Math.abs(minutes % 60) : minutes;
    }

    /**
     * Java's % keeps the sign, so a negative remainder gets one cycle added. In 24-hour mode -1
     * gives 23; in 12-hour mode 0 and 24 give 12 and 13 gives 1.
     */
    public static int normalizeHours(int hours, boolean mode24h) {
        int result;
        if (mode24h) {
            if (hours < 0 || hours >= 24) {
                if ((result = hours % 24) < 0) {
                    hours = result + 24;
                } else {
                    hours = result;
                }
            }
        } else {
            if (hours <= 0 || hours > 12) {
                if ((result = hours % 12) <= 0) {
                    hours = result + 12;
                } else {
                    hours = result;
                }
            }
        }
        return hours;
    }

    @Override
    public String toString() {
        return (hours < 10 ? "0" : "") + hours + ":" + (minutes < 10 ? "0" : "") + minutes;
    }

    /**
     * Linear counts are subtracted without wrapping: 1:00 minus 12:00 in 12-hour mode is 0 - 660 =
     * -660.
     */
    public int minusInMinutes(Time anotherTime) {
        int thisMinutes = getMinutesFromOne();
        int anotherMinutes = anotherTime.getMinutesFromOne();
        return thisMinutes - anotherMinutes;
    }

    public void add(int minutes) {
        int minutesFromOne = getMinutesFromOne() + minutes;
        setMinutesFromOne(minutesFromOne);
    }

    /**
     * 3:15 gives 135. In 24-hour mode hour 0 gives a negative count, so 0:30 gives -30.
     */
    public int getMinutesFromOne() {
        return (hours - 1) * 60 + minutes;
    }

    /**
     * Minutes until the next 1:00: 11:30 in 12-hour mode gives 60 + 30 = 90, and 1:00 itself gives
     * a full 720.
     */
    public int getMinutesToOneHour() {
        return (getMaxHours() - hours) * 60 + (60 - minutes);
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o != null) {
            if (this == o) {
                result = true;
            } else {
                if (o instanceof Time) {
                    result = getMinutes() == ((Time) o).getMinutes() && getHours() == ((Time) o).getHours();
                }
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        return minutes + hours * 60;
    }

    /**
     * Snaps the minutes to a multiple of the step, favouring the given direction while the gap
     * that way is under three quarters of the step (integer division). With step 15 the threshold
     * is 11, so for direction > 0 :07 goes up to :15 but :03 goes down to :00. An aligned time
     * returns this instance itself, not a copy.
     */
    public Time findNearest(int minimalMinutes, double direction) {
        Time result = this;
        int rest;
        if ((rest = minutes % minimalMinutes) != 0) {
            result = new Time(this);
            if (direction > 0) {
                if (minimalMinutes - rest < (minimalMinutes * 3) / 4) {
                    result.add(minimalMinutes - rest);
                } else {
                    result.add(-rest);
                }
            } else {
                if (rest < (minimalMinutes * 3) / 4) {
                    result.add(-rest);
                } else {
                    result.add(minimalMinutes - rest);
                }
            }
        }
        return result;
    }

    /**
     * Halves round up: with step 15 the threshold is 7, so :07 goes to :15 and :06 to :00. An
     * aligned time again returns this same instance.
     */
    public Time findNearest(int minimalMinutes) {
        Time result = this;
        int rest;
        if ((rest = Math.abs(minutes % minimalMinutes)) != 0) {
            result = new Time(this);
            if (rest >= minimalMinutes / 2) {
                result.add(minimalMinutes - rest);
            } else {
                result.add(-rest);
            }
        }
        return result;
    }

    public void setTime(Time t) {
        this.hours = t.getHours();
        this.minutes = t.getMinutes();
        this.mode24h = t.isMode24h();
    }

    private int getMaxHours() {
        return mode24h ? 24 : 12;
    }
}
