package com.galteria.data.object.property;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.jsontype.TypeDeserializer;
import com.fasterxml.jackson.databind.jsontype.TypeIdResolver;
import com.fasterxml.jackson.databind.jsontype.impl.TypeDeserializerBase;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;

/**
 * Type deserializer built by PropertyTypeResolver. A Property is decoded as the subclass whose type
 * and format match the object's "type" and "format" fields. Any other class using the resolver
 * (Unit, Product, User, Look, Firmware) carries no type id and is decoded as the declared type.
 */
public class CustomPropertyTypeDeserializer extends TypeDeserializerBase {
    private static final String TYPE_FIELD = "type";
    private static final String FORMAT_FIELD = "format";

    public CustomPropertyTypeDeserializer(JavaType baseType, TypeIdResolver idRes, String typePropertyName,
                                          boolean typeIdVisible, Class<?> defaultImpl) {
        super(baseType, idRes, typePropertyName, typeIdVisible,
                defaultImpl == null ? null : TypeFactory.defaultInstance().constructType(defaultImpl));
    }

    protected CustomPropertyTypeDeserializer(CustomPropertyTypeDeserializer src, BeanProperty property) {
        super(src, property);
    }

    @Override
    public TypeDeserializer forProperty(BeanProperty prop) {
        return (prop == _property) ? this : new CustomPropertyTypeDeserializer(this, prop);
    }

    @Override
    public JsonTypeInfo.As getTypeInclusion() {
        return JsonTypeInfo.As.PROPERTY;
    }

    @Override
    public Object deserializeTypedFromObject(JsonParser p, DeserializationContext ctxt) throws IOException {
        return deserializeTyped(p, ctxt);
    }

    @Override
    public Object deserializeTypedFromArray(JsonParser p, DeserializationContext ctxt) throws IOException {
        return deserializeTyped(p, ctxt);
    }

    @Override
    public Object deserializeTypedFromScalar(JsonParser p, DeserializationContext ctxt) throws IOException {
        return deserializeTyped(p, ctxt);
    }

    @Override
    public Object deserializeTypedFromAny(JsonParser p, DeserializationContext ctxt) throws IOException {
        return deserializeTyped(p, ctxt);
    }

    private Object deserializeTyped(JsonParser p, DeserializationContext ctxt) throws IOException {
        if (!Property.class.isAssignableFrom(_baseType.getRawClass())) {
            return ctxt.findContextualValueDeserializer(_baseType, _property).deserialize(p, ctxt);
        }

        // The fields can come in any order, so the whole object is read before the subclass is
        // chosen, then decoded again from the tree.
        JsonNode node = ctxt.readTree(p);
        JavaType type = propertyType(ctxt, node.path(TYPE_FIELD).asText(null), node.path(FORMAT_FIELD).asText(null));
        JsonParser nodeParser = node.traverse(p.getCodec());
        nodeParser.nextToken();
        return ctxt.findContextualValueDeserializer(type, _property).deserialize(nodeParser, ctxt);
    }

    /**
     * The first subclass with a matching type wins, checking format only when the JSON has one:
     * "number" alone gives IntegerProperty, "number"/"int64" gives LongProperty. With no match, or
     * a match outside the declared type, the declared type is used.
     */
    private JavaType propertyType(DeserializationContext ctxt, String type, String format) {
        Property[] subtypes = {new IntegerProperty(), new LongProperty(), new DateProperty()};
        for (Property subtype : subtypes) {
            if (subtype.getType().equals(type) && (format == null || subtype.getFormat().equals(format))
                    && _baseType.getRawClass().isAssignableFrom(subtype.getClass())) {
                return ctxt.constructType(subtype.getClass());
            }
        }
        return _baseType;
    }
}
