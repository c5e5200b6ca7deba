package com.galteria.data.object.property;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeResolver;

/**
 * Base of the typed properties. type is the JSON kind ("number", "string") and format narrows it
 * ("int32", "int64", "date"); each subclass fixes both, and CustomPropertyTypeDeserializer picks
 * the subclass from them.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
@JsonTypeResolver(PropertyTypeResolver.class)
public abstract class Property {
    private String type;
    private String format;

    public Property(String type, String format) {
        this.type = type;
        this.format = format;
    }

    public String getType() {
        return type;
    }

    public String getFormat() {
        return format;
    }
}
