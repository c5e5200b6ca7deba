/*
 * Receives messages bound for the watch and fans each one out, on a background thread, to a fixed
 * set of message handlers. The constructor starts a dedicated HandlerThread and builds the
 * transfer manager, the monitors and the handler array. register and unregister then attach or
 * detach all of them, including a content observer on the requests provider and a broadcast
 * receiver for test notifications. Messages reach messageReceived directly through the
 * NotificationListener role, from the requests observer when a pending row changes, or from the
 * test receiver. Only messages with destination "watch" are routed.
 */
package com.galteria.bluetooth.events;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.galteria.bluetooth.bluetooth3.NotificationListener;
import com.galteria.bluetooth.message_handlers.BluetoothTestMessageHandler;
import com.galteria.bluetooth.message_handlers.CalendarComplicationDataHandler;
import com.galteria.bluetooth.message_handlers.DeviceStatusRequestHandler;
import com.galteria.bluetooth.message_handlers.FileChunkHandler;
import com.galteria.bluetooth.message_handlers.FileMetadataHandler;
import com.galteria.bluetooth.message_handlers.FilterHandler;
import com.galteria.bluetooth.message_handlers.FirmwareProfileHandler;
import com.galteria.bluetooth.message_handlers.ImageUpdateHandler;
import com.galteria.bluetooth.message_handlers.MediaControlHandler;
import com.galteria.bluetooth.message_handlers.MusicNotificationHandler;
import com.galteria.bluetooth.message_handlers.NavigationNotificationHandler;
import com.galteria.bluetooth.message_handlers.OlioTimeHandler;
import com.galteria.bluetooth.message_handlers.PersonalAssistantContextHandler;
import com.galteria.bluetooth.message_handlers.RemindMeLaterHandler;
import com.galteria.bluetooth.message_handlers.RemoteActionHandler;
import com.galteria.bluetooth.message_handlers.RetailModeHandler;
import com.galteria.bluetooth.message_handlers.SerializedUnitRecordMessagePayloadHandler;
import com.galteria.bluetooth.message_handlers.SerializedUserRecordMessagePayloadHandler;
import com.galteria.bluetooth.message_handlers.SoftwarePackageHandler;
import com.galteria.bluetooth.message_handlers.SoftwareProfileHandler;
import com.galteria.bluetooth.message_handlers.StreamItemHandler;
import com.galteria.bluetooth.message_handlers.UseSampleDataUpdateHandler;
import com.galteria.bluetooth.message_handlers.WeatherComplicationDataHandler;
import com.galteria.bluetooth.profiles.AvrcpStub;
import com.galteria.communication.actions.AndroidActionBuilder;
import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.MessageBuilder;
import com.galteria.communication.messages.handlers.MessageHandler;
import com.galteria.communication.notifications.NotificationFilters;
import com.galteria.communication.notifications.new_notifications.StreamItem;
import com.galteria.communication.notifications.new_notifications.StreamItemBuilder;
import com.galteria.controller.app.PhoneCallActionController;
import com.galteria.controller.assistant.ANCSNotificationToStreamItemMapper;
import com.galteria.controller.assistant.NotificationToStreamItemMapper;
import com.galteria.controller.assistant.SettingsUpdate;
import com.galteria.controller.sync.SerializedRecordSyncMonitor;
import com.galteria.detector.RemindMeLaterMonitor;
import com.galteria.filetransfer.WatchTransferManager;
import com.galteria.server.request.RequestProvider;
import com.galteria.server.request.RequestsContract;
import com.galteria.util.ALog;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Objects;
import java.util.Random;

/**
 * Routes messages destined for the watch to the registered message handlers.
 */
public class EventManager implements NotificationListener {

    /**
     * Shared by all instances. Its parity picks the test notification's category, and its
     * incremented value numbers the test notification's text.
     */
    private static int sMessageNum = 0;

    /**
     * The context object used to utilize functions such as registerContentObservers()
     */
    private Context mContext;

    /**
     * The background thread and handler that will handle all message routing and other such
     * things that we want off the Service's main thread
     */
    private HandlerThread mBackgroundThread = new HandlerThread("EventManagerBackgroundThread",
            Process.THREAD_PRIORITY_BACKGROUND);
    /**
     * Bound to mBackgroundThread's looper, so each task posted here runs one at a time on that
     * thread; it is also passed to the transfer manager and the file chunk handler.
     */
    private Handler mBackgroundHandler;

