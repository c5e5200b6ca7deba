/*
 * Builder that does not extend ActionBuilder and is reached only through aRemindMeLaterAction,
 * since its constructor is private. It keeps just the notification ID and creates a new
 * RemindMeLaterAction on each build call, always with the title REMIND ME LATER, so one builder
 * can make several independent actions.
 */
package com.galteria.communication.actions;

public class RemindMeLaterActionBuilder {
    private static final String TITLE = "REMIND ME LATER";
    private  String notificationId;

    private RemindMeLaterActionBuilder(){}

    public static RemindMeLaterActionBuilder aRemindMeLaterAction() {
        return new RemindMeLaterActionBuilder();
    }

    public RemindMeLaterActionBuilder setNotificationId(String notificationId){
         this.notificationId = notificationId;
    return this;
    }

    public RemindMeLaterAction build() {
        RemindMeLaterAction remindMeLaterAction = new RemindMeLaterAction();
        remindMeLaterAction.setNotificationId(notificationId);
        remindMeLaterAction.setTitle(TITLE);
        return remindMeLaterAction;
    }
}
