/*
 * Lists the members of one shared scene, each row with a checkbox, and keeps the checked row
 * positions in selection. init fills beans from LightAppliction.scenes the same way as the
 * activity's inner adapter. Unlike that adapter, there is no trailing add row, and reSet writes
 * nothing back when the list is empty. change moves to another scene index and reloads, while a
 * row tap toggles its checkbox and the stored position.
 */
package com.dc.pxlight.activity;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dc.pxlight.R;
import com.dc.pxlight.bean.ColNodeBean;
import com.dc.pxlight.bean.CollectionDto;
import com.dc.pxlight.bean.NodeDto;
import com.dc.pxlight.util.LightAppliction;

import java.util.ArrayList;

public class SceneContentAdapter extends BaseAdapter {

	Context context;
	public ArrayList<Integer> selection;
	public ArrayList<ColNodeBean> beans = new ArrayList<ColNodeBean>();
	int scenePosition;

	public SceneContentAdapter(Context context,int scenePosition) {
		this.context = context;
		this.selection = new ArrayList<Integer>();
		this.scenePosition=scenePosition;
		init();
	}
	
	
	/**
	 * Nodes are added before collections, so positions in selection follow that order. Members
	 * whose number matches no entry in LightAppliction.lights or LightAppliction.collections are
	 * skipped. An out-of-range scene index leaves the list empty.
	 */
	public void init(){
		beans.clear();
		if (LightAppliction.scenes.size() <= 0 
				|| LightAppliction.scenes.size() <= scenePosition) {
			return;
		}
		if(LightAppliction.scenes.get(scenePosition).getNodeCount() > 0){
			NodeDto[] nodeDtos = LightAppliction.scenes.get(scenePosition).getNodeDtos();
			for (int i = 0; i < nodeDtos.length; i++) {
				ColNodeBean bean = new ColNodeBean();
				bean.setNodeDto(nodeDtos[i]);
				for (int j = 0; j < LightAppliction.lights.size(); j++) {
					if (bean.getNodeDto().getNodeNo() == LightAppliction.lights.get(j)
							.getNo()) {
						bean.getNodeDto().setName(
								LightAppliction.lights.get(j).getName());
						beans.add(bean);
						break;
					}
				}
			}
		}
		if (LightAppliction.scenes.get(scenePosition).getCollectionCount() > 0) {
			CollectionDto[] collectionDtos =
					LightAppliction.scenes.get(scenePosition).getCollectionDtos();
			for (int i = 0; i < collectionDtos.length; i++) {
				ColNodeBean bean = new ColNodeBean();
				bean.setCollectionDto(collectionDtos[i]);
				for (int j = 0; j < LightAppliction.collections.size(); j++) {
					if (bean.getCollectionDto().getCollectionNo() == 
						LightAppliction.collections.get(j).getCollectionNo()) {
						bean.getCollectionDto().
							setCollectionName(LightAppliction.collections.get(j).
									getCollectionName());
						beans.add(bean);
						break;
					}
				}
			}
		}
		
	}
	
	/**
	 * An empty list returns at once, leaving the scene's stored arrays and counts as they were.
	 * Otherwise a bean without a NodeDto counts as a collection, and an empty group is stored as
	 * null.
	 */
	public void reSet(){
		if(beans.size()>0){
			ArrayList<NodeDto> nodeDtos = new ArrayList<NodeDto>();
			ArrayList<CollectionDto> collectionDtos=new ArrayList<CollectionDto>();
			for(int i=0;i<beans.size();i++){
				ColNodeBean bean=beans.get(i);
				if(bean.getNodeDto()!=null)
					nodeDtos.add(bean.getNodeDto());
				else
					collectionDtos.add(bean.getCollectionDto());
			}
			LightAppliction.scenes.get(scenePosition).setNodeCount(nodeDtos.size());
			LightAppliction.scenes.get(scenePosition).setCollectionCount(collectionDtos.size());
			if(collectionDtos.size()>0){
				LightAppliction.scenes.get(scenePosition).setCollectionDtos(collectionDtos.toArray(new CollectionDto[collectionDtos.size()]));
			}else{
				LightAppliction.scenes.get(scenePosition).setCollectionDtos(null);
			}
			if(nodeDtos.size()>0){
				LightAppliction.scenes.get(scenePosition).setNodeDtos(nodeDtos.toArray(new NodeDto[nodeDtos.size()]));
			}else {
				LightAppliction.scenes.get(scenePosition).setNodeDtos(null);
			}
		}

	}
	
	public int getCount() {
		return beans.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}
	
	/**
	 * Switches to another scene index and reloads the rows from it. The old scene's selection
	 * is dropped.
	 */
	public void change(int position) {
		this.scenePosition=position;
		selection.clear();
		init();
		notifyDataSetChanged();
				
		Log.e("change","" +scenePosition);
	}
	
	public ArrayList<Integer> getSelection() {
		return selection;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {

			convertView = LayoutInflater.from(context).inflate(
					R.layout.node_list_item, null);

			holder = new ViewHolder();
			holder.iv = (ImageView) convertView.findViewById(R.id.iv);
			holder.tv = (TextView) convertView.findViewById(R.id.tv);
			holder.checkBox = (CheckBox) convertView
					.findViewById(R.id.checkBox1);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ColNodeBean bean = beans.get(position);
		// Nodes are drawn in black and collections in red. A bean without a NodeDto is assumed to
		// hold a collection.
		if (bean.getNodeDto() != null) {
			holder.tv.setText(bean.getNodeDto().getName());
			holder.tv.setTextColor(Color.BLACK);
		} else {
			holder.tv.setText(bean.getCollectionDto().getCollectionName());
			holder.tv.setTextColor(Color.RED);
		}

		// The listener is attached on every bind so that a recycled row captures its current
		// position. The clicked view is convertView, whose tag holds the holder.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ViewHolder holder = (ViewHolder) v.getTag();
				holder.checkBox.setChecked(!holder.checkBox.isChecked());
				if (holder.checkBox.isChecked()) {
					if (!selection.contains(position)) {
						selection.add(position);
					}
				} else {
					// The cast makes this remove the value rather than the index. With selection
					// [5, 2] and position 2, the list becomes [5], whereas remove(2) would be out
					// of range.
					selection.remove((Integer) position);
				}
			}
		});

		// Recycled rows keep their last checkbox state, so the state is always set from selection.
		if (selection.contains(position)) {
			holder.checkBox.setChecked(true);
		} else {
			holder.checkBox.setChecked(false);
		}

		return convertView;
	}

	class ViewHolder {
		TextView tv;
		ImageView iv;
		CheckBox checkBox;
	}

}
