/*
 * Builds pixel drawings of characters and checks that the shape analysis recognises them against a
 * small template repository loaded from SIGNS through SignRepoTest.load. stroke and ellipse sample
 * points along lines or elliptic sweeps. jittered adds seeded Gaussian noise and joins the points
 * into Lines, oneStroke glues pieces into one finger stroke, and drawing wraps strokes as a Sign.
 * The first test expects each drawing to be found both from the flat template list and from the
 * repository with its groups, and the second expects an unlike zigzag to score worse. The third
 * works in box units via inBox, checking suggested strokes, the fitted template and the similarity
 * note from SignDetailComparer.
 */
package eu.fenteno.mw.analyze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import eu.fenteno.mw.analyze.detail.CompletedSign;
import eu.fenteno.mw.analyze.detail.SignDetailComparer;
import eu.fenteno.mw.shapes.ComparableShape;
import eu.fenteno.mw.shapes.Line;
import eu.fenteno.mw.shapes.Multiline;
import eu.fenteno.mw.shapes.PointF;
import eu.fenteno.mw.shapes.Sign;
import eu.fenteno.mw.shapes.SignRepoTest;
import eu.fenteno.mw.shapes.repo.SignRepo;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Drawings in pixels, off-centre and jittered, are matched to their templates. */
public class RecognitionTest {

    /**
     * Each key holds a character's code; the test's own expectations pair 49 with '1', 84 with 'T'
     * and 48 with '0'. Group a holds the templates made only of lines and group b those with arcs.
     * H, N and E have no drawing in drawings(), so in the first test they are only wrong
     * candidates; E is used again for the bar suggestion.
     */
    static final String SIGNS = String.join("\n",
            "ch.49=L[0.5,0],[0.5,2]",
            "ch.55=L[0,0],[1,0] L[1,0],[0.3,2]",
            "ch.84=L[0,0],[1,0] L[0.5,0],[0.5,2]",
            "ch.76=L[0,0],[0,2] L[0,2],[1,2]",
            "ch.72=L[0,0],[0,2] L[1,0],[1,2] L[0,1],[1,1]",
            "ch.78=L[0,2],[0,0] L[0,0],[1,2] L[1,2],[1,0]",
            "ch.69=L[0,0],[0,2] L[0,0],[0.8,0] L[0,1],[0.6,1] L[0,2],[0.8,2]",
            "ch.48=A[0,0,1,2;0,360]",
            "ch.67=A[0,0,1,2;315,-270]",
            "ch.68=L[0,0],[0,2] A[-1,0,1,2;270,180]",
            "ch.80=L[0,0],[0,2] A[-1,0,1,1;270,180]",
            "ch.57=A[0,0,1,1;315,-315] L[1,0.5],[1,2]",
            "ch.54=L[0.9,0],[0,1.5] A[0,1,1,2;180,-360]",
            "group.a=49,55,84,76,72,78",
            "group.b=48,67,68,80,57,54");

    /**
     * A fixed seed makes the jitter, and so every assertion, repeat from run to run. JUnit 4
     * builds a fresh instance for each test method, so each test starts from the seed's first
     * value.
     */
    private final Random random = new Random(7);

    /** A stroke through the given pixel points, each line in 8 jittered steps. */
    Multiline stroke(float... xy) {
        List<PointF> points = new ArrayList<>();
        // Each pair (x, y) after the first ends a line. For three points, as in the 7, i takes 0
        // and 2, and i = 4 stops the loop since 7 is not less than 6.
        for (int i = 0; i + 3 < xy.length; i += 2) {
            for (int s = 0; s < 8; s++) {
                // Sample s runs only from 0 to 7, so a line's own end is the next line's s = 0
                // point and is not added twice.
                points.add(new PointF(xy[i] + (xy[i + 2] - xy[i]) * s / 8, xy[i + 1] + (xy[i + 3] - xy[i + 1]) * s / 8));
            }
        }
        // The last point never comes out of the loop, so it is added here; one line thus gives 9
        // points and 8 jittered Lines.
        points.add(new PointF(xy[xy.length - 2], xy[xy.length - 1]));
        return jittered(points);
    }

    /** An elliptic stroke around (cx, cy) from angle 'from' over 'sweep' degrees, in pixels. */
    Multiline ellipse(float cx, float cy, float rx, float ry, float from, float sweep) {
        List<PointF> points = new ArrayList<>();
        // Gives 41 points from 'from' to 'from + sweep' inclusive, and so 40 Lines; a negative
        // sweep runs the other way, as the C does from 320 down to 60 degrees.
        for (int s = 0; s <= 40; s++) {
            double a = Math.toRadians(from + sweep * s / 40);
            points.add(new PointF(cx + rx * (float) Math.cos(a), cy + ry * (float) Math.sin(a)));
        }
        return jittered(points);
    }

