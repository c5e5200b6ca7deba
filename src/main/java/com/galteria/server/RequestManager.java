/*
 * Queues outgoing messages as rows in the requests provider and, for callers that ask for one,
 * returns a promise that settles when that row reaches a final status. The singleton keeps
 * callbackCache, which maps inserted row ids to deferreds and is shared by insert callbacks, a
 * content observer on a background thread and a Bluetooth status listener.
 * initializeRequestManager must run first to start the observer and the listener; until then,
 * cached deferreds settle only through their timeout. Settlements are posted to the handler given
 * at enqueue time, and a watch disconnect rejects every waiting request.
 */
package com.galteria.server;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Loader;
import android.content.UriMatcher;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.support.annotation.NonNull;

import com.galteria.communication.messages.Message;
import com.galteria.data.object.bluetooth_status.BluetoothNotificationObserver;
import com.galteria.data.object.bluetooth_status.BluetoothStatus;
import com.galteria.data.object.bluetooth_status.BluetoothStatusLoader;
import com.galteria.server.request.RequestsContract;
import com.galteria.util.ALog;
import com.galteria.util.RecoveryTimer;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class RequestManager {

    interface RequestProgress {
        long requestRow();
    }

    /**
     * Rejects itself if still pending 15 minutes after construction; resolve and reject both
     * dispose the timer, so the countdown cannot fire afterwards. handler is where RequestManager
     * posts this deferred's settlements.
     */
    public static class RequestManagerDeferred extends DeferredObject<Void, Void, RequestProgress> {
        RecoveryTimer timer;
        Handler handler;

        private Runnable timeOutRunnable = new Runnable() {
            @Override
            public void run() {
                // The timer can fire after a status change has already settled the deferred, so it
                // rejects only a pending one.
                if (isPending()) {
                    reject(null);
                }
            }
        };

        public RequestManagerDeferred(Handler handler, Context context) {
            this.handler = handler;
            timer = new RecoveryTimer(String.format(Locale.US, "com.galteria.bluetoothancs.RequestManager.deferredCountdown-%s", Long.toString(SystemClock.elapsedRealtime())), false);
            timer.init(context, handler);
            // The countdown starts here, before the request is inserted, so time spent on the
            // insert counts against the 15 minutes.
            timer.startOrRestart(TimeUnit.MINUTES.toMillis(15), timeOutRunnable);
        }

        @Override
        public Deferred<Void, Void, RequestProgress> notify(RequestProgress progress) {
            // Progress that arrives after resolve or reject is logged and dropped instead of being
            // forwarded.
            if (isPending()) {
                return super.notify(progress);
            }

            ALog.e("MessageRequestManager notify failed");

            return this;
        }

        @Override
        public Deferred<Void, Void, RequestProgress> reject(Void reject) {
            timer.dispose();
            return super.reject(reject);
        }

        @Override
        public Deferred<Void, Void, RequestProgress> resolve(Void resolve) {
            timer.dispose();
            return super.resolve(resolve);
        }
    }

    private static final String REQUEST_MANAGER_BACKGROUND_THREAD = "com.galteria.RequestManagerThread";

    private static RequestManager SINGLETON = new RequestManager();

    public static RequestManager getInstance() {
        return SINGLETON;
    }

    private RequestManager() {
    }

    private ContentResolver contentResolver = null;
    private RequestManagerObserver observer = null;
    private HandlerThread observerThread = null;
    private Handler observerHandler = null;
    private BluetoothStatusLoader bluetoothStatusLoader = null;
    private BluetoothOnLoadListener bluetoothListener = null;

    /**
     * Static and shared by both enqueue methods, so one hourly throttle covers them both; because
     * it starts at 0, the first enqueue always purges.
     */
    private static long deleteOldRequestsLastTime = 0;

    /**
     * Maps the row id returned by the insert to its deferred; entries leave when the row reports a
     * final status or when the watch disconnects.
     */
    private ConcurrentHashMap<Long, RequestManagerDeferred> callbackCache = new ConcurrentHashMap<>();


    /**
     * The observer and the loader are built only when null, so repeated calls leave them in place,
     * but each call replaces contentResolver, which the observer and the Bluetooth listener use.
     */
    public synchronized void initializeRequestManager(ContentResolver resolver, Context context) {
        contentResolver = resolver;

        if (observer == null) {
            observerThread = new HandlerThread(REQUEST_MANAGER_BACKGROUND_THREAD);
            observerThread.start();
            observerHandler = new Handler(observerThread.getLooper());
            observer = new RequestManagerObserver(observerHandler);
            // Passing true makes per-row URIs under CONTENT_URI, such as a single request's id,
            // reach onChange.
            resolver.registerContentObserver(RequestsContract.Requests.CONTENT_URI, true, observer);
        }

        if (bluetoothStatusLoader == null) {
            final int BLUETOOTH_ON_LOAD_ID = 543324;
            bluetoothStatusLoader = new BluetoothStatusLoader(context);
            bluetoothStatusLoader.startLoading();

            bluetoothListener = new BluetoothOnLoadListener();
            bluetoothStatusLoader.registerListener(BLUETOOTH_ON_LOAD_ID, bluetoothListener);
        }
    }

    /**
     * Unregisters the observer before quitting its thread so no further changes are dispatched to
     * that looper; nulling every field lets a later initializeRequestManager rebuild them.
     * Deferreds already in callbackCache stay there.
     */
    public void destroyRequestManager() {
        if (observer != null) {
            contentResolver.unregisterContentObserver(observer);
            observer = null;
        }

        if (observerThread != null) {
            observerThread.quit();
            observerThread = null;
            observerHandler = null;
        }

        if (bluetoothStatusLoader != null) {
            bluetoothStatusLoader.unregisterListener(bluetoothListener);
            bluetoothStatusLoader.stopLoading();
            bluetoothStatusLoader = null;
            bluetoothListener = null;
        }
    }

    /**
     * An id of -1 means no request, and nothing is written; any other id is turned into its row
     * URI.
     */
    public static void updateStatusForRequest(long id, int status, ContentResolver contentResolver) {
        if (id != -1L) {
            ALog.d("MessageRequestManager: updating status for request: %d", id);
            RequestsContract.Requests.setStatusForRequest(contentResolver, RequestsContract.Requests.uriForId(id), status);
        }
    }

    public static void updateStatusForRequest(Uri uri, int status, ContentResolver contentResolver) {
        ALog.d("MessageRequestManager: updateStatusForRequest for URI: %s and status %d", uri.toString(), status);
        RequestsContract.Requests.setStatusForRequest(contentResolver, uri, status);
    }

    /**
     * Needs a request, a resolver and a connected watch; if any is missing, the returned promise
     * is rejected through a post to networkHandler. context is used only for the deferred's timer.
     */
    public Promise<Void, Void, RequestProgress> enqueueRequestWithPromise(final ContentResolver contentResolver, final Message request, final Handler networkHandler, Context context) {
        final RequestManagerDeferred deferred = new RequestManagerDeferred(networkHandler, context);
        ALog.d("MessageRequestManager: enqueueRequestWithPromise called");

        Promise<Void, Void, RequestProgress> toReturn;

        if (request != null && contentResolver != null && BluetoothStatus.isBluetoothConnected(contentResolver, BluetoothNotificationObserver.Platform.WATCH)) {
            // The insert completes asynchronously, so the deferred is cached only once its row id
            // arrives; a null id or a failed insert rejects it on networkHandler.
            RequestsContract.Requests.insertAsyncWithPromise(contentResolver, request, networkHandler)
                    .done(new DoneCallback<Long>() {
                        @Override
                        public void onDone(Long returnUri) {
                            ALog.d("MessageRequestManager: Got done callback");
                            if (returnUri != null) {
                                callbackCache.put(returnUri, deferred);
                            } else {
                                networkHandler.post(new Runnable() {
                                    public void run() {
                                        deferred.reject(null);
                                    }
                                });
                            }
                        }
                    })
                    .fail(new FailCallback<Throwable>() {
                        @Override
                        public void onFail(Throwable throwable) {
                            ALog.e("MessageRequestManager: Unable to insert in RequestManager", throwable, new Object[0]);
                            networkHandler.post(new Runnable() {
                                public void run() {
                                    deferred.reject(null);
                                }
                            });
                        }
                    });

            // Purge old requests at most once an hour
            long HOURS_AGO_FOR_DELETE = TimeUnit.HOURS.toMillis(1);
            // With the last purge at t, a call at t plus 30 minutes gives a cutoff of t minus 30
            // minutes, which is before t, so nothing is purged; a call at t plus 61 minutes gives
            // t plus 1 minute and purges. The purge does not wait for the insert above.
            long deleteOlderThanDate = System.currentTimeMillis() - HOURS_AGO_FOR_DELETE;
            if (deleteOldRequestsLastTime < deleteOlderThanDate) {
                deleteOldRequestsLastTime = System.currentTimeMillis();
                RequestsContract.Requests.deleteOldRequests(contentResolver);
            }

            toReturn = deferred.promise();
        } else {
            ALog.w("Tried to enqueue a null request.");
            networkHandler.post(new Runnable() {
                public void run() {
                    deferred.reject(null);
                }
            });
            toReturn = deferred.promise();
        }

        return toReturn;
    }

    /**
     * Fire-and-forget form: no deferred and no Bluetooth check, but the same shared hourly purge
     * applies.
     */
    public static void enqueueRequest(Context context, Message request) {
        if (request != null && context != null) {
            RequestsContract.Requests.insertAsync(context.getContentResolver(), request);

            // Purge old requests at most once an hour
            long HOURS_AGO_FOR_DELETE = TimeUnit.HOURS.toMillis(1);
            long deleteOlderThanDate = System.currentTimeMillis() - HOURS_AGO_FOR_DELETE;
            if (deleteOldRequestsLastTime < deleteOlderThanDate) {
                deleteOldRequestsLastTime = System.currentTimeMillis();
                RequestsContract.Requests.deleteOldRequests(context.getContentResolver());
            }
        } else {
            ALog.w("Tried to enqueue a null request.");
        }
    }

    /**
     * Inserts all the messages as one batch, with no purge, no Bluetooth check and no promise.
     */
    public static void enqueueRequests(@NonNull ContentResolver resolver, @NonNull Message... requests) {
        RequestsContract.Requests.batchInsertAsync(resolver, requests);
    }


    /**
     * onChange runs on observerHandler's thread and turns changes in a row's status into
     * settlements of the matching deferred.
     */
    private class RequestManagerObserver extends ContentObserver {

        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

        public RequestManagerObserver(Handler handler) {
            super(handler);
            // # matches a numeric segment, so only single-row request URIs match 0; any other URI
            // is ignored.
            matcher.addURI("com.galteria.server.request.Requests", "/requests/#", 0);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);

            if (matcher.match(uri) == 0) {
                RequestsContract.RequestsContractRequest request = RequestsContract.RequestsContractRequest.requestFromUri(contentResolver, uri);
                if (request != null) {
                    int requestStatus = request.getStatus();
                    // The last path segment is the row id, the same key the insert callback
                    // stored.
                    long uriKey = Long.valueOf(uri.getLastPathSegment());
                    // The entry is removed only for a final status (4 or 0); the row's own insert
                    // (status 2) may be seen after the entry was stored and must leave it waiting.
                    final RequestManagerDeferred deferred = (requestStatus == RequestsContract.Requests.STATUS_SUCCESSFUL || requestStatus == RequestsContract.Requests.STATUS_FAILED) ? callbackCache.remove(uriKey) : null;
                    // Removing the entry before posting means only one final status change per row
                    // can settle the deferred; the post moves that settlement onto the handler
                    // given at enqueue time.
                    if (deferred != null) {
                        switch (requestStatus) {
                            case RequestsContract.Requests.STATUS_SUCCESSFUL:
                                deferred.handler.post(new Runnable() {
                                    public void run() {
                                        // A timeout or a disconnect may already have settled the
                                        // deferred, so only a pending one is resolved.
                                        if (deferred.isPending()) {
                                            deferred.resolve(null);
                                        } else {
                                            ALog.d("MessageRequestManager: No deferred. Most likely already resolved");
                                        }
                                    }
                                });
                                break;
                            case RequestsContract.Requests.STATUS_FAILED:
                                deferred.handler.post(new Runnable() {
                                    public void run() {
                                        if (deferred.isPending()) {
                                            deferred.reject(null);
                                        } else {
                                            ALog.d("MessageRequestManager: No deferred. Most likely already rejected");
                                        }
                                    }
                                });
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * When a Bluetooth status load shows the watch is not connected, rejects every deferred still
     * waiting in callbackCache.
     */
    private class BluetoothOnLoadListener implements Loader.OnLoadCompleteListener<BluetoothStatus> {

        @Override
        public void onLoadComplete(Loader<BluetoothStatus> loader, BluetoothStatus data) {
            if (!data.isConnected(contentResolver, BluetoothNotificationObserver.Platform.WATCH)) {
                // Posted to observerHandler so the sweep runs on the same thread as onChange and
                // never interleaves with it; removing entries during the keySet loop is allowed
                // because ConcurrentHashMap iterators tolerate concurrent changes.
                observerHandler.post(new Runnable() {
                    public void run() {
                        for (final Long key : callbackCache.keySet()) {
                            final RequestManagerDeferred deferred = callbackCache.remove(key);
                            // remove returns null if another path already took the entry, and the
                            // pending check skips deferreds the timeout has already rejected.
                            if (deferred != null && deferred.isPending()) {
                                deferred.handler.post(new Runnable() {
                                    public void run() {
                                        // Checked again on the target handler, since the deferred
                                        // may have settled between posting and running.
                                        if (deferred.isPending()) {
                                            deferred.reject(null);
                                        }
                                    }
                                });
                            }
                        }

                        // Each visited entry is removed in the loop, including those whose
                        // rejection is still queued on their handler.
                    }
                });
            }
        }
    }
}
