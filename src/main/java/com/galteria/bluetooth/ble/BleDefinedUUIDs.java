/*
 * Collects the UUIDs of services, characteristics and a descriptor used over BLE, and builds two
 * BluetoothGattService definitions from them. The static initializer runs once, on the class's
 * first use, and fills both final fields. It gives the watch service six characteristics and gives
 * a second service one indicate-only characteristic. Callers read the nested classes for UUIDs and
 * the two fields for ready-made service objects.
 */
package com.galteria.bluetooth.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

public class BleDefinedUUIDs {
    public static class Descriptor {
        /**
         * Client characteristic configuration descriptor.
         */
        public static final UUID CHAR_CLIENT_CONFIG =
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    }

    public static class Service {
        public static final UUID ANCS_SERVICE = UUID.fromString("7905F431-B5CE-4E99-A40F-4B1E122D00D0");
        public static final UUID WATCH_SERVICE = UUID.fromString("89CAFFF0-275D-43DC-AE8F-0D083678A265");

        /**
         * The service changed service's (SCS) UUID.
         */
        public static final UUID SERVICE_CHANGED_SERVICE =
                UUID.fromString("00001801-0000-1000-8000-00805F9B34FB");

        /**
         * AMS service
         */
        public static final UUID AMS_SERVICE = UUID.fromString("89D3502B-0F36-433A-8EF4-C502AD55F8DC");
    }

    public static class Characteristic {
        public static final UUID ANCS_NOTIFICATION_SOURCE = UUID.fromString("9FBF120D-6301-42D9-8C58-25E699A21DBD");
        public static final UUID ANCS_CONTROL_POINT = UUID.fromString("69D1D8F3-45E1-49A8-9821-9BBDFDAAD9D9");
        public static final UUID ANCS_DATA_SOURCE = UUID.fromString("22EAC6E9-24D6-4BB5-BE44-B36ACE7C7BFB");
        public static final UUID OLIO_NOTIFICATION_SOURCE = UUID.fromString("56747E99-6094-4C6D-9A90-AEF265A5AD66");
        public static final UUID OLIO_CONTROL_POINT = UUID.fromString("81CE5734-A5B3-4B7C-B611-5EE0489D80F2");
        /** This is where packets from the phone arrive */
        public static final UUID OLIO_DATA_SOURCE = UUID.fromString("D2099880-CBC9-4B39-92BF-BE05218E69E1");
        /** This is where packets to the phone originate from; notification enabled */
        public static final UUID OLIO_OUTBOUND_DATA_NOTIFY = UUID.fromString("A9F059BF-F467-42EB-82E7-FAC06A92B71E");
        public static final UUID KEEP_ALIVE_PING_CHARACTERISTIC = UUID.fromString("2BE439FA-AF19-4B73-9678-42D6054EAC21");

        /**
         * This characteristic is a Bluetooth SIG defined characteristic.
         */
        public static final UUID SERVICE_CHANGED_CHARACTERISTIC =
                UUID.fromString("00002A05-0000-1000-8000-00805F9B34FB");

        /**
         * AMS Remote Command characteristic.
         */
        public static final UUID AMS_REMOTE_COMMAND = UUID.fromString("9B3C81D8-57B1-4A8A-B8DF-0E56F7CA51C2");

        /**
         * AMS Entity Update characteristic.
         */
        public static final UUID AMS_ENTITY_UPDATE = UUID.fromString("2F7CABCE-808D-411F-9A0C-BB92BA96C102");

        /**
         * AMS Entity Attribute characteristic.
         */
        public static final UUID AMS_ENTITY_ATTRIBUTE = UUID.fromString("C6B2F38C-23AB-46D8-A6AB-A3A870BBD5D7");
    }

    /**
     * Kept as a string rather than a UUID; it is parsed when the pairing characteristic is built
     * below.
     */
    public static final String olioPairingCharacteristicUUID = "3C10F17E-BD4B-46F6-B9AE-C43736504A56";

    /**
     * Both fields are assigned only in the static block below, so they are non-null once the class
     * has loaded.
     */
    public static final BluetoothGattService olioGattService;
    public static final BluetoothGattService serviceTreeChangedCharacteristic;
    static {
        // Primary service keyed by WATCH_SERVICE; the characteristics built below are added to it.
        olioGattService = new BluetoothGattService(Service.WATCH_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);

        // Clients may read and write this characteristic; the broadcast property is also set.
        BluetoothGattCharacteristic blePairedCharacteristic
                = new BluetoothGattCharacteristic(
                    UUID.fromString(olioPairingCharacteristicUUID),
                    BluetoothGattCharacteristic.PROPERTY_BROADCAST | BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);

        // This and the data-source characteristic accept writes with or without a response and
        // have write permission only, so clients cannot read them back.
        BluetoothGattCharacteristic inboundWriteNotify = new BluetoothGattCharacteristic(Characteristic.OLIO_NOTIFICATION_SOURCE,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic inboundWriteData = new BluetoothGattCharacteristic(Characteristic.OLIO_DATA_SOURCE,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        // Notify-only with read permission: values reach clients as notifications.
        BluetoothGattCharacteristic ouboundNotifyData = new BluetoothGattCharacteristic(Characteristic.OLIO_OUTBOUND_DATA_NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        BluetoothGattCharacteristic ping = new BluetoothGattCharacteristic(Characteristic.KEEP_ALIVE_PING_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // Despite the variable name, this control point is created notify-only with read
        // permission and accepts no writes.
        BluetoothGattCharacteristic inboundControlWrite = new BluetoothGattCharacteristic(Characteristic.OLIO_CONTROL_POINT,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);

        // Created but not added to the service
        BluetoothGattCharacteristic amsRemoteCommandCharacteristicToPhone = new BluetoothGattCharacteristic(Characteristic.AMS_REMOTE_COMMAND,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);

        // Characteristics appear in the service in the order they are added here.
        olioGattService.addCharacteristic(blePairedCharacteristic);
        olioGattService.addCharacteristic(inboundWriteData);
        olioGattService.addCharacteristic(inboundWriteNotify);
        olioGattService.addCharacteristic(ouboundNotifyData);
        olioGattService.addCharacteristic(inboundControlWrite);
        olioGattService.addCharacteristic(ping);

        // Despite its name, this field holds a service, built from SERVICE_CHANGED_SERVICE.
        serviceTreeChangedCharacteristic = new BluetoothGattService(Service.SERVICE_CHANGED_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Indicate is the only property and the permissions are 0, so clients cannot read or write
        // the value directly; it reaches them only by indication.
        BluetoothGattCharacteristic serviceChangedCharacteristic =
                new BluetoothGattCharacteristic(
                        Characteristic.SERVICE_CHANGED_CHARACTERISTIC,
                        BluetoothGattCharacteristic.PROPERTY_INDICATE,
                        0);
        serviceTreeChangedCharacteristic.addCharacteristic(serviceChangedCharacteristic);
    }

}
