/*
 * Draws one clock skin onto a Canvas whose matrix places the clock centre at (0.5, 0.5) with the
 * face inside 0..1, so every size and position here is a fraction of the face. initPaints must run
 * first, because every other method reads the paint and bitmap fields it builds. drawBackground,
 * drawZifferblatt, drawTime, showPopupHelp and drawSunAndMoon each paint one layer. Arrows and
 * marks are drawn in the 12 o'clock position after setRotateMatrix rotates a saved matrix, and
 * that matrix is set back afterwards. In 24-hour mode getScaleFactor shrinks the face to 0.9 to
 * free an outer ring for sun and moon. The animation state in TimeContext decides which parts
 * appear and greys the face.
 */
package eu.fenteno.learnaclock.skins;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader.TileMode;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;

import eu.fenteno.learnaclock.TimeContext;
import eu.fenteno.learnaclock.anim.ZiBlaAnimState;
import eu.fenteno.learnaclock.anim.ZiBlaAnimState.EnumState;
import eu.fenteno.learnaclock.anim.ZiBlaAnimState.HourState;
import eu.fenteno.learnaclock.anim.ZiBlaAnimState.MinuteState;
import eu.fenteno.learnaclock.anim.ZiBlaAnimState.StateEnum;
import eu.fenteno.learnaclock.base.R;
import eu.fenteno.learnaclock.util.DayEveningNightMorningDefImpl;
import eu.fenteno.learnaclock.util.time.Time;
import eu.fenteno.mogulib2.svg.SvgCanvasListener;
import eu.fenteno.svglib.SvgReader;
import eu.fenteno.svglib.SvgReaderListener;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class draws the clock face, the arrows, the popup help and the sun and moon.
 *
 */
public class ModernSkin extends AbstractSkin {
	private static final String TAG = "ModernSkin";
	
	/**
	 * Loaded from a drawable resource in initPaints and drawn by drawHandBitmap in device pixels,
	 * so its size does not follow the face scaling.
	 */
	private Bitmap handBitmap;
	/**
	 * The pressed minute ring, minZiffPaint1 and hourZiffPaint2 carry tiled bitmap shaders whose
	 * local matrix drawZifferblatt resets on every call.
	 */
	private Paint  minZiffPaintPressed;
	private Paint  minZiffPaint1;
	private Paint  minZiffPaintOuter;
	private Paint  hourZiffPaint1;
	private Paint  hourZiffPaint2;
	private Paint  minutePaint;
	private Paint  minutePaintHlt;
	/**
	 * Used only for the marks at multiples of 90 degrees; initPaints builds these as unchanged
	 * copies of the normal mark paints, so quarter marks differ only in size.
	 */
	private Paint minute15Paint;
	private Paint minute15PaintHlt;
	private Paint  minArrowPaint;
	private Paint  sourceMinArrowPaint;
	private Paint  activeArrowOuterPaint;
	private Paint  activeMinArrowPaint;
	private Paint  pressedArrowPaint;
	private Paint  hourArrowPaint;
	private Paint  sourceHourArrowPaint;
	private Paint  activeHourArrowPaint;;
	/**
	 * Outline for arrows that are not being dragged: the source-time arrows and, on the standard
	 * clock, the hour arrow.
	 */
	private Paint  passiveArrowOuterPaint; 
	private Paint  zifferPaint;
	private Paint  zifferPaintAnimHlt;
	private Paint  zifferPaintHlt;
	private Paint  zifferPaint012;
	private Paint  zifferPaintHlt012;
	private Paint  zifferPaint012Small;
	private Paint  middlePointPaint;
	private Paint  animatedHourHltPaint;
	private Paint  animatedMinHltPaint;
	private Paint  helpArrowPaintMin;
	private Paint  helpArrowPaintHour;
	private Paint  eyesPaint;
	private Paint  eyesApplePaint;
	private Paint  backgroundPaint;
	private Paint  attemptsBkgPaint;
	private Paint  strikePaint;
	private Paint  attemptsPaint;
	private Paint  inlineHelpHlt;
	private Paint zifferMinPaint;
	private Paint handPaint;
	private Paint popupHelpTextPaint;
	private Paint popupHelpBkgPaint;
	private Paint popupHelpOuter;
	/**
	 * Besides the popup divider line, it is passed as fill and stroke to SvgCanvasListener for the
	 * grey sun and moon drawn below the horizon.
	 */
	private Paint popupHelpGrayOuter;
	private Paint sourceArcPaintHours;
	private Paint sourceArcPaintMinutes;
	private Paint sourceArrowFillPaint;
	private Paint sourceArrowOuter;
	/**
	 * These two have no shader at init; drawShine installs a new RadialGradient on sunShinePaint
	 * on every call.
	 */
	private Paint sunShinePaint;
	private Paint moonShinePaint;
	private Paint timeOfDayPaint;

	/**
	 * Eye sizes in face units; the pupil radius works out to 0.09 / 3.5, about 0.0257.
	 */
	private static float EYE_WIDTH = 0.12f;
	private static float EYE_HEIGHT = 0.09f;
	private static float EYE_APPLE_RADIUS = EYE_HEIGHT / 3.5f;
	
	private static final String[] SKY_COLORS_DAYLIGHT = {"9cbfeb", "bdd1ea", "1573e8", "3d89e7", "0854b3", "0d65d2", "233a58", "3a5e8f"};
	/**
	 * Twenty-four RRGGBB strings, one per hour of the day, indexed by getHours() in drawShine,
	 * which prefixes "#FF" for full alpha, so the hour must lie in 0..23.
	 */
	private static final String[] SKY_COLORS = {"233a58", "233a58", "233a58", "233a58", "3b5c86", "7099ca", "8baed9", "91b0d5", "9cbfeb", "75aaea", "649fe8", "3e8beb",
		"3486eb", "217beb", "1573e8", "0a6fec", "0767de", "095fca", "0a5abd", "0854b3", "074797", "233a58", "233a58", "233a58"};
	/**
	 * Also 24 entries indexed by hour; drawShine uses it as the gradient centre colour for the sun
	 * only.
	 */
	private static final String[] SKY_COLORS_LIGHT = {"aec7e6", "aec7e6", "aec7e6", "aec7e6", "d0e2f7", "d0e2f7", "f07b7b", "fdf98f", "fdf98f", "fdf98f",
		"fdf98f", "fdf98f", "fdf98f", "fdf98f", "fdf98f", "fdf98f", "fdf98f", "fdf98f", "e04141", "d0e2f7", "d0e2f7", 
		"aec7e6", "aec7e6", "aec7e6"};
	/**
	 * Asset base names; drawSvg turns them into the path svg/<name>.svg.
	 */
	private static final String SUN_SVG = "sun4";
	private static final String MOON_SVG = "moon3";
	
