/*
 * Fluent builder around a single MusicNotification. Each setter forwards to the matching
 * notification setter, and build returns that same instance, so changes made after build still
 * reach the returned object.
 */
package com.galteria.communication.notifications;

import com.galteria.communication.actions.Action;

public class MusicNotificationBuilder {

    /**
     * Package-private, so other classes in this package can reach the instance directly as well as
     * through getNotification.
     */
    MusicNotification mMusicNotification;

    public MusicNotificationBuilder() {
        mMusicNotification = new MusicNotification();
    }

    public MusicNotificationBuilder setTopText(String text) {
        mMusicNotification.setTopText(text);
        return this;
    }

    public MusicNotificationBuilder setBottomText(String text) {
        mMusicNotification.setBottomText(text);
        return this;
    }

    public MusicNotificationBuilder setMusicState(MusicNotification.MusicState state) {
        mMusicNotification.setMusicState(state);
        return this;
    }

    /**
     * The action setters map to differently named notification setters; for example, setTapAction
     * stores through setTap.
     */
    public MusicNotificationBuilder setTapAction(Action action) {
        mMusicNotification.setTap(action);
        return this;
    }

    public MusicNotificationBuilder setSwipeUpAction(Action action) {
        mMusicNotification.setSwipeUp(action);
        return this;
    }

    public MusicNotificationBuilder setSwipeDownAction(Action action) {
        mMusicNotification.setSwipeDown(action);
        return this;
    }

    public MusicNotificationBuilder setNextAction(Action action) {
        mMusicNotification.setNext(action);
        return this;
    }

    public MusicNotificationBuilder setPreviousAction(Action action) {
        mMusicNotification.setPrevious(action);
        return this;
    }

    /**
     * Delegates to getNotification rather than reading the field, so an override of
     * getNotification changes what build returns.
     */
    public MusicNotification build() {
        return getNotification();
    }

    protected MusicNotification getNotification() {
        return mMusicNotification;
    }

    protected MusicNotificationBuilder getThis() {
        return this;
    }
}
