/*
 * Long property that passes number and int64 to Property. It keeps a long default value and a min
 * flag, which stay zero and false until they are set.
 */
package com.galteria.data.object.property;

public class LongProperty extends Property {
    private long defaultValue;
    private boolean min;
    public LongProperty() {
        super("number", "int64");
    }
    public long getDefaultValue() {
        return defaultValue;
    }
    public void setDefaultValue(long defaultValue) {
        this.defaultValue = defaultValue;
    }
    public boolean isMin() {
        return min;
    }
    public void setMin(boolean min) {
        this.min = min;
    }
}
