/*
 * Date property type that passes the type pair string and date to Property.
 */
package com.galteria.data.object.property;

public class DateProperty extends Property {
    public DateProperty() {
        super("string", "date");
    }
}
