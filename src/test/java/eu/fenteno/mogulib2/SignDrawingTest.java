/*
 * Draws with native Robolectric graphics so bitmap pixels can be checked. Signs come from the
 * store loaded through SignRepoTest: one test draws the "7" with SignDrawUtils into a canvas
 * mapped onto a rectangle and checks the pen end and pixels, and the other draws the text "17"
 * with DrawText at several animation fractions. A third test feeds values to HistoryAnimator and
 * checks which ones are reported as new and how containsHistory uses an equalizer that can be
 * replaced.
 */
package eu.fenteno.mogulib2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import eu.fenteno.mogulib2.anim.HistoryAnimator;
import eu.fenteno.mogulib2.sign.util.SignDrawUtils;
import eu.fenteno.mogulib2.ui.text.DrawText;
import eu.fenteno.mogulib2.ui.text.DrawTextContext;
import eu.fenteno.mw.shapes.PointF;
import eu.fenteno.mw.shapes.Sign;
import eu.fenteno.mw.shapes.SignRepoTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** A sign from the store drawn into a rectangle; the history of passed values. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignDrawingTest {

    @Test
    public void drawsSignWholeAndInPartIntoRectangle() {
        Sign seven = SignRepoTest.load(SignRepoTest.SIGNS).getCharShapes('7');
        Bitmap bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The matrix maps sign units onto the 100 x 200 pixel rectangle, so the sign's end point
        // (0.3, 2) lands near pixel (31, 197).
        canvas.setMatrix(SignDrawUtils.getSignTransformationMatrix(new RectF(0, 0, 100, 200), 0));
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(0.05f);

        // half of the length: the whole top bar (1) and a fraction of the diagonal
        PointF end = SignDrawUtils.drawShapes(seven, canvas, paint, 0.5f);
        // After the top bar of length 1, half the total length minus 1 is left for the diagonal,
        // which runs from (1, 0) by -0.7 in x and 2 in y; it is about 2.119 long, and the pen
        // stands that share of the way along it.
        float half = seven.getLength() / 2 - 1;
        float diagonal = (float) Math.hypot(0.7, 2);
        assertEquals(1 - 0.7f * half / diagonal, end.x, 1e-3);
        assertEquals(2 * half / diagonal, end.y, 1e-3);
        assertEquals(Color.BLACK, bitmap.getPixel(50, 1));
        // A pixel near the end of the diagonal is still undrawn at half the length.
        assertFalse(bitmap.getPixel(36, 195) == Color.BLACK);

        // With -1 the whole sign is drawn, and the returned end is the diagonal's end point (0.3,
        // 2).
        end = SignDrawUtils.drawShapes(seven, canvas, paint, -1);
        assertEquals(0.3f, end.x, 1e-4);
        assertEquals(2f, end.y, 1e-4);
        assertEquals(Color.BLACK, bitmap.getPixel(31, 197));
    }

    @Test
    public void drawTextDrawsTheStoreSignsAndTellsThePenPosition() {
        SignRepoTest.load(SignRepoTest.SIGNS);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(0.1f);
        DrawText text = new DrawText(new DrawTextContext(paint), "17");

        // each character gets half of the animation: at 0.75 the "7" is drawn to half its length
        PointF pen = text.drawText(canvas, new RectF(0, 0, 200, 200), 0.75f);
        // With a total length of 3.12 (bar 1 plus diagonal about 2.119), half is 1.56, leaving
        // 0.56 on the diagonal, about 0.264 of it; the "7" is placed at (125, 50) with 50 pixels
        // per unit, so the pen is near (165.8, 76.4).
        float along = (3.12f / 2 - 1) / (float) Math.hypot(0.7, 2);
        assertEquals(125 + 50 * (1 - 0.7f * along), pen.x, 0.5);
        assertEquals(50 + 50 * 2 * along, pen.y, 0.5);
        assertEquals(Color.BLACK, bitmap.getPixel(50, 100));
        assertFalse(bitmap.getPixel(142, 147) == Color.BLACK);

        // Without a fraction the whole text is drawn and no pen position is returned.
        assertEquals(null, text.drawText(canvas, new RectF(0, 0, 200, 200)));
        assertEquals(Color.BLACK, bitmap.getPixel(141, 146));

        // at 0 nothing is drawn yet; at 0.5 the pen stands at the end of the "1"
        Bitmap start = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        // A new bitmap keeps these checks free of the pixels drawn above.
        assertEquals(null, text.drawText(new Canvas(start), new RectF(0, 0, 200, 200), 0f));
        assertFalse(start.getPixel(50, 100) == Color.BLACK);
        pen = text.drawText(new Canvas(start), new RectF(0, 0, 200, 200), 0.5f);
        assertEquals(50, pen.x, 0.5);
        assertEquals(150, pen.y, 0.5);
    }

    @Test
    public void historyReportsEachNewValueOnceAndComparesThroughEqualizer() {
        // The listener hears each value only the first time it is added, so the second 3 is not
        // reported.
        HistoryAnimator<Integer> animator = new HistoryAnimator<>();
        List<Integer> reported = new ArrayList<>();
        animator.setOnNewHistoryValueListener(reported::add);
        animator.addHistory(3);
        animator.addHistory(7);
        animator.addHistory(3);
        assertEquals(List.of(3, 7), reported);
        assertTrue(animator.containsHistory(7));
        assertFalse(animator.containsHistory(8));
        // Once the equalizer is set, containsHistory matches any saved value within 1: 8 matches
        // the saved 7, while 5 is 2 away from both 3 and 7.
        animator.setEqualizer((saved, value) -> Math.abs(saved - value) <= 1);
        assertTrue(animator.containsHistory(8));
        assertFalse(animator.containsHistory(5));
    }
}
