/*
 * Fluent builder that keeps the message and phone number in its own fields and copies them onto
 * its single SmsAction only when build runs.
 */
package com.galteria.communication.actions;

public class SmsActionBuilder extends ActionBuilder<SmsActionBuilder> {

    private String message;
    private String phoneNumber;
    private SmsAction mSmsAction = new SmsAction();

    public SmsActionBuilder withMessage(String message) {
        this.message = message;
        return this;
    }

    public SmsActionBuilder withPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
        return this;

    }


    /**
     * Reapplies the current message and phone number and returns this same builder.
     */
    public SmsActionBuilder but() {
        return withMessage(message).withPhoneNumber(phoneNumber);
    }

    public SmsAction build() {
        mSmsAction.setMessage(message);
        mSmsAction.setPhoneNumber(phoneNumber);

        return mSmsAction;
    }

    @Override
    protected SmsActionBuilder getThis() {
        return this;
    }

    /**
     * Until build has run, the returned action lacks the message and phone number held in the
     * fields above.
     */
    @Override
    protected Action getAction() {
        return mSmsAction;
    }
}
