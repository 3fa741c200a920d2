/*
 * Draws a plain analog clock in dial units, with a white ring of radius 0.5 centred on 0.5, 0.5,
 * so the canvas matrix is expected to scale that square to the view. initPaints has to run before
 * either draw method, because every Paint field stays null until then. drawZifferblatt draws the
 * ring, the minute ticks and the hour digits, and highlights the tick and digit that match the
 * current time. drawTime rotates two hand lines from a common upright pose and writes the minute
 * value just outside the ring. Background, sun and moon, and popup help draw nothing in this skin.
 */
package eu.fenteno.learnaclock.skins;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.view.View;

import eu.fenteno.learnaclock.TimeContext;

/** 
 * Classic Skin is a simple and serious skin.
 */
public class ClassicSkin extends AbstractSkin {
    
    private Paint zifferPaint;
    private Paint zifferPaintHlt;
    private Paint minZifferPaint;
    private Paint circlePaint;
    private Paint minutePaint;
    private Paint minutePaintHlt;
    private Paint minute15Paint;
    private Paint minute15PaintHlt;
    private Paint minArrowPaint;
    private Paint hourArrowPaint;
    
    /**
     * Draw time on canvas.
     */
    public void drawTime(Canvas c, TimeContext timeCtx) {
    
        // Kept so that each hand rotation starts from it and the text afterwards is drawn
        // unrotated.
        Matrix originalMatrix = c.getMatrix();
        // Each minute is 6 degrees, so 60 minutes make a full turn.
        float degrees = timeCtx.time.getMinutes() * 6;
        setRotateMatrix(originalMatrix, degrees, c);
        // The hand is drawn pointing to 12 before rotation, from just below the centre at 0.55 up
        // to 0.15.
        c.drawLine(0.5F, 0.55F, 0.5F, 0.15F, minArrowPaint);
        
        // The hour hand moves 30 degrees per hour and shares in the minutes, so 3:30 gives 3.5 *
        // 30 = 105 degrees.
        degrees = ((float)timeCtx.time.getHours() + (float)timeCtx.time.getMinutes() / 60) * 30;
        setRotateMatrix(originalMatrix, degrees, c);
        c.drawLine(0.5F, 0.55F, 0.5F, 0.25F, hourArrowPaint);
        c.setMatrix(originalMatrix);
        
        float r = minZifferPaint.getTextSize();
        // The radius 0.5 plus the text size puts the label just outside the ring, and the -90
        // shift moves the circle helper's 0 degrees from 3 o'clock to 12, so minute 15 lands at
        // 1.08, 0.5.
        PointF point = calculateCirclePoint(0.5F + r, 0.5F, 0.5F, timeCtx.time.getMinutes() * 6 - 90);
        // Text is drawn from its baseline, so half the text size is added to centre it vertically
        // on the computed point.
        c.drawText(String.valueOf(timeCtx.time.getMinutes()), point.x, point.y+ minZifferPaint.getTextSize() / 2, minZifferPaint);
    }
    
