/*
 * Fluent builder that gathers a location's display name, type, place id, address and coordinates,
 * then copies them onto a new Location in build(). Each setter stores one value and returns the
 * same builder, so calls chain. but() starts a fresh builder holding the current values, so
 * variants can be made without changing this one. Latitude and longitude stay 0.0 when never set;
 * the other fields stay null.
 */
package com.galteria.data.object.user;

public class LocationBuilder {
  private String displayName;
  private Location.LocationType locationType;
  private String googlePlaceId;
  private String displayAddress;
  private double latitude;
  private double longitude;

  /**
   * Private, so instances come only from aLocation().
   */
  private LocationBuilder() {
  }

  public static LocationBuilder aLocation() {
    return new LocationBuilder();
  }

  public LocationBuilder setDisplayName(String displayName) {
    this.displayName = displayName;
    return this;
  }

  public LocationBuilder setLocationType(Location.LocationType locationType) {
    this.locationType = locationType;
    return this;
  }

  public LocationBuilder setGooglePlaceId(String googlePlaceId) {
    this.googlePlaceId = googlePlaceId;
    return this;
  }

  public LocationBuilder setDisplayAddress(String displayAddress) {
    this.displayAddress = displayAddress;
    return this;
  }

  public LocationBuilder setLatitude(double latitude) {
    this.latitude = latitude;
    return this;
  }

  public LocationBuilder setLongitude(double longitude) {
    this.longitude = longitude;
    return this;
  }

  public LocationBuilder but() {
    return aLocation().setDisplayName(displayName).setLocationType(locationType).setGooglePlaceId(googlePlaceId).setDisplayAddress(displayAddress).setLatitude(latitude).setLongitude(longitude);
  }

  /**
   * Each call makes a new Location, so one builder can produce several independent objects.
   */
  public Location build() {
    Location location = new Location();
    location.setDisplayName(displayName);
    location.setLocationType(locationType);
    location.setGooglePlaceId(googlePlaceId);
    location.setDisplayAddress(displayAddress);
    location.setLatitude(latitude);
    location.setLongitude(longitude);
    return location;
  }
}
