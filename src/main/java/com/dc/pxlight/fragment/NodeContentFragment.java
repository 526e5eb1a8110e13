/*
 * Sends a picked color to one lighting node, or to every node of a collection. change(no,
 * isCollection) looks the number up in the shared lists LightAppliction.nodes and collections,
 * then either stores the single node or fills nodes, showing the sensor panel only when the
 * collection holds a sensor. The color view added in initView calls colorChanged, which writes the
 * color into each node's data and sends a node record with Utils.send. onCreateView must run
 * before change, since change touches sensor_layout; onActivityCreated then selects the first menu
 * entry.
 */
package com.dc.pxlight.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dc.pxlight.R;
import com.dc.pxlight.bean.Node;
import com.dc.pxlight.bean.NodeCollection;
import com.dc.pxlight.ui.ColorChooserType;
import com.dc.pxlight.ui.OnColorChangedListener;
import com.dc.pxlight.ui.UniversalColorView;
import com.dc.pxlight.util.LightAppliction;
import com.dc.pxlight.util.Utils;

import java.util.ArrayList;

public class NodeContentFragment extends Fragment implements
        OnColorChangedListener {
	private LinearLayout colorLayout;
	private LinearLayout sensor_layout;

	/**
	 * Target when isCollection is 0; if no node has the number, it keeps the previous node.
	 */
	Node node;
	/**
	 * 0 selects a single node by number; any other value selects a collection.
	 */
	int isCollection = 0;
	int no;

	@Override
	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.content_fragment, null);
		colorLayout = (LinearLayout) view.findViewById(R.id.colorLayout);
		sensor_layout = (LinearLayout) view.findViewById(R.id.sensorLayout);
		return view;
	}

	public void change(int no, int isCollection) {
		this.isCollection = isCollection;
		this.no = no;

		if (isCollection == 0) {
			sensor_layout.setVisibility(View.GONE);
			for (int i = 0; i < LightAppliction.nodes.size(); i++) {
				Node node = LightAppliction.nodes.get(i);
				if (node.getNodeNo() == no) {
					this.node = node;
					break;
				}
			}
		} else {
			boolean isSensor = false;
			NodeCollection collection = null;
			// Cleared first so nodes from a previously selected collection are not sent to.
			nodes.clear();
			for (int i = 0; i < LightAppliction.collections.size(); i++) {
				NodeCollection col = LightAppliction.collections.get(i);
				if (no == col.getCollectionNo()) {
					collection = col;
					break;
				}
			}
			if (collection != null && collection.getNodeNo() != null)
				for (int i = 0; i < collection.getNodeNo().length; i++) {
					// Masks to 0-255, so a stored byte (byte)0xC8, which Java reads as -56,
					// matches node number 200.
					int nodeNo = collection.getNodeNo()[i] & 0xff;
					for (int j = 0; j < LightAppliction.nodes.size(); j++) {
						if (nodeNo == LightAppliction.nodes.get(j).getNodeNo()) {
							nodes.add(LightAppliction.nodes.get(j));
							// node type 8 is a sensor node
							if (LightAppliction.nodes.get(j).getNodeType() == 8) {
								isSensor = true;
							}
							// Stops at the first node with that number, so each collection entry
							// adds at most one node.
							break;
						}
					}

				}
			if (isSensor) {
				sensor_layout.setVisibility(View.VISIBLE);
			} else {
				sensor_layout.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		initView();

		// With an empty menu nothing is selected: node stays null and nodes stays empty, so
		// colorChanged sends nothing.
		if (LightAppliction.leftMenuBeans.size() > 0)
			change(LightAppliction.leftMenuBeans.get(0).getNo(),
					LightAppliction.leftMenuBeans.get(0).getIsCollection());
	}

	private void initView() {
		UniversalColorView universalColorView = new UniversalColorView(
				getActivity(), this, Color.WHITE);
		colorLayout.addView(universalColorView);
	}

	@Override
	public void colorChanged(Object source, ColorChooserType type,
			final int color) {
		if (node != null && isCollection == 0) {
			changeColor(node, color);
		} else if (nodes.size() != 0) {
			// the worker keeps its own copy: picking another menu entry refills nodes
			final ArrayList<Node> nodes = new ArrayList<Node>(this.nodes);
			// Sends run one node at a time on a background thread, with
			// LightAppliction.delayMillis between them, so the sleeps never block the UI thread.
			new Thread(new Runnable() {

				@Override
				public void run() {
					for (int i = 0; i < nodes.size(); i++) {
						changeColor(nodes.get(i), color);
						try {
							Thread.sleep(LightAppliction.delayMillis);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}).start();
		}

	}

	/**
	 * Only type-2 nodes get new data, chosen by hard mode: mode 8 takes red, green and blue, mode
	 * 4 takes alpha, and modes 1 and 2 write fixed values. Nodes of any other type or mode are
	 * resent with their current data.
	 */
	private void changeColor(Node node, int color) {
		switch (node.getNodeType()) {

		case 2:
			final byte[] nodeData = node.getNodeData();
			switch (node.getHardMode()) {

			case 1:

				float[] hsv = new float[3];
				Color.colorToHSV(color, hsv);
				nodeData[2] = -1; // 红灯
				nodeData[3] = -1; // 绿灯
				nodeData[4] = -1; // 蓝灯
				break;
			case 2:
				nodeData[2] = (byte) 0xf0; // 红灯
				break;
			case 4:
				// Example: color 0x80FFFFFF gives alpha 0x80 in byte 2.
				nodeData[2] = (byte) (Color.alpha(color) & 0xff);
				break;
			case 8:
				// Example: color 0xFF3366CC puts 0x33, 0x66 and 0xCC into bytes 2, 3 and 4.
				nodeData[2] = (byte) (Color.red(color) & 0xff);
				nodeData[3] = (byte) (Color.green(color) & 0xff);
				nodeData[4] = (byte) (Color.blue(color) & 0xff);
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		// Record layout: number, type, hard mode, status-change flag, online flag and error number
		// in bytes 0-5, then the node data from offset 6.
		byte[] data = new byte[Utils.NODE_LENGTH];
		data[0] = (byte) (node.getNodeNo() & 0xff);
		data[1] = (byte) (node.getNodeType() & 0xff);
		data[2] = (byte) (node.getHardMode() & 0xff);
		data[3] = (byte) (node.getIsNodeStuChg() & 0xff);
		data[4] = (byte) (node.getIsNodeOnline() & 0xff);
		data[5] = (byte) (node.getErrNo() & 0xff);
		// The whole node data is copied, so it must fit in NODE_LENGTH minus 6 bytes or arraycopy
		// throws.
		System.arraycopy(node.getNodeData(), 0, data, 6,
				node.getNodeData().length);
		Utils.send(
				Utils.writeNode(node.getNodeNo(), 0, 0, 0, data, null,
						null, null), getActivity());
	}

	public Node getNode() {
		return node;
	}

	public int getIsCollection() {
		return isCollection;
	}

	/**
	 * Returns the live list, which change clears and refills.
	 */
	public ArrayList<Node> getNodes() {
		return nodes;
	}

	public int getNo() {
		return no;
	}

	ArrayList<Node> nodes = new ArrayList<Node>();

}
