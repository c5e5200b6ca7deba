/*
 * Fluent builder for SoftwareProfile. aSoftwareProfile starts it, each setter returns the same
 * builder, but copies the current values into a new builder, and build makes a new profile from
 * them.
 */
package com.galteria.data.object.unit;

import java.util.List;

public class SoftwareProfileBuilder {
  List<SoftwarePackage> softwarePackages;
  List<String> userApplicationList;
  String version;

  private SoftwareProfileBuilder() {
  }

  public static SoftwareProfileBuilder aSoftwareProfile() {
    return new SoftwareProfileBuilder();
  }

  /**
   * Keeps the caller's list itself, not a copy. build and but pass that same list on, so later
   * changes to it show in every profile and builder that holds it.
   */
  public SoftwareProfileBuilder setSoftwarePackages(List<SoftwarePackage> softwarePackages) {
    this.softwarePackages = softwarePackages;
    return this;
  }

  public SoftwareProfileBuilder setVersion(String version) {
    this.version = version;
    return this;
  }

  public SoftwareProfileBuilder setUserApplicationList(List<String> userApplicationList) {
    this.userApplicationList = userApplicationList;
    return this;
  }

  public SoftwareProfileBuilder but() {
    return aSoftwareProfile().setSoftwarePackages(softwarePackages).setVersion(version)
        .setUserApplicationList(userApplicationList);
  }

  public SoftwareProfile build() {
    SoftwareProfile softwareProfile = new SoftwareProfile();
    softwareProfile.setSoftwarePackages(softwarePackages);
    softwareProfile.setVersion(version);
    softwareProfile.setUserApplicationList(userApplicationList);
    return softwareProfile;
  }
}
