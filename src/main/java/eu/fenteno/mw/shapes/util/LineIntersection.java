package eu.fenteno.mw.shapes.util;

import eu.fenteno.mw.shapes.CompositeShape;
import eu.fenteno.mw.shapes.Line;
import eu.fenteno.mw.shapes.Multiline;
import eu.fenteno.mw.shapes.PointF;

/**
 * A crossing of two shapes, seen from one of them: where it lies along that shape and along the
 * intersected one, each as a share of the length from the shape's highest end: the end with the
 * smaller y + 0.3 x, so that a level line starts on the left whatever its jitter.
 */
public class LineIntersection implements Comparable<LineIntersection> {
	public PointF intersectionPoint;
	private final float relativeDistanceToHighestEnd;
	private final float relativeDistanceToHighestEndIntersected;

	public LineIntersection(PointF intersectionPoint, float relativeDistanceToHighestEnd, float relativeDistanceToHighestEndIntersected) {
		this.intersectionPoint = intersectionPoint;
		this.relativeDistanceToHighestEnd = relativeDistanceToHighestEnd;
		this.relativeDistanceToHighestEndIntersected = relativeDistanceToHighestEndIntersected;
	}

	public float getRelativeDistanceToHighestEnd() {
		return relativeDistanceToHighestEnd;
	}

	public float getRelativeDistanceToHighestEndIntersected() {
		return relativeDistanceToHighestEndIntersected;
	}

	public float getRelativeDiff(LineIntersection o) {
		return relativeDistanceToHighestEnd - o.relativeDistanceToHighestEnd;
	}

	@Override
	public int compareTo(LineIntersection o) {
		return Float.compare(relativeDistanceToHighestEnd, o.relativeDistanceToHighestEnd);
	}

	public static boolean isFromHighestToLowestEnd(Line l) {
		return l.start.y + 0.3f * l.start.x <= l.end.y + 0.3f * l.end.x;
	}

	/** m, or m reverted so that it runs from its highest end. */
	public static CompositeShape<Line> adjustFromHighestToLowestEnd(Multiline m) {
		return isFromHighestToLowestEnd(new Line(m.getStart(), m.getEnd())) ? m : m.revert();
	}

	@Override
	public String toString() {
		return "I[" + intersectionPoint.toShortString() + ", " + relativeDistanceToHighestEnd + "/" + relativeDistanceToHighestEndIntersected + "]";
	}
}