    private ContentResolver mContentResolver;

    private WatchTransferManager mTransferManager;

    /**
     * Created with a null handler, so Android calls its onChange directly on the thread that
     * delivers the change. The routing work it triggers is then posted to mBackgroundHandler by
     * messageReceived.
     */
    private RequestDatabaseContentObserver mRequestsObserver;
    private SerializedRecordSyncMonitor mSerializedRecordSyncMonitor;

    private ANCSNotificationToStreamItemMapper mANCSNotificationToStreamItemMapper;

    private RemindMeLaterMonitor mRemindMeLaterMonitor;

    /**
     * Null until register creates it, and reset to null by unregister; this field is what keeps
     * the receiver from being registered twice.
     */
    private InteractionReceiver mInteractionReceiver;

    /**
     * A list of MessageHandlers for messages to be sent through to the watch
     */
    private MessageHandler[] mMessageHandlers;

    public EventManager(Context context) {
        mContext = context;

        // The thread must be started before getLooper is called, since HandlerThread returns a
        // null looper for a thread that has not started.
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());

        mContentResolver = context.getContentResolver();

        // The transfer manager and the file chunk handler below share this background handler with
        // message routing.
        mTransferManager = new WatchTransferManager(context, this.mBackgroundHandler);
        mRequestsObserver = new RequestDatabaseContentObserver(null);
        mSerializedRecordSyncMonitor = new SerializedRecordSyncMonitor(context, mContentResolver);
        mANCSNotificationToStreamItemMapper = new ANCSNotificationToStreamItemMapper(context, context.getContentResolver(), this);

        mRemindMeLaterMonitor = new RemindMeLaterMonitor(mContext, mContentResolver, this);

        MediaControlHandler mediaControlHandler = new MediaControlHandler();
        // The same MediaControlHandler instance goes to AvrcpStub and into the handler array
        // below, so both work on one object.
        AvrcpStub.getInstance().initialize(context.getContentResolver(), mediaControlHandler);

