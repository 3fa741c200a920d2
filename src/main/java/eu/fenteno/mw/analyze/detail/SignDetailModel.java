/*
 * Builds a suggested completion for a sign that is partly drawn, working from a
 * CompareDetailsResult that pairs the shapes drawn so far with the expected char shapes. The
 * constructor caches the match for the shape being drawn and the list of missing matches.
 * completeSign copies every drawn shape into a new CompletedSign and then tries each source of
 * suggestion in turn. First it tries to lengthen the current shape. Next it tries a missing shape
 * that shares an endpoint with a matched one, then a missing shape that crosses one, and last the
 * first missing shape as it is. extendExistingShape computes each suggested endpoint from
 * intersections with drawn shapes, then snaps it to the X or Y of a drawn endpoint and clamps it
 * to the accepted area. The helpers read the completedSign field, so they rely on completeSign
 * having set it first, and the lazily cached scalingCoefficient converts char lengths to drawing
 * lengths.
 */
package eu.fenteno.mw.analyze.detail;

import eu.fenteno.mw.analyze.CompareDetailsResult;
import eu.fenteno.mw.analyze.Conf;
import eu.fenteno.mw.analyze.ShapeCompare;
import eu.fenteno.mw.shapes.ComparableShape;
import eu.fenteno.mw.shapes.CompositeShape;
import eu.fenteno.mw.shapes.Line;
import eu.fenteno.mw.shapes.MetaSign;
import eu.fenteno.mw.shapes.Multiline;
import eu.fenteno.mw.shapes.PointF;
import eu.fenteno.mw.shapes.util.IntersectionCondition;
import eu.fenteno.mw.shapes.util.IntersectionUtils;
import eu.fenteno.mw.shapes.util.L;
import eu.fenteno.mw.shapes.util.LineIntersection;
import eu.fenteno.mw.shapes.util.PointUtils;
import eu.fenteno.mw.shapes.util.ShapeUtils;

import java.util.Iterator;
import java.util.List;

/**
 * Each instance serves one drawn shape. Each call to completeSign replaces completedSign with a
 * fresh object, so results from earlier calls are not reused.
 */
public class SignDetailModel {
    
    private static final L LOG = L.getLog(SignDetailModel.class.getSimpleName());
    
    private AcceptedDrawingArea acceptedDrawingArea;
    private CompletedSign completedSign;
    /**
     * A negative value means the ratio has not been computed yet. It is the ratio of char length
     * to drawn length, so dividing a char length by it gives a drawing length. For example, a char
     * shape of 200 drawn as 100 gives 2, so a char length of 50 becomes 25.
     */
    private float scalingCoefficient = -1f;
    /**
     * All thresholds are read from Conf once, when the instance is created. This one is the
     * largest distance allowed between a real intersection and the point where the char geometry
     * expects it.
     */
    private final float MAX_DST_INTERSECTION =
            Conf.getF("MAX_DST_EXP_REAL_INTERSECTION");
    private final float MIN_CURRENT_CONTINUATION =
            Conf.getF("MIN_CURRENT_CONTINUATION");
    private final float MAX_ADJUSTABLE_DISTANCE =
            Conf.getF("MAX_ADJUSTABLE_DISTANCE");
    private final float FIRST_MATCH_MAX_PERCENT =
            Conf.getF("FIRST_MATCH_MAX_PERCENT");
    private final float MAX_SAME_X_OR_Y_DRAWN_ENDPOINT =
            Conf.getF("MAX_SAME_X_OR_Y_DRAWN_ENDPOINT");
    private final float MIN_EXISTING_SHAPE_CONTINUATION =
            Conf.getF("MIN_EXISTING_SHAPE_CONTINUATION");
    
    /**
     * currentMatch may be null; completeSign then skips the step that lengthens the current shape
     * and only looks at missing shapes.
     */
    private CompareDetailsResult compareResult;
    private ComparableShape currentDrawShape;
    private ShapeCompare currentMatch;
    private List<ComparableShape> missingMatches;
    
    public SignDetailModel(CompareDetailsResult compareResult, ComparableShape currentDrawShape) {
        this.compareResult = compareResult;
        this.currentDrawShape = currentDrawShape;
        // The match is looked up once here, so later changes to compareResult do not change which
        // match counts as current.
        currentMatch = compareResult.findMatch(currentDrawShape);
        missingMatches = compareResult.getMissingMatchesList();
    }
    
