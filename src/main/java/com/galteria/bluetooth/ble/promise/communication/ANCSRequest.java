/*
 * Fetches or removes one phone notification over the ANCS GATT service, based on a
 * notification-source update parsed from the constructor's bytes, and reports the outcome through
 * a jdeferred promise returned by makeRequest. Added or modified events write an attribute request
 * to the ANCS control point, collect the reply from the data source characteristic through
 * BleClient progress callbacks, and store the finished notification through the ContentResolver.
 * Removal events delete matching stored rows without any Bluetooth traffic. In the first five
 * minutes after connectionStartTime a partial request is sent, and it may escalate to a full
 * request from inside the progress callback while reusing the same deferred. Most settlement of
 * the deferred is posted to mainHandler.
 */
package com.galteria.bluetooth.ble.promise.communication;

import android.content.ContentResolver;
import android.os.Handler;
import android.os.SystemClock;

import com.galteria.bluetooth.ble.BleDefinedUUIDs;
import com.galteria.bluetooth.ble.promise.BleClient;
import com.galteria.bluetooth.ble.promise.BleDeferredException;
import com.galteria.communication.bluetooth.channel_messages.ANCSNotification;
import com.galteria.communication.bluetooth.channel_messages.ANCSNotificationUpdate;
import com.galteria.communication.messages.Message;
import com.galteria.communication.notifications.NotificationContract;
import com.galteria.data.object.analytics.DumpsysBatteryStatsHelper;
import com.galteria.util.ALog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.ProgressCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class ANCSRequest implements BleRequest {

    /**
     * Shared by all instances and read only when a partially fetched notification is checked
     * against it, where it is compared with getANCSDate as wall-clock milliseconds. At its default
     * of 0 no notification counts as older, so those fall through to a full request.
     */
    protected static long cachedLastDisconnectTime = 0;
    /**
     * Compared against SystemClock.elapsedRealtime(), so it must be in that clock's milliseconds.
     * Left at 0, every request is full once the device has been up more than five minutes.
     */
    protected static long connectionStartTime = 0;

    /**
     * 1000 * 60 * 3 = 180,000 ms, three minutes.
     */
    protected static long LAST_DISCONNECT_TIME_FUZZ = 1000 * 60 * 3;
    /**
     * 1000 * 60 * 4 = 240,000 ms, four minutes.
     */
    protected static long TIME_AFTER_CONNECT_TO_CLEAR_STALE_NOTIFICATIONS = 1000 * 60 * 4;

    /**
     * Matched against arg1 of a WriteCharacteristicFailedWithStatus failure from the control point
     * write, which leads to rejection with DataNoLongerAvailable.
     */
    public static int ANCS_ERROR_INVALID_PARAMETER = 162;

    /**
     * Stops a pending control point write and detaches this request from characteristic updates so
     * late data source bytes are ignored. A still-pending deferred is rejected with Cancelled
     * synchronously on the caller's thread rather than through mainHandler.
     */
    @Override
    public void cancel() {
        ALog.d("RequestManager ANCSRequest: Cancelling ANCSRequest");
        client.cancelWriteCharacteristic();
        client.unregisterUpdateForCharacteristicChanges(this);
        if (deferred != null && deferred.isPending()) {
            ALog.d("RequestManager ANCSRequest:  Rejecting the ANCSRequest");
            if (deferred != null && deferred.isPending()) {
                deferred.reject(new BleRequestException("ANCSRequest cancelled", BleRequestException.ExceptionReason.Cancelled));
            }
        }
    }

    /**
     * Parsed from the constructor's body; its event type selects fetch or removal, and its ID goes
     * into the attribute request.
     */
    ANCSNotificationUpdate notificationUpdate;
    /**
     * Rebuilt on each requestANCS call and filled by data source bytes; both the progress callback
     * and ancsNotificationReceived read it.
     */
    ANCSNotification notification;
    private BleClient client;

    private Handler mainHandler;
    private ContentResolver contentResolver;
    /**
     * Value passed to resolve when a notification is stored; it starts null and this class never
     * assigns it.
     */
    Message message = null;

    /**
     * 300,000 ms. Example: a connection that started 360,000 ms ago gets a full attribute request,
     * while one that started 120,000 ms ago gets a partial one.
     */
    private final static long ANCS_SYNC_TIME = TimeUnit.MINUTES.toMillis(5);

    /**
     * Only stores collaborators and parses body; no Bluetooth work starts until makeRequest.
     */
    public ANCSRequest(BleClient client, Handler mainHandler, byte[] body, ContentResolver contentResolver) {
        this.client = client;
        this.mainHandler = mainHandler;
        this.contentResolver = contentResolver;
        notificationUpdate = new ANCSNotificationUpdate(body);
        ALog.d("RequestManager ANCSRequest: ANCSRequest: created. New notification update: " + notificationUpdate.toString());
    }

    /**
     * isFullANCSRequest picks which attribute set is requested and which completeness test ends
     * collection. It is called from makeRequest and again from ancsNotificationReceived to
     * escalate; each call replaces notification and registers a fresh update listener, while the
     * same deferred field stays in use.
     */
    private void requestANCS(final boolean isFullANCSRequest) {
        ALog.d("RequestManager ANCSRequest: new request, isFullRequest: %b", isFullANCSRequest);
        notification = new ANCSNotification(notificationUpdate.getID());

        DumpsysBatteryStatsHelper.getInstance().log("bt_update=ancs_rqst is_full_ancs_rqst=%b", isFullANCSRequest);

        // Every event type other than added or modified is handled as a removal in the else
        // branch.
        if (
                notificationUpdate.getEventType() == ANCSNotificationUpdate.EventType.added ||
                        notificationUpdate.getEventType() == ANCSNotificationUpdate.EventType.modified) {
            if (notification == null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        deferred.reject(new BleRequestException("ANCSNotification null for a NotificationUpdate. This should never happen", BleRequestException.ExceptionReason.BadANCSNotification));
                    }
                });
            } else {
                ALog.d("RequestManager ANCSRequest: ANCSRequest notificationUpdate, added update %d", notification.getIdInteger());
                // The update's ID integer overwrites whatever the constructor derived, before any
                // data arrives.
                notification.setIdInteger(notificationUpdate.getIDInteger());
                notification.setCategory(notificationUpdate.getCategory());
                notification.setNotificationCenterStatus(notificationUpdate.getEventType());

                byte[] writeData;

                if (isFullANCSRequest) {
                    writeData = ANCSNotification.getNotificationAttributes(notificationUpdate.getID());
                } else {
                    writeData = ANCSNotification.getPartialRequestNotificationAttributes(notificationUpdate.getID());
                }

                // When no attribute request can be built, the request resolves with null and
                // nothing is written.
                if (writeData == null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (deferred.isPending()) {
                                deferred.resolve(null);
                            }
                        }
                    });
                    return;
                }

                // Registration happens before the control point write so that data source bytes
                // sent in reply to the write reach this progress callback.
                client.updateForCharacteristicChanges(this)
                        .done(new DoneCallback<Void>() {
                            @Override
                            public void onDone(Void result) {
                                ALog.d("RequestManager ANCSRequest: ANCSRequest Got DoneCallback for updatesForCharacteristicChanges on the dataCharacteristic. ");
                            }
                        })
                        .fail(new FailCallback<BleDeferredException>() {
                            @Override
                            public void onFail(BleDeferredException result) {
                                ALog.d("RequestManager ANCSRequest: ANCSRequest Error getting updates for the data characteristic");
                            }
                        })
                        .progress(new ProgressCallback<BleClient.CharacteristicChange>() {
                            @Override
                            public void onProgress(final BleClient.CharacteristicChange characteristicChange) {
                                ALog.v("RequestManager ANCSRequest: progress called for the data characteristic %s", characteristicChange.characteristicUUID.toString());
                                // Changes from any other service or characteristic are ignored.
                                // Each data source chunk is fed into notification until the
                                // completeness test for this request kind passes.
                                if (BleDefinedUUIDs.Service.ANCS_SERVICE.equals(characteristicChange.serviceUUID) && BleDefinedUUIDs.Characteristic.ANCS_DATA_SOURCE.equals(characteristicChange.characteristicUUID)) {
                                    ALog.v("RequestManager ANCSRequest: progress called for the ANCS_DATA_SOURCE");
                                    notification.receivedData(characteristicChange.bytes, isFullANCSRequest);

                                    // For a full request the notification is handled before
                                    // unregistering, because the full path in
                                    // ancsNotificationReceived never registers again.
                                    if (isFullANCSRequest && notification.hasCompleteAttributeSet()) {
                                        ALog.d("RequestManager ANCSRequest:  progress called for the ANCS_DATA_SOURCE notification has complete attributeset");
                                        ancsNotificationReceived(notification, true);

                                        client.unregisterUpdateForCharacteristicChanges(ANCSRequest.this);
                                    } else if (!isFullANCSRequest && notification.hasCompletePartialRequestAttributeSet()) {
                                        ALog.d("RequestManager ANCSRequest: progress called for the ANCS_DATA_SOURCE notification has partial attributeset");
                                        // Unregistering comes before ancsNotificationReceived here
                                        // because the partial path may call requestANCS(true),
                                        // which registers this object again; unregistering
                                        // afterwards would drop that new registration.
                                        client.unregisterUpdateForCharacteristicChanges(ANCSRequest.this);

                                        ancsNotificationReceived(notification, false);
                                    } else {
                                        ALog.d("RequestManager ANCSRequest: progress called for the ANCS_DATA_SOURCE notification does not have complete attributeset");
                                        // Incomplete data only reports progress, with null, so the
                                        // promise stays pending until more chunks arrive.
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (deferred.isPending()) deferred.notify(null);
                                            }
                                        });
                                    }
                                }
                            }
                        }).fail(new FailCallback<BleDeferredException>() {
                    @Override
                    public void onFail(BleDeferredException result) {
                    }
                })
                        .done(new DoneCallback<Void>() {
                            @Override
                            public void onDone(Void result) {
                                ALog.d("RequestManager ANCSRequest: Got done callback for one ANCSRequest");
                            }
                        });

                // The written bytes ask for the notification's attributes; the replies arrive on
                // the data source through the progress callback above, not in this write's result.
                client.writeCharacteristic(new BleClient.CharacteristicChange(BleDefinedUUIDs.Service.ANCS_SERVICE,
                        BleDefinedUUIDs.Characteristic.ANCS_CONTROL_POINT, writeData))
                        .done(new DoneCallback<BleClient.CharacteristicChange>() {
                            @Override
                            public void onDone(BleClient.CharacteristicChange result) {
                                ALog.d("RequestManager ANCSRequest: ANCSRequest Successfully wrote control characteristic");
                            }
                        }).fail(new FailCallback<BleDeferredException>() {
                    @Override
                    public void onFail(BleDeferredException result) {
                        // Other write failures are only logged, and the deferred stays pending.
                        if (result.exceptionReason == BleDeferredException.ExceptionReason.WriteCharacteristicFailedWithStatus && result.exceptionData.arg1() == ANCS_ERROR_INVALID_PARAMETER) {
                            ALog.d("RequestManager ANCSRequest: Requested data no longer exists");
                            deferred.reject(new BleRequestException("Requested data no longer exists", BleRequestException.ExceptionReason.DataNoLongerAvailable));
                        }
                        ALog.d("RequestManager ANCSRequest: ANCSRequest Error writing the control characteristic", result);
                    }
                })
                ;
            }

        } else {
            ALog.d("RequestManager ANCSRequest: ANCSRequest notificationUpdate, removal %d", notification.getIdInteger());
            // Removal deletes every stored notification matching the little-endian ID by its
            // hashed id. The loop variable shadows the field, so the removeNotification call after
            // the loop uses the field's ID integer.
            List<ANCSNotification> notifications = ANCSNotification.notificationsForANCSId(notificationUpdate.getLittleEndianIDInteger(), contentResolver);
            for (ANCSNotification notification : notifications) {
                NotificationContract.Notifications.delete(contentResolver, notification.hashedId());
            }
            ANCSNotification.removeNotification(notification.getIdInteger(), contentResolver);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (deferred.isPending()) {
                        deferred.resolve(null);
                    }
                }
            });
        }
    }

    /**
     * Deferred of the request in flight. makeRequest stores it only when none is pending, and it
     * stays set after settlement, so the next makeRequest can proceed once it is no longer
     * pending.
     */
    private Deferred<Message, BleRequestException, Void> deferred;

    /**
     * Returns a new promise on each call. If an earlier request is still pending, the new one is
     * rejected with CalledTwice on mainHandler and the earlier one keeps running. Otherwise the
     * new deferred becomes the field and the fetch or removal starts synchronously.
     */
    @Override
    public Promise<Message, BleRequestException, Void> makeRequest() {
        final Deferred<Message, BleRequestException, Void> deferred = new DeferredObject<>();
        final Promise<Message, BleRequestException, Void> promise = deferred.promise();

        if (notificationUpdate != null) {
            ALog.d("RequestManager ANCSRequest:  makeRequest called: %s", Arrays.toString(notificationUpdate.getID()));
        }

        ALog.d("RequestManager ANCSRequest: cachedLastDisconnectTime: %d", cachedLastDisconnectTime);
        if (this.deferred != null && this.deferred.isPending()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Here deferred is the local variable, which shadows the field, so only the
                    // second caller's promise is rejected.
                    if (deferred != null && deferred.isPending()) {
                        ALog.d("RequestManager ANCSRequest:  an ancsrequest is already running. cancelling: %d", notification.getIdInteger());
                        deferred.reject(new BleRequestException("An ANCS request is already running", BleRequestException.ExceptionReason.CalledTwice));
                    }
                }
            });

        } else {
            this.deferred = deferred;
            // Example: with connectionStartTime at 60,000 and elapsedRealtime at 400,000, the
            // difference of 340,000 exceeds 300,000, so the full attribute set is requested.
            if (SystemClock.elapsedRealtime() - connectionStartTime > ANCS_SYNC_TIME) {
                ALog.d("ANCSRequest: shouldsync sync full message");
                requestANCS(true);
            } else {
                ALog.d("ANCSRequest: shouldsync sync partial message");
                requestANCS(false);
            }
        }

        return promise;
    }

    /**
     * Called from the progress callback once collection completes. A full result is stored and
     * resolves with message, but only when title and message are both present; otherwise the
     * deferred is not settled here. A partial result decides whether to skip the notification,
     * reuse a stored record, or fetch everything.
     */
    private void ancsNotificationReceived(ANCSNotification notification, boolean succeeded) {
        ALog.d("RequestManager ANCSRequest: ANCSRequest ancsNotificationReceived(): %b", succeeded);
        if (succeeded) {
            if (notification != null && notification.getTitle() != null && notification.getMessage() != null) {

                ALog.d("RequestManager ANCSRequest: ANCSRequest ancsNotificationReceived() conditionalAddANCSNotification()");
                ALog.d("RequestManager ANCSRequest: Adding an ANCS notification %s, %s", notification.getTitle(), notification.getMessage());
                ANCSNotification.conditionalAddANCSNotification(notification, contentResolver);

                ALog.d("RequestManager ANCSRequest: ANCSRequest Resolved the data characteristic for this notification");
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (deferred != null && deferred.isPending()) {
                            deferred.resolve(message);
                        }
                    }
                });
            }
        } else {
            ALog.d("RequestManager ANCSRequest the ANCSDate: %d current date: %d", notification.getANCSDate(), System.currentTimeMillis());
            // Example: if now is 200,000,000 ms, any ANCS date below 113,600,000 (now minus
            // 86,400,000) resolves with null and nothing is stored.
            if (notification.getANCSDate() < (System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1))) {
                ALog.d("RequestManager ANCSRequest: This notification is older than a day - don't bother downloading");
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (deferred != null && deferred.isPending()) {
                            deferred.resolve(null);
                        }
                    }
                });
            } else if (notification.getANCSDate() < cachedLastDisconnectTime) {
                // The notification predates the last disconnect, so it may already be stored.
                // updateId returning true resolves without a full fetch, and false falls back to a
                // full request.
                if (ANCSNotification.updateId(notification, contentResolver)) {
                    ALog.d("RequestManager ANCSRequest: ANCSRequest Resolved the data characteristic for this notification");
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (deferred != null && deferred.isPending()) {
                                deferred.resolve(message);
                            }
                        }
                    });
                } else {
                    ALog.d("RequestManager ANCSRequest: Requesting full value because notifications matched");
                    requestANCS(true);
                }
            } else {
                // In this branch the notification is newer than the last disconnect, so it is
                // fetched in full.
                ALog.d("RequestManager ANCSRequest: Requesting full value because this notification came after lastDisconnectTime");
                requestANCS(true);
            }
        }
    }
}
