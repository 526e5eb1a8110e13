// Stand-in for the outside library's base activity: setContentView(int) calls initView() once the
// views exist.
package com.yi.lib.activity;

import android.app.Activity;

/**
 * Base activity whose setContentView hands over to the subclass's initView.
 */
public abstract class LibBaseActivity extends Activity {

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		initView();
	}

	protected abstract void initView();
}
