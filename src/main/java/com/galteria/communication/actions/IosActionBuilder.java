/*
 * Fluent builder that sets the action string on one IosAction held for the builder's life and
 * returns that same instance from build, so later setter calls still change it.
 */
package com.galteria.communication.actions;

public class IosActionBuilder extends ActionBuilder<IosActionBuilder> {
    private IosAction mIosAction = new IosAction();

    public IosActionBuilder setActionString(String actionString) {
        getAction().setActionString(actionString);
        return this;
    }

    public IosAction build() {
        return mIosAction;
    }

    @Override
    protected IosActionBuilder getThis() {
        return this;
    }

    @Override
    protected IosAction getAction() {
        return mIosAction;
    }
}
