package eu.fenteno.mw.shapes;

import eu.fenteno.mw.shapes.util.IntersectionUtils;
import eu.fenteno.mw.shapes.util.LineIntersection;
import eu.fenteno.mw.shapes.util.PointUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * A template sign with what is known about its shapes: which cross each other, and which have
 * endpoints with the same x or y. It holds the same shape instances as the sign it is made of.
 */
public class MetaSign extends Sign
{
	/** The first word names the other shape's endpoint, the second one this shape's. */
	public enum SameEnd
	{
		START_START, START_END, END_START, END_END
	}

	public static class ShapeIntersection
	{
		private final ComparableShape intersectedShape;
		private final List<LineIntersection> lineIntersection;

		public ShapeIntersection(ComparableShape intersectedShape, List<LineIntersection> lineIntersection)
		{
			this.intersectedShape = intersectedShape;
			this.lineIntersection = lineIntersection;
		}

		public ComparableShape getIntersectedShape()
		{
			return intersectedShape;
		}

		public List<LineIntersection> getLineIntersection()
		{
			return lineIntersection;
		}
	}

	public static class SameEndpoint
	{
		private final ComparableShape shape;
		private final Collection<SameEnd> sameEnds;

		SameEndpoint(ComparableShape shape, Collection<SameEnd> sameEnds)
		{
			this.shape = shape;
			this.sameEnds = sameEnds;
		}

		public ComparableShape getShape()
		{
			return shape;
		}

		public Collection<SameEnd> getSameEnds()
		{
			return sameEnds;
		}
	}

	private final Map<ComparableShape, List<ShapeIntersection>> intersections = new IdentityHashMap<ComparableShape, List<ShapeIntersection>>();
	private final Map<ComparableShape, List<SameEndpoint>> sameX = new IdentityHashMap<ComparableShape, List<SameEndpoint>>();
	private final Map<ComparableShape, List<SameEndpoint>> sameY = new IdentityHashMap<ComparableShape, List<SameEndpoint>>();

	public MetaSign(Sign s)
	{
		super(s.getId(), new ArrayList<ComparableShape>(s.getShapeList()));
		setCharCode(s.getCharCode());
	}

	/** Finds, for each pair of shapes, their crossings and their endpoints with the same x or y. */
	public void collectMetadata()
	{
		List<ComparableShape> shapes = getShapeList();
		for (ComparableShape s : shapes)
		{
			List<ShapeIntersection> crossing = new ArrayList<ShapeIntersection>();
			List<SameEndpoint> withX = new ArrayList<SameEndpoint>();
			List<SameEndpoint> withY = new ArrayList<SameEndpoint>();
			for (ComparableShape other : shapes)
			{
				if (other == s)
					continue;
				List<LineIntersection> found = IntersectionUtils.findIntersections(s, other, true)[0];
				if (!found.isEmpty())
					crossing.add(new ShapeIntersection(other, found));
				Collection<SameEnd> x = sameEnds(other, s, true);
				if (!x.isEmpty())
					withX.add(new SameEndpoint(other, x));
				Collection<SameEnd> y = sameEnds(other, s, false);
				if (!y.isEmpty())
					withY.add(new SameEndpoint(other, y));
			}
			intersections.put(s, crossing);
			sameX.put(s, withX);
			sameY.put(s, withY);
		}
	}

	private static Collection<SameEnd> sameEnds(ComparableShape other, ComparableShape s, boolean x)
	{
		Collection<SameEnd> result = EnumSet.noneOf(SameEnd.class);
		if (same(other.getStart(), s.getStart(), x))
			result.add(SameEnd.START_START);
		if (same(other.getStart(), s.getEnd(), x))
			result.add(SameEnd.START_END);
		if (same(other.getEnd(), s.getStart(), x))
			result.add(SameEnd.END_START);
		if (same(other.getEnd(), s.getEnd(), x))
			result.add(SameEnd.END_END);
		return result;
	}

	private static boolean same(PointF p1, PointF p2, boolean x)
	{
		return PointUtils.floatsEqual(x ? p1.x : p1.y, x ? p2.x : p2.y);
	}

	/** One entry for each other shape that crosses or touches s; empty for an unknown shape. */
	public List<ShapeIntersection> getIntersections(ComparableShape s)
	{
		return orEmpty(intersections.get(s));
	}

	public List<SameEndpoint> getWithSameXEndpoints(ComparableShape s)
	{
		return orEmpty(sameX.get(s));
	}

	public List<SameEndpoint> getWithSameYEndpoints(ComparableShape s)
	{
		return orEmpty(sameY.get(s));
	}

	private static <T> List<T> orEmpty(List<T> list)
	{
		return list == null ? new ArrayList<T>() : list;
	}
}
