package eu.fenteno.mw.shapes.util;

import eu.fenteno.mw.shapes.Arc;
import eu.fenteno.mw.shapes.ComparableShape;
import eu.fenteno.mw.shapes.Line;
import eu.fenteno.mw.shapes.Multiline;
import eu.fenteno.mw.shapes.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * Crossings of lines, arcs and whole shapes.
 */
public class IntersectionUtils {
	private static final float PARALLEL_SINE = 1e-5f;

	public static PointF findIntersection(Line a, Line b, IntersectionCondition condition) {
		return findIntersection(a, b, condition, condition);
	}

	/** null when the lines are parallel or the crossing breaks a condition */
	public static PointF findIntersection(Line a, Line b, IntersectionCondition condA, IntersectionCondition condB) {
		float[] tu = findParameters(a, b);
		if (tu == null || !fits(tu[0], condA) || !fits(tu[1], condB))
			return null;
		return pointAt(a, tu[0]);
	}

	/**
	 * Crossings of the arc's ellipse with the line; with Segments for the arc only those within
	 * its sweep.
	 */
	public static List<PointF> findIntersection(Arc arc, Line line, IntersectionCondition arcCondition, IntersectionCondition lineCondition) {
		List<PointF> result = new ArrayList<PointF>(2);
		if (PointUtils.nullEqual(arc.a) || PointUtils.nullEqual(arc.b))
			return result;
		PointF c = arc.getBounds().getCenter();
		PointF d = line.getDelta();
		// the ellipse scaled to a unit circle: |s + t*d| = 1
		double sx = (line.start.x - c.x) / arc.a, sy = (line.start.y - c.y) / arc.b;
		double dx = d.x / arc.a, dy = d.y / arc.b;
		double qa = dx * dx + dy * dy, qb = 2 * (sx * dx + sy * dy), qc = sx * sx + sy * sy - 1;
		double disc = qb * qb - 4 * qa * qc;
		if (qa == 0 || disc < 0)
			return result;
		double root = Math.sqrt(disc);
		double[] ts = root == 0 ? new double[] {-qb / (2 * qa)} : new double[] {(-qb - root) / (2 * qa), (-qb + root) / (2 * qa)};
		for (double t : ts) {
			if (!fits((float) t, lineCondition))
				continue;
			float angle = (float) Math.toDegrees(Math.atan2(sy + t * dy, sx + t * dx));
			PointF p = arc.getPointAtAngle(angle, arcCondition == IntersectionCondition.Segments);
			if (p != null)
				result.add(p);
		}
		return result;
	}

	/**
	 * Crossings of two shapes, segment by segment along their lines: [0] seen from a, [1] seen
	 * from b. With within false the end segments count as extended beyond the shapes' ends.
	 */
	@SuppressWarnings("unchecked")
	public static List<LineIntersection>[] findIntersections(ComparableShape a, ComparableShape b, boolean within) {
		List<LineIntersection>[] result = new List[] {new ArrayList<LineIntersection>(), new ArrayList<LineIntersection>()};
		Multiline la = a.getAsLine();
		Multiline lb = b.getAsLine();
		float lenA = la.getLength(), lenB = lb.getLength();
		boolean highA = LineIntersection.isFromHighestToLowestEnd(new Line(la.getStart(), la.getEnd()));
		boolean highB = LineIntersection.isFromHighestToLowestEnd(new Line(lb.getStart(), lb.getEnd()));
		List<PointF> found = new ArrayList<PointF>();
		float doneA = 0;
		for (int i = 0; i < la.getShapesCount(); i++) {
			Line sa = la.getShape(i);
			float doneB = 0;
			for (int j = 0; j < lb.getShapesCount(); j++) {
				Line sb = lb.getShape(j);
				float[] tu = findParameters(sa, sb);
				if (tu != null && fits(tu[0], within, i == 0, i == la.getShapesCount() - 1)
					&& fits(tu[1], within, j == 0, j == lb.getShapesCount() - 1)) {
					PointF p = pointAt(sa, tu[0]);
					if (!contains(found, p)) {
						found.add(p);
						float ra = relative(doneA + tu[0] * sa.getLength(), lenA, highA);
						float rb = relative(doneB + tu[1] * sb.getLength(), lenB, highB);
						result[0].add(new LineIntersection(p, ra, rb));
						result[1].add(new LineIntersection(p, rb, ra));
					}
				}
				doneB += sb.getLength();
			}
			doneA += sa.getLength();
		}
		return result;
	}

	private static float relative(float distanceFromStart, float length, boolean startIsHighest) {
		float r = PointUtils.nullEqual(length) ? 0 : distanceFromStart / length;
		return startIsHighest ? r : 1 - r;
	}

	private static boolean contains(List<PointF> points, PointF p) {
		for (PointF f : points)
			if (PointUtils.floatsEqual(f, p))
				return true;
		return false;
	}

	/** t along a and u along b (0 at the start, 1 at the end), or null for parallel lines */
	private static float[] findParameters(Line a, Line b) {
		PointF r = a.getDelta();
		PointF s = b.getDelta();
		float denom = r.x * s.y - r.y * s.x;
		// parallel when the sine of the angle between the lines is below PARALLEL_SINE
		if (Math.abs(denom) <= PARALLEL_SINE * a.getLength() * b.getLength())
			return null;
		PointF q = b.start.minus(a.start);
		return new float[] {(q.x * s.y - q.y * s.x) / denom, (q.x * r.y - q.y * r.x) / denom};
	}

	private static PointF pointAt(Line l, float t) {
		return new PointF(l.start.x + (l.end.x - l.start.x) * t, l.start.y + (l.end.y - l.start.y) * t);
	}

	private static boolean fits(float t, IntersectionCondition condition) {
		switch (condition) {
			case Segments:
				return t >= -PointUtils.EPSILON && t <= 1 + PointUtils.EPSILON;
			case Forwarding:
				return t >= -PointUtils.EPSILON;
			default:
				return true;
		}
	}

	private static boolean fits(float t, boolean within, boolean first, boolean last) {
		return (t >= -PointUtils.EPSILON || !within && first) && (t <= 1 + PointUtils.EPSILON || !within && last);
	}
}
