/*
 * Serializable holder for two password strings, one for logging in and one for changing; both
 * fields are public, so code can read or write them without the accessors.
 */
package com.dc.pxlight.bean;

import java.io.Serializable;

public class PasswordBean implements Serializable {
	public String posWrd_Loggin; // ----- 用与登录的密码
	public String posWrd_Chg;// ---------- 用与修改的密码

	public String getPosWrd_Loggin() {
		return posWrd_Loggin;
	}

	public void setPosWrd_Loggin(String posWrd_Loggin) {
		this.posWrd_Loggin = posWrd_Loggin;
	}

	public String getPosWrd_Chg() {
		return posWrd_Chg;
	}

	public void setPosWrd_Chg(String posWrd_Chg) {
		this.posWrd_Chg = posWrd_Chg;
	}

}
