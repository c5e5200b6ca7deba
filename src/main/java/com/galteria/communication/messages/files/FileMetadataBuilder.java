/*
 * Fills a FileMetadata through chained setters and hands it out with build.
 */
package com.galteria.communication.messages.files;

public class FileMetadataBuilder {
    /**
     * The constructor replaces this initial instance, so each builder starts from its own empty
     * FileMetadata.
     */
    FileMetadata mFileMetadata = new FileMetadata();


    public FileMetadataBuilder() {
        mFileMetadata = new FileMetadata();
    }

    public FileMetadataBuilder setFileIdentifier(String fileIdentifier) {
        mFileMetadata.setFileIdentifier(fileIdentifier);
        return getThis();
    }

    public FileMetadataBuilder setFileLength(int fileLength) {
        mFileMetadata.setFileLength(fileLength);
        return getThis();
    }

    public FileMetadataBuilder setSource(String source) {
        mFileMetadata.setSource(source);
        return getThis();
    }

    public FileMetadataBuilder setMd5Hash(String hash) {
        mFileMetadata.setMd5Hash(hash);
        return getThis();
    }

    /**
     * Returns the same instance on every call, so setters called after build also change objects
     * already returned.
     */
    public FileMetadata build() {
        return mFileMetadata;
    }

    /**
     * Lets each setter return the builder for chaining.
     */
    protected FileMetadataBuilder getThis() {
        return this;
    }
}
