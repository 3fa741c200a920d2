/*
 * Maps shapes given in sign units onto a pixel area of an Android canvas and draws them, whole or
 * up to a fraction of their length. Transformations either fit a box of width 1 and height
 * h2wRatio with its aspect kept, or stretch it over the area. getSignTransformationMatrix turns a
 * Transformation into a Matrix. drawShape handles Multiline and Arc shapes and returns the end
 * point reached, which drawShapes chains over a Sign's shape list.
 */
package eu.fenteno.mogulib2.sign.util;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import eu.fenteno.mw.shapes.Arc;
import eu.fenteno.mw.shapes.ComparableShape;
import eu.fenteno.mw.shapes.Line;
import eu.fenteno.mw.shapes.Multiline;
import eu.fenteno.mw.shapes.PointF;
import eu.fenteno.mw.shapes.Sign;
import eu.fenteno.mw.shapes.util.ShapeUtils;

import java.util.ArrayList;
import java.util.List;

public class SignDrawUtils {

    public static float MAX_WIDTH = 1f;
    public static float MAX_HEIGHT = 2f;
    /**
     * Computed once at class load, so later changes to the two fields above do not update it; its
     * value there is 2.
     */
    public static float H2W_RATIO = MAX_HEIGHT / MAX_WIDTH;

    public static final Transformation getSignTransformation(RectF area, float padding) {
        return getSignTransformation(area, padding, padding, H2W_RATIO);
    }

    /**
     * Padding is a fraction of the area's size on each side. In 100x300 with padding 0.1 the
     * padded area is 80x240 at (10,30). The box height 160 fits, so density is 80 and the y offset
     * (240-160)/2 = 40, giving origin (10,70). A 200x200 area without padding fits by height
     * instead: density 100, x offset 50.
     */
    public static final Transformation getSignTransformation(RectF area, float paddingX, float paddingY, float h2wRatio) {
        RectF paddedArea = new RectF(
                area.left + area.width() * paddingX,
                area.top + area.height() * paddingY,
                area.right - area.width() * paddingX,
                area.bottom - area.height() * paddingY
        );

        float density;
        float xPadding = 0f;
        float yPadding = 0f;

        float cw1 = paddedArea.width();
        float ch1 = cw1 * h2wRatio;
        if (ch1 < paddedArea.height()) {
            density = cw1;
            yPadding = (paddedArea.height() - ch1) / 2;
        } else {
            float ch2 = paddedArea.height();
            float cw2 = ch2 / h2wRatio;
            density = ch2 / h2wRatio;
            xPadding = (paddedArea.width() - cw2) / 2;
        }

        return new Transformation(density, paddedArea.left + xPadding, paddedArea.top + yPadding);
    }

    public static final Transformation getStretchedSignTransformation(RectF area, float padding) {
        return getStretchedSignTransformation(area, padding, padding, H2W_RATIO);
    }

    /**
     * Each axis is scaled on its own, so the box fills the area. 100x300 with padding 0.1 and
     * ratio 2 gives densityX 80, densityY 240 / 2 = 120, origin (10,30).
     */
    public static final Transformation getStretchedSignTransformation(RectF area, float paddingX, float paddingY, float h2wRatio) {
        float densityX = area.width() * (1 - 2 * paddingX );
        float densityY = area.height() * (1 - 2 * paddingY ) / h2wRatio;

        float xPadding = area.width() * paddingX;
        float yPadding = area.height() * paddingY;

        return new Transformation(densityX, densityY, area.left + xPadding, area.top + yPadding);
    }


    public static final Matrix getSignTransformationMatrix(RectF area, float padding) {
        return getSignTransformationMatrix(area, padding, null);
    }


    public static final Matrix getSignTransformationMatrix(RectF area, float padding, float h2wRatio) {
        return getSignTransformationMatrix(area, padding, null, h2wRatio);
    }

    public static final Matrix getSignTransformationMatrix(RectF area, float paddingX, float paddingY, float h2wRatio) {
        return getSignTransformationMatrix(area, paddingX, paddingY, null, h2wRatio);
    }

    public static final Matrix getStretchedSignTransformationMatrix(RectF area, float padding) {
        return getSignTransformationMatrix(getStretchedSignTransformation(area, padding), null);
    }

    public static final Matrix getSignTransformationMatrix(RectF area, float padding, PointF postTranslate) {
        Transformation t = getSignTransformation(area, padding);
        return getSignTransformationMatrix(t, postTranslate);
    }

    public static final Matrix getSignTransformationMatrix(RectF area, float padding, PointF postTranslate, float h2wRatio) {
        Transformation t = getSignTransformation(area, padding, padding, h2wRatio);
        return getSignTransformationMatrix(t, postTranslate);
    }

    public static final Matrix getSignTransformationMatrix(RectF area, float paddingX, float paddingY, PointF postTranslate, float h2wRatio) {
        Transformation t = getSignTransformation(area, paddingX, paddingY, h2wRatio);
        return getSignTransformationMatrix(t, postTranslate);
    }

