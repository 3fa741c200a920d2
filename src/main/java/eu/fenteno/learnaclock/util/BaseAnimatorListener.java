package eu.fenteno.learnaclock.util;

import android.animation.Animator;

/**
 * {@link Animator.AnimatorListener} whose methods do nothing; subclasses override what they need.
 */
public class BaseAnimatorListener implements Animator.AnimatorListener {
    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
