package com.android.internal.telephony.gsm.stk;

/**
 * Interface for communication between STK App and STK Service.
 */
public interface AppInterface {

    /** Intent's actions which are send by STK during different states** */
    public static final String STK_CMD_ACTION = "android.intent.action.stk.command";
    public static final String STK_SCREEN_BUSY = "android.intent.action.stk.screen_busy";
    public static final String STK_SESSION_END_ACTION = "android.intent.action.stk.session_end";

    /**
     * Sends the application's response to a proactive command.
     *
     * @param resMsg the response message.
     */
    void onCmdResponse(StkResponseMessage resMsg);


  /**
   * Maps each proactive command to its numeric type code, e.g. DISPLAY_TEXT is 0x21 and REFRESH is
   * 0x01.
   */
  public static enum CommandType {

        DISPLAY_TEXT(0x21),
        GET_INKEY(0x22),
        GET_INPUT(0x23),
        LAUNCH_BROWSER(0x15),
        PLAY_TONE(0x20),
        REFRESH(0x01),
        SELECT_ITEM(0x24),
        SEND_SS(0x11),
        SEND_USSD(0x12),
        SEND_SMS(0x13),
        SEND_DTMF(0x14),
        SET_UP_EVENT_LIST(0x05),
        SET_UP_IDLE_MODE_TEXT(0x28),
        SET_UP_MENU(0x25),
        SET_UP_CALL(0x10),
        PROVIDE_LOCAL_INFORMATION(0x26),
        LANGUAGE_NOTIFICATION(0x35);

        private int mValue;

        private CommandType(int value) {
            mValue = value;
        }

        public int value() {
            return mValue;
        }

        /**
         * Scans every constant and returns null when no constant has the given code, so callers
         * must handle null for unknown commands.
         */
        public static CommandType fromInt(int value) {
            for (CommandType e : CommandType.values()) {
                if (e.mValue == value) {
                    return e;
                }
            }
            return null;
        }
    }

}
