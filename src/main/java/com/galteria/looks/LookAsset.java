package com.galteria.looks;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;

import java.util.ArrayList;

/**
 * Use this class to access assets on the looks. The bitmap for an
 * asset will be updated as it is set.
 */
public class LookAsset {

    /**
     * No-op monitor so that mCounterMonitor is never null before setCountZero is called.
     */
    private static NoListeners EMPTY = new NoListeners() {
        @Override
        public void onCountZero(LookAsset look) {}
    };

    /**
     * Callback for bitmap updates of an asset
     */
    public interface OnUpdate {
        /**
         * bitmap is updated. Remember to call {@link LookAsset#addOnUpdate(LookAsset.OnUpdate)} to get notified.
         * @param wrapper the asset whose bitmap changed
         * @param old is no longer backing this wrapper, or null
         * @param oldModeTag mode tag before the update, or null
         * @param hashCode of the current bitmap
         */
        void updated(LookAsset wrapper, Bitmap old, String oldModeTag, int hashCode);
    }

    public final String name;
    public final int id;
    boolean loading;
    String mResolvedName = "";
    String mLooks = "";
    String mModeTag = "";
    Bitmap mBitmap;
    private final ArrayList<OnUpdate> mListeners = new ArrayList<>();
    private NoListeners mCounterMonitor = EMPTY;

    public LookAsset(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getMode() {
        return mModeTag;
    }

    public Bitmap asBitmap() {
        return mBitmap;
    }

    public BitmapDrawable asBitmapDrawable(Resources res) {
        return new BitmapDrawable(res, mBitmap);
    }

    public NinePatchDrawable asNinepatch(Resources res) {
        // Needs a loaded bitmap decoded from a .9.png, whose chunk supplies the stretch areas;
        // padding is an empty Rect.
        return  new NinePatchDrawable(res, mBitmap, mBitmap.getNinePatchChunk(), new Rect(), null);
    }

    public BitmapShader asMask() {
        // extractAlpha allocates a new alpha-only bitmap on every call. CLAMP repeats the edge
        // pixels outside its bounds.
        Bitmap result = mBitmap.extractAlpha();
        return  new BitmapShader(result, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
    }

    public void addOnUpdate(OnUpdate listener) {
        // A listener is stored only once, yet every call still sends it the current bitmap.
        if ( ! mListeners.contains(listener)  ) {
            mListeners.add(listener);
        }
        // if mBitmap exists tell the listener
        if ( mBitmap != null ) {
            // The old bitmap and old mode tag are null here because nothing has been replaced.
            listener.updated(this, null, null, mBitmap.hashCode());
        }
    }

    public void removeOnUpdate(OnUpdate listener) {
        mListeners.remove(listener);
        // Fires on every removal that leaves the list empty, including when the listener was never
        // added.
        if ( mListeners.isEmpty() ) {
            mCounterMonitor.onCountZero(this);
        }
    }

    /**
     * @return true when an OnUpdate instance has been added with {@link #addOnUpdate(LookAsset.OnUpdate)} and false when all have been removed with {@link #removeOnUpdate(LookAsset.OnUpdate)}
     */
    boolean hasListeners() {
        return ! mListeners.isEmpty();
    }

    void setCountZero(LookAsset.NoListeners countZero) {
        mCounterMonitor = countZero;
    }

    void setBitmap(Bitmap bitmap, String resolvedName, String look, String modeTag) {
        loading = false;
        String oldLookName = mLooks;
        String oldModeTag = mModeTag;
        // Snapshot taken before overwriting, so listeners receive the replaced bitmap and the
        // previous mode tag.
        Bitmap oldBitmap = mBitmap;
        mBitmap = bitmap;
        mLooks = look;
        mResolvedName = resolvedName;
        mModeTag = modeTag;
        fireBitmapUpdated(oldBitmap, oldLookName, oldModeTag);
    }

    private void fireBitmapUpdated(Bitmap old, String oldLookname, String oldModeTag) {
        synchronized (mListeners) {
            // Iterating a copy lets a listener add or remove itself during the callback.
            final ArrayList<OnUpdate> listeners = new ArrayList<>(mListeners);
            // Requires a non-null bitmap; a null one throws here, after the fields have already
            // been overwritten.
            final int hash = mBitmap.hashCode();
            for (OnUpdate wrapper : listeners) {
                wrapper.updated(this, old, oldModeTag, hash);
            }
        }
    }

    /**
     * Fires when the last listener is removed from the asset
     */
    interface NoListeners {

        void onCountZero(LookAsset wrapper);
    }
}
