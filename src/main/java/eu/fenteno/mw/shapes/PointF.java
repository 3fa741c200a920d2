/*
 * A mutable point or vector with public x and y, whose arithmetic returns new points. equals and
 * hashCode compare the exact float bits, so 0.0 and -0.0 differ and NaN equals NaN; equalsFloat
 * uses the tolerant comparison in PointUtils instead.
 */
package eu.fenteno.mw.shapes;

import eu.fenteno.mw.shapes.util.PointUtils;

/**
 * A point or vector with value equality.
 */
public class PointF
{
	/**
	 * This is a single shared instance, so its fields must not be written.
	 */
	public static final PointF NullPoint = new PointF(0, 0);

	public float x;
	public float y;

	public PointF(float x, float y)
	{
		this.x = x;
		this.y = y;
	}

	public PointF(PointF p)
	{
		this(p.x, p.y);
	}

	public float getX()
	{
		return x;
	}

	public float getY()
	{
		return y;
	}

	public boolean equalsFloat(PointF p)
	{
		return PointUtils.floatsEqual(this, p);
	}

	/** this - p */
	public PointF minus(PointF p)
	{
		return new PointF(x - p.x, y - p.y);
	}

	public PointF neg()
	{
		return new PointF(-x, -y);
	}

	public PointF transform(PointF shift, float zoom, boolean shiftThenZoom)
	{
		// Example: (3,4) with shift (1,1) and zoom 2 gives (4,6) when shifting first and (5,7)
		// otherwise.
		return shiftThenZoom ? new PointF((x - shift.x) * zoom, (y - shift.y) * zoom)
			: new PointF(x * zoom - shift.x, y * zoom - shift.y);
	}

	public String toShortString()
	{
		return x + "," + y;
	}

	@Override
	public String toString()
	{
		return "P[" + toShortString() + "]";
	}

	@Override
	public int hashCode()
	{
		return 31 * Float.floatToIntBits(x) + Float.floatToIntBits(y);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		PointF other = (PointF) obj;
		return Float.floatToIntBits(x) == Float.floatToIntBits(other.x) && Float.floatToIntBits(y) == Float.floatToIntBits(other.y);
	}
}
