package com.lormebex.creationsharefree.standout.constants;

/**
 * Replaces the StandOut library's window flags (StandOutWindow.getFlags), one bit each.
 */
public class StandOutFlags {
	/** Dragging the window's body moves the window. */
	public static final int FLAG_BODY_MOVE_ENABLE = 1;
	/** The window never takes focus, so keys and the soft keyboard stay with the app beneath. */
	public static final int FLAG_WINDOW_FOCUSABLE_DISABLE = 1 << 1;
}
