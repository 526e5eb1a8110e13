/*
 * Has a single value, HUE, which UniversalColorView passes with each colour.
 */
package com.dc.pxlight.ui;

/**
 * The kind of colour chooser that reported a colour.
 */
public enum ColorChooserType {
	HUE
}
