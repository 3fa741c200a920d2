/*
 * Holds the display settings shared by every clock skin and leaves the actual drawing to
 * subclasses through the abstract draw, paint-setup and popup-help methods. initSkin turns a
 * numeric level into a preset of these settings, and getInitialClockReadModeForLevel reads the
 * stored level to choose the read mode, so the level is recorded before any case asks for it. The
 * two effective-mode methods merge the skin's own mode with the optional exercise carried by a
 * TimeContext. The protected geometry helpers rotate a canvas about a pivot and place points on a
 * circle, with a default pivot of 0.5, 0.5 that suits a dial spanning 0 to 1.
 */
package eu.fenteno.learnaclock.skins;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.View;

import eu.fenteno.learnaclock.TimeContext;
import eu.fenteno.learnaclock.base.R;
import eu.fenteno.learnaclock.util.QuarterConfiguration;

public abstract class AbstractSkin {

    public enum PopupHelp {
        SPEAK_BUTTON(R.string.popuphelp_speak),        
        START_EXERCISE_BUTTON(R.string.popuphelp_start_exercise),
        CHECK_EXERCISE_BUTTON(R.string.popuphelp_check_exercise),
        HELP_EXERCISE_BUTTON(R.string.popuphelp_help_exercise),
        CANCEL_EXERCISE_BUTTON(R.string.popuphelp_cancel_exercise),
        MODE_EXERCISE_BUTTON(R.string.popuphelp_mode_exercise),
        ;
        
        /**
         * String resource id of the help text for this button, taken from R.string in the
         * constructor.
         */
        int resId;
        
        PopupHelp(int resId) {
            this.resId = resId;
        }
    }
    
    public enum ExerciseMode{ NORMAL, ADDITIVE, BOTH }
    public enum ClockReadMode{ NORMAL, ALTERNATIVE, BOTH, TIMEOFDAY }
    
    private static final String TAG = "AbstractSkin";

    private boolean drawZiffer = true;
    /**
     * Step size in minutes that the dial resolves; initSkin uses 60, 15, 5 or 1, and a fresh
     * instance starts at 60.
     */
    private int minimalMinutes = 60;
    private boolean showEyes = true;
    private boolean showHourArrow = true;
    private boolean showMinuteArrow = true;
    private boolean mode24h = false;
    /**
     * Starts out null and is only changed through the setter.
     */
    private PointF inlineHelpHighlighting;
    private ClockReadMode clockReadMode = ClockReadMode.NORMAL;
    private ExerciseMode excerciseMode = ExerciseMode.NORMAL;

    /**
     * Written only by initSkin; until then it stays 0, which getInitialClockReadModeForLevel maps
     * to NORMAL.
     */
    private int level;

    private QuarterConfiguration quarterConfiguration;
    
    public boolean isDrawZiffer() {
        return drawZiffer;
    }

    public void setDrawZiffer(boolean drawZiffer) {
        this.drawZiffer = drawZiffer;
    }

    public int getMinimalMinutes() {
        return minimalMinutes;
    }
    
    /**
     * In the alternative read mode steps of less than five minutes are not supported,
     * so the minimal minutes are raised to at least 5 there.
     */
    public int getSupportedMinimalMinutes() {
        // Only ALTERNATIVE is raised: a value of 1 gives 5 there, while in BOTH or NORMAL it stays
        // 1.
        return clockReadMode == ClockReadMode.ALTERNATIVE ? Math.max(5, minimalMinutes) : minimalMinutes;
    }

    public void setMinimalMinutes(int showAllMinutes) {
        this.minimalMinutes = showAllMinutes;
    }

    public boolean isShowEyes() {
        return showEyes;
    }

    public void setShowEyes(boolean showEyes) {
        this.showEyes = showEyes;
    }

    public ClockReadMode getClockReadMode() {
        return clockReadMode;
    }

    public void setClockReadMode(ClockReadMode clockReadMode) {
        this.clockReadMode = clockReadMode;
    }

    public ExerciseMode getExcerciseMode() {
        return excerciseMode;
    }

    public void setExcerciseMode(ExerciseMode mode) {
        this.excerciseMode = mode;
    }

    protected void setRotateMatrix(Matrix originalMatrix, float preRotateDegrees, Canvas c) {
        setRotateMatrix(originalMatrix, preRotateDegrees, 0.5F, 0.5F, c);
    }

    protected void setRotateMatrix(Matrix originalMatrix, float preRotateDegrees, float px, float py, Canvas c) {
        // Each call starts from a copy of the unrotated matrix, so successive hand rotations
        // replace each other instead of adding up.
        Matrix m = new Matrix(originalMatrix);
        // A pre-rotation turns the drawing's own coordinates about the pivot before the original
        // transform applies, so the pivot is given in dial units.
        m.preRotate(preRotateDegrees, px, py);
        c.setMatrix(m);
    }

    /**
     * Calculates the point at the circle line of the given circle arguments.
     */
    protected PointF calculateCirclePoint(float r, float cx, float cy, float degree) {
        // Degrees become radians; 0 points along +x and, with the canvas y axis pointing down,
        // growing angles turn clockwise, so -90 with r 0.5 about 0.5, 0.5 gives the top point 0.5,
        // 0.
        float rad = (float) Math.PI * degree / 180;
        float px = (float)(cx + r * Math.cos(rad));
        float py = (float)(cy + r * Math.sin(rad));
        return new PointF(px, py);
    }

