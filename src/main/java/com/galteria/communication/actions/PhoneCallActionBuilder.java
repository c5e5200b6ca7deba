/*
 * Fluent builder that passes the chosen PhoneCallAction.Action value to setAction on one
 * PhoneCallAction it owns. build returns that same instance, so using the builder again after
 * build also changes the action already returned.
 */
package com.galteria.communication.actions;

public class PhoneCallActionBuilder extends ActionBuilder<PhoneCallActionBuilder> {

    private PhoneCallAction mPhoneCallAction = new PhoneCallAction();

    public PhoneCallActionBuilder setPhoneCallAction(PhoneCallAction.Action phoneCallAction) {
        getAction().setAction(phoneCallAction);
        return this;
    }

    public PhoneCallAction build() {
        return mPhoneCallAction;
    }

    @Override
    protected PhoneCallActionBuilder getThis() {
        return this;
    }

    @Override
    protected PhoneCallAction getAction() {
        return mPhoneCallAction;
    }
}
