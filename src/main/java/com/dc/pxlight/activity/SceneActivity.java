/*
 * Shows the shared scene list in a grid with a trailing add cell, and handles creating, renaming
 * and deleting scenes. onCreate deep-copies LightAppliction.scenes, so edits go to the live list
 * while the copy is kept for discarding them. Every edit sets the static isDataHasUpdate flag.
 * Leaving through back or the left button asks whether to save when that flag is set. Saving runs
 * PXUtils.writeScene on a worker thread, and the handler then closes the dialogs, shows a toast
 * and finishes on the main thread. Tapping a scene opens SceneContentActivity, and long-pressing
 * one offers rename or delete.
 */
package com.dc.pxlight.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dc.pxlight.R;
import com.dc.pxlight.bean.Scene;
import com.dc.pxlight.ui.DCAlertDialog;
import com.dc.pxlight.util.LightAppliction;
import com.dc.pxlight.util.PXUtils;
import com.dc.pxlight.util.Utils;
import com.yi.lib.utils.GToast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class SceneActivity extends BaseFragmentActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {
	/**
	 * Reset in onCreate and set by create, rename and delete. Back and the left button read it to
	 * choose between asking about saving and finishing at once.
	 */
	public static boolean isDataHasUpdate;// ----------------------是否更改了数据
	private LinearLayout leftLayout;
	private LinearLayout rightLayout;
	private TextView rightTextView, leftTextView;
	private GridView mGridView;
	ListView mListView;
	/**
	 * A snapshot taken before any edit. Choosing not to save assigns it back to
	 * LightAppliction.scenes.
	 */
	private ArrayList<Scene> scenesTemp;
	DCAlertDialog renameDialog;
	private DCAlertDialog isSaveDialog;
	private Dialog alertDialog;
	DCAlertDialog createSceneDialog;
	private SceneAdapter sceneAdapter;
	/**
	 * Created on the main thread, so handleMessage runs there even though the save thread sends
	 * the message. Any message, whatever its content, dismisses the dialogs, shows a toast and
	 * finishes the activity.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (isSaveDialog != null) {
				isSaveDialog.dismiss();
			}
			SceneActivity.this.dismissDialog();
			GToast.show(SceneActivity.this, getString(R.string.save_succ));
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scene);
		isDataHasUpdate = false;
		try {
			// The deep copy keeps later edits to the live list from reaching the snapshot. Copy
			// failures are only printed.
			scenesTemp = (ArrayList<Scene>) PXUtils.deepCopy(LightAppliction.scenes);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		initView();
	}

	protected void initView() {
		rightLayout = (LinearLayout) findViewById(R.id.rightLayout);
		rightTextView = (TextView) findViewById(R.id.rightTextView);
		leftLayout = (LinearLayout) findViewById(R.id.leftLayout);
		leftTextView = (TextView) findViewById(R.id.tvLeft);
		rightTextView.setBackgroundResource(R.drawable.ic_ok);
		leftTextView.setBackgroundResource(R.drawable.btn_back);
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(getIntent().getStringExtra("title"));
		mGridView = (GridView) findViewById(R.id.gridView1);
		sceneAdapter = new SceneAdapter();
		mGridView.setAdapter(sceneAdapter);
		mGridView.setOnItemClickListener(this);
		mGridView.setOnItemLongClickListener(this);
		rightLayout.setOnClickListener(this);
		leftLayout.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		// The right button saves without asking. writeScene runs off the main thread, and the
		// handler finishes the activity afterwards.
		if (v == rightLayout) {
			showDialog(getString(R.string.saving));
			new Thread(new Runnable() {

				@Override
				public void run() {
					PXUtils.writeScene(SceneActivity.this);
					handler.sendEmptyMessage(0);

				}
			}).start();
		} else if (v == leftLayout) {
			if (isDataHasUpdate) {
				showIsSaveDialog();
			} else {
				finish();
			}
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
	 * 长按删除场景
	 */
	private void showAlertDialog(final int scenePosition) {
		// The dialog and its list are built only once. The item listener below is replaced on
		// every call so that it captures the scenePosition just pressed.
		if (alertDialog == null) {
			alertDialog = new Dialog(SceneActivity.this,
					R.style.CustomTransparentDialog);
			View view = LayoutInflater.from(SceneActivity.this).inflate(
					R.layout.list_dialog, null);
			alertDialog.setContentView(view);
			WindowManager.LayoutParams lp = alertDialog.getWindow()
					.getAttributes();
			lp.width = (int) (display.getWidth() * 0.8);
			alertDialog.getWindow().setAttributes(lp);
			TextView tv_title = (TextView) view.findViewById(R.id.title);
			tv_title.setText(getString(R.string.alert_dialog_title));
			Button sureBtn = (Button) view.findViewById(R.id.btn_ok);
			sureBtn.setVisibility(View.GONE);
			mListView = (ListView) view.findViewById(R.id.listView1);
			Button btnExit = (Button) view.findViewById(R.id.btn_exit);
			btnExit.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					alertDialog.dismiss();
				}
			});
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					R.layout.dialog_simple_list_item_1, getResources()
							.getStringArray(R.array.scene_dialig_item));
			mListView.setAdapter(adapter);
		}
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Item 0 opens the rename dialog, titled with that item's own text. Item 1 removes
				// the scene from the live list, marks the data as changed and refreshes the grid.
				if (position == 0) {
					showReNameDialog(LightAppliction.scenes.get(scenePosition),
							getResources().getStringArray(
									R.array.scene_dialig_item)[position]);
					alertDialog.dismiss();
				} else if (position == 1) {
					LightAppliction.scenes.remove(scenePosition);
					isDataHasUpdate = true;
					sceneAdapter.notifyDataSetChanged();
					alertDialog.dismiss();
				}

			}
		});
		alertDialog.show();
	}

	/**
	 * 常规提示
	 */
	private void showIsSaveDialog() {
		// Built once and reused. Its save path uses the same thread-and-handler sequence as the
		// right button.
		if (isSaveDialog == null) {
			isSaveDialog = DCAlertDialog.createDialog(this, display);
			isSaveDialog.setTitle(getString(R.string.alert));
			isSaveDialog.setMsg(getString(R.string.scene_has_update));
			isSaveDialog.setCanceledOnTouchOutside(false);
			isSaveDialog.setMsgOrEdit(true);
			isSaveDialog.setRightButtonClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showDialog(getString(R.string.saving));
					new Thread(new Runnable() {

						@Override
						public void run() {
							PXUtils.writeScene(SceneActivity.this);
							handler.sendEmptyMessage(0);

						}
					}).start();
				}
			});

			isSaveDialog.setLeftButtonClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Restoring the snapshot drops every create, rename and delete made on this
					// screen before it finishes.
					LightAppliction.scenes = scenesTemp;
					isSaveDialog.dismiss();
					finish();

				}
			});
			Button bt = isSaveDialog.getBtnOK();
			bt.setText(getString(R.string.notsave));
			bt = isSaveDialog.getBtnExit();
			bt.setText(getString(R.string.save));

		}
		isSaveDialog.show();
	}
	private void showCreateSceneDialog() {
		// The suggested name is rebuilt on each call from the current count: with 3 scenes the
		// suffix is 4. The edit box is filled with it at the end of this method.
		final String name=getString(R.string.default_scene_name)+(LightAppliction.scenes.size() + 1);
		
		if (createSceneDialog == null) {
			createSceneDialog = DCAlertDialog.createDialog(this, display);
			createSceneDialog.setButtonVisibility(View.VISIBLE, View.GONE);
			createSceneDialog.setTitle(getString(R.string.scene_dialog_title));
			createSceneDialog.setCanceledOnTouchOutside(true);
			createSceneDialog.setMsgOrEdit(false);
			createSceneDialog.setEditInputType(InputType.TYPE_CLASS_TEXT); 
			createSceneDialog.setLeftButtonClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Empty input falls back to the default name, so a scene is always created
					// when this button is pressed.
					if (!"".equals(createSceneDialog.getEditText().getText().toString())) {
						
						PXUtils.newScene(createSceneDialog.getEditText().getText()
								.toString());
					}else {
						// the listener is built once, so the suggested name is taken now, not kept
						PXUtils.newScene(getString(R.string.default_scene_name)+(LightAppliction.scenes.size() + 1));
					}
					isDataHasUpdate = true;
					sceneAdapter.notifyDataSetChanged();
					createSceneDialog.dismiss();
				}
			});
		}
		createSceneDialog.setEditText(name);
		createSceneDialog.show();
	}

	/**
	 * 重命名对话框
	 */
	private void showReNameDialog(final Scene scene, String title) {

		// Built once with a 12-character limit. The confirm listener below is replaced on every
		// call so that it renames the scene passed in now.
		if (renameDialog == null) {
			renameDialog = DCAlertDialog.createDialog(this, display);
			renameDialog.setEditInputType(InputType.TYPE_CLASS_TEXT); 
			renameDialog.getEditText().setSingleLine();
			renameDialog.getEditText().setFilters(
					new InputFilter[] { new InputFilter.LengthFilter(12) });// 最大长度为12个字符
			renameDialog.setTitle(title);
			renameDialog.setCancelable(false);
			renameDialog.setRightButtonClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					renameDialog.dismiss();
				}
			});
		}
		renameDialog.setLeftButtonClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!"".equals(renameDialog.getEditText().getText()
						.toString())) {
					// The length check counts GBK bytes, not characters: an ASCII letter takes one
					// byte and a Chinese character two, so "abcd" is 4 bytes and six Chinese
					// characters are 12. Names over Utils.NAME_LENGTH show a toast and leave the
					// dialog open.
					try {
						// 为了区分中英文最长12个字节
						if (renameDialog.getEditText().getText().toString()
								.getBytes("GBK").length > Utils.NAME_LENGTH) {
							GToast.show(SceneActivity.this,
									getString(R.string.name_has_max));
						} else {
							scene.setSceneName(renameDialog.getEditText()
									.getText().toString());
							sceneAdapter.notifyDataSetChanged();
							isDataHasUpdate = true;
							renameDialog.dismiss();
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
		});
		renameDialog.setEditText(scene.getSceneName());
		renameDialog.show();
	}

	private class SceneAdapter extends BaseAdapter {
		class ViewHolder {
			ImageView iv;
			TextView tv;
		}

		public SceneAdapter() {
		}

		@Override
		public int getCount() {

			// The extra cell is the add button, always placed after the last scene.
			return LightAppliction.scenes.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(SceneActivity.this).inflate(
						R.layout.node_list_item, null);
				holder = new ViewHolder();
				holder.iv = (ImageView) convertView.findViewById(R.id.iv);
				holder.tv = (TextView) convertView.findViewById(R.id.tv);
				// This screen reuses the list row layout but hides its checkbox.
				convertView.findViewById(R.id.checkBox1).setVisibility(
						View.GONE);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Only the last position is the add cell: with 3 scenes the count is 4, positions 0 to
			// 2 are scenes and 3 is add.
			if (position < getCount() - 1) {
				Scene scene = LightAppliction.scenes.get(position);
				holder.tv.setText(scene.getSceneName());
				holder.iv.setImageResource(R.drawable.btn_scene_selector);
			} else {
				holder.tv.setText(getResources().getString(R.string.add_scene));
				holder.iv.setImageResource(R.drawable.arithmetic_add);
			}

			return convertView;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// This uses the same split as getView. Tapping the add cell is refused once the list holds
		// 8 scenes.
		if (position < sceneAdapter.getCount() - 1) {
			Intent intent = new Intent(this, SceneContentActivity.class);
			intent.putExtra("title", LightAppliction.scenes.get(position)
					.getSceneName());
			// "p" passes the scene's index in LightAppliction.scenes to the content screen.
			intent.putExtra("p", position);
			startActivity(intent);
		} else {
			// 添加

			if (LightAppliction.scenes.size() == 8) {
				GToast.show(this, getString(R.string.scene_max));
			} else {
				showCreateSceneDialog();
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A long press on the add cell does nothing. Returning true consumes the press, so no item
		// click follows it.
		if (position < sceneAdapter.getCount() - 1) {
			showAlertDialog(position);
		}
		return true;
	}
}
