/*
 * Compares a drawing against candidate signs and turns the best match into a CompletedSign. The
 * analyzer runs with direction detection and absolute-position comparison, and the first result is
 * taken as the best. A SignDetailModel built around the last drawn shape then completes it within
 * the accepted drawing area. When the completion carries suggestions, the drawing is compared
 * again with them swapped in, and the completion is dropped if the overall value rises, since a
 * lower value is better.
 */
package eu.fenteno.mw.analyze.detail;

import eu.fenteno.mw.analyze.CompareDetailsResult;
import eu.fenteno.mw.analyze.ShapeAnalyzer;
import eu.fenteno.mw.analyze.ShapeCompare;
import eu.fenteno.mw.shapes.ComparableShape;
import eu.fenteno.mw.shapes.RectF;
import eu.fenteno.mw.shapes.Sign;
import eu.fenteno.mw.shapes.util.L;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SignDetailComparer {

    private static final L LOG = L.getLog(SignDetailComparer.class.getSimpleName());

    /**
     * Used whenever no area has been set; it spans the whole canvas.
     */
    private static final AcceptedDrawingArea defaultAcceptDrawingArea = new AcceptedDrawingRect(new RectF(0f, 0f, ShapeAnalyzer.CANVAS_WIDTH, ShapeAnalyzer.CANVAS_HEIGHT));

    private ShapeAnalyzer shapeAnalyzer;

    /**
     * Stays null until set, and compareDrawing falls back to the default while it is.
     */
    private AcceptedDrawingArea acceptedDrawingArea;

    public SignDetailComparer(ShapeAnalyzer shapeAnalyzer) {
        this.shapeAnalyzer = shapeAnalyzer;
    }

    public CompletedSign compareDrawing(Sign drawing, List<Sign> signsToCompare) {
        return compareDrawing(drawing, signsToCompare.toArray(new Sign[signsToCompare.size()]));
    }

    /**
     * Returns null for an empty drawing, for no comparison result, or when suggestions make the
     * match worse.
     */
    public CompletedSign compareDrawing(Sign drawing, Sign...signsToCompare) {
        if (LOG.isDbg()) {
            LOG.d("compareDrawing, drawing: " + drawing.toVerboseString());
            LOG.d("compareDrawing, signs to compare: " + Arrays.toString(signsToCompare));
        }

        if (drawing.getShapeList().size() == 0) {
            return null;
        }

        ShapeAnalyzer.DrawingContext drawingContext = new ShapeAnalyzer.DrawingContext(drawing, true, true);
        // CompletedSign reads isSameDirection from each match to orient endpoints.
        drawingContext.setSameDirectionDetect(true);
        drawingContext.setCompareAbsolutePosition(true);

        List<CompareDetailsResult> compareDetails = shapeAnalyzer.compareAllShapesDetailsInternal(drawing, drawingContext, signsToCompare);

        if (compareDetails.isEmpty()) {
            return null;
        }
        if (LOG.isDbg()) {
            int i = 0;
            for (CompareDetailsResult cdr : compareDetails) {
                LOG.d(i + ": ");
                for (ShapeCompare cmp : cdr.getMatches()) {
                    LOG.d(cmp.toString());
                }
                i++;
            }
        }

        // The first result in the analyzer's list is treated as the best match.
        CompareDetailsResult bestCompare = compareDetails.get(0);

        // The last shape in the list is the one being drawn now.
        ComparableShape currentDrawShape = drawing.getShapeList().get(drawing.getShapeList().size() - 1);

        SignDetailModel detailModel = new SignDetailModel(bestCompare, currentDrawShape);
        detailModel.setAcceptedDrawingArea(acceptedDrawingArea == null ? defaultAcceptDrawingArea : acceptedDrawingArea);

        CompletedSign completedSign = detailModel.completeSign();

        if (!suggestionsMakeItBetter(bestCompare, drawing, completedSign, drawingContext, signsToCompare)) {
            return null; // suggestions will make the similarity worse - admit failure
        }

        return completedSign;
    }

    /**
     * Returns false only when suggestions exist, the new comparison gives a result, and its first
     * overall value exceeds bestCompare's; equal values count as no worse.
     */
    private boolean suggestionsMakeItBetter(CompareDetailsResult bestCompare, Sign drawing, CompletedSign completed, ShapeAnalyzer.DrawingContext drawingContext, Sign...signsToCompare) {
        List<CompletedSign.Completion> suggestions = completed.getCompletions(CompletedSign.CompletionType.SUGGESTION, CompletedSign.CompletionType.CURRENT_SUGGESTION);

        if (!suggestions.isEmpty()) {
            // compute once again with suggestions
            Sign withSuggestions = new Sign(drawing.getId(), new ArrayList<>(drawing.getShapeList()));
            for (CompletedSign.Completion c : suggestions) {
                if (c.shape2complete != null) {
                    int idx = withSuggestions.getShapeIndex(c.shape2complete);
                    withSuggestions.removeShape(idx);
                    // The completed shape is appended at the end rather than put at the removed
                    // index.
                    withSuggestions.addShape(c.completed);
                }
            }
            // Uses the same context and candidates as the first comparison, so the two overall
            // values can be compared.
            List<CompareDetailsResult> newCompareDetails = shapeAnalyzer.compareAllShapesDetailsInternal(withSuggestions, drawingContext, signsToCompare);
            if (!newCompareDetails.isEmpty()) {
                // porovnat s bestCompare - kdyz by overall vysledek byl vetsi nez prvni,
                // pak completion nepomohl
                float oldOV = bestCompare.getOverallValue();
                float newOV = newCompareDetails.get(0).getOverallValue();
                LOG.d("new compare result: " + newOV + ", old one: " + oldOV + ", sign with suggestions: " + withSuggestions);
                if (newOV > oldOV) {
                    LOG.d("suggestions make it worse, skipping suggestions");
                    return false;
                }
            }
        }
        return true;
    }

    public void setAcceptedDrawingArea(AcceptedDrawingArea acceptedDrawingArea) {
        this.acceptedDrawingArea = acceptedDrawingArea;
    }

    public AcceptedDrawingArea getAcceptedDrawingArea() {
        return acceptedDrawingArea;
    }

}
