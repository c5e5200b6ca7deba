/*
 * Music playback payload shown on the watch: top and bottom text lines, a play state, and one
 * Action each for tap, swipe up, swipe down, next and previous. It satisfies DatabaseInsertable
 * with fixed answers: a constant ID and package, no category, vibration or display type, and
 * priority 0, so all instances report the same ID and package. Instances are built with the
 * no-argument constructor and setters, directly or through MusicNotificationBuilder, and are
 * rebuilt from a Parcel through the CREATOR at the end.
 */
package com.galteria.communication.notifications;

import android.os.Parcel;
import android.os.Parcelable;

import com.galteria.communication.actions.Action;
import com.galteria.communication.messages.MessagePayload;
import com.galteria.communication.notifications.new_notifications.StreamItem;

import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class MusicNotification extends MessagePayload implements DatabaseInsertable {

    private static final long serialVersionUID = 16L;

    /**
     * Integer codes 0 to 4 naming the five gestures that have Action fields below.
     */
    public static final int ACTION_SWIPE_UP = 0;
    public static final int ACTION_SWIPE_DOWN = 1;
    public static final int ACTION_NEXT = 2;
    public static final int ACTION_PREVIOUS = 3;
    public static final int ACTION_TAP = 4;


    private String mTopText;
    private String mBottomText;

    /**
     * Defaults to Unknown rather than null, so a new notification reports a state before any
     * setter runs.
     */
    private MusicState musicState = MusicState.Unknown;

    private Action mTap;
    private Action mSwipeUp;
    private Action mSwipeDown;
    private Action mNext;
    private Action mPrevious;

    @Override
    public String getNotificationId() {
        return "Music";
    }

    /**
     * Returns the current time on every call rather than a stored creation time, so two calls give
     * different dates; the value takes no part in equals.
     */
    @Override
    public Date getDateCreated() {
        return GregorianCalendar.getInstance().getTime();
    }

    @Override
    public String getPackage() {
        return "OlioMusicNotification";
    }

    /**
     * Category, vibration type and display type are all null here, so callers of these
     * DatabaseInsertable getters must handle null.
     */
    @Override
    public NotificationFilters.Category getNotificationCategory() {
        return null;
    }

    @Override
    public StreamItem.VibrationType getVibrationType() {
        return null;
    }

    @Override
    public StreamItem.DisplayType getDisplayType() {
        return null;
    }

    @Override
    public int getPriority() {
        //no priorities for music
        return 0;
    }

    public enum MusicState {Playing, Paused, Unknown}

    public MusicNotification() {
    }

    public String getTopText() {
        return mTopText;
    }

    public void setTopText(String topText) {
        this.mTopText = topText;
    }

    public String getBottomText() {
        return mBottomText;
    }

    public void setBottomText(String bottomText) {
        this.mBottomText = bottomText;
    }

    public MusicState getMusicState() {
        return musicState;
    }

    public void setMusicState(MusicState musicState) {
        this.musicState = musicState;
    }

    public Action getTap() {
        return mTap;
    }

    public void setTap(Action tap) {
        this.mTap = tap;
    }

    public Action getSwipeUp() {
        return mSwipeUp;
    }

    public void setSwipeUp(Action swipeUp) {
        this.mSwipeUp = swipeUp;
    }

    public Action getSwipeDown() {
        return mSwipeDown;
    }

    public void setSwipeDown(Action swipeDown) {
        this.mSwipeDown = swipeDown;
    }

    public Action getNext() {
        return mNext;
    }

    public void setNext(Action next) {
        this.mNext = next;
    }

    public Action getPrevious() {
        return mPrevious;
    }

    public void setPrevious(Action previous) {
        this.mPrevious = previous;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null)
            return false;
        if (other == this)
            return true;
        if (other.getClass() != getClass())
            return false;
        MusicNotification message = (MusicNotification) other;
        // Compares both text lines, the state and all five Actions after the superclass result;
        // each Action is compared with its own equals.
        return new EqualsBuilder().appendSuper(super.equals(other))
                .append(mTopText, message.mTopText)
                .append(mBottomText, message.mBottomText)
                .append(musicState, message.getMusicState())
                .append(mSwipeUp, message.getSwipeUp())
                .append(mSwipeDown, message.getSwipeDown())
                .append(mNext, message.getNext())
                .append(mPrevious, message.getPrevious())
                .append(mTap, message.getTap())
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields without the superclass hash, so equal objects still match;
        // 73 and 21 are both odd, as HashCodeBuilder needs.
        return new HashCodeBuilder(73, 21)
                .append(mTopText)
                .append(mBottomText)
                .append(musicState)
                .append(mSwipeUp)
                .append(mSwipeDown)
                .append(mNext)
                .append(mPrevious)
                .append(mTap)
                .toHashCode();
    }

    /**
     * Rebuilds instances through the inherited unpackParcel and supplies MusicNotification-typed
     * arrays.
     */
    public static final Parcelable.Creator<MessagePayload> CREATOR
            = new Parcelable.Creator<MessagePayload>() {
        public MessagePayload createFromParcel(Parcel in) {
            return unpackParcel(in);
        }

        public MessagePayload[] newArray(int size) {
            return new MusicNotification[size];
        }
    };
}
