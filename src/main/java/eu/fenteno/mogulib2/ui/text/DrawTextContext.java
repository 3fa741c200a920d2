/*
 * Holds the options that DrawText reads while drawing: the main paint, an optional outer paint
 * drawn before it, the scale mode and the per-sign padding. The outer paint works as an outline,
 * or, with useOuterAsShadow set, as a shifted shadow. DrawText does not read animation,
 * smoothCorners or svgOverlayPath; they are only stored and returned here.
 */
package eu.fenteno.mogulib2.ui.text;

import android.graphics.Paint;

public class DrawTextContext {

	private TextAnimation animation = TextAnimation.NoAnimation;
	
	public static enum TextAnimation {
		NoAnimation, Straight
	};
	
	/**
	 * Preserve makes DrawText build a Transformation-based matrix; Stretch uses the stretched
	 * matrix.
	 */
	private Scale scale = Scale.Preserve;
	
	public static enum Scale {
		Preserve, Stretch
	}
	
	/**
	 * Passed unchanged to both matrix builders in SignDrawUtils.
	 */
	private float signPadding = 0.25f;
	/**
	 * outerTextPaint stays null by default, and DrawText then skips the outer pass.
	 */
	private Paint textPaint, outerTextPaint;
	private boolean smoothCorners;
	private boolean useOuterAsShadow = false;
	private String svgOverlayPath;
	
	/**
	 * Only the main paint is required; every other option keeps its default until set.
	 */
	public DrawTextContext(Paint textPaint) {
		this.textPaint = textPaint;
	}
	
	public Paint getOuterTextPaint() {
		return outerTextPaint;
	}
	
	public void setOuterTextPaint(Paint outerTextPaint) {
		this.outerTextPaint = outerTextPaint;
	}
	
	public boolean isSmoothCorners() {
		return smoothCorners;
	}
	
	public void setSmoothCorners(boolean smoothCorners) {
		this.smoothCorners = smoothCorners;
	}
	
	public Paint getTextPaint() {
		return textPaint;
	}
	
	public void setTextPaint(Paint textPaint) {
		this.textPaint = textPaint;
	}
	
	public TextAnimation getAnimation() {
		return animation;
	}
	
	public void setAnimation(TextAnimation animation) {
		this.animation = animation;
	}
	
	public Scale getScale() {
		return scale;
	}
	
	public void setScale(Scale scale) {
		this.scale = scale;
	}
	
	public float getSignPadding() {
		return signPadding;
	}
	
	public void setSignPadding(float signPadding) {
		this.signPadding = signPadding;
	}
	
	/**
	 * Indicates outerTextPaint Paint is to be used as text shadow (applies only for drawText method)
	 */
	public boolean isUseOuterAsShadow() {
		return useOuterAsShadow;
	}

	public void setUseOuterAsShadow(boolean useOuterAsShadow) {
		this.useOuterAsShadow = useOuterAsShadow;
	}

	public String getSvgOverlayPath() {
		return svgOverlayPath;
	}

	public void setSvgOverlayPath(String svgOverlayPath) {
		this.svgOverlayPath = svgOverlayPath;
	}

}
