/*
 * Builds an AndroidSBNAction from a type, action id, action index, tag and notification id. These
 * values are kept in builder fields and copied onto the one action made in the constructor when
 * build runs. but makes a fresh builder holding the same five values.
 */
package com.galteria.communication.actions;

public class AndroidSBNActionBuilder extends AndroidActionBuilder {
    private String type;
    private String actionId;
    private int actionIndex;
    private String tag;
    private int notificationId;

    private AndroidSBNAction androidSBNAction;

    private AndroidSBNActionBuilder() {
        androidSBNAction = new AndroidSBNAction();
    }

    public static AndroidSBNActionBuilder anAndroidSBNAction() {
        return new AndroidSBNActionBuilder();
    }

    public AndroidSBNActionBuilder setType(String type) {
        this.type = type;
        return this;
    }

    @Override
    public AndroidSBNActionBuilder setActionId(String actionId) {
        this.actionId = actionId;
        return this;
    }

    public AndroidSBNActionBuilder setActionIndex(int actionIndex) {
        this.actionIndex = actionIndex;
        return this;
    }

    public AndroidSBNActionBuilder setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public AndroidSBNActionBuilder setNotificationId(int notificationId) {
        this.notificationId = notificationId;
        return this;
    }

    public AndroidSBNActionBuilder but() {
        return anAndroidSBNAction().setType(type).setActionId(actionId).setActionIndex(actionIndex).setTag(tag).setNotificationId(notificationId);
    }

    @Override
    public AndroidSBNAction build() {
        // All five values are copied on every build onto the same action, so unset ones pass their
        // defaults, null or zero.
        androidSBNAction.setType(type);
        androidSBNAction.setActionId(actionId);
        androidSBNAction.setActionIndex(actionIndex);
        androidSBNAction.setTag(tag);
        androidSBNAction.setNotificationId(notificationId);
        return androidSBNAction;
    }

    @Override
    protected AndroidAction getAction() {
        return androidSBNAction;
    }
}