    public CompletedSign completeSign() {
        // Every matched drawn shape is copied in first, so the helpers below can search
        // intersections against the whole drawn sign.
        completedSign = new CompletedSign(compareResult);
        for (ShapeCompare match : compareResult.getMatches()) {
            if (match.equals(currentMatch)) {
                // The current shape is passed as both the reference shape and the completed shape,
                // because no continuation exists for it yet.
                completedSign.addShape(match.getDrawingShape(),
                        CompletedSign.CompletionType.CURRENT,
                        match.getDrawingShape(), match.getDrawingShape());
            } else {
                completedSign.addShape(match.getDrawingShape());
            }
        }
        boolean completed = false;
        if (currentMatch != null) {
            float lastDSlen = currentDrawShape.getLength();
            // With only one match, getScalingCoefficient skips that match, so the ratio stays 1
            // and expectedLen equals the raw char length.
            float expectedLen = currentMatch.getCharShape().getLength() /
                    getScalingCoefficient();
            // For example, a char length of 120 with coefficient 1.5 gives expectedLen 80; with 50
            // drawn, diffLen is 30.
            float diffLen = expectedLen - lastDSlen;
            // Because && binds tighter than ||, there are two separate tests. With several
            // matches, the remaining length must exceed MIN_CURRENT_CONTINUATION. With exactly one
            // match, the drawn fraction must be below FIRST_MATCH_MAX_PERCENT.
            boolean everythingReadyForCurrentDraw =
                    (compareResult.getMatches().size() > 1 &&
                            diffLen > MIN_CURRENT_CONTINUATION) ||
                    compareResult.getMatches().size() == 1 &&
                            lastDSlen / expectedLen < FIRST_MATCH_MAX_PERCENT;
            if (everythingReadyForCurrentDraw) {
                if (LOG.isDbg()) {
                    System.out.println("lastDSlen=" + lastDSlen +
                            ", expectedlen=" + expectedLen);
                }
                // The straight line from the drawn start to the drawn end is extended past its end
                // first. If that yields nothing, the reverted line is extended past the drawn
                // start.
                Line currentExistingLine =
                        new Line(currentDrawShape.getStart(), currentDrawShape.getEnd());
                completed = extendCurrentShape(currentExistingLine, expectedLen, lastDSlen);
                if (!completed) {
                    completed = extendCurrentShape(currentExistingLine.revert(), expectedLen, lastDSlen);
                }
            }
        }
        if (!completed) {
            // Passing null makes the ratio come from the first match, even if that is the current
            // one, and the result is stored for the helpers called below.
            recalculateScalingCoefficient(null);
            int missingMatches = compareResult.getMissingMatches();
            // When nothing is missing, completion counts as done even if
            // checkIntersectionsAndExtend adds no suggestion.
            if (missingMatches == 0) {
                checkIntersectionsAndExtend();
                completed = true;
            } else {
                ComparableShape shape = null;
                // The search narrows in steps. It tries the far end of the current match in
                // drawing direction, then both ends of every match, then intersections with every
                // match. The first shape found wins.
                if (currentMatch != null) {
                    shape = findNextUsingExistingEndPoints(currentMatch, true);
                }
                if (shape == null) {
                    for (ShapeCompare compare : compareResult.getMatches()) {
                        shape = findNextUsingExistingEndPoints(compare, false);
                        if (shape != null) {
                            break;
                        }
                    }
                    if (shape == null) {
                        for (ShapeCompare compare : compareResult.getMatches()) {
                            shape = findNextUsingIntersections(compare);
                            if (shape != null) {
                                break;
                            }
                        }
                    }
                }
                if (shape != null) {
                    // A suggestion has no reference drawn shape, so null is passed and the shape
                    // also serves as its own completed form.
                    completedSign.addShape(shape,
                            CompletedSign.CompletionType.SUGGESTION, null, shape);
                    completed = true;
                }
            }
        }
        if (! completed) {
            // This last fallback adds the char shape unmoved and unscaled, in char coordinates, as
            // the hint.
            ComparableShape nextCharShape = findNextMissingMatch();
            if (nextCharShape != null) {
                completedSign.addShape(nextCharShape,
                        CompletedSign.CompletionType.SUGGESTION,
                        null, nextCharShape);
            }
        }
        return completedSign;
    }
    
