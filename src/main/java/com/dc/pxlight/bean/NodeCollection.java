/*
 * Serializable record of a node collection: its number, name, node count, the node types it holds,
 * an SMA_Model code and a byte array of node or collection numbers, all through plain accessors.
 */
package com.dc.pxlight.bean;

import java.io.Serializable;

public class NodeCollection implements Serializable {

	private int collectionNo;
	/**
	 * Kept apart from nodeNo and never derived from it, so it can differ from the array length
	 * unless callers keep the two equal.
	 */
	private int nodeCount;
	private int NodeTypeInclu; // SMA内所含节点类型
	// 标识是否有SMA 0：没有
	// 1：有，SMA灭灯
	// 2：有，SMA开灯，
	// 3：有，SMA暂停
	// 4：有，SMA开灯+暂停
	// 5：有，SMA灭灯+暂停
	private int SMA_Model;

	private String collectionName; // --------------- 组的名称
	/**
	 * Each entry is a Java byte, which is signed, so a number above 127 reads back negative unless
	 * masked with 0xFF.
	 */
	private byte[] nodeNo; // ---------------------- 节点或者组号

	public int getNodeCount() {
		return nodeCount;
	}

	public void setNodeCount(int nodeCount) {
		this.nodeCount = nodeCount;
	}

	public int getNodeTypeInclu() {
		return NodeTypeInclu;
	}

	public void setNodeTypeInclu(int nodeTypeInclu) {
		NodeTypeInclu = nodeTypeInclu;
	}

	public int getSMA_Model() {
		return SMA_Model;
	}

	public void setSMA_Model(int sMA_Model) {
		SMA_Model = sMA_Model;
	}

	public String getCollectionName() {
		return collectionName;
	}

	public void setCollectionName(String collectionName) {
		this.collectionName = collectionName;
	}

	public byte[] getNodeNo() {
		return nodeNo;
	}

	public void setNodeNo(byte[] nodeNo) {
		this.nodeNo = nodeNo;
	}

	public int getCollectionNo() {
		return collectionNo;
	}

	public void setCollectionNo(int collectionNo) {
		this.collectionNo = collectionNo;
	}

}
