/*
 * Called by UniversalColorView with itself, the chooser type and the ARGB colour.
 */
package com.dc.pxlight.ui;

/**
 * Receives the colour picked on a colour chooser.
 */
public interface OnColorChangedListener {
	void colorChanged(Object source, ColorChooserType type, int color);
}
