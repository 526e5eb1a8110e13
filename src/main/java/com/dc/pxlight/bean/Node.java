/*
 * Serializable, cloneable state of one node: its number, type, mode, change and online flags,
 * error number and a six-byte data buffer, all set and read through plain accessors.
 */
package com.dc.pxlight.bean;

import java.io.Serializable;

public class Node implements Serializable, Cloneable {

	private int nodeNo;// ------------------ 节点号
	private int nodeType;// ------------------ 节点类型
	private int hardMode;// ------------------ 模式
	private int isNodeStuChg;// ------------------ 节点状态改变 0：没有改变 1：改变
	private int isNodeOnline;// ------------------ 节点是否在线 0：不在线 1：在线
	private int errNo;// ------------------------   故障类型 0：没有故障
	/**
	 * Each Node starts with a fresh six-byte array. getNodeData returns this same array, so writes
	 * into it change the Node, and setNodeData swaps in whatever array it is given, of any length.
	 */
	private byte[] nodeData = new byte[6];// ------  节点数据 rgb wRGB 或者 wRGBTT

	public Node() {
	}

	public int getNodeNo() {
		return nodeNo;
	}

	public void setNodeNo(int nodeNo) {
		this.nodeNo = nodeNo;
	}

	public int getNodeType() {
		return nodeType;
	}

	public void setNodeType(int nodeType) {
		this.nodeType = nodeType;
	}

	public int getHardMode() {
		return hardMode;
	}

	public void setHardMode(int hardMode) {
		this.hardMode = hardMode;
	}

	public int getIsNodeStuChg() {
		return isNodeStuChg;
	}

	public void setIsNodeStuChg(int isNodeStuChg) {
		this.isNodeStuChg = isNodeStuChg;
	}

	public int getIsNodeOnline() {
		return isNodeOnline;
	}

	public void setIsNodeOnline(int isNodeOnline) {
		this.isNodeOnline = isNodeOnline;
	}

	public int getErrNo() {
		return errNo;
	}

	public void setErrNo(int errNo) {
		this.errNo = errNo;
	}

	public byte[] getNodeData() {
		return nodeData;
	}

	public void setNodeData(byte[] nodeData) {
		this.nodeData = nodeData;
	}

	/**
	 * Object.clone copies fields shallowly, so the clone shares the nodeData array with this Node;
	 * copy the array if the two must change independently.
	 */
	protected Object clone() throws CloneNotSupportedException {
		Object obj = null;
		try {
			obj = super.clone();
		} catch (CloneNotSupportedException e) {
			System.out.println(e.toString());
		}
		return obj;
	}
}
