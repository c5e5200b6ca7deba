/*
 * Integer property that passes number and int32 to Property and keeps an int default value, which
 * stays zero until it is set.
 */
package com.galteria.data.object.property;

public class IntegerProperty extends Property {
    private int defaultValue;
    public IntegerProperty() {
        super("number", "int32");
    }
    public int getDefaultValue() {
        return defaultValue;
    }
    public void setDefaultValue(int defaultValue) {
        this.defaultValue = defaultValue;
    }
}
