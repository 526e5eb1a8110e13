/*
 * Inflates progress_dialog and wraps show and dismiss: myShow and myShowAlways skip showing while
 * the activity is finishing, and mydismiss ignores a window that has already gone.
 */
package com.dc.pxlight.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dc.pxlight.R;

/**
 * The activities' wait dialog: a spinner and a message, never shown over a finishing activity.
 */
public class MyProgressDialog extends Dialog {

	private Context context;
	private TextView tvMsg;
	/**
	 * Remembers the caller's choice, because myShowAlways turns cancelling off on the dialog and
	 * myShow must restore it.
	 */
	private boolean cancelable = true;

	public MyProgressDialog(Context context) {
		super(context, R.style.CustomTransparentDialog);
		this.context = context;
		View view = LayoutInflater.from(context).inflate(
				R.layout.progress_dialog, null);
		tvMsg = (TextView) view.findViewById(R.id.id_tv_loadingmsg);
		setContentView(view);
	}

	public void setMyMessage(String msg) {
		tvMsg.setText(msg);
	}

	public void setMyCancelable(boolean flag) {
		cancelable = flag;
		setCancelable(flag);
	}

	public void setMyTouchOutside(boolean flag) {
		setCanceledOnTouchOutside(flag);
	}

	/**
	 * Shows the dialog; the user may cancel it as setMyCancelable allows.
	 */
	public void myShow() {
		setCancelable(cancelable);
		showIfAlive();
	}

	/**
	 * Shows the dialog so that only mydismiss closes it.
	 */
	public void myShowAlways() {
		setCancelable(false);
		showIfAlive();
	}

	public void mydismiss() {
		// Only a showing dialog is dismissed, so a second call, or a call before any show, does
		// nothing.
		if (isShowing()) {
			try {
				dismiss();
			} catch (IllegalArgumentException e) {
				// the activity's window is already gone
			}
		}
	}

	private void showIfAlive() {
		// A context that is not an Activity always shows.
		if (context instanceof Activity && ((Activity) context).isFinishing()) {
			return;
		}
		show();
	}
}
