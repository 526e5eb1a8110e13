/*
 * Serializable record of system parameters: a network flag, panid, node count, first-start flag,
 * start-up count, connected client count and three version strings, all through plain accessors
 * with no checks.
 */
package com.dc.pxlight.bean;

import java.io.Serializable;

/**
 * 系统参数
 */
public class SysInfo implements Serializable {

	/**
	 * An int flag rather than a boolean, so any int a caller stores is kept; it is zero until set.
	 */
	private int isNetSuccess; // 是否连接网络
	private int panid;
	private int nodeCount;
	private int isFistStartUp;
	private int startUpCount;
	private int clientCount; // 连接这个WiFi的客户端个数
	/**
	 * The three version strings start null, so code that shows or compares them needs a null check
	 * until a setter has run.
	 */
	private String versionNO; // 版本号
	private String appVersionNO;//APP版本号
	private String wifiVersionNO;

	public int getIsNetSuccess() {
		return isNetSuccess;
	}

	public void setIsNetSuccess(int isNetSuccess) {
		this.isNetSuccess = isNetSuccess;
	}

	public int getPanid() {
		return panid;
	}

	public void setPanid(int panid) {
		this.panid = panid;
	}

	public int getNodeCount() {
		return nodeCount;
	}

	public void setNodeCount(int nodeCount) {
		this.nodeCount = nodeCount;
	}

	public int getIsFistStartUp() {
		return isFistStartUp;
	}

	public void setIsFistStartUp(int isFistStartUp) {
		this.isFistStartUp = isFistStartUp;
	}

	public int getStartUpCount() {
		return startUpCount;
	}

	public void setStartUpCount(int startUpCount) {
		this.startUpCount = startUpCount;
	}

	public int getClientCount() {
		return clientCount;
	}

	public void setClientCount(int clientCount) {
		this.clientCount = clientCount;
	}

	public String getVersionNO() {
		return versionNO;
	}

	public void setVersionNO(String versionNO) {
		this.versionNO = versionNO;
	}

	public String getAppVersionNO() {
		return appVersionNO;
	}

	public void setAppVersionNO(String appVersionNO) {
		this.appVersionNO = appVersionNO;
	}

	public String getWifiVersionNO() {
		return wifiVersionNO;
	}

	public void setWifiVersionNO(String wifiVersionNO) {
		this.wifiVersionNO = wifiVersionNO;
	}

}
