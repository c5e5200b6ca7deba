/*
 * Fluent base for action builders. Each setter writes straight into the subclass's action from
 * getAction and returns getThis, so chained calls keep the subclass type.
 */
package com.galteria.communication.actions;

public abstract class ActionBuilder<T extends ActionBuilder<T>> {
	public T setDestination(String destination) {
		getAction().setDestination(destination);
		return getThis();
	}

	public T setActionId(String actionId) {
		getAction().setActionId(actionId);
		return getThis();
	}

	public T setTitle(String text) {
		getAction().setTitle(text);
		return getThis();
	}

	protected abstract Action getAction();
	protected abstract T getThis();
}
