/*
 * Lets the user pick nodes and collections from a grid and appends them to one scene in the shared
 * scene list, chosen by the intent's "position" extra. onCreate takes a copy of the shared node
 * list, and getNode searches that copy to find each node's current data. On confirm, each selected
 * grid entry becomes a NodeDto or a CollectionDto carrying a copy of the node data, and the
 * scene's arrays and counters grow by one per entry. It then sets a static change flag on
 * SceneActivity and closes; the back button closes without changing anything.
 */
package com.dc.pxlight.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dc.pxlight.R;
import com.dc.pxlight.bean.CollectionDto;
import com.dc.pxlight.bean.LeftMenuBean;
import com.dc.pxlight.bean.Node;
import com.dc.pxlight.bean.NodeCollection;
import com.dc.pxlight.bean.NodeDto;
import com.dc.pxlight.util.LightAppliction;

import java.util.ArrayList;

public class AddSceneNodeActivity extends BaseActivity implements
		View.OnClickListener {

	private GridView gridView;

	private LinearLayout rightLayout, leftLayout;
	private TextView rightTextView, leftTextView;

	/**
	 * Index into LightAppliction.scenes of the scene being edited; it is 0 when the extra is
	 * missing.
	 */
	int position = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selectcollectionnode);
		
		// clone copies the list but not the Node objects, so membership changes to the shared list
		// do not affect lookups here, while the Node objects themselves stay shared.
		nodesTemp = (ArrayList<Node>) LightAppliction.nodes.clone();
	}

	private ArrayList<Node> nodesTemp;

	NodeAdatper adapter;

	@Override
	protected void initView() {
		position = getIntent().getIntExtra("position", 0);

		TextView title = (TextView) findViewById(R.id.tv_title);
		title.setText(getString(R.string.add_node));

		rightLayout = (LinearLayout) findViewById(R.id.rightLayout);
		rightTextView = (TextView) findViewById(R.id.rightTextView);
		leftLayout = (LinearLayout) findViewById(R.id.leftLayout);
		leftTextView = (TextView) findViewById(R.id.tvLeft);
		rightTextView.setBackgroundResource(R.drawable.ic_ok);
		leftTextView.setBackgroundResource(R.drawable.btn_back);

		gridView = (GridView) findViewById(R.id.gridView1);
		
		
		// The adapter also receives the scene index; its leftMenuBeans and getSelection are read
		// back when the user confirms.
		adapter = new NodeAdatper(this,position);
		
		gridView.setAdapter(adapter);

		leftLayout.setOnClickListener(this);
		rightLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == leftLayout) {
			finish();
		} else if (v == rightLayout) {
			// append every selected node or collection to the scene
			ArrayList<Integer> selections = adapter.getSelection();
			for (int i = 0; i < selections.size(); i++) {
				// Selections hold indexes into the adapter's leftMenuBeans, and getIsCollection is
				// 0 for a single node and anything else for a collection.
				LeftMenuBean bean = adapter.leftMenuBeans.get(selections.get(i));
				if(bean.getIsCollection() == 0){

					LightAppliction.scenes.get(position).setNodeCount(LightAppliction.scenes.get(position).getNodeCount() + 1);
					NodeDto[] nodeDtos = LightAppliction.scenes.get(position).getNodeDtos();
					if( nodeDtos != null){
						// Arrays have a fixed size, so a copy one slot longer is built: with two
						// existing entries, they go to slots 0 and 1 and the new node goes to slot
						// 2.
						NodeDto[] newNodeDtos = new NodeDto[nodeDtos.length+1];
						for (int j = 0; j < nodeDtos.length; j++) {
							newNodeDtos[j] = nodeDtos[j];
						}
						newNodeDtos[newNodeDtos.length - 1] = new NodeDto();
						Node node = getNode(bean.getNo());
						// A node without data gets six zero bytes; otherwise its data is cloned,
						// so later edits in the scene do not change the shared node.
						byte[] nodeData = node.getNodeData() == null ? new byte[6] : node.getNodeData().clone();
						newNodeDtos[newNodeDtos.length - 1].setData(nodeData);
						newNodeDtos[newNodeDtos.length - 1].setNodeNo(bean.getNo());
						newNodeDtos[newNodeDtos.length - 1].setName(bean.getName());
						LightAppliction.scenes.get(position).setNodeDtos(newNodeDtos);
						
					}else{
						// The scene has no node array yet, so a one-element array is created.
						NodeDto dto = new NodeDto();
						dto.setNodeNo(bean.getNo());
						dto.setName(bean.getName());
						Node node = getNode(bean.getNo());
						byte[] nodeData = node.getNodeData() == null ? new byte[6] : node.getNodeData().clone();
						dto.setData(nodeData);
						NodeDto[] newNodeDtos = new NodeDto[]{
								dto
						};
						LightAppliction.scenes.get(position).setNodeDtos(newNodeDtos);
					}
				
				}else{

					LightAppliction.scenes.get(position).setCollectionCount(LightAppliction.scenes.get(position).getCollectionCount() + 1);
					CollectionDto[] collectionDtos = LightAppliction.scenes.get(position).getCollectionDtos();
					if( collectionDtos != null){
						CollectionDto[] newCollectionDtos = new CollectionDto[collectionDtos.length+1];
						for (int j = 0; j < collectionDtos.length; j++) {
							newCollectionDtos[j] = collectionDtos[j];
						}
						newCollectionDtos[newCollectionDtos.length - 1] = new CollectionDto();
						newCollectionDtos[newCollectionDtos.length - 1].setCollectionNo(bean.getNo());
						newCollectionDtos[newCollectionDtos.length - 1].setCollectionName(bean.getName());
						newCollectionDtos[newCollectionDtos.length - 1].setNodeDtos(getCollectionNodeDtos(bean.getNo()));
						// The collection's node count follows the length of its built NodeDto
						// array, or is 0 when no matching collection with node numbers was found.
						newCollectionDtos[newCollectionDtos.length - 1].setNodeCount(newCollectionDtos[newCollectionDtos.length - 1].getNodeDtos() == null? 0 : newCollectionDtos[newCollectionDtos.length - 1].getNodeDtos().length);
						LightAppliction.scenes.get(position).setCollectionDtos(newCollectionDtos);
					}else{
						CollectionDto dto = new CollectionDto();
						dto.setCollectionNo(bean.getNo());
						dto.setCollectionName(bean.getName());
						dto.setNodeDtos(getCollectionNodeDtos(bean.getNo()));
						dto.setNodeCount(dto.getNodeDtos() == null? 0 : dto.getNodeDtos().length);
						collectionDtos = new CollectionDto[]{
								dto
						};
						// The count was already raised above; here it is set to 1 to match the new
						// one-element array.
						LightAppliction.scenes.get(position).setCollectionCount(1);
						LightAppliction.scenes.get(position).setCollectionDtos(collectionDtos);
					}
				}
			}
			// This static flag on SceneActivity records that the shared scene data changed before
			// this screen closes.
			SceneActivity.isDataHasUpdate = true;
			finish();
		}

	}
	
	
	/**
	 * Builds NodeDtos for the first collection whose number matches no and whose node numbers are
	 * not null. Each byte is read as unsigned (0xff gives 255) and paired with a copy of that
	 * node's data, or with six zero bytes if the node is missing or has no data. Returns null when
	 * no such collection exists.
	 */
	private NodeDto[] getCollectionNodeDtos(int no){
		NodeDto[] dtos = null;
		for (int i = 0; i < LightAppliction.collections.size(); i++) {
			NodeCollection collection = LightAppliction.collections.get(i);
			if(collection.getCollectionNo() == no){
				byte[] nodeNo = collection.getNodeNo();
				if(nodeNo != null){
					dtos = new NodeDto[nodeNo.length];
					for (int j = 0; j < nodeNo.length; j++) {
						dtos[j] = new NodeDto();
						dtos[j].setNodeNo(nodeNo[j] & 0xff);
						Node node = getNode(dtos[j].getNodeNo());
						if(node == null){
							dtos[j].setData(new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00});
						}else{
							byte[] nodeData = node.getNodeData() == null ? new byte[6] : node.getNodeData().clone();
							dtos[j].setData(nodeData);
						}
					}
					break;
				}
			}
		}
		
		return dtos;
	}
	
	/**
	 * Linear search of the node copy by node number; returns null when nothing matches, and
	 * callers other than getCollectionNodeDtos do not check for that.
	 */
	private Node getNode(int no){
		Node node = null;
		for (int i = 0; i < nodesTemp.size(); i++) {
			if(nodesTemp.get(i).getNodeNo() == no){
				node = nodesTemp.get(i);
				break;
			}
		}
		return node;
	}

}
