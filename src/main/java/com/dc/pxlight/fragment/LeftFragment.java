/*
 * List menu over the shared LightAppliction.leftMenuBeans list: each row shows an entry's name,
 * grey for offline nodes, and the selected row is highlighted. Tapping a row or resuming the
 * fragment runs onSlect. onSlect updates isOnline from the node's state and passes the entry's
 * number and collection flag to the registered OnMenuSelectListener. The adapter reads the shared
 * list live, so changes made elsewhere appear once notifyDataSetChanged runs.
 */
package com.dc.pxlight.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dc.pxlight.R;
import com.dc.pxlight.bean.LeftMenuBean;
import com.dc.pxlight.bean.Node;
import com.dc.pxlight.util.LightAppliction;
import com.dc.pxlight.util.PXUtils;

public class LeftFragment extends ListFragment {

	public LeftAdatper adatper;
	public interface OnMenuSelectListener {
		/**
		 * 条目被选择监听 isCollection 0是节点 1是组
		 */
		public void onItemSlect(int no,int isCollection);

	}
	/**
	 * Index into leftMenuBeans, not an entry number; it starts at 0, so the first entry is
	 * selected on the first resume.
	 */
	public int selectPosition = 0;
	/**
	 * Set by onSlect: true for collections and online nodes, false for offline nodes and nodes
	 * that cannot be found.
	 */
	public boolean isOnline=true;
	private OnMenuSelectListener onMenuSelectListener;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.list, null);

	}

	public void setOnMenuSelectListener(
			OnMenuSelectListener onMenuSelectListener) {
		this.onMenuSelectListener = onMenuSelectListener;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getListView().setDivider(getResources().getDrawable(R.color.line_color));
		getListView().setDividerHeight(1);
		getListView().setSelector(R.color.transparent);
		getListView().setCacheColorHint(R.color.transparent);
		getListView().setFadingEdgeLength(0);

		adatper = new LeftAdatper(getActivity());
		this.setListAdapter(adatper);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position is stored before notifyDataSetChanged so that getView highlights
				// the new row.
				selectPosition = position;
				onSlect(position);
				adatper.notifyDataSetChanged();

			}
		});

	}
	
	private void onSlect(int position){
		// Does nothing when no listener is set or the position is past the end of the list, e.g.
		// selectPosition 3 on a three-entry list after removals; isOnline then keeps its previous
		// value.
		if (onMenuSelectListener != null &&  LightAppliction.leftMenuBeans.size()>position) {
		
			if (LightAppliction.leftMenuBeans.get(position).getIsCollection()==0) {
				Node node=PXUtils.getNode(LightAppliction.leftMenuBeans.get(position).getNo());
				// A node that PXUtils.getNode cannot find, or whose online flag is anything but 1,
				// counts as offline.
				if (node!=null&&node.getIsNodeOnline()==0) {
					isOnline=false;
				}else if(node!=null&&node.getIsNodeOnline()==1){
					isOnline=true;
				}else{
					isOnline=false;
				}
			}else{
				isOnline=true;
			}
			onMenuSelectListener.onItemSlect(LightAppliction.leftMenuBeans.get(position).getNo(),LightAppliction.leftMenuBeans.get(position).getIsCollection());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-running the selection on resume sends the current entry to the listener again each
		// time the fragment comes back.
		onSlect(selectPosition);
		if (adatper!=null) {
			adatper.notifyDataSetChanged();
		}
		
		
	}

	public class LeftAdatper extends BaseAdapter {
		Context context;

		public LeftAdatper(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return LightAppliction.leftMenuBeans.size();
		}

		@Override
		public Object getItem(int position) {
			// Rows are not exposed through getItem or getItemId; callers index leftMenuBeans
			// directly.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.row, null);
				holder.tv = (TextView) convertView.findViewById(R.id.row_title);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			LeftMenuBean bean=LightAppliction.leftMenuBeans.get(position);
			holder.tv.setText(bean.getName());
			// Nodes with online flag 0 draw grey. Every other entry draws in its stored color, and
			// a stored color of 0 is replaced by white and saved back into the bean.
			if (bean.getIsCollection()==0&&bean.getIsOnline()==0) {
				holder.tv.setTextColor(Color.GRAY);
			}else if (bean.getIsCollection()==0&&bean.getIsOnline()==1) {
				if (bean.getColor()==0) {
					bean.setColor(Color.WHITE);
				}
				holder.tv.setTextColor(bean.getColor());
			}else{
				if (bean.getColor()==0) {
					bean.setColor(Color.WHITE);
				}
				holder.tv.setTextColor(bean.getColor());
			}
			if (position == selectPosition) {
				convertView.setBackgroundColor(getResources().getColor(
						R.color.list_select_color));
			} else {
				convertView.setBackgroundColor(getResources().getColor(
						R.color.transparent));
			}
			
			return convertView;
		}

		class ViewHolder {
			TextView tv;
		}
	};

}
