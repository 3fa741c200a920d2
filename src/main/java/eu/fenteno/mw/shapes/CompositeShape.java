/*
 * Holds an ordered list of parts and an optional id. Length is the sum of the parts' lengths,
 * while start and end come from the first and last part. revert, cloneShape and transform each
 * build a new composite part by part. getShapes returns the list itself, so changes made through
 * it change the composite; trimNulllengthShapes swaps in a new list.
 */
package eu.fenteno.mw.shapes;

import java.util.ArrayList;
import java.util.List;

/**
 * Shapes joined end to start, e.g. the lines of one stroke. Equality is identity: composites are
 * mutable and serve as map keys.
 */
public class CompositeShape<T extends Shape> implements Shape
{
	/**
	 * Every constructor copies the given parts into a new list of its own, so later changes to the
	 * caller's list do not reach the composite, though the part objects are shared.
	 */
	protected List<T> shapes;
	private String id;

	@SafeVarargs
	public CompositeShape(T... shapes)
	{
		this.shapes = new ArrayList<T>(shapes.length);
		for (T s : shapes)
			this.shapes.add(s);
	}

	public CompositeShape(List<T> shapes)
	{
		this.shapes = new ArrayList<T>(shapes);
	}

	public CompositeShape(CompositeShape<T> shape)
	{
		// The parts list is copied and the id kept, but the parts themselves are the same objects;
		// use cloneShape for deep copies.
		this(shape.shapes);
		this.id = shape.id;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public void addShape(T shape)
	{
		shapes.add(shape);
	}

	public void addShapes(List<T> shapes)
	{
		this.shapes.addAll(shapes);
	}

	public void addShapesToTheStart(List<T> shapes)
	{
		this.shapes.addAll(0, shapes);
	}

	public int getShapesCount()
	{
		return shapes.size();
	}

	public T getShape(int i)
	{
		return shapes.get(i);
	}

	public List<T> getShapes()
	{
		return shapes;
	}

	public boolean isAllOfType(Class<?> type)
	{
		for (T s : shapes)
			if (!type.isInstance(s))
				return false;
		return true;
	}

	/** Drops parts of null length, but keeps one when all of them would go. */
	public void trimNulllengthShapes()
	{
		List<T> kept = new ArrayList<T>(shapes.size());
		for (T s : shapes)
			if (s.getLength() > 0)
				kept.add(s);
		// Example: parts of lengths 0 and 0 leave only the first, so the composite still has a
		// start and an end; an empty list stays empty.
		if (kept.isEmpty() && !shapes.isEmpty())
			kept.add(shapes.get(0));
		shapes = kept;
	}

	@Override
	public PointF getStart()
	{
		// An empty composite has no start or end and returns null.
		return shapes.isEmpty() ? null : shapes.get(0).getStart();
	}

	@Override
	public PointF getEnd()
	{
		return shapes.isEmpty() ? null : shapes.get(shapes.size() - 1).getEnd();
	}

	@Override
	public float getLength()
	{
		float length = 0;
		for (T s : shapes)
			length += s.getLength();
		return length;
	}

	@SuppressWarnings("unchecked")
	@Override
	public CompositeShape<T> revert()
	{
		// Unlike cloneShape and transform, revert does not carry the id over.
		CompositeShape<T> result = new CompositeShape<T>();
		for (int i = shapes.size() - 1; i >= 0; i--)
			result.addShape((T) shapes.get(i).revert());
		return result;
	}

	@SuppressWarnings("unchecked")
	@Override
	public CompositeShape<T> cloneShape()
	{
		CompositeShape<T> result = new CompositeShape<T>();
		for (T s : shapes)
			result.addShape((T) s.cloneShape());
		result.setId(id);
		return result;
	}

	@SuppressWarnings("unchecked")
	@Override
	public CompositeShape<T> transform(PointF shift, float zoom, boolean shiftThenZoom)
	{
		CompositeShape<T> result = new CompositeShape<T>();
		for (T s : shapes)
			result.addShape((T) s.transform(shift, zoom, shiftThenZoom));
		result.setId(id);
		return result;
	}

	@Override
	public String toStringShort()
	{
		StringBuilder sb = new StringBuilder("C[");
		for (T s : shapes)
			sb.append(s.toStringShort());
		return sb.append("]").toString();
	}

	@Override
	public String toString()
	{
		return (id == null ? "" : id + ":") + toStringShort();
	}
}
