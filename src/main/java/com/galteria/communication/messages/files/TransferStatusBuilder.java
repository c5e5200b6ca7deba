/*
 * Collects TransferStatus fields one by one and creates a fresh TransferStatus on each build call,
 * copying every collected value through its setters. Instances come only from aTransferStatus,
 * since the constructor is private. Fields left unset keep Java defaults: null for the strings and
 * status, zero for progress.
 */
package com.galteria.communication.messages.files;

public class TransferStatusBuilder {
    private String fileIdentifier;
    private int progress;
    private String version;
    private String name;
    private TransferStatus.TransferStatusActivity status;
    private String pausedReason;
    private String type;

    private TransferStatusBuilder() {
    }

    public static TransferStatusBuilder aTransferStatus() {
        return new TransferStatusBuilder();
    }

    public TransferStatusBuilder setFileIdentifier(String fileIdentifier) {
        this.fileIdentifier = fileIdentifier;
        return this;
    }

    public TransferStatusBuilder setProgress(int progress) {
        this.progress = progress;
        return this;
    }

    public TransferStatusBuilder setVersion(String version) {
        this.version = version;
        return this;
    }

    public TransferStatusBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public TransferStatusBuilder setStatus(TransferStatus.TransferStatusActivity status) {
        this.status = status;
        return this;
    }

    public TransferStatusBuilder setPausedReason(String reason) {
        this.pausedReason = reason;
        return this;
    }

    public TransferStatusBuilder setType(String type) {
        this.type = type;
        return this;
    }

    /**
     * Copies the current settings into a new builder, so a variant can be changed without touching
     * this one. For example, a builder at progress 50 can spawn one set to 100 while the original
     * keeps 50.
     */
    public TransferStatusBuilder but() {
        return aTransferStatus()
                .setFileIdentifier(fileIdentifier)
                .setProgress(progress)
                .setVersion(version)
                .setName(name)
                .setStatus(status)
                .setPausedReason((pausedReason))
                .setType(type);
    }

    /**
     * Each call returns a new object, so later setter calls on the builder do not alter statuses
     * already built.
     */
    public TransferStatus build() {
        TransferStatus transferStatus = new TransferStatus();
        transferStatus.setFileIdentifier(fileIdentifier);
        transferStatus.setProgress(progress);
        transferStatus.setVersion(version);
        transferStatus.setName(name);
        transferStatus.setStatus(status);
        transferStatus.setPausedReason(pausedReason);
        transferStatus.setType(type);
        return transferStatus;
    }
}
