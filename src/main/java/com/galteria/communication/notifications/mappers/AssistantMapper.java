package com.galteria.communication.notifications.mappers;

import com.galteria.communication.notifications.new_notifications.StreamItemBuilder;

/**
 * Interface that defines the method map(StreamItemBuilder streamItemBuilder, Object originalObject)
 * that will be used to apply Stream Item Building Mappings
 */
public interface AssistantMapper {

    /**
     * Implementations change the builder in place; originalObject is the source notification and
     * can be of any type.
     */
    public void map(StreamItemBuilder streamItemBuilder, Object originalObject);

}
