/*
 * Draws a horizontal hue gradient with a black line at the current colour's hue. On a touch, it
 * turns the x position into a fully saturated, full-value colour, redraws, and calls the listener.
 */
package com.dc.pxlight.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

/**
 * A hue bar: the colour under a touch goes to its OnColorChangedListener.
 */
public class UniversalColorView extends View {

	/**
	 * Seven evenly spaced stops put hue 0, 60 and so on up to 360 at fractions 0 to 1 of the
	 * width, the same scale that onDraw and onTouchEvent use.
	 */
	private static final int[] HUES = new int[] { Color.RED, Color.YELLOW,
			Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED };

	private OnColorChangedListener listener;
	private int color;
	private Paint paint = new Paint();
	private Paint markPaint = new Paint();

	public UniversalColorView(Context context, OnColorChangedListener listener,
			int color) {
		super(context);
		this.listener = listener;
		this.color = color;
		markPaint.setColor(Color.BLACK);
		markPaint.setStrokeWidth(3);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		paint.setShader(new LinearGradient(0, 0, w, 0, HUES, null,
				Shader.TileMode.CLAMP));
		canvas.drawRect(0, 0, w, h, paint);
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		float x = hsv[0] * w / 360;
		canvas.drawLine(x, 0, x, h, markPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE)
				&& getWidth() > 0) {
			// For example, a touch at x 150 on a 300-pixel bar gives hue 180, which is cyan;
			// touches left or right of the bar clamp to 0 or 359.
			float hue = event.getX() * 360 / getWidth();
			hue = Math.max(0, Math.min(359, hue));
			color = Color.HSVToColor(new float[] { hue, 1, 1 });
			invalidate();
			listener.colorChanged(this, ColorChooserType.HUE, color);
		}
		// Returning true for every event keeps the MOVE events coming after DOWN.
		return true;
	}
}
