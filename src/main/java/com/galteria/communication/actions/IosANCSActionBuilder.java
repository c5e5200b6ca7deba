/*
 * Fluent builder that writes each setter straight into one IosANCSAction created with the builder
 * and returns that same instance from build.
 */
package com.galteria.communication.actions;

public class IosANCSActionBuilder extends ActionBuilder<IosANCSActionBuilder> {
    /**
     * build hands out this instance itself, so setter calls made after build change an action
     * already returned, and repeated build calls return the same object.
     */
    private IosANCSAction mIosANCSAction = new IosANCSAction();

    public IosANCSActionBuilder setActionID(byte actionID) {
        getAction().setActionID(actionID);
        return this;
    }

    public IosANCSActionBuilder setNotificationUID(byte[] notificationUID) {
        getAction().setNotificationUID(notificationUID);
        return this;
    }

    public IosANCSActionBuilder setCommandID(byte commandID) {
        getAction().setCommandID(commandID);
        return this;
    }

    public IosANCSActionBuilder setANCSNotificationHashedId(String hashedId) {
        getAction().setANCSNotificationHashedID(hashedId);
        return this;
    }

    public IosANCSAction build() {
        return mIosANCSAction;
    }

    @Override
    protected IosANCSActionBuilder getThis() {
        return this;
    }

    @Override
    protected IosANCSAction getAction() {
        return mIosANCSAction;
    }
}
