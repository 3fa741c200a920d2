package eu.fenteno.mw.shapes;

/**
 * A drawn or template shape with a direction from start to end. y points down.
 */
public interface Shape
{
	public PointF getStart();
	public PointF getEnd();
	public float getLength();
	public Shape revert();
	public Shape cloneShape();
	/**
	 * shiftThenZoom true gives (p - shift) * zoom, false gives p * zoom - shift.
	 */
	public Shape transform(PointF shift, float zoom, boolean shiftThenZoom);
	public String toStringShort();
}