	/**
	 * Draws the arrows, the source-to-target arc, the hand bitmap, the centre dot and the minute
	 * marks, then greys the whole face while an animation runs.
	 */
	@Override
	public void drawTime(Canvas canvas, final TimeContext timeCtx) {
		// Each rotation below starts from this matrix, and canvas.setMatrix(originalMatrix) puts
		// it back so later parts are not drawn rotated.
		final Matrix originalMatrix = canvas.getMatrix();
		final float fac = getScaleFactor();
		
		boolean showHelp = false;
		
		// Help arrows are painted first so the real arrows cover them; when they show,
		// drawHelpArrow also draws the hand bitmap, so the later call is skipped.
		if( timeCtx.getExercise() != null && timeCtx.getExercise().isShowHelp() && timeCtx.helpTime != null) {
			drawHelpArrow(canvas, timeCtx, originalMatrix);
			showHelp = true;
		} 
		
		// Hour-only clock
		if( getMinimalMinutes() == 60 ) {
			//DIFF Source arc
			if( timeCtx.sourceTime != null && timeCtx.isShowSourceTime() && checkAnimEnumState(StateEnum.HourArrow, timeCtx) && timeCtx.sourceTime.getHours() != timeCtx.time.getHours() ) {
				// The arc shows only when a source time exists, showing it is enabled, the
				// animation has reached the hour arrow, and the hours differ. Arcs always run from
				// the smaller to the larger hour at 30 degrees per hour, starting at 270 because
				// drawArc counts 0 at 3 o'clock. Example: source 2, target 5 gives start 330 and
				// sweep 90.
				float arcArrowOffset;
				float arcStartFull, arcEndFull;
				float arrowOffset;
				
				// The source arrow is drawn in lighter paints before the current arrow, which is
				// painted over it.
				drawHours(canvas, timeCtx, timeCtx.sourceTime, originalMatrix, passiveArrowOuterPaint, sourceHourArrowPaint);
				final float radius = 0.36f;
				// Radius 0.36*fac matches the hour dial circle drawn in drawZifferblatt, so the
				// wedge fills that dial.
				final RectF rect = new RectF(0.5f-radius*fac, 0.5f-radius*fac, 0.5f+radius*fac, 0.5f+radius*fac);
				// Direction picks which side of the tip the arrowhead base sits on. The stroke is
				// shortened by 2 degrees, and moving backward its start also shifts by 2, so in
				// both directions a 2 degree gap stays at the target end where the head is drawn.
				if( timeCtx.time.getHours() > timeCtx.sourceTime.getHours() ) {
					arcStartFull = timeCtx.sourceTime.getHoursAsFloat();
					arcEndFull = timeCtx.time.getHoursAsFloat();
					arrowOffset = -0.03f;
					arcArrowOffset = 0;
				} else {
					arcEndFull = timeCtx.sourceTime.getHoursAsFloat();
					arcStartFull = timeCtx.time.getHoursAsFloat();
					arrowOffset = 0.03f;
					arcArrowOffset = 2;
				}
				
				// Arc
				canvas.setMatrix(originalMatrix);
				// useCenter true draws a filled pie wedge rather than a bare arc.
				canvas.drawArc(rect, 270f+(30f*arcStartFull), (arcEndFull-arcStartFull)*30f, true, sourceArcPaintHours);
				// Arc-arrow
				final float arcStrokeOffset = 0.0025f;
				final RectF arcStrokeRect = new RectF(0.5f-0.2f-arcStrokeOffset, 0.5f-0.2f-arcStrokeOffset, 0.5f+0.2f+arcStrokeOffset, 0.5f+0.2f+arcStrokeOffset);
				// Drawn through drawArcWorkaround, so the angles are taken in device space and the
				// stroke width of sourceArrowOuter is in pixels.
				drawArcWorkaround(canvas, arcStrokeRect, 270f+(30f*arcStartFull)+arcArrowOffset, (arcEndFull-arcStartFull)*30f-2f, false, sourceArrowOuter);

				// Arc arrow
				final Path path = new Path();
				final float arrowHeight = 0.02f;
				final float arrowLength = 0.3f*fac;
				path.moveTo(0.5f+arrowOffset, arrowLength+arrowHeight*fac);
				path.lineTo(0.5f+arrowOffset, arrowLength-arrowHeight*fac);
				path.lineTo(0.5f            , arrowLength);
				path.lineTo(0.5f+arrowOffset, arrowLength+arrowHeight*fac);
				
				setRotateMatrix(originalMatrix, timeCtx.time.getHoursAsFloat()*30f, canvas);
				canvas.drawPath(path, sourceArrowFillPaint);
			}
			
			// A pressed arrow swaps both the outline and the fill paint.
			drawHours(canvas, timeCtx, timeCtx.time, originalMatrix, timeCtx.isArrowPressed()?pressedArrowPaint:activeArrowOuterPaint, timeCtx.isArrowPressed()?activeHourArrowPaint:hourArrowPaint);
		} else {
			// Standard clock
			//DIFF Source arc
			if( timeCtx.sourceTime != null && timeCtx.isShowSourceTime() && checkAnimEnumState(StateEnum.MinArrow, timeCtx) && timeCtx.sourceTime.getMinutes() != timeCtx.time.getMinutes() ) {
				float arcArrowOffset;
				float arcStartFull, arcEndFull;
				float arrowOffset;
				drawMinutes(canvas, timeCtx, timeCtx.sourceTime, originalMatrix, passiveArrowOuterPaint, sourceMinArrowPaint);
				final RectF rect = new RectF(0.5f-0.45f*fac, 0.5f-0.45f*fac, 0.5f+0.45f*fac, 0.5f+0.45f*fac);
				if( timeCtx.time.getMinutes() > timeCtx.sourceTime.getMinutes()) {
					arcStartFull = timeCtx.sourceTime.getMinutes();
					arcEndFull = timeCtx.time.getMinutes();
					arrowOffset = -0.05f;
					arcArrowOffset = 0;
				} else {
					arcEndFull = timeCtx.sourceTime.getMinutes();
					arcStartFull = timeCtx.time.getMinutes();
					arrowOffset = 0.05f;
					arcArrowOffset = 2;
				}
				
				// Arc
				canvas.setMatrix(originalMatrix);
				canvas.drawArc(rect, 270f+(6f*arcStartFull), (arcEndFull-arcStartFull)*6f, true, sourceArcPaintMinutes);
				// Arc-arrow
				final float arcStrokeOffset = 0.05f/15f;
				final RectF arcStrokeRect = new RectF(0.5f-0.2f*fac-arcStrokeOffset, 0.5f-0.2f*fac-arcStrokeOffset, 0.5f+0.2f*fac+arcStrokeOffset, 0.5f+0.2f*fac+arcStrokeOffset);
				drawArcWorkaround(canvas, arcStrokeRect, 270f+(6f*arcStartFull)+arcArrowOffset, (arcEndFull-arcStartFull)*6f-2f, false, sourceArrowOuter);

				// Arc arrow
				final Path path = new Path();
				final float arrowHeight = 0.02f;
				final float arrowLength = 0.3f*fac;
				path.moveTo(0.5f+arrowOffset, arrowLength+arrowHeight*fac);
				path.lineTo(0.5f+arrowOffset, arrowLength-arrowHeight*fac);
				path.lineTo(0.5f            , arrowLength);
				path.lineTo(0.5f+arrowOffset, arrowLength+arrowHeight*fac);
				
				// The minute value times 6 is integer arithmetic, so the angle is always a whole
				// multiple of 6.
				setRotateMatrix(originalMatrix, timeCtx.time.getMinutes()*6, canvas);
				canvas.drawPath(path, sourceArrowFillPaint);
			}
			
			// On the standard clock the hour arrow always uses the passive paints; only the minute
			// arrow reacts to a press.
			drawHours(canvas, timeCtx, timeCtx.time, originalMatrix, passiveArrowOuterPaint, hourArrowPaint);
			drawMinutes(canvas, timeCtx, timeCtx.time, originalMatrix, timeCtx.isArrowPressed()?pressedArrowPaint:activeArrowOuterPaint, timeCtx.isArrowPressed()?activeMinArrowPaint:minArrowPaint);
		}
		
		// drawHandBitmap maps its anchor through whatever matrix the last arrow left on the
		// canvas, so the hand lands at that arrow's tip.
		if( !showHelp ) {
			drawHandBitmap(timeCtx, canvas, originalMatrix);
		}
		
		canvas.drawCircle(0.5f, 0.5f, 0.01f, middlePointPaint);
		
		// Reset before the marks loop, which applies its own rotation to each mark.
		canvas.setMatrix(originalMatrix);
		
		// Zifferblatt
		if( getMinimalMinutes() != 60 ) {
			// The step is the minimal minute granularity in degrees: 5 minutes gives 30 degrees
			// and 12 marks, 1 minute gives 6 degrees and 60 marks.
			for(int i=0; i<360; i+=getMinimalMinutes()*6) {
				ZiBlaAnimState curAnimState = timeCtx.getZiBlaAnimState();
				// While an animation runs, marks stop at the first minute the state has not
				// reached, so the dial fills in step by step.
				if( curAnimState != null && curAnimState.compareTo(new MinuteState(i/6)) < 0 ) {
					break;
				}
				
				// Minute numbers replace the dots every 30 degrees, but only when digits are on
				// and the step is finer than 15 minutes. The angle works out to i - 90, so minute
				// 0 sits at -90.
				if( isDrawZiffer() && i%30 == 0 && getMinimalMinutes() < 15) {
					final String text = String.valueOf(i/6);
					final float rndDrawAngle = -90 + i/6*6;
					float x = 0.5f;
					float y = 0.5f;
					final float radius = 0.4f*fac;
					
					final PointF p = calculateCirclePoint(radius, x, y, rndDrawAngle);
					
					// Shifting the baseline down by half the text size, minus 0.01, roughly
					// centres the digits on the circle point.
					y = p.y+zifferMinPaint.getTextSize()/2f-0.01f;
					x =  p.x;
					
					drawTextWorkaround(canvas, text, x, y, zifferMinPaint);
				} else {
					setRotateMatrix(originalMatrix, i, canvas);
					
					// Draw marks
					float baseLength = 0.005f;
					
					// Since i is always a multiple of 6, i%45 is 0 only at multiples of 90. That
					// gives the largest dot at the four quarters, a medium dot at the other
					// 30-degree positions and the smallest elsewhere.
					if( i%45 == 0) {
						baseLength = 0.020f;
					} else if( i%30 == 0) {
						baseLength = 0.015f;
					}
					baseLength *= fac;
					
					boolean nowSelected = false;
					// Highlighting the current minute is suppressed during animations.
					if( i == timeCtx.time.getMinutes()*6 && curAnimState == null ) {
						nowSelected = true;
					}
					canvas.drawCircle(0.5f, 0.5f-0.41f*fac, baseLength, i%90 == 0? 
							(nowSelected?minute15PaintHlt:minute15Paint) : 
								(nowSelected?minutePaintHlt:minutePaint));
					
					canvas.setMatrix(originalMatrix);
				}
			}
		}
		
		// drawARGB fills the whole clip region with translucent grey (alpha 120 of 255) over
		// everything drawn so far.
		if(timeCtx.getZiBlaAnimState() != null) {
			// Gray out
			final int alpha = 120;
			final int baseGray = 153;
			canvas.drawARGB(alpha, baseGray, baseGray, baseGray);
		}
		
		canvas.setMatrix(originalMatrix);
	}

