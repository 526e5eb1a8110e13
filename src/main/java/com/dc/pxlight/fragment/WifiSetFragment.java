/*
 * Configures the device's Wi-Fi through the SmartLink library and hands the device's address to
 * SocketService. onResume fills the SSID field from the phone's current network, and the connect
 * button starts a SmartLink run behind a modal progress dialog. Library callbacks are posted to
 * hand and become uiHandler messages, where 1 means failure and 2 means success. On success the
 * module IP goes into SocketService.ip and the "staIp" preference, SOCKECT_CONNECT is broadcast so
 * the service opens its socket, and the host activity finishes.
 */
package com.dc.pxlight.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dc.pxlight.R;
import com.dc.pxlight.service.SocketService;
import com.dc.pxlight.ui.DCProgressDialog;
import com.dc.pxlight.util.Utils;
import com.example.smartlinklib.ModuleInfo;
import com.example.smartlinklib.SmartLinkManipulator;
import com.yi.lib.utils.GToast;

public class WifiSetFragment extends Fragment implements View.OnClickListener {
	private Button btn_change,btn_changetosta,btn_change_wifi;
	private EditText et_sid, et_psw;
	private LinearLayout layout1,layout2;
	private DCProgressDialog pd;
	SmartLinkManipulator sm;
	/**
	 * True from doSmartLink until a timeout or the dialog's dismissal; while it is true, further
	 * connect taps are ignored.
	 */
	boolean isconncting = false;
	Handler hand = new Handler();
	private SharedPreferences mPreferences;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sm = SmartLinkManipulator.getInstence(getActivity());
		mPreferences = getActivity().getSharedPreferences("set",
				Context.MODE_PRIVATE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_wifiset, null);
		btn_change = (Button) view.findViewById(R.id.btn_change);
		btn_changetosta = (Button) view.findViewById(R.id.btn_changetosta);
		btn_change_wifi = (Button) view.findViewById(R.id.btn_change_wifi);
		et_sid = (EditText) view.findViewById(R.id.et_sid);
		et_psw = (EditText) view.findViewById(R.id.et_psw);
		layout1 = (LinearLayout) view.findViewById(R.id.layout1);
		layout2= (LinearLayout) view.findViewById(R.id.layout2);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		btn_change.setOnClickListener(this);
		btn_changetosta.setOnClickListener(this);
		btn_change_wifi.setOnClickListener(this);
		layout1.setVisibility(View.VISIBLE);
		layout2.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		if (btn_change == v) {
			// 连接设备
			if (!"".equals(et_sid.getText().toString().trim())) {
				// A null password field is sent as an empty string.
				String psw = et_psw.getText() == null ? "" : et_psw.getText()
						.toString().trim();
				doSmartLink(et_sid.getText().toString().trim(), psw);
			}
		}else if (v==btn_change_wifi){
			//更改wifi
			changeWifi();
		}else if (v==btn_changetosta){
			//切换到STA模式
			Utils.send(
					Utils.changeSTA(et_sid.getText().toString().trim()),
					getActivity());
			// After the STA command is sent with the SSID field text, the view swaps to layout2
			// and opens the Wi-Fi picker so the user can join the network to configure.
			layout1.setVisibility(View.GONE);
			layout2.setVisibility(View.VISIBLE);
			changeWifi();
			GToast.show(getActivity(), "请连接到要配置的wifi");
		}
	}
	/**
	 * Opens the system Wi-Fi picker by its action string. The extras ask for a button bar with the
	 * app's own next and back labels, and for next to be enabled once connected.
	 */
	private void changeWifi() {
		Intent intent = new Intent();  
		intent.setAction("android.net.wifi.PICK_WIFI_NETWORK");  
		intent.putExtra("extra_prefs_show_button_bar", true);  
		intent.putExtra("extra_prefs_set_next_text", getString(R.string.sure));  
		intent.putExtra("extra_prefs_set_back_text", getString(R.string.back));   
		intent.putExtra("wifi_enable_next_on_connect", true);  
		startActivity(intent);  
	}
	@Override
	public void onResume() {
		super.onResume();
		et_sid.setText(getSSid());
	}

	protected void showConfigDialog() {
		// The dialog is built once and reused; the user cannot cancel it, so it closes only
		// through hideConfigDialog.
		if (pd == null) {
			pd = DCProgressDialog.createDialog(getActivity());
			pd.setCanceledOnTouchOutside(false);
			pd.setCancelable(false);
			pd.setMessage(getResources().getString(
					R.string.tip_configuring_device));
			pd.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					// Any dismissal while a run is still marked active stops SmartLink. That
					// includes the dismissal after success, since connectOK leaves isconncting
					// true. A timeout clears the flag first, so nothing is stopped then.
					if (sm != null && isconncting) {
						sm.StopConnection();
						isconncting = false;
					}
				}
			});
		}
		pd.show();
	}

	protected void hideConfigDialog() {
		if (pd != null) {
			pd.dismiss();
		}
	}

	public void doSmartLink(String sid, String psw) {
		if (!isconncting) {
			showConfigDialog();
			isconncting = true;
			// Any earlier run is stopped before the instance is fetched again and restarted with
			// the new credentials.
			if (sm != null) {
				sm.StopConnection();
			}
			sm = SmartLinkManipulator.getInstence(getActivity());
			hand.sendEmptyMessage(1);
			sm.setConnection(sid, psw);
			sm.Startconnection(callback);
		}
	}

	SmartLinkManipulator.ConnectCallBack callback = new SmartLinkManipulator.ConnectCallBack() {

		@Override
		public void onConnectTimeOut() {
			// Each callback is posted to hand, so flag and dialog changes run on the thread that
			// created the fragment.
			hand.post(new Runnable() {
				@Override
				public void run() {
					isconncting = false;
					onConfigTimeout();
				}
			});
		}

		@Override
		public void onConnect(final ModuleInfo mi) {
			hand.post(new Runnable() {
				@Override
				public void run() {
					connectOK(mi);
				}
			});
		}

		@Override
		public void onConnectOk() {

			hand.post(new Runnable() {

				@Override
				public void run() {
					uiHandler.sendEmptyMessage(2);
				}
			});

		}
	};

	/**
	 * Order matters: SocketService.ip must be set before SOCKECT_CONNECT is broadcast, because the
	 * service reads it when its reader thread opens the socket.
	 */
	private void connectOK(ModuleInfo mi) {
		SocketService.ip = mi.getModuleIP();
		Log.e("ip", SocketService.ip);

		mPreferences.edit().putString("staIp", mi.getModuleIP()).commit();
		Intent i = new Intent(SocketService.SOCKECT_CONNECT);
		getActivity().sendBroadcast(i);
		uiHandler.sendEmptyMessage(2);
	}

	protected void onConfigTimeout() {
		uiHandler.sendEmptyMessage(1);
	}

	protected void onShowWifiNotConnectedMsg() {
		uiHandler.sendEmptyMessage(1);
	}

	private Handler uiHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				hideConfigDialog();
				GToast.show(getActivity(),
						getString(R.string.wifi_set_fail));
			}
			if (msg.what == 2) {
				hideConfigDialog();
				GToast.show(getActivity(),
						getString(R.string.wifi_set_succ));
				// Success closes the whole host activity, not just this fragment.
				getActivity().finish();
			}
		}
	};

	private String getSSid() {
		WifiManager wm = (WifiManager) getActivity().getSystemService(
				Context.WIFI_SERVICE);
		if (wm != null) {
			WifiInfo wi = wm.getConnectionInfo();
			if (wi != null) {
				String ssid = wi.getSSID();
				// A quoted SSID such as "\"Home\"" yields Home. A two-character value such as
				// "\"\"" fails the length check and is returned as it is. No manager, no info or
				// no SSID yields an empty string.
				if (ssid != null && ssid.length() > 2
						&& ssid.charAt(0) == '"'
						&& ssid.charAt(ssid.length() - 1) == '"') {
					return ssid.substring(1, ssid.length() - 1);
				}
				if (ssid != null) {
					return ssid;
				}
			}
		}
		return "";
	}
}
