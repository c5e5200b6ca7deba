/*
 * Collects the fields of a FileTransfer through chained setters, each returning the same builder,
 * and copies them onto a new FileTransfer when build is called. Creation goes through
 * aFileTransfer because the constructor is private. but forks the builder: it returns a new
 * builder carrying every current value, so one field can be varied without touching the original.
 * Fields never set keep Java defaults: 0 for the numbers and null for the strings and the
 * observer.
 */
package com.galteria.data.object.transfer;

/**
 * A builder to create {@link FileTransfer} records
 */
public class FileTransferBuilder {
  String fileIdentifier;
  int bytesTransferred;
  int fileSize;
  int status;
  int id;
  long lastUpdated;
  int downloadType;
  /**
   * Passed on as the same reference to every built record and every forked builder.
   */
  FileTransferObserver observer;
  String expectedHash;
  String actualHash;
  int updateStatus;
  int reason;
  long processUpdateStartTime;

  private FileTransferBuilder() {
  }

  public static FileTransferBuilder aFileTransfer() {
    return new FileTransferBuilder();
  }

  public FileTransferBuilder setFileIdentifier(String fileIdentifier) {
    this.fileIdentifier = fileIdentifier;
    return this;
  }

  public FileTransferBuilder setBytesTransferred(int bytesTransferred) {
    this.bytesTransferred = bytesTransferred;
    return this;
  }

  public FileTransferBuilder setFileSize(int fileSize) {
    this.fileSize = fileSize;
    return this;
  }

  public FileTransferBuilder setStatus(int status) {
    this.status = status;
    return this;
  }

  /**
   * Stores into the field named reason, which build hands to FileTransfer.setPausedReason.
   */
  public FileTransferBuilder setPausedReason(int reason) {
    this.reason = reason;
    return this;
  }

  public FileTransferBuilder setId(int id) {
    this.id = id;
    return this;
  }

  public FileTransferBuilder setLastUpdated(long lastUpdated) {
    this.lastUpdated = lastUpdated;
    return this;
  }

  public FileTransferBuilder setDownloadType(int downloadType) {
    this.downloadType = downloadType;
    return this;
  }

  public FileTransferBuilder setObserver(FileTransferObserver observer) {
    this.observer = observer;
    return this;
  }

  public FileTransferBuilder setExpectedHash(String expectedHash) {
    this.expectedHash = expectedHash;
    return this;
  }

  public FileTransferBuilder setActualHash(String actualHash) {
    this.actualHash = actualHash;
    return this;
  }

  public FileTransferBuilder setUpdateStatus(int updateStatus) {
    this.updateStatus = updateStatus;
    return this;
  }

  /**
   * Stores into processUpdateStartTime, which build passes to setProcessUpdateStartTime; the two
   * names carry the same value.
   */
  public FileTransferBuilder setProcessTransferStartTime(long processUpdateStartTime) {
    this.processUpdateStartTime = processUpdateStartTime;
    return this;
  }

  /**
   * Every field is copied, so later setters on either builder leave the other unchanged; a new
   * field must be added here as well as in build, or forked builders will not carry it.
   */
  public FileTransferBuilder but() {
    return aFileTransfer().setFileIdentifier(fileIdentifier).setBytesTransferred(bytesTransferred)
        .setFileSize(fileSize).setStatus(status).setId(id).setLastUpdated(lastUpdated)
        .setDownloadType(downloadType).setObserver(observer).setExpectedHash(expectedHash)
        .setActualHash(actualHash).setUpdateStatus(updateStatus).setPausedReason(reason)
        .setProcessTransferStartTime(processUpdateStartTime);
  }

  /**
   * Each call creates a new FileTransfer, so repeated builds give separate records with the same
   * field values.
   */
  public FileTransfer build() {
    FileTransfer fileTransfer = new FileTransfer();
    fileTransfer.setFileIdentifier(fileIdentifier);
    fileTransfer.setBytesTransferred(bytesTransferred);
    fileTransfer.setFileSize(fileSize);
    fileTransfer.setStatus(status);
    fileTransfer.setId(id);
    fileTransfer.setLastUpdated(lastUpdated);
    fileTransfer.setDownloadType(downloadType);
    fileTransfer.setObserver(observer);
    fileTransfer.setExpectedHash(expectedHash);
    fileTransfer.setActualHash(actualHash);
    fileTransfer.setUpdateStatus(updateStatus);
    fileTransfer.setPausedReason(reason);
    fileTransfer.setProcessUpdateStartTime(processUpdateStartTime);
    return fileTransfer;
  }
}
