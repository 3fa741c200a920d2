/*
 * An axis-aligned rectangle held as two public, mutable corner points. Width and height are signed
 * differences, so nothing keeps leftTop above and left of rightBottom. isWithin and both contains
 * methods count points on the edges as inside.
 */
package eu.fenteno.mw.shapes;

import eu.fenteno.mw.shapes.util.PointUtils;

public class RectF
{
	public PointF leftTop;
	public PointF rightBottom;
	
	public RectF(float left, float top, float right, float bottom)
	{
		leftTop = new PointF(left, top);
		rightBottom = new PointF(right, bottom);
	}
	
	public RectF(RectF r)
	{
		leftTop = new PointF(r.leftTop.x, r.leftTop.y);
		rightBottom = new PointF(r.rightBottom.x, r.rightBottom.y);
	}
	
	public String toString()
	{
		return "RectF " + toShortString();
	}
	
	public String toShortString()
	{
		return "[" + leftTop.toShortString() + " - " + rightBottom.toShortString() + "]";
	}
	
	/**
	 * Moves the left-top corner by -shift and scales width and height by zoom from that corner;
	 * e.g. (2,2)-(6,4) with shift (1,1) and zoom 2 gives (1,1)-(9,5).
	 */
	public RectF transform(PointF shift, float zoom)
	{	
		return new RectF(leftTop.x - shift.x, leftTop.y - shift.y, 
			leftTop.x - shift.x + (rightBottom.x - leftTop.x) * zoom, leftTop.y - shift.y + (rightBottom.y - leftTop.y) * zoom);
	}
	
	public PointF getCenter()
	{
		return new PointF(leftTop.x + getWidth() / 2, leftTop.y + getHeight() / 2);
	}
	
	public float getWidth()
	{
		return rightBottom.x - leftTop.x;
	}
	
	public float getHeight()
	{
		return rightBottom.y - leftTop.y;
	}
	
	/**
	 * Each bound counts as met when the coordinate passes it or PointUtils.floatsEqual reports it
	 * equal, so points on the border are inside.
	 */
	public boolean isWithin(PointF point)
	{
		return (point.x > leftTop.x || PointUtils.floatsEqual(point.x, leftTop.x)) 
			&& (point.x < rightBottom.x  || PointUtils.floatsEqual(point.x, rightBottom.x))
			&& (point.y > leftTop.y || PointUtils.floatsEqual(point.y, leftTop.y)) 
			&& (point.y < rightBottom.y  || PointUtils.floatsEqual(point.y, rightBottom.y));
	}
	
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Hashes the corners through PointF.hashCode, matching the corner comparison in equals.
		result = prime * result + ((leftTop == null) ? 0 : leftTop.hashCode());
		result = prime * result + ((rightBottom == null) ? 0 : rightBottom.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RectF other = (RectF) obj;
		if (leftTop == null)
		{
			if (other.leftTop != null)
				return false;
		}
		else if (!leftTop.equals(other.leftTop))
			return false;
		if (rightBottom == null)
		{
			if (other.rightBottom != null)
				return false;
		}
		else if (!rightBottom.equals(other.rightBottom))
			return false;
		return true;
	}

	public boolean contains(PointF p)
	{
		return 
			PointUtils.ge(p.x, leftTop.x) 
			&& PointUtils.se(p.x, rightBottom.x)
			&& PointUtils.ge(p.y, leftTop.y) 
			&& PointUtils.se(p.y, rightBottom.y);
	}
	
	/**
	 * The same bounds test as the PointF overload, applied to a Point.
	 */
	public boolean contains(Point p)
	{
		return 
			PointUtils.ge(p.x, leftTop.x) 
			&& PointUtils.se(p.x, rightBottom.x)
			&& PointUtils.ge(p.y, leftTop.y) 
			&& PointUtils.se(p.y, rightBottom.y);
	}

	/**
	 * Returns the smallest rectangle covering both, assuming ordered corners; e.g. (0,0)-(2,2)
	 * merged with (1,-1)-(3,1) gives (0,-1)-(3,2).
	 */
	public RectF merge(RectF another)
	{
		float minX = Math.min(this.leftTop.x, another.leftTop.x);
		float minY = Math.min(this.leftTop.y, another.leftTop.y);
		float maxX = Math.max(this.rightBottom.x, another.rightBottom.x);
		float maxY = Math.max(this.rightBottom.y, another.rightBottom.y);
		return new RectF(minX, minY, maxX, maxY);
	}
	
}