    /**
     * Returns false, adding nothing, when the computed continuation is too short, which lets
     * completeSign retry in the opposite direction. For example, with 2 matches, lastDSlen 40, a
     * continuation of 5 and a minimum of 10, it returns false.
     */
    private boolean extendCurrentShape(final Line currentExistingLine, float expectedLen, float lastDSlen) {
        boolean extended = false;
        PointF newEndpoint = extendExistingShape(currentExistingLine, completedSign, expectedLen,
                currentMatch.getCharShape());
        ComparableShape continuation;
        ComparableShape completedShape;
        // The continuation grows from whichever drawn endpoint lies nearer the new point. The
        // completed shape is the straight line from the other endpoint to that point.
        if (PointUtils.calculateSqrDistance(newEndpoint, currentDrawShape.getEnd()) <
                PointUtils.calculateSqrDistance(newEndpoint, currentDrawShape.getStart())) {
            continuation = new Multiline(new Line(currentDrawShape.getEnd(), newEndpoint));
            completedShape = new Multiline(new Line(currentDrawShape.getStart(), newEndpoint));
        } else {
            continuation = new Multiline(new Line(currentDrawShape.getStart(), newEndpoint));
            completedShape = new Multiline(new Line(currentDrawShape.getEnd(), newEndpoint));
        }
        // This repeats the entry test of completeSign, but with the length actually reached,
        // because intersection, snapping or clamping may have moved the endpoint away from
        // expectedLen.
        float realLength = lastDSlen + continuation.getLength();
        if ((compareResult.getMatches().size() > 1 &&
                (realLength - lastDSlen) > MIN_CURRENT_CONTINUATION) ||
                compareResult.getMatches().size() == 1 &&
                        (lastDSlen / realLength) < FIRST_MATCH_MAX_PERCENT) {
            if (LOG.isDbg()) {
                System.out.println("Adding current suggestion: " +
                        continuation.toStringShort());
            }
            completedSign.addShape(continuation,
                    CompletedSign.CompletionType.CURRENT_SUGGESTION,
                    currentDrawShape, completedShape);
            extended = true;
        } else if (LOG.isDbg()) {
            System.out.println("Recheck false, lastDSlen=" + lastDSlen +
                    ", reallength=" + realLength);
        }
        return extended;
    }
    
    /**
     * For each match, the drawn line is tested as a whole (expectedLen -1), with no expected-point
     * fallback. The end direction is tried before the start direction. The loop stops after the
     * first suggestion, so at most one is added.
     */
    private void checkIntersectionsAndExtend() {
        for (ShapeCompare compare : compareResult.getMatches()) {
            ComparableShape charShape = compare.getCharShape();
            ComparableShape drawnShape = compare.getDrawingShape();
            Line drawnLine = new Line(drawnShape.getStart(), drawnShape.getEnd());
            // IntersectionCondition.All is passed where the overload below uses Segments for the
            // existing shapes.
            PointF newEnd = extendExistingShape(drawnLine, completedSign,
                    -1f, charShape, IntersectionCondition.All, false, true);
            float endDistance = PointUtils.calculateDistance(newEnd, drawnShape.getEnd());
            // The new end must move more than MIN_EXISTING_SHAPE_CONTINUATION and must lie outside
            // the drawn segment; otherwise it would only retrace the line.
            if (endDistance > MIN_EXISTING_SHAPE_CONTINUATION &&
                    !PointUtils.isOnSegment(drawnLine, newEnd)) {
                completedSign.addShape(new Multiline(new Line(drawnShape.getEnd(), newEnd)),
                        CompletedSign.CompletionType.SUGGESTION,
                        drawnShape, new Multiline(new Line(drawnShape.getStart(), newEnd)));
                break;
            }
            Line reverseDrawnLine = new Line(drawnShape.getEnd(), drawnShape.getStart());
            PointF newEnd2 = extendExistingShape(reverseDrawnLine, completedSign,
                    -1f, charShape, IntersectionCondition.All, false, false);
            float startDistance = PointUtils.calculateDistance(newEnd2, drawnShape.getStart());
            if (startDistance > MIN_EXISTING_SHAPE_CONTINUATION &&
                    !PointUtils.isOnSegment(reverseDrawnLine, newEnd2)) {
                completedSign.addShape(new Multiline(new Line(drawnShape.getStart(), newEnd2)),
                        CompletedSign.CompletionType.SUGGESTION,
                        drawnShape, new Multiline(new Line(drawnShape.getEnd(), newEnd2)));
                break;
            }
        }
    }
    
