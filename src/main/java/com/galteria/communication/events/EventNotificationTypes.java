/*
 * Deprecated intent action and extra keys; the action string is identical to
 * BindingConstants.NOTIFICATION_ACTION.
 */
package com.galteria.communication.events;

@Deprecated
public class EventNotificationTypes {

    public static final String NOTIFICATION_ACTION = "com.galteria.custom.intent.action.bluetootheventnotification";

    public static final String PRODUCE_TEST_NOTIFICATION = "produce_test_notification";
    public static final String EVENT_ID = "id";
    public static final String EVENT_PACKAGE_NAME = "package_name";
}
