/*
 * Shows each entry of the shared static LightAppliction.lights list as a list row with an icon, a
 * name and a type label. getCount, getItem and getView all read that same list by position.
 * getView reuses recycled rows through a ViewHolder, then picks the icon and label from the
 * entry's node.
 */
package com.dc.pxlight.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dc.pxlight.R;
import com.dc.pxlight.bean.Light;
import com.dc.pxlight.util.LightAppliction;

public class LightRenameAdapter extends BaseAdapter {

	
	/**
	 * Used to inflate row layouts and look up label strings.
	 */
	Context context;
	
	
	
	
	
	
	public LightRenameAdapter(Context context) {
		super();
		this.context = context;
	}

	@Override
	public int getCount() {
		return LightAppliction.lights.size();
	}

	@Override
	public Object getItem(int position) {
		return LightAppliction.lights.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every position reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A new row inflates the layout once and stores its three views in a ViewHolder tag; a
		// recycled row reads the tag back instead of searching its views again.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.globalstate_item, null);
			holder = new ViewHolder();
			holder.iv = (ImageView) convertView.findViewById(R.id.iv);
			holder.tv = (TextView) convertView.findViewById(R.id.tv);
			holder.tvType = (TextView) convertView.findViewById(R.id.tvType);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Light light = LightAppliction.lights.get(position);

		if(light.getNode()!=null){
			// node type 2 is a light; anything else is shown as a scene
			if (light.getNode().getNodeType() == 2) {

				// For an online light, a first data value of 0 shows the closed icon and -1 the
				// open icon; any other value, or an offline node, shows the unline icon.
				if (light.getNode().getIsNodeOnline()==1) {
					if (light.getNode().getNodeData()[0] == 0)
						holder.iv.setImageResource(R.drawable.ic_light_close);
					else if (light.getNode().getNodeData()[0] == -1) {
						holder.iv.setImageResource(R.drawable.ic_light_open);
					} else
						holder.iv.setImageResource(R.drawable.ic_light_unline);
				} else
					holder.iv.setImageResource(R.drawable.ic_light_unline);

				// Modes 1 and 2 share the same label. Other modes clear it, as rows are recycled.
				if (light.getNode().getHardMode() == 1) {
					holder.tvType.setText(context.getResources().getString(R.string.light_sw));
				} else if (light.getNode().getHardMode() == 2) {
					holder.tvType.setText(context.getResources().getString(R.string.light_sw));
				} else if (light.getNode().getHardMode() == 4) {
					holder.tvType.setText(context.getResources().getString(R.string.light_wy));
				} else if (light.getNode().getHardMode() == 8) {
					holder.tvType.setText(context.getResources().getString(R.string.light_rgb));
				} else {
					holder.tvType.setText("");
				}

			} else {
				// Nodes of other types, and entries with no node at all, both get the scene label
				// and icon.
				holder.tvType.setText(context.getResources().getString(R.string.light_scene));
				holder.iv.setImageResource(R.drawable.ic_node_scene);
			}
		}else{
			holder.tvType.setText(context.getResources().getString(R.string.light_scene));
			holder.iv.setImageResource(R.drawable.ic_node_scene);
		}
		// The name is set on every row, whatever its type.
		holder.tv.setText(light.getName());
		
		
		
		return convertView;
	}
	
	/**
	 * Holds the row's views so that each one is looked up only when the row is first inflated.
	 */
	class ViewHolder{
		ImageView iv;
		TextView tv;
		TextView tvType;
	}

}
