/*
 * Watches a content URI and forwards changed sync payloads to adapters. After register, each
 * change from another process is hashed by the subclass. A hash equal to the last one seen for
 * that URI path is logged as a duplicate. Any other change loads the payload, records its hash and
 * passes it to every adapter from syncAdapters.
 */
package com.galteria.olios.model;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.galteria.communication.messages.MessagePayload;
import com.galteria.util.ALog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class SyncableMessageMonitor {
	public interface SyncAdapter {
		void payloadUpdated(final SyncableMessage syncableMessage);
	}

	public interface SyncableMessage {
		@JsonIgnore
		public MessagePayload getMessagePayload();


		@JsonIgnore
		public int getSourcePointsFlags();

		@JsonIgnore
		public int getEndPointsFlags();

		@JsonIgnore
		public String typeName();
	}

	/**
	 * Last hash per URI path; the query part is ignored, so URIs differing only in query share one
	 * entry.
	 */
	private Map<String, String> previousHashes = new HashMap<>();

	private ContentResolver contentResolver;
	private MessageContentObserver observer;

	/**
	 * After clearing, the next change on any path is treated as new and reaches the adapters.
	 */
	public void reset() {
		previousHashes.clear();
	}

	/**
	 * A second call while registered is ignored; descendant URIs are observed too, and the handler
	 * decides which thread onChange runs on.
	 */
	public void register(Handler handler, ContentResolver contentResolver) {
		if (observer != null) {
			ALog.e("SyncableMessageMonitor already registered!");
			return;
		}
		this.contentResolver = contentResolver;
		observer = new MessageContentObserver(handler);

		contentResolver.registerContentObserver(uriForRecords(), true, observer);
	}

	/**
	 * Clearing observer lets register be called again later.
	 */
	public void unregister() {
		if (observer == null) {
			ALog.e("SyncableMessageMonitor unregistered, but it's not registered!");
			return;
		}
		contentResolver.unregisterContentObserver(observer);
		observer = null;
	}

	private class MessageContentObserver extends ContentObserver {

		public MessageContentObserver(Handler handler) {
			super(handler);
		}

		@Override
		public boolean deliverSelfNotifications() {
			return false;
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			if (selfChange) {
				//only handle changes that come from outside
				return;
			}

			ALog.d("SyncableMessageMonitor: OnChange");

			String hash = hashFromUpdatedUri(uri);
			String previousHash =  previousHashes.get(uri.getPath());
			// A null hash on either side skips the duplicate branch, so such changes always reach
			// the adapters.
			if (previousHash != null && hash != null && hash.equals(previousHash)) {
				try {
					SyncableMessage message = payloadFromUpdatedUri(uri);
					if (message == null) {
						ALog.e("SyncableMessageMonitor: THIS SHOULD NEVER HAPPEN. THE SAME OBJECT HAS BEEN SET TO THE SAME VALUE TWICE: uri: %s but it's null", uri.toString());
					} else {
						ALog.e("SyncableMessageMonitor: THIS SHOULD NEVER HAPPEN. THE SAME OBJECT HAS BEEN SET TO THE SAME VALUE TWICE: uri: %s type: %s value: %s", uri.toString(), message.getClass().getSimpleName(), message.toString());
					}
				} catch (Exception e) {
					//errors while reporting a duplicate are ignored
					return;
				}
			} else {
				// A null payload records no hash and notifies no one, so the next change on that
				// path is compared against the older hash.
				SyncableMessage syncMessage = payloadFromUpdatedUri(uri);
				if (syncMessage != null) {
					previousHashes.put(uri.getPath(), hash);
					ALog.d("SyncableMessageMonitor: Updating Adapters for Message of type: %s", syncMessage.getClass().getSimpleName());
					for (SyncAdapter adapter : syncAdapters()) {
						adapter.payloadUpdated(syncMessage);
					}
				}
			}
		}
	}

	public abstract SyncableMessage payloadFromUpdatedUri(Uri uri);

	public abstract String hashFromUpdatedUri(final Uri uri);

	public abstract List<SyncAdapter> syncAdapters();

	public abstract Uri uriForRecords();
}
