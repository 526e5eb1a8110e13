/*
 * Drives the login screen: it finds devices on the local network, lets the user pick one and enter
 * a password, then loads the device's tables before opening MainActivity. SocketService is started
 * here and reached only through broadcasts: "com.dc.connect" and "com.dc.send" go out, and the
 * actions registered in initView come back to the receiver. A UDP scan reply is decoded, filtered
 * and passed to mHandler, which shows the device list or retries. After the password matches, the
 * private handler runs a fixed chain: all nodes, smart panel struct, main name, collections, left
 * menu, light names, scenes, then dealWithData. Each step sends the next request only when the
 * previous one has finished. The four table parsers share the data buffer and total, and they fill
 * static lists in LightAppliction.
 */
package com.dc.pxlight.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dc.pxlight.R;
import com.dc.pxlight.bean.LeftMenuBean;
import com.dc.pxlight.bean.Light;
import com.dc.pxlight.bean.Module;
import com.dc.pxlight.bean.Node;
import com.dc.pxlight.bean.NodeCollection;
import com.dc.pxlight.bean.Scene;
import com.dc.pxlight.net.UdpBroadcast;
import com.dc.pxlight.service.SocketService;
import com.dc.pxlight.ui.DCAlertDialog;
import com.dc.pxlight.util.HFUtils;
import com.dc.pxlight.util.LightAppliction;
import com.dc.pxlight.util.Utils;
import com.yi.lib.utils.GToast;

import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.List;

/**
 * 登陆界面
 */
public class LoadingActivity extends BaseActivity {

	public LoadingActivity() {
	}

	/**
	 * Controls printing of the parsed lights, left menu entries and scenes. Collections are
	 * printed whether or not it is set.
	 */
	boolean debug = true;
	private boolean isRec;

	/**
	 * Reassembly buffer shared by the four parse methods. The chain requests the next table only
	 * after the current one completes, so one buffer serves all of them. total holds the byte
	 * count expected for the table now loading.
	 */
	private ArrayList<Byte> data = new ArrayList<Byte>();
	private int total = -1;

	/**
	 * Modules whose ID contains "onetouch". The dialog's adapter is built over this same list
	 * object.
	 */
	private List<Module> mDeviceList = new ArrayList<Module>();
	private UdpBroadcast udpBroadcast;
	private Dialog deviceListDialog;
	static final int MSG_FIND_DEVICE = 0x00;
	static final int MSG_NOTFIND_DEVICE = 0x01;

	DeviceListAdapter listAdapter;
	ListView mListView;
	DCAlertDialog resultDialog;
	private EditText et_msg;
	private boolean isRemenber;
	CheckBox checkBox;
	SharedPreferences preferences;
	/**
	 * Message codes for the load chain. Each OK/ERROR pair moves on to the same next request, so a
	 * bad table is skipped rather than stopping the login.
	 */
	private final int COLLECTION_OK = 101;
	private final int COLLECTION_ERROR = 102;
	private final int LEFT_OK = 103;
	private final int LEFT_ERROR = 104;
	private final int LIGHT_OK = 105;
	private final int LIGHT_ERROR = 106;
	private final int SCENE_OK = 107;
	private final int SCENE_ERROR = 108;
	private final int PASSWORD_OK = 109;
	private final int DEALWIH_OK = 1110;
	private final int REC_TIMEOUT = 111;
	/**
	 * Stays true until MainActivity is started, so onDestroy stops the service only when the user
	 * leaves without logging in.
	 */
	private boolean isStopService = true;
	/**
	 * Password typed in the dialog. It is compared with the device's password when receive type
	 * 1007 arrives.
	 */
	private String newPsw = "";
	/**
	 * True while a scan or login is in progress, so onResume does not start a second scan. It is
	 * cleared on stop, connect error, a failed scan, or when opening the experience screen.
	 */
	private boolean isStart;
	String lastpsw;
	/**
	 * Scan attempts left in the current round. It is reset to 2 before every new round.
	 */
	int count = 2;// 搜索两次
	long exitTime;

