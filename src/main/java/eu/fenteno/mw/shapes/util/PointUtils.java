package eu.fenteno.mw.shapes.util;

import eu.fenteno.mw.shapes.ComparableShape;
import eu.fenteno.mw.shapes.Line;
import eu.fenteno.mw.shapes.PointF;
import eu.fenteno.mw.shapes.RectF;

import java.util.List;

/**
 * Point arithmetic with a tolerance for float comparisons.
 */
public class PointUtils {
	public static final float EPSILON = 0.001f;

	public static boolean floatsEqual(float a, float b) {
		return Math.abs(a - b) < EPSILON;
	}

	public static boolean floatsEqual(PointF p1, PointF p2) {
		return floatsEqual(p1.x, p2.x) && floatsEqual(p1.y, p2.y);
	}

	public static boolean nullEqual(float a) {
		return floatsEqual(a, 0);
	}

	/** a > b or equal */
	public static boolean ge(float a, float b) {
		return a > b || floatsEqual(a, b);
	}

	/** a < b or equal */
	public static boolean se(float a, float b) {
		return a < b || floatsEqual(a, b);
	}

	public static float calculateDistance(PointF p1, PointF p2) {
		return (float) Math.sqrt(calculateSqrDistance(p1, p2));
	}

	public static float calculateSqrDistance(PointF p1, PointF p2) {
		float dx = p2.x - p1.x;
		float dy = p2.y - p1.y;
		return dx * dx + dy * dy;
	}

	public static PointF getLeftTopPoint(List<ComparableShape> shapes) {
		PointF result = new PointF(Float.MAX_VALUE, Float.MAX_VALUE);
		for (ComparableShape s : shapes) {
			RectF b = s.getBounds();
			result.x = Math.min(result.x, b.leftTop.x);
			result.y = Math.min(result.y, b.leftTop.y);
		}
		return result;
	}

	public static PointF getRightBottomPoint(List<ComparableShape> shapes) {
		PointF result = new PointF(-Float.MAX_VALUE, -Float.MAX_VALUE);
		for (ComparableShape s : shapes) {
			RectF b = s.getBounds();
			result.x = Math.max(result.x, b.rightBottom.x);
			result.y = Math.max(result.y, b.rightBottom.y);
		}
		return result;
	}

	/**
	 * The largest zoom that fits the shapes, from shift on, into maxWidth x maxHeight. A side of
	 * no extent sets no limit; a dot gives 1.
	 */
	public static float calculateZoom(List<ComparableShape> shapes, PointF shift, float maxWidth, float maxHeight) {
		PointF rb = getRightBottomPoint(shapes);
		float w = rb.x - shift.x;
		float h = rb.y - shift.y;
		float zoom = Float.MAX_VALUE;
		if (!nullEqual(w))
			zoom = maxWidth / w;
		if (!nullEqual(h))
			zoom = Math.min(zoom, maxHeight / h);
		return zoom == Float.MAX_VALUE ? 1 : zoom;
	}

	/**
	 * Angle in degrees in [0, 360) of a line whose delta end - start is v: left 0, up 90,
	 * right 180, down 270 (y points down). tg, the tangent of the angle to the x axis, follows
	 * from v.
	 */
	public static float getPointAngle(float tg, PointF v) {
		float a = (float) Math.toDegrees(Math.atan2(-v.y, -v.x));
		if (a < 0)
			a += 360;
		if (a >= 360)
			a -= 360;
		return a + 0.0f;
	}

	public static boolean isOnSegment(Line l, PointF p) {
		PointF d = l.getDelta();
		float len = l.getLength();
		if (nullEqual(len))
			return floatsEqual(l.start, p);
		float cross = (p.x - l.start.x) * d.y - (p.y - l.start.y) * d.x;
		if (!nullEqual(cross / len))
			return false;
		float t = ((p.x - l.start.x) * d.x + (p.y - l.start.y) * d.y) / len;
		return ge(t, 0) && se(t, len);
	}
}
