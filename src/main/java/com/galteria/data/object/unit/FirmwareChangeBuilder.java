/*
 * Gathers version, status, local directory, id and download id through chained setters and copies
 * them onto a new FirmwareChange in build. The private constructor routes creation through
 * aFirmwareChange, and but returns a separate builder holding the same values. Fields left unset
 * stay null or 0, and a status of 0 matches STATUS_DOWNLOADING.
 */
package com.galteria.data.object.unit;

/**
 * A builder to create {@link FirmwareChange} records
 */
public class FirmwareChangeBuilder {
  String version;
  int status;
  String localDirectory;
  int id;
  int downloadId;

  private FirmwareChangeBuilder() {
  }

  public static FirmwareChangeBuilder aFirmwareChange() {
    return new FirmwareChangeBuilder();
  }

  public FirmwareChangeBuilder setVersion(String version) {
    this.version = version;
    return this;
  }

  public FirmwareChangeBuilder setStatus(int status) {
    this.status = status;
    return this;
  }

  public FirmwareChangeBuilder setLocalDirectory(String localDirectory) {
    this.localDirectory = localDirectory;
    return this;
  }

  public FirmwareChangeBuilder setId(int id) {
    this.id = id;
    return this;
  }

  public FirmwareChangeBuilder setDownloadId(int downloadId) {
    this.downloadId = downloadId;
    return this;
  }

  public FirmwareChangeBuilder but() {
    return aFirmwareChange().setVersion(version).setStatus(status)
        .setLocalDirectory(localDirectory)
        .setId(id)
        .setDownloadId(downloadId);
  }

  /**
   * Setting id here only fills the object: FirmwareChange writes no _id into ContentValues, so the
   * id has no effect on insert and is not part of equals.
   */
  public FirmwareChange build() {
    FirmwareChange firmwareChange = new FirmwareChange();
    firmwareChange.setVersion(version);
    firmwareChange.setStatus(status);
    firmwareChange.setLocalDirectory(localDirectory);
    firmwareChange.setId(id);
    firmwareChange.setDownloadId(downloadId);
    return firmwareChange;
  }
}
