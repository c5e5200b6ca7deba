/*
 * Receives each finished load result from LoaderCallbacks; this may be the creator's fallback
 * payload.
 */
package com.galteria.olios.model.loaders;

public interface OnUpdate<T> {
    void onUpdate(T t);
}
