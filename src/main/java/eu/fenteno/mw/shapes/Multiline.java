/*
 * A polyline made of Line segments stored by CompositeShape, which also acts as its own line form.
 * Transform, revert, add, subLine and rotate each build a new Multiline rather than changing this
 * one. A bitmask of flags such as FLAG_ARC_TAIL marks the line; only the Multiline copy
 * constructor and add carry the flags over.
 */
package eu.fenteno.mw.shapes;

import eu.fenteno.mw.shapes.util.ShapeUtils;

import java.util.ArrayList;
import java.util.List;

public class Multiline extends CompositeShape<Line> implements ComparableShape
{
	public static final int FLAG_ARC_TAIL = 1;
	
	private ComparableShape[] source;
	private int flags;
	
	public Multiline(CompositeShape<Line> g)
	{
		super(g);
	}
	
	public Multiline(Multiline g)
	{
		super(g);
		// Unlike the CompositeShape constructor above, this copy also keeps the flags.
		this.flags = g.flags;
	}
	
	public Multiline(Line... lines)
	{
		super(lines);
	}
	
	public Multiline(float x1, float y1, float x2, float y2)
	{
		super(new Line[] {new Line(x1, y1, x2, y2)});
	}
	
	public Multiline(List<Line> lines)
	{
		super(lines);
	}
	
	@Override
	public RectF getBounds()
	{
		// An empty polyline leaves these start values in place, giving an inverted rectangle from
		// (MAX_VALUE, MAX_VALUE) to (-MAX_VALUE, -MAX_VALUE).
		float minX = Float.MAX_VALUE;
		float minY = Float.MAX_VALUE;
		float maxX = -Float.MAX_VALUE;
		float maxY = -Float.MAX_VALUE;
		
		for (Line s : shapes)
		{
			if (s.getStart().x < minX)
				minX = s.getStart().x;
			if (s.getStart().x > maxX)
				maxX = s.getStart().x;
			
			if (s.getEnd().x < minX)
				minX = s.getEnd().x;
			if (s.getEnd().x > maxX)
				maxX = s.getEnd().x;
			
			if (s.getStart().y < minY)
				minY = s.getStart().y;
			if (s.getStart().y > maxY)
				maxY = s.getStart().y;
			
			if (s.getEnd().y < minY)
				minY = s.getEnd().y;
			if (s.getEnd().y > maxY)
				maxY = s.getEnd().y;
		}
		
		return new RectF(minX, minY, maxX, maxY);
	}
	
	@Override
	public CompositeShape<Line> transform(PointF shift, float zoom, boolean shiftThenZoom)
	{
		Multiline result = new Multiline();
		for (Line l : shapes)
			result.addShape(l.transform(shift, zoom, shiftThenZoom));
		// The id is carried over, but the flags and source are not.
		result.setId(getId());
		return result;
	}
	
	@Override
	public CompositeShape<Line> cloneShape()
	{
		return new Multiline(this);
	}
	
	@Override 
	public Multiline revert()
	{
		Multiline reverse = new Multiline();
		// Walks the segments backwards and reverses each one, so the new line runs from the old
		// end to the old start; flags are not copied.
		for (int i = shapes.size() - 1; i >= 0; i--)
			reverse.addShape(shapes.get(i).revert());
		
		return reverse;
	}

	@Override
	public Multiline getAsLine()
	{
		return this;
	}
	
	public Multiline add(Multiline anotherLine)
	{
		// Starts from a copy of this line, flags included, and appends clones of the other line's
		// segments, so neither input changes.
		Multiline result = new Multiline(this);
		for (Line l : anotherLine.shapes)
			result.addShape(l.cloneShape());
		return result;
	}
	
	public void addFlag(int flag)
	{
		flags = flags | flag;
	}
	
	public boolean isFlag(int flag)
	{
		// Tests for any bit in common; e.g. flags 3 with isFlag(1) is true.
		return (flags & flag) > 0;
	}
	
	@Override
	public String toStringShort()
	{
		String result = super.toStringShort();
		return result + (flags > 0 ? ",F(" + flags + ")" : "");
	}
	
	/**
	 * Takes the half-open range beginIdx to endIdx and adds the same Line objects without cloning
	 * them; e.g. five segments with subLine(3, 10) gives segments 3 and 4, and a negative beginIdx
	 * gives an empty line.
	 */
	public Multiline subLine(int beginIdx, int endIdx)
	{
		List<Line> lines = new ArrayList<Line>();
		
		// stops at the first index outside the line
		for (int i = beginIdx; i < endIdx && i >= 0 && i < shapes.size(); i++)
		{
			lines.add(shapes.get(i));
		}
		
		return new Multiline(lines);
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
	
	public Multiline rotate(PointF rotateCenter, float angle)
	{
		List<Line> newLines = new ArrayList<Line>(getShapesCount());
		
		for (Line l : shapes)
		{
			newLines.add(l.rotate(rotateCenter, angle));
		}
		
		// The rotated line has neither the id nor the flags of this one.
		return new Multiline(newLines);
	}
}
