/*
 * Holds one left-menu row; Utils.createLeft and parseLeft store only the collection flag, the
 * number and the colour, while Utils.dealWithLeft fills in the name and online state from the
 * loaded lights, collections and nodes.
 */
package com.dc.pxlight.bean;

import java.io.Serializable;

/**
 * A row of the left menu: a light (isCollection 0) or a collection (1), by number.
 */
public class LeftMenuBean implements Serializable {
	private int isCollection;
	private int no;
	private String name;
	private int color;
	private int isOnline;

	public int getIsCollection() {
		return isCollection;
	}

	public void setIsCollection(int isCollection) {
		this.isCollection = isCollection;
	}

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

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public int getIsOnline() {
		return isOnline;
	}

	public void setIsOnline(int isOnline) {
		this.isOnline = isOnline;
	}
}
