package eu.fenteno.mw.analyze;

import eu.fenteno.mw.shapes.Arc;
import eu.fenteno.mw.shapes.ComparableShape;
import eu.fenteno.mw.shapes.Line;
import eu.fenteno.mw.shapes.Multiline;
import eu.fenteno.mw.shapes.PointF;
import eu.fenteno.mw.shapes.RectF;
import eu.fenteno.mw.shapes.Sign;
import eu.fenteno.mw.shapes.util.ShapeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Replaces the strokes of a prepared drawing (trimmed, scaled into the sign box and joined) that
 * are elliptic arcs with {@link Arc}s. A circle and an axis-aligned ellipse are fitted to the
 * stroke's points by least squares; the better one becomes the arc when its mean deviation is
 * small and it sweeps far enough. Other strokes stay as they are.
 */
public class ArcApproximation
{
	/** mean distance of the points to the arc, relative to the larger semi-axis */
	private static final float MAX_RELATIVE_DEVIATION = 0.1f;
	private static final float MIN_SWEEP = 60f;
	/** larger arcs than this (in box units) are taken for straight strokes */
	private static final float MAX_SEMI_AXIS = 2f;
	/** an ellipse is taken over a circle only when it fits this much better */
	private static final float ELLIPSE_GAIN = 0.6f;
	private static final float SAMPLE_STEP = 0.02f;

	public Sign replaceWithArcs(Sign sign, boolean desegmentBeforeArc)
	{
		List<ComparableShape> shapes = new ArrayList<ComparableShape>();
		for (ComparableShape shape : sign.getShapeList())
		{
			if (!(shape instanceof Multiline))
			{
				shapes.add(shape);
				continue;
			}
			List<ComparableShape> pieces = desegmentBeforeArc
				? ShapeUtils.desegment(new Sign(sign.getId(), shape)).getShapeList() : List.of(shape);
			for (ComparableShape piece : pieces)
			{
				Arc arc = piece instanceof Multiline ? fit((Multiline) piece) : null;
				shapes.add(arc != null ? arc : piece);
			}
		}
		Sign result = new Sign(sign.getId(), shapes);
		result.setCharCode(sign.getCharCode());
		return result;
	}

	private Arc fit(Multiline stroke)
	{
		List<PointF> points = samples(stroke);
		if (points.size() < 5)
			return null;
		Arc best = null;
		float[] circle = fitConic(points, true);
		float[] ellipse = fitConic(points, false);
		float circleDeviation = circle == null ? Float.MAX_VALUE : deviation(points, circle);
		float ellipseDeviation = ellipse == null ? Float.MAX_VALUE : deviation(points, ellipse);
		float[] e = ellipseDeviation < ELLIPSE_GAIN * circleDeviation ? ellipse : circle;
		float dev = e == ellipse ? ellipseDeviation : circleDeviation;
		if (e == null || e[2] > MAX_SEMI_AXIS || e[3] > MAX_SEMI_AXIS || dev > MAX_RELATIVE_DEVIATION * Math.max(e[2], e[3]))
			return null;
		float start = angle(points.get(0), e);
		float sweep = 0;
		float prev = start;
		for (int i = 1; i < points.size(); i++)
		{
			float a = angle(points.get(i), e);
			float d = a - prev;
			if (d > 180)
				d -= 360;
			else if (d < -180)
				d += 360;
			sweep += d;
			prev = a;
		}
		if (Math.abs(sweep) < MIN_SWEEP)
			return null;
		sweep = Math.max(-360, Math.min(360, sweep));
		best = new Arc(start, sweep, new RectF(e[0] - e[2], e[1] - e[3], e[0] + e[2], e[1] + e[3]), stroke);
		best.setDeviation(dev);
		best.setSource(stroke);
		return best;
	}

	/** the stroke's points at about SAMPLE_STEP apart */
	private static List<PointF> samples(Multiline stroke)
	{
		List<PointF> points = new ArrayList<PointF>();
		for (Line l : stroke.getShapes())
		{
			int n = Math.max(1, (int) (l.getLength() / SAMPLE_STEP));
			for (Line part : l.interpolate(n).getShapes())
				points.add(part.start);
		}
		points.add(stroke.getEnd());
		return points;
	}

	/**
	 * Least squares fit of A x^2 + C y^2 + D x + E y = 1 (with A = C for a circle), with the
	 * points taken relative to their mean; gives {cx, cy, a, b} or null when it is no ellipse.
	 */
	private static float[] fitConic(List<PointF> points, boolean circle)
	{
		double mx = 0, my = 0;
		for (PointF p : points)
		{
			mx += p.x;
			my += p.y;
		}
		mx /= points.size();
		my /= points.size();
		int n = circle ? 3 : 4;
		double[][] m = new double[n][n + 1];
		for (PointF p : points)
		{
			double x = p.x - mx, y = p.y - my;
			double[] row = circle ? new double[] {x * x + y * y, x, y} : new double[] {x * x, y * y, x, y};
			for (int i = 0; i < n; i++)
			{
				for (int j = 0; j < n; j++)
					m[i][j] += row[i] * row[j];
				m[i][n] += row[i];
			}
		}
		double[] s = solve(m);
		if (s == null)
			return null;
		double a = s[0], c = circle ? s[0] : s[1], d = s[n - 2], e = s[n - 1];
		if (a <= 0 || c <= 0)
			return null;
		double cx = -d / (2 * a), cy = -e / (2 * c);
		double g = 1 + a * cx * cx + c * cy * cy;
		return new float[] {(float) (cx + mx), (float) (cy + my), (float) Math.sqrt(g / a), (float) Math.sqrt(g / c)};
	}

	private static double[] solve(double[][] m)
	{
		int n = m.length;
		for (int col = 0; col < n; col++)
		{
			int pivot = col;
			for (int r = col + 1; r < n; r++)
				if (Math.abs(m[r][col]) > Math.abs(m[pivot][col]))
					pivot = r;
			if (Math.abs(m[pivot][col]) < 1e-12)
				return null;
			double[] t = m[col];
			m[col] = m[pivot];
			m[pivot] = t;
			for (int r = 0; r < n; r++)
			{
				if (r == col)
					continue;
				double f = m[r][col] / m[col][col];
				for (int k = col; k <= n; k++)
					m[r][k] -= f * m[col][k];
			}
		}
		double[] result = new double[n];
		for (int i = 0; i < n; i++)
			result[i] = m[i][n] / m[i][i];
		return result;
	}

	/** mean distance of the points to the ellipse {cx, cy, a, b} */
	private static float deviation(List<PointF> points, float[] e)
	{
		float sum = 0;
		for (PointF p : points)
		{
			PointF onEllipse = ShapeUtils.calculateEllipsePoint(angle(p, e), e[2], e[3], new PointF(e[0] - e[2], e[1] - e[3]));
			sum += Math.hypot(p.x - onEllipse.x, p.y - onEllipse.y);
		}
		return sum / points.size();
	}

	/** parametric angle of the point on the ellipse {cx, cy, a, b}, in degrees */
	private static float angle(PointF p, float[] e)
	{
		float a = (float) Math.toDegrees(Math.atan2((p.y - e[1]) / e[3], (p.x - e[0]) / e[2]));
		return a < 0 ? a + 360 : a;
	}
}