    private Multiline jittered(List<PointF> points) {
        Multiline result = new Multiline();
        PointF prev = null;
        for (PointF p : points) {
            // Both axes get Gaussian noise with a deviation of 1.2 pixels. q becomes the next
            // line's start, so the stroke stays joined despite the noise.
            PointF q = new PointF(p.x + (float) random.nextGaussian() * 1.2f, p.y + (float) random.nextGaussian() * 1.2f);
            if (prev != null) {
                result.addShape(new Line(prev, q));
            }
            prev = q;
        }
        return result;
    }

    /** One stroke through the pieces, as a finger draws them. */
    static Multiline oneStroke(Multiline... pieces) {
        Multiline result = new Multiline();
        for (Multiline piece : pieces) {
            // Pieces are jittered separately, so where one ends and the next begins their points
            // lie about a jitter apart instead of being shared.
            result.addShapes(piece.getShapes());
        }
        return result;
    }

    static Sign drawing(Multiline... strokes) {
        return new Sign("drawing", strokes);
    }

    /**
     * The order matches the expected string in drawingsMatchTheirTemplates: 1, 7, T, L, 0, C, D,
     * P, 9, 6. The last three glue line and arc pieces into a single stroke.
     */
    Sign[] drawings() {
        return new Sign[] {
            drawing(stroke(240, 100, 243, 300)),
            drawing(stroke(200, 110, 300, 105, 232, 310)),
            drawing(stroke(205, 100, 300, 102), stroke(250, 98, 255, 305)),
            drawing(stroke(210, 95, 212, 300), stroke(212, 300, 305, 298)),
            drawing(ellipse(250, 200, 48, 100, 260, 355)),
            drawing(ellipse(250, 200, 50, 100, 320, -260)),
            drawing(stroke(200, 100, 202, 300), ellipse(202, 200, 95, 100, 272, 176)),
            drawing(oneStroke(stroke(200, 300, 201, 100), ellipse(200, 150, 100, 50, 270, 180))),
            drawing(oneStroke(ellipse(250, 150, 50, 50, -45, -315), stroke(300, 150, 300, 300))),
            drawing(oneStroke(stroke(290, 100, 200, 250), ellipse(250, 250, 50, 50, 180, -360))),
        };
    }

    @Test
    public void drawingsMatchTheirTemplates() {
        SignRepo repo = SignRepoTest.load(SIGNS);
        // Characters in the order of drawings(), one per index.
        String expected = "1" + "7" + "T" + "L" + "0" + "C" + "D" + "P" + "9" + "6";
        Sign[] drawings = drawings();
        for (int i = 0; i < drawings.length; i++) {
            ShapeAnalyzer analyzer = new ShapeAnalyzer();
            // Each drawing is matched first against the flat list of every template, then through
            // the overload taking the repository with its groups; both must give the same
            // character.
            Sign found = analyzer.compareAllShapes(drawings[i], repo.getAllCharShapes());
            assertNotNull("drawing " + expected.charAt(i), found);
            assertEquals("drawing " + expected.charAt(i), expected.charAt(i), found.getCharCode());
            Sign viaGroups = analyzer.compareAllShapes(drawings[i], repo);
            assertNotNull("groups: drawing " + expected.charAt(i), viaGroups);
            assertEquals("groups: drawing " + expected.charAt(i), expected.charAt(i), viaGroups.getCharCode());
            // The detailed result must hold at most three candidates, with the right character at
            // the head.
            List<CompareDetailsResult> ranked = analyzer.compareAllShapesDetails(drawings[i], repo.getAllCharShapes()).getCompareDetails();
            assertTrue(ranked.size() <= 3);
            assertEquals(expected.charAt(i), ranked.get(0).getComparedSign().getCharCode());
        }
        // straight and cornered strokes keep their lines
        assertFalse(new ShapeAnalyzer().prepareDrawing(drawings[1], true, false).hasArc());
        assertFalse(new ShapeAnalyzer().prepareDrawing(drawing(stroke(210, 95, 212, 300, 305, 298)), true, false).hasArc());
    }

    @Test
    public void unlikeDrawingGetsNoMatchOrAWorseValue() {
        SignRepo repo = SignRepoTest.load(SIGNS);
        ShapeAnalyzer analyzer = new ShapeAnalyzer();
        // This is the best overall value for the L drawing. A lower value is a closer match, so
        // the zigzag must either find nothing or score more than 100 above it.
        float like = analyzer.compareAllShapesDetails(drawings()[3], repo.getAllCharShapes()).getCompareDetails().get(0).getOverallValue();
        Sign zigzag = drawing(stroke(200, 100, 300, 150, 200, 200, 300, 250, 200, 300));
        List<CompareDetailsResult> ranked = analyzer.compareAllShapesDetails(zigzag, repo.getAllCharShapes()).getCompareDetails();
        assertTrue(ranked.isEmpty() || ranked.get(0).getOverallValue() > like + 100);
    }

