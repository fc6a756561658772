package com.lormebex.creationsharefree;

/**
 * Callbacks for selection buttons and for a copied selection with its zip path and size.
 */
public interface EditorListener {
	public void onStartSelectionPressed ();
	public void onEndSelectionPressed ();
	public void onSelectionCopied (EditorNotification editorNotification, String creationZipPath, int dimX, int dimY, int dimZ);
}
