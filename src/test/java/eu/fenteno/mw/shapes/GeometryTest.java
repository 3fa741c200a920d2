/*
 * Checks the geometry behind recognition on small hand-computed shapes. It covers where lines and
 * arcs meet under IntersectionUtils' conditions, and how AcceptedDrawingRect pulls an end back to
 * its border. It also covers how Multiline, Arc and Sign keep points, lengths and bounds through
 * revert, transform, rotate, adding and removing. Further tests exercise ShapeUtils joining
 * strokes whose ends meet, splitting at corners, cutting or extending lines, and averaging angles
 * the short way round.
 */
package eu.fenteno.mw.shapes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import eu.fenteno.mw.analyze.detail.AcceptedDrawingRect;
import eu.fenteno.mw.shapes.util.IntersectionCondition;
import eu.fenteno.mw.shapes.util.IntersectionUtils;
import eu.fenteno.mw.shapes.util.LineIntersection;
import eu.fenteno.mw.shapes.util.ShapeUtils;

import org.junit.Test;

import java.util.List;

/** Intersections, transforms, join and desegment. */
public class GeometryTest {

    private static void assertPoint(float x, float y, PointF p) {
        assertEquals(x, p.x, 1e-4);
        assertEquals(y, p.y, 1e-4);
    }

    @Test
    public void linesIntersectWhereTheGeometrySays() {
        Line diagonal = new Line(0, 0, 1, 1);
        // The two diagonals of the unit square cross at its centre.
        assertPoint(0.5f, 0.5f, IntersectionUtils.findIntersection(diagonal, new Line(0, 1, 1, 0), IntersectionCondition.Segments));
        // touching at an endpoint counts
        assertPoint(1, 1, IntersectionUtils.findIntersection(diagonal, new Line(1, 1, 2, 0), IntersectionCondition.Segments));
        // Both lines have slope 1, so even as infinite lines they never meet and the result is
        // null.
        assertNull(IntersectionUtils.findIntersection(diagonal, new Line(0, 1, 1, 2), IntersectionCondition.All));
        // beyond the segments: only the infinite lines, or the ray forward, meet
        Line far = new Line(3, 0, 3, 1);
        assertNull(IntersectionUtils.findIntersection(diagonal, far, IntersectionCondition.Segments));
        // Extended, the diagonal y = x meets x = 3 at (3, 3).
        assertPoint(3, 3, IntersectionUtils.findIntersection(diagonal, far, IntersectionCondition.All));
        // With Forwarding, the diagonal runs on past its end (1, 1) to reach x = 3. Reverted, its
        // forward direction points from (1, 1) toward (0, 0), away from x = 3, so the result is
        // null.
        assertNotNull(IntersectionUtils.findIntersection(diagonal, far, IntersectionCondition.Forwarding, IntersectionCondition.All));
        assertNull(IntersectionUtils.findIntersection(diagonal.revert(), far, IntersectionCondition.Forwarding, IntersectionCondition.All));
        // a continuation a float's step off level is parallel, not crossing at its start
        assertNull(IntersectionUtils.findIntersection(new Line(0.5f, 1, 0.9f, 1.0000001f), new Line(0, 1, 0.5f, 1),
                IntersectionCondition.Forwarding, IntersectionCondition.Segments));
        // the drawing area pulls an end outside back to its border and keeps an end inside
        AcceptedDrawingRect area = new AcceptedDrawingRect(new RectF(0, 0, 1, 2));
        // The rect arguments are left, top, right and bottom, giving the 1 by 2 box. The end at x
        // = 2 comes back to x = 1 on the same horizontal.
        assertPoint(1, 1, area.adjustEndToBeAccepted(new Line(0.5f, 1, 2, 1)));
        // Here the end (0.5, 1) is inside and is returned as it is, although the start lies
        // outside.
        assertPoint(0.5f, 1, area.adjustEndToBeAccepted(new Line(-1, 1, 0.5f, 1)));
    }

    @Test
    public void arcIntersectsLineWithinItsSweep() {
        // lower half of the unit circle around (1, 1): angles 0..180 run through y > 1
        Arc lower = new Arc(0, 180, new RectF(0, 0, 2, 2));
        Line vertical = new Line(1, -1, 1, 3);
        // Against the whole circle, the line x = 1 meets it at (1, 0) and (1, 2). With Segments on
        // the arc only (1, 2) is left, at angle 90 inside the 0 to 180 sweep, so the first
        // condition governs the arc and the second the line.
        List<PointF> all = IntersectionUtils.findIntersection(lower, vertical, IntersectionCondition.All, IntersectionCondition.Segments);
        assertEquals(2, all.size());
        List<PointF> inSweep = IntersectionUtils.findIntersection(lower, vertical, IntersectionCondition.Segments, IntersectionCondition.Segments);
        assertEquals(1, inSweep.size());
        assertPoint(1, 2, inSweep.get(0));
        // The circle spans only x 0 to 2, so x = 3 misses it even with both shapes unbounded.
        assertTrue(IntersectionUtils.findIntersection(lower, new Line(3, 0, 3, 2), IntersectionCondition.All, IntersectionCondition.All).isEmpty());
    }

