/*
 * Serializable record of fault state: two int flags, a system error number, and a node number
 * paired with that node's error number, all set and read through plain accessors.
 */
package com.dc.pxlight.bean;

import java.io.Serializable;

public class FaultBean implements Serializable {

	/**
	 * The flags are plain ints with no range check here, so any value a caller stores is kept as
	 * is.
	 */
	private int isSysError;
	private int isNodeError;
	private int sysErrorNo;
	private int nodeNo;
	private int nodeErrorNo;

	public int getIsSysError() {
		return isSysError;
	}

	public void setIsSysError(int isSysError) {
		this.isSysError = isSysError;
	}

	public int getIsNodeError() {
		return isNodeError;
	}

	public void setIsNodeError(int isNodeError) {
		this.isNodeError = isNodeError;
	}

	public int getSysErrorNo() {
		return sysErrorNo;
	}

	public void setSysErrorNo(int sysErrorNo) {
		this.sysErrorNo = sysErrorNo;
	}

	public int getNodeNo() {
		return nodeNo;
	}

	public void setNodeNo(int nodeNo) {
		this.nodeNo = nodeNo;
	}

	public int getNodeErrorNo() {
		return nodeErrorNo;
	}

	public void setNodeErrorNo(int nodeErrorNo) {
		this.nodeErrorNo = nodeErrorNo;
	}

}
