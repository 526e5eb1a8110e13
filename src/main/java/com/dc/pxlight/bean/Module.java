/*
 * Holds one scan reply; HFUtils.decodeBroadcast2Module fills the address, MAC and module ID from
 * the reply text but never sets id, so it stays 0 unless a caller sets it.
 */
package com.dc.pxlight.bean;

/**
 * A Wi-Fi module that answered the scan: its address, MAC and module ID.
 */
public class Module {
	private int id;
	private String ip;
	private String mac;
	private String moduleID;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getModuleID() {
		return moduleID;
	}

	public void setModuleID(String moduleID) {
		this.moduleID = moduleID;
	}
}
