/*
 * Sets metadata on one ImageUpdate created with the builder; build returns that same object each
 * time, not a copy.
 */
package com.galteria.communication.messages.olio_updates;

import com.galteria.communication.messages.files.FileMetadata;

public class ImageUpdateBuilder {

    ImageUpdate mImageUpdate = new ImageUpdate();

    public ImageUpdateBuilder setFileMetadata(final FileMetadata aFileMetapata) {
        mImageUpdate.setFileMetadata(aFileMetapata);
        return this;
    }

    public ImageUpdate build() {
        return mImageUpdate;
    }
}
