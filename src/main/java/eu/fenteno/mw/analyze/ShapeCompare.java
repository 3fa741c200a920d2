/*
 * Pairs one drawing shape with one char shape and the score of comparing them. A lower score means
 * more alike, and a score below SAME_SHAPE_MAX counts as the same shape. compareTo sorts pairs by
 * ascending score. sameDirection stays false until it is set or computed through ShapeUtils.
 */
package eu.fenteno.mw.analyze;

import eu.fenteno.mw.shapes.ComparableShape;
import eu.fenteno.mw.shapes.util.ShapeUtils;

public class ShapeCompare implements Comparable<ShapeCompare> {

	private final float SAME_SHAPE_MAX = Conf.getF("SAME_SHAPE_MAX");

	/**
	 * The first argument is the drawing shape and the second is the char shape.
	 */
	public ShapeCompare(ComparableShape s1, ComparableShape s2, float compareResult) {
		this.drawingShape = s1;
		this.charShape = s2;
		this.compareResult = compareResult;
	}
	private ComparableShape drawingShape;
	private ComparableShape charShape;
	private float compareResult;
	private boolean sameDirection;

	@Override
	public int compareTo(ShapeCompare another) {
		// The score difference is scaled by 100 and truncated, so pairs closer than 0.01, such as
		// 0.305 and 0.3, compare as equal.
		return (int)(100f*(compareResult - another.compareResult));
	}
	
	@Override
	public String toString() {
		return "ShapeCompare [compareResult=" + compareResult + ", s1=" + drawingShape.toStringShort() + ", s2=" + charShape.toStringShort() + "]";
	}

	public boolean isSame() {
		return compareResult < SAME_SHAPE_MAX;
	}
	
	public ComparableShape getCharShape() {
		return charShape;
	}

	public float getCompareResult() {
		return compareResult;
	}

	public ComparableShape getDrawingShape() {
		return drawingShape;
	}

	public boolean isSameDirection() {
		return sameDirection;
	}

	public void setSameDirection(boolean sameDirection) {
		this.sameDirection = sameDirection;
	}

	public void calculateSameDirection() {
		sameDirection = ShapeUtils.isSameDirection(getCharShape(), getDrawingShape());
	}
	
}
