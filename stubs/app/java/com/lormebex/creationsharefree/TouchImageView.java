package com.lormebex.creationsharefree;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Small replacement for the TouchImageView widget: an ImageView the user can pinch to zoom (up to
 * MAX_ZOOM times the size its scale type shows) and drag while zoomed. The image keeps covering
 * the view on each side where it is larger, and is centred where it is smaller. A pager around it
 * swipes only once the image cannot be dragged further that way.
 */
public class TouchImageView extends ImageView {
	private static final float MAX_ZOOM = 4f;
	private final Matrix matrix = new Matrix();
	private final ScaleGestureDetector scaleDetector;
	private ScaleType fitScaleType;
	private float zoom = 1f;
	private float lastX;
	private float lastY;

	public TouchImageView(Context context) {
		this(context, null);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				if (getDrawable() == null) {
					return false;
				}
				if (zoom == 1f) {
					// Zooming starts from where the scale type draws the image.
					fitScaleType = getScaleType();
					matrix.set(getImageMatrix());
					setScaleType(ScaleType.MATRIX);
				}
				float factor = Math.max(1f / zoom, Math.min(detector.getScaleFactor(), MAX_ZOOM / zoom));
				zoom *= factor;
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				if (zoom <= 1.001f) {
					zoom = 1f;
					setScaleType(fitScaleType);
				} else {
					keepInView();
				}
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		if (event.getPointerCount() > 1) {
			// A pinch belongs to the image, not to a pager around it.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE && zoom > 1f && !scaleDetector.isInProgress()) {
			matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
			keepInView();
		}
		// When the first pointer goes up, the second one is followed from now on.
		int index = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
		lastX = event.getX(index);
		lastY = event.getY(index);
		return true;
	}

	@Override
	public boolean canScrollHorizontally(int direction) {
		if (zoom == 1f) {
			return false;
		}
		RectF rect = imageRect();
		return direction < 0 ? rect.left < 0 : rect.right > getWidth();
	}

	private RectF imageRect() {
		RectF rect = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
		matrix.mapRect(rect);
		return rect;
	}

	private void keepInView() {
		RectF rect = imageRect();
		matrix.postTranslate(offset(rect.left, rect.right, getWidth()), offset(rect.top, rect.bottom, getHeight()));
		setImageMatrix(matrix);
	}

	/**
	 * How far to move a side from start to end so it covers 0..size, or is centred in it when
	 * shorter.
	 */
	private static float offset(float start, float end, float size) {
		if (end - start <= size) {
			return (size - end - start) / 2;
		}
		if (start > 0) {
			return -start;
		}
		return end < size ? size - end : 0;
	}

}
