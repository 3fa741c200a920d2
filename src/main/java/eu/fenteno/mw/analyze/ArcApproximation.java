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
 * small, it sweeps far enough and it fits clearly better than two straight lines with a corner.
 * A stroke whose middle is such an arc keeps its straight head and tail as Multilines flagged
 * {@link Multiline#FLAG_ARC_TAIL}. Other strokes stay as they are.
 */
public class ArcApproximation {
	/** mean distance of the points to the arc, relative to the larger semi-axis */
	private static final float MAX_RELATIVE_DEVIATION = 0.05f;
	private static final float MIN_SWEEP = 60f;
	/** larger arcs than this (in box units) are taken for straight strokes */
	private static final float MAX_SEMI_AXIS = 2f;
	/** an ellipse is taken over a circle only when it fits this much better */
	private static final float ELLIPSE_GAIN = 0.6f;
	/** an arc's squared error is below this share of the best corner's */
	private static final float CORNER_GAIN = 0.15f;
	/** shorter arcs (in box units) are not told from a corner */
	private static final float MIN_ARC_LENGTH = 0.3f;
	/** the points of a straight head or tail lie this near to its chord (in box units) */
	private static final float MAX_STRAIGHT_DEVIATION = 0.1f;
	/** shorter heads and tails are dropped */
	private static final float MAX_CARLIC_SIZE = Conf.getF("MAX_CARLIC_SIZE");
	private static final float SAMPLE_STEP = 0.02f;
	/** an end is fitted with the arc when that raises the mean deviation at most this much */
	private static final float MERGE_GAIN = 1.5f;
	/** split points are tried every so many samples */
	private static final int SPLIT_STEP = 2;

	public Sign replaceWithArcs(Sign sign, boolean desegmentBeforeArc) {
		List<ComparableShape> shapes = new ArrayList<ComparableShape>();
		for (ComparableShape shape : sign.getShapeList()) {
			if (!(shape instanceof Multiline)) {
				shapes.add(shape);
				continue;
			}
			List<ComparableShape> pieces = desegmentBeforeArc
				? ShapeUtils.desegment(new Sign(sign.getId(), shape)).getShapeList() : List.of(shape);
			for (ComparableShape piece : pieces)
				shapes.addAll(piece instanceof Multiline ? fit((Multiline) piece) : List.of(piece));
		}
		Sign result = new Sign(sign.getId(), shapes);
		result.setCharCode(sign.getCharCode());
		return result;
	}

	/**
	 * The stroke as one arc, as an arc with its straight head and/or tail, or unchanged. Of the
	 * splits, the one with the least squared error of arc, head and tail is taken.
	 */
	private List<ComparableShape> fit(Multiline stroke) {
		List<PointF> points = samples(stroke);
		int n = points.size();
		float[] whole = fitEllipse(points);
		if (isArc(points, whole))
			return List.of(arc(points, whole, stroke, stroke));
		int maxHead = 0;
		while (maxHead + 1 < n && isStraight(points.subList(0, maxHead + 2)))
			maxHead++;
		int minTail = n - 1;
		while (minTail > 0 && isStraight(points.subList(minTail - 1, n)))
			minTail--;
		int head = 0, tail = 0;
		float[] best = null;
		double bestError = Double.MAX_VALUE;
		for (int h = 0; h <= maxHead; h += SPLIT_STEP) {
			for (int t = n - 1; t >= minTail && t - h >= 5; t -= SPLIT_STEP) {
				float[] e = h == 0 && t == n - 1 ? null : fitEllipse(points.subList(h, t + 1));
				double error = e == null ? Double.MAX_VALUE
					: e[5] + lineError(points.subList(0, h + 1)) + lineError(points.subList(t, n));
				if (error < bestError) {
					bestError = error;
					best = e;
					head = h;
					tail = t;
				}
			}
		}
		// an end that the arc fits about as well goes back to the arc
		float[] e = best == null || head == 0 ? null : fitEllipse(points.subList(0, tail + 1));
		if (e != null && e[4] <= MERGE_GAIN * best[4]) {
			best = e;
			head = 0;
		}
		e = best == null || tail == n - 1 ? null : fitEllipse(points.subList(head, n));
		if (e != null && e[4] <= MERGE_GAIN * best[4]) {
			best = e;
			tail = n - 1;
		}
		List<PointF> middle = best == null ? null : points.subList(head, tail + 1);
		if (middle == null || !isArc(middle, best))
			return List.of(stroke);
		List<Line> lines = new ArrayList<Line>();
		for (int i = 1; i < middle.size(); i++)
			lines.add(new Line(middle.get(i - 1), middle.get(i)));
		List<ComparableShape> result = new ArrayList<ComparableShape>();
		addTail(result, points.get(0), points.get(head), stroke);
		result.add(arc(middle, best, new Multiline(lines), stroke));
		addTail(result, points.get(tail), points.get(n - 1), stroke);
		return result;
	}

	private static void addTail(List<ComparableShape> shapes, PointF start, PointF end, Multiline stroke) {
		Multiline tail = new Multiline(new Line(start, end));
		if (tail.getLength() >= MAX_CARLIC_SIZE) {
			tail.addFlag(Multiline.FLAG_ARC_TAIL);
			tail.setSource(stroke);
			shapes.add(tail);
		}
	}

	private static Arc arc(List<PointF> points, float[] e, Multiline original, Multiline source) {
		Arc arc = new Arc(angle(points.get(0), e), sweep(points, e),
			new RectF(e[0] - e[2], e[1] - e[3], e[0] + e[2], e[1] + e[3]), original);
		arc.setDeviation(e[4]);
		arc.setSource(source);
		return arc;
	}

	/** an arc that fits the points closely, sweeps far enough and has no corner */
	private static boolean isArc(List<PointF> points, float[] e) {
		if (e == null || e[2] > MAX_SEMI_AXIS || e[3] > MAX_SEMI_AXIS
			|| e[4] > MAX_RELATIVE_DEVIATION * Math.max(e[2], e[3])
			|| Math.abs(sweep(points, e)) < MIN_SWEEP || (points.size() - 1) * SAMPLE_STEP < MIN_ARC_LENGTH)
			return false;
		double corner = Double.MAX_VALUE;
		for (int v = 1; v < points.size() - 1; v++)
			corner = Math.min(corner, lineError(points.subList(0, v + 1)) + lineError(points.subList(v, points.size())));
		return e[5] < CORNER_GAIN * corner;
	}

	private static boolean isStraight(List<PointF> points) {
		Line chord = new Line(points.get(0), points.get(points.size() - 1));
		for (PointF p : points)
			if (distance(p, chord) > MAX_STRAIGHT_DEVIATION)
				return false;
		return true;
	}

	/** sum of the squared distances of the points to the line that fits them best */
	private static double lineError(List<PointF> points) {
		double[] mean = mean(points);
		double mx = mean[0], my = mean[1];
		double xx = 0, xy = 0, yy = 0;
		for (PointF p : points) {
			xx += (p.x - mx) * (p.x - mx);
			xy += (p.x - mx) * (p.y - my);
			yy += (p.y - my) * (p.y - my);
		}
		return Math.max(0, (xx + yy) / 2 - Math.sqrt((xx - yy) * (xx - yy) / 4 + xy * xy));
	}

	private static double[] mean(List<PointF> points) {
		double mx = 0, my = 0;
		for (PointF p : points) {
			mx += p.x;
			my += p.y;
		}
		return new double[] {mx / points.size(), my / points.size()};
	}

	private static float distance(PointF p, Line l) {
		float dx = l.end.x - l.start.x, dy = l.end.y - l.start.y;
		float len2 = dx * dx + dy * dy;
		float t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((p.x - l.start.x) * dx + (p.y - l.start.y) * dy) / len2));
		return (float) Math.hypot(p.x - l.start.x - t * dx, p.y - l.start.y - t * dy);
	}

	/** the signed sweep of the points around the ellipse, in the stroke's direction */
	private static float sweep(List<PointF> points, float[] e) {
		float sweep = 0;
		float prev = angle(points.get(0), e);
		for (int i = 1; i < points.size(); i++) {
			float a = angle(points.get(i), e);
			float d = a - prev;
			if (d > 180)
				d -= 360;
			else if (d < -180)
				d += 360;
			sweep += d;
			prev = a;
		}
		return Math.max(-360, Math.min(360, sweep));
	}

	/** the stroke's points at about SAMPLE_STEP apart */
	private static List<PointF> samples(Multiline stroke) {
		List<PointF> points = new ArrayList<PointF>();
		for (Line l : stroke.getShapes()) {
			int n = Math.max(1, (int) (l.getLength() / SAMPLE_STEP));
			for (Line part : l.interpolate(n).getShapes())
				points.add(part.start);
		}
		points.add(stroke.getEnd());
		return points;
	}

	/**
	 * The better of circle and ellipse as {cx, cy, a, b, mean deviation, squared error}, or null
	 * for fewer than 5 points or no ellipse.
	 */
	private static float[] fitEllipse(List<PointF> points) {
		if (points.size() < 5)
			return null;
		float[] circle = deviation(points, fitConic(points, true));
		float[] ellipse = deviation(points, fitConic(points, false));
		if (circle == null || (ellipse != null && ellipse[4] < ELLIPSE_GAIN * circle[4]))
			return ellipse;
		return circle;
	}

	/**
	 * Least squares fit of A x^2 + C y^2 + D x + E y = 1 (with A = C for a circle), with the
	 * points taken relative to their mean; gives {cx, cy, a, b} or null when it is no ellipse.
	 */
	private static float[] fitConic(List<PointF> points, boolean circle) {
		double[] mean = mean(points);
		double mx = mean[0], my = mean[1];
		int n = circle ? 3 : 4;
		double[][] m = new double[n][n + 1];
		for (PointF p : points) {
			double x = p.x - mx, y = p.y - my;
			double[] row = circle ? new double[] {x * x + y * y, x, y} : new double[] {x * x, y * y, x, y};
			for (int i = 0; i < n; i++) {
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

	private static double[] solve(double[][] m) {
		int n = m.length;
		for (int col = 0; col < n; col++) {
			int pivot = col;
			for (int r = col + 1; r < n; r++)
				if (Math.abs(m[r][col]) > Math.abs(m[pivot][col]))
					pivot = r;
			if (Math.abs(m[pivot][col]) < 1e-12)
				return null;
			double[] t = m[col];
			m[col] = m[pivot];
			m[pivot] = t;
			for (int r = 0; r < n; r++) {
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

	/** the ellipse {cx, cy, a, b} with the mean and the squared sum of the points' distances */
	private static float[] deviation(List<PointF> points, float[] e) {
		if (e == null)
			return null;
		double sum = 0, sqrSum = 0;
		for (PointF p : points) {
			PointF onEllipse = ShapeUtils.calculateEllipsePoint(angle(p, e), e[2], e[3], new PointF(e[0] - e[2], e[1] - e[3]));
			double d = Math.hypot(p.x - onEllipse.x, p.y - onEllipse.y);
			sum += d;
			sqrSum += d * d;
		}
		return new float[] {e[0], e[1], e[2], e[3], (float) (sum / points.size()), (float) sqrSum};
	}

	/** parametric angle of the point on the ellipse {cx, cy, a, b}, in degrees */
	private static float angle(PointF p, float[] e) {
		float a = (float) Math.toDegrees(Math.atan2((p.y - e[1]) / e[3], (p.x - e[0]) / e[2]));
		return a < 0 ? a + 360 : a;
	}
}