    @Test
    public void shapeCrossingsAreSeenFromBothShapes() {
        Multiline horizontal = new Multiline(0, 1, 1, 1);
        Multiline bent = new Multiline(new Line(0.25f, 0, 0.25f, 0.5f), new Line(0.25f, 0.5f, 0.25f, 2));
        // The result holds one list per shape: found[0] is seen from horizontal, found[1] from
        // bent.
        List<LineIntersection>[] found = IntersectionUtils.findIntersections(horizontal, bent, true);
        assertEquals(1, found[0].size());
        assertPoint(0.25f, 1, found[0].get(0).intersectionPoint);
        // 0.25 is the crossing's distance from the horizontal's start at x = 0 over its length of
        // 1; for bent it is 1 over 2. The Intersected value on found[1] repeats the horizontal's
        // 0.25.
        assertEquals(0.25f, found[0].get(0).getRelativeDistanceToHighestEnd(), 1e-4);
        assertEquals(0.5f, found[1].get(0).getRelativeDistanceToHighestEnd(), 1e-4);
        assertEquals(0.25f, found[1].get(0).getRelativeDistanceToHighestEndIntersected(), 1e-4);
        // a stroke that stops short meets only when its end segments are extended
        Multiline shortStroke = new Multiline(0.5f, 0, 0.5f, 0.5f);
        // The short stroke stops at y 0.5, half a unit before the horizontal. With true nothing is
        // found; with false its end segment, extended, meets the horizontal once.
        assertTrue(IntersectionUtils.findIntersections(horizontal, shortStroke, true)[0].isEmpty());
        assertEquals(1, IntersectionUtils.findIntersections(horizontal, shortStroke, false)[0].size());
    }

    @Test
    public void multilineKeepsPointsAndLengthThroughRevertTransformAndJoin() {
        Multiline l = new Multiline(new Line(0, 0, 3, 0), new Line(3, 0, 3, 4));
        // Reverting swaps start and end, (0, 0) and (3, 4), and keeps the length 3 + 4 = 7.
        Multiline reverted = l.revert();
        assertPoint(3, 4, reverted.getStart());
        assertPoint(0, 0, reverted.getEnd());
        assertEquals(7, reverted.getLength(), 1e-4);

        // With true a point maps to (p - origin) * scale: (0, 0) goes to (-2, -2) and (3, 4) to
        // (4, 6), doubling the length to 14. With false it maps to p * scale - origin, so (3, 4)
        // with origin (4, 2) gives (2, 6).
        CompositeShape<Line> moved = l.transform(new PointF(1, 1), 2, true);
        assertPoint(-2, -2, moved.getStart());
        assertPoint(4, 6, moved.getEnd());
        assertEquals(14, moved.getLength(), 1e-4);
        assertPoint(2, 6, l.getEnd().transform(new PointF(4, 2), 2, false));
        // an arc moves and scales with the points around it
        RectF bounds = new Arc(0, 90, new RectF(10, 10, 30, 20)).transform(new PointF(5, 5), 2, true).getBounds();
        assertPoint(10, 10, bounds.leftTop);
        assertPoint(50, 30, bounds.rightBottom);
        assertPoint(55, 35, new Arc(0, 90, new RectF(10, 10, 30, 20)).transform(new PointF(5, 5), 2, false).getBounds().rightBottom);

        assertPoint(3, 0, new Line(0, 0, 3, 0).rotate(new PointF(0, 0), 360).getEnd());
        // A full turn returns (3, 0), and a turn of 90 carries it to (0, 3).
        assertPoint(0, 3, new Line(0, 0, 3, 0).rotate(new PointF(0, 0), 90).getEnd());

        // two strokes whose ends meet become one, in drawing order
        Multiline second = new Multiline(new Line(3, 4.01f, 3, 6));
        // The second stroke starts 0.01 from l's end (3, 4), close enough to be joined into one
        // Multiline of 3 lines from (0, 0) to (3, 6).
        Sign joined = ShapeUtils.join(new Sign("s", new Multiline(l), second));
        assertEquals(1, joined.getShapeList().size());
        Multiline one = (Multiline) joined.getShapeList().get(0);
        assertPoint(0, 0, one.getStart());
        assertPoint(3, 6, one.getEnd());
        assertEquals(3, one.getShapesCount());
    }

