/*
 * Builds, for one scene, a selectable list of the menu entries not yet in that scene. The
 * constructor filters the shared menu list once, checking it against the scene at scenePosition.
 * getView binds each row and shows an icon and a type label chosen from the node or collection
 * data. Tapping a row toggles its checkbox and records the row's position in selection, which the
 * owning screen reads through getSelection. Plain nodes are also flashed when they are picked.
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
import com.dc.pxlight.bean.CollectionDto;
import com.dc.pxlight.bean.LeftMenuBean;
import com.dc.pxlight.bean.Node;
import com.dc.pxlight.bean.NodeDto;
import com.dc.pxlight.bean.Scene;
import com.dc.pxlight.util.LightAppliction;
import com.dc.pxlight.util.PXUtils;

import java.util.ArrayList;

/**
 * Lists menu entries that can still be added to the scene at scenePosition in
 * LightAppliction.scenes, with a checkbox per row for multi-select.
 */
public class NodeAdatper extends BaseAdapter {
	Context context;
	int scenePosition;
	/**
	 * Holds row positions in this adapter's filtered list, not indexes into
	 * LightAppliction.leftMenuBeans. Row clicks add and remove them, and getView reads them to
	 * restore the checkboxes.
	 */
	public ArrayList<Integer> selection;
	/**
	 * The filtered entries are filled once by init in the constructor, so later changes to the
	 * scene or the menu do not show until a new adapter is built.
	 */
	ArrayList<LeftMenuBean> leftMenuBeans = new ArrayList<LeftMenuBean>();

	public NodeAdatper(Context context, int scenePosition) {
		super();
		this.context = context;
		this.scenePosition = scenePosition;
		selection = new ArrayList<Integer>();
		// init runs last because it reads scenePosition, which must already be assigned.
		init();
	}

	// Collects the menu entries that are not yet part of the scene
	private void init() {
		// A plain node is dropped when its number matches a NodeDto of the scene, and a collection
		// when it matches a CollectionDto. A null array means the scene has none of that kind, so
		// every entry of that kind is kept. Order follows LightAppliction.leftMenuBeans, and
		// scenePosition must be a valid index into LightAppliction.scenes.
		Scene scene = LightAppliction.scenes.get(scenePosition);
		for (int i = 0; i < LightAppliction.leftMenuBeans.size(); i++) {
			boolean inScene = false;
			LeftMenuBean bean = LightAppliction.leftMenuBeans.get(i);
			if (bean.getIsCollection() == 0) {
				NodeDto[] nodeDtos = scene.getNodeDtos();
				if (nodeDtos == null) {
					leftMenuBeans.add(bean);
					continue;
				}
				for (int k = 0; k < nodeDtos.length; k++) {
					if (nodeDtos[k].getNodeNo() == bean.getNo()) {
						inScene = true;
						break;
					}
				}
				if (inScene) {
					continue;
				}
			} else {
				CollectionDto[] collectionDtos = scene.getCollectionDtos();
				if (collectionDtos == null) {
					leftMenuBeans.add(bean);
					continue;
				}
				for (int k = 0; k < collectionDtos.length; k++) {
					if (collectionDtos[k].getCollectionNo() == bean.getNo()) {
						inScene = true;
						break;
					}
				}
				if (inScene) {
					continue;
				}
			}
			leftMenuBeans.add(bean);
		}
	}

	@Override
	public int getCount() {
		return leftMenuBeans.size();
	}

	@Override
	public Object getItem(int index) {
		return null;
	}

	@Override
	public long getItemId(int index) {
		return 0;
	}

	public ArrayList<Integer> getSelection() {
		return selection;
	}

	@Override
	public View getView(final int position, View v, ViewGroup parent) {
		// The holder stored in the view's tag saves repeated findViewById calls when a row is
		// recycled.
		ViewHolder holder;
		if (v == null) {
			holder = new ViewHolder();
			v = LayoutInflater.from(context).inflate(R.layout.node_list_item,
					null);
			holder.iv = (ImageView) v.findViewById(R.id.iv);
			holder.tv = (TextView) v.findViewById(R.id.tv);
			holder.tvType = (TextView) v.findViewById(R.id.tvType);
			holder.checkBox = (CheckBox) v.findViewById(R.id.checkBox1);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		// Visibility is reset on every bind because a recycled row may arrive in any earlier
		// state.
		holder.tvType.setVisibility(View.VISIBLE);
		final LeftMenuBean bean = leftMenuBeans.get(position);
		if (bean.getIsCollection() == 0) {
			// 只有节点情况下
			Node node = PXUtils.getNode(bean.getNo());
			// A node that is not found, or whose type is not 2, is shown with the scene label and
			// icon. Only type 2 gets the light icon and the mode label.
			if (node != null) {
				if (node.getNodeType() == 2) {
					// The icon comes from the online flag and the first node data value. Online
					// with 0 gives the closed icon, online with -1 the open icon, and any other
					// combination, including offline, gives the offline icon.
					int nodeOnline = node.getIsNodeOnline();
					if (nodeOnline == 1 && node.getNodeData()[0] == 0) {
						holder.iv.setImageResource(R.drawable.ic_light_close);
					} else if (nodeOnline == 1 && node.getNodeData()[0] == -1) {
						holder.iv.setImageResource(R.drawable.ic_light_open);
					} else {
						holder.iv.setImageResource(R.drawable.ic_light_unline);
					}
					// Modes 1 and 2 share one label. Any other mode clears the type text.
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
				holder.tvType.setText(context.getResources().getString(
						R.string.light_scene));
				holder.iv.setImageResource(R.drawable.ic_node_scene);
			}
		} else {
			holder.tvType.setText(context.getString(R.string.collection_label));
			holder.iv.setImageResource(R.drawable.ic_coll);
		}
		holder.tv.setText(bean.getName());

		// The listener is attached again on each bind so that the captured position and bean
		// belong to the row now shown, not to the row the view last held.
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewHolder holder = (ViewHolder) v.getTag();
				if (!holder.checkBox.isChecked()) {
					// This guard keeps a position from being added twice to selection.
					if (!selection.contains(position)) {
						holder.checkBox.setChecked(true);
						selection.add(position);
					}
					// Only plain nodes are flashed, and only when they are selected, not when they
					// are cleared.
					if (bean.getIsCollection() == 0) {
						PXUtils.flashNode(context, bean.getNo());
					}
				} else {
					holder.checkBox.setChecked(false);
					// The cast selects remove(Object), which deletes the value. remove(int) would
					// treat position as an index: with selection [5] and position 5 it would
					// throw.
					selection.remove((Integer) position);
				}
			}
		});
		// Setting the check state on every bind clears any state a recycled view carried over from
		// another row.
		if (selection.contains(position)) {
			holder.checkBox.setChecked(true);
		} else {
			holder.checkBox.setChecked(false);
		}
		return v;
	}

	class ViewHolder {
		ImageView iv;
		TextView tv;
		CheckBox checkBox;
		TextView tvType;
	}

}