    public boolean isShowHourArrow() {
        return showHourArrow;
    }

    public void setShowHourArrow(boolean showHourArrow) {
        this.showHourArrow = showHourArrow;
    }

    public boolean isShowMinuteArrow() {
        return showMinuteArrow;
    }

    public void setShowMinuteArrow(boolean showMinuteArrow) {
        this.showMinuteArrow = showMinuteArrow;
    }

    public boolean isMode24h() {
        return mode24h;
    }

    public void setMode24h(boolean mode24h) {
        this.mode24h = mode24h;
    }

    public void initSkin(int level) {
        // Stored before the switch because levels 5, 6 and 11 call
        // getInitialClockReadModeForLevel, which reads this field.
        this.level = level;
        // Only the settings a case names are written; all others keep their current values, so
        // running initSkin(8) and then initSkin(7) leaves the digits hidden.
        switch (level) {
        case 0:
            setMinimalMinutes(60);
            setShowMinuteArrow(false);
            break;
        case 1:
            setMinimalMinutes(15);
            setShowHourArrow(false);
            break;
        case 2:
            setMinimalMinutes(15);
            break;
        case 3:
            setMinimalMinutes(5);
            setShowHourArrow(false);
            break;            
        case 4:
            setMinimalMinutes(5);
            break;
        case 5:
            setMinimalMinutes(15);
            setClockReadMode(getInitialClockReadModeForLevel());
            break;
        case 6:
            setMinimalMinutes(5);
            setClockReadMode(getInitialClockReadModeForLevel());
            break;
        case 7:
            setMinimalMinutes(1);
            break;
        case 8:
            setDrawZiffer(false);
            setMinimalMinutes(1);
            break;
        // Level 9 sets no step size, so it keeps whatever minimalMinutes already holds.
        case 9:
            setShowMinuteArrow(false);
            setExcerciseMode(ExerciseMode.ADDITIVE);
            break;
        case 10:
            setShowHourArrow(false);
            setMinimalMinutes(5);
            setExcerciseMode(ExerciseMode.ADDITIVE);
            break;
        case 11:
            setMinimalMinutes(1);
            setDrawZiffer(false);
            setExcerciseMode(ExerciseMode.BOTH);
            setClockReadMode(getInitialClockReadModeForLevel());
            break;                        
        case 12:
            setMinimalMinutes(60);
            setShowMinuteArrow(false);
            setMode24h(true);
            break;
        case 13:
            setMinimalMinutes(5);
            setMode24h(true);
            break;
        // Levels outside 0 to 13 change nothing apart from the stored level.
        default:
        }
    }

    public ClockReadMode getInitialClockReadModeForLevel() {
        ClockReadMode mode;
        // Levels 5 and 6 read in the alternative style, level 11 offers both, and every other
        // level, including 0 before initSkin, reads normally.
        switch (level) {
        case 5:
        case 6:
            mode = ClockReadMode.ALTERNATIVE;
            break;
        case 11:
            mode = ClockReadMode.BOTH;   
            break;
        default:
            mode = ClockReadMode.NORMAL;
        }        
        return mode;
    }

    public int getLevel() {
        return level;
    }

    /**
     * Considers the global mode and the exercise mode when determining the effective mode.
     * Exercise mode is only considered if the global mode is not {@link ClockReadMode#ALTERNATIVE}.
     */
    public ClockReadMode getEffektiveClockReadMode(TimeContext timeCtx) {
        // Returns only ALTERNATIVE or NORMAL: a skin set to BOTH or TIMEOFDAY yields NORMAL unless
        // a present exercise asks for ALTERNATIVE, and a null exercise is treated as no request.
        return getClockReadMode() == ClockReadMode.ALTERNATIVE ||
            (timeCtx.getExercise() != null && timeCtx.getExercise().getReadMode() == ClockReadMode.ALTERNATIVE) ?
                ClockReadMode.ALTERNATIVE : ClockReadMode.NORMAL;
    }

    public ExerciseMode getEffektiveExerciseMode(TimeContext timeCtx) {
        // Gives ADDITIVE when either the skin or a present exercise asks for it, and NORMAL
        // otherwise; a skin set to BOTH therefore also yields NORMAL.
        return getExcerciseMode() == ExerciseMode.ADDITIVE ||
            (timeCtx.getExercise() != null && timeCtx.getExercise().getMode() == ExerciseMode.ADDITIVE) ?
                ExerciseMode.ADDITIVE : ExerciseMode.NORMAL;
    }

    public PointF getInlineHelpHighlighting() {
        return inlineHelpHighlighting;
    }

    public void setInlineHelpHighlighting(PointF inlineHelpHighlighting) {
        this.inlineHelpHighlighting = inlineHelpHighlighting;
    }

    public QuarterConfiguration getQuarterConfiguration() {
        return quarterConfiguration;
    }

    public void setQuarterConfiguration(QuarterConfiguration quarterConfiguration) {
        this.quarterConfiguration = quarterConfiguration;
    }
    
    public abstract void drawTime(Canvas c, TimeContext timeCtx);
    
    public abstract void drawZifferblatt(Canvas c, TimeContext timeCtx, Resources resources);
    
    public abstract void drawBackground(Canvas c);
    
    public abstract void drawSunAndMoon(Context context, Canvas c, TimeContext timeCtx);
    
    public abstract void initPaints(View parentView, Resources resources);
    
    public abstract void showPopupHelp(Canvas c, TimeContext timeCtx, Context context, View view);  
}
