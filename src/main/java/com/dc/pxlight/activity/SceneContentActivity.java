/*
 * Shows the members of one scene from the shared LightAppliction.scenes list in a grid, followed
 * by one extra cell that opens AddSceneNodeActivity to add more. The inner adapter copies the
 * scene's node and collection arrays into a bean list in init. After a removal or an edit, reSet
 * writes that list back into the scene and SceneActivity.isDataHasUpdate is set. A long press on a
 * member opens a dialog to remove it, or to edit its state in UpdateStateActivity, whose result is
 * stored back into the same bean by index. onResume reloads the list so members added elsewhere
 * appear.
 */
package com.dc.pxlight.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.dc.pxlight.bean.ColNodeBean;
import com.dc.pxlight.bean.CollectionDto;
import com.dc.pxlight.bean.Light;
import com.dc.pxlight.bean.Node;
import com.dc.pxlight.bean.NodeDto;
import com.dc.pxlight.util.LightAppliction;
import com.dc.pxlight.util.PXUtils;

import java.util.ArrayList;

public class SceneContentActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener {
	private LinearLayout rightLayout, leftLayout;
	private TextView rightTextView, leftTextView;
	private GridView gridView;
	ArrayList<Light> lights;
	private SceneContentAdapter sceneContentAdapter;
	int position = 0;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scene_content);
	}

	/**
	 * onResume uses sceneContentAdapter, so this method must have run before the first onResume.
	 */
	protected void initView() {
		rightLayout = (LinearLayout) findViewById(R.id.rightLayout);
		rightTextView = (TextView) findViewById(R.id.rightTextView);
		// The right-hand button stays hidden, and its branch in onClick does nothing.
		rightLayout.setVisibility(View.GONE);
		leftLayout = (LinearLayout) findViewById(R.id.leftLayout);
		leftTextView = (TextView) findViewById(R.id.tvLeft);
		rightTextView.setBackgroundResource(R.drawable.ic_ok);
		leftTextView.setBackgroundResource(R.drawable.btn_back);
		((TextView)this.findViewById(R.id.tv_title)).setText(getString(R.string.scene)+this.getIntent().getStringExtra("title"));
		gridView = (GridView) findViewById(R.id.gridView1);
		// The "p" extra is the scene index into LightAppliction.scenes, and it defaults to 0.
		sceneContentAdapter = new SceneContentAdapter(this, this
				.getIntent().getIntExtra("p", 0));
		gridView.setAdapter(sceneContentAdapter);
		gridView.setOnItemClickListener(this);
		gridView.setOnItemLongClickListener(this);
		rightLayout.setOnClickListener(this);
		leftLayout.setOnClickListener(this);
	}

	ListView mListView; 
	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilding from the shared scene picks up members that AddSceneNodeActivity added while
		// this screen was in the background.
		sceneContentAdapter.init();
		sceneContentAdapter.notifyDataSetChanged();
	}

	private Dialog alertDialog;

	/**
	 * The dialog is built only on the first call and then reused. The item listener is attached
	 * again on every call so that it captures the current beanPosition; without this, it would
	 * keep acting on the first pressed member.
	 */
	private void showAlertDialog(final int beanPosition) {
		if (alertDialog == null) {
			alertDialog = new Dialog(this, R.style.CustomTransparentDialog);

			View view = LayoutInflater.from(this).inflate(R.layout.list_dialog,
					null);

			alertDialog.setContentView(view);
			WindowManager.LayoutParams lp = alertDialog.getWindow().getAttributes();
			// The width is 80% of the display width, so 1080 pixels gives 864.
			lp.width = (int) (display.getWidth() * 0.8); // 设置宽度
			alertDialog.getWindow().setAttributes(lp);
			((TextView) view.findViewById(R.id.title))
					.setText(getString(R.string.alert_dialog_title));
			((Button) view.findViewById(R.id.btn_ok)).setVisibility(View.GONE);
			mListView = (ListView) view
					.findViewById(R.id.listView1);
			Button btnExit = ((Button) view.findViewById(R.id.btn_exit));
			btnExit.setText(getString(R.string.cancel));
			btnExit.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					alertDialog.dismiss();
				}
			});

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					R.layout.dialog_simple_list_item_1, getResources()
							.getStringArray(R.array.scene_dialig_node_item));
			mListView.setAdapter(adapter);
		}
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				// Entry 0 of the dialog list removes the member and entry 1 opens its editor; any
				// other entry does nothing.
				if (position == 0) {
					sceneContentAdapter.beans.remove(beanPosition);
					SceneActivity.isDataHasUpdate=true;
					sceneContentAdapter.notifyDataSetChanged();
					// reSet rewrites the scene's arrays and counts from the shortened bean list,
					// so the removal reaches the shared data.
					sceneContentAdapter.reSet();
					alertDialog.dismiss();
				} else if (position==1) {
					Intent intent = new Intent(SceneContentActivity.this, UpdateStateActivity.class);
					ColNodeBean bean = sceneContentAdapter.beans
							.get(beanPosition);
					intent.putExtra("nodeDto",
							sceneContentAdapter.beans.get(beanPosition).getNodeDto());
					intent.putExtra("collectionDto",
							sceneContentAdapter.beans.get(beanPosition).getCollectionDto());
					// The index is sent along so onActivityResult can find the same bean again.
					// This assumes the list does not change while the editor is open.
					intent.putExtra("position", beanPosition);
					// A collection is checked before a node. isCollection carries 1 for a
					// collection and 0 for a node back through the result.
					if (bean.getCollectionDto() != null) {
						intent.putExtra("title", bean.getCollectionDto()
								.getCollectionName());
						intent.putExtra("isCollection", 1);
					} else if (bean.getNodeDto() != null) {
						intent.putExtra("title", bean.getNodeDto().getName());
						intent.putExtra("isCollection", 0);
					}
					alertDialog.dismiss();					
					startActivityForResult(intent, 0);
				}
				
			}

		});

		alertDialog.show();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// The last cell is the add cell, so it gets no dialog. With 3 beans the count is 4,
		// positions 0 to 2 open the dialog, and position 3 is ignored. Returning true consumes the
		// press.
		if (position < sceneContentAdapter.getCount() - 1) {
			showAlertDialog(position);
		}
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Only the add cell reacts to a short tap. It passes the scene index, not the tapped
		// position.
		if (position >= sceneContentAdapter.getCount() - 1) {
			Intent intent = new Intent(this, AddSceneNodeActivity.class);
			intent.putExtra("position", sceneContentAdapter.scenePosition);
			startActivity(intent);
		}
	}

	public void onClick(View v) {
		if (v == rightLayout) {

		} else if (v == leftLayout) {
			finish();
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 matches the startActivityForResult call in the dialog.
		if (requestCode == 0 && resultCode == RESULT_OK) {

			NodeDto nodeDto = (NodeDto) data.getSerializableExtra("nodeDto");
			CollectionDto collectionDto = (CollectionDto) data.getSerializableExtra("collectionDto");
			int position = data.getIntExtra("position", 0);
			int isCollection = data.getIntExtra("isCollection", 0);
			// A missing "position" extra defaults to 0, so the first bean would be overwritten.
			if (isCollection == 1) {
				sceneContentAdapter.beans.get(position).setCollectionDto(collectionDto);
			} else if(isCollection==0){
				sceneContentAdapter.beans.get(position).setNodeDto(nodeDto);
			}
			SceneActivity.isDataHasUpdate = true;
			// Writing the edited bean back through reSet makes the change part of the shared scene
			// before the grid redraws.
			sceneContentAdapter.reSet();
			sceneContentAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * beans holds one ColNodeBean per shown member, with nodes before collections, and grid
	 * positions index into it directly.
	 */
	private class SceneContentAdapter extends BaseAdapter {
		public ArrayList<ColNodeBean> beans = new ArrayList<ColNodeBean>();
		Context context;
		public ArrayList<Integer> selection;
		public int scenePosition;

		public SceneContentAdapter(Context context, int scenePosition) {
			this.context = context;
			this.selection = new ArrayList<Integer>();
			this.scenePosition = scenePosition;
			init();
		}

		/**
		 * The list is always cleared first, so a scene index outside the list leaves it empty. A
		 * node is kept only if a light with the same number exists in LightAppliction.lights, and
		 * it takes that light's name. A collection is kept only if LightAppliction.collections has
		 * the same number. Members without a match are left out, so a later reSet also drops them
		 * from the scene.
		 */
		public void init() {
			beans.clear();
			if (LightAppliction.scenes.size() <= 0
					|| LightAppliction.scenes.size() <= scenePosition) {
				return;
			}
			// The loop runs over the array's length, not the stored count; the count only guards
			// against reading the array when it is zero.
			if (LightAppliction.scenes.get(scenePosition).getNodeCount() > 0) {
				NodeDto[] nodeDtos = LightAppliction.scenes.get(scenePosition)
						.getNodeDtos();
				for (int i = 0; i < nodeDtos.length; i++) {
					ColNodeBean bean = new ColNodeBean();
					bean.setNodeDto(nodeDtos[i]);
					for (int j = 0; j < LightAppliction.lights.size(); j++) {
						if (bean.getNodeDto().getNodeNo() == LightAppliction.lights
								.get(j).getNo()) {
							// The name is written into the NodeDto object held by the scene.
							bean.getNodeDto().setName(
									LightAppliction.lights.get(j).getName());
							beans.add(bean);
							break;
						}
					}
				}
			}
			if (LightAppliction.scenes.get(scenePosition).getCollectionCount() > 0) {
				CollectionDto[] collectionDtos = LightAppliction.scenes.get(
						scenePosition).getCollectionDtos();
				for (int i = 0; i < collectionDtos.length; i++) {
					ColNodeBean bean = new ColNodeBean();
					bean.setCollectionDto(collectionDtos[i]);
					for (int j = 0; j < LightAppliction.collections.size(); j++) {
						if (bean.getCollectionDto().getCollectionNo() == LightAppliction.collections
								.get(j).getCollectionNo()) {
							bean.getCollectionDto().setCollectionName(
									LightAppliction.collections.get(j)
											.getCollectionName());
							beans.add(bean);
							break;
						}
					}
				}
			}
		}

		/**
		 * A bean without a NodeDto is counted as a collection. For example, 2 node beans and 1
		 * collection bean give counts 2 and 1 with arrays of those sizes. An empty group is stored
		 * as null rather than as an empty array.
		 */
		public void reSet() {
			ArrayList<NodeDto> nodeDtos = new ArrayList<NodeDto>();
			ArrayList<CollectionDto> collectionDtos = new ArrayList<CollectionDto>();
			if(beans.size()>0){
				for (int i = 0; i < beans.size(); i++) {
					ColNodeBean bean = beans.get(i);			
					if (bean.getNodeDto() != null){
						nodeDtos.add(bean.getNodeDto());
					} else{
						collectionDtos.add(bean.getCollectionDto());
					}
				}
				LightAppliction.scenes.get(scenePosition).setNodeCount(nodeDtos.size());
				LightAppliction.scenes.get(scenePosition).setCollectionCount(collectionDtos.size());
				if(collectionDtos.size() > 0){
					LightAppliction.scenes.get(scenePosition).setCollectionDtos
						(collectionDtos.toArray(new CollectionDto[collectionDtos.size()]));
				}else{
					LightAppliction.scenes.get(scenePosition).setCollectionDtos(null);
				}
				if(nodeDtos.size() > 0){
					LightAppliction.scenes.get(scenePosition).setNodeDtos
						(nodeDtos.toArray(new NodeDto[nodeDtos.size()]));
				}else{
					LightAppliction.scenes.get(scenePosition).setNodeDtos(null);
				}
			}else{		
				// With no beans left, the scene is cleared to zero counts and null arrays.
				LightAppliction.scenes.get(scenePosition).setCollectionCount(0);
				LightAppliction.scenes.get(scenePosition).setNodeCount(0);
				LightAppliction.scenes.get(scenePosition).setCollectionDtos(null);
				LightAppliction.scenes.get(scenePosition).setNodeDtos(null);
			}			
		}

		// The extra last cell is the "add node" entry.
		@Override
		public int getCount() {
			return beans.size() + 1;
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
			// Recycled cells reuse the ViewHolder kept in their tag. The checkbox is hidden once,
			// when the cell is inflated.
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(SceneContentActivity.this)
						.inflate(R.layout.node_list_item, null);
				holder = new ViewHolder();
				holder.iv = (ImageView) convertView.findViewById(R.id.iv);
				holder.tv = (TextView) convertView.findViewById(R.id.tv);
				holder.tvType = (TextView) convertView.findViewById(R.id.tvType);
				convertView.findViewById(R.id.checkBox1)
						.setVisibility(View.GONE);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// tvType is shown again here because a recycled cell may have been the add cell, which
			// hides it.
			if (position < getCount() - 1) {
				holder.tvType.setVisibility(View.VISIBLE);
				ColNodeBean bean = beans.get(position);
				if (bean.getCollectionDto() != null) {
					holder.tv.setText(bean.getCollectionDto().getCollectionName());
					holder.iv.setImageResource(R.drawable.ic_coll);
					holder.tvType.setText(context.getString(R.string.collection_label));
				} else if(bean.getNodeDto() != null){
					holder.tv.setText(bean.getNodeDto().getName());
					// The live node is looked up by its number to choose an icon. A null result
					// falls back to the scene icon below.
					Node node=PXUtils.getNode(bean.getNodeDto().getNodeNo());
					if(node!=null){
						// Type 2 shows its state: the close icon when online with first data value
						// 0, the open icon when online with -1, and otherwise the unline icon.
						// Other types, and a node not found, show the scene icon and label.
						if(node.getNodeType()==2){
							if(node.getIsNodeOnline()==1&&node.getNodeData()[0]==0){
								holder.iv.setImageResource(R.drawable.ic_light_close);
							}else if(node.getIsNodeOnline()==1&&node.getNodeData()[0]==-1){
								holder.iv.setImageResource(R.drawable.ic_light_open);
							}else{
								holder.iv.setImageResource(R.drawable.ic_light_unline);
							}
							// Hard modes 1 and 2 both show the same switch label, 4 and 8 each
							// have their own label, and any other mode shows nothing.
							if(node.getHardMode()==1){
								holder.tvType.setText(context.getString(R.string.light_sw));
							}else  if (node.getHardMode()==2){
								holder.tvType.setText(context.getString(R.string.light_sw));
							}else if(node.getHardMode()==4){
								holder.tvType.setText(context.getString(R.string.light_wy));
							}else if(node.getHardMode()==8){
								holder.tvType.setText(context.getString(R.string.light_rgb));
							}else{
								holder.tvType.setText("");
							}
						}else{
							holder.tvType.setText(context.getResources().getString(R.string.light_scene));
							holder.iv.setImageResource(R.drawable.ic_node_scene);
						}
					}else{
						holder.tvType.setText(context.getResources().getString(R.string.light_scene));
						holder.iv.setImageResource(R.drawable.ic_node_scene);
					}
				}					
			} else {
				// The add cell has no bean behind it, so it only sets its fixed text and icon.
				holder.tvType.setVisibility(View.GONE);
				holder.tv.setText(getResources().getString(
						R.string.add_node));
				holder.iv.setImageResource(R.drawable.arithmetic_add);
			}
			return convertView;
		}

		class ViewHolder {
			TextView tv,tvType;
			ImageView iv;
		}
	}
}
