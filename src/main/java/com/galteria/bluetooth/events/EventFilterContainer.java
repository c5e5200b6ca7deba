package com.galteria.bluetooth.events;

import com.galteria.bluetooth.events.eventfilters.EventFilter;
import com.galteria.communication.notifications.new_notifications.StreamItem;

import java.util.Date;
import java.util.List;

/**
 * The EventFilterContainer class holds an event, a list of all the filters that have been assigned to the event,
 * as well as the event broadcast state.
 */
public class EventFilterContainer implements Comparable{
    private StreamItem mNotification;
    private List<EventFilter> eventFilters;
    private BroadcastEventAction broadcastAction;

    private Date dateReceived;

    // The current broadcast state of the event.
    private EventBroadcastState broadcastState;

    /**
     * There are 3 states for the notification.  They are
     * QUEUED_FOR_BROADCAST -- The announcement is queued to be broadcasted.
     * BROADCASTED -- The announcement has been broadcasted.
     * NEVER_BROADCAST -- The announcement was blocked by a filter.
     */
    public enum EventBroadcastState { QUEUED_FOR_BROADCAST, BROADCASTED, NEVER_BROADCAST }

    /**
     * Constructs a new EventFilterContainer that wraps a notification and contains all necessary information
     * to determine whether the event should be broadcasted to the user.
     */
    public EventFilterContainer(StreamItem notification, List<EventFilter> eventFilters) {
        this.mNotification = notification;
        this.eventFilters = eventFilters;
        this.broadcastState = EventBroadcastState.QUEUED_FOR_BROADCAST;
    }

    /**
     * Checks each filter to see whether the notification should be broadcasted.  Nothing happens once
     * the announcement has been broadcasted or blocked.  A filter answering NEVER_POST blocks it, a filter
     * answering WAIT_TO_POST keeps it queued, and otherwise it is broadcasted.
     */
    public void attemptBroadcast() {
        if (broadcastState == EventBroadcastState.BROADCASTED ||
                broadcastState == EventBroadcastState.NEVER_BROADCAST)
            return;

        EventFilter.FilterFeedback feedback = EventFilter.FilterFeedback.POST;

        for (EventFilter filter : eventFilters) {
            if (filter.shouldBroadcast(this) == EventFilter.FilterFeedback.WAIT_TO_POST)
                feedback = EventFilter.FilterFeedback.WAIT_TO_POST;
            else if (filter.shouldBroadcast(this) == EventFilter.FilterFeedback.NEVER_POST) {
                this.broadcastState = EventBroadcastState.NEVER_BROADCAST;
                return;
            }
        }

        if (feedback == EventFilter.FilterFeedback.WAIT_TO_POST)
            this.broadcastState = EventBroadcastState.QUEUED_FOR_BROADCAST;
        else {
            this.broadcastState = EventBroadcastState.BROADCASTED;
            broadcastAction.broadcastNotification(this.getNotification());
        }
    }

    public void setNotification(StreamItem notification) {
        this.mNotification = notification;
    }

    public StreamItem getNotification() {
        return mNotification;
    }

    public void setBroadcastAction(BroadcastEventAction broadcastAction) {
        this.broadcastAction = broadcastAction;
    }

    public EventBroadcastState getBroadcastState() {
        return broadcastState;
    }

    public void setBroadcastState(EventBroadcastState broadcastState) {
        this.broadcastState = broadcastState;
    }

    @Override
    public int compareTo(Object o) {
        EventFilterContainer oEvent = (EventFilterContainer) o;
        return this.getDateReceived().compareTo(oEvent.getDateReceived());
    }

    public abstract class BroadcastEventAction{
        public abstract void broadcastNotification(StreamItem notification);

        public StreamItem getNotification(){
            return EventFilterContainer.this.getNotification();
        }
    }

    public Date getDateReceived() {
        return dateReceived;
    }

    public void setDateReceived(Date dateReceived) {
        this.dateReceived = dateReceived;
    }
}
