/*
 * Holds the shapes of a drawing together with how each one was completed, and relates them to the
 * character sign they were matched against. Each added shape is tagged with a Completion, and
 * these tags decide which shapes count as drawn or as suggested in the queries below. The compared
 * sign is wrapped in a MetaSign, and its intersection and shared-endpoint metadata are looked up
 * against the comparison matches. adjustCharSign scales and moves that sign onto the drawing's
 * bounds. getEndpointsToAdjust pairs drawn endpoints with the matching ends of the moved sign, and
 * animateToAdjust walks those pairs to reshape a corrected sign step by step. The moved sign, the
 * endpoint list and the total distance are each computed lazily on first use and then cached.
 */
package eu.fenteno.mw.analyze.detail;

import eu.fenteno.mw.analyze.CompareDetailsResult;
import eu.fenteno.mw.analyze.ShapeCompare;
import eu.fenteno.mw.shapes.ComparableShape;
import eu.fenteno.mw.shapes.Line;
import eu.fenteno.mw.shapes.MetaSign;
import eu.fenteno.mw.shapes.Multiline;
import eu.fenteno.mw.shapes.PointF;
import eu.fenteno.mw.shapes.Shape;
import eu.fenteno.mw.shapes.Sign;
import eu.fenteno.mw.shapes.util.L;
import eu.fenteno.mw.shapes.util.PointUtils;
import eu.fenteno.mw.shapes.util.ShapeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CompletedSign extends Sign {

    private static final L LOG = L.getLog(CompletedSign.class.getSimpleName());

    /**
     * Bands for overall values: each band is a third of the note, so 75 lies in the first band and
     * gives 1 - (75/150) / 3 ≈ 0.83. Values of 500 or more give 0.
     */
    public static final float[] NOTE_BORDERS = {0, 150f, 300f, 500f};
    /**
     * Bands for the average endpoint distance: 0.1 gives 1 - ((0.1 - 0.075) / 0.075) / 3 ≈ 0.89.
     * Values below 0.075 are clamped to 1.
     */
    public static final float[] AVG_DIFF_NOTE_BORDERS = {0.075f, 0.15f, 0.3f, 1.0f};

    /**
     * addShape without a type records DRAWN. DRAWN and CURRENT shapes count as drawn in
     * getAllDrawnShapesWithIntersections, while SUGGESTION and CURRENT_SUGGESTION are the types
     * SignDetailComparer treats as suggestions.
     */
    public enum CompletionType {
        DRAWN,
        CURRENT,
        SUGGESTION,
        CURRENT_SUGGESTION
    }

    private CompareDetailsResult compareResult;
    /**
     * Keyed by the shape object through a HashMap, so lookups rely on the shapes' equals and
     * hashCode, and tagging the same shape again replaces its earlier Completion.
     */
    private Map<ComparableShape, Completion> shapeTypes = new HashMap<>();

    /**
     * The compared sign in its own coordinates, with metadata collected in the constructor.
     */
    private MetaSign charSign;
    /**
     * Scaled and shifted copy of charSign, built once by adjustCharSign; its shape list is read by
     * the same index as charSign's.
     */
    private Sign adjustedCharSign;

    private List<Endpoint> endpointsToAdjust;
    /**
     * -1 marks the sum as not yet computed; a sum of distances is never negative, so once it is
     * set it is not recomputed.
     */
    private float totalEndpointDiff = -1;

    public CompletedSign(CompareDetailsResult compareResult) {
        super("CompletedSign", new ArrayList<>());
        this.compareResult = compareResult;

        charSign = new MetaSign(compareResult.getComparedSign());
        // Must run before the intersection and same-endpoint queries below read from charSign.
        charSign.collectMetadata();
    }

    @Override
    public void addShape(ComparableShape shape) {
        // A plain shape counts as its own original and its own completion.
        addShape(shape, CompletionType.DRAWN, shape, shape);
    }

    public void addShape(ComparableShape shape, CompletionType completionType, ComparableShape shape2complete, ComparableShape completed) {
        super.addShape(shape);
        shapeTypes.put(shape, new Completion(completed, shape2complete, completionType));
    }

    /**
     * completed is the shape that stands in this sign, and shape2complete is the drawn shape it
     * takes the place of; the comparer swaps one for the other when it tests suggestions.
     */
    public class Completion {
        public ComparableShape completed;
        public ComparableShape shape2complete;
        public CompletionType type;

        public Completion(ComparableShape completed, ComparableShape shape2complete, CompletionType type) {
            this.completed = completed;
            this.shape2complete = shape2complete;
            this.type = type;
        }

    }

    /**
     * Returns each shape whose tag matches any of the given types, only once even if a type is
     * passed twice; with no types given the list is empty. The order follows the HashMap and is
     * not stable.
     */
    public List<ComparableShape> getShapes(CompletionType...completionTypes) {
        List<ComparableShape> result = new ArrayList<>();
        Set<ComparableShape> keySet = shapeTypes.keySet();
        nextShape:
        for (ComparableShape c : keySet) {
            Completion ct = shapeTypes.get(c);
            for (CompletionType completionType : completionTypes) {
                if (ct.type == completionType) {
                    result.add(c);
                    continue nextShape;
                }
            }
        }
        return result;
    }

    /**
     * Same selection as getShapes, but it returns the Completion records instead of the shapes.
     */
    public List<Completion> getCompletions(CompletionType...completionTypes) {
        List<Completion> result = new ArrayList<>();
        Set<ComparableShape> keySet = shapeTypes.keySet();
        nextShape:
        for (ComparableShape c : keySet) {
            Completion ct = shapeTypes.get(c);
            for (CompletionType completionType : completionTypes) {
                if (ct.type == completionType) {
                    result.add(ct);
                    continue nextShape;
                }
            }
        }
        return result;
    }

    /**
     * Prochazi vsechny intersection v tvaru
     */
    public List<MetaSign.ShapeIntersection> getAllDrawnShapesWithIntersections(ComparableShape charShape) {
        // For each intersection of charShape, finds the matches whose char shape is the
        // intersected one and keeps only those whose drawing shape is tagged DRAWN or CURRENT. The
        // result names the drawing shape but keeps the char sign's line intersection, and untagged
        // drawing shapes are skipped.
        List<MetaSign.ShapeIntersection> intersections = charSign.getIntersections(charShape);
        List<MetaSign.ShapeIntersection> result = new ArrayList<>();
        for (MetaSign.ShapeIntersection inter : intersections) {
            for (ShapeCompare compare : compareResult.getMatches()) {
                if (inter.getIntersectedShape().equals(compare.getCharShape())) {
                    // pridej tento intersection jen v pripade, ze kreslimy/kreslit budeme
                    Completion type = shapeTypes.get(compare.getDrawingShape());
                    if (
                            type != null
                            && (type.type == CompletionType.DRAWN
                                || type.type == CompletionType.CURRENT
                               )
                            ) {
                        result.add(new MetaSign.ShapeIntersection(compare.getDrawingShape(), inter.getLineIntersection()));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the intersections of charShape whose intersected shape has no match in the
     * comparison at all, unchanged, so they still name char shapes.
     */
    public List<MetaSign.ShapeIntersection> getAllNotDrawnShapesWithIntersections(ComparableShape charShape) {
        List<MetaSign.ShapeIntersection> intersections = charSign.getIntersections(charShape);
        List<MetaSign.ShapeIntersection> result = new ArrayList<>();
        nextinters:for (MetaSign.ShapeIntersection inter : intersections) {
            for (ShapeCompare compare : compareResult.getMatches()) {
                if (inter.getIntersectedShape().equals(compare.getCharShape())) {
                    continue nextinters;
                }
            }
            result.add(inter);
        }
        return result;
    }

    /**
     * Searches matched shapes other than charShape that share an X endpoint with it in the char
     * sign. It returns that drawing shape's start or end X when it lies strictly within maxDiff of
     * drawnShape's end X and the shared-end relation allows that end. The first hit wins; null if
     * there is none.
     */
    public Float adjustEndpointUsingDrawnShapeWithSameX(ComparableShape charShape, Shape drawnShape, float maxDiff, boolean sameDirection) {
        List<MetaSign.SameEndpoint> sameXEndpoints = charSign.getWithSameXEndpoints(charShape);
        for (ShapeCompare cmp : compareResult.getMatches()) {
            if (cmp.getCharShape().equals(charShape)) continue;
            for (MetaSign.SameEndpoint e : sameXEndpoints) {
                if (cmp.getCharShape().equals(e.getShape())) {
                    // The drawing shape is read reversed when its match direction differs from
                    // sameDirection: isSameDirection true with sameDirection false gives true from
                    // the XOR, so start and end swap.
                    PointF start = (cmp.isSameDirection() ^ sameDirection) ? cmp.getDrawingShape().getEnd() : cmp.getDrawingShape().getStart();
                    PointF end = (cmp.isSameDirection() ^ sameDirection) ? cmp.getDrawingShape().getStart() : cmp.getDrawingShape().getEnd();
                    if (Math.abs(start.getX() - drawnShape.getEnd().getX()) < maxDiff
                            && e.getSameEnds().contains(MetaSign.SameEnd.START_END)) {
                        return start.getX();
                    }
                    if (Math.abs(end.getX() - drawnShape.getEnd().getX()) < maxDiff
                            && e.getSameEnds().contains(MetaSign.SameEnd.END_END)) {
                        return end.getX();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Y counterpart of the method above. Here orientation follows only the match direction, and
     * sameDirection instead picks the shared-end relations required: START_END and END_END when
     * true, START_START and END_START when false.
     */
    public Float adjustEndpointUsingDrawnShapeWithSameY(ComparableShape charShape, Shape drawnShape, float maxDiff, boolean sameDirection) {
        List<MetaSign.SameEndpoint> sameYEndpoints = charSign.getWithSameYEndpoints(charShape);
        for (ShapeCompare cmp : compareResult.getMatches()) {
            if (cmp.getCharShape().equals(charShape)) continue;
            for (MetaSign.SameEndpoint e : sameYEndpoints) {
                if (cmp.getCharShape().equals(e.getShape())) {
                    PointF start = !cmp.isSameDirection() ? cmp.getDrawingShape().getEnd() : cmp.getDrawingShape().getStart();
                    PointF end = !cmp.isSameDirection() ? cmp.getDrawingShape().getStart() : cmp.getDrawingShape().getEnd();
                    if (Math.abs(start.getY() - drawnShape.getEnd().getY()) < maxDiff
                            && e.getSameEnds().contains(sameDirection ? MetaSign.SameEnd.START_END : MetaSign.SameEnd.START_START)) {
                        return start.getY();
                    }
                    if (Math.abs(end.getY() - drawnShape.getEnd().getY()) < maxDiff
                            && e.getSameEnds().contains(sameDirection ? MetaSign.SameEnd.END_END : MetaSign.SameEnd.END_START)) {
                        return end.getY();
                    }
                }
            }
        }
        return null;
    }

    public MetaSign getCharSign() {
        return charSign;
    }

    public CompareDetailsResult getCompareResult() {
        return compareResult;
    }

    public Sign adjustCharSign() {
        // Cached after the first call, so shapes added later do not change the fitted sign.
        if (adjustedCharSign == null) {
            PointF ltp = PointUtils.getLeftTopPoint(getShapeList());
            PointF rbp = PointUtils.getRightBottomPoint(getShapeList());
            // zoom the char sign (1 x 2 area) to the bounds of the drawn shapes
            float zoom = Math.min((rbp.x - ltp.x) / 1f, (rbp.y - ltp.y) / 2f);
            System.out.println("ltp: " + ltp + ", rbp: " + rbp + ", zoom: " + zoom);

            Sign zoomedSign = charSign.transform(PointF.NullPoint, zoom, true);

            PointF ltp2 = PointUtils.getLeftTopPoint(zoomedSign.getShapeList());
            PointF rbp2 = PointUtils.getRightBottomPoint(zoomedSign.getShapeList());
            System.out.println("ltp2: " + ltp2 + ", rbp2: " + rbp2);

            // Shifts by the gap between the zoomed sign's left edge and the drawing's left edge,
            // and between their bottom edges; zoom 1 keeps the size.
            adjustedCharSign = zoomedSign.transform(new PointF(ltp2.x - ltp.x, rbp2.y - rbp.y), 1f, false);
        }
        return adjustedCharSign;
    }

    /**
     * Yields one Endpoint per distinct location of a matched drawn shape's start or end; unmatched
     * shapes add none.
     */
    public List<Endpoint> getEndpointsToAdjust() {
        if (endpointsToAdjust == null) {
            // The target points are read from the adjusted sign, so it has to exist first.
            if (adjustedCharSign == null) {
                adjustCharSign();
            }

            endpointsToAdjust = new ArrayList<>(getShapeList().size() * 2);
            for (int i = 0; i < getShapeList().size(); i++) {
                ComparableShape shape = getShapeList().get(i);
                ShapeCompare match = compareResult.findMatch(shape);
                if (match != null) {
                    for (int j = 0; j < 2; j++) {
                        boolean found = false;
                        // A drawn start pairs with the char start when directions agree and with
                        // the char end when they are reversed; j itself still names the drawn
                        // shape's own end.
                        boolean start = (j == 0 && match.isSameDirection()) || (j == 1 && !match.isSameDirection());
                        PointF pointToCheck = j == 0 ? shape.getStart() : shape.getEnd();
                        // Coinciding ends, such as two strokes meeting at a corner, share one
                        // Endpoint so the junction moves as one point.
                        for (Endpoint e : endpointsToAdjust) {
                            if (PointUtils.floatsEqual(e.point, pointToCheck)) {
                                e.intersectedShapes.add(new ShapeEndPoint(shape, j == 0));
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            // hledame pozici odpovidajiciho tvaru v charSign
                            int idx = charSign.getShapeIndex(match.getCharShape());
                            if (idx != -1) {
                                ComparableShape adjustedShape = adjustedCharSign.getShapeList().get(idx);
                                PointF accordingPoint;
                                if (start) {
                                    accordingPoint = adjustedShape.getStart();
                                } else {
                                    accordingPoint = adjustedShape.getEnd();
                                }

                                endpointsToAdjust.add(new Endpoint(pointToCheck, accordingPoint, shape, adjustedShape, j == 0));
                            }
                        }
                    }
                }
            }
        }
        return endpointsToAdjust;
    }

    public float getTotalEndpointDiff() {
        if (totalEndpointDiff < 0) {
            totalEndpointDiff = 0;
            // Goes through getEndpointsToAdjust, so calling this first also builds the adjusted
            // sign and the endpoint list.
            List<Endpoint> endpointsToAdjust = getEndpointsToAdjust();
            for (int i = 0; i < endpointsToAdjust.size(); i++) {
                totalEndpointDiff += endpointsToAdjust.get(i).diffDistance;
            }
        }
        return totalEndpointDiff;
    }

    public float getSimilarityNote() {
        float overallValue = compareResult.getOverallValue();
        // Lower overall values give higher notes under NOTE_BORDERS.
        return getSimilarityNote(overallValue, NOTE_BORDERS);
    }

    public float getAvgDiffSimilarityNote() {
        int endpointsToAdjust = getEndpointsToAdjust().size();
        // With no endpoints the average is taken as 0, which lies below the first border and is
        // clamped to a note of 1.
        return getSimilarityNote(endpointsToAdjust == 0 ? 0 : getTotalEndpointDiff() / endpointsToAdjust, AVG_DIFF_NOTE_BORDERS);
    }

    /**
     * Finds the first border above value and returns 1 minus the band position divided by the band
     * count. With NOTE_BORDERS and 400: i = 3, so 1 - (2 + 100/200) / 3 ≈ 0.17. Values below the
     * first border exceed 1 and are clamped, and values at or above the last border give 0.
     */
    private float getSimilarityNote(float value, float[] borders) {
        int i = 1;
        while (i < borders.length) {
            if (value < borders[i]) {
                float f = 1f - (
                        ((i - 1)
                         + (
                             (value - borders[i - 1])
                             /
                             (borders[i] - borders[i - 1])
                         )) / (borders.length - 1)
                    );
                if (f > 1) {
                    f = 1;
                }
                return f;
            }
            i++;
        }
        return 0;
    }

    /**
     * Names one drawn shape and which of its ends (start when true) sits at an Endpoint.
     */
    public class ShapeEndPoint {
        public ComparableShape shape;
        public boolean start;

        public ShapeEndPoint(ComparableShape shape, boolean start) {
            this.shape = shape;
            this.start = start;
        }

        @Override
        public String toString() {
            return "ShapeEndPoint{" +
                    "shape=" + shape.toStringShort() +
                    ", start=" + start +
                    '}';
        }
    }

    /**
     * Pairs a drawn point with its target in the adjusted char sign and lists every drawn shape
     * end at that point; animatedToEnd records that the point has been snapped to its target.
     */
    public class Endpoint {
        public PointF adjustedCharEndpoint;
        public PointF point;
        public List<ShapeEndPoint> intersectedShapes;
        public ComparableShape adjustedCharShape;
        public float diffDistance;
        public boolean animatedToEnd = false;

        public Endpoint(PointF point, PointF adjustedCharEndpoint, ComparableShape intersectedShape, ComparableShape adjustedCharShape, boolean start) {
            this.adjustedCharEndpoint = adjustedCharEndpoint;
            this.point = point;
            this.intersectedShapes = new ArrayList<>(1);
            this.intersectedShapes.add(new ShapeEndPoint(intersectedShape, start));
            this.adjustedCharShape = adjustedCharShape;
            // Computed once here and not updated when shapes move during animation.
            this.diffDistance = PointUtils.calculateDistance(point, adjustedCharEndpoint);
        }

        @Override
        public String toString() {
            return "Endpoint{" +
                    "adjustedCharEndpoint=" + adjustedCharEndpoint +
                    ", point=" + point +
                    ", intersectedShapes=" + intersectedShapes +
                    ", diffDistance=" + diffDistance +
                    ", animatedToEnd=" + animatedToEnd +
                    '}';
        }
    }

    /**
     * Treats animatedValue as a distance along all endpoint moves laid end to end in list order.
     * With distances 10 and 20 and a value of 15, the first endpoint snaps to its target, and the
     * second moves 5 toward its own with progress 1 - 5/20 = 0.75.
     */
    public void animateToAdjust(float animatedValue, Sign correctedSign) {
        float diff = 0;
        float animatedProgress = 0;
        // The loop condition calls getEndpointsToAdjust, which fills the field read on the next
        // line.
        endpoints:for (int i = 0; i < getEndpointsToAdjust().size(); i++) {
            Endpoint e = endpointsToAdjust.get(i);
            PointF newEnd = null;
            // This branch needs diffDistance above 0, so the division below never divides by zero.
            if (!e.animatedToEnd && animatedValue > diff && animatedValue < diff + e.diffDistance) {
                Line line = ShapeUtils.cutOrExtendLine(new Line(e.point, e.adjustedCharEndpoint), animatedValue - diff);
                LOG.d("Animate endpoint (" + animatedValue + "/" + e.diffDistance + "/" + diff + ") " + line.toStringShort() + " to " + e.adjustedCharEndpoint + ", " + i);
                newEnd = line.getEnd();
                animatedProgress = 1 - ((animatedValue - diff) / e.diffDistance);
            } else if (!PointUtils.nullEqual(animatedValue) && animatedValue >= diff + e.diffDistance) {
                // Endpoints already snapped are only counted into diff on later calls.
                if (e.animatedToEnd) {
                    diff += e.diffDistance;
                    continue endpoints;
                } else {
                    newEnd = e.adjustedCharEndpoint;
                    e.animatedToEnd = true;
                    LOG.d("Setting end to adjusted (" + animatedValue + ") " + newEnd.toShortString());
                    animatedProgress = 0;
                }
            } // jinak newEnd je null

            if (newEnd != null) {
                // tady vim, na kterou usecku mam cilit
                // takze vim, kterou usecku mam upravit v correctedSign
                for (ShapeEndPoint s : e.intersectedShapes) {
                    // Each corrected shape whose source list contains the drawn shape gets its end
                    // moved to newEnd. The adjusted char shape is shifted to follow it, and the
                    // corrected shape is morphed toward that shifted shape by animatedProgress.
                    for (int k = 0; k < correctedSign.getShapeList().size(); k++) {
                        ComparableShape correctedShape = correctedSign.getShapeList().get(k);
                        if (correctedShape.getSource() == null) {
                            continue;
                        }
                        for (ComparableShape src : correctedShape.getSource()) {
                            if (src.equals(s.shape)) {
                                ComparableShape newCorrection = ShapeUtils.adjustToNewEndpoint(correctedShape, s.start, newEnd);
                                LOG.d("Adjusting " + correctedShape.toStringShort() + " to new end " + newEnd.toShortString() + ", start: " + s.start + ", result: " + newCorrection.toStringShort());
                                Shape movedAdjustedCharShape = e.adjustedCharShape.transform(s.start ?
                                        e.adjustedCharShape.getStart().minus(newCorrection.getEnd()) : e.adjustedCharShape.getStart().minus(newCorrection.getStart()), 1, true);
                                LOG.d("Moving adjusted char shape from " + e.adjustedCharShape.toStringShort() + " to " + movedAdjustedCharShape);
                                // Both casts need Multiline instances, otherwise a
                                // ClassCastException is thrown.
                                ComparableShape newCorrection1 = ShapeUtils.transformTo((Multiline) newCorrection, (Multiline) movedAdjustedCharShape, animatedProgress);
                                LOG.d("Transforming correction shape to the target " + movedAdjustedCharShape.toStringShort() + ": " + newCorrection1.toString() + ", animatedProgress: " + animatedProgress);
                                newCorrection1.setSource(correctedShape.getSource());
                                // Replacing at the same index keeps correctedSign's order and the
                                // loop index valid, and the copied source lets later calls find
                                // the shape again.
                                correctedSign.getShapeList().remove(k);
                                correctedSign.getShapeList().add(k, newCorrection1);
                            }
                        }
                    }
                }
            }

            if (animatedValue < diff) {
                // muzu already skoncit
                break endpoints;
            }
            // jinak pricti a pokracuj
            diff += e.diffDistance;
        }
    }

}