    /**
     * The scale is set before the translation, so offsets stay in pixels: x maps to x * densityX +
     * xPadding + postTranslate.x, and likewise y. A null postTranslate adds nothing.
     */
    public static final Matrix getSignTransformationMatrix(Transformation t, PointF postTranslate) {
        Matrix matrix = new Matrix();

        matrix.setScale(t.densityX, t.densityY);
        matrix.postTranslate(t.xPadding + (postTranslate != null ? postTranslate.x : 0), t.yPadding + (postTranslate != null ? postTranslate.y : 0));
        return matrix;
    }

    public static final PointF drawShape(ComparableShape shape, Canvas c, Paint paint) {
        return drawShape(c, shape, paint, -1);
    }

    /**
     * Returns the end of the last shape, or null for an empty list.
     */
    public static final PointF drawShapes(List<ComparableShape> shapes, Canvas c, Paint paint) {
        PointF lastPoint = null;
        for (ComparableShape shape : shapes) {
            lastPoint = drawShape(shape, c, paint);
        }
        return lastPoint;
    }

    /**
     * A negative part draws everything. Otherwise shapes are drawn while the summed length is
     * below part of the sign's length, and the shape crossing that point gets the remaining
     * fraction. Lengths 3 and 5 with part 0.5 target 4: the first is drawn whole, the second at
     * 1/5. A part of 0 draws nothing and returns null.
     */
    public static final PointF drawShapes(Sign sign, Canvas c, Paint paint, float part) {
        PointF result;
        if (part < 0) {
            result = drawShapes(sign.getShapeList(), c, paint);
        } else {
            float len = 0f;
            float targetLen = part * sign.getLength();
            result = null;
            for (int i = 0; i < sign.getShapeList().size() && len < targetLen; i++) {
                ComparableShape shape = sign.getShapeList().get(i);
                float shapeLen = shape.getLength();
                float restLen = targetLen - len;

                result = drawShape(c, shape, paint, restLen > shapeLen ? -1f : restLen / shapeLen);
                len += shapeLen;
            }
        }
        return result;
    }

    /**
     * Any part not above 0 draws the whole shape. Every non-Multiline shape is cast to Arc, so
     * other ComparableShape types throw ClassCastException.
     */
    public static final PointF drawShape(Canvas c, ComparableShape shape, Paint linePaint, float part) {
        PointF end;
        if (shape instanceof Multiline) {
            Multiline s = (Multiline) shape;
            if (part > 0) {
                // Passes the shortened length, total times part, to ShapeUtils.cutOrExtendLine.
                s = (Multiline) ShapeUtils.cutOrExtendLine(s, s.getLength() * part);
            }
            ArrayList<Line> copy = new ArrayList<>(s.getShapes());
            for (Line l : copy) {
                c.drawLine(l.start.x, l.start.y, l.end.x, l.end.y, linePaint);
            }
            end = s.getEnd();
        } else {
            Arc arc = (Arc) shape;
            eu.fenteno.mw.shapes.RectF b = arc.getBounds();

            float angle;
            if (part > 0) {
                // Only the sweep shrinks, from the same start: sweep 180 with part 0.25 draws 45
                // degrees.
                angle = arc.sweepAngle * part;
            } else {
                angle = arc.sweepAngle;
            }
            c.drawArc(new RectF(b.leftTop.x, b.leftTop.y, b.rightBottom.x, b.rightBottom.y), arc.startAngle, angle, false, linePaint);

            // The returned end comes from an Arc with the drawn sweep and the same bounds.
            end = new Arc(arc.startAngle, angle, arc.getBounds()).getEnd();
        }

        return end;
    }

    public static final void drawRect(Canvas c, eu.fenteno.mw.shapes.RectF rect, Paint paint) {
        c.drawRect(new RectF(rect.leftTop.x, rect.leftTop.y, rect.rightBottom.x, rect.rightBottom.y), paint);
    }

    /**
     * Holds pixels per sign unit on each axis and the pixel offset of the sign origin. The
     * three-argument constructor sets one uniform scale.
     */
    public static class Transformation {
        public float densityX;
        public float densityY;
        public float xPadding;
        public float yPadding;

        public Transformation(float density, float xPadding, float yPadding) {
            this.densityX = density;
            this.densityY = density;
            this.xPadding = xPadding;
            this.yPadding = yPadding;
        }

        public Transformation(float densityX, float densityY, float xPadding, float yPadding) {
            this.densityX = densityX;
            this.densityY = densityY;
            this.xPadding = xPadding;
            this.yPadding = yPadding;
        }

        @Override
        public String toString() {
            return "Transformation{" +
                    "densityX=" + densityX +
                    ", densityY=" + densityY +
                    ", xPadding=" + xPadding +
                    ", yPadding=" + yPadding +
                    '}';
        }
    }

}