        /*
         * Setup handlers and initial state
         */
        mMessageHandlers = new MessageHandler[] { new NotificationToStreamItemMapper(context,
                this, mContentResolver),
                new FileChunkHandler(this.mTransferManager, mBackgroundHandler),
                new CalendarComplicationDataHandler(context),
                new OlioTimeHandler(),
                new WeatherComplicationDataHandler(),
                new SettingsUpdate(),
                mediaControlHandler,
                new PhoneCallActionController(),
                new FileMetadataHandler(),
                new FilterHandler(),
                new FirmwareProfileHandler(),
                new ImageUpdateHandler(),
                new MusicNotificationHandler(),
                new NavigationNotificationHandler(),
                new PersonalAssistantContextHandler(),
                new RemoteActionHandler(),
                new SerializedUnitRecordMessagePayloadHandler(),
                new SerializedUserRecordMessagePayloadHandler(),
                new SoftwarePackageHandler(),
                new SoftwareProfileHandler(),
                new StreamItemHandler(),
                new UseSampleDataUpdateHandler(),
                new BluetoothTestMessageHandler(),
                new RemindMeLaterHandler(mContext, mContentResolver),
                new RetailModeHandler(mContext), new DeviceStatusRequestHandler()
        };
    }

    /*
     * All the public interface methods to register and unregister the various components with the manager
     */
    public void register() {
        this.mTransferManager.register();
        // The true flag also delivers changes for any URI below CONTENT_URI, such as single
        // request rows.
        this.mContentResolver.registerContentObserver(RequestsContract.Requests.CONTENT_URI, true, this.mRequestsObserver);
        this.mANCSNotificationToStreamItemMapper.register();
        // The record sync monitor gets a main-looper handler, unlike the background handler used
        // for routing.
        this.mSerializedRecordSyncMonitor.register(new Handler(mContext.getMainLooper()), this.mContentResolver);
        this.mRemindMeLaterMonitor.register();

        IntentFilter intentFilter = new IntentFilter("produce_test_notification");
        // The null check stops repeated register calls from registering the receiver twice; the
        // other components here have no such guard.
        if (this.mInteractionReceiver == null) {
            this.mInteractionReceiver = new InteractionReceiver();
            this.mContext.registerReceiver(this.mInteractionReceiver, intentFilter);
        }

        // Each handler in the array is registered, in array order, after the observers and
        // monitors above.
        for(MessageHandler messageHandler : mMessageHandlers) {
            messageHandler.register();
        }
    }

    public void unregister() {
        this.mTransferManager.unregister();
        this.mContentResolver.unregisterContentObserver(this.mRequestsObserver);
        this.mANCSNotificationToStreamItemMapper.unregister();
        this.mRemindMeLaterMonitor.unregister();
        this.mSerializedRecordSyncMonitor.unregister();
        // Clearing the field after unregistering lets a later register call attach a new receiver.
        if (this.mInteractionReceiver != null) {
            this.mContext.unregisterReceiver(this.mInteractionReceiver);
            this.mInteractionReceiver = null;
        }

        for(MessageHandler messageHandler : mMessageHandlers) {
            messageHandler.unregister();
        }
    }

    /**
     * Hands a message destined for the watch, on the background thread, to every registered handler
     * that can handle it. Messages without a destination are only logged.
     * @param message the incoming message
     */
    @Override
    public void messageReceived(Message message) {
        // A null message, or one with no destination, is never routed. Such a message is logged
        // only when it has a payload, and the log shows the payload's class name and text.
        if(message == null || message.getDestination() == null) {
            if(message != null && message.getPayload() != null) {
                ALog.e("BAD. GOT A MESSAGE WITH NO DESTINATION. HUNT THIS DOWN OTHERWISE IT WON'T GET DELIVERED: " +
                        "%s, %s", message.getPayload().getClass().getSimpleName(), message.getPayload().toString());
            }
        } else if(Objects.equals(message.getDestination(), "watch")) {
            // Only destination "watch" is routed, and any other destination is dropped silently.
            // Posting lets the caller's thread, which may be a binder or main thread, return at
            // once.
            this.mBackgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Every canHandle check runs before any handle call, so a handler that
                        // changes state while handling cannot change which others receive this
                        // message. Example: if the handlers at array positions 2 and 5 accept,
                        // position 2 handles first, then 5.
                        ArrayList<MessageHandler> validHandlers = new ArrayList<MessageHandler>(mMessageHandlers.length);

                        // Determine what can handle the message
                        for(MessageHandler mh : mMessageHandlers) {
                            if(mh.canHandle(message)) {
                                validHandlers.add(mh);
                            }
                        }

                        // Let each of the handlers handle the message in whatever way it needs
                        for(MessageHandler mh : validHandlers) {
                            mh.handle(mContext, message);
                        }
                    } catch(Exception e) {
                        // Catching here stops one failing handler from ending the background
                        // looper. The handlers after it in the list are skipped for this message
                        // only.
                        ALog.e("Error in handling an incoming notification", e);
                    }
                }
            });
        }
    }

    /**
     * Called after a Bluetooth reset; only the serialized record sync monitor is reset here.
     */
    public void onBluetoothReset() {
        this.mSerializedRecordSyncMonitor.reset();
    }

    private void produceTestNotification(Date date) {
        // Puts the weekday, month name and day on three separate lines for the notification's
        // bottom text.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE\nMMMMM\ndd");

        // Copied into an ArrayList because the list from Arrays.asList cannot shrink; LATER is
        // removed so the random branch never picks it.
        List<NotificationFilters.Category> categories = new ArrayList<>(Arrays.asList(NotificationFilters.Category.values()));
        categories.remove(NotificationFilters.Category.LATER);

        NotificationFilters.Category randomCategory;
        // Even counts pick a random other category and odd counts pick LATER. Example: on the
        // first call the counter is 0, so a random category is chosen with text "Hello (1)"; on
        // the second call the counter is 1, so LATER is chosen with text "Hello (2)".
        if (sMessageNum % 2 == 0) {
            Random random = new Random();
            randomCategory = categories.get(random.nextInt(categories.size()));
        } else {
            randomCategory = NotificationFilters.Category.LATER;
        }

        ALog.d("Producing test notification : " + randomCategory.toString());

        // Builds a watch-bound StreamItem carrying three phone-bound actions and a dismiss action,
        // each wrapped in its own message.
        Message message = new MessageBuilder().setDestination("watch").setPayload(
                new StreamItemBuilder().
                        setDateCreated(date).
                        setTag("com.google.android.talk:chat:2").
                        setAndroidNotificationId(0).
                        setOverviewTopText("Hello (" + (++sMessageNum) + ")").
                        setOverviewBottomText(dateFormat.format(date)).
                        setDetailTitle("Welcome to Olio").
                        setDetailText("Lorem ipsum dolor sit amet, " +
                                "consectetur adipisicing elit, sed do eiusmod tempor incididunt ut labore et " +
                                "dolore magna aliqua. Ut enim ad minim veniam, quis nostrud exercitation " +
                                "ullamco laboris nisi ut aliquip ex ea commodo consequat. Duis aute irure dolor " +
                                "in reprehenderit in voluptate velit esse cillum dolore eu fugiat nulla pariatur. " +
                                "Excepteur sint occaecat cupidatat non proident, sunt in culpa qui officia " +
                                "deserunt mollit anim id est laborum.").
                        setDisplayType(StreamItem.DisplayType.LAUNCH_DETAIL).
                        setVibrationType(StreamItem.VibrationType.ONCE).
                        setStreamType(StreamItem.StreamType.EARLIER).
                        addActionToActionList(new MessageBuilder().
                                setDestination("phone").
                                setAction(Message.Action.CREATE_OR_UPDATE).
                                setPayload(new AndroidActionBuilder().
                                        setTitle("Action 1").
                                        build()).
                                build()).
                        addActionToActionList(new MessageBuilder().
                                setDestination("phone").
                                setAction(Message.Action.CREATE_OR_UPDATE).
                                setPayload(new AndroidActionBuilder().
                                        setTitle("Action 2").
                                        build()).
                                build()).
                        addActionToActionList(new MessageBuilder().
                                setDestination("phone").
                                setAction(Message.Action.CREATE_OR_UPDATE).
                                setPayload(new AndroidActionBuilder().
                                        setTitle("Action 3").
                                        build()).
                                build()).
                        setDefaultActionIndex(2).
                        setDismissAction(new MessageBuilder().
                                setDestination("phone").
                                setAction(Message.Action.CREATE_OR_UPDATE).
                                setPayload(new AndroidActionBuilder().
                                        setTitle("Dismiss").
                                        build()).
                                build()).
                        setNotificationCategory(randomCategory).
                        build()
        ).build();

        // Goes through the same routing as real messages, so it reaches the background thread and
        // every handler whose canHandle accepts it.
        messageReceived(message);
    }

    /**
     * Feeds pending request rows into messageReceived; it is attached in register and detached in
     * unregister.
     */
    private class RequestDatabaseContentObserver extends ContentObserver {

        public RequestDatabaseContentObserver(Handler handler) {
            super(handler);
        }

        /**
         * Returns true if you wish to be notified of changes that were made by you
         */
        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Only URIs that the provider's matcher maps to code 2 are read; self changes and all
            // other URIs are ignored.
            if (!selfChange &&
                    RequestProvider.sUriMatcher.match(uri) == 2) {

                RequestsContract.Requests.MessageStatus messageStatus =
                        RequestsContract.Requests.getMessage(mContentResolver, uri);
                if (messageStatus.status == RequestsContract.Requests.STATUS_PENDING) {

                    Message message = messageStatus.message;
                    if (message != null) {

                        ALog.d("EventManager, " +
                                "Sending a outbound request to the Phone");

                        // A message passes this test if its payload is a StreamItem or its
                        // destination is "watch". messageReceived still drops anything whose
                        // destination is not "watch".
                        if (message.getPayload() != null &&
                                (message.getPayload() instanceof StreamItem ||
                                        "watch".equals(message.getDestination()))) {
                            messageReceived(message);
                        }
                    }
                }
            }
        }
    }

    /**
     * Registered in register for the "produce_test_notification" action only.
     */
    private class InteractionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("produce_test_notification")) {
                // Defaults to the current time. A "date" extra replaces it only when the extra is
                // a Date; any other extra type is ignored.
                Date date = GregorianCalendar.getInstance().getTime();

                if (intent.hasExtra("date")) {
                    Serializable extra = intent.getSerializableExtra("date");
                    if (extra instanceof Date) {
                        date = (Date) extra;
                    }
                }
                // Runs on the receiver's thread and builds the message there, then messageReceived
                // posts the routing to the background thread.
                produceTestNotification(date);
            }
        }
    }
}