    /**
     * On the first call, the ratio is computed while skipping the current drawn shape's match, so
     * it reflects the other shapes; later calls return the cached value until
     * recalculateScalingCoefficient runs again.
     */
    public float getScalingCoefficient() {
        if (scalingCoefficient < 0) {
            ShapeCompare currentMatch = compareResult.findMatch(currentDrawShape);
            return recalculateScalingCoefficient(currentMatch);
        }
        return scalingCoefficient;
    }
    
    /**
     * Starts from 1 and takes the ratio of only the first match that differs from currentMatch, or
     * of the first match when currentMatch is null. If no match qualifies, 1 is kept. For example,
     * a char length of 300 drawn as 150 gives 2.
     */
    public float recalculateScalingCoefficient(ShapeCompare currentMatch) {
        scalingCoefficient = 1;
        for (ShapeCompare match : compareResult.getMatches()) {
            if (currentMatch == null || ! match.equals(currentMatch)) {
                float charLength = match.getCharShape().getLength();
                float drawLength = match.getDrawingShape().getLength();
                scalingCoefficient = charLength / drawLength;
                break;
            }
        }
        return scalingCoefficient;
    }

    public ShapeCompare getCurrentMatch() {
        return currentMatch;
    }

    /**
     * @param lastPointCurrentShape - drawing point for current editing shape
     * @return missing shape starting at lastPointCurrentShape (reverted if it ends there),
     *         or null if none found
     */
    protected ComparableShape findNextMissingShapeToDraw(PointF lastPointCurrentShape) {
        ComparableShape nextCharShape = null;
        // Shapes are checked in list order, and each shape's start is tested before its end, so
        // the first hit decides the result.
        for (ComparableShape shape : missingMatches) {
            if (PointUtils.floatsEqual(shape.getStart(), lastPointCurrentShape)) {
                if (LOG.isDbg()) {
                    System.out.println("Find a missing match starts from last drawing point: " +
                            shape.toStringShort());
                }
                nextCharShape = shape;
                break;
            }
            if (PointUtils.floatsEqual(shape.getEnd(), lastPointCurrentShape)) {
                if (LOG.isDbg()) {
                    System.out.println("Find a missing match ends in last drawing point: " +
                            shape.toStringShort());
                }
                // Reverting makes the returned shape start at the given point, so callers can
                // always anchor a shape at its start.
                nextCharShape = (ComparableShape) shape.revert();
                break;
            }
        }
        if (nextCharShape == null && LOG.isDbg()) {
            System.out.println("No missing hints with start or end point found");
        }
        return nextCharShape;
    }

    protected ComparableShape findNextMissingMatch() {
        ComparableShape nextCharShape = null;
        // Only the first entry of the list is offered; no distance or direction is taken into
        // account.
        if (! missingMatches.isEmpty()) {
            nextCharShape = missingMatches.get(0);
            if (LOG.isDbg()) {
                System.out.println("Give a next missing match as hint: " +
                        nextCharShape.toStringShort());
            }
        } else {
            if (LOG.isDbg()) {
                System.out.println("No missing matches");
            }
        }
        return nextCharShape;
    }

    /**
     * This must be set before completeSign for clamping to apply. A null area makes isAccepted
     * pass every point.
     */
    public void setAcceptedDrawingArea(AcceptedDrawingArea acceptedDrawingArea) {
        this.acceptedDrawingArea = acceptedDrawingArea;
        if (LOG.isDbg()) {
            System.out.println("Setting accepted drawing area: " + acceptedDrawingArea);
        }
    }

    private boolean isAccepted(PointF point) {
        return acceptedDrawingArea == null || acceptedDrawingArea.isAccepted(point);
    }
    
    /**
     * The defaults use segment-only intersections with drawn shapes, allow the expected-point
     * fallback and mark the direction as the same.
     */
    private PointF extendExistingShape(final Line currentExistingLine,
                                       CompletedSign completedSign, float expectedLen,
                                       ComparableShape charShape) {
        return extendExistingShape(currentExistingLine, completedSign,
                expectedLen, charShape, IntersectionCondition.Segments, true, true);
    }
    
