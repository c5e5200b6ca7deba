/*
 * Fluent builder that stores the chosen MediaEvent on one MediaAction kept for the builder's life.
 * build returns that same instance, so later setMediaEvent calls still change an action already
 * returned.
 */
package com.galteria.communication.actions;

public class MediaActionBuilder extends ActionBuilder<MediaActionBuilder> {
    private MediaAction mMediaAction = new MediaAction();

    public MediaActionBuilder setMediaEvent(MediaAction.MediaEvent mediaEvent) {
        getAction().setMediaEvent(mediaEvent);
        return this;
    }

    public MediaAction build() {
        return mMediaAction;
    }

    @Override
    protected MediaActionBuilder getThis() {
        return this;
    }

    @Override
    protected MediaAction getAction() {
        return mMediaAction;
    }
}
