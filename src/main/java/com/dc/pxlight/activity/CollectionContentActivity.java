/*
 * Shows the lights of one collection in a grid, picked by the "p" index that CollectionActivity
 * passes, followed by a final cell that opens SelectCollectionNodeActivity to add more. A long
 * press offers removal, which edits LightAppliction.collectionLights in place and raises
 * CollectionActivity.isDataHasUpdate so that the list screen asks to save. onCreate here only sets
 * the layout, and the view wiring is in the initView override. onResume relies on the adapter
 * created there and refreshes the grid, so lights added on the selection screen appear on return.
 */
package com.dc.pxlight.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dc.pxlight.R;
import com.dc.pxlight.bean.Light;
import com.dc.pxlight.bean.Node;
import com.dc.pxlight.util.LightAppliction;
import com.dc.pxlight.util.PXUtils;

public class CollectionContentActivity extends BaseActivity implements
		OnClickListener, OnItemClickListener, OnItemLongClickListener {
	private GridView mGridView;
	private CollContentAdapter collContentAdapter;
	private LinearLayout rightLayout, leftLayout;
	private TextView rightTextView, leftTextView;
	ListView mListView;
	private Dialog alertDialog; // 列表对话框

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scene_content);
	}

	@Override
	protected void initView() {
		rightLayout = (LinearLayout) findViewById(R.id.rightLayout);
		rightTextView = (TextView) findViewById(R.id.rightTextView);
		leftLayout = (LinearLayout) findViewById(R.id.leftLayout);
		leftTextView = (TextView) findViewById(R.id.tvLeft);
		rightTextView.setVisibility(View.GONE);
		leftTextView.setBackgroundResource(R.drawable.btn_back);
		((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.collection)+getIntent()
				.getStringExtra("title"));
		mGridView = (GridView) findViewById(R.id.gridView1);
		// If the extra is missing, the first collection is shown.
		int collectionPosition = getIntent().getIntExtra("p", 0);
		System.out.println(collectionPosition+"==p");
		collContentAdapter = new CollContentAdapter(collectionPosition);

		mGridView.setAdapter(collContentAdapter);
		mGridView.setOnItemClickListener(this);
		mGridView.setOnItemLongClickListener(this);
		leftLayout.setOnClickListener(this);
	}
	
	@Override
	protected void onResume() {
		collContentAdapter.notifyDataSetChanged();
		super.onResume();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// The add cell has no light to remove, so a long press there does nothing.
		if (position < collContentAdapter.getCount() - 1)
		showAlertDialog(position);
		return true;
	}

	/*
	 * /列表点击事件
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Only the last cell reacts to a click. It passes the collection index under "position".
		if (position >= collContentAdapter.getCount() - 1) {
			Intent intent = new Intent(this,
					SelectCollectionNodeActivity.class);
			intent.putExtra("position", collContentAdapter.collectionPosition);
			startActivity(intent);
		}
	}

	/*
	 * /弹出删除的列表对话框
	 */
	private void showAlertDialog(final int lightPosition) {
		// The dialog is built once and reused. The listener is set again each time so it removes
		// the light at the current lightPosition.
		if (alertDialog == null) {
			alertDialog = new Dialog(this, R.style.CustomTransparentDialog);
			View view = LayoutInflater.from(this).inflate(R.layout.list_dialog,
					null);
			alertDialog.setContentView(view);
			WindowManager.LayoutParams lp = alertDialog.getWindow()
					.getAttributes();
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
							.getStringArray(R.array.col_dialig_content_item));
			mListView.setAdapter(adapter);
		}
		mListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only the first menu item is handled; it removes the light at lightPosition from
				// the list at collectionPosition.
				if (position == 0) {
					LightAppliction.collectionLights
							.get(collContentAdapter.collectionPosition).remove(lightPosition);
					CollectionActivity.isDataHasUpdate = true;
					// 刷新adapter
					collContentAdapter.notifyDataSetChanged();
					alertDialog.dismiss();
				}
			}
		});
		alertDialog.show();
	}

	@Override
	public void onClick(View v) {
		if (v == leftLayout)
			finish();
	}

	private class CollContentAdapter extends BaseAdapter {
		/**
		 * Index into collectionLights, the same index that the list screen used for the
		 * collection.
		 */
		public int collectionPosition;

		public CollContentAdapter(int collectionPosition) {
			this.collectionPosition=collectionPosition;
			System.out.println(getCount() - 1 + "size");
		}

		@Override
		public int getCount() {
			// Returns 1, just the add cell, when collectionLights is empty or this entry is null;
			// otherwise the light count plus one, so 4 lights give 5 cells.
			return LightAppliction.collectionLights.size()>0
					&&LightAppliction.collectionLights.get(collectionPosition)!=null
					?LightAppliction.collectionLights.get(collectionPosition).size() + 1:1;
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
				convertView = LayoutInflater.from(
						CollectionContentActivity.this).inflate(
						R.layout.node_list_item, null);
				holder = new ViewHolder();
				holder.iv = (ImageView) convertView.findViewById(R.id.iv);
				holder.tv = (TextView) convertView.findViewById(R.id.tv);
				holder.tvType = (TextView) convertView
						.findViewById(R.id.tvType);
				convertView.findViewById(R.id.checkBox1)
						.setVisibility(View.GONE);
				convertView.setTag(holder);

			} else
				holder = (ViewHolder) convertView.getTag();
			if (position < getCount() - 1) {
				Light light = LightAppliction.collectionLights.get(collectionPosition).get(position);
				holder.tv.setText(light.getName());
				// The light's number is looked up as a node; when no node is found, the cell is
				// drawn as a scene.
				Node node =PXUtils.getNode(light.getNo());
				holder.tvType.setVisibility(View.VISIBLE);
				if(node!=null)
				{
					// Only node type 2 is drawn as a light; any other type is shown as a scene.
					if(node.getNodeType()==2)
					{
						// The open or closed icon needs the node to be online and its first data
						// value to be 0 or -1; an offline node or any other value gets the offline
						// icon.
						if (node.getIsNodeOnline() == 1&&node.getNodeData()[0]==0) {
							holder.iv
									.setImageResource(R.drawable.ic_light_close);
						}else if (node.getIsNodeOnline() == 1&&node.getNodeData()[0]==-1) {
							holder.iv
									.setImageResource(R.drawable.ic_light_open);
						}else {
							holder.iv
									.setImageResource(R.drawable.ic_light_unline);

						}
						// Hard modes 1 and 2 share the same label, 4 and 8 have their own, and any
						// other mode clears the label.
						if(node.getHardMode()==1)
						{
							holder.tvType.setText(getString(R.string.light_sw));
						}else if(node.getHardMode()==2) {
							holder.tvType.setText(getString(R.string.light_sw));
						}else if(node.getHardMode()==4) {
							holder.tvType.setText(getString(R.string.light_wy));
						}else if(node.getHardMode()==8) {
							holder.tvType.setText(getString(R.string.light_rgb));
						}else {
							holder.tvType.setText("");
						}
					}else{
						holder.tvType.setText(getResources().getString(R.string.light_scene));
						holder.iv.setImageResource(R.drawable.ic_node_scene);
					}
				}else
				{
					holder.tvType.setText(getResources().getString(R.string.light_scene));
					holder.iv.setImageResource(R.drawable.ic_node_scene);
				}
				
			} else {
				// A recycled row may still show a type label, so the add cell hides it.
				holder.tvType.setVisibility(View.GONE);
				holder.tv.setText(getResources().getString(R.string.add_coll_node));
				holder.iv.setImageResource(R.drawable.arithmetic_add);
			}
			return convertView;
		}

		class ViewHolder {
			ImageView iv;
			TextView tv, tvType;
		}

	}

}
