/*
 * Builds an AndroidAction by writing each setter straight into one instance made in the
 * constructor. build returns that same instance every time, so later setter calls change an action
 * already built.
 */
package com.galteria.communication.actions;

public class AndroidActionBuilder extends ActionBuilder<AndroidActionBuilder> {
	private AndroidAction mAndroidAction;

	public AndroidActionBuilder() {
		mAndroidAction = new AndroidAction();
	}
	public AndroidActionBuilder setBroadcastFilter(String broadcastFilter) {
		getAction().setBroadcastFilter(broadcastFilter);
		return this;
	}

	public AndroidActionBuilder setAppId(String appId) {
		getAction().setAppId(appId);
		return this;
	}

	public AndroidActionBuilder setStringExtra(String key, String value) {
		getAction().addSenderExtra(key, value);
		return this;
	}

	public AndroidAction build() {
		return mAndroidAction;
	}

	@Override
	protected AndroidActionBuilder getThis() {
		return this;
	}


	@Override
	protected AndroidAction getAction() {
		return mAndroidAction;
	}
}