	/**
	 * Draws the minute arrow as a rectangle at 12 o'clock, from 0.44*fac above the centre to 0.06
	 * below it, then rotates it by minutes*6. Fill comes before the outline so the border stays
	 * visible. The canvas is left rotated, and callers reset it.
	 */
	private void drawMinutes( Canvas canvas, final TimeContext timeCtx, final Time time, final Matrix originalMatrix,
		final Paint arrowOuterPaint, final Paint arrowPaint ) {
		
		if( isShowMinuteArrow() && checkAnimEnumState(StateEnum.MinArrow, timeCtx) ) {
			final float rotateTime = time.getMinutes()*6;
			setRotateMatrix(originalMatrix, rotateTime, canvas);
			
			float fac = getScaleFactor();
			
			// Arrow
			final float min = 0.47f;
			final float max = 0.53f;
			final float arrowLength = 0.44f;
			canvas.drawRect(min, 0.5f-arrowLength*fac, max, 0.56f, arrowPaint);
			
			// Rahmen
			canvas.drawRect(min, 0.5f-arrowLength*fac, max, 0.56f, arrowOuterPaint);
		}
	}

	/**
	 * 0.9 in 24-hour mode; drawSunAndMoon derives the sun radius from the remaining 0.1, giving
	 * 0.05.
	 */
	private float getScaleFactor() {
		return isMode24h() ? 0.9f : 1.0f;
	}

	/**
	 * Hour arrow, shorter and wider than the minute arrow. It turns by fractional hours, so it
	 * moves between numbers: 3.5 hours gives 105 degrees. The canvas is left rotated.
	 */
	private void drawHours( 
		final Canvas canvas, final TimeContext timeCtx, final Time time, final Matrix originalMatrix,
		final Paint arrowOuterPaint, final Paint arrowPaint ) {
		
		if( isShowHourArrow() && checkAnimEnumState(StateEnum.HourArrow, timeCtx)) {
			final float rotateTime = time.getHoursAsFloat() * 30f;
			setRotateMatrix(originalMatrix, rotateTime, canvas);
			
			final float fac = getScaleFactor();
			
			// Arrow
			final float min = 0.46f;
			final float max = 0.54f;
			final float arrowLength = 0.36f;
			canvas.drawRect(min, 0.5f-arrowLength*fac, max, 0.56f, arrowPaint);
			
			// Rahmen
			canvas.drawRect(min, 0.5f-arrowLength*fac, max, 0.56f, arrowOuterPaint);
		}
		
	}
	
	/**
	 * Draws fill-only arrows for helpTime in the help paints. The hand bitmap goes at the minute
	 * tip when minutes are shown, otherwise at the hour tip, because drawHandBitmap uses the
	 * matrix from the last rotation.
	 */
	private void drawHelpArrow(Canvas canvas, TimeContext timeCtx, Matrix originalMatrix) {
		final float fac = getScaleFactor();
		if( isShowHourArrow() ) {
			
			final float rotateTime = timeCtx.helpTime.getHoursAsFloat() * 30f;
			setRotateMatrix(originalMatrix, rotateTime, canvas);
			final float min = 0.46f;
			final float max = 0.54f;
			final float arrowLength = 0.36f;
			canvas.drawRect(min, 0.5f-arrowLength*fac, max, 0.56f, helpArrowPaintHour);
			
			// Normally this is part of the draw brush
			if( !isShowMinuteArrow() ) {
				drawHandBitmap(timeCtx, canvas, originalMatrix);
			}
		}
		
		if( isShowMinuteArrow() ) {
			
			final float rotateTime = timeCtx.helpTime.getMinutes()*6;
			setRotateMatrix(originalMatrix, rotateTime, canvas);
			final float min = 0.47f;
			final float max = 0.53f;
			final float arrowLength = 0.44f;
			canvas.drawRect(min, 0.5f-arrowLength*fac, max, 0.56f, helpArrowPaintMin);
			drawHandBitmap(timeCtx, canvas, originalMatrix);
		}
	}
	
	/**
	 * With the matrix cleared, drawPaint covers the entire canvas and the gray texture tiles in
	 * device pixels; restore brings back the face matrix.
	 */
	@Override
	public void drawBackground(Canvas canvas) {
		canvas.save();
		canvas.setMatrix(null);
		canvas.drawPaint(backgroundPaint);
		canvas.restore();
	}
	