    /**
     * Returns the endpoint for a line that continues currentExistingLine and is never null. In
     * order, it tries a real or expected intersection with drawn shapes, a snapped end of the
     * continuation, and finally the existing end. A positive expectedLen makes the continuation
     * run from the existing end to the line stretched to that length. Otherwise the whole existing
     * line is searched.
     */
    private PointF extendExistingShape(final Line currentExistingLine,
                                       CompletedSign completedSign, float expectedLen,
                                       ComparableShape charShape, IntersectionCondition existingShapeCondition,
                                       boolean calculateExpectedIntersections, boolean sameDirection) {
        Line continuation;
        if (expectedLen > 0) {
            Line extendedLine = ShapeUtils.cutOrExtendLine(currentExistingLine, expectedLen);
            continuation = new Line(currentExistingLine.getEnd(), extendedLine.getEnd());
        } else {
            continuation = currentExistingLine;
        }
        PointF bestIntersection = null;
        float relativeDistance = 0;
        List<MetaSign.ShapeIntersection> intersections =
                completedSign.getAllDrawnShapesWithIntersections(charShape);
        if (LOG.isDbg()) {
            System.out.println("Found " + intersections.size() + " intersections with " + charShape);
        }
        if (! intersections.isEmpty()) {
            // Each intersection the char shape has with a drawn shape gives a candidate. The drawn
            // shape is ordered from its highest to its lowest end, so relative distances along it
            // line up with the char geometry.
            for (MetaSign.ShapeIntersection intersect : intersections) {
                List<LineIntersection> lineIntersections = intersect.getLineIntersection();
                Multiline intersectedShapeAsLine = intersect.getIntersectedShape().getAsLine();
                CompositeShape<Line> line = LineIntersection.adjustFromHighestToLowestEnd(intersectedShapeAsLine);
                for (LineIntersection intersection : lineIntersections) {
                    // The expected point lies the given fraction along the intersected drawn
                    // shape. The real point is where the continuation, taken forward, crosses the
                    // first segment of that shape.
                    PointF expectedIntersection = ShapeUtils.cutOrExtendLine(line,
                            line.getLength() * intersection.getRelativeDistanceToHighestEndIntersected()).getEnd();
                    PointF realIntersection = IntersectionUtils.findIntersection(continuation,
                            intersectedShapeAsLine.getShape(0),
                            IntersectionCondition.Forwarding, existingShapeCondition);
                    if (LOG.isDbg()) {
                        LOG.d("Checking " + intersection + ", expectedIntersection=" +
                                expectedIntersection + ", realIntersection=" + realIntersection);
                    }
                    if (realIntersection != null && isAccepted(realIntersection)) {
                        float realDistance = PointUtils.calculateDistance(realIntersection, expectedIntersection);
                        // A real crossing counts only if it lies within MAX_DST_INTERSECTION of
                        // where the char geometry expects it.
                        if (realDistance < MAX_DST_INTERSECTION) {
                            PointUtils.calculateDistance(realIntersection, currentExistingLine.getEnd());
                            float relativeDistance2;
                            // relativeDistance2 is the intersection's position along the char
                            // shape, measured in the continuation's direction.
                            if (LineIntersection.isFromHighestToLowestEnd(continuation)) {
                                relativeDistance2 = intersection.getRelativeDistanceToHighestEnd();
                            } else {
                                relativeDistance2 = 1 - intersection.getRelativeDistanceToHighestEnd();
                            }
                            // The candidate farthest along wins, and ties go to the later one
                            // because of ge. A point on the existing start is skipped, since it
                            // would give no growth.
                            if (PointUtils.ge(relativeDistance2, relativeDistance) &&
                                    !PointUtils.floatsEqual(realIntersection, currentExistingLine.getStart())) {
                                bestIntersection = realIntersection;
                                relativeDistance = relativeDistance2;
                            }
                        }
                    } else if (calculateExpectedIntersections && isAccepted(expectedIntersection)) {
                        // This fallback runs only when there is no real crossing or it lies
                        // outside the area. The expected point is used only if it lies ahead of
                        // the existing line's end.
                        if (ShapeUtils.isSameDirection(currentExistingLine,
                                new Line(currentExistingLine.getEnd(), expectedIntersection))) {
                            float relativeDistance2;
                            if (LineIntersection.isFromHighestToLowestEnd(continuation)) {
                                relativeDistance2 = intersection.getRelativeDistanceToHighestEnd();
                            } else {
                                relativeDistance2 = 1 - intersection.getRelativeDistanceToHighestEnd();
                            }
                            if (PointUtils.ge(relativeDistance2, relativeDistance) &&
                                    !PointUtils.floatsEqual(expectedIntersection, currentExistingLine.getStart())) {
                                bestIntersection = expectedIntersection;
                                relativeDistance = relativeDistance2;
                            }
                        } else if (LOG.isDbg()){
                            LOG.d(" direction for expected intersection.");
                        }
                    }
                }
            }
        }
        if (bestIntersection != null) {
            if (LOG.isDbg()) {
                System.out.println("Best intersection " + bestIntersection);
            }
            // When the fraction r is strictly between 0 and 1, the line from the existing start to
            // the intersection is scaled by 1/r to reach the full shape end. For example, length
            // 30 with r 0.6 becomes 50. At 0 or 1, the intersection itself is returned.
            if (! PointUtils.floatsEqual(relativeDistance, 1)
                    && ! PointUtils.nullEqual(relativeDistance)) {
                Line continuationToIntersection = new Line(currentExistingLine.getStart(), bestIntersection);
                float len = continuationToIntersection.getLength() / relativeDistance;
                Line adjustedContinuation = ShapeUtils.cutOrExtendLine(continuationToIntersection, len);
                bestIntersection = adjustedContinuation.getEnd();
                // A scaled end that falls back inside the existing segment would add nothing, so
                // it is dropped and the plain continuation is used below.
                if (PointUtils.isOnSegment(currentExistingLine, bestIntersection)) {
                    if (LOG.isDbg()) {
                        System.out.println("Best intersection is on existing line: " + 
                                currentExistingLine.toStringShort() + ", " + bestIntersection.toShortString());
                    }
                    bestIntersection = null;
                } else {
                    bestIntersection = adjustToSameDrawnXorY(charShape, adjustedContinuation, sameDirection);
                    if (acceptedDrawingArea != null && ! acceptedDrawingArea.isAccepted(bestIntersection)) {
                        // This can return null, which the check below turns into the existing line
                        // end.
                        bestIntersection = acceptedDrawingArea.adjustEndToBeAccepted(adjustedContinuation);
                        if (LOG.isDbg()) {
                            LOG.d("Adjust to drawing area bounds: " + bestIntersection);
                        }
                    }
                }
            }
        }
        if (bestIntersection == null) {
            // Reached when no intersection qualified or the scaled one was dropped.
            bestIntersection = adjustToSameDrawnXorY(charShape, continuation, sameDirection);
            if (acceptedDrawingArea != null && ! acceptedDrawingArea.isAccepted(bestIntersection)) {
                bestIntersection = acceptedDrawingArea.adjustEndToBeAccepted(continuation);
                if (LOG.isDbg()) {
                    LOG.d("Adjust to drawing area bounds(" + acceptedDrawingArea + "): " + bestIntersection);
                }
            }
        }
        if (bestIntersection == null) { // means best intersection is existing line end
            bestIntersection = currentExistingLine.getEnd();
        }
        if (LOG.isDbg()) {
            System.out.println("Returning best intersection " + bestIntersection);
        }
        return bestIntersection;
    }
    
