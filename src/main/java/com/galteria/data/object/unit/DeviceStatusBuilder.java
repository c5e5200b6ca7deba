/*
 * Accumulates charging, battery, signal and unit id through chained setters and applies them to a
 * new DeviceStatus in build; the private constructor forces use of aDeviceStatus, and but returns
 * an independent builder with the same values for varying one of them.
 */
package com.galteria.data.object.unit;

/**
 * A builder to create {@link DeviceStatus} objects
 */
public class DeviceStatusBuilder {
  private boolean charging;
  private int batteryLevel;
  private int signalLevel;
  private String unitId;

  private DeviceStatusBuilder() {
  }

  public static DeviceStatusBuilder aDeviceStatus() {
    return new DeviceStatusBuilder();
  }

  public DeviceStatusBuilder setCharging(boolean charging) {
    this.charging = charging;
    return this;
  }

  public DeviceStatusBuilder setBatteryLevel(int batteryLevel) {
    this.batteryLevel = batteryLevel;
    return this;
  }

  public DeviceStatusBuilder setSignalLevel(int signalLevel) {
    this.signalLevel = signalLevel;
    return this;
  }

  public DeviceStatusBuilder setUnitId(String unitId) {
    this.unitId = unitId;
    return this;
  }

  public DeviceStatusBuilder but() {
    return aDeviceStatus().setCharging(charging).setBatteryLevel(batteryLevel)
        .setSignalLevel(signalLevel)
        .setUnitId(unitId);
  }

  /**
   * The unit id goes through setUnitId, which DeviceStatus keeps out of JSON and out of equals, so
   * two builds differing only in unit id compare equal.
   */
  public DeviceStatus build() {
    DeviceStatus deviceStatus = new DeviceStatus();
    deviceStatus.setCharging(charging);
    deviceStatus.setBatteryLevel(batteryLevel);
    deviceStatus.setSignalLevel(signalLevel);
    deviceStatus.setUnitId(unitId);
    return deviceStatus;
  }
}