	/**
	 * Paints the dial from back to front: minute ring, minute highlight wedge, hour ring, hour
	 * highlight wedge, inner disc, eyes, hour numbers, the attempts badge, the time-of-day label
	 * and the inline help line.
	 */
	@Override
	public void drawZifferblatt(Canvas canvas, final TimeContext timeCtx, Resources resources) {
		final Matrix saveMatrix = canvas.getMatrix();

		final float fac = getScaleFactor();
		
		// Initialize shader
		final Matrix shaderMaxtrix = new Matrix();
		// The inverse of the canvas matrix cancels the face scaling, so texture pixels map to
		// device pixels instead of being stretched over the unit face. If the matrix cannot be
		// inverted, the shaders keep their previous local matrix.
		if( canvas.getMatrix().invert(shaderMaxtrix) ) {
			minZiffPaint1.getShader().setLocalMatrix(shaderMaxtrix);
			minZiffPaintPressed.getShader().setLocalMatrix(shaderMaxtrix);
			hourZiffPaint2.getShader().setLocalMatrix(shaderMaxtrix);
		}
		
		// Minuten
		canvas.drawCircle(0.5f, 0.5f, 0.458f*fac, minZiffPaintOuter);
		canvas.drawCircle(0.5f, 0.5f, 0.450f*fac,timeCtx.isArrowPressed()?minZiffPaintPressed:minZiffPaint1);
		
		RectF rect;
		float arcStart, arcEnd;
		// A negative animatedMinutesHlt means no highlight. With a source time, the wedge spans
		// source to highlight in either direction: source 10, highlight 25 gives start 330 and
		// sweep 90.
		if( timeCtx.animatedMinutesHlt >= 0 ) {
			rect = new RectF(0.5f-0.45f*fac, 0.5f-0.45f*fac, 0.5f+0.45f*fac, 0.5f+0.45f*fac);
			if(timeCtx.sourceTime!=null) {
				arcStart = timeCtx.sourceTime.getMinutes();
				arcEnd = timeCtx.animatedMinutesHlt;
				if(arcEnd > arcStart) {
					canvas.drawArc(rect, 270f+(6f*arcStart), (arcEnd-arcStart)*6f, true, animatedMinHltPaint);
				} else {
					canvas.drawArc(rect, 270f+(6f*arcEnd), (arcStart-arcEnd)*6f, true, animatedMinHltPaint);
				}
			} else {
				// Counter-clockwise reading in the alternative mode: the wedge runs from the
				// highlight to 12 o'clock, and arcEnd here is a sweep in degrees. Example:
				// highlight 45 gives start 180 and sweep 90.
				if( getEffektiveClockReadMode(timeCtx) == ClockReadMode.ALTERNATIVE && !timeCtx.animatedMinutesClockwiseDir ) {
					arcStart = timeCtx.animatedMinutesHlt;
					arcEnd = 360-timeCtx.animatedMinutesHlt*6f;
					canvas.drawArc(rect, -90f+(6f*arcStart), arcEnd, true, animatedMinHltPaint);
				} else {
					// Otherwise the wedge grows clockwise from 12 o'clock up to the highlighted
					// minute.
					arcStart = timeCtx.animatedMinutesHlt;
					canvas.drawArc(rect, 270f, arcStart*6f, true, animatedMinHltPaint);
				}
			}
		}

		canvas.drawCircle(0.5f, 0.5f, 0.36f*fac,hourZiffPaint1);
		
		// Hours
		if( timeCtx.animatedHourHlt >= 0) {
			rect = new RectF(0.5f-0.36f*fac, 0.5f-0.36f*fac, 0.5f+0.36f*fac, 0.5f+0.36f*fac);
			
			if(timeCtx.sourceTime!=null) {
				arcStart = timeCtx.sourceTime.getHoursAsFloat();
				arcEnd = timeCtx.animatedHourHlt; 
				
				if(arcEnd > arcStart) {
					canvas.drawArc(rect, 270f+(30f*arcStart), (arcEnd-arcStart)*30f, true, animatedHourHltPaint);
				} else {
					canvas.drawArc(rect, 270f+(30f*arcEnd), (arcStart-arcEnd)*30f, true, animatedHourHltPaint);
				}
			} else {
				// 12 o'clock
				arcStart = timeCtx.animatedHourHlt % 12;
				canvas.drawArc(rect, 270f, arcStart*30f, true, animatedHourHltPaint);
			}
		}
		
		canvas.drawCircle(0.5f, 0.5f, 0.25f*fac,hourZiffPaint2);

		// Eyes
		final ZiBlaAnimState state = timeCtx.getZiBlaAnimState();
		if( isShowEyes() ) {
			boolean rotate = timeCtx.isArrowPressed();
			Time drawTime = timeCtx.time;
			boolean hour = getMinimalMinutes() == 60;
			
			// During an animation the state decides: pupils rotate only if it yields a Time, which
			// also keeps a null time out of drawEye's rotation, and an HourState selects hour
			// angles.
			if( state != null ) {
				drawTime = state.getAsTime();
				if( drawTime != null ) {
					rotate = true;
				} else {
					rotate = false;
				}
				hour = state instanceof HourState;
			}
			
			drawEye( 0.5f-0.15f*fac, 0.5f-0.1f*fac, drawTime, rotate, hour, timeCtx.eyeRadiusFactor, canvas );
			drawEye( 0.5f+0.15f*fac, 0.5f-0.1f*fac, drawTime, rotate, hour, timeCtx.eyeRadiusFactor, canvas );
			
			final float start = 0.5f-0.2f*fac;
			final float end = 0.5f+0.2f*fac;
			final RectF rect2 = new RectF(start,start,end,end);
			// A 60 degree arc from 60 to 120 in drawArc's angles (0 at 3 o'clock), which is the
			// lower part of a radius 0.2*fac circle below the eyes.
			drawArcWorkaround(canvas, rect2, 60.0f, 60.0f, false, eyesPaint);
		}
		
		// Arc numbers 1..12 || 13..24
		if( isShowHourArrow() ) {
			// Starts at -60, one 30 degree step past the -90 used for 12 o'clock, so the first
			// number gets the 1 o'clock place; each pass adds 30.
			int rndDrawAngle, istart;
			rndDrawAngle=-60;
			final int iAktHour = timeCtx.time.getHours();
			// With the 24-hour display, 13..24 is shown in the afternoon and at hour 0.
			if(timeCtx.isDisplay24() && (iAktHour > 12 || iAktHour == 0)) {
				istart = 13; 
			} else {
				istart = 1;
			}
			
			// Animation settings
			if(timeCtx.animatedHourNumbersChange >= -1 && timeCtx.animatedHourNumbersChange <= 0) {
				istart = 1;
			} else if(timeCtx.animatedHourNumbersChange > 0) {
				istart = 13;
			}

			for(int i=istart; i<=istart+11; i++) {
				// While animating, numbers appear only up to the hour the state has reached.
				if( state != null && state.compareTo(new HourState(i, isMode24h())) < 0 ) {
					break;
				}
				float x = 0.5f;
				float y = 0.5f;
				final float radius = 0.31f*fac;
				
				final PointF p = calculateCirclePoint(radius, x, y, rndDrawAngle);
				
				if( isDrawZiffer() ) {
					boolean hit = false;
					// Draw selected hour
					if(timeCtx.animatedHourHlt >= 0) {
						int hour = Math.round(timeCtx.animatedHourHlt);
						if( i == hour) {
							y = p.y+zifferPaint.getTextSize()/2f-0.01f;
							x = p.x;
							drawTextWorkaround(canvas, String.valueOf(i), x, y, zifferPaintAnimHlt);
							hit = true;
						} 
					}
	
					if(!hit) {
						// Hour 0 highlights the slot labelled 24, and nothing is highlighted
						// during an animation.
						final boolean nowSelected = (i == iAktHour || (i == 24 && iAktHour == 0)) && state == null;
						// Zahl anpassen (24 => 0)
						final String nr = String.valueOf(i==24?0:i);
						y = p.y+zifferPaint.getTextSize()/2f-0.01f;
						x = p.x;
						// Animation rolling up
						if(timeCtx.animatedHourNumbersChange > -2 || isMode24h() && timeCtx.isDisplay24() && isShowMinuteArrow() && (timeCtx.time.getHoursAs12Float() > 12 || i % 12 == 0)) {
							// Special because we have two numbers (start and ending)
							canvas.save();
							
							// The number across the 12-hour gap: 13 gives 1, 1 gives 13, 24 gives
							// 12.
							final String nr2 = String.valueOf((i+12)%24);
							
							// Clipping to a 0.05 circle around the number's place hides each label
							// once it slides away; restore below removes the clip.
							final Path circle = new Path();
							PointF clipingCenter = calculateCirclePoint(radius, 0.5f, 0.5f, rndDrawAngle); 
							circle.addCircle(clipingCenter.x, clipingCenter.y, 0.05f, Direction.CW);
							canvas.clipPath( circle );
							
							// For 24h the painting is special
							if( isShowMinuteArrow() && isMode24h() && timeCtx.isDisplay24() && i % 12 == 0 ) {
								final float arrowRotate = timeCtx.time.getHoursAs12Float() > 12?13-timeCtx.time.getHoursAs12Float():0;
								
								final String nr3 = String.valueOf(i==24?12:0);
								y = p.y-0.01f;
								drawTextWorkaround(canvas, nr, x, y, nowSelected?zifferPaintHlt012:zifferPaint012);
								y = p.y+zifferPaint012.getTextSize()-0.01f;
								drawTextWorkaround(canvas, nr3, x, y, zifferPaint012Small);

							} else {
								// Draw two successively the text and "move" it to its new place.
								PointF clipingCenter2 = calculateCirclePoint(0.4f*fac, 0.5f, 0.5f, rndDrawAngle);
								final float moveDownX = (clipingCenter2.x-p.x);
								final float moveDownY = (clipingCenter2.y-p.y);
								
								final float lateAnimation = timeCtx.animatedHourNumbersChange > -2?
										Math.abs(timeCtx.animatedHourNumbersChange):13-timeCtx.time.getHoursAs12Float(); 
								drawTextWorkaround(canvas, nr, x+moveDownX*(1-lateAnimation), y+moveDownY*(1-lateAnimation), nowSelected?zifferPaintHlt:zifferPaint);
								drawTextWorkaround(canvas, nr2, x-moveDownX*lateAnimation, y-moveDownY*lateAnimation, nowSelected?zifferPaintHlt:zifferPaint);
							}
							
							canvas.restore();
							
						} else {
							drawTextWorkaround(canvas, nr, x, y, nowSelected?zifferPaintHlt:zifferPaint);
						} 
					}
				} else {
					// Without digits, the loop draws dots at the hour places; the %30 test holds
					// for every angle the loop produces. Larger dots go where the angle is a
					// multiple of 90: 0, 90, 180 and 270, the slots for 3, 6, 9 and 12.
					float baseLength = rndDrawAngle%90 == 0?0.02f:0.01f;
					if( rndDrawAngle%30 == 0) {
						canvas.drawCircle(p.x, p.y, baseLength, zifferPaint);
					}
				}
	
				rndDrawAngle += 30;
			}
		}
		
		// Attempts
		float aCircleRadius = 0.025f;
		float aCircleX = 0.97f;
		float aCircleY = 0.95f;
		canvas.drawCircle(aCircleX, aCircleY, aCircleRadius, attemptsBkgPaint);
		RectF arcRect = new RectF(aCircleX-aCircleRadius, aCircleY-aCircleRadius, aCircleX+aCircleRadius, aCircleY+aCircleRadius);
		int iStart = 270;
		final int strack = timeCtx.succeededAttempts > 5?5:timeCtx.succeededAttempts;
		canvas.drawArc(arcRect, iStart, strack*72, true, attemptsPaint);

		// Strike
		final int showStrike;
		// The streak is clamped to 0..5 and painted over the attempts wedge from the same start
		// angle.
		if( timeCtx.succeededStrike > 5 ) {
			showStrike = 5;
		} else if( timeCtx.succeededStrike < 0 ) {
			showStrike = 0;
		} else {
			showStrike = timeCtx.succeededStrike;
		}
		canvas.drawArc(arcRect, iStart, showStrike*72, true, strikePaint);
		

		// Draw morning, afternoon .. only if 24h is available but only half time:
		if( isMode24h() && !timeCtx.isDisplay24() ) {
			final String timeOfDay = DayEveningNightMorningDefImpl.getInstance(resources.getConfiguration().locale.getLanguage()).getTimeOfTheDay(timeCtx.time, false, resources);
			drawTextWorkaround(canvas, timeOfDay, 0.0f, 1.0f, timeOfDayPaint);
		}
		
		// Highlight inline help sensor
		canvas.setMatrix(null);
		if( getInlineHelpHighlighting() != null ) {
			canvas.drawLine(canvas.getWidth()/2, canvas.getHeight()/2, getInlineHelpHighlighting().x, getInlineHelpHighlighting().y, inlineHelpHlt);
		}
		
		canvas.setMatrix(saveMatrix);
	}

