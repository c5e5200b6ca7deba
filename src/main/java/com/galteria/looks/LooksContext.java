package com.galteria.looks;

import android.content.ContentValues;
import android.support.annotation.MainThread;
import android.util.ArrayMap;

public interface LooksContext {

    /**
     * To receive updates about looks format and mode changes.
     */
    interface OnLooksUpdated {

        /**
         * The flags say which of look, mode and format changed, so a listener can skip work for
         * the unchanged parts.
         */
        void onLooksChanged(LooksContext context, boolean looksChanged,
                            boolean modeChanged, boolean formatChanged);
    }

    Object getImageSharingService();

    void restartImageSharingService();

    /**
     * @return values of the current look for the given attribute
     */
    ContentValues getCurrentLookValueForAttr(String attr);

    /**
     * Call register and unregister on the main thread only.
     */
    @MainThread
    void registerForLooksUpdates(OnLooksUpdated onLooksUpdated);

    @MainThread
    void unregisterForLooksUpdates(OnLooksUpdated onLooksUpdated);

    /**
     * @param requested is array of asset names
     * @return map of the requested asset names to their assets
     */
    ArrayMap<String, LookAsset> requestImages(String[] requested);

    String getFormat();
    String getLook();
    String getMode();
}
