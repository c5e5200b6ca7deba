/*
 * Fluent builder that keeps one WatchSettingsAction.Action value and creates a new
 * WatchSettingsAction carrying it each time build is called.
 */
package com.galteria.communication.actions;

public class WatchSettingsActionBuilder extends ActionBuilder<WatchSettingsActionBuilder> {
    private WatchSettingsAction.Action action;

    public static WatchSettingsActionBuilder aWatchSettingsAction() {
        return new WatchSettingsActionBuilder();
    }

    public WatchSettingsActionBuilder setAction(WatchSettingsAction.Action action) {
        this.action = action;
        return this;
    }

    public WatchSettingsAction build() {
        WatchSettingsAction watchSettingsAction = new WatchSettingsAction();
        watchSettingsAction.setAction(action);
        return watchSettingsAction;
    }

    @Override
    protected WatchSettingsActionBuilder getThis() {
        return this;
    }

    /**
     * Each call builds a fresh WatchSettingsAction, so two calls return different objects, and
     * nothing set on one returned object is seen by the next.
     */
    @Override
    protected Action getAction() {
        return build();
    }
}