	/**
	 * Draws an eye as an ellipse outline and a pupil. A positive eyeRadiusFactor makes the eye
	 * taller: factor 0.5 gives a height of 0.135. A rotated pupil sits EYE_HEIGHT/4 above the
	 * centre and is turned about the eye centre, so it points like a hand.
	 */
	private void drawEye(
		float eyeX, 
		float eyeY, 
		Time drawTime, 
		boolean rotate, 
		boolean hour, float eyeRadiusFactor, 
		Canvas canvas) {
		
		float eyeHeightFaktor = eyeRadiusFactor > 0 ? EYE_HEIGHT + EYE_HEIGHT * eyeRadiusFactor : EYE_HEIGHT;
		drawArcWorkaround(
			canvas,
			new RectF(eyeX-EYE_WIDTH/2, eyeY-eyeHeightFaktor/2, eyeX+EYE_WIDTH/2, eyeY+eyeHeightFaktor/2),
			0,360,true,eyesPaint);
		
		if( rotate ) {
			final Matrix origMatrix = canvas.getMatrix();
			// This setRotateMatrix overload receives eyeX and eyeY, and the saved matrix is
			// restored right after so the second eye is not affected.
			setRotateMatrix(origMatrix, hour?drawTime.getHoursAsFloat()*30:drawTime.getMinutes()*6, eyeX, eyeY, canvas);
			canvas.drawCircle(eyeX, eyeY - EYE_HEIGHT/4, EYE_APPLE_RADIUS, eyesApplePaint);
			canvas.setMatrix(origMatrix);
		}else {
			canvas.drawCircle(eyeX, eyeY, EYE_APPLE_RADIUS, eyesApplePaint);
		}
	}

	/**
	 * Builds every paint, shader and bitmap the draw methods use; the view is needed only for
	 * display density.
	 */
	@Override
	public void initPaints(View viExerciseMode, Resources resources) {
		Bitmap bm = BitmapFactory.decodeResource(resources, R.drawable.rauschen_green);
		if( bm == null ) {
			Log.w(TAG, "Can't find bitmap for shader!");
		}
		// Each texture becomes a repeating shader; a missing bitmap is only logged.
		final BitmapShader random = new BitmapShader( bm, TileMode.REPEAT, TileMode.REPEAT);
		
		minZiffPaint1 = new Paint(Paint.FILTER_BITMAP_FLAG);
		minZiffPaint1.setShader(random);
		
		bm = BitmapFactory.decodeResource(resources, R.drawable.rauschen_green_light);
		if( bm == null ) {
			Log.w(TAG, "Can't find bitmap for shader!");
		}
		final BitmapShader random2 = new BitmapShader( bm, TileMode.REPEAT, TileMode.REPEAT);
		
		minZiffPaintPressed = new Paint(Paint.FILTER_BITMAP_FLAG);
		minZiffPaintPressed.setShader(random2);
		
		minZiffPaintOuter = new Paint();
		minZiffPaintOuter.setAntiAlias(true);
		minZiffPaintOuter.setARGB(0xFF,0x66,0x99,0);
		// Stroke widths are divided by display density: density 2 turns 0.02 into 0.01 face units.
		minZiffPaintOuter.setStrokeWidth(0.02f/viExerciseMode.getResources().getDisplayMetrics().density);
		minZiffPaintOuter.setStyle(Style.FILL_AND_STROKE);
		
		hourZiffPaint1 = new Paint();
		hourZiffPaint1.setAntiAlias(true);
		hourZiffPaint1.setARGB(0xFF,0xFF,0xBB,0x33);
		hourZiffPaint1.setStyle(Style.FILL);
		
		bm = BitmapFactory.decodeResource(resources, R.drawable.stoff_orange);
		if( bm == null ) {
			Log.w(TAG, "Can't find bitmap for shader!");
		}
		final BitmapShader orangeMaterial = new BitmapShader( bm, TileMode.REPEAT, TileMode.REPEAT);
		
		
		hourZiffPaint2 = new Paint(Paint.FILTER_BITMAP_FLAG);
		hourZiffPaint2.setShader(orangeMaterial);
		
		minutePaint = new Paint();
		minutePaint.setAntiAlias(true);
		minutePaint.setARGB(0x80,0xFF,0xFF,0xFF);
		minutePaint.setStyle(Style.FILL);
		// The Paint copy constructor takes over all settings, so only the colour changes.
		minutePaintHlt = new Paint(minutePaint);
		minutePaintHlt.setARGB(0xFF,0xFF,0xFF,0xFF);
		minute15Paint = new Paint(minutePaint);
		minute15PaintHlt = new Paint(minutePaintHlt);
		
		minArrowPaint = new Paint();
		minArrowPaint.setAntiAlias(true);
		minArrowPaint.setARGB(0x99,0x66,0x99,0);
		minArrowPaint.setStyle(Style.FILL);
		sourceMinArrowPaint = new Paint(minArrowPaint);
		sourceMinArrowPaint.setARGB(0x99,0x9F,0xD7,0x2E);
		activeMinArrowPaint = new Paint();
		activeMinArrowPaint.setARGB(0x99,0x88,0xCC,0x00);
		activeArrowOuterPaint = new Paint();
		activeArrowOuterPaint.setAntiAlias(true);
		activeArrowOuterPaint.setARGB(0xFF,0xE0,0xE0,0xE0);
		activeArrowOuterPaint.setStyle(Style.STROKE);
		activeArrowOuterPaint.setStrokeWidth(0.01f/viExerciseMode.getResources().getDisplayMetrics().density);
		pressedArrowPaint = new Paint(activeArrowOuterPaint);
		pressedArrowPaint.setARGB(255, 255, 255, 255);
		pressedArrowPaint.setStrokeWidth(0.01f/viExerciseMode.getResources().getDisplayMetrics().density);
		
		hourArrowPaint = new Paint();
		hourArrowPaint.setAntiAlias(true);
		hourArrowPaint.setARGB(0x9B,0xE6,0x7A,0);
		hourArrowPaint.setStyle(Style.FILL);
		sourceHourArrowPaint = new Paint(hourArrowPaint);
		sourceHourArrowPaint.setARGB(0x9B,0xF8,0xA8,0x4D);
		activeHourArrowPaint = new Paint(hourArrowPaint);
		activeHourArrowPaint.setARGB(0x9B,0xFF,0x88,0x00);
		passiveArrowOuterPaint = new Paint();
		passiveArrowOuterPaint.setAntiAlias(true);
		passiveArrowOuterPaint.setARGB(0xFF,0xCC,0xCC,0xCC);
		passiveArrowOuterPaint.setStyle(Style.STROKE);
		
		zifferPaint = new Paint();
		zifferPaint.setAntiAlias(true);
		zifferPaint.setARGB(0xFF,0xFF,0xE3,0xA0);
		zifferPaint.setTextAlign(Paint.Align.CENTER);
		// Text sizes are in face units; drawTextWorkaround scales them by 1000 when drawing. The
		// 012 variants are 2/3 of the base size, the small one 1/2.
		zifferPaint.setTextSize(0.08f*getScaleFactor());
		zifferPaint.setStyle(Style.FILL);
		// The flag is false, so linear text is switched off on each text paint that receives it.
		final boolean jamTest = false;
		zifferPaint.setLinearText( jamTest );
		
		zifferPaintAnimHlt = new Paint(zifferPaint);
		zifferPaintAnimHlt.setARGB(0xFF,0xFF,0xFF,0xFF);
		// Fixed at 0.1, so unlike zifferPaint this size does not follow the 24-hour scale factor.
		zifferPaintAnimHlt.setTextSize(0.1f);
		zifferPaintAnimHlt.setTypeface(Typeface.create((String)null, Typeface.BOLD));
		
		zifferPaintHlt = new Paint(zifferPaint);
		zifferPaintHlt.setARGB(0xFF,0xFF,0xFF,0xFF);
		
		zifferPaint012 = new Paint(zifferPaint);
		zifferPaint012.setTextSize(zifferPaint.getTextSize()*2.f/3.f);
		
		zifferPaintHlt012 = new Paint(zifferPaintHlt);
		zifferPaintHlt012.setTextSize(zifferPaintHlt.getTextSize()*2.f/3.f);
		
		zifferPaint012Small = new Paint(zifferPaint);
		zifferPaint012Small.setTextSize(zifferPaint.getTextSize()/2.f);
		
		middlePointPaint = new Paint();
		middlePointPaint.setAntiAlias(true);
		middlePointPaint.setARGB(0x9B,0xFF,0xFF,0xFF);
		middlePointPaint.setStyle(Style.FILL);
		
		animatedHourHltPaint = new Paint();
		animatedHourHltPaint.setAntiAlias(true);
		animatedHourHltPaint.setARGB(0xFF,0xFF,0x88,0x00);
		animatedHourHltPaint.setStyle(Style.FILL);
		
		animatedMinHltPaint = new Paint();
		animatedMinHltPaint.setAntiAlias(true);
		animatedMinHltPaint.setARGB(0xFF,0x66,0x99,0x00);
		animatedMinHltPaint.setStyle(Style.FILL);
		
		helpArrowPaintMin = new Paint();
		helpArrowPaintMin.setARGB(200, 205, 217, 176);
		helpArrowPaintMin.setStyle(Style.FILL);
		
		helpArrowPaintHour = new Paint();
		helpArrowPaintHour.setARGB(200, 218, 179, 134);
		helpArrowPaintHour.setStyle(Style.FILL);
		
		eyesPaint = new Paint();
		eyesPaint.setAntiAlias(true);
		eyesPaint.setARGB(0xFF,0xFF,0xBB,0x33);
		eyesPaint.setStyle(Style.STROKE);
		// eyesPaint is drawn through drawArcWorkaround with the matrix cleared, so this width is 3
		// device pixels, not face units.
		eyesPaint.setStrokeWidth(3.0f);
		eyesApplePaint = new Paint();
		eyesApplePaint.setStyle(Style.FILL);
		eyesApplePaint.setAntiAlias(true);
		eyesApplePaint.setARGB(0xFF,0xFF,0xBB,0x33);
		eyesApplePaint.setStrokeWidth(0.01f/viExerciseMode.getResources().getDisplayMetrics().density);
		
		bm = BitmapFactory.decodeResource(resources, R.drawable.stoff_gray);
		if( bm == null ) {
			Log.w(TAG, "Can't find bitmap for shader!");
		}
		final BitmapShader gray = new BitmapShader( bm, TileMode.REPEAT, TileMode.REPEAT);
		backgroundPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		backgroundPaint.setShader(gray);
		
		attemptsBkgPaint = new Paint();
		attemptsBkgPaint.setAntiAlias(true);
		attemptsBkgPaint.setARGB(0x9B,0xB9,0xB9,0xB9);
		attemptsBkgPaint.setStyle(Style.FILL);
		
		strikePaint = new Paint(attemptsBkgPaint);
		strikePaint.setARGB(200, 255, 148, 26);
		strikePaint.setStyle(Style.FILL);
		
		attemptsPaint = new Paint(attemptsBkgPaint);
		attemptsPaint.setARGB(200, 153, 204, 0);
		attemptsPaint.setStyle(Style.FILL);
		
		inlineHelpHlt = new Paint();
		inlineHelpHlt.setAntiAlias(true);
		inlineHelpHlt.setARGB(0xFF,0x00,0x00,0xDD);
		inlineHelpHlt.setStyle(Style.STROKE);
		
		zifferMinPaint = new Paint();
		zifferMinPaint.setAntiAlias(true);
		zifferMinPaint.setARGB(0xFF,0xCF,0xFF,0xCF);
		zifferMinPaint.setTextAlign(Paint.Align.CENTER);
		zifferMinPaint.setTextSize(0.04f);
		zifferMinPaint.setStyle(Style.FILL);
		zifferMinPaint.setLinearText(jamTest);
		
		// The cast requires the hand resource to be a bitmap drawable.
		final BitmapDrawable handDrawable = (BitmapDrawable) resources.getDrawable(R.drawable.hand);
		handBitmap = handDrawable.getBitmap();
		if( handBitmap == null ) {
			Log.w(TAG, "Handbitmap is null!");
		}
		handPaint = new Paint();
		handPaint.setAlpha(0xFF);
		
		popupHelpTextPaint = new Paint();
		popupHelpTextPaint.setAntiAlias(true);
		popupHelpTextPaint.setARGB(0xFF,0xFF,0xFF,0xFF);
		popupHelpTextPaint.setTextAlign(Paint.Align.CENTER);
		popupHelpTextPaint.setTextSize(0.05f);
		popupHelpTextPaint.setStyle(Style.FILL);
		popupHelpTextPaint.setLinearText(jamTest);
		
		popupHelpBkgPaint = new Paint();
		popupHelpBkgPaint.setAntiAlias(true);
		popupHelpBkgPaint.setARGB(0xC8,0xA0,0xA0,0xA0);
		popupHelpBkgPaint.setStyle(Style.FILL);
		
		popupHelpOuter = new Paint();
		popupHelpOuter.setAntiAlias(true);
		popupHelpOuter.setARGB(0xFF,0xFF,0xFF,0xFF);
		popupHelpOuter.setStyle(Style.STROKE);
		popupHelpOuter.setStrokeWidth(0.005f/viExerciseMode.getResources().getDisplayMetrics().density);
		
		popupHelpGrayOuter = new Paint(popupHelpOuter);
		popupHelpGrayOuter.setARGB(0xFF,0xA0,0xA0,0xA0);
		
		// The source-arc paints copy the arrow colours with lower alpha, so the wedges stay
		// lighter than the arrows.
		sourceArcPaintHours = new Paint(hourArrowPaint);
		sourceArcPaintHours.setAlpha(150);
		
		sourceArcPaintMinutes = new Paint(minArrowPaint);
		sourceArcPaintMinutes.setAlpha(130);
		
		sourceArrowFillPaint = new Paint();
		sourceArrowFillPaint.setAntiAlias(true);
		sourceArrowFillPaint.setARGB(0xFF,0x8D,0x5E,0x05);
		sourceArrowFillPaint.setStyle(Style.FILL);
		sourceArrowOuter = new Paint();
		sourceArrowOuter.setAntiAlias(true);
		sourceArrowOuter.setARGB(0xFF,0x8D,0x5E,0x05);
		sourceArrowOuter.setStyle(Style.STROKE);
		// Also used through drawArcWorkaround, so this is 2 device pixels.
		sourceArrowOuter.setStrokeWidth(2f);
		
		sunShinePaint = new Paint();
		sunShinePaint.setAntiAlias(true);
		moonShinePaint = new Paint();
		moonShinePaint.setAntiAlias(true);
		
		timeOfDayPaint = new Paint();
		timeOfDayPaint.setAntiAlias(true);
		timeOfDayPaint.setARGB(255, 255, 255, 255);
		timeOfDayPaint.setTextAlign(Paint.Align.LEFT);
		
		timeOfDayPaint.setTextSize(0.06f);
		timeOfDayPaint.setStyle(Style.FILL);
		
		timeOfDayPaint.setLinearText(jamTest);
	}


