/*
 * Holds one node entry of a scene; Utils writes each one as the node number plus six data bytes,
 * padding shorter data with zeros and dropping anything past six.
 */
package com.dc.pxlight.bean;

import java.io.Serializable;

/**
 * A node's stored state in a scene: its number, its name and its data bytes.
 */
public class NodeDto implements Serializable {
	private int nodeNo;
	private String name;
	private byte[] data;

	public int getNodeNo() {
		return nodeNo;
	}

	public void setNodeNo(int nodeNo) {
		this.nodeNo = nodeNo;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
