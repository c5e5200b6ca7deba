/*
 * Hook that ContentLoader runs with itself on every content change, before the base loader handles
 * it.
 */
package com.galteria.olios.model.loaders;

import android.content.Loader;

import com.galteria.communication.messages.MessagePayload;

public interface AlwaysRun<T extends MessagePayload> {
    void run(Loader<T> loader);
}