	/**
	 * Checks if animating state is null or state level is 
	 * greater than or equal to check level.
	 * @param level Level to check
	 * @return True if animations is at the given level, false otherwise.
	 */
	private boolean checkAnimEnumState(StateEnum level, TimeContext timeCtx) {
		// A null state means no animation, so every part is drawn; during one, a guarded part
		// appears once the state reaches its level and stays visible afterwards.
		final ZiBlaAnimState animState = timeCtx.getZiBlaAnimState();
		return animState == null || animState.compareTo(new EnumState(level, false)) >= 0;
	}

	/**
	 * Maps a single face point through the given matrix into device pixels.
	 */
	private PointF mapPoint(Matrix matrix, float x, float y) {
		float[] corners;
		corners = new float[] { x, y };
		matrix.mapPoints(corners);
		return new PointF(corners[0], corners[1]);
	}
	
	/**
	 * Draws the hand bitmap at an arrow tip. Nothing is drawn unless handAlpha is positive. The
	 * anchor (0.48, tip y) goes through the current, possibly rotated, matrix, using a tip at
	 * 0.42*fac for the minute arrow or 0.36*fac otherwise. The bitmap is drawn unscaled with its
	 * top-left at that pixel, and the method ends with originalMatrix set, dropping any rotation.
	 */
	private void drawHandBitmap(TimeContext timeCtx, Canvas canvas, Matrix originalMatrix) {
		final float fac = getScaleFactor();
		
		if( timeCtx.handAlpha > 0 ) {
			final PointF point = mapPoint(canvas.getMatrix(), 0.48f, isShowMinuteArrow() ? 0.5f-0.42f*fac : 0.5f-0.36f*fac);
			
			canvas.setMatrix(null);
			handPaint.setAlpha(timeCtx.handAlpha);
			canvas.drawBitmap(handBitmap, point.x, point.y, handPaint);
			canvas.setMatrix(originalMatrix);
		}
	}
	