    /** The drawing in box units, as a caller completes it while the user draws. */
    static Sign inBox(Sign pixels) {
        // Read as GeometryTest's transforms are, true maps (x, y) to ((x - 200) * 0.01, (y - 100)
        // * 0.01). Pixel (200, 100) becomes (0, 0) and (300, 300) becomes (1, 2), the templates' 1
        // by 2 box.
        return pixels.transform(new PointF(200, 100), 0.01f, true);
    }

    @Test
    public void missingStrokeIsSuggestedAndFinerDrawingGetsBetterNote() {
        SignRepo repo = SignRepoTest.load(SIGNS);
        // L and T are the only candidates; the single vertical stroke fits both, and the comparer
        // must pick L.
        Sign l = repo.getCharShapes('L');
        Sign t = repo.getCharShapes('T');
        SignDetailComparer comparer = new SignDetailComparer(new ShapeAnalyzer());

        // In box units this stroke runs from about (0.03, 0.04) to (0.02, 1.96).
        CompletedSign completed = comparer.compareDrawing(inBox(drawing(stroke(203, 104, 202, 296))), l, t);
        assertEquals(l, completed.getCompareResult().getComparedSign());
        // Exactly one shape is still to be drawn: L's bottom bar from (0, 2) to (1, 2), checked by
        // its lower end near y 2 and its width near 1.
        List<ComparableShape> suggested = completed.getShapes(CompletedSign.CompletionType.SUGGESTION, CompletedSign.CompletionType.CURRENT_SUGGESTION);
        assertEquals(1, suggested.size());
        ComparableShape bar = suggested.get(0);
        assertEquals(2, Math.max(bar.getStart().y, bar.getEnd().y), 0.15);
        assertEquals(1, Math.abs(bar.getEnd().x - bar.getStart().x), 0.2);

        // The full L, drawn as a vertical and then a bottom bar, is the fine drawing. The rough
        // one leans its first stroke from x 225 to 200 and lifts the bar's end to y 255, so its
        // note must be lower.
        CompletedSign whole = comparer.compareDrawing(inBox(drawing(stroke(201, 100, 200, 299), stroke(200, 299, 299, 300))), l, t);
        float fine = whole.getSimilarityNote();
        // the template fitted onto the drawing
        Sign adjusted = whole.adjustCharSign();
        // adjustCharSign must give L's two template shapes, fitted so that their bottom and left
        // edges lie within 0.05 of the drawing's bounds.
        assertEquals(2, adjusted.getShapeList().size());
        assertEquals(whole.getBounds().rightBottom.y, adjusted.getBounds().rightBottom.y, 0.05);
        assertEquals(whole.getBounds().leftTop.x, adjusted.getBounds().leftTop.x, 0.05);
        float rough = comparer.compareDrawing(inBox(drawing(stroke(225, 100, 200, 299), stroke(200, 299, 290, 255))), l, t).getSimilarityNote();
        assertTrue(fine + " > " + rough, fine > rough);
        // a bar suggested for an E without its bottom bar is as long as the template's, scaled
        CompletedSign withoutBar = comparer.compareDrawing(inBox(drawing(stroke(210, 110, 211, 290),
                stroke(210, 110, 280, 111), stroke(211, 200, 260, 199))), repo.getCharShapes('E'));
        // The drawn spine spans y 110 to 290, which is 1.8 box units against the E template's 2.
        // The template's bottom bar from (0, 2) to (0.8, 2) is 0.8 long, so 0.8 * 0.9 = 0.72.
        assertEquals(0.72, withoutBar.getShapes(CompletedSign.CompletionType.SUGGESTION, CompletedSign.CompletionType.CURRENT_SUGGESTION)
                .get(0).getLength(), 0.05);

        // the note falls steadily from 1 to 0 over the bands of overall values
        CompareDetailsResult result = whole.getCompareResult();
        // Starting just above 1 lets a note of exactly 1 at value 0 pass the first check.
        float previous = 1.01f;
        for (float value : new float[] {0, 75, 140, 160, 310, 499}) {
            // The new addon is value minus the rest of the overall value (overall minus the old
            // addon). Where the overall value is that rest plus the addon, this sets it to value.
            result.setOverallValueAddon(value - result.getOverallValue() + result.getOverallValueAddon());
            assertTrue(value + ": " + whole.getSimilarityNote(), whole.getSimilarityNote() < previous);
            previous = whole.getSimilarityNote();
        }
        // At 499 the note must be down to zero within 0.01.
        assertEquals(0, previous, 0.01);
    }
}
