/*
 * Builds WatchName payloads from a unit id and a name. but() copies both into a new builder, and
 * build() makes a fresh WatchName on every call, leaving unset values null.
 */
package com.galteria.data.object.unit.ui;

public class WatchNameBuilder
{
    private String unitId;
    private String name;

    public static WatchNameBuilder aWatchName()
    {
        return new WatchNameBuilder();
    }

    public WatchNameBuilder setUnitId(String unitId)
    {
        this.unitId = unitId;
        return this;
    }

    public WatchNameBuilder setName(String name)
    {
        this.name = name;
        return this;
    }

    public WatchNameBuilder but()
    {
        return aWatchName().setUnitId(unitId).setName(name);
    }

    public WatchName build()
    {
        WatchName watchName = new WatchName();
        watchName.setUnitId(unitId);
        watchName.setName(name);
        return watchName;
    }
}