	@Override
	public void showPopupHelp(Canvas canvas, TimeContext timeCtx, Context cx, View viExerciseMode) {
		// A null popupHelp means no popup is shown.
		final PopupHelp hlpFor = timeCtx.popupHelp;
		if( hlpFor != null ) {
			final String hlpText = cx.getResources().getString(hlpFor.resId);
			// Mapping the canvas size through the inverse matrix gives the view's far corner in
			// face units in slots 0 and 1; slots 2 and 3 become the face coordinates of the view
			// origin.
			final float[] cDimension = new float[] {canvas.getWidth(),canvas.getHeight(),0,0};
			final Matrix inverse = new Matrix();
			canvas.getMatrix().invert(inverse);
			inverse.mapPoints(cDimension);
			final float buttonRadiusNormal = cx.getResources().getDimension(R.dimen.clock_button_size);
			float buttonRadius = inverse.mapRadius(buttonRadiusNormal);
			final float smallSpacing = inverse.mapRadius(cx.getResources().getDimension(R.dimen.padding_small));
			if( viExerciseMode.getRootView() != null ) {
				final View btn_exercise = viExerciseMode.getRootView().findViewById(R.id.btn_exercise);
				if( btn_exercise != null) {
					// The real button size replaces the dimension resource when the button is
					// found: its height in landscape, its width in portrait.
					buttonRadius = inverse.mapRadius(cx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE?(float)btn_exercise.getHeight():btn_exercise.getWidth());
				}
			}
			
			PointF p1, p2, oCenter;
			final float popupWidth = 0.9f;
			final float popupHeight = 0.1f;
			// Landscape buttons form a column on the right edge, centred vertically: the speak
			// button in the middle, two buttons above and two below, each one button size plus
			// spacing apart. The mode button sits on the left edge at three quarters of the
			// height.
			if( cx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) {
				// TOP               BOTTOM
				//  B       B            B      B
				// 1 2    A     AA     1 2    A     AA
				switch( hlpFor ) {
					case SPEAK_BUTTON:
						oCenter = new PointF(cDimension[0],cDimension[1]/2);
						break;
						
					case START_EXERCISE_BUTTON:
						oCenter = new PointF(cDimension[0],cDimension[1]/2 - buttonRadius*1.5f - smallSpacing*2);
						break;
					
					case CHECK_EXERCISE_BUTTON:
						oCenter = new PointF(cDimension[0],cDimension[1]/2 - buttonRadius*0.5f - smallSpacing);
						break;
						
					case CANCEL_EXERCISE_BUTTON:
						oCenter = new PointF(cDimension[0],cDimension[1]/2 + buttonRadius*0.5f + smallSpacing);
						break;
						
					case HELP_EXERCISE_BUTTON:
						oCenter = new PointF(cDimension[0],cDimension[1]/2 + buttonRadius*1.5f + smallSpacing*2);
						break;
						
					case MODE_EXERCISE_BUTTON:
						oCenter = new PointF(cDimension[2], cDimension[1]*0.75f);
						break;
						
					default:
						oCenter = new PointF(0,0);
						break;
				}
				
				// Show on top or bottom depending on oCenter
				final RectF helpRect;
				// A target in the upper half puts the popup in the top band (y 0.05 to 0.15),
				// otherwise in the bottom band (0.85 to 0.95).
				if( oCenter.y < cDimension[1]/2 ) {
					helpRect = new RectF(0.5f-popupWidth/2, 0.05f, 0.5f+popupWidth/2, 0.05f+popupHeight);
				} else {
					helpRect = new RectF(0.5f-popupWidth/2, 0.95f-popupHeight, 0.5f+popupWidth/2, 0.95f);
				}
						
				// In landscape the pointer leaves from the left or right side of the box, between
				// points 0.02 inside its top and bottom.
				final float desiredXPoint;
				if( oCenter.x < helpRect.left ) {
					desiredXPoint = helpRect.left;
				} else {
					desiredXPoint = helpRect.right;
				}
				
				// Calculate second point
				p1 = new PointF(desiredXPoint, helpRect.top+0.02f);
				p2 = new PointF(desiredXPoint, helpRect.bottom-0.02f);
				
				canvas.drawRoundRect(helpRect, 0.02f, 0.02f, popupHelpBkgPaint);
				canvas.drawRoundRect(helpRect, 0.02f, 0.02f, popupHelpOuter);
				
				// The gray line matches the box fill colour and covers the white border where the
				// pointer joins; the triangle and its two open sides are then drawn over it.
				canvas.drawLine(p1.x, p1.y, p2.x, p2.y, popupHelpGrayOuter);
				
				// First a triangle with background color
				final Path triangle = new Path();
				triangle.setFillType( Path.FillType.EVEN_ODD );
				triangle.moveTo(oCenter.x, oCenter.y);
		        triangle.lineTo(p1.x, p1.y);
		        triangle.lineTo(p2.x, p2.y);
		        triangle.lineTo(oCenter.x, oCenter.y);
		        triangle.close();
		        canvas.drawPath( triangle, popupHelpBkgPaint);

				// Start with point 1 but without line between start and end
				final Path pfad = new Path();
				pfad.setFillType( Path.FillType.EVEN_ODD );
		        pfad.moveTo(p1.x, p1.y);
		        pfad.lineTo(oCenter.x, oCenter.y);
		        pfad.lineTo(p2.x, p2.y);
		        canvas.drawPath( pfad, popupHelpOuter);
		        
		        // Text unter den Rahmen
		        drawTextWorkaround(canvas,hlpText,helpRect.centerX(), helpRect.bottom-0.035f,popupHelpTextPaint);

			} else {
				// Portrait buttons form a row along the bottom edge, centred horizontally with the
				// same spacing scheme; the mode button sits on the top edge at three quarters of
				// the width.
				switch( hlpFor ) {
					// LEFT  B  AA  A B  RIGHT
					// 2  1            1  2
					case SPEAK_BUTTON:
						oCenter = new PointF(cDimension[0]/2,cDimension[1]);
						break;
						
					case START_EXERCISE_BUTTON:
						oCenter = new PointF(cDimension[0]/2 - buttonRadius*1.5f - smallSpacing*2,cDimension[1]);
						break;
					
					case CHECK_EXERCISE_BUTTON:
						oCenter = new PointF(cDimension[0]/2 - buttonRadius*0.5f - smallSpacing,cDimension[1]);
						break;
						
					case CANCEL_EXERCISE_BUTTON:
						oCenter = new PointF(cDimension[0]/2 + buttonRadius*0.5f + smallSpacing,cDimension[1]);
						break;
						
					case HELP_EXERCISE_BUTTON:
						oCenter = new PointF(cDimension[0]/2 + buttonRadius*1.5f + smallSpacing*2,cDimension[1]);
						break;
						
					case MODE_EXERCISE_BUTTON:
						oCenter = new PointF(cDimension[0]*0.75f, cDimension[3]);
						break;
						
					default:
						oCenter = new PointF(0,0);
						break;
				}
				
				// Show on top or bottom depending on oCenter
				final RectF helpRect;
				if( oCenter.y < cDimension[1]/2 ) {
					helpRect = new RectF(0.5f-popupWidth/2, 0.05f, 0.5f+popupWidth/2, 0.05f+popupHeight);
				} else {
					helpRect = new RectF(0.5f-popupWidth/2, 0.95f-popupHeight, 0.5f+popupWidth/2, 0.95f);
				}
				
				// In portrait the pointer leaves from the top or bottom edge, from a base 0.1 wide
				// at the box centre.
				final float desiredYPoint;
				if( oCenter.y < helpRect.top ) {
					desiredYPoint = helpRect.top;
				} else {
					desiredYPoint = helpRect.bottom;
				}
				
				// Calculate second point
				final float centerX = helpRect.left+(helpRect.right-helpRect.left)/2;
				p1 = new PointF(centerX+0.05f, desiredYPoint);
				p2 = new PointF(centerX-0.05f, desiredYPoint);
				
				canvas.drawRoundRect(helpRect, 0.02f, 0.02f, popupHelpBkgPaint);
				canvas.drawRoundRect(helpRect, 0.02f, 0.02f, popupHelpOuter);
				
				canvas.drawLine(p1.x, p1.y, p2.x, p2.y, popupHelpGrayOuter);
				
				// First a triangle with background color
				final Path triangle = new Path();
				triangle.setFillType( Path.FillType.EVEN_ODD );
		        triangle.moveTo(oCenter.x, oCenter.y);
		        triangle.lineTo(p1.x, p1.y);
		        triangle.lineTo(p2.x, p2.y);
		        triangle.lineTo(oCenter.x, oCenter.y);
		        triangle.close();
		        canvas.drawPath( triangle, popupHelpBkgPaint);
		        
				// Start with point 1 but without line between start and end
				final Path pfad = new Path();
				pfad.setFillType( Path.FillType.EVEN_ODD );
		        pfad.moveTo(p1.x, p1.y);
		        pfad.lineTo(oCenter.x, oCenter.y);
		        pfad.lineTo(p2.x, p2.y);
		        canvas.drawPath( pfad, popupHelpOuter);
		        
		        // Text unter den Rahmen
		        drawTextWorkaround(canvas,hlpText,helpRect.centerX(), helpRect.bottom-0.035f,popupHelpTextPaint);
			}
		}
	}

	/** 
	 * Necessary workaround for an bug in Androids text painting function.
	 * It doesn't matter how big is the current text size everything is rasterized and thus
	 * looks very bad. We apply the setTextSize function to a skaled up version by the factor 1000 
	 * and apply inverse canvas transformation to the drawing matrix. 
	 * 
	 * Don't forget to restore all changed setting!
	 * 
	 * @param text
	 * @param x
	 * @param y
	 * @param paint
	 */
	private void drawTextWorkaround(final Canvas canvas, final String text, float x, float y, Paint paint) {
		// The scale and the size factor cancel: text drawn at x*1000 under a 0.001 scale lands at
		// x, but is laid out at 1000 times the font size (0.08 becomes 80).
		final float textSize = paint.getTextSize();
		final float scaleFactor = 0.001f;
		final float textSizeRealFactor = 1/scaleFactor;
		
		// Change paint font size
		canvas.save();	
		canvas.scale(scaleFactor,scaleFactor);
		paint.setTextSize(textSize * textSizeRealFactor);
		
		// Update x und y
		canvas.drawText(text, x*textSizeRealFactor, y*textSizeRealFactor, paint);
		
		canvas.restore();
		// The paint is shared by every caller, so its size must go back to the face-unit value.
		paint.setTextSize(textSize);
	}

