/*
 * Models an elliptical arc as a start angle and sweep inside a bounding rectangle, with the
 * semi-axes a and b taken from that rectangle when the object is built. Every point on the arc
 * comes from ShapeUtils.calculateEllipsePoint, given an angle, both semi-axes and the rectangle's
 * left-top corner. Length and the polyline form come from interpolate, which splits the sweep into
 * equal chords. An optional originalShape keeps the polyline the arc was built from; getAsLine
 * prefers it, and normalizeSweepAngle passes it on. Deviation and source are stored and handed
 * back without being used in any calculation here.
 */
package eu.fenteno.mw.shapes;

import eu.fenteno.mw.shapes.util.PointUtils;
import eu.fenteno.mw.shapes.util.ShapeUtils;

public class Arc implements ComparableShape
{
	public float startAngle;
	public float sweepAngle;
	public RectF bounds;
	// vertical and horizontal semi-axes of the ellipse
	public float b;
	public float a;
	
	private float deviation;
	/**
	 * Polyline this arc stands for; normalizeSweepAngle carries it over, but revert, cloneShape,
	 * transform and the copy constructor leave it null.
	 */
	private Multiline originalShape;
	private ComparableShape[] source;
	
	public Arc(float startAngle, float sweepAngle, RectF bounds)
	{
		this.startAngle = startAngle;
		this.sweepAngle = sweepAngle;
		this.bounds = bounds;
		// a and b are computed only here, so later changes to the public bounds do not update
		// them; e.g. bounds (0,0)-(10,4) gives a = 5, b = 2.
		this.b = (bounds.rightBottom.y - bounds.leftTop.y) / 2;
		this.a = (bounds.rightBottom.x - bounds.leftTop.x) / 2;
	}
	
	public Arc(Arc arc)
	{
		// Copies the corners into a new RectF but not originalShape, deviation or source.
		this(arc.startAngle, arc.sweepAngle, new RectF(arc.bounds.leftTop.x, arc.bounds.leftTop.y, arc.bounds.rightBottom.x, arc.bounds.rightBottom.y));
	}
	
	public Arc(float startAngle, float sweepAngle, RectF bounds, Multiline original)
	{
		this(startAngle, sweepAngle, bounds);
		this.originalShape = original;
	}
	
	public PointF getStart()
	{
		return ShapeUtils.calculateEllipsePoint(startAngle, a, b, bounds.leftTop);
	}
	
	public PointF getEnd()
	{
		return ShapeUtils.calculateEllipsePoint(startAngle + sweepAngle, a, b, bounds.leftTop);
	}

	@Override
	public RectF getBounds()
	{
		return bounds;
	}
	
	public String toSVG()
	{
		return null;
	}

	@Override
	public float getLength()
	{
		// Measured on a 10-chord interpolation, so the value is a polyline estimate of the curve
		// and is recomputed on each call.
		return interpolate(10).getLength();
	}
	
	@Override 
	public Arc revert()
	{
		// Starts at the old end and negates the sweep, so the same points are traced backwards;
		// e.g. start 350, sweep 30 gives start 20, sweep -30. The bounds object is shared with
		// this arc, not copied.
		return new Arc((startAngle + sweepAngle) % 360, -sweepAngle, bounds);
	}

	@Override
	public Arc cloneShape()
	{
		return new Arc(startAngle, sweepAngle, new RectF(bounds.leftTop.x, bounds.leftTop.y, bounds.rightBottom.x, bounds.rightBottom.y));
	}

	@Override
	public Arc transform(PointF shift, float zoom, boolean shiftThenZoom)
	{
		PointF leftTop = bounds.leftTop.transform(shift, zoom, shiftThenZoom);
		PointF rightBottom = bounds.rightBottom.transform(shift, zoom, shiftThenZoom);
		// Both corners go through PointF.transform and the constructor derives a and b again from
		// the moved corners, so zoom scales the ellipse.
		return new Arc(startAngle, sweepAngle, new RectF(leftTop.x, leftTop.y, rightBottom.x, rightBottom.y));
	}
	
	@Override
	public String toString()
	{
		String orig = originalShape == null ? "" : ", orig: " + originalShape.toStringShort();
		return "A[" + startAngle + ", " + sweepAngle + ", " + bounds.toShortString() + orig + "]";
	}
	
