/*
 * Passes calendar complication data that arrives as messages to one shared complication updater,
 * and also listens for a local broadcast on INTENT_FILTER that can carry a calendar context
 * string. When that broadcast has a CALENDAR_CONTEXT extra, the string is written into the
 * personal assistant context named "calendar", which is created if it is not stored yet. In every
 * case the broadcast then triggers an update. The message path and the receiver use the same
 * updater instance, and unregister only has an effect after register has set up the receiver.
 */
package com.galteria.bluetooth.message_handlers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.handlers.MessageHandler;
import com.galteria.controller.complication.OlioCalendarComplicationUpdater;
import com.galteria.data.object.context.PersonalAssistantContext;
import com.galteria.phone_state.CalendarComplicationData;
import com.galteria.util.SharedUtils;

public class CalendarComplicationDataHandler implements MessageHandler {
    /**
     * Action of the broadcast that the receiver built in register listens for.
     */
    public static final String INTENT_FILTER = "com.galteria.detector.CalendarEventDetector";
    public static final String CALENDAR_CONTEXT = "CALENDAR_CONTEXT";

    /**
     * Context that both registers and unregisters the receiver, so the two calls always pair up on
     * the same context.
     */
    private final Context mContext;
    private final OlioCalendarComplicationUpdater mCalendarComplicationUpdater;
    private BroadcastReceiver mReceiver;

    public CalendarComplicationDataHandler(Context context) {
        mContext = context;
        mCalendarComplicationUpdater = new OlioCalendarComplicationUpdater();
    }

    @Override
    public boolean canHandle(Message message) {
        return message.getPayload() instanceof CalendarComplicationData;
    }

    @Override
    public void handle(Context context, Message message) {
        mCalendarComplicationUpdater.calendarUpdateReceived(context, (CalendarComplicationData) message.getPayload());
    }

    @Override
    public void register() {
        // A new receiver is built on each register call and replaces the one stored before.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final Bundle msg = intent.getExtras();

                if (msg != null) {
                    String calendarContext = msg.getString(CALENDAR_CONTEXT);

                    if (calendarContext != null) {
                        PersonalAssistantContext personalAssistantContext =
                                PersonalAssistantContext.personalAssistantContext(context.getContentResolver(), "calendar");

                        // No stored "calendar" record yet means a new one is built around the
                        // string; otherwise only its value is replaced before saving.
                        if (personalAssistantContext == null) {
                            personalAssistantContext = new PersonalAssistantContext("calendar", calendarContext);
                        } else {
                            personalAssistantContext.setContextValue(calendarContext);
                        }
                        personalAssistantContext.save(context.getContentResolver());
                    }
                }
                // Runs even when the broadcast has no extras or no calendar string, so a bare
                // broadcast still refreshes the complication.
                mCalendarComplicationUpdater.doUpdate(context);
            }
        };
        SharedUtils.registerNotExportedReceiver(mContext, mReceiver, new IntentFilter(INTENT_FILTER));
    }

    @Override
    public void unregister() {
        // Skips the call when register never ran, because then there is no receiver to remove.
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
        }
    }
}
