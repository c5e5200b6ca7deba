/*
 * Fluent builder for SoftwarePackage. Start with aSoftwarePackage, chain setters that each return
 * the same builder, then call build to get a package carrying the collected values. but copies the
 * current settings into a fresh builder, so a variant can be changed without touching the
 * original; values never set stay null.
 */
package com.galteria.data.object.unit;

import com.galteria.communication.messages.files.FileMetadata;

public class SoftwarePackageBuilder {
  private FileMetadata fileMetadata;
  private SoftwarePackage.InstallDestination destination;
  private String destinationFileName;
  private String packageName;
  private String version;

  private SoftwarePackageBuilder() {
  }

  public static SoftwarePackageBuilder aSoftwarePackage() {
    return new SoftwarePackageBuilder();
  }

  public SoftwarePackageBuilder setFileMetadata(FileMetadata fileMetadata) {
    this.fileMetadata = fileMetadata;
    return this;
  }

  public SoftwarePackageBuilder setDestination(SoftwarePackage.InstallDestination destination) {
    this.destination = destination;
    return this;
  }

  public SoftwarePackageBuilder setDestinationFileName(String destinationFileName) {
    this.destinationFileName = destinationFileName;
    return this;
  }

  public SoftwarePackageBuilder setPackageName(String packageName) {
    this.packageName = packageName;
    return this;
  }

  public SoftwarePackageBuilder setVersion(String version) {
    this.version = version;
    return this;
  }

  /**
   * Copies field references, not the objects behind them, so both builders share the same
   * FileMetadata instance.
   */
  public SoftwarePackageBuilder but() {
    return aSoftwarePackage().setFileMetadata(fileMetadata).setDestination(destination)
        .setDestinationFileName(destinationFileName).setPackageName(packageName).setVersion(version);
  }

  /**
   * Each call makes a new SoftwarePackage, so one builder can produce several packages with
   * identical values.
   */
  public SoftwarePackage build() {
    SoftwarePackage softwarePackage = new SoftwarePackage();
    softwarePackage.setFileMetadata(fileMetadata);
    softwarePackage.setDestination(destination);
    softwarePackage.setDestinationFileName(destinationFileName);
    softwarePackage.setPackageName(packageName);
    softwarePackage.setVersion(version);
    return softwarePackage;
  }
}
