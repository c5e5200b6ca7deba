/*
 * Fluent builder for FirmwareProfile: start from aFirmwareProfile, chain setters that each return
 * the same builder, then call build for a new profile filled through its setters. Unset fields
 * keep Java defaults, so status is 0 and the strings and metadata are null.
 */
package com.galteria.data.object.unit;

import com.galteria.communication.messages.files.FileMetadata;

public class FirmwareProfileBuilder {
  FileMetadata fileMetadata;
  String version;
  int status;
  String localDirectory;
  String name;

  private FirmwareProfileBuilder() {
  }

  public static FirmwareProfileBuilder aFirmwareProfile() {
    return new FirmwareProfileBuilder();
  }

  public FirmwareProfileBuilder setFileMetadata(FileMetadata fileMetadata) {
    this.fileMetadata = fileMetadata;
    return this;
  }

  public FirmwareProfileBuilder setVersion(String version) {
    this.version = version;
    return this;
  }

  public FirmwareProfileBuilder setStatus(int status) {
    this.status = status;
    return this;
  }

  public FirmwareProfileBuilder setLocalDirectory(String localDirectory) {
    this.localDirectory = localDirectory;
    return this;
  }

  public FirmwareProfileBuilder setName(String name) {
    this.name = name;
    return this;
  }

  /**
   * Copies the current settings into a fresh builder, so a shared base can be varied without
   * changing the original; the metadata reference is shared, not copied.
   */
  public FirmwareProfileBuilder but() {
    return aFirmwareProfile().setFileMetadata(fileMetadata).setVersion(version).setStatus(status).setLocalDirectory(localDirectory).setName(name);
  }

  public FirmwareProfile build() {
    FirmwareProfile firmwareProfile = new FirmwareProfile();
    firmwareProfile.setFileMetadata(fileMetadata);
    firmwareProfile.setVersion(version);
    firmwareProfile.setStatus(status);
    firmwareProfile.setLocalDirectory(localDirectory);
    firmwareProfile.setName(name);
    return firmwareProfile;
  }
}
