/*
 * Jackson type resolver builder whose only override creates a CustomPropertyTypeDeserializer for
 * Property and its subtypes, using the type property name, id visibility and default
 * implementation already set on this builder.
 */
package com.galteria.data.object.property;

import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.jsontype.NamedType;
import com.fasterxml.jackson.databind.jsontype.TypeDeserializer;
import com.fasterxml.jackson.databind.jsontype.impl.StdTypeResolverBuilder;

import java.util.Collection;

/**
 * Handles polymorphic deserialization for the Property class.
 */
public class PropertyTypeResolver extends StdTypeResolverBuilder {
    @Override
    public TypeDeserializer buildTypeDeserializer(DeserializationConfig config, JavaType baseType, Collection<NamedType> subtypes) {
        // The config and subtypes arguments are not passed on, so the deserializer gets only the
        // fields inherited from StdTypeResolverBuilder.
        return new CustomPropertyTypeDeserializer(baseType, null, _typeProperty, _typeIdVisible, _defaultImpl);
    }
}