	@Override
	public String toStringShort()
	{
		return toString();
	}
	
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Uses the same fields as equals; a and b are left out because the constructor derives
		// them from bounds.
		result = prime * result + ((bounds == null) ? 0 : bounds.hashCode());
		result = prime * result + Float.floatToIntBits(startAngle);
		result = prime * result + Float.floatToIntBits(sweepAngle);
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
		Arc other = (Arc) obj;
		if (bounds == null)
		{
			if (other.bounds != null)
				return false;
		}
		else if (!bounds.equals(other.bounds))
			return false;
		// floatToIntBits treats NaN as equal to NaN but 0.0 and -0.0 as different.
		if (Float.floatToIntBits(startAngle) != Float.floatToIntBits(other.startAngle))
			return false;
		if (Float.floatToIntBits(sweepAngle) != Float.floatToIntBits(other.sweepAngle))
			return false;
		return true;
	}

	@Override
	public void trimNulllengthShapes()
	{	
	}

	@Override
	public String getId()
	{
		return "dummyId";
	}
	
	public Multiline getOriginalShape()
	{
		return originalShape;
	}
	
	public void setOriginalShape(Multiline originalShape)
	{
		this.originalShape = originalShape;
	}

	@Override
	public Multiline getAsLine()
	{
		return originalShape != null ? originalShape : interpolate(32);
	}
	
	/**
	 * Splits the sweep into stepsCount equal angle steps, one Line each; e.g. start 0, sweep 90, 3
	 * steps gives chords 0-30, 30-60 and 60-90. A negative sweep gives a negative step, and
	 * stepsCount 0 gives an empty Multiline.
	 */
	public Multiline interpolate(int stepsCount)
	{
		Multiline result = new Multiline();
		float step = sweepAngle / stepsCount;
		for (int i = 0; i < stepsCount; i++)
		{
			float angle = startAngle + i*step;
			// Each chord after the first starts at the end point of the chord added before it, so
			// neighbouring chords share that point.
			PointF start = i > 0 ? result.getShape(i-1).getEnd() : ShapeUtils.calculateEllipsePoint(angle, a, b, this.bounds.leftTop);
			PointF end = ShapeUtils.calculateEllipsePoint(angle + step, a, b, this.bounds.leftTop);
			Line l = new Line(start, end);
			result.addShape(l);
		}
		
		return result;
	}

	public float getEndAngle()
	{
		// Java's % keeps the sign, so start 10 with sweep -40 gives -30 rather than 330.
		return (startAngle + sweepAngle) % 360;
	}
	
	public Arc normalizeSweepAngle()
	{
		// A positive sweep returns this same instance; a zero or negative sweep gives a new arc
		// over the same span, e.g. start 90, sweep -60 becomes start 30, sweep 60.
		if (sweepAngle > 0)
			return this;
		else
		{
			Arc result = new Arc(getEndAngle(), -sweepAngle, bounds);
			result.setOriginalShape(originalShape);
			return result;
		}
	}
	
	public PointF getPointAtAngle(float angle)
	{
		return getPointAtAngle(angle, true);
	}
	
	public PointF getPointAtAngle(float angle, boolean withinArc)
	{
		// Brings the angle into the 0-360 range, e.g. -90 becomes 270.
		angle = angle % 360;
		if (angle < 0)
			angle += 360;
			
		// Also tests the start shifted by a full turn either way, so an arc crossing 0 degrees
		// still matches; e.g. start 350, sweep 30 covers 10 through the shifted start -10.
		float[] sAngles = new float[] {startAngle, startAngle - 360, startAngle + 360};
		
		for (int i = 0; i < sAngles.length; i++)
		{
			// With withinArc false the point is returned for any angle; otherwise the two bracket
			// tests cover a positive and a negative sweep, and null is returned when no shifted
			// start matches.
			if (!withinArc || PointUtils.se(sAngles[i], angle) && PointUtils.se(angle, sAngles[i] + sweepAngle)
				|| PointUtils.se(sAngles[i] + sweepAngle, angle) && PointUtils.se(angle, sAngles[i]))
				return ShapeUtils.calculateEllipsePoint(angle, a, b, this.bounds.leftTop);
		}
		
		return null;
	}

	public float getDeviation()
	{
		return deviation;
	}

	public void setDeviation(float deviation)
	{
		this.deviation = deviation;
	}

	@Override
	public ComparableShape[] getSource()
	{
		return source;
	}
	
	@Override
	public void setSource(ComparableShape... source)
	{
		this.source = ShapeUtils.getShapeSources(source);
	}
}