    /**
     * Y is tried first: if completedSign reports a drawn endpoint Y within
     * MAX_SAME_X_OR_Y_DRAWN_ENDPOINT, the continuation is cut or extended along its own direction
     * to that Y. X is tried only when Y gives nothing; otherwise the end is returned unchanged.
     */
    private PointF adjustToSameDrawnXorY(ComparableShape charShape, Line continuation, boolean sameDirection) {
        PointF result = continuation.getEnd();
        if (LOG.isDbg()) {
            System.out.println("Trying to adjust X and Y: " + result.toShortString() +
                    ", " + continuation.toStringShort());
        }
        Float newY = completedSign.adjustEndpointUsingDrawnShapeWithSameY(
                charShape, continuation, MAX_SAME_X_OR_Y_DRAWN_ENDPOINT, sameDirection);
        if (newY != null) {//adjust also y
            result = ShapeUtils.cutOrExtendLineToY(continuation, newY).getEnd();
            if (LOG.isDbg()) {
                System.out.println("Y adjusted to the same: " + result);
            }
        } else {
            Float newX = completedSign.adjustEndpointUsingDrawnShapeWithSameX(
                    charShape, continuation, MAX_SAME_X_OR_Y_DRAWN_ENDPOINT, sameDirection);
            if (newX != null) {//adjust also x
                result = ShapeUtils.cutOrExtendLineToX(continuation, newX).getEnd();
                if (LOG.isDbg()) {
                    System.out.println("X adjusted to the same: " + result);
                }
            }
        }
        return result;
    }
    
