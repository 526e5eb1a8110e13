/*
 * The private constructor inflates dialog_layout and keeps its title, message, edit field and two
 * buttons. createDialog is the only way to build one, and it also sizes the window. Callers set
 * the texts and visibility through the setters, attach their own click listeners, and read the
 * edit field back through getEditText.
 */
package com.dc.pxlight.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dc.pxlight.R;

/**
 * The app's alert dialog: a title, a message or an edit field, and a left (OK) and right (exit) button.
 */
public class DCAlertDialog extends Dialog {

	private TextView tvTitle;
	private TextView tvMsg;
	private EditText editText;
	private Button btnOK;
	private Button btnExit;

	private DCAlertDialog(Context context) {
		super(context, R.style.CustomTransparentDialog);
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_layout,
				null);
		tvTitle = (TextView) view.findViewById(R.id.title);
		tvMsg = (TextView) view.findViewById(R.id.tvMsg);
		editText = (EditText) view.findViewById(R.id.editText1);
		btnOK = (Button) view.findViewById(R.id.btn_ok);
		btnExit = (Button) view.findViewById(R.id.btn_exit);
		setContentView(view);
	}

	/**
	 * A dialog 0.8 of the display wide, showing the edit field until setMsgOrEdit(true).
	 */
	public static DCAlertDialog createDialog(Context context, Display display) {
		DCAlertDialog dialog = new DCAlertDialog(context);
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		// For example, a 1080-pixel-wide display gives an 864-pixel-wide dialog; the height stays
		// as the window had it.
		lp.width = (int) (display.getWidth() * 0.8);
		dialog.getWindow().setAttributes(lp);
		return dialog;
	}

	@Override
	public void setTitle(CharSequence title) {
		// Writes to the layout's title view, not to the window title.
		tvTitle.setText(title);
	}

	@Override
	public void setTitle(int titleId) {
		tvTitle.setText(titleId);
	}

	public void setMsg(String msg) {
		tvMsg.setText(msg);
	}

	/**
	 * true shows the message, false the edit field.
	 */
	public void setMsgOrEdit(boolean isMsg) {
		tvMsg.setVisibility(isMsg ? View.VISIBLE : View.GONE);
		editText.setVisibility(isMsg ? View.GONE : View.VISIBLE);
	}

	/**
	 * Takes View visibility constants such as View.VISIBLE or View.GONE, for the left and the
	 * right button.
	 */
	public void setButtonVisibility(int left, int right) {
		btnOK.setVisibility(left);
		btnExit.setVisibility(right);
	}

	/**
	 * The listener replaces any earlier one, and nothing dismisses the dialog on the listener's
	 * behalf, so it must call dismiss itself when the click should close the dialog.
	 */
	public void setLeftButtonClickListener(View.OnClickListener listener) {
		btnOK.setOnClickListener(listener);
	}

	public void setRightButtonClickListener(View.OnClickListener listener) {
		btnExit.setOnClickListener(listener);
	}

	public Button getBtnOK() {
		return btnOK;
	}

	public Button getBtnExit() {
		return btnExit;
	}

	public EditText getEditText() {
		return editText;
	}

	public void setEditText(String text) {
		editText.setText(text);
		// Puts the cursor after the last character, so typing continues the text.
		editText.setSelection(editText.getText().length());
	}

	public void setEditInputType(int type) {
		editText.setInputType(type);
	}
}
