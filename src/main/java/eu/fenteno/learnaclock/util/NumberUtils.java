/*
 * Float and double comparisons with a fixed absolute tolerance of 0.001, plus distance helpers for
 * points.
 */
package eu.fenteno.learnaclock.util;

import android.graphics.PointF;

public class NumberUtils {

	public static boolean floatsEqual(float f1, float f2) {
		return Math.abs(f1 - f2) < 0.001f;
	}
	
	public static boolean doublesEqual(double f1, double f2) {
		return Math.abs(f1 - f2) < 0.001d;
	}

	public static boolean pointsEqual(PointF p1, PointF p2) {
		return floatsEqual(p1.x, p2.x) && floatsEqual(p1.y, p2.y);
	}

	public static double calculateDistance(PointF p1, PointF p2) {
		return Math.sqrt(calculateSqrDistance(p1, p2));
	}

	public static double calculateSqrDistance(PointF p1, PointF p2) {
		return (p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y);
	}
	
	public static double divideTrigonAware(double d1, double d2) {
		// Nearly equal operands give exactly 1, which also turns 0/0 into 1 instead of NaN.
		return doublesEqual(d1, d2) ? 1 : d1 / d2;
	}
}
