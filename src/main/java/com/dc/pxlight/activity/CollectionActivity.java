/*
 * Shows every collection in LightAppliction.collections as a grid, followed by one extra cell for
 * adding a collection, and lets the user open, rename, delete or create collections. onCreate
 * deep-copies the shared collections, collection lights and left-menu lists before any edit, so
 * that choosing not to save can put them back. The dialogs edit the shared lists in place and
 * raise the static isDataHasUpdate flag, which CollectionContentActivity also raises. Saving runs
 * the PXUtils writes on a worker thread and then posts to handler, which shows success and closes
 * the screen. Leaving with unsaved edits first asks whether to save.
 */
package com.dc.pxlight.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dc.pxlight.R;
import com.dc.pxlight.bean.LeftMenuBean;
import com.dc.pxlight.bean.Light;
import com.dc.pxlight.bean.NodeCollection;
import com.dc.pxlight.ui.DCAlertDialog;
import com.dc.pxlight.util.LightAppliction;
import com.dc.pxlight.util.PXUtils;
import com.dc.pxlight.util.Utils;
import com.yi.lib.utils.GToast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class CollectionActivity extends BaseFragmentActivity implements
		OnClickListener, OnItemClickListener,OnItemLongClickListener {
	private GridView mGridView;
	ColleAdapter colleAdapter;
	private LinearLayout rightLayout, leftLayout;
	private TextView rightTextView, leftTextView;
	ListView mListView;
	private Dialog alertDialog; // 列表对话框
	private Dialog createDialog;// 创建集合dialog
	EditText et;
	Button btnOk;
	private DCAlertDialog isSaveDialog;
	/**
	 * Public and static so the content screen can report its edits here; back and confirm decide
	 * between asking to save and finishing.
	 */
	public static boolean isDataHasUpdate = false;
	/**
	 * The copies taken in onCreate; the not-save button in showIsSaveDialog assigns them back to
	 * LightAppliction.
	 */
	private ArrayList<NodeCollection> nodeCollectionsTemp;
	private ArrayList<ArrayList<Light>> collectionLightsTemp;
	private ArrayList<LeftMenuBean> leftMenuBeansTemp;
	/**
	 * Replaced in onCreate by PXUtils.getCurrentCollNos() and passed unchanged to saveColStruct
	 * when saving.
	 */
	ArrayList<String> delCollNos = new ArrayList<String>();

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scene);
		// A static field keeps its value across instances, so it is reset for every new screen.
		isDataHasUpdate = false;
		// The copies must exist before initView wires up any edit. If a copy throws, the exception
		// is only printed and the fields assigned after it stay unset.
		try {
			nodeCollectionsTemp = (ArrayList<NodeCollection>) PXUtils
					.deepCopy(LightAppliction.collections);
			collectionLightsTemp = (ArrayList<ArrayList<Light>>) PXUtils
					.deepCopy(LightAppliction.collectionLights);
			leftMenuBeansTemp = (ArrayList<LeftMenuBean>) PXUtils
					.deepCopy(LightAppliction.leftMenuBeans);
			delCollNos=PXUtils.getCurrentCollNos();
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
		((TextView) findViewById(R.id.tv_title)).setText(getIntent()
				.getStringExtra("title"));
		mGridView = (GridView) findViewById(R.id.gridView1);
		colleAdapter = new ColleAdapter(this);
		mGridView.setAdapter(colleAdapter);
		mGridView.setOnItemClickListener(this);
		mGridView.setOnItemLongClickListener(this);
		rightLayout.setOnClickListener(this);
		leftLayout.setOnClickListener(this);

		// Sends one structure read per collection, pausing delayMillis between sends. It runs on a
		// worker thread so the sleeps do not block the UI, over a copy of the list, so a
		// collection deleted meanwhile does not cut the loop short.
		final ArrayList<NodeCollection> collections = new ArrayList<NodeCollection>(LightAppliction.collections);
		new Thread(new Runnable() {
			public void run() {
				
				for (int i = 0; i < collections.size(); i++) {//同步场景结构
					Utils.send(
							Utils.readStruct(2, collections
									.get(i).getCollectionNo()),
							CollectionActivity.this);
					try {
						Thread.sleep(LightAppliction.delayMillis);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	@Override
	public void onClick(View v) {
		// The writes run off the UI thread while the showDialog progress dialog stays up; handler
		// closes it once save() returns.
		if (v == rightLayout) {
			showDialog(getString(R.string.saving));
			new Thread(new Runnable() {

				@Override
				public void run() {
					save();

				}
			}).start();

		} else if (v == leftLayout) {
			// The back arrow behaves like onBackPressed.
			if (isDataHasUpdate) {
				showIsSaveDialog();

			} else
				finish();
		}

	}

	/*
	 * 释放对话框资源
	 */
	@Override
	protected void onDestroy() {
		dismissDialog();
		super.onDestroy();
	}

	/**
	 * Created while the activity is constructed, so it is bound to the main looper: save() can
	 * post from a worker thread and the dismissals, toast and finish run on the UI thread. The
	 * message contents are ignored.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (isSaveDialog != null)
				isSaveDialog.dismiss();
			dismissDialog();
			GToast.show(CollectionActivity.this,
					getString(R.string.save_succ));
			finish();
		}
	};

	/*
	 * 更改列表名写入本地
	 */
	private void save() {
		// The three writes run in turn, and the success message is posted only after all of them
		// return.
		PXUtils.writeCollection(this);
		PXUtils.saveColStruct(this, delCollNos);
		PXUtils.writeLeft(this);
		handler.sendEmptyMessage(0);

	}

	@Override
	public void onBackPressed() {
		if (isDataHasUpdate)
			showIsSaveDialog();
		else
			finish();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// The last cell is the add cell, so a long press there does nothing; returning true still
		// consumes the event.
		if (position < colleAdapter.getCount() - 1)
		showAlertDialog(position);
		return true;
	}

	/*
	 * /列表点击事件
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions below the last cell map directly to collection indexes: with 3 collections
		// getCount is 4, positions 0 to 2 open a collection and position 3 adds one.
		if (position < colleAdapter.getCount() - 1) {

			Intent intent = new Intent(this, CollectionContentActivity.class);
			intent.putExtra("title", LightAppliction.collections.get(position)
					.getCollectionName());
			// Passes the list index, not the collection number; the content screen uses it to
			// index collectionLights.
			intent.putExtra("p", position);
			startActivity(intent);
		}else {
			// New collections stop at 15: at exactly 15 only a toast is shown.
			if(LightAppliction.collections.size()==15)
				GToast.show(this, getString(R.string.col_max));
			else
			showCreateCollDialog();
		}
			
		
		
	}

	/*
	 * /弹出删除的列表对话框
	 */
	private void showAlertDialog(final int collectionPosition) {
		// The dialog is built once and reused. The item listener is set again on every call so it
		// acts on the current collectionPosition.
		if (alertDialog == null) {
			alertDialog = new Dialog(this, R.style.CustomTransparentDialog);
			View view = LayoutInflater.from(this).inflate(R.layout.list_dialog,
					null);
			alertDialog.setContentView(view);
			WindowManager.LayoutParams lp = alertDialog.getWindow()
					.getAttributes();
			// Dialog width is 80% of the screen width, for example 864 pixels on a 1080-pixel-wide
			// display.
			lp.width = (int) (display.getWidth() * 0.8);
			alertDialog.getWindow().setAttributes(lp);
			((TextView) view.findViewById(R.id.title))
					.setText(getString(R.string.alert_dialog_title));
			((Button) view.findViewById(R.id.btn_ok)).setVisibility(View.GONE);
			mListView = (ListView) view.findViewById(R.id.listView1);
			Button btnExit = ((Button) view.findViewById(R.id.btn_exit));
			btnExit.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					alertDialog.dismiss();
				}
			});

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					R.layout.dialog_simple_list_item_1, getResources()
							.getStringArray(R.array.col_dialig_item));
			mListView.setAdapter(adapter);
		}
		mListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Item order comes from the col_dialig_item array: 0 renames, 1 deletes, and any
				// other item is ignored.
				if (position == 0) {
					showReNameDialog(LightAppliction.collections.get(collectionPosition),
							getResources().getStringArray(R.array.col_dialig_item)[position]);
					alertDialog.dismiss();
				} else if(position==1)
				{
					// Deletes by list position; notifyDataSetChanged makes the grid read the new
					// size through getCount.
					PXUtils.delCollection(collectionPosition);
					CollectionActivity.isDataHasUpdate = true;
					// 刷新adapter
					colleAdapter.notifyDataSetChanged();
					alertDialog.dismiss();
				}
			}
		});
		alertDialog.show();
	}

	private void showCreateCollDialog() {
		// The default name is rebuilt on every call from the default string and
		// PXUtils.getColNo(), and it is also used when the field is left empty.
		final String name = getString(R.string.default_coll_name)+PXUtils.getColNo();
		// The view is inflated once; et and btnOk keep pointing at it on later calls.
		if (createDialog == null) {
			View view = LayoutInflater.from(this).inflate(R.layout.psw_dialog,
					null);
			et = (EditText) view.findViewById(R.id.editText1);
			btnOk = (Button) view.findViewById(R.id.btn_ok);
			Button btnExit = ((Button) view.findViewById(R.id.btn_exit));
			((TextView) view.findViewById(R.id.title)).setText(getString(R.string.col_dialog_title));
			et.setInputType(InputType.TYPE_CLASS_TEXT);
			btnExit.setVisibility(View.GONE);
			createDialog = new Dialog(this,
					R.style.CustomTransparentDialog);
			createDialog.setContentView(view);
			WindowManager.LayoutParams p = createDialog.getWindow()
					.getAttributes();
			p.width = (int) (display.getWidth() * 0.8);
			createDialog.getWindow().setAttributes(p);
		}
		et.setText(name);
		// The listener is replaced on every show so that it captures this call's default name.
		btnOk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty field falls back to the default name. getColNo() is called again here
				// at confirm time for the new collection's number.
				if (!"".equals(et.getText().toString())) {
					PXUtils.newCollection(et.getText().toString(), PXUtils.getColNo());
				} else
					PXUtils.newCollection(name, PXUtils.getColNo());
				CollectionActivity.isDataHasUpdate = true;
				// 刷新adapter
				colleAdapter.notifyDataSetChanged();
				createDialog.dismiss();
			}
		});
		createDialog.show();
	}

	/*
	 * /弹出是否保存对话框
	 */
	private void showIsSaveDialog() {

		// Built once; later calls only show it again.
		if (isSaveDialog == null) {
			isSaveDialog = DCAlertDialog.createDialog(this, display);
			isSaveDialog.setTitle(getString(R.string.alert));
			isSaveDialog.setMsg(getString(R.string.coll_has_update));
			isSaveDialog.setCanceledOnTouchOutside(false);
			isSaveDialog.setMsgOrEdit(true);
			// Saves in the same way as the confirm button. Handler dismisses this dialog too
			// before finishing.
			isSaveDialog
					.setRightButtonClickListener(new android.view.View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							showDialog(getString(R.string.saving));
							new Thread(new Runnable() {

								@Override
								public void run() {
									save();

								}
							}).start();

						}

					});
			isSaveDialog
					.setLeftButtonClickListener(new android.view.View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							// Discarding swaps the onCreate snapshots back into LightAppliction,
							// so every edit made on this screen and on the content screen is
							// dropped.
							LightAppliction.collections = nodeCollectionsTemp;
							LightAppliction.collectionLights = collectionLightsTemp;
							LightAppliction.leftMenuBeans = leftMenuBeansTemp;
							isSaveDialog.dismiss();
							finish();
						}
					});
			isSaveDialog.getBtnOK().setText(getString(R.string.notsave));
			isSaveDialog.getBtnExit().setText(getString(R.string.save));
		}
		isSaveDialog.show();

	}

	/**
	 * Built on first use and reused; its title is set only at creation, from the first call's
	 * title.
	 */
	DCAlertDialog renameDialog;

	/*
	 * /更改集合名弹出dialog
	 */
	private void showReNameDialog(final NodeCollection nodeCollection,final String title) {

		if (renameDialog == null) {
			renameDialog = DCAlertDialog.createDialog(this, display);
			renameDialog.setEditInputType(InputType.TYPE_CLASS_TEXT);
			renameDialog.getEditText().setSingleLine();
			// The filter caps the field at 12 characters; the confirm handler also checks the GBK
			// byte length.
			renameDialog.getEditText().setFilters(new InputFilter[] {  
					new InputFilter.LengthFilter(12)  });
			renameDialog.setTitle(title);
			renameDialog.setCancelable(false);
			renameDialog
					.setRightButtonClickListener(new android.view.View.OnClickListener() {

						@Override
						public void onClick(View v) {
							renameDialog.dismiss();
						}
					});
		}
		// Replaced on every show so that confirm renames the nodeCollection passed to this call.
		renameDialog
				.setLeftButtonClickListener(new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// An empty name does nothing and leaves the dialog open.
						if (!"".equals(renameDialog.getEditText().getText().toString())) {
							try {
								// GBK uses one byte for an ASCII letter and two for a Chinese
								// character, so 7 Chinese characters measure 14 bytes even though
								// only 7 characters passed the length filter.
								if(renameDialog.getEditText().getText().toString().getBytes("GBK").length>Utils.NAME_LENGTH)
								{
									GToast.show(CollectionActivity.this, "不能超过12个字符，中文字符算2个");
								}else
								{
									// Renames both the collection object and, by collection
									// number, its left-menu entry.
									nodeCollection.setCollectionName(renameDialog.getEditText().getText().toString());
									PXUtils.reNameLeft(nodeCollection.getCollectionNo(), renameDialog.getEditText().getText().toString());
									CollectionActivity.isDataHasUpdate = true;
									// 刷新adapter
									colleAdapter.notifyDataSetChanged();
									renameDialog.dismiss();
								}
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							
						}
					}
				});
		// The field is pre-filled with the current name on every show.
		renameDialog.setEditText(nodeCollection.getCollectionName());
		renameDialog.show();
	}

	/*
	 * 列表adapter
	 */
	private class ColleAdapter extends BaseAdapter {
		Context context;

		public ColleAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			// Adds one cell for the add cell, so an empty list still shows that one cell.
			return LightAppliction.collections.size() + 1;
		}


		@Override
		public Object getItem(int position) {
			// Nothing here uses items or ids; the click handlers work from positions alone.
			return null;
		}

		@Override
		public long getItemId(int position) {

			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled through ViewHolder; the checkbox is hidden once, when the row is
			// inflated.
			if (convertView == null) {
				convertView = LayoutInflater.from(CollectionActivity.this)
						.inflate(R.layout.node_list_item, null);
				holder = new ViewHolder();
				holder.iv = (ImageView) convertView.findViewById(R.id.iv);
				holder.tv = (TextView) convertView.findViewById(R.id.tv);
				convertView.findViewById(R.id.checkBox1)
						.setVisibility(View.GONE);
				convertView.setTag(holder);

			} else
				holder = (ViewHolder) convertView.getTag();
			// The last position is always the add cell; every other position reads the collection
			// at the same index.
			if (position < getCount() - 1) {
				NodeCollection nodeCollection = LightAppliction.collections
						.get(position);
				holder.tv.setText(nodeCollection.getCollectionName());
				holder.iv.setImageResource(R.drawable.ic_coll);
			} else {
				holder.tv.setText(getResources().getString(R.string.add_col));
				holder.iv.setImageResource(R.drawable.arithmetic_add);
			}
			return convertView;
		}

		class ViewHolder {
			ImageView iv;
			TextView tv;
		}

	}

}
