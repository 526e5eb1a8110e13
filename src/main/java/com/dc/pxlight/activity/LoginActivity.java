/*
 * Runs the app's startup sequence. It broadcasts a UDP scan, lists the replying modules whose ID
 * contains "onetouch", and takes a password. It then asks SocketService to connect by broadcast
 * and drives a fixed chain of reads: after connect_succ, then the nodes, main frame name,
 * collections, left menu, light names and scenes. Each reply arrives as a broadcast, and its
 * handler sends the next read command through send(). Multi-chunk payloads collect in the shared
 * data/total fields, are checked against their last byte and are parsed into LightAppliction's
 * static lists. dealWithData then links lights and collections on a worker thread and opens
 * MainActivity.
 */
package com.dc.pxlight.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimatedRotateDrawable;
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
import android.widget.LinearLayout;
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

public class LoginActivity extends BaseActivity {
	private TextView tvMsg;
	/**
	 * When true, the parse methods print every decoded light, left-menu entry and scene to
	 * standard output.
	 */
	boolean D = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// "module_set" holds the remembered password and checkbox state, which the 1007 password
		// reply handler writes back.
		preferences = getSharedPreferences("module_set", MODE_PRIVATE);
		lastpsw = preferences.getString("lastpsw", "");
		isRemenber = preferences.getBoolean("isRemember", false);
		setContentView(R.layout.activity_loading);
		
	}
	
	private TextView id_tv_loadingmsg;
	private LinearLayout progressLayout;

	@Override
	protected void initView() {
		tvMsg=(TextView) findViewById(R.id.tvMsg);
		id_tv_loadingmsg=(TextView) findViewById(R.id.id_tv_loadingmsg);
		progressLayout=(LinearLayout) findViewById(R.id.progressLayout);

		View imageView = findViewById(R.id.loadingImageView);
		@SuppressWarnings("deprecation")
		AnimatedRotateDrawable animationDrawable = (AnimatedRotateDrawable) imageView.getBackground();
		animationDrawable.start();
		
		// The socket service is started before any receiver is registered. The device dialog's OK
		// button later only broadcasts "com.dc.connect" and relies on this service to act on it.
		Intent i = new Intent(this, SocketService.class);
		startService(i);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.dc.connect_succ");
		filter.addAction("com.dc.connect_error");
		filter.addAction("com.dc.data.light");
		filter.addAction("com.dc.data.main");
		filter.addAction("com.dc.data.left");
		filter.addAction("com.dc.data.collection");
		filter.addAction("com.dc.data.scene");
		filter.addAction("com.dc.receive_ok");
		filter.addAction("com.dc.receive_data");
		// Everything the service reports comes through these actions. The receiver stays
		// registered until onDestroy.
		Utils.registerReceiver(this, receiver, filter);
		

		udpBroadcast = new UdpBroadcast() {

			@Override
			public void onReceived(List<DatagramPacket> packets) {
				// Only modules whose ID contains "onetouch", compared case-insensitively, reach
				// mDeviceList. If decoding returns an empty list, the old list is cleared and the
				// not-found path is taken.
				List<Module> mModules = decodePackets(packets);
				if (mModules != null) {
					mDeviceList.clear();
					for (int i = 0; i < mModules.size(); i++) {
						if (mModules.get(i).getModuleID().toLowerCase().contains("oneTouch".toLowerCase()))
							mDeviceList.add(mModules.get(i));
						System.out.println(mModules.get(i).getIp()+","+mModules.get(i).getModuleID());
					}
				}
				if (mDeviceList.size() > 0) {
					// Posting through mHandler keeps dialog work on the main thread, because that
					// Handler is bound to the looper of the thread that built the activity.
					mHandler.sendEmptyMessage(MSG_FIND_DEVICE);
				} else {
					mHandler.sendEmptyMessage(MSG_NOTFIND_DEVICE);
				}
				// Receiving stops after one batch of replies. Another scan only comes from
				// searchDevice being called again.
				udpBroadcast.stopReceive();
			}

		};

	}
	
	@Override
	protected void onStart() {
		// The UDP socket is opened on every start and closed in onStop, so each visible period
		// gets a fresh socket.
		udpBroadcast.open();
		super.onStart();
	}

	@Override
	protected void onStop() {
		if (deviceListDialog != null) {
			deviceListDialog.dismiss();
		}
		dismissDialog();
		// Clearing isStart makes the next onResume run a fresh network check and scan.
		isStart = false;
		udpBroadcast.close();
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// isStart guards against repeated scans while a search or connection is already under way.
		// It is cleared on stop, on a connect error, when retries run out and when a menu-function
		// button is pressed.
		if (!isStart) {
			boolean isConnect = Utils.checkNetworkConnection(this);
			if (!isConnect) {
				tvMsg.setText(getString(R.string.wifi_none));
			} else {
				isStart = true;
				// count is the number of scan attempts left. With 2 there is one scan plus one
				// automatic rescan before the failure dialog appears.
				count = 2;
				if (deviceListDialog != null) {
					deviceListDialog.dismiss();
				}
				id_tv_loadingmsg.setText(getString(R.string.loading_ip));
				searchDevice();
			}
		}
		
	}
	
	/**
	 * The "what" codes for mHandler, which handles scan results. They are separate from the
	 * load-step codes that the second handler uses.
	 */
	final static int MSG_FIND_DEVICE = 0;
	final static int MSG_NOTFIND_DEVICE = 1;
	DCAlertDialog resultDialog;
	private Dialog deviceListDialog;
	DeviceListAdapter listAdapter;

	ListView mListView;
	CheckBox checkBox;
	SharedPreferences preferences;

	String lastpsw;
	private boolean isRemenber;
	/**
	 * isRec is set by the "com.dc.receive_data" broadcast and cleared at the start of each send().
	 * It only affects a log line.
	 */
	private boolean isStart;
	private boolean isRec;
	/**
	 * data and total are shared by all four chunked parse methods. total is the byte count
	 * expected for the transfer in progress. They are safe to share only because the load chain
	 * asks for one table at a time.
	 */
	private ArrayList<Byte> data = new ArrayList<Byte>();
	private int total = -1;
	private List<Module> mDeviceList = new ArrayList<Module>();
	private UdpBroadcast udpBroadcast;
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
	long exitTime;
	/**
	 * Stays true unless the login chain completes. While true, onDestroy stops SocketService, so
	 * leaving from this screen also drops the connection service.
	 */
	private boolean isStopService = true;
	/**
	 * The password typed in the dialog, later compared with the device's password in the 1007
	 * reply.
	 */
	private String newPsw = "";
	
	
	/**
	 * SocketService.ip must already be set when this is called, as the OK button does, because the
	 * broadcast carries no address.
	 */
	private void connect() {
		Intent i = new Intent("com.dc.connect");
		sendBroadcast(i);
	}
	
	int count = 2;
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_FIND_DEVICE:
				if (resultDialog != null) {
					resultDialog.dismiss();
				}
				showDeviceListDialog();
				break;
			case MSG_NOTFIND_DEVICE:
				// Example: count starts at 2. The first miss takes it to 1 and rescans. A second
				// miss takes it to 0 and shows the result dialog.
				count--;
				if (count > 0) {
					searchDevice();
				} else {
					isStart = false;
					showResultDialog();
				}
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Drives the load chain on the main thread. Each OK or ERROR code for a step updates the
	 * status text and sends the next read, so a failed checksum skips that table but does not stop
	 * the sequence. The order is collection (22), left menu (33), light names (2), scenes (46),
	 * then dealWithData.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LEFT_OK:
				tvMsg.setText(getString(R.string.left_loaded));
				id_tv_loadingmsg.setText(getString(R.string.loading_lightname));
				send(Utils.readFromMCU(2));
				break;
			case LEFT_ERROR:
				tvMsg.setText(getString(R.string.left_load_error));
				id_tv_loadingmsg.setText(getString(R.string.loading_lightname));
				send(Utils.readFromMCU(2));
				break;
			case LIGHT_OK:
				tvMsg.setText(getString(R.string.lightname_loaded));
				id_tv_loadingmsg.setText(getString(R.string.loading_scene));
				send(Utils.readFromMCU(46));
				break;
			case LIGHT_ERROR:
				tvMsg.setText(getString(R.string.lightname_load_error));
				id_tv_loadingmsg.setText(getString(R.string.loading_scene));
				send(Utils.readFromMCU(46));
				break;
			case SCENE_OK:
				tvMsg.setText(getString(R.string.scene_loaded));
				dealWithData();
				break;
			case SCENE_ERROR:
				tvMsg.setText(getString(R.string.scene_load_error));
				dealWithData();
				break;
			case PASSWORD_OK:
				// Node data is read fresh after each successful login, so old entries are dropped
				// first. ISREADALLNODE is set just before the read-all request.
				LightAppliction.nodes.clear();
				tvMsg.setText(getString(R.string.login_succ));
				id_tv_loadingmsg.setText(getString(R.string.loading_node));
				Utils.ISREADALLNODE = true;
				send(Utils.readAllNode());
				break;
			case COLLECTION_OK:
				tvMsg.setText(getString(R.string.coll_loaded));
				id_tv_loadingmsg.setText(getString(R.string.loading_left));
				send(Utils.readFromMCU(33));
				break;
			case COLLECTION_ERROR:
				tvMsg.setText(getString(R.string.coll_load_error));
				id_tv_loadingmsg.setText(R.string.loading_left);
				send(Utils.readFromMCU(33));
				break;
			case DEALWIH_OK:
				Intent i = new Intent(LoginActivity.this, MainActivity.class);
				startActivity(i);
				// Cleared so that the finish() below does not stop SocketService in onDestroy.
				// MainActivity keeps using the open connection.
				isStopService = false;
				finish();
			}
		}
	};

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.dc.connect_succ")) {
				tvMsg.setText(getString(R.string.connect_succ));
				// The first read after connecting. Completion of each later step is reported
				// through "com.dc.receive_ok" with a receive_type code.
				send(Utils.readStruct(3, 1));
			} else if (intent.getAction().equals("com.dc.receive_data")) {
				isRec = true;
			} else if (intent.getAction().equals("com.dc.connect_error")) {
				isStart = false;
				dismissDialog();
				GToast.show(LoginActivity.this,getString(R.string.connect_fail));
			} else if (intent.getAction().equals("com.dc.receive_ok")) {
				int type = intent.getIntExtra("receive_type", -1);
				switch (type) {
				// 1001 is handled as the end of the node read started by PASSWORD_OK, and 1008 as
				// the end of the readStruct(1, 0) that follows it.
				case 1001:
					tvMsg.setText(getString(R.string.node_loaded));
					id_tv_loadingmsg.setText(getString(R.string.loading_smartp));
					send(Utils.readStruct(1, 0));
					break;

				case 1008:
					tvMsg.setText(getString(R.string.smartp_loaded));
					id_tv_loadingmsg.setText(getString(R.string.loading_mainframe));
					send(Utils.readFromMCU(1));
					break;

				case 1007:

					dismissDialog();
					// The typed password is compared with the device's password bytes, decoded
					// with the platform default charset. On a mismatch only a toast is shown and
					// the device dialog stays open for another try.
					if (!newPsw.equals(new String(LightAppliction.passwordBean.posWrd_Loggin))) {
						GToast.show(LoginActivity.this,getString(R.string.psw_error));
					} else {
						if (checkBox.isChecked()) {
							// The password is stored only when "remember" is ticked. Otherwise an
							// empty string overwrites any earlier one.
							preferences.edit().putString("lastpsw", new String(LightAppliction.passwordBean.posWrd_Loggin)).commit();
						} else {
							preferences.edit().putString("lastpsw", "").commit();
						}
						preferences.edit().putBoolean("isRemember",checkBox.isChecked()).commit();
						handler.sendEmptyMessage(PASSWORD_OK);
						
						deviceListDialog.dismiss();
						
					}
					break;

				default:
					break;
				}
			} else if (intent.getAction().equals("com.dc.data.light")) {
				// A length of 0 means the table is empty, so the step counts as done without
				// parsing. Any other value, including -1 when the extra is missing, goes to the
				// chunk parser.
				int len = intent.getIntExtra("length", -1);
				byte[] d = intent.getByteArrayExtra("data");
				if (len == 0) {
					handler.sendEmptyMessage(LIGHT_OK);
				} else {
					parseLight(len, d);
				}
			} else if (intent.getAction().equals("com.dc.data.main")) {
				tvMsg.setText(getString(R.string.mainframe_loaded));
				id_tv_loadingmsg.setText(getString(R.string.loading_coll));
				// The collection read is sent before this reply is parsed, so the chain moves on
				// even if the name checksum fails.
				send(Utils.readFromMCU(22));
				int len = intent.getIntExtra("length", -1);
				if (len != 0) {
					byte[] d = intent.getByteArrayExtra("data");
					byte checksum = Utils.checkSumAll(d);
					System.out.println("主机名称");
					System.out.println(Utils.byte2HexStr(new byte[] { checksum })+"=？="+Utils.byte2HexStr(new byte[] { d[len - 1] }));
					System.out.println(Utils.byte2HexStr(d));
					if (checksum != d[len - 1]) {
						Log.e("name", "校验不一致");
					} else if (len > 0 && d != null) {
						// The name runs from offset 6 up to the first zero byte. If there is none,
						// it stops before the last byte, which is the checksum. Example: with d of
						// length 20 and d[10] == 0, bytes 6 to 9 are decoded as GBK.
						int index = d.length-1;
						for (int i=6;i<d.length;i++) {
							if(d[i] == 0){
								index = i;
								break;
							}
						}
						
						try {
							LightAppliction.mainFrame = new String(d,6,index-6,"GBK");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}

				}
			} else if (intent.getAction().equals("com.dc.data.left")) {
				int len = intent.getIntExtra("length", -1);
				byte[] d = intent.getByteArrayExtra("data");
				if (len == 0) {
					handler.sendEmptyMessage(LEFT_OK);
				} else {
					parseLeft(len, d);
				}
			} else if (intent.getAction().equals("com.dc.data.collection")) {
				int len = intent.getIntExtra("length", -1);
				byte[] d = intent.getByteArrayExtra("data");
				if (len == 0) {
					handler.sendEmptyMessage(COLLECTION_OK);
				} else {
					parseColloction(len, d);
				}

			} else if (intent.getAction().equals("com.dc.data.scene")) {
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
	
	/**
	 * The scan command is sent off the main thread. Replies come back through udpBroadcast's
	 * onReceived.
	 */
	private void searchDevice() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				udpBroadcast.send(HFUtils.getCMDScanModules(LoginActivity.this));
			}
		}).start();
	}

	@SuppressWarnings({ "unused" })
	private void showDeviceListDialog() {
		// The dialog and its listeners are built only once. Later calls reuse it with the same
		// mDeviceList instance, which onReceived refills in place.
		if (deviceListDialog == null) {
			deviceListDialog = new Dialog(this, R.style.CustomTransparentDialog);
			View view = LayoutInflater.from(this).inflate(R.layout.list_dialog, null);
			deviceListDialog.setContentView(view);
			deviceListDialog.setCancelable(false);
			WindowManager.LayoutParams lp = deviceListDialog.getWindow().getAttributes();
			lp.width = (int) (display.getWidth() * 0.8); // 宽度
			deviceListDialog.getWindow().setAttributes(lp);
			((TextView) view.findViewById(R.id.title)).setText(getString(R.string.choose_deivce_title));
			mListView = (ListView) view.findViewById(R.id.listView1);
			listAdapter = new DeviceListAdapter(this, mDeviceList);
			mListView.setAdapter(listAdapter);
			mListView.setSelector(R.drawable.light_grid_item_selector);
			mListView.setBackgroundColor(0);
			final EditText et = (EditText) view.findViewById(R.id.editText1);
			view.findViewById(R.id.inputLayout).setVisibility(View.VISIBLE);
			Button btnOk = (Button) view.findViewById(R.id.btn_ok);
			Button btnExit = (Button) view.findViewById(R.id.btn_exit);
			checkBox = (CheckBox) view.findViewById(R.id.checkBox1);
			checkBox.setChecked(isRemenber);

			if (isRemenber) {
				et.setText(lastpsw);
			}

			deviceListDialog.setContentView(view);
			deviceListDialog.setCancelable(true);
			WindowManager.LayoutParams p = deviceListDialog.getWindow().getAttributes();  // 获取对话框当前的参数值
			p.width = (int) (display.getWidth() * 0.8); // 宽度设置为屏幕的0.8
			deviceListDialog.getWindow().setAttributes(p); // 设置生效
			btnExit.setText(getString(R.string.menu_function));
			btnExit.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					isStart = false;
					Intent i = new Intent(LoginActivity.this, ServiceExperienceActivity.class);
					startActivity(i);

				}
			});

			btnOk.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showDialog(getString(R.string.waitting_msg));
					// An empty password does nothing except leave the wait dialog showing. The
					// module used is whichever row the adapter marks as selected through
					// setPosition.
					if (!"".equals(et.getText().toString())) {
						newPsw = et.getText().toString();
						Module module = mDeviceList.get(listAdapter.getPosition());
						SocketService.ip = module.getIp();
						// isSTA is true only when the chosen module's address equals
						// SocketService.apIP.
						if(SocketService.ip.equals(SocketService.apIP)){
							LightAppliction.isSTA = true;
						}else{
							LightAppliction.isSTA = false;
						}
						connect();
					}

				}
			});

		}
		// Re-registered on every call. The click just records the row in the adapter and redraws
		// it.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				listAdapter.setPosition(position);
				listAdapter.notifyDataSetChanged();
			}
		});
		deviceListDialog.show();

	}
	
	private void showResultDialog() {
		// Built once. The right button resets the retry budget to 2 and scans again, and the left
		// button opens ServiceExperienceActivity.
		if (resultDialog == null) {
			resultDialog = DCAlertDialog.createDialog(this, display);
			resultDialog.setTitle(R.string.cannot_find_device);
			resultDialog.setMsgOrEdit(true);
			resultDialog.setCancelable(true);
			resultDialog.getBtnOK().setText(getString(R.string.menu_function));
			resultDialog.getBtnExit().setText(getString(R.string.retry));
			resultDialog.setMsg(getString(R.string.msg_check_network));

			resultDialog.setLeftButtonClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					isStart = false;
					Intent i = new Intent(LoginActivity.this, ServiceExperienceActivity.class);
					startActivity(i);

				}
			});
			resultDialog.setRightButtonClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					resultDialog.dismiss();
					count = 2;
					id_tv_loadingmsg.setText(getString(R.string.loading_ip));
					searchDevice();
				}
			});

		}
		resultDialog.show();
	}
	
	/**
	 * A call with a real length starts a new transfer: it resets the buffer and requests the
	 * remaining chunks. A call with length -1 only appends. When total bytes have arrived, the
	 * last byte is checked against checkSumAll and the table is parsed.
	 */
	private void parseLight(final int len,byte[] d){
		if (len != -1) {
			total = len;
			data.clear();
			// Chunks hold at most 240 bytes, so size is the ceiling of len/240. Example: len 500
			// gives size 3. The first chunk is already in d, and the thread asks for indexes 3 and
			// 4, one after the other with delayMillis between them.
			final int size = len % 240 == 0 ? len / 240 : len / 240 + 1;

			new Thread(new Runnable() {

				@Override
				public void run() {
					for (int i = 1; i < size; i++) {
						send(Utils.readFromMCU(2 + i));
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
		for (int i = 0; i < d.length; i++) {
			data.add(d[i]);
			// Bytes past total in the final chunk are ignored. If total is never reached, nothing
			// is posted and the chain waits.
			if (data.size() == total) {
				isFinish = true;
				break;
			}
		}
		if (isFinish) {
			byte[] lightData = new byte[data.size()];
			Log.e("ligth", data.size() + "==data size");
			for (int i = 0; i < lightData.length; i++) {
				lightData[i] = data.get(i);
			}

			data.clear();
			byte checksum = Utils.checkSumAll(lightData);
			System.out.println(checksum+"=？="+lightData[lightData.length-1]);
			System.out.println(Utils.byte2HexStr(lightData));
			if (checksum != lightData[lightData.length - 1]) {
				Log.e("light", "校验不一致");
				data.clear();
				handler.sendEmptyMessage(LIGHT_ERROR);
			} else {
				LightAppliction.lights.clear();
				// The parsed names are used later by dealWithData, which replaces this list with
				// one built from the node list.
				LightAppliction.lights.addAll(Utils.parseLight(lightData));
				
				if (D) {
					for (int i = 0; i < LightAppliction.lights.size(); i++) {
						Light light = LightAppliction.lights.get(i);
						System.out.println("编号：" + light.getNo());
						System.out.println("名称：" + light.getName());
					}
				}
				handler.sendEmptyMessage(LIGHT_OK);
			}

		}
	}
	
	/**
	 * The same chunked assembly as parseLight. The first chunk comes from index 33 and the
	 * follow-ups from 34 upward. The result replaces LightAppliction.leftMenuBeans and posts
	 * LEFT_OK or LEFT_ERROR.
	 */
	private void parseLeft(final int len,byte[] d){
		if (len != -1) {
			total = len;
			data.clear();
			final int size = len % 240 == 0 ? len / 240 : len / 240 + 1;

			new Thread(new Runnable() {

				@Override
				public void run() {
					for (int i = 1; i < size; i++) {
						send(Utils.readFromMCU(33 + i));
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
		for (int i = 0; i < d.length; i++) {
			data.add(d[i]);
			if (data.size() == total) {
				isFinish = true;
				break;
			}
		}
		if (isFinish) {
			byte[] leftData = new byte[data.size()];
			Log.e("left", data.size() + "==data size");
			for (int i = 0; i < leftData.length; i++) {
				leftData[i] = data.get(i);
			}

			data.clear();
			byte checksum = Utils.checkSumAll(leftData);
			System.out.println(checksum+"=？="+leftData[leftData.length-1]);
			System.out.println(Utils.byte2HexStr(leftData));
			if (checksum != leftData[leftData.length - 1]) {
				Log.e("left", "校验不一致");
				data.clear();
				handler.sendEmptyMessage(LEFT_ERROR);
			} else {

				LightAppliction.leftMenuBeans.clear();
				LightAppliction.leftMenuBeans.addAll(Utils.parseLeft(leftData));
				if (D) {
					for (int i = 0; i < LightAppliction.leftMenuBeans.size(); i++) {
						LeftMenuBean bean = LightAppliction.leftMenuBeans.get(i);
						System.out.println("编号：" + bean.getNo());
						System.out.println("是否集合：" + bean.getIsCollection());
						System.out.println("颜色：" + bean.getColor());
					}
				}
				handler.sendEmptyMessage(LEFT_OK);
			}

		}
	}
	
	/**
	 * The same chunked assembly. Chunks start at index 22, and success replaces
	 * LightAppliction.collections. The dump loop below runs even when D is false.
	 */
	private void parseColloction(final int len,byte[] d){
		if (len != -1) {
			total = len;
			data.clear();
			final int size = len % 240 == 0 ? len / 240 : len / 240 + 1;
			System.out.println(size + "=size");
			new Thread(new Runnable() {

				@Override
				public void run() {
					for (int i = 1; i < size; i++) {
						send(Utils.readFromMCU(22 + i));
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
		for (int i = 0; i < d.length; i++) {
			data.add(d[i]);
			if (data.size() == total) {
				isFinish = true;
				break;
			}
		}
		if (isFinish) {
			byte[] colData = new byte[data.size()];
			Log.e("coll", data.size() + "==data size");
			for (int i = 0; i < colData.length; i++) {
				colData[i] = data.get(i);
			}
			data.clear();
			byte checksum = Utils.checkSumAll(colData);
			System.out.println(checksum+"=？="+colData[colData.length-1]);
			System.out.println(Utils.byte2HexStr(colData));
			if (checksum != colData[colData.length - 1]) {
				Log.e("collection", "校验不一致");
				data.clear();
				handler.sendEmptyMessage(COLLECTION_ERROR);
			} else {

				LightAppliction.collections.clear();
				LightAppliction.collections.addAll(Utils.parseCollection(colData));
				for (int i = 0; i < LightAppliction.collections.size(); i++) {
					NodeCollection bean = LightAppliction.collections.get(i);
					System.out.println("集合编号：" + bean.getCollectionNo());
					System.out.println("集合名称：" + bean.getCollectionName());
					System.out.println("节点数量：" + bean.getNodeCount());
					System.out.println("节点："+Utils.byte2HexStr(bean.getNodeNo()));
				}
				handler.sendEmptyMessage(COLLECTION_OK);
			}

		}
	}
	
	/**
	 * The same chunked assembly for scenes, whose chunks start at index 46. Either result ends the
	 * chain by running dealWithData.
	 */
	private void parseScene(final int len,byte[] d){
		if (len != -1) {
			total = len;
			data.clear();
			final int size = len % 240 == 0 ? len / 240 : len / 240 + 1;
			System.out.println(size + "=size");
			new Thread(new Runnable() {

				@Override
				public void run() {
					for (int i = 1; i < size; i++) {
						send(Utils.readFromMCU(46 + i));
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
		for (int i = 0; i < d.length; i++) {
			data.add(d[i]);
			if (data.size() == total) {
				isFinish = true;
				break;
			}
		}
		if (isFinish) {
			byte[] sceneData = new byte[data.size()];
			Log.e("scene", data.size() + "==data size");
			for (int i = 0; i < sceneData.length; i++) {
				sceneData[i] = data.get(i);
			}
			data.clear();
			byte checksum = Utils.checkSumAll(sceneData);
			// Both values are masked with 0xff only for printing. The comparison below uses the
			// signed bytes, which match exactly when their unsigned values do.
			System.out.println((checksum&0xff)+"=？="+(sceneData[sceneData.length-1] & 0xff));
			System.out.println(Utils.byte2HexStr(sceneData));
			if (checksum != sceneData[sceneData.length - 1]) {
				Log.e("scene", "校验不一致");
				data.clear();
				handler.sendEmptyMessage(SCENE_ERROR);
			} else {
				LightAppliction.scenes.clear();
				LightAppliction.scenes.addAll(Utils.parseScene(sceneData));
				if (D) {
					ArrayList<Scene> scenes = LightAppliction.scenes;
					for (int i = 0; i < scenes.size(); i++) {
						Scene scene = scenes.get(i);
						System.out.println("情景名称："+scene.getSceneName());
						System.out.println("单节点数量："+scene.getNodeCount());
						System.out.println("集合数量："+scene.getCollectionCount());
						for (int j = 0; j < scene.getNodeDtos().length; j++) {
							System.out.println("节点编号："+scene.getNodeDtos()[j].getNodeNo());
							System.out.println("节点数据："+Utils.byte2HexStr(scene.getNodeDtos()[j].getData()));
						}
						for (int j = 0; j < scene.getCollectionCount(); j++) {
							System.out.println("集合编号："+scene.getCollectionDtos()[j].getCollectionNo());
							System.out.println("集合节点数量："+scene.getCollectionDtos()[j].getNodeCount());
							for (int j2 = 0; j2 < scene.getCollectionDtos()[j].getNodeDtos().length; j2++) {
								System.out.println("集合"+j+"节点编号："+scene.getCollectionDtos()[j].getNodeDtos()[j2].getNodeNo());
								System.out.println("集合"+j+"节点数据："+Utils.byte2HexStr(scene.getCollectionDtos()[j].getNodeDtos()[j2].getData()));
							}
						}
					}
				}

				handler.sendEmptyMessage(SCENE_OK);
			}

		}
	}
	
	
	/**
	 * The lists are rebuilt on a worker thread and DEALWIH_OK is then posted. synchronized covers
	 * only the thread start, not the work inside it.
	 */
	private synchronized void dealWithData() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				ArrayList<Light> lights = new ArrayList<Light>();
				// There is one Light per loaded node, in node order. Its name defaults to "NO"
				// plus the node number and is replaced by a name from the light-name table with
				// the same number. Example: node 7 with no table entry is named "NO7".
				for (int i = 0; i < LightAppliction.nodes.size(); i++) {
					Node node = LightAppliction.nodes.get(i);
					Light light = new Light();
					light.setNo(node.getNodeNo());
					light.setName("NO" + node.getNodeNo());
					for (int j = 0; j < LightAppliction.lights.size(); j++) {
						Light l = LightAppliction.lights.get(j);
						if (l.getNo() == node.getNodeNo()) {
							light.setName(l.getName());
							break;
						}
					}
					lights.add(light);
				}
				// The static reference is swapped rather than the list being filled in place. Code
				// still holding the old list keeps the parsed-name version.
				LightAppliction.lights = lights;

				Utils.dealWithLeft();

				/** 集合包含哪些节点 **/
				LightAppliction.collectionLights.clear();
				for (int j = 0; j < LightAppliction.collections.size(); j++) {
					NodeCollection collection = LightAppliction.collections.get(j);
					byte[] nodeNo = collection.getNodeNo();
					ArrayList<Light> nodeLights = new ArrayList<Light>();
					if (nodeNo != null && nodeNo.length > 0) {
						for (int k = 0; k < nodeNo.length; k++) {
							for (int k2 = 0; k2 < LightAppliction.lights.size(); k2++) {
								if ((nodeNo[k] & 0xff) == LightAppliction.lights.get(k2).getNo()) {
									nodeLights.add(LightAppliction.lights.get(k2));
									break;
								}
							}
						}
					}
					LightAppliction.collectionLights.add(nodeLights);
				}

				for (int i = 0; i < LightAppliction.leftMenuBeans.size(); i++) {
					System.out.println(LightAppliction.leftMenuBeans.get(i).getName());
				}
				handler.sendEmptyMessage(DEALWIH_OK);

			}
		}).start();

	}

	/**
	 * The command reaches SocketService as a "com.dc.send" broadcast. The thread then waits 2
	 * seconds and only logs if no "com.dc.receive_data" came in. Because sends can overlap, isRec
	 * may be cleared or set by another command's thread.
	 */
	private void send(final byte[] cmd) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				isRec = false;
				Intent i = new Intent("com.dc.send");
				i.putExtra("data", cmd);
				sendBroadcast(i);

				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (!isRec) {
					Log.e("isRec", "false");
				}

			}
		}).start();

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
		if(isStopService){
			Log.e("ondestroy", isStopService+"");
			stopService(new Intent(this, SocketService.class));
		}
	}
	
	
	
	/**
	 * Replies are turned into modules in arrival order. Echoes of the scan command and repeated
	 * reply strings are skipped, and ids are numbered from 1 only for replies that decode to a
	 * non-null module.
	 */
	private List<Module> decodePackets(List<DatagramPacket> packets) {
		List<String> list = new ArrayList<String>();
		List<Module> modules = new ArrayList<Module>();
		int id = 1;
		for (DatagramPacket packet : packets) {
			String reply = new String(packet.getData(), 0, packet.getLength());
			if (reply.equals(HFUtils.getCMDScanModules(this)))
				continue;
			boolean duplicate = false;
			for (String s : list)
				if (s.equals(reply)) {
					duplicate = true;
					break;
				}
			if (!duplicate) {
				list.add(reply);
				Module module = HFUtils.decodeBroadcast2Module(reply);
				if (module != null) {
					module.setId(id);
					modules.add(module);
					id++;
				}
			}
		}
		return modules;
	}

	/**
	 * Keeps a single module under fixed keys in "module_list". Passing null clears the whole file.
	 */
	private void saveDevices(Module module) {
		SharedPreferences preferences = getSharedPreferences("module_list", Context.MODE_PRIVATE);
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
	 * When nothing is saved, the returned module has id -1 and null ip, mac and moduleID. The
	 * "module_count" value is read and then discarded.
	 */
	private Module loadDevices() {
		SharedPreferences preferences = getSharedPreferences("module_list", Context.MODE_PRIVATE);
		preferences.getInt("module_count", 0);
		Module module = new Module();
		module.setId(preferences.getInt("id_", -1));
		module.setIp(preferences.getString("ip_", null));
		module.setMac(preferences.getString("mac_", null));
		module.setModuleID(preferences.getString("moduleid_", null));
		return module;
	}
	
	private void exit() {
		// A second back press within 2000 ms finishes the activity. Otherwise a hint is shown and
		// the timer restarts.
		if ((System.currentTimeMillis() - exitTime) > 2000) {
			GToast.show(this, getString(R.string.back_press),Toast.LENGTH_SHORT);
			exitTime = System.currentTimeMillis();
		} else {
			finish();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every back press is consumed here, so the default back behavior never runs on this
		// screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
