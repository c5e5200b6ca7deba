/*
 * Counts stream-item broadcasts per package, type and category, and keeps the tally in a
 * serialized cache file. The constructor picks the cache path, posts a load of the saved map to
 * the background handler, and then registers a receiver for the stream-item action. Each broadcast
 * that carries a package extra is passed to the background handler. There the matching
 * StreamItemStat is incremented or inserted under its combined key, and the whole map is rewritten
 * to the file. The load is posted before the receiver is registered, and both run through the same
 * handler in post order, so updates run only after the map has been loaded or created.
 */
package com.galteria.detector.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.galteria.util.ALog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class StreamItemStatsMonitor {

    private static final String STATS_CACHE_FILE_NAME = "stream_item_stats.cache";
    /**
     * Action the receiver listens for. Senders put the package, type and category strings under
     * the three key constants that follow.
     */
    public static String STREAM_ITEM_BROADCAST_RECEIVER_ACTION = "stream_item_broadcast_receiver";
    public static String STREAM_ITEM_PACKAGE_NAME_PARAM_KEY = "stream_item_package_name_param_key";
    public static String STREAM_ITEM_TYPE_PARAM_KEY = "stream_item_type_param_key";
    public static String STREAM_ITEM_CATEGORY_PARAM_KEY = "stream_item_category_param_key";
    public static String STREAM_ITEM_NOTIFICATION_ID = "stream_item_notification_id";
    public static String STREAM_ITEM_NOTIFICATION_TIME = "stream_item_notification_time";

    private Context mContext;
    private String mCacheFilePath;
    private Handler mBackgroundHandler;
    /**
     * Null until the background load has run. After that it holds either the loaded map or a new
     * empty one, keyed by StreamItemStat.getKey().
     */
    private HashMap<String, StreamItemStat> mStreamItemStatHashMap;

    private BroadcastReceiver mBroadcastReceiver =  new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without a package extra are dropped. Type and category may be absent;
            // getStringExtra then returns null, and String.format writes it into the key as the
            // text null.
            if(intent.hasExtra(STREAM_ITEM_PACKAGE_NAME_PARAM_KEY)) {
                String packageName = intent.getStringExtra(STREAM_ITEM_PACKAGE_NAME_PARAM_KEY);
                String type = intent.getStringExtra(STREAM_ITEM_TYPE_PARAM_KEY);
                String category = intent.getStringExtra(STREAM_ITEM_CATEGORY_PARAM_KEY);

                onStreamItemReceived(packageName, type, category);
            }
        }
    };

    public StreamItemStatsMonitor(final Context context, Handler backgroundHandler) {
        mContext = context;

        try {
            // If the context throws UnsupportedOperationException for the external cache dir, or
            // has none (external storage unavailable), a fixed path is used instead.
            mCacheFilePath = String.format("%s/%s", mContext.getExternalCacheDir().getAbsolutePath(), STATS_CACHE_FILE_NAME);
        } catch (UnsupportedOperationException | NullPointerException e) {
            // Fall back to a hard-coded cache dir
            mCacheFilePath = String.format("/data/media/0/Android/data/com.galteria.bluetoothancs/cache/%s", STATS_CACHE_FILE_NAME);
        }
        mBackgroundHandler = backgroundHandler;

        // If the file is missing or rejected, loadFromFile leaves the map null, and the check
        // below swaps in an empty map before any posted update can run.
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                loadFromFile();
                if(mStreamItemStatHashMap == null) {
                    mStreamItemStatHashMap = new HashMap<>();
                }
            }
        });

        // Registered after the load is posted, so every update posted by the receiver queues
        // behind the load on the same handler.
        mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(STREAM_ITEM_BROADCAST_RECEIVER_ACTION));
    }

    /**
     * Runs on the receiving thread and only posts the work. A key already present has its stored
     * stat counted up in place: a second broadcast for the same package, type and category takes
     * that count from 1 to 2. A new key stores the fresh stat with its count of 1. The full map is
     * saved after every item.
     */
    private void onStreamItemReceived(final String packageName, final String type, final String category) {
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mStreamItemStatHashMap) {
                    StreamItemStat newStreamItemStat = new StreamItemStat(packageName, type, category);
                    if(mStreamItemStatHashMap.containsKey(newStreamItemStat.getKey())) {
                        StreamItemStat existingStreamItemStat = mStreamItemStatHashMap.get(newStreamItemStat.getKey());
                        existingStreamItemStat.incrementCount();
                    } else {
                        mStreamItemStatHashMap.put(newStreamItemStat.getKey(), newStreamItemStat);
                    }

                    saveToFile();
                }
            }
        });
    }

    /**
     * Returns a new list, so callers can iterate it while the map changes. The elements are the
     * live StreamItemStat objects, so their counts keep moving. Before the load has run the map is
     * null, and an empty list is returned.
     */
    public List<StreamItemStat> getStreamItemStatsList() {
        return mStreamItemStatHashMap != null ? new ArrayList<>(mStreamItemStatHashMap.values()) : new ArrayList<StreamItemStat>();
    }

    /**
     * Runs on the calling thread rather than the handler. It empties the map and removes the file,
     * so a later load finds no cache and starts empty.
     */
    public void resetStats() {
        synchronized (mStreamItemStatHashMap) {
            mStreamItemStatHashMap.clear();
            deleteCacheFile();
        }
    }

    /**
     * The result of delete is ignored, so a file that is already absent is not treated as a
     * failure.
     */
    private void deleteCacheFile() {
        File cacheFile = new File(mCacheFilePath);
        //noinspection ResultOfMethodCallIgnored
        cacheFile.delete();
    }

    private void saveToFile() {
        FileOutputStream fileOutputStream = null;
        ObjectOutputStream objectOutputStream = null;

        try {
            // Append is false, so each save replaces the file with the complete map instead of
            // adding to it.
            fileOutputStream = new FileOutputStream(mCacheFilePath, false);
            objectOutputStream = new ObjectOutputStream(fileOutputStream);

            objectOutputStream.writeObject(mStreamItemStatHashMap);
        } catch (Exception e) {
            // Save failures are only logged. The in-memory counts stay intact, and the next
            // received item attempts the save again.
            ALog.e("Error saving StreamItemStats to cache.", e);
        } finally {
            if(objectOutputStream != null) {
                try {
                    // Closing the object stream also closes the file stream it wraps.
                    objectOutputStream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    private void loadFromFile() {
        FileInputStream fileInputStream = null;
        ObjectInputStream objectInputStream = null;

        try {
            fileInputStream = new FileInputStream(mCacheFilePath);
            // resolveClass admits only HashMap, StreamItemStat and String. Any other class named
            // in the stream throws InvalidClassException, which the general catch below logs,
            // leaving the map null. The int count field is primitive, so it never reaches this
            // check.
            objectInputStream = new ObjectInputStream(fileInputStream) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    String name = desc.getName();
                    if (!HashMap.class.getName().equals(name)
                            && !StreamItemStat.class.getName().equals(name)
                            && !String.class.getName().equals(name)) {
                        throw new InvalidClassException(name, "Unexpected class in StreamItemStats cache");
                    }
                    return super.resolveClass(desc);
                }
            };
            // noinspection unchecked
            mStreamItemStatHashMap = (HashMap<String, StreamItemStat>) objectInputStream.readObject();
        } catch (FileNotFoundException e) {
            // No cache saved yet
        } catch (Exception e) {
            // A rejected class, a corrupt stream or a failed cast all end here. The map keeps its
            // previous value, which at construction is null, so the constructor's runnable
            // replaces it with an empty map.
            ALog.e("Exception loading StreamItemStats from cache", e);
            e.printStackTrace();
        } finally {
            if(objectInputStream != null) {
                try {
                    objectInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * One counted combination of package, type and category, stored inside the serialized cache
     * map. No serialVersionUID is declared, so the default one is computed from the class shape.
     * Changing the fields therefore makes older cache files fail to load, and the stats then start
     * empty.
     */
    public static class StreamItemStat implements Serializable {
        private final String packageName;
        private final String type;
        private final String category;
        private final String key;
        private int count;

        public StreamItemStat(String packageName, String type, String category) {
            this.packageName = packageName;
            this.type = type;
            this.category = category;
            // A new stat already counts the item that created it.
            this.count = 1;
            // The three values are joined with no separator; for example, ("app", "msg", "social")
            // gives "appmsgsocial".
            this.key = String.format("%s%s%s", packageName, type, category);
        }

        public String getKey() {
            return key;
        }

        public String getPackageName() {
            return packageName;
        }

        public String getType() {
            return type;
        }

        public String getCategory() {
            return category;
        }

        public int getCount() {
            return count;
        }

        public void incrementCount() {
            count++;
        }

        @Override
        public String toString() {
            return "StreamItemStat{" +
                    "key='" + key + '\'' +
                    ", packageName='" + packageName + '\'' +
                    ", type='" + type + '\'' +
                    ", category='" + category + '\'' +
                    ", count=" + count +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            StreamItemStat that = (StreamItemStat) o;

            // The count is not compared, so two stats for the same combination are equal whatever
            // their counts.
            return new EqualsBuilder()
                    .append(key, that.key)
                    .append(packageName, that.packageName)
                    .append(type, that.type)
                    .append(category, that.category)
                    .isEquals();
        }

        @Override
        public int hashCode() {
            return new HashCodeBuilder(17, 37)
                    .append(key)
                    .append(packageName)
                    .append(type)
                    .append(category)
                    .append(count)
                    .toHashCode();
        }
    }
}
