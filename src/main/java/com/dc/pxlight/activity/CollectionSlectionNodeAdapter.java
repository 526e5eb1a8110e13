/*
 * Builds the list of lights absent from one collection, links each to its node through
 * PXUtils.getNode, and draws each row with an icon and type label taken from that node. Tapping a
 * row ticks or unticks its checkbox and records the row index in selection, which callers read
 * back through getSelection. A tick is refused with a toast once the lights already in the
 * collection plus the current ticks reach 64. Each tap on an unticked row also calls
 * PXUtils.flashNode with that light's number.
 */
package com.dc.pxlight.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dc.pxlight.R;
import com.dc.pxlight.bean.Light;
import com.dc.pxlight.bean.Node;
import com.dc.pxlight.util.LightAppliction;
import com.dc.pxlight.util.PXUtils;
import com.yi.lib.utils.GToast;

import java.util.ArrayList;

/**
 * Lists only the lights not already in collection `collectionPosition` so the user can tick
 * more. Ticks are kept as row indexes into `lights`, not as light numbers.
 */
public class CollectionSlectionNodeAdapter extends BaseAdapter {
	/**
	 * Count of lights the collection holds at construction; it stays 0 when collectionPosition is
	 * past the lists, and it is added to selection.size() for the 64 limit.
	 */
	int allReadySize = 0;
	Context context;
	public ArrayList<Light> lights = new ArrayList<Light>();
	public ArrayList<Integer> selection;

	public CollectionSlectionNodeAdapter(Context context, int collectionPosition) {
		this.context = context;
		selection = new ArrayList<Integer>();

		// Membership is by light number, comparing each shared light against every member of the
		// collection.
		for (int i = 0; i < LightAppliction.lights.size(); i++) {
			Light light = LightAppliction.lights.get(i);
			boolean isExist = false;
			// A collection index past the lists leaves nothing present, so every light is listed.
			if (LightAppliction.collectionLights.size() > collectionPosition)  {
			    ArrayList<Light> lightsInCollection = LightAppliction.collectionLights.get(collectionPosition);
			    for (int j = 0; j < lightsInCollection.size(); j++) {
                    Light l = lightsInCollection.get(j);
                    if (light.getNo() == l.getNo()) {
                        isExist = true;
                        break;
                    }
                }
			}
			
			if (!isExist) {
				lights.add(light);
			}
		}
		if (LightAppliction.collectionLights.size() > collectionPosition) {
			allReadySize = LightAppliction.collectionLights.get(collectionPosition).size();
			System.out.println(allReadySize+" ==allReadySize");
		}
		
		// init node
		for (int i = 0; i < lights.size(); i++) {
			Light light = lights.get(i);
			Node node = PXUtils.getNode(light.getNo());
			lights.get(i).setNode(node);
		}
	}
	
	 class ViewHolder {
	        TextView tv, tvType;
			ImageView iv;
			CheckBox checkBox;
		} 

	@Override
	public int getCount() {
		return lights.size();
	}

	@Override
	public Object getItem(int position) {
		return lights.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public ArrayList<Integer> getSelection() {
	    return selection;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.node_list_item, null);
			holder = new ViewHolder();
			holder.iv = (ImageView) convertView.findViewById(R.id.iv);
			holder.tv = (TextView) convertView.findViewById(R.id.tv);
			holder.tvType = (TextView) convertView.findViewById(R.id.tvType);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox1);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final Light light = lights.get(position);
		Node node = light.getNode();
		if (node != null) {
			holder.tvType.setVisibility(View.VISIBLE);
			if (node.getNodeType() == 2) {
				// Icon rule: online with first data byte 0 shows closed, and online with (byte)
				// 0xff, which is -1, shows open. Any other case, including offline or another
				// value, shows the offline icon.
				if (node.getIsNodeOnline() == 1 && node.getNodeData()[0] == 0) {
					holder.iv.setImageResource(R.drawable.ic_light_close);
				} else if (node.getIsNodeOnline() == 1
						&& node.getNodeData()[0] == (byte) 0xff) {
					holder.iv.setImageResource(R.drawable.ic_light_open);
				} else {
					holder.iv.setImageResource(R.drawable.ic_light_unline);
				}
				// Modes 1 and 2 share the same label. Other modes clear it, as rows are recycled.
				if (node.getHardMode() == 1) {
					holder.tvType.setText(context
							.getString(R.string.light_sw));
				} else if (node.getHardMode() == 2) {
					holder.tvType.setText(context
							.getString(R.string.light_sw));
				} else if (node.getHardMode() == 4) {
					holder.tvType.setText(context
							.getString(R.string.light_wy));
				} else if (node.getHardMode() == 8) {
					holder.tvType.setText(context
							.getString(R.string.light_rgb));
				} else {
					holder.tvType.setText("");
				}
			} else {
				holder.tvType.setText(context.getResources().getString(
						R.string.light_scene));
				holder.iv.setImageResource(R.drawable.ic_node_scene);
			}

		} else {
			// A light with no node falls back to the scene label and icon.
			holder.tvType.setText(context.getResources().getString(
					R.string.light_scene));
			holder.iv.setImageResource(R.drawable.ic_node_scene);
		}
		holder.tv.setText(light.getName());

		// A new listener is set on every bind so it uses this row's position and light, even when
		// the view is recycled.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ViewHolder holder = (ViewHolder) v.getTag();
				if (!holder.checkBox.isChecked()) {
					if (!selection.contains(position)) {
						// Example: 60 lights already in the collection plus 4 ticks gives 64, so a
						// further tick is refused.
						if (allReadySize + selection.size() >= 64) {
							GToast.show(context,context.getResources().getString(R.string.node_has_max));
						} else {
							holder.checkBox.setChecked(holder.checkBox.isChecked() ? false : true);
							selection.add(position);
						}
					}
					PXUtils.flashNode(context, light.getNo());
				} else {
					holder.checkBox.setChecked(holder.checkBox.isChecked() ? false : true);
					// The Integer cast makes remove drop the value equal to position rather than
					// the element at that index.
					selection.remove((Integer)position);
				}
			
			}
		});
		// Restores the tick from selection, since a recycled view may carry another row's checkbox
		// state.
		if (selection.contains(position)) {
			holder.checkBox.setChecked(true);
		} else {
			holder.checkBox.setChecked(false);
		}

		return convertView;
	}

}
