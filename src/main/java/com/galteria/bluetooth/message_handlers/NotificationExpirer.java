/*
 * Hides stream items once their expiry delay has passed. It schedules a delayed runnable on the
 * given Handler, and that runnable marks the notification invisible. All access to the set of
 * pending runnables goes through handler posts, so it happens on the handler's thread. register
 * creates the set and must run before items arrive. unregister cancels every pending runnable and
 * drops the set.
 */
package com.galteria.bluetooth.message_handlers;

import android.content.ContentResolver;
import android.os.Handler;

import com.galteria.communication.notifications.NotificationContract;
import com.galteria.communication.notifications.new_notifications.StreamItem;
import com.galteria.util.ALog;

import java.util.HashSet;

class NotificationExpirer {
    private Handler handler;
    /**
     * Pending expiry runnables, kept so that unregister can cancel them; created by register.
     */
    HashSet<Runnable> expirationRunnables;

    NotificationExpirer(Handler handler) {
        this.handler = handler;
    }

    void streamItemReceived(final StreamItem item, final ContentResolver contentResolver) {
        // Items without an expiry delay are never scheduled and stay visible.
        if (item.getExpiresAfter() != null) {
            ALog.d("NotificationExpirer: stream item expires in: %d", item.getExpiresAfter());
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    NotificationContract.Notifications.setInvisible(contentResolver, item.getNotificationId());
                    // A runnable removes itself from the set once it has fired.
                    expirationRunnables.remove(this);
                }
            };
            // Adding to the set and scheduling happen together on the handler thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    expirationRunnables.add(r);
                    // postDelayed takes milliseconds, so a value of 5000 hides the item five
                    // seconds later.
                    handler.postDelayed(r, item.getExpiresAfter().longValue());
                }
            });
        }
    }

    public void register() {
        expirationRunnables = new HashSet<>();
    }

    public void unregister() {
        // Takes the current set now, so the posted cleanup cancels exactly the runnables pending
        // at this call.
        final HashSet<Runnable> runnables = expirationRunnables;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (runnables != null) {
                    for (Runnable r : runnables) {
                        handler.removeCallbacks(r);
                    }
                }
                // The field is cleared only if no later register has put a new set in place before
                // this runnable ran.
                if (expirationRunnables == runnables) {
                    expirationRunnables = null;
                }
            }
        });
    }
}
