/*
 * Builds TimeSkew payloads from a skew value and a unit id. but() copies both into a new builder,
 * and build() creates a fresh TimeSkew on each call, leaving unset values at 0 and null.
 */
package com.galteria.data.object.unit.ui;

public class TimeSkewBuilder
{
    private int timeSkew;
    private String unitId;

    private TimeSkewBuilder() { }

    public static TimeSkewBuilder aTimeSkew()
    {
        return new TimeSkewBuilder();
    }

    public TimeSkewBuilder setTimeSkew(int timeSkew)
    {
        this.timeSkew = timeSkew;
        return this;
    }

    public TimeSkewBuilder setUnitId(String unitId)
    {
        this.unitId = unitId;
        return this;
    }

    public TimeSkewBuilder but()
    {
        return aTimeSkew().setTimeSkew(timeSkew).setUnitId(unitId);
    }

    public TimeSkew build()
    {
        TimeSkew timeSkew = new TimeSkew();
        timeSkew.setTimeSkew(this.timeSkew);
        timeSkew.setUnitId(unitId);
        return timeSkew;
    }
}
