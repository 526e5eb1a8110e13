/*
 * Gives screens that host fragments the same base setup, built on the support library's
 * FragmentActivity. onCreate registers with the application through addTask, keeps references to
 * itself, reads the display density, prepares the progress dialog and then logs the screen size.
 * Besides showDialog and dismissDialog, it offers showDialogAlways, which shows the dialog through
 * myShowAlways instead of myShow.
 */
package com.dc.pxlight.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Display;
import android.view.inputmethod.InputMethodManager;

import com.dc.pxlight.ui.MyProgressDialog;
import com.dc.pxlight.util.LightAppliction;

public abstract class BaseFragmentActivity extends FragmentActivity {

    public int fontSize = 12;

    public MyProgressDialog mProgressDialog;
    public BaseFragmentActivity mAct;
    public Context mContext;
    public float scale;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((LightAppliction) getApplication()).addTask(this);
        mContext = this;
        mAct = this;

        scale = getResources().getDisplayMetrics().density;
        // Called after mAct is set, since the dialog falls back to mAct when there is no parent
        // activity.
        init();

        display = this.getWindowManager().getDefaultDisplay();
        int W = display.getWidth();
        int H = display.getHeight();
        Log.i("info", "Width = " + W);
        Log.i("info", "Height = " + H);

        System.out.println(scale + ",============");
    }

    private void init() {
        mProgressDialog = new MyProgressDialog(getParent() == null ? mAct
                : getParent());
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
        // Hiding is skipped when the input method is not active; with HIDE_NOT_ALWAYS, a keyboard
        // that was shown with SHOW_FORCED stays open.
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

    /**
     * Sets the message first like showDialog, but shows the dialog through myShowAlways instead of
     * myShow.
     */
    public void showDialogAlways(String msg) {
        mProgressDialog.setMyMessage(msg);
        mProgressDialog.myShowAlways();
    }

    public void dismissDialog() {
        mProgressDialog.mydismiss();
    }

}
