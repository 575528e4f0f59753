package com.rentalor.zhitu.phone.widget;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a card half a turn about its vertical centre line through (centerX, centerY), forward or
 * back, and reports the progress of the turn to its listener.
 */
public class TurnAnimation extends Animation {

	public interface InterpolatedTimeListener {
		void interpolatedTime(float interpolatedTime);
	}

	/**
	 * Milliseconds for the whole half turn.
	 */
	private static final long DURATION = 800;

	private final float centerX;
	private final float centerY;
	private final boolean forward;
	private final Camera camera = new Camera();
	private InterpolatedTimeListener listener;

	public TurnAnimation(float centerX, float centerY, boolean forward) {
		this.centerX = centerX;
		this.centerY = centerY;
		this.forward = forward;
		setDuration(DURATION);
	}

	public void setInterpolatedTimeListener(InterpolatedTimeListener listener) {
		this.listener = listener;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		if (listener != null) {
			// Called each frame with the interpolated fraction, 0 to 1; at 0.5 the card is
			// edge-on.
			listener.interpolatedTime(interpolatedTime);
		}
		float degrees = (forward ? 180f : -180f) * interpolatedTime;
		Matrix matrix = t.getMatrix();
		// save and restore keep each frame's rotation from adding onto the last.
		camera.save();
		camera.rotateY(degrees);
		camera.getMatrix(matrix);
		camera.restore();
		// Moves the pivot to the origin before the turn and back after; without this the card
		// turns about its left edge.
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}
}
