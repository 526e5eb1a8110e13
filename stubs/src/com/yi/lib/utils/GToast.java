// Stand-in for the outside library's toast helper: shows a plain Toast.
package com.yi.lib.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows short messages as a Toast.
 */
public class GToast {

	public static void show(Context context, String msg) {
		show(context, msg, Toast.LENGTH_SHORT);
	}

	public static void show(Context context, String msg, int duration) {
		Toast.makeText(context, msg, duration).show();
	}
}
