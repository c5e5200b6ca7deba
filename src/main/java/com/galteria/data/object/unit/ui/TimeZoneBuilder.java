/*
 * Creates TimeZone beans through chained setters started from aTimeZone(). build() copies every
 * held field onto a new TimeZone, and fields never set stay null or false.
 */
package com.galteria.data.object.unit.ui;

import com.galteria.data.object.user.Location;

public class TimeZoneBuilder
{
    private String displayName;
    private String olsonId;
    private Location location;
    private boolean enabled;

    private TimeZoneBuilder() { }

    public static TimeZoneBuilder aTimeZone()
    {
        return new TimeZoneBuilder();
    }

    public TimeZoneBuilder setDisplayName(String displayName)
    {
        this.displayName = displayName;
        return this;
    }

    public TimeZoneBuilder setOlsonId(String olsonId)
    {
        this.olsonId = olsonId;
        return this;
    }

    public TimeZoneBuilder setLocation(Location location)
    {
        this.location = location;
        return this;
    }

    public TimeZoneBuilder setEnabled(boolean enabled)
    {
        this.enabled = enabled;
        return this;
    }

    /**
     * Copies all four values into a new builder, so variants can be derived without altering this
     * one.
     */
    public TimeZoneBuilder but()
    {
        return aTimeZone().setDisplayName(displayName).setOlsonId(olsonId).setLocation(location).setEnabled(enabled);
    }

    /**
     * The same Location reference is handed to each built zone; the builder does not copy it.
     */
    public TimeZone build()
    {
        TimeZone timeZone = new TimeZone();
        timeZone.setDisplayName(displayName);
        timeZone.setOlsonId(olsonId);
        timeZone.setLocation(location);
        timeZone.setEnabled(enabled);
        return timeZone;
    }
}
