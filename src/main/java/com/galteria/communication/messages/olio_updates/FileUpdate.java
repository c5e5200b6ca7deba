/*
 * Contract for update payloads that expose the metadata of a file.
 */
package com.galteria.communication.messages.olio_updates;

import com.galteria.communication.messages.files.FileMetadata;

public interface FileUpdate {
    public FileMetadata getFileMetadata();
}
