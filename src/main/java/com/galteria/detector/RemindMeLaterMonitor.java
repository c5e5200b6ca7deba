/*
 * Watches the stored active remind-me-later entries and re-shows the notification each one points
 * to when a trigger fires: a new load of assistant contexts, a new load of rules, or the watch
 * reconnecting while the entry's rule is no longer active. Three loaders feed listeners that call
 * onContextChanged, onRulesChanged, or, four minutes after a reconnect,
 * activateRemindersForDeletedRules. Each of these walks the cached mActiveRemindMeLaters list,
 * calls showNotification for a match and then deletes that entry from the store. A content
 * observer reloads the cache on every table change. register starts the loaders and unregister
 * stops them along with the observer.
 */
package com.galteria.detector;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Loader;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.galteria.bluetooth.events.EventManager;
import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.MessageBuilder;
import com.galteria.communication.notifications.NotificationContract;
import com.galteria.communication.notifications.new_notifications.StreamItem;
import com.galteria.communication.notifications.new_notifications.StreamItemBuilder;
import com.galteria.data.object.assistant.ActiveRemindMeLater;
import com.galteria.data.object.assistant.rule.Rule;
import com.galteria.data.object.assistant.rule.RuleLoader;
import com.galteria.data.object.bluetooth_status.BluetoothNotificationObserver;
import com.galteria.data.object.bluetooth_status.BluetoothStatus;
import com.galteria.data.object.bluetooth_status.BluetoothStatusLoader;
import com.galteria.data.object.context.PersonalAssistantContext;
import com.galteria.data.object.context.PersonalAssistantContextLoader;
import com.galteria.olios.model.record.DatabaseRecordMixins;
import com.galteria.server.RequestManager;
import com.galteria.util.ALog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class RemindMeLaterMonitor {

    //Data loaders
    private BluetoothStatusLoader mBluetoothStatusLoader;
    private PersonalAssistantContextLoader mPersonalAssistantContextLoader;
    private RuleLoader mRuleLoader;
    private EventManager mEventManager;
    private Context mContext;
    private ContentResolver mContentResolver;
    /**
     * All three trigger paths read this cached snapshot. It is replaced as a whole by the
     * constructor, register and the observer, never edited in place, so deletes made during a loop
     * reach it only through the observer's next reload.
     */
    private List<ActiveRemindMeLater> mActiveRemindMeLaters;
    /**
     * Kept in a field so the same instance can be unregistered and registered again.
     */
    private ContentObserver mActiveRemindMeLaterContentObserver;

    private Loader.OnLoadCompleteListener<List<PersonalAssistantContext>> mContextChangeMonitor = new Loader.OnLoadCompleteListener<List<PersonalAssistantContext>>() {
        @Override
        public void onLoadComplete(Loader<List<PersonalAssistantContext>> listLoader, List<PersonalAssistantContext> personalAssistantContexts) {
            ALog.d("RemindMeLaterMonitor: contextChange load complete");
            onContextChanged(personalAssistantContexts);

        }
    };

    private Loader.OnLoadCompleteListener<List<Rule>> mRuleChangeMonitor = new Loader.OnLoadCompleteListener<List<Rule>>() {
        @Override
        public void onLoadComplete(Loader<List<Rule>> listLoader, List<Rule> rules) {
            ALog.d("RemindMeLaterMonitor: ruleChange load complete");
            onRulesChanged(rules);
        }
    };

    /**
     * When the watch becomes connected, remind me laters for deleted rules are activated after a delay of a few minutes.
     */
    private Loader.OnLoadCompleteListener<BluetoothStatus> mBluetoothStatusOnLoadCompleteListener = new Loader.OnLoadCompleteListener<BluetoothStatus>() {

        // Starts false, so a first load that reports the watch as connected counts as a transition
        // and schedules the deleted-rule check.
        boolean isConnected = false;

        @Override
        public void onLoadComplete(Loader<BluetoothStatus> loadedDataLoader, BluetoothStatus bluetoothStatus) {
            boolean isCurrentlyConnected = bluetoothStatus.isConnected(mContentResolver, BluetoothNotificationObserver.Platform.WATCH);
            // Acts only when the state changes. Loads of false, true, true schedule a single run,
            // and an equal repeated status is ignored.
            if (isCurrentlyConnected != isConnected) {
                isConnected = isCurrentlyConnected;
                if (isCurrentlyConnected) {
                    // The posted task is neither kept nor removed, so each off-to-on transition
                    // schedules its own run four minutes later.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            activateRemindersForDeletedRules();
                        }
                    }, TimeUnit.MINUTES.toMillis(4));
                }

            }
        }
    };


    public RemindMeLaterMonitor(Context context, ContentResolver contentResolver, EventManager eventManager) {
        mContext = context;
        mContentResolver = contentResolver;
        mEventManager = eventManager;
        mPersonalAssistantContextLoader = new PersonalAssistantContextLoader(context);
        mRuleLoader = new RuleLoader(context);
        mBluetoothStatusLoader = new BluetoothStatusLoader(context);

        // Loads the cache up front so triggers that arrive before any table change still have
        // entries to check.
        mActiveRemindMeLaters = ActiveRemindMeLater.activeRemindMeLaters(contentResolver);

        //Reloads the remind me laters and removes the remind me later stream item once none are left
        mActiveRemindMeLaterContentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public boolean deliverSelfNotifications() {
                return false;
            }

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                mActiveRemindMeLaters = ActiveRemindMeLater.activeRemindMeLaters(mContentResolver);
                // When the reload finds no entries, a DELETE for the fixed remind-me-later stream
                // id is queued. The stream item carries only that id, empty top text and the
                // current time.
                if (mActiveRemindMeLaters.size() == 0) {
                    RequestManager.enqueueRequest(mContext,
                            new MessageBuilder()
                                    .setAction(Message.Action.DELETE)
                                    .setDestination("watch")
                                    .setSource("watch")
                                    .setPayload(new StreamItemBuilder().setOverviewTopText("").setDateCreated(Calendar.getInstance().getTime()).setNotificationId("laterStreamRemindMeLaterId")
                                            .build()).build()
                    );
                }
            }
        };

        // Descendants are included, so changes to single-row URIs under the table's base URI also
        // call onChange.
        mContentResolver.registerContentObserver(DatabaseRecordMixins.baseUriForTable(ActiveRemindMeLater.staticFactory()), true, mActiveRemindMeLaterContentObserver);
    }

    public void register() {
        // Unregistering first keeps the observer from being registered twice, since the
        // constructor already registered it. The cache is then reloaded because changes made while
        // it was unregistered were not observed.
        mContentResolver.unregisterContentObserver(mActiveRemindMeLaterContentObserver);
        mContentResolver.registerContentObserver(DatabaseRecordMixins.baseUriForTable(ActiveRemindMeLater.staticFactory()), true, mActiveRemindMeLaterContentObserver);
        mActiveRemindMeLaters = ActiveRemindMeLater.activeRemindMeLaters(mContentResolver);

        // Every listener uses loader id 1. Results arrive through the listener fields declared
        // above.
        mPersonalAssistantContextLoader.registerListener(1, mContextChangeMonitor);
        mPersonalAssistantContextLoader.startLoading();

        mRuleLoader.registerListener(1, mRuleChangeMonitor);
        mRuleLoader.startLoading();

        mBluetoothStatusLoader.registerListener(1, mBluetoothStatusOnLoadCompleteListener);
        mBluetoothStatusLoader.startLoading();
    }

    public void unregister() {
        mPersonalAssistantContextLoader.stopLoading();
        mPersonalAssistantContextLoader.unregisterListener(mContextChangeMonitor);

        mRuleLoader.stopLoading();
        mRuleLoader.unregisterListener(mRuleChangeMonitor);

        mBluetoothStatusLoader.stopLoading();
        mBluetoothStatusLoader.unregisterListener(mBluetoothStatusOnLoadCompleteListener);

        // While unregistered the cache stops tracking the table, and register reloads it.
        mContentResolver.unregisterContentObserver(mActiveRemindMeLaterContentObserver);
    }

    private void onContextChanged(List<PersonalAssistantContext> personalAssistantContexts) {
        for (ActiveRemindMeLater activeRemindMeLater : mActiveRemindMeLaters) {
            ALog.v("RemindMeLaterMonitor: activeRemindMeLater for notification %s", activeRemindMeLater.getNotificationId());
            // Each entry is tested against the whole list of loaded contexts. A match is shown and
            // then deleted by notification id.
            if (activeRemindMeLater.isActivatedForContexts(personalAssistantContexts)) {
                ALog.v("RemindMeLaterMonitor: showing notification: %s", activeRemindMeLater.getNotificationId());
                showNotification(activeRemindMeLater.getNotificationId());
                ActiveRemindMeLater.delete(mContentResolver, activeRemindMeLater.getNotificationId());
            }
        }

    }

    private void onRulesChanged(List<Rule> rules) {
        for (ActiveRemindMeLater activeRemindMeLater : mActiveRemindMeLaters) {
            ALog.v("RemindMeLaterMonitor: activeRemindMeLater for notification %s", activeRemindMeLater.getNotificationId());
            // There is no break after a match, so an entry that matches n rules in one list is
            // shown and deleted n times in the same pass.
            for (Rule ruleToCheck : rules) {
                if (activeRemindMeLater.isActivatedForRule(ruleToCheck)) {
                    ALog.v("RemindMeLaterMonitor: showing notification: %s", activeRemindMeLater.getNotificationId());
                    showNotification(activeRemindMeLater.getNotificationId());
                    ActiveRemindMeLater.delete(mContentResolver, activeRemindMeLater.getNotificationId());
                }
            }
        }

    }

    /**
     * Shows and removes every remind me later whose rule is no longer an undeleted, active and enabled rule.
     */
    private void activateRemindersForDeletedRules() {
        // Reads all rules straight from the content resolver instead of using the rule loader's
        // last result.
        List<Rule> rules = Rule.getAllRules(mContentResolver);
        List<String> activeRuleIds = new ArrayList<String>(rules.size());
        for (Rule rule : rules) {
            // Only rules that are not delete-keyed, active and enabled count as live. A rule with
            // isEnabled false, for example, is left out, so reminders tied to it fire.
            if (!rule.isDeletedKey() && rule.isActive() && rule.isEnabled()) {
                activeRuleIds.add(rule.getObjectId());
            }
        }
        for (ActiveRemindMeLater activeRemindMeLater : mActiveRemindMeLaters) {
            // Entries without a rule id are skipped here and can only fire through the context or
            // rule load paths.
            if(activeRemindMeLater.getRuleId() != null) {
                if (!activeRuleIds.contains(activeRemindMeLater.getRuleId())) {
                    showNotification(activeRemindMeLater.getNotificationId());
                    ActiveRemindMeLater.delete(mContentResolver, activeRemindMeLater.getNotificationId());
                }
            }
        }
    }

    private void showNotification(String notificationId) {
        // The stored notification is cast to StreamItem, so a stored object of another type would
        // throw ClassCastException here.
        StreamItem streamItem = (StreamItem) NotificationContract.Notifications.originalNotificationForId(mContentResolver, notificationId);
        if (streamItem != null) {
            // Re-marks the item to launch its detail view and vibrate once before it is sent
            // again.
            streamItem.setDisplayType(StreamItem.DisplayType.LAUNCH_DETAIL);
            streamItem.setVibrationType(StreamItem.VibrationType.ONCE);
            Message message = new MessageBuilder().setPayload(streamItem)
                    .setAction(Message.Action.CREATE_OR_UPDATE)
                    .setSource("watch")
                    .setDestination("watch")
                    .build();
            // Handed to the event manager as if it had been received, with source and destination
            // both "watch", rather than queued through RequestManager as the DELETE above is.
            mEventManager.messageReceived(message);
        } else {
            // Callers delete the entry even on this path, so a reminder whose stream item is gone
            // is dropped without being shown.
            ALog.d("Trying to trigger a remind me later but the StreamItem was not found.");
        }
    }
}
