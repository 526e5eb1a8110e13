/*
 * Edits four smart-mode parameters held in LightAppliction.smartParamBean, using seek bars that
 * show each value as a percent of 255. initView loads the stored values into the bars. Each time
 * the user releases any bar, all four values are converted back and the whole bean is sent to the
 * device with Utils.writeStruct. The confirm button is hidden, so changes take effect on release
 * rather than on leaving, and the back button only closes the screen.
 */
package com.dc.pxlight.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dc.pxlight.R;
import com.dc.pxlight.util.LightAppliction;
import com.dc.pxlight.util.Utils;
import com.yi.lib.utils.GToast;

/**
 * 智能参数 设置
 */
public class SmartParamentSetActivity extends BaseActivity implements
		View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	private TextView leftTextView;
	private LinearLayout leftLayout;
	private TextView rightTextView;
	private LinearLayout rightLayout;
	private SeekBar seekBar_vol;// 上电开机声控亮度
	private SeekBar seekBar_bright;// 上电开机光控明亮度阈值
	private SeekBar seekBar_induction;// 体感感应灵敏度
	private SeekBar seekBar_delayed;// 延时关灯时间

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_smartparamentset);
	}

	protected void initView() {
		leftLayout = (LinearLayout) findViewById(R.id.leftLayout);
		leftTextView = (TextView) findViewById(R.id.tvLeft);
		leftTextView.setBackgroundResource(R.drawable.btn_back);
		((TextView) findViewById(R.id.tv_title)).setText(getIntent()
				.getStringExtra("title"));

		seekBar_vol = (SeekBar) findViewById(R.id.seekBar_vol);
		seekBar_bright = (SeekBar) findViewById(R.id.seekBar_bright);
		seekBar_induction = (SeekBar) findViewById(R.id.seekBar_induction);
		seekBar_delayed = (SeekBar) findViewById(R.id.seekBar_delayed);

		rightTextView = (TextView) findViewById(R.id.rightTextView);
		rightTextView.setBackgroundResource(R.drawable.ic_ok);
		rightLayout = (LinearLayout) findViewById(R.id.rightLayout);
		// Hidden, so the confirm branch in onClick cannot be reached from the screen.
		rightLayout.setVisibility(View.GONE);
		rightLayout.setOnClickListener(this);
		leftLayout.setOnClickListener(this);
		int vol = LightAppliction.smartParamBean.getLightUpVoiceValue();
		int bright = LightAppliction.smartParamBean.getRefLmValue();
		int induction = LightAppliction.smartParamBean.getBodyIrValue();
		int delayed = LightAppliction.smartParamBean.getDlyTime();

		// Stored values run 0 to 255 and the bars show them as percent, rounded both ways, so a
		// bar that is not moved keeps its percent when another bar's release writes it back.
		seekBar_vol.setProgress(Math.round((vol / 255f) * 100));
		seekBar_bright.setProgress(Math.round((bright / 255f) * 100));
		seekBar_induction.setProgress(Math.round((induction / 255f) * 100));
		seekBar_delayed.setProgress(Math.round((delayed / 255f) * 100));
		// All four bars share this activity as listener; only the release callback does any work.
		seekBar_vol.setOnSeekBarChangeListener(this);
		seekBar_bright.setOnSeekBarChangeListener(this);
		seekBar_induction.setOnSeekBarChangeListener(this);
		seekBar_delayed.setOnSeekBarChangeListener(this);

	}

	@Override
	public void onClick(View v) {
		if (v == rightLayout) {
			GToast.show(this, getString(R.string.save_succ));
			finish();
		} else if (v == leftLayout) {
			finish();
		}

	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	/**
	 * Runs for whichever bar was released, but rewrites all four fields from the current bars, so
	 * one release sends the full set. A bar at 50 becomes 50 / 100 × 255 = 127.5, rounded to 128.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		LightAppliction.smartParamBean.setLightUpVoiceValue(Math.round((seekBar_vol
				.getProgress() / 100f) * 255));
		LightAppliction.smartParamBean.setBodyIrValue(Math.round((seekBar_induction
				.getProgress() / 100f) * 255));
		LightAppliction.smartParamBean
				.setRefLmValue(Math.round(((seekBar_bright.getProgress() / 100f) * 255)));
		LightAppliction.smartParamBean.setDlyTime(Math.round((seekBar_delayed
				.getProgress() / 100f) * 255));

		// The bean is sent only after all four setters have run, so this call never sends a partly
		// updated set.
		Utils.send(
				Utils.writeStruct(1, 0,
						LightAppliction.smartParamBean),
				this);
	}
}
