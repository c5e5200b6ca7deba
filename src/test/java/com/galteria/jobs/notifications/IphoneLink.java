package com.galteria.jobs.notifications;

import com.galteria.bluetooth.ble.promise.BleClient;
import com.galteria.bluetooth.ble.promise.BleDeferredException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * Test-side stand-in for the GATT client link to an iPhone: the BLE request manager and its requests register for
 * characteristic changes and write characteristics through it, as they do through BleClient on the device. The test
 * plays the iPhone: it sends ANCS/AMS characteristic changes; writes succeed at once.
 */
class IphoneLink extends BleClient {
    /** Registration order kept; a reference registered twice is rejected, as BleClient does; unregistering removes it. */
    private final List<Map.Entry<Object, DeferredObject<Void, BleDeferredException, CharacteristicChange>>> listeners =
            new ArrayList<>();

    @Override
    public Promise<Void, BleDeferredException, CharacteristicChange> updateForCharacteristicChanges(Object listenerReference) {
        DeferredObject<Void, BleDeferredException, CharacteristicChange> deferred = new DeferredObject<>();
        for (Map.Entry<Object, DeferredObject<Void, BleDeferredException, CharacteristicChange>> entry : listeners) {
            if (entry.getKey() == listenerReference) {
                return deferred.reject(new BleDeferredException("listened twice",
                        BleDeferredException.ExceptionReason.CalledTwice)).promise();
            }
        }
        listeners.add(new AbstractMap.SimpleEntry<Object, DeferredObject<Void, BleDeferredException, CharacteristicChange>>(
                listenerReference, deferred));
        return deferred.promise();
    }

    @Override
    public void unregisterUpdateForCharacteristicChanges(Object listenerReference) {
        for (Map.Entry<Object, DeferredObject<Void, BleDeferredException, CharacteristicChange>> entry : listeners) {
            if (entry.getKey() == listenerReference) {
                listeners.remove(entry);
                entry.getValue().resolve(null);
                return;
            }
        }
    }

    @Override
    public Promise<CharacteristicChange, BleDeferredException, Void> writeCharacteristic(CharacteristicChange change) {
        return new DeferredObject<CharacteristicChange, BleDeferredException, Void>().resolve(change);
    }

    @Override
    public void cancelWriteCharacteristic() {
    }

    @Override
    public boolean requestConnectionParameters(int connectionPriority) {
        return true;
    }

    /** The iPhone notifies a characteristic change to every registered listener. */
    void phoneSends(UUID service, UUID characteristic, byte[] bytes) {
        for (Map.Entry<Object, DeferredObject<Void, BleDeferredException, CharacteristicChange>> entry : new ArrayList<>(listeners)) {
            if (entry.getValue().isPending()) {
                entry.getValue().notify(new CharacteristicChange(service, characteristic, bytes));
            }
        }
    }

    /** An ANCS Data Source reply: command 0, the notification UID, then (attribute id, LE length, UTF-8 value). */
    static byte[] ancsAttributes(byte[] uid, Object... idValuePairs) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(uid, 0, uid.length);
        for (int i = 0; i < idValuePairs.length; i += 2) {
            byte[] value = ((String) idValuePairs[i + 1]).getBytes(StandardCharsets.UTF_8);
            out.write((Integer) idValuePairs[i]);
            out.write(value.length & 0xFF);
            out.write(value.length >> 8);
            out.write(value, 0, value.length);
        }
        return out.toByteArray();
    }

    /** An AMS Entity Update notification: entity id, attribute id, flags, value. */
    static byte[] amsEntityUpdate(int entity, int attribute, String value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(entity);
        out.write(attribute);
        out.write(0);
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.write(bytes, 0, bytes.length);
        return out.toByteArray();
    }
}
