/*
 * Fluent builder for SoftwareChange: start from aSoftwareChange and chain setters that return the
 * same builder. Each build call fills a new SoftwareChange through its no-argument constructor.
 */
package com.galteria.data.object.unit;

public class SoftwareChangeBuilder {
  private int operation;
  private SoftwarePackage softwarePackage;
  private int status;
  private String packageName;
  private String version;
  private int id;
  private int downloadId;

  private SoftwareChangeBuilder() {
  }

  public static SoftwareChangeBuilder aSoftwareChange() {
    return new SoftwareChangeBuilder();
  }

  public SoftwareChangeBuilder setOperation(int operation) {
    this.operation = operation;
    return this;
  }

  public SoftwareChangeBuilder setSoftwarePackage(SoftwarePackage softwarePackage) {
    this.softwarePackage = softwarePackage;
    return this;
  }

  public SoftwareChangeBuilder setStatus(int status) {
    this.status = status;
    return this;
  }

  public SoftwareChangeBuilder setPackageName(String packageName) {
    this.packageName = packageName;
    return this;
  }

  public SoftwareChangeBuilder setVersion(String version) {
    this.version = version;
    return this;
  }

  public SoftwareChangeBuilder setId(int id) {
    this.id = id;
    return this;
  }

  public SoftwareChangeBuilder setDownloadId(int downloadId) {
    this.downloadId = downloadId;
    return this;
  }

  /**
   * Starts a new builder carrying every current value, including id, so variants can be derived
   * from one base; the package reference is shared.
   */
  public SoftwareChangeBuilder but() {
    return aSoftwareChange().setOperation(operation).setSoftwarePackage(softwarePackage).setStatus(status).setPackageName(packageName).setVersion(version).setId(id).setDownloadId(downloadId);
  }

  /**
   * Unlike the three-argument constructor, this path does not copy package name and version from
   * softwarePackage, so they stay null unless set; unset ints stay 0.
   */
  public SoftwareChange build() {
    SoftwareChange softwareChange = new SoftwareChange();
    softwareChange.setOperation(operation);
    softwareChange.setSoftwarePackage(softwarePackage);
    softwareChange.setStatus(status);
    softwareChange.setPackageName(packageName);
    softwareChange.setVersion(version);
    softwareChange.setId(id);
    softwareChange.setDownloadId(downloadId);
    return softwareChange;
  }
}
