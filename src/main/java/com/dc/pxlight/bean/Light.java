/*
 * Holds one light; Utils stores only its number and a 12-byte name in the light set, so the node
 * is never saved with it.
 */
package com.dc.pxlight.bean;

import java.io.Serializable;

/**
 * A light: its node number, its name and, where the screen needs it, its node.
 */
public class Light implements Serializable {
	private int no;
	private String name;
	private Node node;

	public int getNo() {
		return no;
	}

	public void setNo(int no) {
		this.no = no;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Node getNode() {
		return node;
	}

	public void setNode(Node node) {
		this.node = node;
	}
}
