/*
 * Keeps a checked flag on an image button and shows it through the drawable state. A tap sets the
 * flag, which refreshes the drawable state so that onCreateDrawableState adds state_checked. Then
 * a parent ToggleGroup is asked to uncheck the others, and only after that does the listener run,
 * so it sees the group already updated.
 */
package eu.fenteno.learnaclock.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewParent;
import android.widget.Checkable;
import android.widget.ImageButton;

/**
 * ImageButton with a checked state. A tap checks it (never unchecks it), tells the
 * {@link OnCheckedSetListener} and has the parent {@link ToggleGroup} uncheck the other toggles.
 * The state at start is read from the layout attribute checked in {@link Const#CUSTOM_SCHEMA_NAMESPACE}.
 */
public class ToggleImageButton extends ImageButton implements Checkable {

    private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

    public interface OnCheckedSetListener {
        void onCheckedSet(ToggleImageButton buttonView);
    }

    private boolean checked;
    private OnCheckedSetListener onCheckedListener;

    public ToggleImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without attributes the button starts unchecked, and passing false here changes nothing
        // because setChecked ignores a value equal to the field's default.
        setChecked(attrs != null && attrs.getAttributeBooleanValue(Const.CUSTOM_SCHEMA_NAMESPACE, "checked", false));
    }

    public void setOnCheckedListener(OnCheckedSetListener listener) {
        this.onCheckedListener = listener;
    }

    @Override
    public boolean performClick() {
        // A tap on a button that is already checked changes nothing and fires no listener, but the
        // click is still passed to super, so ordinary click listeners run either way.
        if (!checked) {
            setChecked(true);
            ViewParent parent = getParent();
            if (parent instanceof ToggleGroup) {
                ((ToggleGroup) parent).uncheckAllExceptMe(this);
            }
            if (onCheckedListener != null) {
                onCheckedListener.onCheckedSet(this);
            }
        }
        return super.performClick();
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        // Equal values are skipped, so refreshDrawableState runs only when the flag really
        // changes.
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
        }
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved so mergeDrawableStates has room for the single checked entry.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }
}
