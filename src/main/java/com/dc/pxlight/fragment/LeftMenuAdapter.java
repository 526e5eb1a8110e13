/*
 * Multi-select list over the shared LightAppliction.leftMenuBeans that lets the user tick rows and
 * then delete, recolor or reorder the ticked entries. A row tap toggles that row's index in
 * checkedPositions, and each bind redraws the tick from it. Every move method sorts
 * checkedPositions and rewrites its entries so they still point at the moved beans.
 */
package com.dc.pxlight.fragment;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dc.pxlight.R;
import com.dc.pxlight.bean.LeftMenuBean;
import com.dc.pxlight.util.LightAppliction;

import java.util.ArrayList;
import java.util.Collections;

public class LeftMenuAdapter extends BaseAdapter {

	Context context;
	public LeftMenuAdapter(Context context){
		this.context=context;
	}
	
	/**
	 * Holds indexes into leftMenuBeans and is kept free of duplicates by the row click handler;
	 * because it stores positions, a change to the shared list made outside this adapter leaves it
	 * pointing at other entries.
	 */
	ArrayList<Integer> checkedPositions=new ArrayList<Integer>();
	@Override
	public int getCount() {
		return LightAppliction.leftMenuBeans.size();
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
	public View getView(final int position, View contentView, ViewGroup parent) {
		final ViewHolder holder;
		if(contentView == null){
			holder = new ViewHolder();
			contentView = LayoutInflater.from(context).inflate(R.layout.node_sort_adapter, null);
			holder.tv_name = (TextView)contentView.findViewById(R.id.tv_name);
			holder.checkBox = (ImageButton) contentView.findViewById(R.id.checkBox);
			holder.checkBox.setTag(0);
			contentView.setTag(holder);//绑定ViewHolder对象
		}
		else{
			holder = (ViewHolder)contentView.getTag();//取出ViewHolder对象
		}
		
		// Recycled views keep an old tick, so the icon and tag are reset from checkedPositions on
		// every bind.
		if (checkedPositions.contains(position)) {
			holder.checkBox.setTag(1);
			holder.checkBox.setImageResource(R.drawable.ic_checked);
		}else{
			holder.checkBox.setImageDrawable(null);
			holder.checkBox.setTag(0);
		}
		
		LeftMenuBean bean=LightAppliction.leftMenuBeans.get(position);
		holder.tv_name.setText(bean.getName());
		
		if (bean.getColor()==0) {
			bean.setColor(Color.WHITE);
		}
		holder.tv_name.setTextColor(bean.getColor());
		contentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewHolder holder=(ViewHolder)v.getTag();
				// The tag flips between 0 and 1 and the index is added or removed to match; the
				// Integer cast below makes remove drop that value rather than the element at that
				// index.
				int tag=(Integer)holder.checkBox.getTag();
				if (tag==0) {
					holder.checkBox.setTag(1);
				}else{
					holder.checkBox.setTag(0);
				}
				if ((Integer)holder.checkBox.getTag()==1) {
					if (!checkedPositions.contains(position)) {
						checkedPositions.add(position);
					}
				}else{
					if (checkedPositions.contains(position)) {
						checkedPositions.remove((Integer)position);
					}
				}
				notifyDataSetChanged();
			}
		});
		
		
		return contentView;
	}

	public void removeItem() {
		// 从大到小删除，避免前面的删除使后面的下标错位
		Collections.sort(checkedPositions, Collections.reverseOrder());
		for (int i = 0; i < checkedPositions.size(); i++) {
			// The int cast makes remove work by index; e.g. ticked [1, 3] sorts to [3, 1], and
			// removing index 3 first leaves index 1 unchanged.
			LightAppliction.leftMenuBeans.remove((int)checkedPositions.get(i));
		}
		checkedPositions.clear();
		notifyDataSetChanged();
	}

	/**
	 * Moves the last ticked entry down one and packs the other ticked entries directly above it.
	 * E.g. A B C D E F with B and D ticked: swap(3,4) gives A B C E D F, swap(1,3) gives A E C B D
	 * F, and checkedPositions becomes [3, 4].
	 */
	public void down() {
		if (checkedPositions.size()!=0) {
			Collections.sort(checkedPositions);
			int target=checkedPositions.get(checkedPositions.size()-1);
			// 多选框 从后往前 依次下移
			for (int i = checkedPositions.size()-1; i >= 0; i--) {
				int p = checkedPositions.get(i);
				if (i == checkedPositions.size()-1 && p < LightAppliction.leftMenuBeans.size() - 1) {
					Collections
							.swap(LightAppliction.leftMenuBeans, p, p + 1);
					checkedPositions.set(i, p + 1);
					target = p + 1;
				} else if (i < checkedPositions.size() - 1) {
					target = target - 1;
					Collections.swap(LightAppliction.leftMenuBeans, p, target);
					checkedPositions.set(i, target);
				}
			}
			notifyDataSetChanged();
		}

	}

	/**
	 * Bubbles each ticked entry to the end by adjacent swaps, starting with the last one, so
	 * unticked entries keep their order; e.g. with five entries and [0, 2] ticked, index 2 goes to
	 * 4 and index 0 to 3.
	 */
	public void bottom() {
		if (checkedPositions.size()!=0) {
			Collections.sort(checkedPositions);
			// 多选框 从后往前 依次放到最后
			int index = 0;
			for (int i = checkedPositions.size() - 1; i >= 0; i--) {
				int p = checkedPositions.get(i);
				for (int j = p; j < LightAppliction.leftMenuBeans.size() - 1 - index; j++) {
					Collections.swap(LightAppliction.leftMenuBeans, j, j + 1);
				}
				checkedPositions.set(i, LightAppliction.leftMenuBeans.size() - 1 - index);
				index++;
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * Mirror of bottom: each ticked entry, taken in ascending order, bubbles up to the next free
	 * slot from the top, so [2, 4] ends as [0, 1].
	 */
	public void top() {
		if (checkedPositions.size()!=0) {
			Collections.sort(checkedPositions);
			// 多选框 从小到大排序 从前往后 依次上移
			int index = 0;
			for (int i = 0; i < checkedPositions.size(); i++) {
			int p = checkedPositions.get(i);
			for (int j = p; j > index; j--) {
			Collections.swap(LightAppliction.leftMenuBeans, j, j - 1);
			}
			checkedPositions.set(i, index);
			index++;
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * Moves the first ticked entry up one and packs the rest directly below it; e.g. six entries
	 * with [2, 4] ticked become [1, 2] after swap(2,1) and swap(4,2).
	 */
	public void up() {
		if (checkedPositions.size()!=0) {
			Collections.sort(checkedPositions);
			// 多选框 从小到大排序 从前往后 依次上移
			int target=checkedPositions.get(0);
			for (int i = 0; i < checkedPositions.size(); i++) {
				int p = checkedPositions.get(i);
				if (i == 0 && p > 0) {
					Collections
							.swap(LightAppliction.leftMenuBeans, p, p - 1);
					checkedPositions.set(i, p - 1);
					target = p - 1;
				} else if (i > 0) {
					target = target + 1;
					Collections.swap(LightAppliction.leftMenuBeans, p, target);
					checkedPositions.set(i, target);
				}
			}
			notifyDataSetChanged();
		}
		
	}

	/**
	 * Each ticked index must still be within the shared list, or get throws
	 * IndexOutOfBoundsException.
	 */
	public void changeColor(int color) {
		for (int i = 0; i < checkedPositions.size(); i++) {
			LightAppliction.leftMenuBeans.get(checkedPositions.get(i)).setColor(color);
		}
		notifyDataSetChanged();		
	}

	public void checkAll(boolean isCheck) {
		if (isCheck) {
			checkedPositions.clear();
			for (int i = 0; i < LightAppliction.leftMenuBeans.size(); i++) {				
			checkedPositions.add(i);
			}
		}else{
			checkedPositions.clear();
		}
		notifyDataSetChanged();
	}

	class  ViewHolder{
		TextView tv_name;
		ImageButton checkBox;
	}
}
