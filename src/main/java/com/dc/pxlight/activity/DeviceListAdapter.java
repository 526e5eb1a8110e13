/*
 * Shows one row per scanned Module, with its IP and module ID, and checks the radio button only on
 * the row whose index equals selectedPosition. Rows are inflated once and then reused through a
 * ViewHolder kept in the view's tag. The caller picks a row with setPosition and reads it back
 * with getPosition. The adapter keeps the caller's list, so changes to it show only after the
 * adapter is refreshed.
 */
package com.dc.pxlight.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dc.pxlight.R;
import com.dc.pxlight.bean.Module;

import java.util.List;

/**
 * Lists the modules found by the scan (IP and module ID) with exactly one row selected.
 */
public class DeviceListAdapter extends BaseAdapter {

	private Context context;
	private List<Module> modules;
	/**
	 * Starts at 0, so the first row is checked before the user chooses; an index outside the list
	 * checks no row.
	 */
	private int selectedPosition = 0;

	public DeviceListAdapter(Context context, List<Module> modules) {
		this.context = context;
		this.modules = modules;
	}

	public int getPosition() {
		return selectedPosition;
	}

	/**
	 * Only stores the index; radio buttons already on screen keep their state until the adapter is
	 * refreshed, for example with notifyDataSetChanged.
	 */
	public void setPosition(int position) {
		selectedPosition = position;
	}

	@Override
	public int getCount() {
		return modules.size();
	}

	@Override
	public Object getItem(int position) {
		return modules.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row index doubles as the ID.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.dialog_device_list_item_1, null);
			holder = new ViewHolder();
			holder.tvIp = (TextView) convertView.findViewById(R.id.textView1);
			holder.tvId = (TextView) convertView.findViewById(R.id.textView2);
			holder.rb = (RadioButton) convertView.findViewById(R.id.checkBox);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Module module = modules.get(position);
		holder.tvIp.setText(module.getIp());
		holder.tvId.setText(module.getModuleID());
		holder.rb.setChecked(position == selectedPosition);
		return convertView;
	}

	class ViewHolder {
		TextView tvIp;
		TextView tvId;
		RadioButton rb;
	}
}
