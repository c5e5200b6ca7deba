/*
 * An action with no fields of its own beyond those Action provides.
 */
package com.galteria.communication.actions;

public class ActionTriggerAllRemindMeLaterActions extends Action {
	public ActionTriggerAllRemindMeLaterActions() {
		super();
	}
}
