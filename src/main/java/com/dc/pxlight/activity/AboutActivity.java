/*
 * Shows an about screen with the app's own version name and the device details held in the shared
 * system info on the application class. The header title comes from the launching intent's "title"
 * extra, and tapping the left header area closes the screen. The PAN ID and the boot, Wi-Fi, app
 * and main version lines are filled only when that shared system info is present; otherwise the
 * text views keep their layout text.
 */
package com.dc.pxlight.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dc.pxlight.R;
import com.dc.pxlight.util.LightAppliction;
import com.dc.pxlight.util.Utils;

public class AboutActivity extends BaseActivity implements View.OnClickListener {
	private LinearLayout leftLayout;
	private TextView leftTextView;

	private TextView tv_app, tv_boot, tv_wifi, tv_painid, tv_main;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

	}

	@Override
	protected void initView() {
		leftLayout = (LinearLayout) findViewById(R.id.leftLayout);
		leftTextView = (TextView) findViewById(R.id.tvLeft);
		leftTextView.setBackgroundResource(R.drawable.btn_back);

		((TextView) findViewById(R.id.tv_title)).setText(getIntent().getStringExtra("title"));

		tv_app = (TextView) findViewById(R.id.tv_app);
		tv_boot = (TextView) findViewById(R.id.tv_boot);
		tv_wifi = (TextView) findViewById(R.id.tv_wifi);
		tv_painid = (TextView) findViewById(R.id.tv_painid);
		tv_main = (TextView) findViewById(R.id.tv_main);

		// With no system info loaded, none of these lines are set, not even the app version,
		// although it does not depend on the system info.
		if (LightAppliction.sysInfo != null) {
			// A failure while formatting the PAN ID is only logged, so the version lines below are
			// still filled.
			try {
				// Only the low 16 bits of the PAN ID are used, split into a high and a low byte
				// before hex encoding. For example, 0x1A2B becomes the bytes 0x1A and 0x2B, and
				// the spaces between the hex bytes are stripped (1A2B).
				tv_painid.setText(this.getString(R.string.painid, Utils.byte2HexStr(new byte[]{(byte) ((LightAppliction.sysInfo.getPanid() >> 8) & 0xff), (byte) (LightAppliction.sysInfo.getPanid() & 0xff)}).replace(" ", "")));
			} catch (Exception e) {
				e.printStackTrace();
			}
			tv_boot.setText(this.getString(R.string.boot_version, LightAppliction.sysInfo.getVersionNO()));
			tv_wifi.setText(this.getString(R.string.wifi_version, LightAppliction.sysInfo.getWifiVersionNO()));
			tv_app.setText(this.getString(R.string.app_version, getVersionName()));
			tv_main.setText(this.getString(R.string.main_version, LightAppliction.sysInfo.getAppVersionNO()));
		}

		leftLayout.setOnClickListener(this);
	}

	/**
	 * Reads this package's versionName from the package manager and returns an empty string if the
	 * lookup fails, so the formatted line then shows no version instead of failing.
	 */
	private String getVersionName() {
		PackageManager packageManager = this.getPackageManager();
		String versionName = "";
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
			versionName = packageInfo.versionName;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	@Override
	public void onClick(View v) {
		// Only the left header area is registered with this listener, so it is the only view
		// handled here.
		if (v == leftLayout) {
			finish();
		}

	}

}
