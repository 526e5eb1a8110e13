/*
 * Serializable holder for four int settings, bodyIrValue, dlyTime, refLmValue and
 * lightUpVoiceValue, set and read through plain accessors with no range checks; each is zero until
 * set.
 */
package com.dc.pxlight.bean;

import java.io.Serializable;

public class SmartParamBean implements Serializable {
	private int bodyIrValue;
	private int dlyTime;
	private int refLmValue;
	private int lightUpVoiceValue;

	public int getLightUpVoiceValue() {
		return lightUpVoiceValue;
	}

	public void setLightUpVoiceValue(int lightUpVoiceValue) {
		this.lightUpVoiceValue = lightUpVoiceValue;
	}

	public int getRefLmValue() {
		return refLmValue;
	}

	public void setRefLmValue(int refLmValue) {
		this.refLmValue = refLmValue;
	}

	public int getBodyIrValue() {
		return bodyIrValue;
	}

	public void setBodyIrValue(int bodyIrValue) {
		this.bodyIrValue = bodyIrValue;
	}

	public int getDlyTime() {
		return dlyTime;
	}

	public void setDlyTime(int dlyTime) {
		this.dlyTime = dlyTime;
	}

}
