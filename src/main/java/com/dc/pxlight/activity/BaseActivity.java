/*
 * Common base for this app's activities, built on LibBaseActivity. onCreate registers the activity
 * with the application through addTask, keeps references to itself, reads the screen density into
 * scale, creates the progress dialog and logs the display size. Subclasses show and hide that
 * dialog through showDialog and dismissDialog, which need onCreate to have run first.
 */
package com.dc.pxlight.activity;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.inputmethod.InputMethodManager;

import com.dc.pxlight.ui.MyProgressDialog;
import com.dc.pxlight.util.LightAppliction;
import com.yi.lib.activity.LibBaseActivity;

public abstract class BaseActivity extends LibBaseActivity {

	public int fontSize = 12;

	public MyProgressDialog mProgressDialog;
	public BaseActivity mAct;
	public Context mContext;
	/**
	 * Display density from the resources, for example 2.0 on an xhdpi screen, used to convert dp
	 * values to pixels.
	 */
	public float scale;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((LightAppliction) getApplicationContext()).addTask(this);
		mContext = this;
		mAct = this;

		scale = getResources().getDisplayMetrics().density;
		// init must run after mAct is set, because the dialog falls back to mAct when there is no
		// parent activity.
		init();

			display = this.getWindowManager().getDefaultDisplay();
			int W = display.getWidth();
			int H = display.getHeight();
			Log.i("info", "Width = " + W);
			Log.i("info", "Height = " + H);

		System.out.println(scale + ",============");
	}

	private void init() {
		// When this activity is embedded in a parent activity, the dialog is attached to the
		// parent instead.
		mProgressDialog = new MyProgressDialog(
				getParent() == null ? mAct : getParent());
		mProgressDialog.setMyCancelable(true);
		mProgressDialog.setMyTouchOutside(false);
	}

	public Display display;

	@Override
	protected void onDestroy() {
		Log.i("info", "BaseActivity onDestory");
		super.onDestroy();
	}


	protected void hideInput() {
		InputMethodManager inputMethodManager = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// This only hides the keyboard, and runs only while the input method is active.
		if (inputMethodManager.isActive()) {
			inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private long exitTime = 0;

	@Override
	protected void onPause() {
		super.onPause();
	}

	public void showDialog(String msg) {
		mProgressDialog.setMyMessage(msg);
		mProgressDialog.myShow();
	}

	public void dismissDialog() {
		mProgressDialog.mydismiss();
	}

}
