// Stand-in for the outside SmartLink library: the module that answered a SmartLink setup.
package com.example.smartlinklib;

/**
 * The Wi-Fi module that answered a SmartLink setup: its IP, MAC and module ID.
 */
public class ModuleInfo {
	private String moduleIP;
	private String mac;
	private String moduleID;

	public String getModuleIP() {
		return moduleIP;
	}

	public void setModuleIP(String moduleIP) {
		this.moduleIP = moduleIP;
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
