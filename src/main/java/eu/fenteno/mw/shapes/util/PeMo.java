/*
 * Timings live in static state shared by every caller and guarded by the class lock. Each stop
 * closes the innermost open start, and print empties the sums after showing them in insertion
 * order.
 */
package eu.fenteno.mw.shapes.util;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Performance monitor: nested start/stop pairs sum the time spent under each name; print shows
 * the totals.
 */
public class PeMo {
	private static final Deque<String> names = new ArrayDeque<String>();
	private static final Deque<Long> starts = new ArrayDeque<Long>();
	private static final Map<String, Long> totals = new LinkedHashMap<String, Long>();

	public static synchronized void start(String name) {
		names.push(name);
		starts.push(System.nanoTime());
	}

	public static synchronized void stop() {
		// A stop with no open start is ignored.
		if (names.isEmpty())
			return;
		String name = names.pop();
		// Names and start times are popped in step, so nested starts of one name add both spans.
		long time = System.nanoTime() - starts.pop();
		Long total = totals.get(name);
		totals.put(name, (total == null ? 0 : total) + time);
	}

	public static synchronized void print() {
		// Nanoseconds are cut down to whole milliseconds, so 1,999,999 ns prints as 1 ms.
		for (Map.Entry<String, Long> e : totals.entrySet())
			System.out.println(e.getKey() + ": " + e.getValue() / 1000000 + " ms");
		totals.clear();
	}
}
