/*
 * A segment whose public endpoints can be changed in place. revert, cloneShape, transform, rotate
 * and interpolate each return a new Line. The copy constructor and revert duplicate the points,
 * while the point constructor and setEnd keep the objects they are given.
 */
package eu.fenteno.mw.shapes;

import eu.fenteno.mw.shapes.util.PointUtils;
import eu.fenteno.mw.shapes.util.ShapeUtils;

/**
 * A straight segment from start to end. Equality is identity.
 */
public class Line implements Shape
{
	public PointF start;
	public PointF end;

	public Line(PointF start, PointF end)
	{
		this.start = start;
		this.end = end;
	}

	public Line(float x1, float y1, float x2, float y2)
	{
		this(new PointF(x1, y1), new PointF(x2, y2));
	}

	public Line(Line l)
	{
		this(new PointF(l.start), new PointF(l.end));
	}

	@Override
	public PointF getStart()
	{
		return start;
	}

	@Override
	public PointF getEnd()
	{
		return end;
	}

	public void setEnd(PointF end)
	{
		// The point is stored as given, so later changes to it move this end.
		this.end = end;
	}

	/** end - start */
	public PointF getDelta()
	{
		return end.minus(start);
	}

	@Override
	public float getLength()
	{
		return PointUtils.calculateDistance(start, end);
	}

	@Override
	public Line revert()
	{
		return new Line(new PointF(end), new PointF(start));
	}

	@Override
	public Line cloneShape()
	{
		return new Line(this);
	}

	@Override
	public Line transform(PointF shift, float zoom, boolean shiftThenZoom)
	{
		return new Line(start.transform(shift, zoom, shiftThenZoom), end.transform(shift, zoom, shiftThenZoom));
	}

	/**
	 * @param angle in degrees, clockwise on screen
	 */
	public Line rotate(PointF center, float angle)
	{
		return new Line(rotate(start, center, angle), rotate(end, center, angle));
	}

	private static PointF rotate(PointF p, PointF c, float angle)
	{
		// Standard rotation of the offset from the center; for example, a quarter turn takes (1,0)
		// around (0,0) to (0,1), which lies below the center on screen.
		double phi = ShapeUtils.toPi(angle);
		float dx = p.x - c.x;
		float dy = p.y - c.y;
		return new PointF((float) (c.x + dx * Math.cos(phi) - dy * Math.sin(phi)),
			(float) (c.y + dx * Math.sin(phi) + dy * Math.cos(phi)));
	}

	/** n lines of equal length along this one. */
	public Multiline interpolate(int n)
	{
		Multiline result = new Multiline();
		PointF d = getDelta();
		PointF prev = new PointF(start);
		// Example: n 2 on (0,0)-(4,2) gives (0,0)-(2,1) and (2,1)-(4,2); with n of 0 or less the
		// result is empty.
		for (int i = 1; i <= n; i++)
		{
			// The last point copies end exactly instead of computing it, so rounding cannot leave
			// a gap. Each new line starts at the previous line's end object.
			PointF next = i == n ? new PointF(end) : new PointF(start.x + d.x * i / n, start.y + d.y * i / n);
			result.addShape(new Line(prev, next));
			prev = next;
		}
		return result;
	}

	@Override
	public String toStringShort()
	{
		return "L[" + start.toShortString() + " - " + end.toShortString() + "]";
	}

	@Override
	public String toString()
	{
		return toStringShort();
	}
}
