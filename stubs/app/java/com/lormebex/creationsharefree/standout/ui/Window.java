package com.lormebex.creationsharefree.standout.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.lormebex.creationsharefree.standout.StandOutWindow;
import com.lormebex.creationsharefree.standout.Utils;
import com.lormebex.creationsharefree.standout.constants.StandOutFlags;

/**
 * Replaces the StandOut library's Window: the frame a StandOutWindow's view is attached to, and
 * the view that is added to the WindowManager. With FLAG_BODY_MOVE_ENABLE a drag on the body moves
 * the window, also one that starts on a button once it passes the touch slop.
 */
public class Window extends FrameLayout {
	private final boolean movable;
	private final int touchSlop;
	private float downX;
	private float downY;
	private int startX;
	private int startY;
	private boolean dragging;

	public Window(StandOutWindow context, int id) {
		super(context);
		movable = Utils.isSet(context.getFlags(id), StandOutFlags.FLAG_BODY_MOVE_ENABLE);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return movable && drag(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!movable) {
			return super.onTouchEvent(event);
		}
		drag(event);
		return true;
	}

	/**
	 * Follows the finger from ACTION_DOWN and moves the window by as much. Returns true once the
	 * finger has moved past the touch slop.
	 */
	private boolean drag(MotionEvent event) {
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
		float dx = event.getRawX() - downX;
		float dy = event.getRawY() - downY;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getRawX();
			downY = event.getRawY();
			startX = params.x;
			startY = params.y;
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			dragging |= Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop;
			if (dragging) {
				params.x = startX + (int) dx;
				params.y = startY + (int) dy;
				WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
				windowManager.updateViewLayout(this, params);
			}
			break;
		default:
			break;
		}
		return dragging;
	}

}
