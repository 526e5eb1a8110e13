/*
 * Adding 0.5 rounds to the nearest pixel; for example, 10 dip at density 1.5 gives 15.
 */
package com.dc.pxlight.util;

import android.content.Context;

/**
 * Converts dip values to pixels for the screen's density.
 */
public class DipUtils {

	public static int dip2px(Context context, float dipValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}
}
