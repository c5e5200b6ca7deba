/*
 * Builds an AndroidDismissAction from a tag, notification id, action type, package name and
 * notification key. Those five values sit in builder fields until build copies them onto the
 * single action made in the constructor. Inherited setters such as setAppId write to that action
 * at once via getAction. but starts a new builder holding the same five values.
 */
package com.galteria.communication.actions;

public class AndroidDismissActionBuilder extends  AndroidActionBuilder{
    private String tag;
    private int notificationId;
    private String actionType;
    private String packageName;
    private String notificationKey;

    private AndroidDismissAction androidDismissAction;

    /**
     * Private, so instances come only from anAndroidDismissAction.
     */
    private AndroidDismissActionBuilder() {
        androidDismissAction = new AndroidDismissAction();
    }

    public static AndroidDismissActionBuilder anAndroidDismissAction() {
        return new AndroidDismissActionBuilder();
    }

    public AndroidDismissActionBuilder setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public AndroidDismissActionBuilder setNotificationId(int notificationId) {
        this.notificationId = notificationId;
        return this;
    }

    public AndroidDismissActionBuilder setActionType(String actionType) {
        this.actionType = actionType;
        return this;
    }

    public AndroidDismissActionBuilder setPackageName(String packageName) {
        this.packageName = packageName;
        return this;
    }

    public AndroidDismissActionBuilder setNotificationKey(String notificationKey){
        this.notificationKey = notificationKey;
        return this;
    }

    public AndroidDismissActionBuilder but() {
        // Only the five builder fields are copied; values set through inherited setters stay on
        // this builder's action.
        return anAndroidDismissAction().setTag(tag).setNotificationId(notificationId).setActionType(actionType).setPackageName(packageName).setNotificationKey(notificationKey);
    }

    @Override
    public AndroidDismissAction build() {
        // build returns the same object on every call, refreshed with the current field values;
        // unset fields pass null or zero.
        androidDismissAction.setTag(tag);
        androidDismissAction.setNotificationId(notificationId);
        androidDismissAction.setActionType(actionType);
        androidDismissAction.setPackageName(packageName);
        androidDismissAction.setNotificationKey(notificationKey);
        return androidDismissAction;
    }

    @Override
    protected AndroidAction getAction() {
        return androidDismissAction;
    }
}