    /**
     * Draw the "Ziffer" (numbers and minute sircles) on the background.
     */
    public void drawZifferblatt(Canvas c, TimeContext timeCtx, Resources resources) {
        c.drawCircle(0.5F, 0.5F, 0.5F, circlePaint);
        Matrix originalMatrix = c.getMatrix();

        // Tick spacing in degrees: 5 minutes gives 30, so there is a tick per hour, while 60 gives
        // 360 and leaves only the 12 o'clock tick.
        int step = getMinimalMinutes() * 6;
        for (int i = 0; i < 360; i += step) {
            setRotateMatrix(originalMatrix, i, c);
            // Ticks at whole-hour positions are 0.05 long and all others 0.02, and the positions
            // at 0, 90, 180 and 270 use the thicker quarter paints.
            float lineHeight = i % 30 == 0 ? 0.05F : 0.02F;
            // The tick whose minute, i / 6, equals the current minute gets the highlight paint; a
            // minute that is not on the tick grid lights no tick.
            boolean highliedMinute = i / 6 == timeCtx.time.getMinutes();
            c.drawLine(0.5F, 0, 0.5F, lineHeight, 
                    i % 90 == 0 ? 
                            highliedMinute ? minute15PaintHlt : minute15Paint : 
                            highliedMinute ? minutePaintHlt : minutePaint);
        }
        c.setMatrix(originalMatrix);
        
        if (isDrawZiffer()) {
            // Starting at -60 places digit 1 at 30 degrees clockwise from the top, and each
            // further hour adds 30.
            int i = -60;
            for (int h = 1; h <= 12; h++) {
                // The radius 0.5 minus twice the text size, 0.38 with the 0.06 size, keeps the
                // digits inside the ring.
                float r = 2 * zifferPaint.getTextSize();
                PointF point = calculateCirclePoint(0.5F - r, 0.5F, 0.5F, i);
                boolean lit = h == timeCtx.time.getHoursAs12();
                c.drawText(String.valueOf(h), point.x, point.y + zifferPaint.getTextSize() / 2, lit ? zifferPaintHlt : zifferPaint);
                i += 30;
            }                                        
        }
    }
    
    public void initPaints(View parentView, Resources resources) {
        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setARGB(255, 255, 255, 255);
        // Widths are divided by the display density, so the same dial-unit width gives thinner
        // strokes on denser screens.
        circlePaint.setStrokeWidth(0.03F / parentView.getResources().getDisplayMetrics().density);
        circlePaint.setStyle(Paint.Style.STROKE);
        
        minutePaint = new Paint(circlePaint);
        minutePaint.setStrokeWidth(0.01F / parentView.getResources().getDisplayMetrics().density);

        minutePaintHlt = new Paint(minutePaint);
        minutePaintHlt.setARGB(255, 0, 196, 0);
        
        minute15Paint = new Paint(minutePaint);
        minute15Paint.setStrokeWidth(0.03F / parentView.getResources().getDisplayMetrics().density);

        minute15PaintHlt = new Paint(minute15Paint);
        minute15PaintHlt.setARGB(255, 0, 196, 0);
        
        minArrowPaint = new Paint(circlePaint);
        minArrowPaint.setStrokeWidth(0.05F / parentView.getResources().getDisplayMetrics().density);
        minArrowPaint.setARGB(255, 0, 128, 0);
        
        hourArrowPaint = new Paint(circlePaint);
        hourArrowPaint.setStrokeWidth(0.06F / parentView.getResources().getDisplayMetrics().density);
        hourArrowPaint.setARGB(255, 0, 0, 100);
        
        zifferPaint = new Paint();
        zifferPaint.setAntiAlias(true);
        zifferPaint.setARGB(255, 255, 255, 255);
        zifferPaint.setTextAlign(Paint.Align.CENTER);
        // Text sizes are in dial units, because the canvas matrix does the scaling.
        zifferPaint.setTextSize(0.06F);
        
        zifferPaintHlt = new Paint(zifferPaint);
        zifferPaintHlt.setARGB(255, 138, 213, 240);
        zifferPaintHlt.setTypeface(Typeface.create((String)null, Typeface.BOLD));

        minZifferPaint = new Paint();
        minZifferPaint.setAntiAlias(true);
        minZifferPaint.setARGB(255, 0, 128, 0);
        minZifferPaint.setTextAlign(Paint.Align.CENTER);
        minZifferPaint.setTextSize(0.08F);

    }
    
    public void drawBackground(Canvas c) {
        // No background
    }

    public void drawSunAndMoon(Context context, Canvas c, TimeContext timeCtx) {
        // No Sun and moon
    }
    
    public void showPopupHelp(Canvas c, TimeContext timeCtx, Context context, View view) {
        // No popup help
    }
}
