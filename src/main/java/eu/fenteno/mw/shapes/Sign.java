/*
 * A sign holds an id, a character code and an ordered list of comparable shapes, Multilines or
 * Arcs. Bounds and total length are computed on demand and cached, with null and -1 marking "not
 * computed". The add and remove methods reset both caches, but the list returned by getShapeList,
 * or passed to the list constructor, can be changed without resetting them. Copy, revert and
 * transform build new Signs; copies made by the copy constructor and by transform record each
 * source shape, and none of these carries the character code over.
 */
package eu.fenteno.mw.shapes;

import eu.fenteno.mw.shapes.util.PointUtils;

import java.util.ArrayList;
import java.util.List;

public class Sign
{
	public static final int CHARCODE_UNKNOWN = -1;
	public static final float DEFAULT_H2W_RATIO = 2f;
	
	private String id;
	private List<ComparableShape> shapeList;
	private int charCode = CHARCODE_UNKNOWN;
	private RectF bounds;
	private float length = -1;

	public Sign(String id, ComparableShape shape)
	{
		this.id = id;
		shapeList = new ArrayList<ComparableShape>(1);
		this.shapeList.add(shape);
	}

	public Sign(String id, List<ComparableShape> shapeList)
	{
		this.id = id;
		// The list is stored as given, so the caller and the sign share it.
		this.shapeList = shapeList;
	}

	public Sign(String id, CompositeShape<?>... compositeShapes)
	{
		this.id = id;
		this.shapeList = new ArrayList<ComparableShape>();
		for (CompositeShape<?> cs : compositeShapes)
		{
			addShape(cs);
		}
	}

	public Sign(Sign s)
	{
		// Calls the varargs constructor with no shapes, which starts an empty list.
		this(s.id);
		for (ComparableShape c : s.shapeList)
		{
			ComparableShape clone = (ComparableShape)c.cloneShape();
			// Each clone records the shape it was copied from as its source.
			clone.setSource(c);
			shapeList.add(clone);
		}
	}
	
	public Sign(Sign s, boolean originalNotArcs)
	{
		this(s.id);
		for (ComparableShape c : s.shapeList)
		{
			// With originalNotArcs, each Arc is replaced by its stored polyline itself, not a
			// copy, and a missing polyline throws; all other shapes are cloned without setting a
			// source.
			if (originalNotArcs && (c instanceof Arc))
			{
				Multiline original = ((Arc)c).getOriginalShape();
				if (original == null)
					throw new IllegalArgumentException("original shape is null: " + s.toString());
				else
					shapeList.add(original);
			}
			else
				shapeList.add((ComparableShape)c.cloneShape());
		}
	}

	public void addShape(CompositeShape<?> shape)
	{
		if (shape != null)
		{
			// An empty composite is skipped and leaves the caches as they are.
			if (shape.getShapesCount() > 0)
			{
				if (shape.isAllOfType(Line.class))
				{
					shapeList.add(new Multiline((CompositeShape<Line>) shape));
				}
				else if (shape.getShapesCount() > 1)
				{
					throw new IllegalArgumentException("More than one arc in the shape: " + shape);
				}
				else
				{
					// A composite with a single element that is not a Line must hold an Arc, or
					// the cast throws ClassCastException.
					shapeList.add((Arc)shape.getShape(0));
				}
				bounds = null;
				length = -1;
			}
			
		}
		else
		{
			throw new IllegalArgumentException("Shape can't be null");
		}
	}
	
	public void addShape(ComparableShape shape)
	{
		shapeList.add(shape);
		// Drops the cached bounds and length so that they are computed again.
		bounds = null;
		length = -1;
	}
	
	public void removeShape(int idx)
	{
		shapeList.remove(idx);
		bounds = null;
		length = -1;
	}
	
	public void removeAllShapes()
	{
		shapeList.clear();
		bounds = null;
		length = -1;
	}
	
	public int getShapeIndex(ComparableShape s)
	{
		int i = 0;
		for (ComparableShape cs : shapeList)
		{
			// Matches by equals, so an equal but distinct shape finds the first equal entry; -1
			// means no match.
			if (s.equals(cs))
			{
				return i;
			}
			i++;
		}
		
		return -1;
	}
	
	public List<ComparableShape> getShapeList()
	{
		return shapeList;
	}

	@Override
	public String toString()
	{
		return "Sign [id=" + id + ", shapeList=" + shapeList + "]";
	}
	
	public String toVerboseString()
	{
		String result = "Sign [id=" + id + ", charcode: " + charCode + "]\r\n";
		for (int i = 0; i < shapeList.size(); i++)
			result += "\t" + i + " " + shapeList.get(i).toStringShort() + "\r\n";
		return result;
	}

	public String getId()
	{
		return id;
	}
	
	public int getCharCode()
	{
		return charCode;
	}
	
	public void setCharCode(int i)
	{
		charCode = i;
	}
	
	public Sign revert()
	{
		List<ComparableShape> shapes = new ArrayList<ComparableShape>();
		for (int i = shapeList.size() - 1; i >= 0; i--)
		{
			// Reverses both the shape order and each shape, so the sign is traced from its end;
			// the id is kept.
			shapes.add((ComparableShape)shapeList.get(i).revert());
		}
		return new Sign(id, shapes);
	}
	
	public Sign transform (PointF shift, float zoom, boolean shiftThenZoom)
	{
		List<ComparableShape> sList = new ArrayList<ComparableShape>();
		for (ComparableShape s : shapeList)
		{
			ComparableShape transformed = (ComparableShape)s.transform(shift, zoom, shiftThenZoom);
			// Each transformed shape points back to the shape it came from.
			transformed.setSource(s);
			sList.add(transformed);
		}
		
		return new Sign(id, sList);
	}
	
	public boolean hasArc()
	{
		for (ComparableShape s : shapeList)
			if (s instanceof Arc)
				return true;
		return false;
	}
	
	public float getLength()
	{
		if (length < 0)
		{
			// Summed over the shapes' own lengths; for an Arc this is a chord estimate.
			float result = 0f;
			for (ComparableShape s : getShapeList())
				result += s.getLength();
			length = result;
		}
		
		return length;
	}
	
	public RectF getBounds()
	{
		if (bounds == null)
		{
			if (shapeList != null && !shapeList.isEmpty())
			{
				RectF b = shapeList.get(0).getBounds();
				for (int i = 1; i < shapeList.size(); i++)
				{
					b = b.merge(shapeList.get(i).getBounds());
				}
				bounds = b;
			}
			else
			{
				// An empty sign gets a zero-size rectangle at the origin, which is then cached.
				bounds = new RectF(0, 0, 0, 0);
			}
		}
		
		return bounds;
	}
	
	public float getH2WRatio()
	{
		RectF b = getBounds();
		// Falls back to 2 when PointUtils.nullEqual says the width is zero; otherwise e.g. 10 wide
		// and 30 tall gives 3.
		return PointUtils.nullEqual(b.getWidth()) ? DEFAULT_H2W_RATIO : b.getHeight() / b.getWidth();
	}
}
