/*
 * Loads template signs and groups from Properties text into the shared SignRepo and checks what
 * the repository hands back. It checks counts, strokes and arcs per character, and lookup by id,
 * category and group. It also checks a reload and the refusal of a malformed shape.
 * RecognitionTest builds its repository through load as well.
 */
package eu.fenteno.mw.shapes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import eu.fenteno.mw.shapes.repo.SignRepo;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/** Template signs and groups load from a Properties stream. */
public class SignRepoTest {

    /**
     * Lines starting with # are comments. Parentheses make two lines one stroke, so 7 has one
     * shape of two lines while L has two shapes. ch.76.s0 is L's Simple variant and adds no
     * character to the count of 4.
     */
    public static final String SIGNS = String.join("\n",
            "# 1: one line; 7: a stroke of two lines; 0: an ellipse; L: two strokes",
            "ch.49=L[0.5,0],[0.5,2]",
            "ch.55=(L[0,0],[1,0] L[1,0],[0.3,2])",
            "ch.48=A[0,0,1,2;0,360]",
            "ch.76=L[0,0],[0,2] L[0,2],[1,2]",
            "ch.76.s0=L[0,0],[0,2]",
            "group.a=49,55",
            "group.b=48,76");

    public static SignRepo load(String text) {
        // Resets the shared instance with null before reading; the reload at the end of
        // loadsSignsAndGroups passes true instead.
        SignRepo.setInstance(null);
        return SignRepo.getInstance(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void loadsSignsAndGroups() {
        SignRepo repo = load(SIGNS);
        assertEquals(4, repo.getTotalCharCount());

        Sign seven = repo.getCharShapes('7');
        assertEquals(1, seven.getShapeList().size());
        Multiline stroke = (Multiline) seven.getShapeList().get(0);
        assertEquals(2, stroke.getShapesCount());
        // The lines (0, 0)-(1, 0) and (1, 0)-(0.3, 2) measure 1 and hypot(0.7, 2).
        assertEquals(1 + (float) Math.hypot(0.7, 2), stroke.getLength(), 1e-4);

        Sign zero = repo.getSignById("48");
        assertTrue(zero.getShapeList().get(0) instanceof Arc);
        assertEquals('0', zero.getCharCode());

        assertEquals(2, repo.getCharShapes('L').getShapeList().size());
        // L's Simple category holds the one-line ch.76.s0.
        assertEquals(1, repo.getSignsForCategory('L', SignRepo.SignCategory.Simple).get(0).getShapeList().size());
        assertNull(repo.getCharShapes('x'));
        assertSame(zero, repo.getAllCharShapes(true)[0]);
        assertNull(repo.getAllCharShapes(true)[1]);

        assertEquals(2, repo.getGroups().size());
        // Group b is the second group and holds the very sign object found by id 48.
        assertSame(repo.getSignById("48"), repo.getGroups().get(1).get(0));

        // a reload takes the place of what was loaded; arc numbers may have two decimals
        SignRepo.getInstance(new ByteArrayInputStream("ch.48=A[0,0,1,2;0.25,-359.75]\ngroup.b=48".getBytes(StandardCharsets.UTF_8)), true);
        // The reload fills the same instance, so repo, fetched before it, now sees one character
        // and one group.
        assertEquals(1, repo.getTotalCharCount());
        assertEquals(1, repo.getGroups().size());
        assertEquals(-359.75f, ((Arc) repo.getCharShapes('0').getShapeList().get(0)).sweepAngle, 1e-4);
        assertSame(repo.getCharShapes('0'), repo.getAllCharShapes(true)[0]);
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesMalformedShape() {
        // An L with only one point must be refused with IllegalArgumentException.
        load("ch.49=L[0.5,0]");
    }
}
