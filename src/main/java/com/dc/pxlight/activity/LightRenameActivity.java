/*
 * Lets the user rename or delete lights and send a node write command for a tapped light, then
 * save the result to the device or discard it. initView snapshots the shared lights and menu
 * entries by deep copy and the node list by list copy. Edits then go straight into the
 * LightAppliction collections and set isDataHasUpdate. Leaving with edits opens a save-or-discard
 * dialog, where discard puts the snapshots back. Save runs writeLight on a new thread, which sends
 * the light table in 240-byte blocks, copies names to the menu and sends one delete command per
 * removed light. It then signals handler to close the dialogs, show a toast and finish.
 */
package com.dc.pxlight.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dc.pxlight.R;
import com.dc.pxlight.bean.LeftMenuBean;
import com.dc.pxlight.bean.Light;
import com.dc.pxlight.bean.Node;
import com.dc.pxlight.ui.DCAlertDialog;
import com.dc.pxlight.util.LightAppliction;
import com.dc.pxlight.util.PXUtils;
import com.dc.pxlight.util.Utils;
import com.yi.lib.utils.GToast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class LightRenameActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private LinearLayout leftLayout;
	private LinearLayout rightLayout;
	private GridView gridView;
	private LightRenameAdapter adapter;
	private Dialog alertDialog;
	ListView mListView;
	/**
	 * Set by a rename or delete; decides whether back or the back area asks to save instead of
	 * closing.
	 */
	public boolean isDataHasUpdate;

	private ArrayList<LeftMenuBean> leftTemp;

	private ArrayList<Light> lightsTemp;
	private ArrayList<Node> nodesTemp;
	/**
	 * Holds new Light objects carrying only the number of each deleted light, so writeLight can
	 * send their delete commands after the originals are gone from the shared list.
	 */
	private ArrayList<Light> delList = new ArrayList<Light>();
	DCAlertDialog renameDialog;
	DCAlertDialog isSaveDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isDataHasUpdate = false;
		setContentView(R.layout.activity_light_rename);
	}

	@Override
	protected void initView() {
		try {
			// Deep copies keep the snapshots apart from the shared Light and menu objects, which
			// renames and saves change in place.
			lightsTemp = (ArrayList<Light>) PXUtils
					.deepCopy(LightAppliction.lights);
			leftTemp = (ArrayList<LeftMenuBean>) PXUtils
					.deepCopy(LightAppliction.leftMenuBeans);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Deletions only take nodes out of the list, so a plain copy puts them back.
		nodesTemp = new ArrayList<Node>(LightAppliction.nodes);

		delList.clear();

		leftLayout = (LinearLayout) findViewById(R.id.leftLayout);
		rightLayout = (LinearLayout) findViewById(R.id.rightLayout);
		((TextView) findViewById(R.id.tv_title))
				.setText(getString(R.string.light_set_title));
		((TextView) findViewById(R.id.rightTextView))
				.setBackgroundResource(R.drawable.ic_ok);
		((TextView) findViewById(R.id.tvLeft))
				.setBackgroundResource(R.drawable.btn_back);
		initLight();

		gridView = (GridView) findViewById(R.id.gridView1);
		adapter = new LightRenameAdapter(this);
		gridView.setAdapter(adapter);

		leftLayout.setOnClickListener(this);
		rightLayout.setOnClickListener(this);
		gridView.setOnItemClickListener(this);

		gridView.setOnItemLongClickListener(this);

	}

	/**
     * 为每个灯关联对应的 node
     */
    private void initLight() {
        for (int i = 0; i < LightAppliction.lights.size(); i++) {
            LightAppliction.lights.get(i).setNode(PXUtils.getNode(LightAppliction.lights.get(i).getNo()));
        }
    }


	@Override
	public void onClick(View v) {
		if (v == leftLayout) {
			if (isDataHasUpdate) {
				showIsSaveDialog();
			} else {
				finish();
			}
		} else if (v == rightLayout) {
			showDialog(getString(R.string.saving));
			// writeLight sleeps between sends, so it runs off the UI thread, and handler brings
			// the result back.
			new Thread(new Runnable() {
				@Override
				public void run() {
					writeLight();
				}
			}).start();
		}
	}

	@Override
	public void onBackPressed() {
		if (isDataHasUpdate) {
			showIsSaveDialog();
		} else {
			finish();
		}
	}

	/**
	 * Built on the activity's thread, so handleMessage runs there. Any message, whatever its
	 * content, ends the save by closing the progress and save dialogs, showing a success toast and
	 * finishing.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			dismissDialog();
			if (isSaveDialog != null) {
				if (isSaveDialog.isShowing())
					isSaveDialog.dismiss();
			}
			GToast.show(LightRenameActivity.this, getString(R.string.save_succ));
			finish();
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Light light = (Light) adapter.getItem(position);
		int no = light.getNo();
		// Builds a node record. Bytes 0 to 5 hold the number, type, hard mode, getIsNodeStuChg
		// value, online flag and error number, each cut to its low 8 bits (number 300 gives 44).
		// Bytes 6 to 11 are 0x10 followed by node data bytes 1 to 5.
		byte[] data = new byte[Utils.NODE_LENGTH];
		for (int i = 0; i < LightAppliction.nodes.size(); i++) {
			Node node = LightAppliction.nodes.get(i);
			// Only the first node of type 2 with the tapped light's number is written; with no
			// match nothing is sent.
			if (no == node.getNodeNo() && node.getNodeType() == 2) {
				data[0] = (byte) (no & 0xff);
				data[1] = (byte) (node.getNodeType() & 0xff);
				data[2] = (byte) (node.getHardMode() & 0xff);
				data[3] = (byte) (node.getIsNodeStuChg() & 0xff);
				data[4] = (byte) (node.getIsNodeOnline() & 0xff);
				data[5] = (byte) (node.getErrNo() & 0xff);

				byte[] dataBlock = new byte[6];
				dataBlock[0] = 0x10;
				System.arraycopy(node.getNodeData(), 1, dataBlock, 1, dataBlock.length - 1);
				System.arraycopy(dataBlock, 0, data, 6, dataBlock.length);
				byte[] cmd = Utils.writeNode(no, 0, 0, 0, data, null, null,
						null);
				Utils.send(cmd, this);
				break;
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		final Light light = (Light) adapter.getItem(position);
		showAlertDialog(light);
		// Returning true consumes the long press, so onItemClick does not also fire for it.
		return true;
	}

	private void showAlertDialog(final Light light) {
		// The menu dialog is built once; its item listener is replaced on every call below so it
		// acts on the light just pressed.
		if (alertDialog == null) {
			alertDialog = new Dialog(this, R.style.CustomTransparentDialog);
			View view = LayoutInflater.from(this).inflate(
					R.layout.list_dialog, null);
			alertDialog.setContentView(view);
			WindowManager.LayoutParams lp = alertDialog.getWindow().getAttributes();
			// Dialog width is 80% of the display width, e.g. 1080 px gives 864.
			lp.width = (int) (display.getWidth() * 0.8);
			alertDialog.getWindow().setAttributes(lp);
			((TextView) view.findViewById(R.id.title))
					.setText(getString(R.string.alert_dialog_title));
            ((Button) view.findViewById(R.id.btn_ok))
                    .setVisibility(View.GONE);
			mListView = (ListView) view.findViewById(R.id.listView1);
			Button btnExit = (Button) view.findViewById(R.id.btn_exit);
			btnExit.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					alertDialog.dismiss();

				}
			});
			ArrayAdapter<String> itemAdapter = new ArrayAdapter<String>(this,
					R.layout.dialog_simple_list_item_1, getResources()
							.getStringArray(R.array.light_dialog_item));
			mListView.setAdapter(itemAdapter);
		}
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Menu rows follow the light_dialog_item array order: row 0 renames, row 1
				// deletes.
				if (position == 0) {
					showReNameDialog(light);
					alertDialog.dismiss();
				} else if (position == 1) {
					delLight(light);
					adapter.notifyDataSetChanged();
					isDataHasUpdate = true;
					alertDialog.dismiss();
				}
			}
		});
		alertDialog.show();
	}

	private void showReNameDialog(final Light light) {
		// Built once and reused. The left-button listener is replaced on each call so it renames
		// the light passed in, and the right button only closes the dialog.
		if (renameDialog == null) {
			renameDialog = DCAlertDialog.createDialog(this, display);
			renameDialog.setEditInputType(InputType.TYPE_CLASS_TEXT);
			renameDialog.getEditText().setSingleLine();
			renameDialog.getEditText().setFilters(new InputFilter[] {
					new InputFilter.LengthFilter(12) });
			renameDialog.setTitle(getString(R.string.rename));
			renameDialog.setCancelable(false);
			renameDialog.setEditInputType(InputType.TYPE_CLASS_TEXT);
			renameDialog
					.setRightButtonClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							renameDialog.dismiss();
						}
					});
		}
		renameDialog.setLeftButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empty input does nothing and leaves the dialog open. Text that passes the
				// 12-character filter can still exceed Utils.NAME_LENGTH in GBK bytes, where a
				// Chinese character takes two, so 12 such characters give 24 bytes.
				if (!"".equals(renameDialog.getEditText().getText().toString())) {
					try {
						if (renameDialog.getEditText().getText().toString()
								.getBytes("GBK").length > Utils.NAME_LENGTH) {
							GToast.show(LightRenameActivity.this,getString(R.string.name_has_max));
						} else {
							light.setName(renameDialog.getEditText().getText()
									.toString());
							isDataHasUpdate = true;
							adapter.notifyDataSetChanged();
							renameDialog.dismiss();
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

				}
			}
		});
		// Prefills the reused dialog with this light's current name.
		renameDialog.setEditText(light.getName());
		renameDialog.show();
	}

	private void writeLight() {
		byte[] data = Utils.createLightsToMCU(LightAppliction.lights);
		Log.e("light", data.length+"==data length");
		int count = 0;
		// Block count rounds up. For example, 500 bytes gives 500 / 240 = 2 with a remainder, so 3
		// blocks, and the last copies the remaining 20 bytes into a zero-filled 240-byte block.
		if (data.length % 240 == 0) {
			count = data.length / 240;
		} else {
			count = data.length / 240 + 1;
		}
		for (int i = 0; i < count; i++) {
			byte[] block = new byte[240];
			if (i == count - 1) {
				System.arraycopy(data, i * 240, block, 0, data.length - i * 240);
			} else {
				System.arraycopy(data, i * 240, block, 0, block.length);
			}
			// Block numbers passed to Utils.writeLightsToMCU start at 2 and rise by one per block.
			byte[] cmd = Utils.writeLightsToMCU(2+i, block);
			Utils.send(cmd,this);
			try {
				// Waits LightAppliction.delayMillis after each send before the next.
				Thread.sleep(LightAppliction.delayMillis);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}

		// Copies saved names onto menu entries that are not collections and share the light's
		// number, first match per entry.
		for (int i = 0; i < LightAppliction.leftMenuBeans.size(); i++) {
			LeftMenuBean menuBean = LightAppliction.leftMenuBeans.get(i);
			for (int index = 0; index < LightAppliction.lights.size(); index++) {
				Light light = LightAppliction.lights.get(index);
				if (menuBean.getIsCollection() == 0
						&& menuBean.getNo() == light.getNo()) {
					menuBean.setName(light.getName());
					break;
				}
			}
		}

		// Delete commands go out only after the light table, one per entry in delList, with the
		// same pause.
		for (int i = 0; i < delList.size(); i++) {
			byte[] cmd = Utils.delNode(delList.get(i).getNo());
			Utils.send(cmd,this);
			try {
				Thread.sleep(LightAppliction.delayMillis);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}

		// Tells the UI thread the save is done; the message content is not read.
		handler.sendEmptyMessage(0);
	}

	private void delLight(Light light) {
		// Records the number for writeLight before the light is removed.
		Light l = new Light();
		l.setNo(light.getNo());
		delList.add(l);
		int leftPosition = -1;
		int nodePosition = -1;
		// Removes at most one menu entry and one node, each the first with this light's number; a
		// missing one is skipped through the -1 marker.
		for (int i = 0; i < LightAppliction.leftMenuBeans.size(); i++) {
			LeftMenuBean bean = LightAppliction.leftMenuBeans.get(i);
			if (bean.getIsCollection() == 0
					&& bean.getNo() == light.getNo()) {
				leftPosition = i;
				break;
			}
		}

		for (int i = 0; i < LightAppliction.nodes.size(); i++) {
			if (LightAppliction.nodes.get(i).getNodeNo() == light.getNo()) {
				nodePosition = i;
				break;
			}
		}
		if (nodePosition > -1) {
			LightAppliction.nodes.remove(nodePosition);
		}
		if (leftPosition > -1) {
			LightAppliction.leftMenuBeans.remove(leftPosition);
		}
		// Drops the light from the shared list; only the snapshot from initView can bring it back.
		LightAppliction.lights.remove(light);

	}

	private void showIsSaveDialog() {
		// Built once. One button saves through writeLight on a new thread, and the other restores
		// the snapshots and closes without saving.
		if (isSaveDialog == null) {
			isSaveDialog = DCAlertDialog.createDialog(this, display);
			isSaveDialog.setTitle(getString(R.string.alert));
			isSaveDialog.setMsg(getString(R.string.light_has_update));
			isSaveDialog.setCanceledOnTouchOutside(false);

			isSaveDialog.setMsgOrEdit(true);
			isSaveDialog.setRightButtonClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					showDialog(getString(R.string.saving));
					new Thread(new Runnable() {
						@Override
						public void run() {
							writeLight();
						}
					}).start();
				}
			});
			isSaveDialog.setLeftButtonClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Swapping the shared references back to the initView snapshots undoes
					// renames, deletions and the removed nodes together.
					LightAppliction.lights = lightsTemp;
					LightAppliction.leftMenuBeans = leftTemp;
					LightAppliction.nodes = nodesTemp;
					isSaveDialog.dismiss();
					finish();
				}
			});
			isSaveDialog.getBtnOK().setText(getString(R.string.notsave));
			isSaveDialog.getBtnExit().setText(getString(R.string.save));
		}
		isSaveDialog.show();
	}
}
