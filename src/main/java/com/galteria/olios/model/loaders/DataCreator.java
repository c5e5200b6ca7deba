/*
 * Supplies a fallback payload when a load produces no record.
 */
package com.galteria.olios.model.loaders;

import com.galteria.communication.messages.MessagePayload;

public interface DataCreator<T extends MessagePayload> {
    T create();
}
