package eu.fenteno.mw.shapes.util;

/**
 * Debug log of the shape library: silent unless debugging is switched on.
 */
public class L {
	private static boolean debug = false;

	private final String tag;

	private L(String tag) {
		this.tag = tag;
	}

	public static L getLog(String tag) {
		return new L(tag);
	}

	public boolean isDbg() {
		return debug;
	}

	public void d(String message) {
		if (debug)
			System.out.println(tag + ": " + message);
	}
}
