/*
 * Matches a freehand drawing against reference signs and ranks them by how closely their shapes
 * line up. prepareDrawing first normalises the drawing: it trims zero-length pieces, shifts and
 * zooms onto the 1×2 canvas, joins, optionally replaces pieces with arcs, then desegments.
 * compareShapes scores every drawing shape against every char shape by angle or arc geometry.
 * fillAllCombinations turns those scores into conflict-free pairings, and checkIntersections adds
 * a penalty for misplaced crossing points. A DrawingContext carries the drawing's precomputed
 * intersections and must be filled by calculateDrawingContext before compareShapes(ctx, ...) reads
 * it. SmartAnalyzer drives a whole run, retrying with arc, joined-line and interpolated variants
 * until the best pooled result is accepted, and keeps the three best.
 */
package eu.fenteno.mw.analyze;

import eu.fenteno.mw.shapes.Arc;
import eu.fenteno.mw.shapes.ComparableShape;
import eu.fenteno.mw.shapes.CompositeShape;
import eu.fenteno.mw.shapes.Line;
import eu.fenteno.mw.shapes.Multiline;
import eu.fenteno.mw.shapes.PointF;
import eu.fenteno.mw.shapes.RectF;
import eu.fenteno.mw.shapes.Sign;
import eu.fenteno.mw.shapes.repo.SignRepo;
import eu.fenteno.mw.shapes.util.IntersectionUtils;
import eu.fenteno.mw.shapes.util.L;
import eu.fenteno.mw.shapes.util.LineIntersection;
import eu.fenteno.mw.shapes.util.PeMo;
import eu.fenteno.mw.shapes.util.PointUtils;
import eu.fenteno.mw.shapes.util.ShapeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ShapeAnalyzer {

    /**
     * The canvas is 1 wide and 2 high; calculateZoom scales drawings to it.
     */
    public static final float CANVAS_HEIGHT = 2f;

    public static final float CANVAS_WIDTH = 1f;

    /**
     * Read from Conf once per analyzer instance. acceptedResult requires overall values below it,
     * and compareShapes drops any combination whose average score exceeds four times it.
     */
    public final float OVERALL_LIMIT = Conf.getF("OVERALL_COMPARE_LIMIT");

    public static final RectF CANVAS_BOUNDS = new RectF(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);

    private static final L LOG = L.getLog(ShapeAnalyzer.class.getName());

    /**
     * Penalty for an intersection without a counterpart. checkIntersections adds half of it per
     * unexplained drawing intersection, and calculateAvgDistance adds it whole for each char
     * intersection beyond the drawing's count.
     */
    private final float INTERSECTION_MISSING_DISTANCE = Conf.getF("INTERSECTION_MISSING_DISTANCE");

    /**
     * Scale applied to the relative position difference of two intersection points in
     * calculateAvgDistance.
     */
    private final float INTERSECTION_MAX_DISTANCE = Conf.getF("INTERSECTION_MAX_DISTANCE");

    // placeholder char shape standing for a drawing shape without a counterpart
    private static final Multiline MISSING_MATCH = new Multiline();

    /**
     * Used by prepareDrawing only when arcDesegment is true.
     */
    private ArcApproximation arcApproximation = new ArcApproximation();

    /**
     * Dissimilarity of two shapes, lower meaning closer. Two multilines are compared by angle, two
     * arcs go to compareArcs, and any other pairing, such as an arc against a multiline, scores
     * exactly 50.
     */
    public float compareLinesBothDirections(ComparableShape l1, ComparableShape l2) {
        float min = Float.MAX_VALUE;
        if (!(l1 instanceof Multiline) || !(l2 instanceof Multiline)) {
            if ((l1 instanceof Arc) && (l2 instanceof Arc)) {
                min = compareArcs((Arc)l1,(Arc)l2);
            } else {
                Arc arc = (l1 instanceof Arc ? ((Arc)l1) : ((Arc)l2));
                min = 50f;
            }
        } else {
            float firstWay = compareLines(((Multiline) l1), ((Multiline) l2));
            // The second score uses l1 reversed, so a stroke drawn the other way round can still
            // get the lower value; the smaller of the two is returned.
            float secondWay = compareLines(((Multiline) l1).revert(), ((Multiline) l2));
            min = Math.min(firstWay, secondWay);
        }
        return min;
    }

    /**
     * Arc dissimilarity from the sweep and start angles after normalizeSweepAngle. For example,
     * sweeps 90 and 130 with starts -30 and 320 give 40/8 + 10/5 = 7.
     */
    protected float compareArcs(Arc _a1, Arc _a2) {

        float compare;

        Arc a1 = _a1.normalizeSweepAngle();
        Arc a2 = _a2.normalizeSweepAngle();

        // Start angles only enter the score when both normalised sweeps are below 315 degrees;
        // otherwise only the sweep difference counts, divided by 5.
        if (a2.sweepAngle < 315 && a1.sweepAngle < 315) {
            float s1 = a1.startAngle;
            // A negative start is moved into 0..360, so -30 becomes 330 and differs from 320 by 10
            // rather than 350.
            if (s1 < 0) {
                s1 += 360;
            }
            float s2 = a2.startAngle;
            if (s2 < 0) {
                s2 += 360;
            }

            // Java's % keeps the sign of the dividend and the abs is applied afterwards, so a
            // sweep difference of -40 counts as 40/8 = 5.
            compare = Math.abs(((a1.sweepAngle - a2.sweepAngle) % 360) / 8);
            compare += Math.abs(((s1 - s2) % 360) / 5);
        } else {
            compare = Math.abs(((a1.sweepAngle - a2.sweepAngle) % 360) / 5);
        }

        if (LOG.isDbg()) {
            System.out.println("Compare 2 arcs: " + compare + ", " + _a1 + " - " + _a2);
        }

        return compare;
    }

    /**
     * Angle score between two line composites, based on their average angles, in which opposite
     * directions count as equal. The smaller of the direct difference and the difference to the
     * reversed angle2 is taken modulo 180. For example, angles 10 and 190 give diff1 180 and diff2
     * 0, so the result is 0.
     */
    public float compareLines(CompositeShape<Line> l1, CompositeShape<Line> l2) {
        float angle1 = ShapeUtils.calculateAvgAngle(l1);
        float angle2 = ShapeUtils.calculateAvgAngle(l2);
        // angle21 is angle2 turned by 180 degrees and lifted by 360 when it falls below zero, so
        // 90 becomes 270 and 190 becomes 10.
        float angle21 = angle2 - 180;
        if (angle21 < 0) angle21 += 360;

        float diff1 = Math.abs(angle1 - angle2);
        float diff2 = Math.abs(angle1 - angle21);
        float compareResult = Math.min(diff1, diff2) % 180;

        if (LOG.isDbg()) {
            System.out.println("compareLines: " + compareResult + ", (" + angle1 + "," + angle2 + "," + angle21 + ") " + l1.toStringShort() + ", " + l2.toStringShort());
        }


        return compareResult;
    }

    /**
     * Tests whether two multilines agree in both angle and position. The test fails as soon as the
     * angle score exceeds maxDiffAngle; otherwise it passes when the average of the two endpoint
     * distances is below maxDiffLocation. Any pair that includes a non-multiline is rejected. For
     * example, distances 0.1 and 0.3 average 0.2, which passes for a maxDiffLocation of 0.25.
     */
    public boolean compareSegments(ComparableShape s1, ComparableShape s2, int maxDiffAngle, float maxDiffLocation) {

        if ((s1 instanceof Multiline)&&(s2 instanceof Multiline)) {
            float compare = compareLines(((Multiline) s1), ((Multiline) s2));
            if (compare > maxDiffAngle) {
                return false;
            }
            float d;
            // Endpoints are paired by stroke direction: start with start and end with end for the
            // same direction, crossed otherwise.
            if (ShapeUtils.isSameDirection(s1, s2)) {
                d = PointUtils.calculateDistance(s1.getStart(), s2.getStart()) + PointUtils.calculateDistance(s1.getEnd(), s2.getEnd());
            }
            else {
                d = PointUtils.calculateDistance(s1.getEnd(), s2.getStart()) + PointUtils.calculateDistance(s1.getStart(), s2.getEnd());
            }

            if (d/2 < maxDiffLocation) {
                return true;
            }
        }

        return false;
    }

    /**
     * Wraps each line in a one-element composite so that its single angle is compared.
     */
    public float compareLines(Line l1, Line l2) {
        return compareLines(new CompositeShape<Line>(new Line[]{l1}), new CompositeShape<Line>(new Line[]{l2}));
    }

    /**
     * Convenience entry: it builds a context with both flags true and computes the drawing's
     * intersections before scoring.
     */
    public CompareDetailsResult compareShapes(Sign drawing, Sign originalChar) {

        DrawingContext ctx = new DrawingContext(drawing, true, true);
        calculateDrawingContext(ctx);
        return compareShapes(ctx, originalChar);
    }

    /**
     * Finds the best assignment of drawing shapes to the shapes of originalChar. Each drawing
     * shape gets a sorted list of acceptable char-shape candidates, and fillAllCombinations turns
     * these lists into assignments that use no char shape twice. Each assignment is averaged,
     * penalised by checkIntersections and wrapped in a CompareDetailsResult. The first result
     * after sorting is returned, or a placeholder scoring 100 when no assignment survives.
     */
    public CompareDetailsResult compareShapes(DrawingContext ctx, Sign originalChar) {
        Map<ComparableShape, List<ShapeCompare>> allResults = new HashMap<ComparableShape, List<ShapeCompare>>();

        Sign drawing = ctx.drawing;

        // sDiff counts surplus drawing shapes. For example, 5 drawing shapes against a 3-shape
        // char give 2, so up to two drawing shapes can be paired with MISSING_MATCH.
        int dsCount = drawing.getShapeList().size();
        int csCount = originalChar.getShapeList().size();
        int sDiff = dsCount - csCount;

        for(ComparableShape s1 : drawing.getShapeList()) {
            List<ShapeCompare> compareResults = new ArrayList<ShapeCompare>();
            // A shape gets the MISSING_MATCH option only when the drawing has more shapes than the
            // char; that option is scored with the configured OV_MISSING_MATCH_VALUE.
            if (sDiff > 0) {
                compareResults.add(new ShapeCompare(s1, MISSING_MATCH, Conf.getF("OV_MISSING_MATCH_VALUE")));
            }

            for(int i = 0; i < csCount; i++) {

                ComparableShape charShape = originalChar.getShapeList().get(i);

                float compareResult = compareLinesBothDirections(s1, charShape);
                ShapeCompare compare = new ShapeCompare(s1, charShape, compareResult);
                // isSameDirection is filled only when the context asks for it;
                // getBestResultAccordingToPosition reads it to pair endpoints.
                if (ctx.sameDirectionDetect) {
                    compare.calculateSameDirection();
                }
                // Candidates rejected by isSame are dropped, so a drawing shape can end up with an
                // empty list; it then stays unmatched in every combination.
                if (compare.isSame()) {
                    compareResults.add(compare);
                }
                if (LOG.isDbg()) {
                    System.out.println("compareShapes adding new compare " + compare);
                }
            }


            // ShapeCompare's natural order sets the order in which fillAllCombinations tries the
            // candidates, and so the order of the combinations.
            Collections.sort(compareResults);

            // The map is keyed by drawing shape, so shapes that are equal under equals share one
            // entry. The HashMap's iteration order below decides which drawing shape each
            // recursion level handles.
            allResults.put(s1, compareResults);

        }

        List<List<ShapeCompare>> allCompares = new ArrayList<List<ShapeCompare>>();
        for (Iterator<ComparableShape> iterator = allResults.keySet().iterator(); iterator.hasNext(); ) {
            allCompares.add(allResults.get(iterator.next()));
        }

        List<List<ShapeCompare>> allCombinations = new ArrayList<List<ShapeCompare>>();
        // With no drawing shapes there is nothing to enumerate, and the placeholder result is
        // returned.
        if (!allCompares.isEmpty()) {
            fillAllCombinations(allCompares, 0, new ArrayList<ShapeCompare>(), allCombinations, sDiff);
        }

        if (LOG.isDbg()) {
            LOG.d("allCombinations :" + allCombinations.size()
                    + ", allResults: " + allResults.size()
                    + ", allCompares: " + allCompares.size());
        }

        List<CompareDetailsResult> allCombinationsResults = new ArrayList<CompareDetailsResult>();

        float bestCompareResult = Float.MAX_VALUE;

        for (int i = 0;i < allCombinations.size();i++) {
            List<ShapeCompare> matches = allCombinations.get(i);
            float compareResult = 0;

            // MISSING_MATCH entries are removed from the combination list itself, so only real
            // pairs are averaged and stored in the result.
            for(Iterator<ShapeCompare> matchIt = matches.iterator(); matchIt.hasNext();) {
                ShapeCompare match = matchIt.next();
                if (match.getCharShape().equals(MISSING_MATCH)) {
                    matchIt.remove();
                } else {
                    compareResult += match.getCompareResult();
                }
            }

            // A combination made only of MISSING_MATCH entries is empty at this point and produces
            // no result.
            if (!matches.isEmpty()) {
                if (matches.size() != 0) {
                    compareResult /= matches.size();
                } else {
                    compareResult = 100;
                }

                if (LOG.isDbg()) {
                    System.out.println("compareShapes allResults: " + allResults.size() + ", matches: " + matches.size() + ", total drawing shapes: " + dsCount + ", sDiff: " + sDiff);
                }

                // A combination averaging more than four times OVERALL_LIMIT is skipped before the
                // intersection check runs.
                if(compareResult > OVERALL_LIMIT*4) {
                    if (LOG.isDbg()) {
                        System.out.println("compare result exceeded limit, skipping: " + compareResult);
                    }
                    continue;
                }

                // remainedShapes counts char shapes left without a partner; leftShapes counts
                // leftover drawing shapes and is clamped at 0. For example, 4 drawing shapes, 3
                // char shapes and 3 matches give 0 and 1.
                int remainedShapes = csCount - matches.size();
                int leftShapes = dsCount - matches.size();
                if (leftShapes < 0) leftShapes = 0;

                if (LOG.isDbg()) {
                    System.out.println("compareShapes remainedShapes: " + remainedShapes);
                }

                float intersectResult = 0;
                if (ctx.checkIntersections) {
                    intersectResult = checkIntersections(ctx, originalChar, matches);
                }
                if (LOG.isDbg()) {
                    System.out.println("compareShapes intersectResult: " + intersectResult);
                }

                if (bestCompareResult > compareResult) {
                    bestCompareResult = compareResult;
                }

                CompareDetailsResult cdr = new CompareDetailsResult(originalChar, drawing, matches, intersectResult, compareResult, remainedShapes, leftShapes);

                if (LOG.isDbg()) {
                    System.out.println(cdr.toVerboseString());
                }

                allCombinationsResults.add(cdr);

            }

        }

        // Sorted by CompareDetailsResult's natural order; index 0 is returned unless position
        // comparison re-sorts the list first.
        Collections.sort(allCombinationsResults);
        CompareDetailsResult result;
        if (allCombinationsResults.isEmpty()) {
            // Placeholder for when no combination survived: no matches, no intersection penalty,
            // score 100, and the drawing's shape count passed where remainedShapes goes.
            result = new CompareDetailsResult(originalChar, drawing, Collections.<ShapeCompare>emptyList(), 0, 100, dsCount, 0);
        } else {
            // compareAbsolutePosition stays false unless it is set on the context, so default
            // calls keep the natural order.
            if (ctx.compareAbsolutePosition) {

                allCombinationsResults = getBestResultAccordingToPosition(allCombinationsResults);

            }

            result = allCombinationsResults.get(0);
        }

        return result;
    }

    // Recursively builds every assignment of drawing shapes to char shapes in which no char shape is used twice
    // (MISSING_MATCH may be used up to sDiff times).
    private void fillAllCombinations(List<List<ShapeCompare>> allCompares, int level, List<ShapeCompare> precedants, List<List<ShapeCompare>> allCombinations, int sDiff) {
        // Works depth-first: level indexes allCompares and precedants holds the pairs chosen so
        // far. At the last level each fitting candidate yields a stored combination; at other
        // levels the recursion continues with it. The number of combinations can reach the product
        // of all list sizes.
        List<ShapeCompare> compares = allCompares.get(level);

        boolean found = false;

        if (LOG.isDbg()) {
            System.out.println("fillAllCombinations " + level + ", " + precedants.size() + ", compares: " + compares.size());
        }

        for (int i = 0; i < compares.size(); i++) {

            // Each candidate starts from its own copy of precedants, so sibling branches never
            // share a list.
            ArrayList<ShapeCompare> newPrecedants = new ArrayList<ShapeCompare>(precedants);

            int missMatchCount = 0;
            boolean conflict = false;
            // A clash means the same char shape was already chosen. For MISSING_MATCH with sDiff
            // 2, one earlier MISSING_MATCH is tolerated and a second one is a conflict, so at most
            // two appear.
            for(Iterator<ShapeCompare> iter = precedants.iterator(); iter.hasNext();) {
                ShapeCompare cmp = iter.next();
                if (cmp.getCharShape().equals(compares.get(i).getCharShape())) {
                    if (cmp.getCharShape().equals(MISSING_MATCH) && missMatchCount < sDiff - 1) {
                        missMatchCount++;
                    }
                    else {
                        conflict = true;
                        break;
                    }
                }
            }

            if (!conflict) {

                newPrecedants.add(compares.get(i));

                if (level == allCompares.size()-1) {
                    if (LOG.isDbg()) {
                        System.out.println("add combination with " + newPrecedants.size());
                    }
                    allCombinations.add(newPrecedants);
                }
                else {
                    fillAllCombinations(allCompares, level + 1, newPrecedants, allCombinations, sDiff);
                }
                found = true;
            }
        }

        // found stays false when every candidate clashed or the list was empty. The drawing shape
        // is then skipped and the unchanged precedants are carried on, or stored at the last
        // level.
        if (!found) {
            if (level < allCompares.size()-1) {
                fillAllCombinations(allCompares, level + 1, precedants, allCombinations, sDiff);
            }
            else {
                if (LOG.isDbg()) {
                    System.out.println("add combination with " + precedants.size());
                }
                allCombinations.add(precedants);
            }
        }
    }

    /**
     * List overload: it copies the signs into an array for the varargs version.
     */
    public Sign compareAllShapes(Sign drawing, List<Sign> lists) {
        return compareAllShapes(drawing, lists.toArray(new Sign[lists.size()]));
    }

    /**
     * Returns the sign of the first-ranked result, or null when the analyzer yields no result.
     */
    public Sign compareAllShapes(final Sign drawing, final Sign... lists) {
        List<CompareDetailsResult> compareResult = compareAllShapesDetails(drawing, lists).getCompareDetails();

        return compareResult.isEmpty() ? null : compareResult.get(0).getComparedSign();
    }

    /**
     * Same as above, but the candidate signs are picked from the repository's groups for each
     * drawing variant.
     */
    public Sign compareAllShapes(final Sign drawing, final SignRepo repo) {
        List<CompareDetailsResult> compareResult = compareAllShapesDetails(drawing, repo).getCompareDetails();

        return compareResult.isEmpty() ? null : compareResult.get(0).getComparedSign();
    }

    /**
     * Runs SmartAnalyzer over a fixed list of signs; every variant is compared with intersection
     * checking on and the position flag set.
     */
    public WholeCompareResult compareAllShapesDetails(final Sign drawing, final Sign... lists) {
        SmartAnalyzer analyzer = new SmartAnalyzer() {
            @Override
            protected List<CompareDetailsResult> compareShapesInternal(Sign drawing) {
                return compareAllShapesDetailsInternal(drawing, true, true,  lists);
            }
        };
        return analyzer.compareAllShapesDetails(drawing);
    }

    /**
     * Repository version. Before each comparison, prepareCompareListsForDrawing narrows the
     * candidates to the groups whose first sign matches the current variant well;
     * compareShapesInternal then compares against that narrowed list.
     */
    public WholeCompareResult compareAllShapesDetails(final Sign drawing, final SignRepo repo) {
        SmartAnalyzer analyzer = new SmartAnalyzer() {

            // Set by prepareCompareListsForDrawing and read by the compareShapesInternal call that
            // follows. SmartAnalyzer always calls the two in that order for each drawing variant.
            private Sign[] currentCompareList;

            @Override
            protected void prepareCompareListsForDrawing(Sign preparedDrawing) {

                System.out.println("prepareCompareListsForDrawing for " + preparedDrawing);

                ArrayList<Sign> compareList = new ArrayList<>();

                int i = 0;
                for (List<Sign> group : repo.getGroups()) {
                    // The group's first sign stands for the whole group and is compared without
                    // the intersection check; i is used only in log output.
                    List<CompareDetailsResult> result = compareAllShapesDetailsInternal(preparedDrawing, false, true, group.get(0));
                    if (!result.isEmpty()) {
                        CompareDetailsResult compareResult = result.get(0);
                        System.out.println("SmartCompareResult: " + compareResult + ", group: " + i);

                        // A group qualifies only with no missing matches, a score below
                        // MAX_GROUP_COMPARE_LIMIT and fewer than five leftover drawing lines. An
                        // empty result, as happens when the first sign has the other arc kind,
                        // adds nothing.
                        if (compareResult.getMissingMatches() == 0 &&
                            compareResult.getCompareResult() < Conf.getF("MAX_GROUP_COMPARE_LIMIT") &&
                            compareResult.getLeftLines() < 5) {

                            System.out.println("Adding group " + i);
                            compareList.addAll(group);

                        } else {
                            System.out.println("Bad compare");
                            System.out.println(compareResult.toVerboseString());
                        }
                    }

                    i++;
                }
                // If no group qualifies, the array is empty and the comparison that follows yields
                // no results for this variant.
                currentCompareList = new Sign[compareList.size()];
                compareList.toArray(currentCompareList);
            }

            @Override
            protected List<CompareDetailsResult> compareShapesInternal(Sign drawing) {
                return compareAllShapesDetailsInternal(drawing, true, true, currentCompareList);
            }
        };
        return analyzer.compareAllShapesDetails(drawing);
    }

    /**
     * Wraps the flags in a fresh context; the next overload fills its intersections.
     */
    public List<CompareDetailsResult> compareAllShapesDetailsInternal(Sign drawing, boolean checkIntersections, boolean usePositionComparator, Sign... lists) {

        DrawingContext ctx = new DrawingContext(drawing, checkIntersections, usePositionComparator);

        return compareAllShapesDetailsInternal(drawing, ctx, lists);
    }

    /**
     * Fills the context's drawing intersections once, then compares with every candidate whose arc
     * kind matches the drawing's. The results are returned sorted by their natural order.
     */
    public List<CompareDetailsResult> compareAllShapesDetailsInternal(Sign drawing, DrawingContext ctx, Sign... lists) {

        List<CompareDetailsResult> result = new ArrayList<CompareDetailsResult>(lists.length);

        boolean hasArc = drawing.hasArc();

        calculateDrawingContext(ctx);
        CompareDetailsResult details;
        for(int i = 0; i < lists.length; i++) {
            // only signs of the same kind (with or without arcs) are compared
            if (lists[i].hasArc() ^ hasArc) {
                continue;
            }
            // PeMo.start and PeMo.stop bracket each single comparison and have to stay paired.
            PeMo.start("compare with " + lists[i].getId());

            details = compareShapes(ctx, lists[i]);

            PeMo.stop();

            result.add(details);
            if (LOG.isDbg()) {
                System.out.println("compareShapes: " + details.getCompareResult() + " for " + lists[i].getId());
            }
        }

        if (!result.isEmpty()) {
            Collections.sort(result);
        }
        return result;
    }

    /**
     * Prints a tab-separated debug table. It shows a header of compared sign ids and a row of
     * result summaries. Then comes one row per drawing shape, giving its score and char shape for
     * each result, or "-" where that shape was not matched.
     */
    private void debugResults(Sign drawing, List<CompareDetailsResult> result) {
        System.out.print(drawing.getId());
        CompareDetailsResult details;
        for(int i = 0; i < result.size(); i++) {
            details = result.get(i);
            System.out.print("\t" + details.getComparedSign().getId());
        }
        System.out.println();
        System.out.print("0");
        for(int i = 0; i < result.size(); i++) {
            details = result.get(i);
            System.out.print("\t" + details.toString());
        }
        System.out.println();
        for(ComparableShape shape : drawing.getShapeList()) {
            System.out.print(shape.toStringShort());

            for(int i = 0; i < result.size(); i++) {
                details = result.get(i);
                boolean found = false;
                for(ShapeCompare compare : details.getMatches()) {
                    if (compare.getDrawingShape().equals(shape)) {
                        System.out.print("\t" + compare.getCompareResult() + " (" + compare.getCharShape() + ")");
                        found = true;
                    }
                }
                if(!found) {
                    System.out.print("\t-");
                }
            }
            System.out.println();
        }
        System.out.println();
    }

    /**
     * Public entry: it builds and fills a full context for the drawing and delegates to the
     * private overload.
     */
    public float checkIntersections(Sign drawing, Sign originalChar, List<ShapeCompare> shapeCompares) {

        DrawingContext ctx = new DrawingContext(drawing, true, true);
        calculateDrawingContext(ctx);
        return checkIntersections(ctx, originalChar, shapeCompares);
    }

    /**
     * Average intersection penalty per match. For each matched drawing shape, it compares where
     * that shape crosses the other matched drawing shapes with where its char shape crosses the
     * other char shapes, adding calculateAvgDistance for each char partner. Returns 0 for an empty
     * match list.
     */
    private float checkIntersections(DrawingContext ctx, Sign originalChar, List<ShapeCompare> shapeCompares) {
        if (shapeCompares.isEmpty()) {
            return 0;
        }
        // Char intersections within segments are tried first; the over-segments set is computed
        // lazily below, at most once per call.
        List<Intersections> cIntersects = determineIntersections(originalChar, true);
        List<Intersections> cIntersectsOverSegments = null;
        float result = 0;
        for (ShapeCompare shapeCompare : shapeCompares) {

            // Drawing intersections with partners that are not matched themselves are dropped, so
            // unmatched strokes add no penalty.
            List<Intersections> dInters = findDIntersects(shapeCompare.getDrawingShape(), ctx.dIntersects, shapeCompares);
            List<Intersections> cInters = findIntersects(shapeCompare.getCharShape(), cIntersects);

            if (LOG.isDbg()) {
                System.out.println("xxxxx checkIntersections for " + shapeCompare);
                System.out.println("dInters: " + dInters.size() + ", " + dInters);
                System.out.println("cInters: " + cInters.size() + ", " + cInters);
            }

            // When no char intersection is found, the over-segments set is tried, but only if the
            // drawing shape has intersections to account for.
            if (cInters.isEmpty()) {
                if (dInters.size() > 0) {
                    if (cIntersectsOverSegments == null) {
                        cIntersectsOverSegments = determineIntersections(originalChar, false);
                    }
                    cInters = findIntersects(shapeCompare.getCharShape(), cIntersectsOverSegments);
                    if (LOG.isDbg()) {
                        System.out.println("Trying find intersections over segments, found: " + cInters.size() + ", " + cInters);
                    }
                }
                // Still no char intersection, so each drawing intersection costs half of
                // INTERSECTION_MISSING_DISTANCE. For example, a value of 2 and three drawing
                // intersections add 3.
                if (cInters.isEmpty()) {
                    result += INTERSECTION_MISSING_DISTANCE / 2 * dInters.size();
                    continue;
                }
            }

            // Within-segment drawing intersections are the first choice for each char partner
            // below.
            List<Intersections> dIntersWithinSegments = findIntersects(shapeCompare.getDrawingShape(), ctx.dIntersectsWithinSegments);

            if (LOG.isDbg()) {
                System.out.println("dIntersWithinSegments: " + dIntersWithinSegments);
            }

            for(Intersections cInter : cInters) {

                // cInter.shape2 is the char partner, and the crossing points with its matched
                // drawing shape come from the within-segments list. The over-segments list is used
                // instead when that gives no points, or fewer points than the char has.
                List<LineIntersection> dInterPoints = findMatchingIntersects(shapeCompares, cInter.shape2, dIntersWithinSegments, cInter.shape1);
                if (dInterPoints.isEmpty() || (cInter.intersections.size() > dInterPoints.size())) {
                    dInterPoints = findMatchingIntersects(shapeCompares, cInter.shape2, dInters, cInter.shape1);
                }

                result += calculateAvgDistance(cInter.intersections, dInterPoints);

            }
        }

        // Divided by all matches, including those without intersections, which add 0.
        return result / shapeCompares.size();
    }

    /**
     * Average cost per point of l1. Each point costs INTERSECTION_MAX_DISTANCE times its smallest
     * relative difference to any point of l2, or INTERSECTION_MISSING_DISTANCE once its index
     * reaches l2's size. For example, with 3 char points against 2 drawing points, points 0 and 1
     * take their nearest scaled difference, point 2 takes the missing cost, and the sum is divided
     * by 3.
     */
    private float calculateAvgDistance(List<LineIntersection> l1, List<LineIntersection> l2) {
        float result = 0;
        int total = 0;
        if(LOG.isDbg()) {
            System.out.println("calculateAvgDistance: intersections l1: " + l1.size() + ", intersections l2: " + l2.size());
        }
        if (l1.size() > 0) {
            for (int i = 0; i < l1.size(); i++) {
                // Only l2's count decides when the missing cost applies; one point of l2 can be
                // the nearest match for several l1 points.
                if (i >= l2.size()) {
                    result+= INTERSECTION_MISSING_DISTANCE;
                    if(LOG.isDbg()) {
                        System.out.println("Missing distance, total: " + result);
                    }
                } else {
                    float intDistanceMin = Float.MAX_VALUE;
                    LineIntersection lin1 = l1.get(i);
                    for (int j = 0; j < l2.size(); j++) {
                        LineIntersection lin2 = l2.get(j);

                        float intDistance = INTERSECTION_MAX_DISTANCE * Math.abs(lin1.getRelativeDiff(lin2));
                        if (intDistance < intDistanceMin) {
                            intDistanceMin = intDistance;
                        }
                        if(LOG.isDbg()) {
                            System.out.println("Intersection relative Distance: " + intDistance + " [" + lin1.getRelativeDistanceToHighestEnd() + " - " + lin2.getRelativeDistanceToHighestEnd() + "]");
                        }
                    }
                    if (LOG.isDbg() && l2.size() > 1) {
                        System.out.println("Intersection MIN relative Distance: " + intDistanceMin);
                    }
                    result += intDistanceMin;
                }
                total++;
            }
        } else {
            // With an empty l1 the result is INTERSECTION_MISSING_DISTANCE when l2 has points, and
            // 0 when both lists are empty, since total stays 0.
            result = INTERSECTION_MISSING_DISTANCE * l2.size();
            total = l2.size();
        }
        if (total > 0) {
            result /= total;
        }
        return result;
    }

    /**
     * Collects the drawing points that correspond to one char intersection. The first match whose
     * char shape equals cShape supplies the drawing shape, and every dInters entry whose partner
     * is that drawing shape contributes its points. Returns an empty list when cShape has no
     * match; intersectedCharShape feeds only the debug output.
     */
    private List<LineIntersection> findMatchingIntersects(List<ShapeCompare> shapeCompares, ComparableShape cShape, List<Intersections> dInters, ComparableShape intersectedCharShape) {
        for (Iterator iterator = shapeCompares.iterator(); iterator.hasNext(); ) {
            ShapeCompare compare = (ShapeCompare) iterator.next();
            if (compare.getCharShape().equals(cShape)) {
                List<LineIntersection> list = new ArrayList<LineIntersection>();
                for (Iterator iterator1 = dInters.iterator(); iterator1.hasNext(); ) {
                    Intersections dInter = (Intersections) iterator1.next();
                    boolean eq = dInter.shape2.equals(compare.getDrawingShape());
                    if (LOG.isDbg()) {
                        System.out.println("findMatchingIntersects " + eq + " by comparing cShape " + cShape.toStringShort() + " with " + dInter + ", shapeCompare: " + compare);
                        if (eq) {
                            System.out.println("findMatchingIntersects 1 " + cShape.toStringShort() + " vs. " + intersectedCharShape.toStringShort());
                            System.out.println("findMatchingIntersects 2 " + compare.getDrawingShape().toStringShort() + " vs. " + dInter.shape1.toStringShort());
                            System.out.println("findMatchingIntersects " + dInter.intersections);
                        }
                    }
                    if (eq) {
                        list.addAll(dInter.intersections);
                    }
                }
                return list;
            }
        }

        return Collections.emptyList();
    }

    /**
     * Keeps the entries whose shape1, the shape the points were computed for, equals s1.
     */
    private List<Intersections> findIntersects(ComparableShape s1, List<Intersections> dIntersects) {
        List<Intersections> result = new ArrayList<Intersections>();
        for (Intersections inter : dIntersects) {
            if (inter.shape1.equals(s1)) {
                result.add(inter);
            }
        }
        if (LOG.isDbg() && result.isEmpty()) {
            System.out.println("findIntersects: nothing found for " + s1 + ", dIntersects: " + dIntersects.toString());
        }
        return result;
    }

    /**
     * Like findIntersects, but also drops entries whose partner is not a matched drawing shape.
     * The removal works on the new list and leaves dIntersects unchanged.
     */
    private List<Intersections> findDIntersects(ComparableShape s1, List<Intersections> dIntersects, List<ShapeCompare> compares) {
        List<Intersections> result = findIntersects(s1, dIntersects);

        for (Iterator<Intersections> it = result.iterator(); it.hasNext();) {
            Intersections inter = it.next();

            boolean found = false;
            for (ShapeCompare comp : compares) {
                if (comp.getDrawingShape().equals(inter.shape2)) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                it.remove();
            }
        }
        return result;
    }

    /**
     * Crossing points of shape1 with shape2, listed for shape1 and sorted. determineIntersections
     * creates one entry per direction, so a pair of shapes can appear as both (a, b) and (b, a).
     */
    static class Intersections {
        ComparableShape shape1;
        ComparableShape shape2;
        List<LineIntersection> intersections;

        Intersections(ComparableShape shape1, ComparableShape shape2, List<LineIntersection> intersections) {
            this.shape1 = shape1;
            this.shape2 = shape2;
            this.intersections = intersections;
        }

        @Override
        public String toString() {
            return "Intersections: " + intersections.size() + ", " + intersections + ", for shape1 " + shape1.toStringShort() + " and shape2 " + shape2.toStringShort();
        }
    }

    /**
     * Tests every unordered pair of shapes once and stores each non-empty direction as its own
     * entry, after dropping points outside the padded canvas; n shapes give at most n(n-1)
     * entries. withinSegments is passed through to IntersectionUtils and selects the
     * within-segments or over-segments set.
     */
    public List<Intersections> determineIntersections(Sign shapeList, boolean withinSegments) {
        List<Intersections> result = new ArrayList<Intersections>();
        List<ComparableShape> sList = shapeList.getShapeList();
        int i;
        for(i = 0; i < sList.size()-1; i++) {
            ComparableShape source1 = sList.get(i);
            for(int j = i+1; j < sList.size(); j++) {
                ComparableShape source2 = sList.get(j);
                List<LineIntersection>[] intersects = IntersectionUtils.findIntersections(source1, source2, withinSegments);
                // intersects[0] belongs to source1 and intersects[1] to source2, which matches the
                // shape1 order of the two entries built below.
                filterOutOfBoundIntersections(intersects[0]);
                if (!intersects[0].isEmpty()) {
                    Collections.sort(intersects[0]);
                    result.add(new Intersections(source1, source2, intersects[0]));
                }
                filterOutOfBoundIntersections(intersects[1]);
                if (!intersects[1].isEmpty()) {
                    Collections.sort(intersects[1]);
                    result.add(new Intersections(source2, source1, intersects[1]));
                }
            }
        }

        if (LOG.isDbg()) {
            System.out.println("xxxxx detemineIntersections total: " + result.size());
            i = 1;
            for(Intersections inter : result) {
                System.out.println("Intersection " + i + " " + inter);
                i++;
            }
        }

        return result;
    }

    // drops intersections lying more than 0.3 outside the canvas
    private void filterOutOfBoundIntersections(List<LineIntersection> intersects) {
        PointF p;
        for(Iterator<LineIntersection> it = intersects.iterator(); it.hasNext();) {
            p = it.next().intersectionPoint;
            // For example, (1.25, 2.4) is dropped because y exceeds 2.3, while (-0.2, 0) is kept.
            if ((p.x < -0.3f) || (p.x > CANVAS_WIDTH + 0.3f) || (p.y < -0.3f) || (p.y > CANVAS_HEIGHT + 0.3f)) {
                if (LOG.isDbg()) {
                    System.out.println("Filtering out of bounded " + p);
                }
                it.remove();
            }
        }
    }

    /**
     * Absolute difference of the two pairs' minima; for example, (3, 5) and (4, 1) give |3 - 1| =
     * 2.
     */
    private float calculateMin(float a1, float a2, float b1, float b2) {
        float res1 = Math.min(a1,a2);
        float res2 = Math.min(b1,b2);

        float result = Math.abs(res1 - res2);

        if (LOG.isDbg()) {
            System.out.println("calculateMin: " + result + " for [" + a1 + ", " + a2 + "] [" + b1 + ", " + b2 + "]");
        }

        return result;
    }

    /**
     * Moves the drawing's left-top point to the origin and zooms it to fit the canvas. The sign is
     * transformed only when the shift is non-zero or the zoom differs from 1; otherwise the same
     * instance is returned.
     */
    public Sign shiftZoomAndTransform(Sign drawing) {
        PointF shift = PointUtils.getLeftTopPoint(drawing.getShapeList());
        float zoom = PointUtils.calculateZoom(drawing.getShapeList(), shift, CANVAS_WIDTH, CANVAS_HEIGHT);

        if (LOG.isDbg()) {
            System.out.println("shift: " + shift + ", zoom: " + zoom);
        }

        if (!PointUtils.nullEqual(shift.x) || !PointUtils.nullEqual(shift.y) || !PointUtils.floatsEqual(zoom, 1)) {
            drawing = drawing.transform(shift, zoom, true);
        }

        return drawing;
    }

    public Sign prepareDrawing(Sign drawing, boolean arcDesegment) {
        return prepareDrawing(drawing, arcDesegment, false);
    }

    /**
     * Normalisation runs in a fixed order: trim zero-length pieces, shift and zoom, join, replace
     * with arcs when arcDesegment is set, then desegment. The sign each stage returns feeds the
     * next; desegmentBeforeArc is only passed on to the arc step.
     */
    public Sign prepareDrawing(Sign drawing, boolean arcDesegment, boolean desegmentBeforeArc) {
        // Trimming works on the shapes of the given sign, before any transform.
        for (ComparableShape sh : drawing.getShapeList()) {
            sh.trimNulllengthShapes();
        }


        drawing = shiftZoomAndTransform(drawing);

        PeMo.start("prepareDrawingJoin");
        drawing = ShapeUtils.join(drawing);
        PeMo.stop();

        if (arcDesegment) {
            PeMo.start("prepareDrawingReplaceWithArcs");
            drawing = arcApproximation.replaceWithArcs(drawing, desegmentBeforeArc);
            PeMo.stop();
        }

        PeMo.start("prepareDrawingDesegement");
        drawing = ShapeUtils.desegment(drawing);
        PeMo.stop();
        return drawing;
    }

    // Re-sorts the results by missing matches and by compare result plus the squared distance of matched end points.
    private List<CompareDetailsResult> getBestResultAccordingToPosition(List<CompareDetailsResult> results) {
        List<CompareDetailsResult> bestWithSameValue = new ArrayList<CompareDetailsResult>(results);

        // A single result needs no re-ranking and is returned unchanged.
        if (bestWithSameValue.size() != 1) {
            float bestDiff = Float.MAX_VALUE;
            for (int i = 0; i < bestWithSameValue.size(); i++) {
                CompareDetailsResult cdr = results.get(i);
                float diff = 0;
                for (ShapeCompare match : cdr.getMatches()) {
                    // isSameDirection is only filled when sameDirectionDetect is on, and
                    // setCompareAbsolutePosition turns it on whenever this method can be reached.
                    PointF drawingStart = match.isSameDirection() ? match.getDrawingShape().getStart() : match.getDrawingShape().getEnd();
                    PointF drawingEnd = match.isSameDirection() ? match.getDrawingShape().getEnd() : match.getDrawingShape().getStart();
                    // For example, char endpoints (0,0)-(1,0) against drawing endpoints
                    // (0,0.1)-(1,0.2) add 0.01 + 0.04 = 0.05.
                    diff = PointUtils.calculateSqrDistance(match.getCharShape().getStart(), drawingStart) + diff
                            + PointUtils.calculateSqrDistance(match.getCharShape().getEnd(), drawingEnd);
                }
                // The addon is stored on the result objects themselves, which are shared with the
                // caller's list.
                cdr.setOverallValueAddon(diff);
                if (diff < bestDiff) {
                    bestDiff = diff;
                }
            }

            // Subtracting the smallest sum leaves the best-placed result at 0 and every other
            // result at its excess.
            for (int i = 0; i < bestWithSameValue.size(); i++) {
                CompareDetailsResult cdr = results.get(i);
                cdr.setOverallValueAddon(cdr.getOverallValueAddon() - bestDiff);
            }

            Collections.sort(bestWithSameValue, new Comparator<CompareDetailsResult>() {
                @Override
                public int compare(CompareDetailsResult o1, CompareDetailsResult o2) {
                    if (o1.getMissingMatches() != o2.getMissingMatches()) {
                        return o1.getMissingMatches() - o2.getMissingMatches();
                    }
                    return Float.compare(calculateAltOverallValue(o1), calculateAltOverallValue(o2));
                }

                private float calculateAltOverallValue(CompareDetailsResult o1) {
                    return o1.getOverallValueAddon() + o1.getCompareResult();
                }
            });
        }

        return bestWithSameValue;
    }

    /**
     * Fills both of the context's intersection lists from ctx.drawing. compareShapes(ctx, ...) and
     * checkIntersections read these lists, so this must run first.
     */
    private void calculateDrawingContext(DrawingContext dc) {
        if (LOG.isDbg()) {
            System.out.println("xxxx Calculate drawings intersections over segments");
        }
        dc.dIntersects = determineIntersections(dc.drawing, false);

        if (LOG.isDbg()) {
            System.out.println("xxxx Calculate drawings intersections within segments");
        }
        dc.dIntersectsWithinSegments = determineIntersections(dc.drawing, true);

        if (LOG.isDbg()) {
            System.out.println("xxxx Calculate drawings intersections total " + dc.dIntersects.size() + " and " + dc.dIntersectsWithinSegments.size() + " found");
        }
    }

    /**
     * Per-drawing state shared by all comparisons of one run: the drawing, its two intersection
     * lists, and the flags that steer compareShapes.
     */
    public static class DrawingContext {
        private List<Intersections> dIntersects;
        private List<Intersections> dIntersectsWithinSegments;

        /**
         * Off by default. Enabling it through the setter also enables sameDirectionDetect, which
         * the position re-sort needs.
         */
        private boolean compareAbsolutePosition = false;
        private boolean sameDirectionDetect = false;

        private Sign drawing;
        private boolean checkIntersections;
        private boolean usePositionComparator;

        public DrawingContext(Sign drawing, boolean checkIntersections, boolean usePositionComparator) {
            this.drawing = drawing;
            this.checkIntersections = checkIntersections;
            this.usePositionComparator = usePositionComparator;
        }

        public void setSameDirectionDetect(boolean sameDirectionDetect) {
            this.sameDirectionDetect = sameDirectionDetect;
        }

        public void setCompareAbsolutePosition(boolean compareAbsolutePosition) {
            this.compareAbsolutePosition = compareAbsolutePosition;
            if (compareAbsolutePosition) {
                setSameDirectionDetect(true);
            }
        }
    }

    /**
     * Holds up to three results from SmartAnalyzer, or an empty list.
     */
    public static class WholeCompareResult {
        List<CompareDetailsResult> compareDetails;

        WholeCompareResult(List<CompareDetailsResult> compareDetails) {
            this.compareDetails = compareDetails;
        }

        public List<CompareDetailsResult> getCompareDetails() {
            return compareDetails;
        }
    }

    /**
     * Template for a full run. Subclasses supply compareShapesInternal and may override
     * prepareCompareListsForDrawing, which is called just before every compareShapesInternal call
     * with the same drawing variant.
     */
    abstract class SmartAnalyzer {

        protected void prepareCompareListsForDrawing(Sign preparedDrawing){}

        protected abstract List<CompareDetailsResult> compareShapesInternal(Sign drawing);

        /**
         * Compares the prepared drawing first. While the best result is not accepted, it adds
         * results from further variants in turn: the arc drawing, the arc drawing desegmented
         * before arc replacement, drawings with neighbouring lines joined, and drawings with one
         * arc turned back into lines. All results are pooled and sorted, and the first three are
         * returned.
         */
        protected WholeCompareResult compareAllShapesDetails(final Sign drawing) {

            PeMo.start("prepareDrawing");
            Sign drawing1 = prepareDrawing(drawing, false);
            PeMo.stop();

            PeMo.start("compareAllShapes");

            prepareCompareListsForDrawing(drawing1);

            List<CompareDetailsResult> result = compareShapesInternal(drawing1);

            PeMo.stop();

            if (LOG.isDbg()) {
                System.out.println("***** COMPARE FIRST *****");
                debugResults(drawing1, result);
            }

            // fall back to arc approximation, line joins and arc interpolation until a result is accepted
            if (result.isEmpty() || !acceptedResult(result.get(0))) {

                if (LOG.isDbg()) {
                    System.out.println("Trying with arcs...");
                }

                PeMo.start("prepareDrawingWithArc");
                Sign drawing1arc = prepareDrawing(drawing, true, false);
                PeMo.stop();

                // Arc variants are compared only when arc replacement produced at least one arc.
                if (drawing1arc.hasArc()) {

                    PeMo.start("compareAllShapesWithArcs");

                    prepareCompareListsForDrawing(drawing1arc);

                    List<CompareDetailsResult> result2 = compareShapesInternal(drawing1arc);

                    PeMo.stop();

                    // All variants' results share one list, so a later variant only wins by
                    // sorting ahead of the earlier results.
                    result.addAll(result2);

                    if (LOG.isDbg()) {
                        System.out.println("***** COMPARE WITH ARCS *****");
                        debugResults(drawing1arc, result2);
                    }
                    Collections.sort(result);

                    if (result.isEmpty() || !acceptedResult(result.get(0))) {

                        PeMo.start("prepareDrawingWithArcDesegment");
                        Sign drawing1arc2 = prepareDrawing(drawing, true, true);
                        PeMo.stop();

                        if (drawing1arc2.hasArc()) {

                            PeMo.start("compareAllShapesWithArcs");

                            prepareCompareListsForDrawing(drawing1arc2);

                            List<CompareDetailsResult> result3 = compareShapesInternal(drawing1arc2);

                            PeMo.stop();

                            result.addAll(result3);

                            if (LOG.isDbg()) {
                                System.out.println("***** COMPARE WITH ARCS DESEGMENT *****");
                                debugResults(drawing1arc2, result3);
                            }
                            Collections.sort(result);
                        }
                    }
                }


                if (result.isEmpty() || !acceptedResult(result.get(0))) {
                    int count = drawing1.getShapeList().size();

                    // Line joining is tried only for drawings with 2 to 5 shapes, joining one
                    // neighbouring pair at a time in the first prepared drawing.
                    if (count < 6 && count > 1) {
                        PeMo.start("compareAllShapesWithLineJoins");
                        for(int i = 0; i < count-1; i++) {
                            Sign joinedDrawing = checkAndJoinNextLine(drawing1, i);
                            if (joinedDrawing != null) {

                                prepareCompareListsForDrawing(joinedDrawing);

                                List<CompareDetailsResult> result2 = compareShapesInternal(joinedDrawing);
                                if(LOG.isDbg()) {
                                    System.out.println("***** COMPARE WITH JOINED LINES " + i + " *****");
                                    debugResults(joinedDrawing, result2);
                                }

                                result.addAll(result2);
                                Collections.sort(result);

                                // Stops at the first join whose pooled best result is accepted.
                                if (!result.isEmpty() && acceptedResult(result.get(0))) {
                                    break;
                                }
                            }
                        }
                        PeMo.stop();
                    }
                }

                if (result.isEmpty() || !acceptedResult(result.get(0))) {
                    PeMo.start("compareAllShapesWithArcInterpolations");
                    // Works on drawing1arc from the arc step, replacing one of its arcs at a time;
                    // arcs sweeping more than 180 degrees are skipped.
                    for(int i = 0; i < drawing1arc.getShapeList().size(); i++) {
                        ComparableShape shape = drawing1arc.getShapeList().get(i);
                        if (shape instanceof Arc) {
                            Sign drawing3 = new Sign(drawing1arc);
                            Arc arcShape = (Arc)shape;

                            if (Math.abs(arcShape.sweepAngle) > 180) {
                                continue;
                            }

                            if (LOG.isDbg()) {
                                System.out.println("Trying interpolate the arc " + arcShape);
                            }

                            Multiline interpolatedShape;

                            // The multiline an arc was built from is reused when it was kept;
                            // otherwise the arc is sampled through interpolate(10).
                            if (arcShape.getOriginalShape() != null) {
                                interpolatedShape = arcShape.getOriginalShape();
                            }
                            else {
                                interpolatedShape = arcShape.interpolate(10);
                            }
                            drawing3.getShapeList().set(i, interpolatedShape);

                            // The restored lines are joined with the next shape when possible, and
                            // otherwise with the previous one.
                            Sign joinedDrawing = checkAndJoinNextLine(drawing3, i);
                            if (joinedDrawing != null) {
                                drawing3 = joinedDrawing;
                            } else {
                                if (i > 0) {
                                    joinedDrawing = checkAndJoinNextLine(drawing3, i-1);
                                    if (joinedDrawing != null) {
                                        drawing3 = joinedDrawing;
                                    }
                                }
                            }


                            // Each interpolated drawing is compared twice: as it is, and after
                            // prepareDrawing without arcs. The break below leaves only this inner
                            // loop, so later arcs are still tried.
                            for(int j = 0; j < 2; j++) {

                                Sign prepared;
                                if (j == 0) {
                                    prepared = drawing3;
                                } else {
                                    prepared = prepareDrawing(drawing3, false);
                                }


                                prepareCompareListsForDrawing(prepared);

                                List<CompareDetailsResult> result2 = compareShapesInternal(prepared);

                                if(LOG.isDbg()) {
                                    System.out.println("***** COMPARE INTERPOLATION " + i + "(" + (j==1 ? "prepared" : "not prepared" ) + ") *****");
                                    debugResults(prepared, result2);
                                }

                                result.addAll(result2);
                                Collections.sort(result);

                                if (!result.isEmpty() && acceptedResult(result.get(0))) {
                                    break;
                                }
                            }

                        }
                    }
                    PeMo.stop();
                }
            }
            WholeCompareResult wholeResult;

            if (result.size() == 0) {
                wholeResult = new WholeCompareResult(Collections.<CompareDetailsResult>emptyList());
            } else {
                Collections.sort(result);
                ArrayList<CompareDetailsResult> resultBest = new ArrayList<CompareDetailsResult>();
                // Only the three best pooled results are kept, while the debug table covers the
                // full list; PeMo.print runs only when there is a result.
                for(int i = 0; i < result.size() && i < 3; i++) {
                    resultBest.add(result.get(i));
                }

                if (LOG.isDbg()) {
                    System.out.println("***** COMPARE OVERALL *****");
                    debugResults(drawing, result);
                }
                PeMo.print();

                wholeResult = new WholeCompareResult(resultBest);
            }


            return wholeResult;
        }

        /**
         * A result is accepted when its overall value is below OVERALL_LIMIT and no drawing line
         * is left over.
         */
        private boolean acceptedResult(CompareDetailsResult result) {
            return result.getOverallValue() < OVERALL_LIMIT && result.getLeftLines() == 0;
        }

        // joins the shape at idx with the next one if both are multilines that touch and point in a similar direction
        private Sign checkAndJoinNextLine(Sign drawing, int idx) {
            // Returns null unless idx has a following shape, both shapes are multilines, the first
            // one's end equals the next one's start in float terms, and their angle score is below
            // 45. For example, idx 2 in a three-shape drawing yields null. Otherwise the new sign
            // holds the concatenated multiline at idx and drops idx + 1.
            Sign joinedDrawing = null;
            if (idx < drawing.getShapeList().size()-1) {
                ComparableShape shape = drawing.getShapeList().get(idx);
                ComparableShape nextShape = drawing.getShapeList().get(idx+1);
                if (shape instanceof Multiline && nextShape instanceof Multiline) {
                    if (shape.getEnd().equalsFloat(nextShape.getStart())) {
                        float cmp = compareLines((Multiline) shape, (Multiline) nextShape);
                        if (cmp < 45) {

                            joinedDrawing = new Sign(drawing);
                            joinedDrawing.getShapeList().set(idx, ((Multiline) shape).add((Multiline) nextShape));
                            joinedDrawing.getShapeList().remove(idx + 1);
                        }
                        else {
                            if (LOG.isDbg()) {
                                System.out.println("COMPARE WITH JOINED LINES " + idx + " skipped, compare: " + cmp);
                            }
                        }
                    }
                }
            }
            return joinedDrawing;
        }
    }
}
