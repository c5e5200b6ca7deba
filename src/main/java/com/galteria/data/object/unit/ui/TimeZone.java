/*
 * Describes one time zone entry by display name, Olson identifier, location and an enabled flag,
 * as a plain Serializable bean.
 */
package com.galteria.data.object.unit.ui;

import com.galteria.data.object.user.Location;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class TimeZone
        implements Serializable
{
    /**
     * Must stay the same for earlier serialized forms to still deserialize.
     */
    private static final long serialVersionUID = -4790055125177421156L;

    private String displayName;

    private String olsonId;

    private Location location;

    private boolean enabled;

    public String getDisplayName()
    {
        return displayName;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public String getOlsonId()
    {
        return olsonId;
    }

    public void setOlsonId(String olsonId)
    {
        this.olsonId = olsonId;
    }

    public Location getLocation()
    {
        return location;
    }

    public void setLocation(Location location)
    {
        this.location = location;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    @Override
    public boolean equals(Object o)
    {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;

        TimeZone timeZone = (TimeZone)o;

        // Location is left out here and in hashCode, so two zones that differ only in location are
        // equal. Both methods use the same three fields, which keeps them consistent.
        return new EqualsBuilder().append(enabled, timeZone.enabled).append(displayName, timeZone.displayName).append(olsonId, timeZone.olsonId).isEquals();
    }

    @Override
    public int hashCode()
    {
        // The seeds 17 and 37 are odd, as HashCodeBuilder requires.
        return new HashCodeBuilder(17, 37).append(displayName).append(olsonId).append(enabled).toHashCode();
    }
}