    /**
     * Maps a match's char endpoints to its drawn endpoints. If the char and drawn shapes run the
     * same way, index 0 is the char end paired with the drawn end. Otherwise it is the char start,
     * still paired with the drawn end. Index 1, used only when onlyDrawingDirection is false, is
     * the opposite pair.
     */
    private ComparableShape findNextUsingExistingEndPoints(final ShapeCompare compare, final boolean onlyDrawingDirection) {
        PointF[] endPoints = new PointF[onlyDrawingDirection ? 1 : 2];
        boolean sameDirection = ShapeUtils.isSameDirection(compare.getCharShape(), compare.getDrawingShape());
        if (sameDirection) {
            endPoints[0] = compare.getCharShape().getEnd();
            if (! onlyDrawingDirection) {
                endPoints[1] = compare.getCharShape().getStart();
            }
        } else {
            endPoints[0] = compare.getCharShape().getStart();
            if (! onlyDrawingDirection) {
                endPoints[1] = compare.getCharShape().getEnd();
            }
        }
        for (int i = 0; i < endPoints.length; i++) {
            ComparableShape nextCharShape = findNextMissingShapeToDraw(endPoints[i]);
            if (nextCharShape != null) {
                if (LOG.isDbg()) {
                    System.out.println("Give a common point missing match as hint: " +
                            nextCharShape.toStringShort());
                }
                PointF drawingEndpoint;
                if (i == 0) {
                    drawingEndpoint = compare.getDrawingShape().getEnd();
                } else {
                    drawingEndpoint = compare.getDrawingShape().getStart();
                }
                // The missing shape is shifted by the offset between its start and the drawing
                // endpoint at scale 1. Its end then serves as a first guess that
                // extendExistingShape re-cuts to the scaled char length.
                ComparableShape nextShape = (ComparableShape) nextCharShape.transform(
                        nextCharShape.getStart().minus(drawingEndpoint), 1, true);
                PointF nextShapeEnd = nextShape.getEnd();
                Line currentExistingLine = new Line(drawingEndpoint, nextShapeEnd);
                // If the guessed end lies outside the area and cannot be clamped, the next
                // endpoint is tried instead of failing outright.
                if (acceptedDrawingArea != null && ! acceptedDrawingArea.isAccepted(nextShapeEnd)) {
                    nextShapeEnd = acceptedDrawingArea.adjustEndToBeAccepted(currentExistingLine);
                    if (nextShapeEnd == null) {
                        LOG.d("Next shape end cant be adjusted: " + currentExistingLine);
                        continue;
                    } else {
                        currentExistingLine.setEnd(nextShapeEnd);
                    }
                }
                PointF newEndpoint = extendExistingShape(currentExistingLine, completedSign,
                        nextCharShape.getLength() / getScalingCoefficient(), nextCharShape);
                // The first missing shape that fits returns at once, so the drawn end is preferred
                // over the drawn start.
                return new Multiline(new Line(drawingEndpoint, newEndpoint));
            }
        }
        return null;
    }
    
