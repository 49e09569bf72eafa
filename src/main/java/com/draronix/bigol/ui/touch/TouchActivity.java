/*
 * Turns touch events on an ImageView into a transform. One finger pans; a second finger starts a
 * pinch that scales about the point between the two; lifting any finger ends the gesture. Each
 * move rebuilds the matrix from the copy saved when the gesture began, so offsets and scales are
 * measured from that start rather than summed event by event.
 */
package com.draronix.bigol.ui.touch;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * A screen whose image moves with one finger and zooms with two, about their midpoint, on
 * matrix, never below getMinZoomScale().
 */
public class TouchActivity extends SherlockActivity {
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;

	protected Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();
	private PointF start = new PointF();
	private PointF mid = new PointF();
	private float startDistance;
	private int mode = NONE;

	public boolean onTouchEvented(ImageView view, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			mode = DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			savedMatrix.set(matrix);
			startDistance = distance(event);
			// The events are the window's; the matrix works in the view's coordinates.
			int[] origin = new int[2];
			view.getLocationInWindow(origin);
			mid.set((event.getX(0) + event.getX(1)) / 2 - origin[0], (event.getY(0) + event.getY(1)) / 2 - origin[1]);
			mode = ZOOM;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting either of two fingers ends the zoom without falling back to dragging, so the
			// remaining finger moves nothing until a new press.
			mode = NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode != NONE)
				matrix.set(savedMatrix);
			if (mode == DRAG) {
				matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
			} else if (mode == ZOOM && startDistance > 0) {
				float[] values = new float[9];
				savedMatrix.getValues(values);
				// The startDistance check above keeps two coinciding fingers from dividing by
				// zero.
				float scale = distance(event) / startDistance;
				// Clamps the total scale. From a saved scale of 1.5, a pinch to half width asks
				// for 0.5, which would give 0.75; scale becomes 1/1.5 instead, and the total lands
				// on 1.0.
				if (values[Matrix.MSCALE_X] * scale < getMinZoomScale())
					scale = getMinZoomScale() / values[Matrix.MSCALE_X];
				matrix.postScale(scale, scale, mid.x, mid.y);
			}
			break;
		}
		view.setImageMatrix(matrix);
		return true;
	}

	private float distance(MotionEvent event) {
		return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
	}

	public float getMinZoomScale() {
		return 1.0f;
	}

	public void resetImage(ImageView view, Drawable drawable) {
		matrix.reset();
		view.setImageMatrix(matrix);
	}
}
