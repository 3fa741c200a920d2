/*
 * Models a rectangular drawing region that tests points against a RectF, pulls points onto its
 * borders, and cuts a line's end back to where the line leaves the rectangle.
 * adjustEndToBeAccepted builds the four border segments and asks IntersectionUtils where the line
 * crosses them. getIntersectedSide walks the enum sides in declared order and tests each border
 * segment that getSide builds. Every method reads the single rectangle passed to the constructor,
 * and none of them changes it.
 */
package eu.fenteno.mw.analyze.detail;

import eu.fenteno.mw.shapes.ComparableShape;
import eu.fenteno.mw.shapes.Line;
import eu.fenteno.mw.shapes.Multiline;
import eu.fenteno.mw.shapes.PointF;
import eu.fenteno.mw.shapes.RectF;
import eu.fenteno.mw.shapes.util.IntersectionCondition;
import eu.fenteno.mw.shapes.util.IntersectionUtils;
import eu.fenteno.mw.shapes.util.LineIntersection;
import eu.fenteno.mw.shapes.util.ShapeUtils;

import java.util.ArrayList;
import java.util.List;

public class AcceptedDrawingRect implements AcceptedDrawingArea {

    /**
     * The declared order is the order in which getIntersectedSide tests the borders. EGAL has no
     * border segment of its own, so getSide maps it to the right edge.
     */
    public enum Side {UP, BOTTOM, LEFT, RIGHT, EGAL}

    /**
     * The clamping code assumes leftTop holds the smaller x and y and rightBottom the larger ones.
     */
    private RectF rect;

    public AcceptedDrawingRect(RectF rect) {
        this.rect = rect;
    }

    @Override
    public boolean isAccepted(PointF point) {
        return rect.isWithin(point);
    }

    @Override
    public PointF adjustToBeAccepted(PointF point) {
        // Each axis is clamped on its own. With leftTop (0,0) and rightBottom (10,10), the point
        // (-3,15) becomes (0,10).
        float x = point.x < rect.leftTop.x ? rect.leftTop.x : point.x > rect.rightBottom.x ? rect.rightBottom.x : point.x;
        float y = point.y < rect.leftTop.y ? rect.leftTop.y : point.y > rect.rightBottom.y ? rect.rightBottom.y : point.y;
        return new PointF(x, y);
    }

    @Override
    public PointF adjustToBeAccepted(PointF point, float maxAdjustableDistance) {
        // Snaps an axis onto a border only when it lies outside by at most maxAdjustableDistance.
        // Otherwise that axis is left as it is, so the result can still be outside. With the box
        // (0,0)-(10,10) and a distance of 2, (-1,11) becomes (0,10), while (-3,15) stays (-3,15).
        float x = point.x < rect.leftTop.x && point.x >= rect.leftTop.x - maxAdjustableDistance ? rect.leftTop.x :
                point.x > rect.rightBottom.x && point.x <= rect.rightBottom.x + maxAdjustableDistance ? rect.rightBottom.x
                        : point.x;

        float y = point.y < rect.leftTop.y && point.y >= rect.leftTop.y - maxAdjustableDistance ? rect.leftTop.y :
                point.y > rect.rightBottom.y && point.y <= rect.rightBottom.y + maxAdjustableDistance ? rect.rightBottom.y
                        : point.y;

        return new PointF(x, y);
    }

