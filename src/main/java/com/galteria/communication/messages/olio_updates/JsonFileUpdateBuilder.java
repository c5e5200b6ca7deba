/*
 * Collects an identifier and metadata; each build call creates a new JsonFileUpdate from them, so
 * later setter calls on the builder leave built objects unchanged.
 */
package com.galteria.communication.messages.olio_updates;

import com.galteria.communication.messages.files.FileMetadata;

public class JsonFileUpdateBuilder {
    private String identifier;
    private FileMetadata metadata;

    private JsonFileUpdateBuilder() {
    }

    public static JsonFileUpdateBuilder aJsonFileUpdate() {
        return new JsonFileUpdateBuilder();
    }

    public JsonFileUpdateBuilder setIdentifier(String identifier) {
        this.identifier = identifier;
        return this;
    }

    public JsonFileUpdateBuilder setMetadata(FileMetadata metadata) {
        this.metadata = metadata;
        return this;
    }

    /**
     * Starts a fresh builder holding the same two values, so a variant can be derived without
     * altering this builder.
     */
    public JsonFileUpdateBuilder but() {
        return aJsonFileUpdate().setIdentifier(identifier).setMetadata(metadata);
    }

    public JsonFileUpdate build() {
        JsonFileUpdate jsonFileUpdate = new JsonFileUpdate();
        jsonFileUpdate.setIdentifier(identifier);
        jsonFileUpdate.setMetadata(metadata);
        return jsonFileUpdate;
    }
}
