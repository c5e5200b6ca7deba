/*
 * Pairs a service UUID with a characteristic UUID as a value key. Equality and hash code both
 * compare the two UUIDs, so two instances built from the same pair match in hash-based
 * collections.
 */
package com.galteria.bluetooth.ble.promise.framework;

import java.util.UUID;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class CharacteristicDescription {
    public UUID characteristicUUID;
    public UUID serviceUUID;

    /**
     * The service comes first here, the reverse of the field order, so swapped arguments give a
     * different key unless both UUIDs are equal.
     */
    public CharacteristicDescription(UUID serviceUUID, UUID characteristicUUID) {
        this.characteristicUUID = characteristicUUID;
        this.serviceUUID = serviceUUID;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CharacteristicDescription that = (CharacteristicDescription) o;

        return new EqualsBuilder()
                .append(characteristicUUID, that.characteristicUUID)
                .append(serviceUUID, that.serviceUUID)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(characteristicUUID)
                .append(serviceUUID)
                .toHashCode();
    }
}
