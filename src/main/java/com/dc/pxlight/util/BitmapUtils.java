/*
 * A BitmapDrawable is copied as a new, immutable ARGB_8888 bitmap; any other drawable is drawn
 * into a fresh bitmap of its intrinsic size.
 */
package com.dc.pxlight.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Turns drawables into bitmaps of the caller's own so their pixels can be read (callers may
 * recycle them; a BitmapDrawable's bitmap is shared through the resource cache).
 */
public class BitmapUtils {

	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap().copy(Bitmap.Config.ARGB_8888, false);
		}
		// Drawables without an intrinsic size report -1 and get a 1x1 bitmap.
		Bitmap bitmap = Bitmap.createBitmap(
				Math.max(1, drawable.getIntrinsicWidth()),
				Math.max(1, drawable.getIntrinsicHeight()),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// This changes the drawable's own bounds.
		drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}
}