    /**
     * Suggests a missing char shape that crosses this match's char shape. The shape is placed so
     * that its crossing lands on the matching point of the drawn shape, and it is sized to drawing
     * scale. The first candidate whose start is accepted is returned; null means none is.
     */
    private ComparableShape findNextUsingIntersections(final ShapeCompare compare) {
        ComparableShape result;
        List<MetaSign.ShapeIntersection> intersections =
                completedSign.getAllNotDrawnShapesWithIntersections(compare.getCharShape());
        if (! intersections.isEmpty()) {
            for (MetaSign.ShapeIntersection intersect : intersections) {
                ComparableShape matchedDrawingShape = compare.getDrawingShape();
                Multiline matchedDrawingShapeAsLine = matchedDrawingShape.getAsLine();
                CompositeShape<Line> adjustedMatchedDrawingShape =
                        LineIntersection.adjustFromHighestToLowestEnd(matchedDrawingShapeAsLine);
                List<LineIntersection> lineIntersections = intersect.getLineIntersection();
                ComparableShape intersectedShape = intersect.getIntersectedShape();
                Multiline intersectedShapeAsLine = intersectedShape.getAsLine();
                CompositeShape<Line> line =
                        LineIntersection.adjustFromHighestToLowestEnd(intersectedShapeAsLine);
                for (LineIntersection intersection : lineIntersections) {
                    // The drawn shape, ordered highest to lowest like the char geometry, is cut at
                    // the same fraction as the crossing. This gives where the crossing falls on
                    // the drawing.
                    PointF drawingShapeIntersection = ShapeUtils.cutOrExtendLine(adjustedMatchedDrawingShape,
                            adjustedMatchedDrawingShape.getLength() *
                                    intersection.getRelativeDistanceToHighestEnd()).getEnd();
                    // The two lengths split the intersected char shape at the crossing and scale
                    // each part down. For example, length 100, fraction 0.3 and coefficient 2 give
                    // 15 toward the start and 35 toward the end.
                    float linelen1 = line.getLength() * intersection.getRelativeDistanceToHighestEndIntersected() /
                            getScalingCoefficient();
                    boolean linelen1Empty = PointUtils.nullEqual(linelen1);
                    PointF firstLinePoint;
                    if (linelen1Empty) {
                        firstLinePoint = intersection.intersectionPoint;
                    } else {
                        firstLinePoint = ShapeUtils.cutOrExtendLine(
                                new Line(intersection.intersectionPoint, line.getStart()), linelen1).getEnd();
                    }
                    float linelen2 = line.getLength() * (1 - intersection.getRelativeDistanceToHighestEndIntersected())
                            / getScalingCoefficient();
                    boolean linelen2Empty = PointUtils.nullEqual(linelen2);
                    PointF secondLinePoint;
                    if (linelen2Empty) {
                        secondLinePoint = intersection.intersectionPoint;
                    } else {
                        secondLinePoint = ShapeUtils.cutOrExtendLine(new Line(
                                intersection.intersectionPoint, line.getEnd()), linelen2).getEnd();
                    }
                    Line charlineToIntersection;
                    // When the end part is zero, the line is reversed so it starts at the crossing
                    // point and runs toward the start side.
                    if (linelen2Empty) {
                        charlineToIntersection = new Line(secondLinePoint, firstLinePoint);
                    } else {
                        charlineToIntersection = new Line(firstLinePoint, secondLinePoint);
                    }
                    // Move charshape in the same position as drawn
                    Line movedCharLineToIntersection = charlineToIntersection.transform(
                            intersection.intersectionPoint.minus(drawingShapeIntersection), 1, true);
                    PointF newStartpoint = movedCharLineToIntersection.getStart();
                    // A start outside the area is moved to the area bound only if that moves it at
                    // most MAX_ADJUSTABLE_DISTANCE; otherwise the candidate is skipped below.
                    if (! isAccepted(newStartpoint) && acceptedDrawingArea != null) {
                        PointF pointAtBound = acceptedDrawingArea
                                .adjustEndToBeAccepted(movedCharLineToIntersection.revert());
                        if (pointAtBound != null && PointUtils.calculateDistance(pointAtBound, newStartpoint) <= MAX_ADJUSTABLE_DISTANCE) {
                            newStartpoint = pointAtBound;
                        }
                    }
                    if (isAccepted(newStartpoint)) {
                        // The whole placed line is searched (expectedLen -1) against intersections
                        // of the missing shape itself.
                        PointF newEndpoint = extendExistingShape(movedCharLineToIntersection, completedSign,
                                -1f, intersectedShape);
                        Line continuationLine = new Line(newStartpoint, newEndpoint);
                        PointF newEnd = continuationLine.getEnd();
                        PointF newStart = continuationLine.getStart();
                        // Snapping depends on which parts exist. The end alone is snapped when
                        // only the start part exists. Both ends are snapped when the end part
                        // exists; the start is snapped through the reverted line with
                        // sameDirection false. Nothing is snapped when both parts are zero.
                        if (! linelen1Empty) {
                            if (linelen2Empty) {
                                // Adjust end only
                                newEnd = adjustToSameDrawnXorY(intersectedShape, continuationLine, true);
                            } else {
                                newStart = adjustToSameDrawnXorY(intersectedShape, continuationLine.revert(), false);
                            }
                        }
                        if (! linelen2Empty) {
                            newEnd = adjustToSameDrawnXorY(intersectedShape, continuationLine, true);
                            newStart = adjustToSameDrawnXorY(intersectedShape, continuationLine.revert(), false);
                        }
                        // The result ignores the start chosen by extendExistingShape only where
                        // snapping replaced it; otherwise it runs from the possibly clamped start
                        // to the extended end.
                        Line resultLine = new Line(newStart, newEnd);
                        result = new Multiline(resultLine);
                        return result;
                    }
                }   
            }
        }
        return null;
    }
    
}
