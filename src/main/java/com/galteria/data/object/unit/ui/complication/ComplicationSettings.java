/*
 * Holds one complication's on/off setting, keyed by an id string, as a serializable value object.
 * Equality and hash code are both built from exactly the id and the enabled flag, so two instances
 * with the same pair match in lists and hash sets.
 */
package com.galteria.data.object.unit.ui.complication;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ComplicationSettings implements Serializable {
    private static final long serialVersionUID = 2494444451320641770L;
    private String complicationId;
    private boolean enabled;

    public String getComplicationId() {
        return this.complicationId;
    }

    public void setComplicationId(String complicationId) {
        this.complicationId = complicationId;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Uses getClass rather than instanceof, so a subclass instance is never equal to a plain
     * ComplicationSettings, even when the fields are the same.
     */
    public boolean equals(Object o) {
        boolean result;
        if (this == o) {
            result = true;
        } else if (o != null) {
            if (getClass() != o.getClass()) {
                result = false;
            } else {
                ComplicationSettings that = (ComplicationSettings) o;
                result = new EqualsBuilder().append(this.enabled, that.enabled).append(this.complicationId, that.complicationId).isEquals();
            }
        } else {
            result = false;
        }
        return result;
    }

    public int hashCode() {
        return new HashCodeBuilder(17, 37).append(this.complicationId).append(this.enabled).toHashCode();
    }
}
