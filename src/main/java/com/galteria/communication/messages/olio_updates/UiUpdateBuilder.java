/*
 * Sets metadata on one UiUpdate created with the builder and returns that same instance from every
 * build call.
 */
package com.galteria.communication.messages.olio_updates;

import com.galteria.communication.messages.files.FileMetadata;

public class UiUpdateBuilder {

    UiUpdate mUiUpdate = new UiUpdate();

    public UiUpdateBuilder setFileMetadata(final FileMetadata aFileMetapata) {
        mUiUpdate.setFileMetadata(aFileMetapata);
        return this;
    }

    public UiUpdate build() {
        return mUiUpdate;
    }
}
