/*
 * Builder that puts a list on a new TransportationSettings. build() passes the list reference
 * unchanged, so without setTransportation the record's list is null rather than the empty list
 * that get() and getDefaultObject() supply.
 */
package com.galteria.data.object.user;

import java.util.List;

public class TransportationSettingsBuilder {
  List<String> transportation;

  private TransportationSettingsBuilder() {
  }

  public static TransportationSettingsBuilder aTransportationSettings() {
    return new TransportationSettingsBuilder();
  }

  public TransportationSettingsBuilder setTransportation(List<String> transportation) {
    this.transportation = transportation;
    return this;
  }

  public TransportationSettings build() {
    TransportationSettings transportationSettings = new TransportationSettings();
    transportationSettings.setTransportation(transportation);
    return transportationSettings;
  }
}
