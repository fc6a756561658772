package com.lormebex.creationsharefree;

/**
 * Callbacks for selection buttons and for copied text with its character count and range.
 */
public interface EditorListener {
	public void onStartSelectionPressed ();
	public void onEndSelectionPressed ();
	public void onSelectionCopied (EditorNotification editorNotification, String data, int charactersCopied, int start, int end);
}