    @Override
    public PointF adjustEndToBeAccepted(Line line) {
        // The borders are tested top, bottom, left, then right. The order matters because only the
        // first two crossings found are used. A line through a corner can be reported by two
        // borders.
        List<PointF> boundsIntersections = new ArrayList<>(2);

        // checks against 4 sides

        PointF intersection = IntersectionUtils.findIntersection(line, new Line(new PointF(rect.leftTop.x, rect.leftTop.y),
                new PointF(rect.rightBottom.x, rect.leftTop.y)), IntersectionCondition.Segments);
        if (intersection != null) boundsIntersections.add(intersection);

        intersection = IntersectionUtils.findIntersection(line, new Line(new PointF(rect.leftTop.x, rect.rightBottom.y),
                new PointF(rect.rightBottom.x, rect.rightBottom.y)), IntersectionCondition.Segments);
        if (intersection != null) boundsIntersections.add(intersection);

        intersection = IntersectionUtils.findIntersection(line, new Line(new PointF(rect.leftTop.x, rect.leftTop.y),
                new PointF(rect.leftTop.x, rect.rightBottom.y)), IntersectionCondition.Segments);
        if (intersection != null) boundsIntersections.add(intersection);

        intersection = IntersectionUtils.findIntersection(line, new Line(new PointF(rect.rightBottom.x, rect.leftTop.y),
                new PointF(rect.rightBottom.x, rect.rightBottom.y)), IntersectionCondition.Segments);
        if (intersection != null) boundsIntersections.add(intersection);

        PointF result;

        // calculate the vector of line from border intersection points, if found, and return the end of the vector

        if (boundsIntersections.size() > 1) {
            // When ShapeUtils.isSameDirection says boundsLine runs with line, its end is taken,
            // and otherwise its start. This picks the crossing reached later along the line.
            Line boundsLine = new Line(boundsIntersections.get(0), boundsIntersections.get(1));
            result = !ShapeUtils.isSameDirection(boundsLine, line) ? boundsLine.getStart() : boundsLine.getEnd();
        } else if (boundsIntersections.size() == 1) {
            Line boundsLine = new Line(line.getStart(), boundsIntersections.get(0));
            // An end outside is pulled back to that border point.
            if(!isAccepted(line.getEnd())) return boundsLine.getEnd();
            // Otherwise the end is inside and is kept.
            result = isAccepted(line.getEnd()) ? line.getEnd() : null;
        } else {
            // the line doesn't cross the borders
            result = isAccepted(line.getEnd()) ? line.getEnd() : null;
        }
        return result;
    }

    public Side getIntersectedSide(ComparableShape shape, boolean checkIfBothOutside) {

        // Both ends must be strictly outside for the EGAL shortcut. When it applies, no crossing
        // is tested, so a segment that passes right through the box still gets EGAL.
        if (checkIfBothOutside && isOutSide(shape.getStart()) && isOutSide(shape.getEnd()))
            return Side.EGAL;

        // Returns the first side, in enum order, whose border shows a crossing in
        // intersections[0]. Returns null when no border is crossed.
        for (Side side : Side.values()) {
            List<LineIntersection>[] intersections = IntersectionUtils.findIntersections(shape, new Multiline(getSide(side)), true);
            if (intersections[0].size() > 0) return side;
        }

        return null;
    }

    /**
     * RIGHT and any other value, including EGAL, give the right edge.
     */
    private Line getSide(Side side) {
        Line line;
        switch (side) {
            case UP:
                line = new Line(rect.leftTop, new PointF(rect.rightBottom.x, rect.leftTop.y));
                break;
            case BOTTOM:
                line = new Line(new PointF(rect.leftTop.x, rect.rightBottom.y), rect.rightBottom);
                break;
            case LEFT:
                line = new Line(rect.leftTop, new PointF(rect.leftTop.x, rect.rightBottom.y));
                break;
            case RIGHT:
            default:
                line = new Line(new PointF(rect.rightBottom.x, rect.leftTop.y), rect.rightBottom);
        }
        return line;
    }

    private boolean onTheOtherSide(Side side, ComparableShape shape) {

        boolean result = true;

        switch (side) {
            case UP:
                if (shape.getStart().y >= rect.leftTop.y || shape.getEnd().y >= rect.leftTop.y)
                    result = false;
                break;
            case BOTTOM:
                if (shape.getStart().y >= rect.rightBottom.y || shape.getEnd().y <= rect.rightBottom.y)
                    result = false;
                break;
            case LEFT:
                if (shape.getStart().x >= rect.leftTop.x || shape.getEnd().x >= rect.leftTop.x)
                    result = false;
                break;
            case RIGHT:
            default:
                if (shape.getStart().x >= rect.rightBottom.x || shape.getEnd().x <= rect.rightBottom.x)
                    result = false;
        }
        return result;
    }


    /**
     * The comparisons are strict, so a point lying exactly on a border does not count as outside.
     */
    private boolean isOutSide(PointF p) {
        return p.x < rect.leftTop.x || p.x > rect.rightBottom.x || p.y < rect.leftTop.y || p.y > rect.rightBottom.y;
    }

    @Override
    public String toString() {
        return "AcceptedDrawingRect{" +
                "rect=" + rect +
                '}';
    }

    /**
     * Returns the rectangle held by this object rather than a copy.
     */
    public RectF getBorders() {
        return rect;
    }
}