    @Test
    public void desegmentSplitsAtCornersOnly() {
        Multiline corner = new Multiline(new Line(0, 0, 0.5f, 0), new Line(0.5f, 0, 0.5f, 1));
        // The right angle between the two lines splits them, and the pieces keep the total length
        // 0.5 + 1 = 1.5.
        Sign pieces = ShapeUtils.desegment(new Sign("c", corner));
        assertEquals(2, pieces.getShapeList().size());
        assertPoint(0, 0, pieces.getShapeList().get(0).getStart());
        assertPoint(0.5f, 1, pieces.getShapeList().get(1).getEnd());
        assertEquals(1.5f, pieces.getLength(), 1e-4);

        // Here the second line rises only 0.02 over 0.5, about 2.3 degrees, which is no corner, so
        // one piece remains.
        Multiline straight = new Multiline(new Line(0, 0, 0.5f, 0), new Line(0.5f, 0, 1, 0.02f));
        assertEquals(1, ShapeUtils.desegment(new Sign("s", straight)).getShapeList().size());
        // a short arc tail is dropped like any other short piece
        Multiline tail = new Multiline(0, 0, 0.01f, 0);
        tail.addFlag(Multiline.FLAG_ARC_TAIL);
        // The 0.01 tail is the only piece, so the sign comes back empty.
        assertTrue(ShapeUtils.desegment(new Sign("t", tail)).getShapeList().isEmpty());
        // Both results agree with the angle of the reversed direction. (0, 1) to (0, 0) heads
        // along -y and gives 90, while (0, 0) to (1, 0) heads along +x and gives 180.
        assertEquals(90, ShapeUtils.getLineAngle(new Line(0, 1, 0, 0)), 1e-4);
        assertEquals(180, ShapeUtils.getLineAngle(new Line(0, 0, 1, 0)), 1e-4);
    }

    /** A line at the given angle of getLineAngle, from the origin. */
    private static Line at(double degrees, float length) {
        // The end is -(cos, sin) * length, so the reversed direction has angle 'degrees' and
        // getLineAngle gives it back.
        return new Line(0, 0, (float) -Math.cos(Math.toRadians(degrees)) * length, (float) -Math.sin(Math.toRadians(degrees)) * length);
    }

    @Test
    public void lengthsCutsAndMeanAnglesFollowTheShapes() {
        Sign sign = new Sign("s", new Multiline(0, 0, 0, 1));
        assertEquals(1, sign.getLength(), 1e-4);
        assertEquals(1, sign.getBounds().getHeight(), 1e-4);
        // The cast picks the addShape overload for a ComparableShape. The new line from y 1 to 3
        // adds 2 to the length.
        sign.addShape((ComparableShape) new Multiline(0, 1, 0, 3));
        assertEquals(3, sign.getLength(), 1e-4);
        // A horizontal of length 2 at y = 3 brings the length to 5 and leaves the height at 3,
        // spanning y 0 to 3.
        sign.addShape(new CompositeShape<Line>(new Line(0, 3, 2, 3)));
        assertEquals(5, sign.getLength(), 1e-4);
        assertEquals(3, sign.getBounds().getHeight(), 1e-4);
        // Index 2 is that horizontal, the third shape added. Without it the sign is two verticals
        // at x = 0, of width 0.
        sign.removeShape(2);
        assertEquals(0, sign.getBounds().getWidth(), 1e-4);
        sign.removeAllShapes();
        assertEquals(0, sign.getLength(), 1e-4);

        // cutLine shortens a 3-long line to 1 but leaves it at 3 when asked for 4; cutOrExtendLine
        // below does extend.
        assertEquals(1, ShapeUtils.cutLine(new Line(0, 0, 0, 3), 1).getLength(), 1e-4);
        assertEquals(3, ShapeUtils.cutLine(new Line(0, 0, 0, 3), 4).getLength(), 1e-4);
        // beyond its end a stroke goes on from its last point
        CompositeShape<Line> longer = ShapeUtils.cutOrExtendLine(new Multiline(new Line(0, 0, 1, 0), new Line(1, 0, 1, 1)), 3);
        assertEquals(3, longer.getLength(), 1e-4);
        assertPoint(1, 1, longer.getShape(2).getStart());
        assertPoint(1, 2, longer.getEnd());

        // the mean angle takes the short way round
        assertEquals(10 - 170 / 4f, ShapeUtils.calculateAvgAngle(new Multiline(at(10, 3), at(200, 1))), 0.01);
        // Equal weights on 350 and 10 give 0, not 180, in either order.
        assertEquals(0, ShapeUtils.avgAngle(350, 0.5f, 10, 0.5f), 1e-4);
        assertEquals(0, ShapeUtils.avgAngle(10, 0.5f, 350, 0.5f), 1e-4);
    }
}