	/**
	 * Draws the sun and moon on the outer ring of the 24-hour face, each in colour above the
	 * horizon and in grey below it.
	 */
	@Override
	public void drawSunAndMoon(Context cx, Canvas canvas, final TimeContext timeCtx) {
		// Only show on 24h clockface
		if( isMode24h() ) {
			final float hours = timeCtx.time.getHoursAsFloat();
			// Fifteen degrees per hour from 90: hour 0 gives 90, 6 gives 180, 12 gives 270 and 18
			// gives 0. Truncating to int makes the exact checks for 0 and 180 possible.
			final int iSunAngle =(int) ((90f + 180f*hours/12f) % 360);
			// With fac 0.9 the sun radius is 0.05 and the moon's 0.0375; both centres sit so that
			// their outer edge reaches radius 0.52.
			final float sunRadius = (1-getScaleFactor())/2;
			final float moonRadius = sunRadius*3f/4;
			final float baseRadius = 0.52f;
			
			final Matrix inverse = new Matrix();
			canvas.getMatrix().invert(inverse);
			
			PointF p;
			
			// Sun
			p = calculateCirclePoint( baseRadius-sunRadius, 0.5f, 0.5f, iSunAngle );
			RectF svgPosition = new RectF( p.x-sunRadius , p.y-sunRadius, p.x+sunRadius, p.y+sunRadius);
			// Angles from 180 to 359, and 0, count as above the horizon. Exactly on it (0 or 180),
			// both the coloured and the grey image are drawn, each clipped to its half of the
			// canvas.
			boolean drawSunAbove = iSunAngle >= 180 || iSunAngle == 0;
			
			if( drawSunAbove ) {
				// The glow is painted first so the sun covers its centre.
				drawShine( canvas, p, timeCtx, cx, true );
				if( iSunAngle != 180 && iSunAngle != 0) {
					SvgCanvasListener canvListener = new SvgCanvasListener(canvas, svgPosition);
					drawSvg( cx.getAssets(), canvListener, SUN_SVG);
				} else {
					canvas.save();
					final RectF abovePlane = new RectF(0, 0, canvas.getWidth(),canvas.getHeight()/2);
					// The clip rectangle is built in device pixels and mapped into face
					// coordinates, because clipRect works under the face matrix.
					inverse.mapRect(abovePlane);
					canvas.clipRect(abovePlane);
					SvgCanvasListener canvListener = new SvgCanvasListener(canvas, svgPosition);
					drawSvg( cx.getAssets(), canvListener, SUN_SVG);
					canvas.restore();
				}
			}
			
			// Sun (gray-version)
			final boolean drawSunBelow = iSunAngle <= 180 || iSunAngle == 0;
			if( drawSunBelow ) {
				if( iSunAngle != 180 && iSunAngle != 0) {
					SvgCanvasListener canvListener = new SvgCanvasListener(canvas, svgPosition, popupHelpGrayOuter, popupHelpGrayOuter);
					drawSvg( cx.getAssets(), canvListener, SUN_SVG);
				} else {
					canvas.save();
					final RectF belowPlane = new RectF(0, canvas.getHeight()/2,canvas.getWidth(),canvas.getHeight());
					inverse.mapRect(belowPlane);
					canvas.clipRect(belowPlane);
					SvgCanvasListener canvListener = new SvgCanvasListener(canvas, svgPosition, popupHelpGrayOuter, popupHelpGrayOuter);
					drawSvg( cx.getAssets(), canvListener, SUN_SVG);
					canvas.restore();
				}
			}
			
			// Moon 
			p = calculateCirclePoint( baseRadius-moonRadius, 0.5f, 0.5f, ((iSunAngle+180)) % 360 );
			svgPosition = new RectF( p.x-moonRadius , p.y-moonRadius, p.x+moonRadius, p.y+moonRadius);
			boolean drawMoonAbove = iSunAngle <= 180 || iSunAngle == 0;
			if( drawMoonAbove ) {
			
				// No moon glow is drawn while the moon is on the horizon.
				if( iSunAngle != 180 && iSunAngle != 0) {
					drawShine( canvas, p, timeCtx, cx, false );
				}
				
				if( iSunAngle != 180 && iSunAngle != 0) {
					SvgCanvasListener canvListener = new SvgCanvasListener(canvas, svgPosition);
					drawSvg( cx.getAssets(), canvListener, MOON_SVG);
				} else {
					canvas.save();
					
					final RectF abovePlane = new RectF(0, 0, canvas.getWidth(),canvas.getHeight()/2);
					inverse.mapRect(abovePlane);
					canvas.clipRect(abovePlane);
					SvgCanvasListener canvListener = new SvgCanvasListener(canvas, svgPosition);
					drawSvg( cx.getAssets(), canvListener, MOON_SVG);
					canvas.restore();
				}
			}
			
			// Moon (gray version)
			boolean drawBelowMoon = iSunAngle >= 180 || iSunAngle == 0;
			if( drawBelowMoon ) {
				if( iSunAngle != 180 && iSunAngle != 0) {
					SvgCanvasListener canvListener = new SvgCanvasListener(canvas, svgPosition, popupHelpGrayOuter, popupHelpGrayOuter);
					drawSvg( cx.getAssets(), canvListener, MOON_SVG);
				} else {
					canvas.save();
					final RectF belowPlane = new RectF(0, canvas.getHeight()/2,canvas.getWidth(),canvas.getHeight());
					inverse.mapRect(belowPlane);
					canvas.clipRect(belowPlane);
					SvgCanvasListener canvListener = new SvgCanvasListener(canvas, svgPosition, popupHelpGrayOuter, popupHelpGrayOuter);
					drawSvg( cx.getAssets(), canvListener, MOON_SVG);
					canvas.restore();
				}
			}
		}
	}
	
	/**
	 * Maps the body centre to device pixels, clears the matrix and clips to the top half of the
	 * canvas. It then fills a circle of radius sqrt(w² + (h/2)²), the distance from the middle of
	 * the left edge to the top-right corner, so from any point on the horizon line it reaches
	 * across the top half. Example: 1000 x 800 gives about 1077.
	 */
	private void drawShine(Canvas canvas, final PointF sliderPos, final TimeContext timeCtx, Context cx, final boolean sun) {
		// Translate 
		final float[] cl = new float [] {sliderPos.x,sliderPos.y};
		canvas.getMatrix().mapPoints(cl);
		
		canvas.save();
		canvas.setMatrix(null);
		
		float radius = (float) Math.sqrt(canvas.getWidth()*canvas.getWidth()+canvas.getHeight()*canvas.getHeight()/4);
		canvas.clipRect(0, 0, canvas.getWidth(), canvas.getHeight()/2);
		
		final int hour = timeCtx.time.getHours();
		
		final int colorDark = Color.parseColor("#FF"+SKY_COLORS[hour]);
		// The gradient goes from a light centre colour to the sky colour for the hour; the moon
		// always uses a fixed light colour.
		final int colorLight = Color.parseColor("#FF"+(sun?SKY_COLORS_LIGHT[hour]:"aec7e6"));
		
		// The gradient radius is a third of the circle for the sun and a fifth for the moon; CLAMP
		// holds the sky colour beyond it.
		sunShinePaint.setShader(new RadialGradient(cl[0], cl[1], sun?radius/3f:radius/5f, colorLight, colorDark, TileMode.CLAMP));
		canvas.drawCircle(cl[0], cl[1], radius, sunShinePaint);
		canvas.restore();
	}
	
	/**
	 * Streams svg/<resId>.svg through SvgReader into the listener, which draws onto the canvas.
	 * Read and close failures are logged, not thrown, and the stream is closed in finally.
	 */
	private void drawSvg(AssetManager assets, SvgReaderListener svgListener, String resId) {
		InputStream is = null;
		try {
			is = assets.open("svg/"+resId+".svg");

			final SvgReader r = new SvgReader(svgListener);
			r.read(is);
		} catch (IOException e) {
			Log.e(TAG, "Can't read SVG: "+resId, e);
		} finally {
			if( is != null ) {
				try {
					is.close();
				} catch (IOException e) {
					Log.e(TAG, "Can't read SVG: "+resId, e);
				}
			}
		}
	}

	/** 
	 * Necessary workaround for an bug in Androids drawArc function.
	 * When rotating the X-window, the drawArc function calculates the bounds wrongly.
	 * 
	 */
	private void drawArcWorkaround(final Canvas canvas, final RectF arcStrokeRect, float iStart,
			final float angle, final boolean includeCenter, final Paint paint) {
		// Maps the rectangle through the current matrix into device pixels and draws with the
		// matrix cleared, so stroke widths count in pixels and the angles are device angles.
		// mapRect changes the passed rectangle in place, and each caller passes a new one. restore
		// brings the matrix back.
		final Matrix origMatrix = canvas.getMatrix();
		canvas.save();
		canvas.setMatrix(null);
		origMatrix.mapRect(arcStrokeRect);
		
		canvas.drawArc(arcStrokeRect, iStart, angle, includeCenter, paint);
		
		canvas.restore();
		
	}

	
	
}
