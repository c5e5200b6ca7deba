/*
 * Makes Locations records; build() always returns a new empty instance.
 */
package com.galteria.data.object.user;

public class LocationsBuilder {
  public static LocationsBuilder aLocations() {
    return new LocationsBuilder();
  }

  public Locations build() {
    return new Locations();
  }
}
