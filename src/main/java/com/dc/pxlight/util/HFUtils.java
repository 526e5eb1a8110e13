/*
 * getCMDScanModules gives the text to broadcast, and decodeBroadcast2Module turns each reply into
 * a Module.
 */
package com.dc.pxlight.util;

import android.content.Context;

import com.dc.pxlight.bean.Module;

/**
 * The Wi-Fi module's scan: the command it answers and the reply "ip,mac,moduleID".
 */
public class HFUtils {

	public static String getCMDScanModules(Context context) {
		return "HF-A11ASSISTHREAD";
	}

	public static Module decodeBroadcast2Module(String data) {
		String[] parts = data.trim().split(",");
		// split drops trailing empty fields, so a reply ending in a comma also gives null.
		if (parts.length != 3) {
			return null;
		}
		Module module = new Module();
		module.setIp(parts[0]);
		module.setMac(parts[1]);
		module.setModuleID(parts[2]);
		return module;
	}
}
