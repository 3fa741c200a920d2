/*
 * Geometry helpers, all static and measured in degrees, for signs built from lines, multilines and
 * arcs. The main path is desegment(Sign): it first merges short, nearly collinear lines of each
 * multiline (consolidate), then splits the multiline where its direction turns sharply, and
 * finally drops pieces shorter than MAX_CARLIC_SIZE. join(Sign) then merges multilines whose
 * endpoints almost touch. Both rest on getLineAngle and getAngleDiff. The remaining methods
 * measure distances to arcs, cut or extend lines to a length or coordinate, average angles and
 * reshape shapes toward new endpoints or targets. The thresholds are read from Conf once, when the
 * class is initialized.
 */
package eu.fenteno.mw.shapes.util;

import eu.fenteno.mw.analyze.Conf;
import eu.fenteno.mw.shapes.Arc;
import eu.fenteno.mw.shapes.ComparableShape;
import eu.fenteno.mw.shapes.CompositeShape;
import eu.fenteno.mw.shapes.Line;
import eu.fenteno.mw.shapes.Multiline;
import eu.fenteno.mw.shapes.PointF;
import eu.fenteno.mw.shapes.Shape;
import eu.fenteno.mw.shapes.Sign;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ShapeUtils {
    private static final L LOG = L.getLog("ShapeUtils");

    /**
     * Builds a new Sign with the same id, where each non-empty multiline is replaced by the pieces
     * kept from consolidate, desegment and removeCarlics, in that order. Other shapes are kept as
     * they are, and multilines with no lines are left out.
     */
    public static Sign desegment(Sign sign) {
        List<ComparableShape> desegmented = new ArrayList<ComparableShape>();

        for (ComparableShape shape : sign.getShapeList()) {
            //split multiline shapes into segments
            if (shape instanceof Multiline) {
                Multiline ml = (Multiline) shape;
                if (ml.getShapesCount() > 0) {
                    // Consolidating first means short, almost straight lines are merged before
                    // splitting, so they cannot trigger a split of their own.
                    desegmented.addAll(removeCarlics(desegment(consolidate(ml))));
                }
            } else {
                desegmented.add(shape);
            }
        }

        if (LOG.isDbg()) {
            LOG.d("desegment of " + sign.getId() + " from " + sign.getShapeList().size() + " to " + desegmented.size());

            LOG.d("++ NEW SEGMENTS: ++");
            for (ComparableShape c : desegmented) {
                LOG.d(c.toStringShort() + ", ");
            }
        }

        // The input sign is not changed; its list is only read.
        return new Sign(sign.getId(), desegmented);
    }

    /**
     * static final values, so later changes in Conf do not reach these thresholds. Lines shorter
     * than MIN_NOTABLE_SEG_LENGTH_LOW are treated as minor, and MIN_NOTABLE_ANGLE is the turn in
     * degrees that counts as a real direction change.
     */
    final private static float MIN_NOTABLE_SEG_LENGTH_LOW = Conf.getF("MIN_NOTABLE_SEG_LENGTH_LOW");
    final private static float MIN_NOTABLE_ANGLE = Conf.getF("MIN_NOTABLE_ANGLE");

    private final static float MAX_CARLIC_SIZE = Conf.getF("MAX_CARLIC_SIZE");

    /**
     * Removes, in place, every multiline whose total length is below MAX_CARLIC_SIZE, and returns
     * that same list. The list must therefore support Iterator.remove, as the ArrayLists built by
     * desegment(Multiline) do.
     */
    private static final List<Multiline> removeCarlics(List<Multiline> lines) {
        Iterator<Multiline> it = lines.iterator();
        while (it.hasNext()) {
            Multiline l = it.next();
            if (l.getLength() < MAX_CARLIC_SIZE) {
                it.remove();
            }
        }
        return lines;
    }

    /**
     * Takes the unsigned smallest angle between the two lines' directions, using arcDirection 0.
     */
    public static float getAngleDiff(Line line, Line anotherLine) {
        float angle = getLineAngle(line);
        float angle2 = getLineAngle(anotherLine);

        return getAngleDiff(angle, angle2, 0);
    }

    /**
     * Maps angles above 180 down by 360, so 270 becomes -90, while 90 stays 90. The % 360 keeps
     * the sign of its operand, so -400 becomes -40.
     */
    public static float to180(float angle) {
        return (angle > 180 ? angle - 360 : angle) % 360;
    }

    /**
     * Both angles are first brought into a common range by to180. l is the plain distance between
     * them and r is the way round the other side, so the two always add up to 360.
     */
    public static float getAngleDiff(float angle, float otherAngle, int arcDirection) {
        angle = to180(angle);
        otherAngle = to180(otherAngle);

        float l = Math.abs(otherAngle - angle);
        float r = 360 - Math.abs(l);

        float result;
        // With no direction the shorter way is taken: 10 and 350 become 10 and -10, so l is 20 and
        // r is 340, and the result is 20.
        if (arcDirection == 0) {
            //check angle diff for alphas 85 and 355
            result = Math.abs(l) < Math.abs(r) ? l : r;
        } else {
            // With a direction of +1 or -1, the code tests whether turning from angle by l in that
            // direction lands on otherAngle. For example, from 10 toward 50 the turn with +1 gives
            // 50, so the result is 40, while -1 gives -30 and the result is 320.
            float guess = to180(angle + arcDirection * l);
            if (PointUtils.floatsEqual(guess, otherAngle)) {
                result = l;
            } else {
                result = r;
            }
        }

        if (LOG.isDbg()) LOG.d("getAngleDiff: " + angle + " - " + otherAngle + ", " + result + ", arcDirection: " + arcDirection);

        return result;
    }

    /**
     * Splits a multiline into runs that keep roughly one direction and returns them as a list. A
     * shape with flag 1 is returned alone and unsplit. If no split happens, the original shape
     * itself is returned, not a copy.
     */
    public static List<Multiline> desegment(Multiline shape) {
        List result;
        if (shape.isFlag(1)) {
            //flagged shapes are not split
            result = new ArrayList<Multiline>(Collections.nCopies(1, shape));
        } else {
            result = new ArrayList<Multiline>();
            // prevLine is the line that opened the current segment, not the line just before.
            // Angles are therefore measured against the segment's first line, and a gradual bend
            // splits once its total turn exceeds MIN_NOTABLE_ANGLE.
            Line prevLine = null;
            Multiline currentShape = new Multiline();
            result.add(currentShape);

            String id = shape.getId();

            // Short lines that turned sharply are held here and put at the head of the next
            // segment that opens, because a short line alone is not allowed to start a split.
            List<Line> sequentNotNotableLines = new ArrayList<Line>();
            for (int i = 0; i < shape.getShapesCount(); i++) {
                Line line = shape.getShape(i);

                if (LOG.isDbg()) LOG.d("desegment checking " + line);

                float lineLength = line.getLength();
                // A short line that keeps the segment's direction joins the current segment at
                // once.
                if (lineLength < MIN_NOTABLE_SEG_LENGTH_LOW) { //maybe notable angle change
                    if (LOG.isDbg()) LOG.d("line is not notable " + line + ", lineLength: " + lineLength);
                    if (prevLine != null) {
                        float diff = getAngleDiff(line, prevLine);
                        if (Math.abs(diff) > MIN_NOTABLE_ANGLE) {
                            sequentNotNotableLines.add(line);
                        } else {
                            //not notable
                            currentShape.addShape(line);
                        }
                    }
                } else {
                    //notable line
                    if (prevLine != null) {
                        float diff = getAngleDiff(line, prevLine);

                        if (LOG.isDbg()) LOG.d("desegment diffAngle: " + diff);

                        // Only a long line that turns more than MIN_NOTABLE_ANGLE away from the
                        // segment's opening line starts a new segment.
                        if (Math.abs(diff) > MIN_NOTABLE_ANGLE) {
                            //new segment
                            currentShape = new Multiline();
                            result.add(currentShape);
                            currentShape.setSource(shape);
                            if (id != null) { //id may be null
                                // The first segment gets no id or source, so numbering starts at
                                // _2 for the second segment, _3 for the third, and so on.
                                currentShape.setId(id + "_" + result.size());
                            }

                            if (LOG.isDbg()) LOG.d("desegment on " + line + ", angleDiff: " + diff + ", line len: " + line.getLength());

                            for (Line l : sequentNotNotableLines) {
                                currentShape.addShape(l);
                            }
                            sequentNotNotableLines.clear();

                            //set prev line to current
                            prevLine = line;
                        }
                        // The notable line is added whether or not a new segment was just opened,
                        // so it becomes the first long line of a new segment.
                        currentShape.addShape(line);
                    } else { //1st segment
                        prevLine = line;
                        currentShape.addShape(line);

                        if (LOG.isDbg()) LOG.d("desegment add unchanged " + line);
                    }
                }
            }
            // One segment means nothing was split, so the input is returned in place of the
            // rebuilt copy.
            if (result.size() == 1) {
                result.clear();
                result.add(shape);
            }
        }
        return result;
    }

    /**
     * Merges each run of short lines that keep the direction of the line opening the run into one
     * line. The merged line goes from the run's first start to its last end. Shapes with flag 1
     * are returned untouched; any other shape yields a new Multiline whose source is the input.
     */
    protected static Multiline consolidate(Multiline shape) {
        if (!shape.isFlag(1)) {
            Multiline result = new Multiline();
            result.setSource(shape);
            Line nextLine;
            Line currentLine = null;
            // line is the angle reference. It stays on the line that began the current merged run,
            // while currentLine grows, so small turns do not drift the reference.
            Line line = currentLine;

            for (int i = 0; i < shape.getShapesCount(); i++) {
                if (shape.getShape(i) instanceof Line) {
                    nextLine = shape.getShape(i);
                    if (currentLine == null) {
                        // The copy lets currentLine be replaced by longer merged lines without
                        // touching the shapes of the input.
                        currentLine = new Line(nextLine);
                        line = currentLine;
                    } else {
                        boolean land = false;
                        float diff = 0;

                        // Only lines below MIN_NOTABLE_SEG_LENGTH_LOW may be merged. A long line
                        // always starts a new run, whatever its angle.
                        if (nextLine.getLength() < MIN_NOTABLE_SEG_LENGTH_LOW) {
                            diff = getAngleDiff(nextLine, line);
                            land = Math.abs(diff) < MIN_NOTABLE_ANGLE;
                        }

                        if (land) {
                            // For example, a long line at 0 degrees followed by a short one at 5
                            // degrees, with 5 below MIN_NOTABLE_ANGLE, becomes a single line from
                            // the first start to the short line's end.
                            currentLine = new Line(currentLine.start, nextLine.end);

                            if (LOG.isDbg()) LOG.d("consolidate line " + nextLine + ", diff: " + diff);

                            continue;
                        }

                        // The finished run is written out, and the line that broke it becomes both
                        // the new run and the new angle reference.
                        result.addShape(currentLine);

                        currentLine = nextLine;
                        line = nextLine;
                    }
                } else {
                    // An entry that is not a Line is copied through and ends the current run. The
                    // next Line then starts fresh, with no angle check against what came before.
                    result.addShape(shape.getShape(i));
                    currentLine = null;
                    line = null;
                }
            }
            // The last run is still pending after the loop and would be lost without this.
            if (currentLine != null) {
                result.addShape(currentLine);
            }
            if (LOG.isDbg()) {
                LOG.d("consolidate from " + shape.getShapesCount() + " to " + result.getShapesCount());
                for (int i = 0; i < result.getShapesCount(); i++) {
                    LOG.d(i + ": " + result.getShape(i));
                }
            }
            shape = result;
        }
        return shape;
    }

    /**
     * Endpoints closer than MIN_JOIN_DISTANCE count as touching, and touching lines whose angle
     * differs by more than MAX_JOIN_ANGLE_DIFF degrees are not joined.
     */
    final private static float MIN_JOIN_DISTANCE = 0.05F;
    final private static float MAX_JOIN_ANGLE_DIFF = 45F;

    /**
     * Looks for the first ordered pair of multilines that touch at an endpoint, merges them into
     * one, and then restarts on the shorter list by recursion. Each level therefore removes
     * exactly one shape, and the sign is returned once a full scan finds no pair to join.
     */
    public final static Sign join(Sign sign) {
        List<ComparableShape> shapes = new ArrayList<ComparableShape>(sign.getShapeList());
        for (int i = 0; i < shapes.size(); i++) {
            for (int j = 0; j < shapes.size(); j++) {
                if (i == j) continue;

                if (shapes.get(i) instanceof Multiline && shapes.get(j) instanceof Multiline) {
                    Multiline s1 = (Multiline) shapes.get(i);
                    Multiline s2 = (Multiline) shapes.get(j);
                    Multiline joined = null;

                    if (LOG.isDbg()) LOG.d("Check join for " + s1.toStringShort() + " - " + s2.toStringShort());

                    // The pairings are tried in a fixed order (start-start, end-end, start-end,
                    // end-start), and the first one within MIN_JOIN_DISTANCE wins even if a later
                    // one would be closer.
                    float d = PointUtils.calculateDistance(s1.getStart(), s2.getStart());
                    float angleDiff = 0;

                    if (d < MIN_JOIN_DISTANCE) {
                        angleDiff = ShapeUtils.getAngleDiff(s1.getShape(0), s2.getShape(0));
                        joined = new Multiline(s1);
                        // At a shared start, s2 is reversed so that it ends where s1 begins, and
                        // only then prepended. The end-end case below reverses s2 before appending
                        // for the same reason.
                        joined.addShapesToTheStart(s2.revert().getShapes());
                    } else {
                        d = PointUtils.calculateDistance(s1.getEnd(), s2.getEnd());
                        if (d < MIN_JOIN_DISTANCE) {
                            // The angle test uses each touching line as stored in its own
                            // multiline, not as reversed.
                            angleDiff = ShapeUtils.getAngleDiff(s1.getShape(s1.getShapesCount() - 1), s2.getShape(s2.getShapesCount() - 1));
                            joined = new Multiline(s1);
                            joined.addShapes(s2.revert().getShapes());
                        } else {
                            d = PointUtils.calculateDistance(s1.getStart(), s2.getEnd());
                            if (d < MIN_JOIN_DISTANCE) {
                                angleDiff = ShapeUtils.getAngleDiff(s1.getShape(0), s2.getShape(s2.getShapesCount() - 1));
                                joined = new Multiline(s1);
                                joined.addShapesToTheStart(s2.getShapes());
                            } else {
                                d = PointUtils.calculateDistance(s1.getEnd(), s2.getStart());
                                if (d < MIN_JOIN_DISTANCE) {
                                    angleDiff = ShapeUtils.getAngleDiff(s1.getShape(s1.getShapesCount() - 1), s2.getShape(0));
                                    joined = new Multiline(s1);
                                    joined.addShapes(s2.getShapes());
                                }
                            }
                        }
                    }

                    if (joined != null) {
                        // A pair that touches but turns too sharply is skipped, and the scan goes
                        // on with the next j.
                        if (Math.abs(angleDiff) > MAX_JOIN_ANGLE_DIFF) {
                            if (LOG.isDbg()) LOG.d("Max joined angle exceeded " + angleDiff);
                            continue;
                        }

                        if (LOG.isDbg()) LOG.d("Joined to new multiline " + s1);

                        // s1 is replaced by the joined shape and s2 is removed. Because the
                        // indices are no longer valid after this, the scan restarts through
                        // recursion instead of continuing.
                        shapes.set(i, joined);
                        joined.setSource(s1, s2);
                        shapes.remove(j);

                        sign = join(new Sign(sign.getId(), shapes));
                        return sign;
                    } else {
                        if (LOG.isDbg()) LOG.d("Join point not found, d: " + d + ", angleDiff: " + angleDiff);
                    }
                }
            }
        }
        return sign;
    }

    /**
     * Measures the line's angle after squeezing it vertically, so a line with deltas (1, 1) is
     * measured as if its deltas were (1, 0.5), using the conventions of getLineAngle.
     */
    public static float getCorrectedAngle(Line l) {
        //correct angle by halving y
        Line l2 = new Line(new PointF(l.start.x, 1F * l.start.y / 2), new PointF(l.end.x, 1F * l.end.y / 2));

        return getLineAngle(l2);
    }

    /**
     * Converts degrees to radians, so 180 gives pi.
     */
    public static float toPi(float angle) {
        return (float) Math.PI * angle / 180;
    }

    /**
     * @param angle in degrees
     */
    public static PointF calculateEllipsePoint(float angle, float a, float b, PointF boundsLeft) {
        // The centre is boundsLeft moved by (a, b), and a and b are the semi-axes. Angle 0 gives
        // (boundsLeft.x + 2a, boundsLeft.y + b).
        angle = toPi(angle);
        double x = boundsLeft.x + a + a * Math.cos(angle);
        double y = boundsLeft.y + b + b * Math.sin(angle);

        return new PointF((float) x, (float) y);
    }

    /**
     * @return distance to the nearest intersection of the arc with the line from its center to the point
     */
    public static float calculateBestDistanceBetween(PointF p, Arc a) {
        // The line runs from the arc's bounds centre to p, so its crossings with the arc are the
        // candidate nearest points.
        List<PointF> intersection = IntersectionUtils.findIntersection(a,
                new Line(a.getBounds().getCenter(), p),
                IntersectionCondition.All,
                IntersectionCondition.All);

        // Squared distances keep the comparison order and save a square root for each candidate.
        // Only the winner is rooted below.
        float minDistance = Float.MAX_VALUE;
        PointF p2 = null;
        for (int i = 0; i < intersection.size(); i++) {
            float d = PointUtils.calculateSqrDistance(intersection.get(i), p);
            if (d < minDistance) {
                minDistance = d;
                p2 = intersection.get(i);
            }
        }

        minDistance = (float) Math.sqrt(minDistance);

        if (LOG.isDbg()) LOG.d("Distance to " + p2.toShortString() + ": " + minDistance);


        return minDistance;
    }

    /**
     * @return angle in degrees
     */
    public static float findNearestArcAngleForPoint(PointF p, Arc a) {
        // f is p expressed through transform relative to the arc's bounds centre. The ellipse is
        // then solved at f.x for the two points above and below.
        PointF f = p.transform(a.getBounds().getCenter(), 1, true);
        // y = b * sqrt(1 - x^2 / a^2) is the ellipse height at f.x. When |f.x| is larger than a,
        // the root's argument is negative, and both y and the angle become NaN.
        float y = (float) Math.sqrt(a.b * a.b * (1 - (f.x * f.x / (a.a * a.a))));
        PointF p1 = new PointF(f.x, y);
        PointF p2 = new PointF(f.x, -y);

        PointF nearestArcPoint;
        if (PointUtils.calculateSqrDistance(f, p1) < PointUtils.calculateSqrDistance(f, p2)) {
            nearestArcPoint = p1;
        } else {
            nearestArcPoint = p2;
        }

        // acos yields 0 to 180 degrees, and the lower candidate is mirrored to 360 minus that. For
        // example, with a = 2, b = 1 and f = (1, -0.5), acos(0.5) gives 60, the lower point is
        // nearer, and the result is 300.
        float angle = (float) (180 * Math.acos(f.x / a.a) / Math.PI);
        if (nearestArcPoint.y < 0) {
            angle = 360 - angle;
        }

        return angle;
    }

    /**
     * @param master will be changed after this method is completed
     * @param slave  will not be modified
     * @return true if joined
     */
    public static final boolean joinLines(Multiline master, Multiline slave) {
        boolean joined = false;
        if (master != null && slave != null) {
            boolean joinAtStart;
            boolean
                    revertSlave;
            // Endpoint matches use floatsEqual and are tried in this order. The first match
            // decides where the slave is attached and whether it is reversed, so the shared point
            // ends up inside the joined line.
            if (PointUtils.floatsEqual(master.getStart(), slave.getEnd())) {
                joinAtStart = true;
                revertSlave = false;
            } else if (PointUtils.floatsEqual(master.getStart(), slave.getStart())) {
                joinAtStart = true;
                revertSlave = true;
            } else if (PointUtils.floatsEqual(master.getEnd(), slave.getStart())) {
                joinAtStart = false;
                revertSlave = false;
            } else if (PointUtils.floatsEqual(master.getEnd(), slave.getEnd())) {
                joinAtStart = false;
                revertSlave = true;
            } else {
                return joined;
            }

            // Reversing makes the slave's shared end face the master's shared end before its lines
            // are attached.
            slave = revertSlave ? slave.revert() : slave;
            if (joinAtStart) {
                master.addShapesToTheStart(slave.getShapes());
            } else {
                master.addShapes(slave.getShapes());
            }

            joined = true;
        }
        return joined;
    }

    /**
     * Lines longer than MIN_LEN_FOR_DISTANCE are sampled in finer pieces before their distance to
     * the arc is measured.
     */
    private final static float MIN_LEN_FOR_DISTANCE = 0.1F;

    /**
     * Sums the distances from points sampled along the multiline to the arc, which favours arcs
     * that run close to the whole line. The multiline must hold at least one line, because the
     * last end point is read at the end.
     */
    public static float calculateDistance(Arc arc, Multiline line) {
        float distance = 0;
        for (Line l : line.getShapes()) {
            float len = l.getLength();
            if (len > MIN_LEN_FOR_DISTANCE) {
                // The line is interpolated into (int)(2 * len / 0.1) parts, 10 for a length of
                // 0.5. Those parts are at most 0.1 long, so the recursive call takes the direct
                // branch for each of them.
                distance += calculateDistance(arc, l.interpolate((int) (2 * len / MIN_LEN_FOR_DISTANCE)));
            } else {
                distance += calculateBestDistanceBetween(l.start, arc);
            }
        }
        // Each line contributes its start point, so the final end point is added here once.
        return distance + calculateBestDistanceBetween(line.getShape(line.getShapesCount() - 1).end, arc);
    }

    /**
     * Second derivative of the parabola through three points
     */
    public static float calculateSecondDerivative(PointF p1, PointF p2, PointF p3) {
        // Divided by (p2.x - p1.x), this is the height at p3.x of the straight line through p1 and
        // p2.
        float p3_x = p3.x * (p2.y - p1.y) + p2.x * p1.y - p1.x * p2.y;
        // This equals (p3.x - p1.x) * (p3.x - p2.x).
        float p3_x2 = p3.x * (p3.x - p1.x - p2.x) + p1.x * p2.x;

        // Gives 2a for the parabola a*x^2 + b*x + c. For (0,0), (1,1) and (2,4) the terms are 2,
        // then 4 - 2 = 2, then 2, so the result is 2 * 2 / 2 = 2. Equal x values divide by zero.
        return 2F * (p3.y - p3_x / (p2.x - p1.x)) / (p3_x2);
    }

    /**
     * Returns the line's direction in degrees. A vertical line pointing to negative y gives 90,
     * and one pointing to positive y gives 270. Other lines get their angle from getPointAngle,
     * using the ratio of the vertical leg to the horizontal leg together with the delta.
     */
    public static float getLineAngle(Line l) {
        float a = 90;
        // A line of zero length has no direction and is given 0.
        if (l.getEnd().equalsFloat(l.getStart())) {
            a = 0;
        } else {
            //right-angle point of the triangle formed by the line
            PointF p2 = new PointF(l.getEnd().getX(), l.getStart().getY());

            //vektor lineDelta urcuje smer y
            PointF v = l.getDelta();

            // An exactly vertical line is decided here, before any division, so the slope is never
            // computed with a zero horizontal leg.
            if (p2.equalsFloat(l.getStart())) {
                if (v.y < 0) {
                    a = 90;
                } else {
                    a = 270;
                }
            } else {
                float kat1 = PointUtils.calculateDistance(l.getStart(), p2);
                float kat2 = PointUtils.calculateDistance(l.getEnd(), p2);

                if (PointUtils.floatsEqual(kat1, 0)) {
                    if (v.y > 0) {
                        a = 90;
                    } else {
                        a = 270;
                    }
                } else {
                    // Here tg is |dy| / |dx|, the tangent of the angle to the horizontal.
                    // getPointAngle places it in the right quadrant from the signs in v.
                    float tg = kat2 / kat1;

                    a = PointUtils.getPointAngle(tg, v);
                }
            }
        }

        return a;
    }

    /**
     * Computes a length-weighted angle starting from the longest line, so short lines only nudge
     * it. An empty composite gives 0.
     */
    public static float calculateAvgAngle(CompositeShape<Line> composite) {
        float avg;

        if (composite.getShapesCount() == 0) {
            avg = 0;
        } else {

            List<Line> shapes = composite.getShapes();
            float[] angle = new float[shapes.size()];
            float[] lineLen = new float[shapes.size()];

            float maxLen = -1;
            float lenSum = 0;
            int maxLenIdx = -1;
            for (int i = 0; i < shapes.size(); i++) {
                final Line l = shapes.get(i);
                angle[i] = getLineAngle(l);
                //line length, weighted against the sum of all lengths below
                lineLen[i] = l.getLength();
                // The strict comparison keeps the first line when several share the greatest
                // length.
                if (maxLen < lineLen[i]) {
                    maxLen = lineLen[i];
                    maxLenIdx = i;
                }
                lenSum += lineLen[i];
            }

            // The running result begins at the longest line's angle, and every other line pulls it
            // by its share of the total length.
            float result = angle[maxLenIdx];
            float maxLenLength = lineLen[maxLenIdx];

            for (int i = 0; i < shapes.size(); i++) {
                if (i == maxLenIdx) continue;

                // Each diff is measured against the running result, not the longest line's angle,
                // so the order of lines can change the outcome. The shift by 360 keeps the pull to
                // the shorter way round.
                float diff = angle[i] - result;
                if (diff < -180) {
                    diff += 360;
                }
                if (diff > 180) {
                    diff -= 360;
                }

                // Near the 0/360 seam the sign is forced. With a longest line at 10 degrees and
                // another at 350, the diff becomes -20 rather than 340.
                if (angle[i] > 270 && result < 90) {
                    diff = -Math.abs(diff);
                } else if (angle[i] < 90 && result > 270) {
                    diff = +Math.abs(diff);
                }

                // Weights include the longest line's own length. For lines at 0 degrees (length 3)
                // and 90 degrees (length 1), the result is 0 + 90 * 1 / 4 = 22.5.
                diff = diff * lineLen[i] / lenSum;
                if (LOG.isDbg()) LOG.d("calculateAvgAngle result: " + result + ", diff: " + diff);
                result += diff;
            }

            if (LOG.isDbg()) LOG.d("calculateAvgAngle " + result + " for " + composite);
            // Java's % keeps the sign, so a result pulled below 0 stays negative, while 360
            // becomes 0.
            avg = result % 360;
        }

        return avg;
    }

    /**
     * The weights are used as given and the result is not wrapped. For 350 with weight 0.75 and 10
     * with weight 0.25, the result is 2.5 - 7.5 = -5.
     */
    public static float avgAngle(float angle1, float gewichtung1, float angle2, float gewichtung2) {
        // Across 0/360 the angle above 270 counts as negative, so 350 and 10 give about 0.
        if (angle1 < 90 && angle2 > 270) {
            return angle1 * gewichtung1 - (360 - angle2) * gewichtung2;
        } else if (angle2 < 90 && angle1 > 270) {
            return angle2 * gewichtung2 - (360 - angle1) * gewichtung1;
        } else {
            return angle1 * gewichtung1 + angle2 * gewichtung2;
        }
    }

    /**
     * Keeps the start point and builds a line of length |newDistanceFromStart| from it, whose
     * direction comes from getLineAngle. A zero-length input has angle 0, so its new end is placed
     * along the x axis.
     */
    public static Line cutOrExtendLine(Line line, float newDistanceFromStart) {
        float angle = ShapeUtils.getLineAngle(line);
        //delta must know the extend's direction
        float dx = (float) Math.cos(toPi(angle)) * newDistanceFromStart;
        float dy = (float) Math.sin(toPi(angle)) * newDistanceFromStart;

        return new Line( new PointF(line.getStart()), new PointF(line.getStart().x - dx, line.getStart().y - dy));
    }

    /**
     * Moves the end to where the line, extended both ways, crosses the vertical x = destX.
     */
    public static Line cutOrExtendLineToX(Line line, float destX) {
        PointF intersection = IntersectionUtils.findIntersection(line, new Line(new PointF(destX, 0), new PointF(destX, 1)),
                IntersectionCondition.All);
        // When findIntersection returns null, the input line object itself is returned unchanged.
        if (intersection != null) {
            return new Line(new PointF(line.getStart()), intersection);
        }
        return line;
    }

    /**
     * Works the same way as cutOrExtendLineToX, but against the horizontal y = destY.
     */
    public static Line cutOrExtendLineToY(Line line, float destY) {
        PointF intersection = IntersectionUtils.findIntersection(line, new Line(new PointF(0, destY), new PointF(1, destY)),
                IntersectionCondition.All);
        if (intersection != null) {
            return new Line(new PointF(line.getStart()), intersection);
        }
        return line;
    }

    public static Line cutLine(Line line, float newDistanceFromStart) {
        // This only shortens: a line not longer than the distance comes back unchanged.
        return line.getLength() > newDistanceFromStart ? cutOrExtendLine(line, newDistanceFromStart) : line;
    }

    /**
     * Walks the lines and keeps the whole ones until the requested length runs out, then cuts the
     * line where it ends. If the lines are too short, it adds an extension in the last line's
     * direction. An empty composite is returned as is.
     */
    public static CompositeShape<Line> cutOrExtendLine(CompositeShape<Line> line, float newDistanceFromStart) {
        CompositeShape<Line> shape;
        if (line.getShapesCount() == 0) {
            shape = line;
        } else {
            Multiline multiline = new Multiline();
            shape = multiline;
            float length = newDistanceFromStart;
            for (int i = 0; i < line.getShapesCount(); i++) {
                Line l = line.getShape(i);
                float len = l.getLength();
                // For lines of lengths 2 and 3, a distance of 4 keeps the first line whole, with 2
                // left, and cuts the second line to 2. A remainder equal to a line's length keeps
                // that line whole with nothing left over.
                if (length < len) {
                    multiline.addShape(cutOrExtendLine(l, length));
                    return shape;
                }
                multiline.addShape(l);
                length -= len;
            }
            if (length > 0) {
                // The rest continues the last line from its end.
                Line lastLine = multiline.getShape(multiline.getShapesCount() - 1);
                // The point at the last line's length plus the remainder, measured from its start,
                // lies on the same direction. For lines of 2 and 3 and a distance of 6, this adds
                // a line of length 1.
                multiline.addShape(new Line(lastLine.getEnd(), cutOrExtendLine(lastLine, lastLine.getLength() + length).getEnd()));
            }
        }

        return shape;
    }

    /**
     * Replaces each shape by the shapes it was built from, one level deep, such as the two sources
     * that join sets. A shape without sources stands for itself, and null gives an empty array.
     */
    public static ComparableShape[] getShapeSources(ComparableShape... source) {
        if (source == null) {
            source = new ComparableShape[0];
        } else if (source.length == 1) {
            if (source[0].getSource() != null) {
                // With one shape that has no source, the very array passed in is returned.
                source = source[0].getSource();
            }
        } else {
            List<ComparableShape> sources = new ArrayList<ComparableShape>(source.length);
            for (ComparableShape s : source) {
                if (s.getSource() == null) {
                    sources.add(s);
                } else {
                    for (ComparableShape ss : s.getSource()) {
                        sources.add(ss);
                    }
                }
            }
            ComparableShape[] result = new ComparableShape[sources.size()];
            sources.toArray(result);
            source = result;
        }
        return source;
    }

    /**
     * Compares the signs of the overall start-to-end displacement on each axis. An axis also
     * passes when either displacement is near zero on it. So (3, -1) and (2, 0) match, while (3,
     * 1) and (-1, 1) do not.
     */
    public static boolean isSameDirection(Shape charShape, Shape drawingShape) {
        boolean same = false;
        if ((charShape instanceof Multiline || charShape instanceof Line) &&
                (drawingShape instanceof Multiline || drawingShape instanceof Line)) {
            //null dx are represented as 0
            final PointF dcChar = charShape.getEnd().minus(charShape.getStart());
            final PointF ddChar = drawingShape.getEnd().minus(drawingShape.getStart());

            boolean nullX = PointUtils.nullEqual(dcChar.x) || PointUtils.nullEqual(ddChar.x);
            boolean sameDx = (dcChar.x < 0 && ddChar.x < 0) || (dcChar.x > 0 && ddChar.x > 0);
            boolean nullY = PointUtils.nullEqual(dcChar.y) || PointUtils.nullEqual(ddChar.y);
            boolean sameDy = (dcChar.y < 0 && ddChar.y < 0) || (dcChar.y > 0 && ddChar.y > 0);

            same = ((sameDx || nullX) && (sameDy || nullY));
        } else {
            // Shapes that are neither lines nor multilines are never rejected by this check.
            same = true;
        }
        return same;
    }

    /**
     * Keeps one endpoint fixed (the end when adjustStart is set, otherwise the start) and reshapes
     * the shape so that its other endpoint moves to newEndpoint. The fixed point is the pivot for
     * the scale and for the rotation.
     */
    public static <T extends ComparableShape> T adjustToNewEndpoint(T shape, boolean adjustStart, PointF newEndpoint) {
        final Line line2newEndpoint = new Line(adjustStart ? shape.getEnd() : shape.getStart(), newEndpoint);
        final Line line2oldEndpoint = new Line(line2newEndpoint.getStart(), adjustStart ? shape.getStart() : shape.getEnd());

        final float angleDiff = ShapeUtils.getLineAngle(line2newEndpoint) - ShapeUtils.getLineAngle(line2oldEndpoint);
        T result;

        // When the fixed point and the old endpoint coincide, there is no length to scale or angle
        // to turn. A multiline is then replaced by the plain line to the new endpoint.
        if (PointUtils.nullEqual(line2oldEndpoint.getLength()) && shape instanceof Multiline) {
            //cannot morph black dot, just draw line in given direction
            result = (T) new Multiline(line2newEndpoint);
        } else {
            //rotate to get the original angle, this will make up magnitude diff
            final float sizeFactor = line2newEndpoint.getLength() / line2oldEndpoint.rotate(line2newEndpoint.getStart(), angleDiff).getLength();
            //build copy of the char and modify the 2nd endpoint so it will lie on correct place
            result = (T) shape.transform(line2newEndpoint.getStart(), sizeFactor, true).transform(line2newEndpoint.getStart().neg(), 1, true);
            //fix for multiline
            if (result instanceof Multiline) {
                // Only multilines are rotated by angleDiff about the pivot here; other shapes keep
                // the result of the two transforms.
                result = (T) ((Multiline) result).rotate(line2newEndpoint.getStart(), angleDiff);
            }
        }

        return result;
    }

    /**
     * Moves every inner vertex of the source toward the point that lies at the same fraction of
     * length along the target, while the first and last points stay fixed. factor scales each
     * vertex's distance from its target point, so factor 0 lands on the target points.
     */
    public static Multiline transformTo(Multiline source, Multiline target, float factor) {
        final float srcLen = source.getLength();
        final float tgtLen = target.getLength();

        float len = 0;
        Multiline result = new Multiline();
        PointF start = source.getShape(0).getStart();
        for (int i = 0; i < source.getShapes().size() - 1; i++) { //last point stays the same
            Line shape = source.getShapes().get(i);

            len += shape.getLength();

            // For a source of length 10 whose lines up to here measure 4, the target point is
            // taken at 40 percent of the target's length.
            PointF targetPoint = cutOrExtendLine(target, len / srcLen * tgtLen).getEnd();

            Line between = new Line(targetPoint, shape.getEnd());

            // newEnd is factor times the distance from the target point, measured from that point,
            // so a factor of 0 gives the target point itself.
            PointF newEnd = cutOrExtendLine(between, between.getLength() * factor).getEnd();
            result.addShape(new Line(start, newEnd));

            start = newEnd;
        }

        // The final line ends at the source's own last point, so only the inner vertices are
        // moved.
        result.addShape(new Line(start, source.getShape(source.getShapesCount() - 1).getEnd()));

        return result;
    }

}
