/*
 * Shows a static suggestions-and-complaints screen whose title comes from the launching intent's
 * "title" extra; the title-bar back area closes it.
 */
package com.dc.pxlight.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dc.pxlight.R;

/**
 * 建议与投诉
 */
public class SuggestComlActivity extends BaseActivity implements
		View.OnClickListener {

	private LinearLayout leftLayout;
	private TextView leftTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_suggestcoml);

	}

	protected void initView() {
		leftLayout = (LinearLayout) findViewById(R.id.leftLayout);
		leftTextView = (TextView) findViewById(R.id.tvLeft);
		leftTextView.setBackgroundResource(R.drawable.btn_back);
		((TextView) findViewById(R.id.tv_title)).setText(getIntent()
				.getStringExtra("title"));
		leftLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == leftLayout) {
			finish();
		}

	}
}