	/**
	 * Handles scan results posted from the UDP callback. With count at 2, the first miss drops it
	 * to 1 and scans again. The second miss drops it to 0 and shows the "cannot find device"
	 * dialog.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_FIND_DEVICE:
				if (resultDialog != null)
					resultDialog.dismiss();
				showDeviceListDialog();
				break;
			case MSG_NOTFIND_DEVICE:
				count--;
				if (count > 0) {
					searchDevice();
				} else {
					isStart = false;
					showResultDialog();
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// "module_set" holds the remembered password and checkbox state. They are read here and
		// written again when a password is accepted.
		preferences = getSharedPreferences("module_set", 0);
		lastpsw = preferences.getString("lastpsw", "");
		isRemenber = preferences.getBoolean("isRemember", false);
		setContentView(R.layout.activity_login);
	}

	@Override
	protected void initView() {
		et_msg = (EditText) findViewById(R.id.et_msg);
		// The service owns the device socket. It is started before the receiver is registered, and
		// this activity talks to it only through the listed broadcast actions.
		Intent intent = new Intent(this, SocketService.class);
		startService(intent);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.dc.connect_succ");
		intentFilter.addAction("com.dc.connect_error");
		intentFilter.addAction("com.dc.data.light");
		intentFilter.addAction("com.dc.data.main");
		intentFilter.addAction("com.dc.data.left");
		intentFilter.addAction("com.dc.data.collection");
		intentFilter.addAction("com.dc.data.scene");
		intentFilter.addAction("com.dc.receive_ok");
		intentFilter.addAction("com.dc.receive_data");
		Utils.registerReceiver(this, receiver, intentFilter);

		// Each batch of replies produces exactly one message, found or not found. Receiving stops
		// afterwards, and the next searchDevice call sends a fresh scan.
		udpBroadcast = new UdpBroadcast() {
			@Override
			public void onReceived(List<DatagramPacket> packets) {
				List<Module> mModules = decodePackets(packets);

				if (mModules != null) {
					mDeviceList.clear();

					for (int i = 0; i < mModules.size(); i++) {
						// Both sides are lowercased, so the match ignores case.
						if (mModules.get(i).getModuleID().toLowerCase()
								.contains("oneTouch".toLowerCase())) {
							mDeviceList.add(mModules.get(i));
						}
						System.out.println(mModules.get(i).getIp() + ","
								+ mModules.get(i).getModuleID());
					}
				}
				if (mDeviceList.size() > 0) {
					mHandler.sendEmptyMessage(MSG_FIND_DEVICE);
				} else {
					mHandler.sendEmptyMessage(MSG_NOTFIND_DEVICE);
				}
				udpBroadcast.stopReceive();
			}
		};
	}

	@Override
	protected void onStart() {
		// Android calls onStart before onResume, so the broadcast socket is open by the time
		// onResume calls searchDevice.
		udpBroadcast.open();
		super.onStart();
	}

	@Override
	protected void onStop() {
		// Leaving the screen closes both dialogs and clears isStart, so the next onResume scans
		// again. The UDP socket is closed to match open in onStart.
		if (deviceListDialog != null) {
			deviceListDialog.dismiss();
		}
		dismissDialog();
		isStart = false;
		udpBroadcast.close();
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// With no network, the message is appended and no scan starts. isStart stays false, so the
		// check runs again on the next resume.
		if (!isStart) {
			boolean isConnect = Utils.checkNetworkConnection(this);
			if (!isConnect) {
				et_msg.getText().append(getString(R.string.wifi_none));
			} else {
				isStart = true;
				count = 2;
				// No new scan while the device list is still showing.
				if (deviceListDialog == null
						|| !deviceListDialog.isShowing()) {
					et_msg.getText().append(getString(R.string.loading_ip));
					searchDevice();
				}
			}
		}
	}

	/**
	 * connect socket
	 */
	private void connect() {
		Intent i = new Intent("com.dc.connect");
		sendBroadcast(i);
	}
	/*
	 * 搜索设备
	 */
	private void searchDevice() {
		// The scan command is sent off the main thread, because Android forbids network I/O on the
		// UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				udpBroadcast.send(HFUtils.getCMDScanModules(LoadingActivity.this));
			}
		}).start();
	}
	/**
	 * 显示设备列表
	 */
	private void showDeviceListDialog() {
		// The dialog and its adapter are built once and reused on later scans.
		if (deviceListDialog == null) {
			deviceListDialog = new Dialog(this, R.style.CustomTransparentDialog);
			View view = LayoutInflater.from(this).inflate(R.layout.list_dialog,
					null);
			deviceListDialog.setContentView(view);
			deviceListDialog.setCancelable(true);
			deviceListDialog.setCanceledOnTouchOutside(false);
			WindowManager.LayoutParams lp = deviceListDialog.getWindow().getAttributes();
			// Dialog width is 80% of the screen width.
			lp.width = (int) (display.getWidth() * 0.8);
			deviceListDialog.getWindow().setAttributes(lp);

			TextView title = (TextView) view.findViewById(R.id.title);

			title.setText(getString(R.string.choose_deivce_title));
			mListView = (ListView) view.findViewById(R.id.listView1);

			listAdapter = new DeviceListAdapter(this, mDeviceList);
			mListView.setAdapter(listAdapter);
			mListView.setSelector(R.drawable.light_grid_item_selector);

			mListView.setBackgroundColor(Color.TRANSPARENT);
			final EditText et = (EditText) view.findViewById(R.id.editText1);
			view.findViewById(R.id.inputLayout).setVisibility(View.VISIBLE);

			Button btnOk = (Button) view.findViewById(R.id.btn_ok);
			Button btnExit = (Button) view.findViewById(R.id.btn_exit);
			checkBox = (CheckBox) view.findViewById(R.id.checkBox1);

			// Restores the checkbox and, when remembering is on, fills in the last accepted
			// password.
			checkBox.setChecked(isRemenber);
			if (isRemenber) {
				et.setText(lastpsw);
			}

			deviceListDialog.setContentView(view);
			WindowManager.LayoutParams p = deviceListDialog.getWindow().getAttributes(); // 获取对话框当前的参数值
			p.width = (int) (display.getWidth() * 0.8); // 宽度为屏幕宽度的0.8
			deviceListDialog.getWindow().setAttributes(p); // 设置生效

			btnExit.setText(getString(R.string.menu_function));
			btnExit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					isStart = false;
					Intent i = new Intent(LoadingActivity.this,
							ServiceExperienceActivity.class);
					startActivity(i);
				}
			});
			// With a non-empty password, the module at the adapter's selected position supplies
			// SocketService.ip. LightAppliction.isSTA is true exactly when that IP equals
			// SocketService.apIP. Then the service is asked to connect.
			btnOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDialog(getString(R.string.waitting_msg));
					if (!"".equals(et.getText().toString())) {
						newPsw = et.getText().toString();
						
						Module module = mDeviceList.get(listAdapter.getPosition());
						SocketService.ip = module.getIp();
						if(SocketService.ip.equals(SocketService.apIP)){
							LightAppliction.isSTA=true;
						}else{
							LightAppliction.isSTA=false;
						}
						connect();
					}
				}
			});
		} 
		// Reset on every show. A tap only records the selected row in the adapter and redraws the
		// list.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				listAdapter.setPosition(position);
				listAdapter.notifyDataSetChanged();
			}

		});
		deviceListDialog.show();
	}

	/**
	 * 显示提示框
	 */
	private void showResultDialog() {
		// Built once. The left button opens the experience screen. The right button resets count
		// to 2 and scans again.
		if (resultDialog == null) {
			resultDialog = DCAlertDialog.createDialog(this, display);
			resultDialog.setTitle(R.string.cannot_find_device);
			resultDialog.setMsgOrEdit(true);
			resultDialog.setCancelable(true);
			resultDialog.setCanceledOnTouchOutside(false);
			resultDialog.getBtnOK().setText(getString(R.string.menu_function));
			resultDialog.getBtnExit().setText(getString(R.string.retry));
			resultDialog.setMsg(getString(R.string.msg_check_network));
			resultDialog
					.setLeftButtonClickListener(new android.view.View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							isStart = false;
							Intent i = new Intent(LoadingActivity.this,
									ServiceExperienceActivity.class);
							startActivity(i);
						}
					});
			resultDialog
					.setRightButtonClickListener(new android.view.View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							resultDialog.dismiss();
							count = 2;
							et_msg.getText()
									.append(getString(R.string.loading_ip));
							searchDevice();
						}
					});
		}
		resultDialog.show();
	}

	/**
	 * Collects the light name table. A len other than -1 starts a new table: total is set, the
	 * buffer is cleared, and a thread requests the remaining 240-byte blocks. The block that
	 * carried this call was requested as readFromMCU(2), so follow-up requests start at 3. For
	 * example, len 500 gives size 3, and the thread sends readFromMCU(3) and readFromMCU(4),
	 * pausing LightAppliction.delayMillis between them.
	 */
	private void parseLight(int len, byte[] d) {
		if (len != -1) {
			total = len;
			data.clear();
			final int size;
			if (len % 240 == 0) {
				size = len / 240;
			} else {
				size = len / 240 + 1;
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					for (int i = 1; i < size; i++) {
						send(Utils.readFromMCU(i + 2));
						try {
							Thread.sleep(LightAppliction.delayMillis);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}).start();

		}
		boolean isFinish = false;
		// Bytes are appended until total is reached. Anything after that point is dropped.
		for (int index = 0; index < d.length; index++) {
			data.add(d[index]);
			if (data.size() == total) {
				isFinish = true;
				break;
			}
		}
		if (isFinish) {
			byte[] lightData = new byte[data.size()];
			Log.e("ligth", data.size() + "==data size");
			for (int j = 0; j < lightData.length; j++) {
				lightData[j] = data.get(j);
			}
			data.clear();

			// The last byte of the table is its checksum and must equal Utils.checkSumAll over the
			// whole array. On a mismatch the previous lights list is left as it was.
			byte checkSum = Utils.checkSumAll(lightData);
			System.out.println(checkSum + "=？=" + lightData[lightData.length - 1]);
			System.out.println(Utils.byte2HexStr(lightData));
			if (checkSum != lightData[lightData.length - 1]) {
				Log.e("light", "校验不一致");
				data.clear();
				handler.sendEmptyMessage(LIGHT_ERROR);
				return;
			}

			// The static list is replaced in place, so holders of the list object see the new
			// entries.
			LightAppliction.lights.clear();
			LightAppliction.lights
					.addAll(Utils.parseLight(lightData));

			if (debug) {
				for (int k = 0; k < LightAppliction.lights.size(); k++) {
					Light light = LightAppliction.lights.get(k);
					System.out.println("编号：" + light.getNo());
					System.out.println("名称：" + light.getName());
				}
			}

			handler.sendEmptyMessage(LIGHT_OK);
		}
	}

	/**
	 * Same block scheme as parseLight for the left menu table. The first block is readFromMCU(33),
	 * and follow-ups start at 34.
	 */
	private void parseLeft(int len, byte[] d) {
		if (len != -1) {
			total = len;
			data.clear();
			final int size;
			if (len % 240 == 0) {
				size = len / 240;
			} else {
				size = len / 240 + 1;
			}

			new Thread(new Runnable() {
				@Override
				public void run() {
					for (int i = 1; i < size; i++) {
						send(Utils.readFromMCU(i + 33));
						try {
							Thread.sleep(LightAppliction.delayMillis);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}).start();
		}
		boolean isFinish = false;
		for (int index = 0; index < d.length; index++) {
			data.add(d[index]);
			if (data.size() == total) {
				isFinish = true;
				break;
			}
		}

		// Copies the buffer, verifies the trailing checksum byte, then replaces
		// LightAppliction.leftMenuBeans.
		if (isFinish) {
			byte[] leftData = new byte[data.size()];
			Log.e("left", data.size() + "==data size");
			for (int j = 0; j < leftData.length; j++) {
				leftData[j] = data.get(j);
			}
			data.clear();

			byte checkSum = Utils.checkSumAll(leftData);
			System.out.println(checkSum + "=？=" + leftData[leftData.length - 1]);
			System.out.println(Utils.byte2HexStr(leftData));
			if (checkSum != leftData[leftData.length - 1]) {
				Log.e("left", "校验不一致");
				data.clear();
				handler.sendEmptyMessage(LEFT_ERROR);
				return;
			}

			LightAppliction.leftMenuBeans.clear();
			LightAppliction.leftMenuBeans
					.addAll(Utils.parseLeft(leftData));

			if (debug) {
				for (int k = 0; k < LightAppliction.leftMenuBeans.size(); k++) {
					LeftMenuBean bean = LightAppliction.leftMenuBeans.get(k);
					System.out.println("编号：" + bean.getNo());
					System.out.println("是否集合：" + bean.getIsCollection());
					System.out.println("颜色：" + bean.getColor());
				}
			}

			handler.sendEmptyMessage(LEFT_OK);
		}
	}

	/**
	 * Same block scheme for the collection table. The first block is readFromMCU(22), and
	 * follow-ups start at 23.
	 */
	private void parseColloction(int len, byte[] d) {
		if (len != -1) {
			total = len;
			data.clear();
			final int size;
			if (len % 240 == 0) {
				size = len / 240;
			} else {
				size = len / 240 + 1;
			}
			System.out.println(size + "=size");
			new Thread(new Runnable() {
				@Override
				public void run() {
					for (int i = 1; i < size; i++) {
						send(Utils.readFromMCU(i + 22));
						try {
							Thread.sleep(LightAppliction.delayMillis);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}).start();
		}
		boolean isFinish = false;
		for (int index = 0; index < d.length; index++) {
			data.add(d[index]);
			if (data.size() == total) {
				isFinish = true;
				break;
			}
		}
		if (isFinish) {
			byte[] colData = new byte[data.size()];
			Log.e("coll", data.size() + "==data size");
			for (int j = 0; j < colData.length; j++) {
				colData[j] = data.get(j);
			}
			data.clear();

			// A checksum mismatch posts COLLECTION_ERROR and keeps the old collections. A match
			// replaces them.
			byte checkSum = Utils.checkSumAll(colData);
			System.out.println(checkSum + "=？=" + colData[colData.length - 1]);
			System.out.println(Utils.byte2HexStr(colData));
			if (checkSum != colData[colData.length - 1]) {
				Log.e("collection", "校验不一致");
				data.clear();
				handler.sendEmptyMessage(COLLECTION_ERROR);
				return;
			}

			LightAppliction.collections.clear();
			LightAppliction.collections.addAll(Utils
					.parseCollection(colData));
			for (int k = 0; k < LightAppliction.collections.size(); k++) {
				NodeCollection bean = LightAppliction.collections.get(k);
				System.out.println("集合编号：" + bean.getCollectionNo());
				System.out.println("集合名称：" + bean.getCollectionName());
				System.out.println("节点数量：" + bean.getNodeCount());
				System.out.println("节点："
						+ Utils.byte2HexStr(bean.getNodeNo()));
			}
			handler.sendEmptyMessage(COLLECTION_OK);
		}

	}

	/**
	 * Same block scheme for the scene table. The first block is readFromMCU(46), and follow-ups
	 * start at 47.
	 */
	private void parseScene(int len, byte[] d) {
		if (len != -1) {
			total = len;
			data.clear();
			final int size;
			if (len % 240 == 0) {
				size = len / 240;
			} else {
				size = len / 240 + 1;
			}
			System.out.println(size + "=size");
			new Thread(new Runnable() {
				@Override
				public void run() {
					for (int i = 1; i < size; i++) {
						send(Utils.readFromMCU(i + 46));
						try {
							Thread.sleep(LightAppliction.delayMillis);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}).start();
		}
		boolean isFinish = false;
		for (int index = 0; index < d.length; index++) {
			data.add(d[index]);
			if (data.size() == total) {
				isFinish = true;
				break;
			}
		}
		if (isFinish) {
			byte[] sceneData = new byte[data.size()];
			Log.e("scene", data.size() + "==data size");
			for (int j = 0; j < sceneData.length; j++) {
				sceneData[j] = data.get(j);
			}
			data.clear();

			byte checkSum = Utils.checkSumAll(sceneData);
			// Both bytes are printed as unsigned values, 0 to 255.
			System.out.println((checkSum & 0xff) + "=？="
					+ (sceneData[sceneData.length - 1] & 0xff));
			System.out.println(Utils.byte2HexStr(sceneData));
			if (checkSum != sceneData[sceneData.length - 1]) {
				Log.e("scene", "校验不一致");
				data.clear();
				handler.sendEmptyMessage(SCENE_ERROR);
				return;
			}

			// Scenes are replaced only after the checksum matches.
			LightAppliction.scenes.clear();
			LightAppliction.scenes.addAll(Utils.parseScene(sceneData));

			if (debug) {
				ArrayList<Scene> scenes = LightAppliction.scenes;
				for (int k = 0; k < scenes.size(); k++) {
					Scene scene = scenes.get(k);
					System.out.println("情景名称：" + scene.getSceneName());
					System.out.println("单节点数量：" + scene.getNodeCount());
					System.out.println("集合数量：" + scene.getCollectionCount());
					for (int m = 0; m < scene.getNodeDtos().length; m++) {
						System.out.println("节点编号："
								+ scene.getNodeDtos()[m].getNodeNo());
						System.out.println("节点数据："
								+ Utils.byte2HexStr(scene.getNodeDtos()[m]
										.getData()));
					}
					for (int m = 0; m < scene.getCollectionCount(); m++) {
						System.out.println("集合编号："
								+ scene.getCollectionDtos()[m]
										.getCollectionNo());
						System.out.println("集合节点数量："
								+ scene.getCollectionDtos()[m].getNodeCount());
						for (int n = 0; n < scene.getCollectionDtos()[m]
								.getNodeDtos().length; n++) {
							System.out.println("集合" + m + "节点编号："
									+ scene.getCollectionDtos()[m].getNodeDtos()[n]
											.getNodeNo());
							System.out.println("集合"
									+ m
									+ "节点数据："
									+ Utils.byte2HexStr(scene
											.getCollectionDtos()[m]
											.getNodeDtos()[n].getData()));
						}
					}
				}
			}

			handler.sendEmptyMessage(SCENE_OK);
		}
	}

	/**
	 * Runs the load chain. The order is: nodes; smart panel struct (readStruct(1,0)); main name
	 * (1); collections (22); left menu (33); light names (2); scenes (46). Light names are loaded
	 * before dealWithData, which merges them with the node list.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case COLLECTION_OK:
				et_msg.getText().append(getString(R.string.coll_loaded));
				et_msg.getText().append(getString(R.string.loading_left));
				send(Utils.readFromMCU(33));
				break;
			case COLLECTION_ERROR:
				et_msg.getText().append(getString(R.string.coll_load_error));
				et_msg.getText().append(getString(R.string.loading_left));
				send(Utils.readFromMCU(33));
				break;
			case LEFT_OK:
				et_msg.getText().append(getString(R.string.left_loaded));
				et_msg.getText().append(getString(R.string.loading_lightname));
				send(Utils.readFromMCU(2));
				break;
			case LEFT_ERROR:
				et_msg.getText().append(getString(R.string.left_load_error));
				et_msg.getText().append(getString(R.string.loading_lightname));
				send(Utils.readFromMCU(2));
				break;
			case LIGHT_OK:
				et_msg.getText().append(getString(R.string.lightname_loaded));
				et_msg.getText().append(getString(R.string.loading_scene));
				send(Utils.readFromMCU(46));
				break;
			case LIGHT_ERROR:
				et_msg.getText().append(
						getString(R.string.lightname_load_error));
				et_msg.getText().append(getString(R.string.loading_scene));
				send(Utils.readFromMCU(46));
				break;
			case SCENE_OK:
				et_msg.getText().append(getString(R.string.scene_loaded));
				dealWithData();
				break;
			case SCENE_ERROR:
				et_msg.getText().append(getString(R.string.scene_load_error));
				dealWithData();
				break;
			case PASSWORD_OK:
				// The node list is emptied before the read-all-node command. send treats that
				// command specially and may post REC_TIMEOUT five seconds later.
				LightAppliction.nodes.clear();
				et_msg.getText().append(getString(R.string.login_succ));
				et_msg.getText().append(getString(R.string.loading_node));
				Utils.ISREADALLNODE = true;
				send(Utils.readAllNode());
				break;
			// Timeout takes the same next step as receive type 1001, so a silent node read does
			// not stall the chain.
			case REC_TIMEOUT:
				et_msg.getText().append(getString(R.string.node_loaded));
				et_msg.getText().append(getString(R.string.loading_smartp));
				send(Utils.readStruct(1, 0));
				break;
			case DEALWIH_OK:
				Intent i = new Intent(LoadingActivity.this, MainActivity.class);
				startActivity(i);
				// MainActivity uses the service, so it must not be stopped in onDestroy.
				isStopService = false;
				finish();
				break;
			}
		}
	};
	/**
	 * Builds the final lists on a background thread, then posts DEALWIH_OK. Each node gets a Light
	 * named "NO" plus its number, for example "NO5". If a parsed light with the same number
	 * exists, its name is used instead. Next, each collection's node bytes are read unsigned (byte
	 * -56 becomes 200) and matched to those lights. Numbers with no light are skipped.
	 * collectionLights entry i belongs to collections entry i.
	 */
	private synchronized void dealWithData(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<Light> lights=new ArrayList<Light>();
				for(int i=0;i<LightAppliction.nodes.size();i++){
					Node node=LightAppliction.nodes.get(i);
					Light light=new Light();
					light.setNo(node.getNodeNo());
					light.setName("NO"+node.getNodeNo());
					for(int k=0;k<LightAppliction.lights.size();k++){
						Light l=LightAppliction.lights.get(k);
						if(l.getNo()==node.getNodeNo()){
							light.setName(l.getName());
							break;
						}
					}
					lights.add(light);
				}
				// The old list is swapped out by reference only after the new one is fully built.
				LightAppliction.lights=lights;
				
				LightAppliction.collectionLights.clear();
				for(int i=0;i<LightAppliction.collections.size();i++){
					NodeCollection c=LightAppliction.collections.get(i);
					byte[] nodeNo=c.getNodeNo();
					ArrayList<Light> nodeLights=new ArrayList<Light>();
					if(nodeNo!=null && nodeNo.length>0){
						for(int k=0;k<nodeNo.length;k++){
							for(int j=0;j<LightAppliction.lights.size();j++){
								if((nodeNo[k] & 0xff)==LightAppliction.lights.get(j).getNo()){
									nodeLights.add(LightAppliction.lights.get(j));
									break;
								}
							}
						}
					}
					LightAppliction.collectionLights.add(nodeLights);
				}
				// Runs after lights and collectionLights are rebuilt, before the screen switches.
				Utils.dealWithLeft();
				handler.sendEmptyMessage(DEALWIH_OK);
			}
		}).start();
	}

	
	/**
	 * 发送指令
	 */
	private void send(final byte[] cmd) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				isRec = false;
				Intent i = new Intent("com.dc.send");
				i.putExtra("data", cmd);
				sendBroadcast(i);
				if(cmd[3]==Utils.CMD_READ_ALL_NODE){
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if(!Utils.ISREADALLNODE){
						Log.e("isRec", "false");
						handler.sendEmptyMessage(REC_TIMEOUT);
					}
				}
			}
		}).start();

	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.dc.connect_succ")) {

				et_msg.getText().append(getString(R.string.connect_succ));
				// 发送口令获取
				send(Utils.readStruct(3, 1));
			} else if (intent.getAction().equals("com.dc.receive_data")) {
				// Marks that the service reported incoming data.
				isRec = true;
			} else if (intent.getAction().equals("com.dc.connect_error")) {
				// A failed connection clears isStart, so a later resume can scan again. The device
				// dialog stays open so the user can retry.
				isStart = false;
				dismissDialog();
				GToast.show(LoadingActivity.this,
						getString(R.string.connect_fail));

			} else if (intent.getAction().equals("com.dc.receive_ok")) {
				int type = intent.getIntExtra("receive_type", -1);
				switch (type) {
				case 1001:// 节点
					et_msg.getText().append(getString(R.string.node_loaded));
					et_msg.getText().append(getString(R.string.loading_smartp));
					send(Utils.readStruct(1, 0));
					break;

				case 1007:// 密码
					dismissDialog();
					// The device password bytes are decoded with the platform default charset. On
					// a mismatch the dialog stays open and the chain does not start.
					if (!newPsw.equals(new String(
							LightAppliction.passwordBean.posWrd_Loggin))) {
						GToast.show(LoadingActivity.this,
								getString(R.string.psw_error));
						break;
					}
					// The password is saved only when the box is checked. Otherwise the stored one
					// is erased. The checkbox state is saved separately.
					if (checkBox.isChecked()) {
						preferences
								.edit()
								.putString(
										"lastpsw",
										new String(
												LightAppliction.passwordBean.posWrd_Loggin))
								.commit();
					} else {
						preferences.edit().putString("lastpsw", "")
								.commit();
					}
					preferences.edit()
							.putBoolean("isRemember", checkBox.isChecked())
							.commit();
					// The chain starts only after the preferences are written.
					handler.sendEmptyMessage(PASSWORD_OK);
					deviceListDialog.dismiss();
					break;

				case 1008:// 内部信息结构(智能面板)
					et_msg.getText().append(getString(R.string.smartp_loaded));
					et_msg.getText().append(getString(R.string.loading_mainframe));
					send(Utils.readFromMCU(1));
					break;

				
				}
			} else if (intent.getAction().equals("com.dc.data.light")) {// 灯名称
				// Length 0 means the table is empty. Parsing is skipped and the chain advances as
				// if the table had loaded.
				int len = intent.getIntExtra("length", -1);
				byte[] d = intent.getByteArrayExtra("data");
				if (len == 0) {
					handler.sendEmptyMessage(LIGHT_OK);
				} else {
					parseLight(len, d);
				}
			} else if (intent.getAction().equals("com.dc.data.main")) {// 主机名称
				// The collection request is sent before this packet is checked, so a bad main name
				// still lets loading continue.
				et_msg.getText().append(getString(R.string.mainframe_loaded));
				et_msg.getText().append(getString(R.string.loading_coll));
				send(Utils.readFromMCU(22));
				
				int len = intent.getIntExtra("length", -1);
				if (len != 0) {
					byte[] d = intent.getByteArrayExtra("data");
					byte checkSum = Utils.checkSumAll(d);
					System.out.println("主机名称");
					System.out.println(Utils.byte2HexStr(new byte[] { checkSum })
							+ "=？=" + Utils.byte2HexStr(new byte[] { d[len - 1] }));
					System.out.println(Utils.byte2HexStr(d));
					if (checkSum != d[len - 1]) {
						Log.e("name", "校验不一致");
						return;
					}

					// The name starts at byte 6 and ends at the first zero byte after it. Without
					// a zero byte it ends before the trailing checksum. For example, a 12-byte
					// packet with a zero at 9 yields bytes 6 to 8, decoded as GBK.
					if (len > 0 && d != null) {
						int index = d.length - 1;
						for (int k = 6; k < d.length; k++) {
							if (d[k] == (byte) 0x00) {
								index = k;
								break;
							}
						}
						try {
							LightAppliction.mainFrame = new String(d, 6,
									index - 6, "GBK");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				}

			} else if (intent.getAction().equals("com.dc.data.left")) {// 左侧菜单
				int len = intent.getIntExtra("length", -1);
				byte[] d = intent.getByteArrayExtra("data");
				if (len == 0) {
					handler.sendEmptyMessage(LEFT_OK);
				} else {
					parseLeft(len, d);
				}
			} else if (intent.getAction()
					.equals("com.dc.data.collection")) {// 集合
				int len = intent.getIntExtra("length", -1);
				byte[] d = intent.getByteArrayExtra("data");
				if (len == 0) {
					handler.sendEmptyMessage(COLLECTION_OK);
				} else {
					parseColloction(len, d);
				}
			} else if (intent.getAction().equals("com.dc.data.scene")) {// 情景
				int len = intent.getIntExtra("length", -1);
				byte[] d = intent.getByteArrayExtra("data");
				if (len == 0) {
					handler.sendEmptyMessage(SCENE_OK);
				} else {
					parseScene(len, d);
				}
			}

		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
		// Only when login did not reach MainActivity.
		if (isStopService) {
			Log.e("ondestroy", isStopService+"");
			stopService(new Intent(this, SocketService.class));
		}
	}

	/**
	 * Turns scan replies into modules. Each packet is read as text and its echo of our own scan
	 * command is skipped. Replies with identical text count once. Each reply HFUtils can decode
	 * gets an id starting at 1, in arrival order.
	 */
	private List<Module> decodePackets(List<DatagramPacket> packets) {
		int id = 0x01;
		List<String> list = new ArrayList<String>();
		List<Module> modules = new ArrayList<Module>();

		for (DatagramPacket packet : packets) {
			String reply = new String(packet.getData(), 0, packet.getLength());

			// 去除自己发出的
			if (!reply.equals(HFUtils.getCMDScanModules(this))) {
				boolean duplicate = false;
				for (String string : list) {
					if (string.equals(reply)) {
						duplicate = true;
						break;
					}
				}

				if (!duplicate) {
					list.add(reply);
					Module module = HFUtils.decodeBroadcast2Module(reply);
					if (module != null) {
						module.setId(id++);
						modules.add(module);
					}
				}
			}
		}
		return modules;
	}

	/**
	 * Stores one module under fixed keys in "module_list". Passing null clears the file.
	 */
	private void saveDevices(Module module) {
		SharedPreferences preferences = getSharedPreferences("module_list", 0);
		SharedPreferences.Editor editor = preferences.edit();
		if (module != null) {
			editor.putInt("id_", module.getId());
			editor.putString("ip_", module.getIp());
			editor.putString("mac_", module.getMac());
			editor.putString("moduleid_", module.getModuleID());
			editor.commit();
		} else {
			editor.clear().commit();
		}
	}

	/**
	 * Always returns a Module. When nothing is stored, its id is -1 and its strings are null.
	 */
	private Module loadDevices() {
		SharedPreferences preferences = getSharedPreferences("module_list", 0);
		preferences.getInt("module_count", 0);

		Module module = new Module();
		module.setId(preferences.getInt("id_", -1));
		module.setIp(preferences.getString("ip_", null));
		module.setMac(preferences.getString("mac_", null));
		module.setModuleID(preferences.getString("moduleid_", null));

		return module;

	}
	/**
	 * A second back press within 2000 ms closes the screen. For example, a press at t=0 shows the
	 * toast, a press at t=1500 finishes, and a press at t=2500 would only show the toast again.
	 */
	private void exit() {
		if ((System.currentTimeMillis() - exitTime) > 2000) {
			GToast.show(this, getString(R.string.back_press),Toast.LENGTH_SHORT);
			exitTime = System.currentTimeMillis();
		} else {
			finish();
		}
	}

	/**
	 * Back is always consumed here. Other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}
}
