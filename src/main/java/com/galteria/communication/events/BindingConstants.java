/*
 * Deprecated constants: request code 0 asks for information and 1 sends a command, plus an intent
 * action string and extra keys.
 */
package com.galteria.communication.events;

@Deprecated
public class BindingConstants {

    // Information Request Code Constants.
    public static final int SERVICE_REQUEST_INFORMATION = 0;
    public static final int SERVICE_SEND_COMMAND = 1;

    public static final String NOTIFICATION_ACTION = "com.galteria.custom.intent.action.bluetootheventnotification";
    public static final String ACTION_TYPE = "action_type";
    public static final String EVENTS_LIST = "EVENTS_LIST";

}
