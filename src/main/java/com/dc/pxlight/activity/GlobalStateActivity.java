/*
 * Shows every light in the shared application list as a grid cell with a state icon, a type label
 * and the light's name, plus a back area that closes the screen. initView sets the title and back
 * button, binds the adapter, then links each light to its node through PXUtils.getNode, and the
 * adapter reads that node when each cell is drawn. The adapter holds no copy, so its size and
 * items always follow LightAppliction.lights.
 */
package com.dc.pxlight.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dc.pxlight.R;
import com.dc.pxlight.bean.Light;
import com.dc.pxlight.util.LightAppliction;
import com.dc.pxlight.util.PXUtils;

public class GlobalStateActivity extends BaseActivity implements View.OnClickListener{
	
	private LinearLayout leftLayout;
	private GridView mGridView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_globalstate);
	}
	
	@Override
	protected void initView() {
		((TextView)findViewById(R.id.tv_title)).setText(getString(R.string.menu_global));
		((TextView)findViewById(R.id.tvLeft)).setBackgroundResource(R.drawable.btn_back);
        
		leftLayout = (LinearLayout) findViewById(R.id.leftLayout);
        leftLayout.setOnClickListener(this);
        
        mGridView = (GridView)findViewById(R.id.gridView1);
        mGridView.setAdapter(new LightAdapter());
        
        initLight();
	}
	
	/**
     * 为每个灯关联对应的 node
     */
    private void initLight() {
        // Each light's node is replaced on every call, so a light gets whatever PXUtils.getNode
        // returns for its number; the adapter draws a null node as a scene.
        for (int i = 0; i < LightAppliction.lights.size(); i++) {
            LightAppliction.lights.get(i).setNode(PXUtils.getNode(LightAppliction.lights.get(i).getNo()));
        }
    }


	@Override
	public void onClick(View v) {
		// The back area closes the screen; no other view is handled.
		if (v == leftLayout) {
			finish();
		}
	}
	
	private class LightAdapter extends BaseAdapter {
		class ViewHolder {
			TextView tv, tvType;
			ImageView iv;
		}

		@Override
		public int getCount() {
			return LightAppliction.lights.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null for every row; the grid only displays and sets no item listener.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A fresh cell is inflated only when the grid has no view to recycle; the holder kept
			// in the tag avoids repeated findViewById calls.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(GlobalStateActivity.this).inflate(R.layout.globalstate_item, null);
				holder.tv = (TextView) convertView.findViewById(R.id.tv);
                holder.iv = (ImageView) convertView.findViewById(R.id.iv);
                holder.tvType = (TextView) convertView.findViewById(R.id.tvType);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Light light = LightAppliction.lights.get(position);
			if (light.getNode() != null) {
			    if (light.getNode().getNodeType() == 2) {
			        // Online with first data byte 0 shows closed, online with (byte) 0xff (-1)
			        // shows open, and anything else shows the offline icon.
			        if (light.getNode().getIsNodeOnline() == 1 && light.getNode().getNodeData()[0] == 0) {
			            holder.iv.setImageResource(R.drawable.ic_light_close);
			        } else if (light.getNode().getIsNodeOnline() == 1 && light.getNode().getNodeData()[0] == (byte) 0xff) {
			            holder.iv.setImageResource(R.drawable.ic_light_open);
			        } else {
			            holder.iv.setImageResource(R.drawable.ic_light_unline);
			        }
			        // Modes 1 and 2 share one label. Other modes clear it, as rows are recycled.
			        if (light.getNode().getHardMode() == 1) {
			            holder.tvType.setText(GlobalStateActivity.this.getString(R.string.light_sw));
			        } else if (light.getNode().getHardMode() == 2) {
			            holder.tvType.setText(GlobalStateActivity.this.getString(R.string.light_sw));
			        } else if (light.getNode().getHardMode() == 4) {
			            holder.tvType.setText(GlobalStateActivity.this.getString(R.string.light_wy));
			        } else if (light.getNode().getHardMode() == 8) {
			            holder.tvType.setText(GlobalStateActivity.this.getString(R.string.light_rgb));
			        } else {
			            holder.tvType.setText("");
			        }
			    } else {
			        // Nodes of any type other than 2, and lights without a node, get the scene
			        // label and icon.
			        holder.tvType.setText(GlobalStateActivity.this.getResources().getString(R.string.light_scene));
			        holder.iv.setImageResource(R.drawable.ic_node_scene);
			    }
			    
			} else {
			    holder.tvType.setText(GlobalStateActivity.this.getResources().getString(R.string.light_scene));
			    holder.iv.setImageResource(R.drawable.ic_node_scene);

			}
			holder.tv.setText(light.getName());
			
			return convertView;
		}

	}

}
