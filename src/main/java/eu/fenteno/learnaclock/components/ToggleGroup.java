/*
 * A LinearLayout that keeps one checkable child checked: given a ToggleImageButton, it walks its
 * direct children and unchecks every Checkable child whose id differs from that button's id. It
 * never checks the given button itself.
 */
package eu.fenteno.learnaclock.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;

public class ToggleGroup extends LinearLayout {

    public ToggleGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Passes defStyle 0, so inflating from XML goes through the three-argument constructor.
     */
    public ToggleGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ToggleGroup(Context context) {
        super(context);
    }

    /**
     * Uncheck all checkable children except the one with the id of the provided button.
     */
    public void uncheckAllExceptMe(ToggleImageButton toggleImageButton) {

        int count = getChildCount();
        for ( int i = 0; i < count; i++ ) {
            final View child = getChildAt( i );
            // Children are matched by id rather than by identity, so any child that shares the
            // button's id is left as it is. Only direct children are visited, not nested ones.
            if ( child instanceof Checkable && child.getId() != toggleImageButton.getId() ) {
                ((Checkable)child).setChecked( false );
            }
        }
    }
}
