/*
 * Maps each reported circle from viewBox coordinates into the target rectangle and draws its fill
 * and then its stroke. onViewBox must come before the shapes: without it the scale stays 1 and the
 * offset 0, so shapes are drawn in document units shifted to the rectangle's top-left.
 */
package eu.fenteno.mogulib2.svg;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import eu.fenteno.svglib.SvgReaderListener;

/**
 * Draws the shapes that an svg reader reports onto a Canvas, scaled from the document's viewBox
 * into the given rectangle. With the two Paints given, they replace the document's colours.
 */
public class SvgCanvasListener implements SvgReaderListener {
    private final Canvas canvas;
    private final RectF position;
    private final Paint fillPaint;
    private final Paint strokePaint;
    /**
     * True only through the two-argument constructor, whose fresh anti-aliased paints are restyled
     * for each shape with the document's colour.
     */
    private final boolean ownColors;
    private float viewX, viewY, scaleX = 1, scaleY = 1;

    public SvgCanvasListener(Canvas canvas, RectF position) {
        this(canvas, position, new Paint(Paint.ANTI_ALIAS_FLAG), new Paint(Paint.ANTI_ALIAS_FLAG), true);
    }

    public SvgCanvasListener(Canvas canvas, RectF position, Paint fillPaint, Paint strokePaint) {
        this(canvas, position, fillPaint, strokePaint, false);
    }

    private SvgCanvasListener(Canvas canvas, RectF position, Paint fillPaint, Paint strokePaint, boolean ownColors) {
        this.canvas = canvas;
        this.position = position;
        this.fillPaint = fillPaint;
        this.strokePaint = strokePaint;
        this.ownColors = ownColors;
    }

    @Override
    public void onViewBox(float x, float y, float width, float height) {
        viewX = x;
        viewY = y;
        // Example: a viewBox 100 wide drawn into a rectangle 200 wide gives scaleX 2, so a point
        // at viewBox x 10 lands 20 right of position.left.
        scaleX = position.width() / width;
        scaleY = position.height() / height;
    }

    @Override
    public void onCircle(float cx, float cy, float r, Integer fill, Integer stroke, float strokeWidth) {
        // The circle's bounding box is mapped separately in x and y, so unequal scales draw it as
        // an ellipse.
        RectF oval = new RectF(position.left + (cx - r - viewX) * scaleX, position.top + (cy - r - viewY) * scaleY,
                position.left + (cx + r - viewX) * scaleX, position.top + (cy + r - viewY) * scaleY);
        if (fill != null) {
            canvas.drawOval(oval, paint(fillPaint, Paint.Style.FILL, fill, 0));
        }
        if (stroke != null) {
            // The stroke width is scaled by scaleX only, whatever scaleY is.
            canvas.drawOval(oval, paint(strokePaint, Paint.Style.STROKE, stroke, strokeWidth * scaleX));
        }
    }

    private Paint paint(Paint paint, Paint.Style style, int color, float width) {
        // Caller-supplied paints are returned untouched, so their own style, colour and stroke
        // width are used, and the document's colour and width are ignored.
        if (!ownColors) {
            return paint;
        }
        paint.setStyle(style);
        paint.setColor(color);
        paint.setStrokeWidth(width);
        return paint;
    }
}
