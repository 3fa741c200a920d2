/*
 * Turns each input string into a list of signs from SignRepo and draws the lines as a grid on a
 * Canvas. Each sign gets a cell whose width comes from the longest string and whose height comes
 * from the number of lines, and each line is centred horizontally. For each cell a matrix is built
 * from the DrawTextContext settings. The sign is then drawn with the optional outer paint and then
 * the main paint. In animation mode only a fraction of all signs is drawn, and the end point of
 * the partly drawn sign is returned in canvas coordinates.
 */
package eu.fenteno.mogulib2.ui.text;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

import eu.fenteno.mogulib2.sign.util.SignDrawUtils;
import eu.fenteno.mw.shapes.PointF;
import eu.fenteno.mw.shapes.Sign;
import eu.fenteno.mw.shapes.repo.SignRepo;

import java.util.ArrayList;
import java.util.List;

public class DrawText {

    @SuppressWarnings("unused")
	private static final String TAG = "DrawText";
	
    private DrawTextContext drawTextContext;
	/**
	 * One sign list per input string, in the order given.
	 */
	private List<List<Sign>> text;
	/**
	 * Holds the longest string length, not the longest sign list, so cell width follows the
	 * characters of the source strings.
	 */
	private int maxLineLength = -1;
	/**
	 * Sum of all string lengths; drawText uses it to split the animation range 0..1 evenly among
	 * signs.
	 */
	private int totalChars = 0;

	public DrawText(DrawTextContext drawTextContext, String ... text) {
		this.drawTextContext = drawTextContext;
		this.text = new ArrayList<List<Sign>>(text.length);
		for (String t : text) {
			this.text.add(SignRepo.getInstance().getMainSignsForText(t));
			int length = t.length();
			totalChars += length;
			if (length > maxLineLength) {
				maxLineLength = length;
			}
		}
	}
	
	public PointF drawText(Canvas c, RectF drawBounds) {
		return drawText(c, drawBounds, -1f);
	}
	
	/**
	 * @param animateValue float value from range 0..1 allowing partial text drawing or -1 for no animation
	 * @return point, return the end of last drawed sign in animation mode
	 */
	public PointF drawText(Canvas c, RectF drawBounds, float animateValue) {
		// Each sign takes an equal share of the range. For example, with 4 chars the step is 0.25
		// and animateValue 0.6 gives sign values 2.4, 1.4, 0.4 and -0.6. So two signs are drawn
		// fully, one is drawn 40%, and the drawing stops at the fourth.
		float animatedStep = 1f/totalChars;
		float currentAnimateValue = 0f;
		float y = drawBounds.top;
		// With no lines the loop never runs and null is returned.
		float yStep = drawBounds.height()/text.size();
		PointF currentSignEnd = null;
		for (int i = 0; i < text.size(); i++) {
			List<Sign> textLine = text.get(i);
			float xStep = drawBounds.width()/maxLineLength;
			// Centres the line in the bounds. For example, left 0, width 100 and maxLineLength 5
			// give xStep 20, so a 3-sign line starts at x = 50 - 30 = 20.
			float x = drawBounds.left + ((drawBounds.right - drawBounds.left)/2) - ((xStep*textLine.size())/2);
			for (int j = 0; j < textLine.size(); j++) {
				RectF signArea = new RectF(x, y, x + xStep, y + yStep);
				Matrix m;
				// Preserve builds the matrix through a Transformation, and any other mode uses the
				// stretched matrix; both use the same padding.
				if (drawTextContext.getScale() == DrawTextContext.Scale.Preserve) {
					SignDrawUtils.Transformation t = SignDrawUtils.getSignTransformation(signArea, drawTextContext.getSignPadding());
					m = SignDrawUtils.getSignTransformationMatrix(t, null);
				} else {
					m = SignDrawUtils.getStretchedSignTransformationMatrix(signArea, drawTextContext.getSignPadding());
				}
				
				c.save();
				// setMatrix replaces the whole canvas matrix instead of concatenating. Every path
				// through the loop body therefore restores the state, including the early break
				// below.
				c.setMatrix(m);
				
				float signAnimateValue = -1f;
				// Values from 0 animate, so 0 draws nothing and -1 draws the full text.
				if (animateValue >= 0f) {
					signAnimateValue = (animateValue - currentAnimateValue)/animatedStep;
					// A sign not begun yet, or begun at 0, ends the drawing.
					if (signAnimateValue <= 0) {
						c.restore();
						// Only this line's loop ends. currentAnimateValue is not advanced, so each
						// later line also stops at its first sign.
						break;
					}
					if (signAnimateValue > 1f) {
						// A sign whose share is fully covered is drawn complete, and it does not
						// update the returned end point.
						signAnimateValue = -1f;
					}
				}
				Sign sign = textLine.get(j);
				// A null sign leaves an empty cell but still advances x and the animation value.
				if (sign != null) {
					if (drawTextContext.getOuterTextPaint() != null) {
						if (drawTextContext.isUseOuterAsShadow()) {
							float sw = drawTextContext.getOuterTextPaint().getStrokeWidth()/2;
							// The shadow pass draws a transformed copy of the sign built with half
							// the outer paint's stroke width for both offset coordinates; the
							// outline pass draws the sign unchanged.
							Sign transformed = sign.transform(new eu.fenteno.mw.shapes.PointF(sw, sw), 1, true);
							SignDrawUtils.drawShapes(transformed, c, drawTextContext.getOuterTextPaint(), signAnimateValue);
						} else {
							SignDrawUtils.drawShapes(sign, c, drawTextContext.getOuterTextPaint(), signAnimateValue);
						}
					}
					PointF s = SignDrawUtils.drawShapes(sign, c, drawTextContext.getTextPaint(), signAnimateValue);
					if (signAnimateValue >= 0) {
						// Only partly drawn signs (value in 0..1) record an end point, so the
						// result is null when not animating.
						currentSignEnd = mapPoint(s.x, s.y, m);
					}
				}
				x += xStep;
				currentAnimateValue += animatedStep;
				c.restore();
			}
			y+= yStep;
		}
		return currentSignEnd;
	}
	
	/**
	 * Maps a point from sign space into canvas space with the same matrix used to draw the sign.
	 */
	protected PointF mapPoint(float x, float y, Matrix m) {
		float[] coords = new float[] { x, y };
		m.mapPoints(coords);
		return new PointF(coords[0], coords[1]);
	}
	
	/**
	 * Returns the stored list itself, so changes to it show in later drawing.
	 */
	public List<Sign> getTextLine(int idx) {
		return text.get(idx);
	}

}
