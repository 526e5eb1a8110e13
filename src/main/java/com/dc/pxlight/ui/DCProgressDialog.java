/*
 * Inflates the shared progress_dialog layout and keeps only its message view. Unlike
 * MyProgressDialog, it shows even over a finishing activity and leaves cancelling at the Dialog
 * defaults.
 */
package com.dc.pxlight.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dc.pxlight.R;

/**
 * A plain progress dialog: a spinner and a message.
 */
public class DCProgressDialog extends Dialog {

	private TextView tvMsg;

	private DCProgressDialog(Context context) {
		super(context, R.style.CustomTransparentDialog);
		View view = LayoutInflater.from(context).inflate(
				R.layout.progress_dialog, null);
		tvMsg = (TextView) view.findViewById(R.id.id_tv_loadingmsg);
		setContentView(view);
	}

	public static DCProgressDialog createDialog(Context context) {
		return new DCProgressDialog(context);
	}

	/**
	 * May be called before or after show.
	 */
	public void setMessage(String msg) {
		tvMsg.setText(msg);
	}
}
