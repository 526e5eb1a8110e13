package com.android.internal.telephony.gsm.stk;

/**
 * The application's response to a proactive command; AppInterface needs the type only.
 */
public class StkResponseMessage {
}
