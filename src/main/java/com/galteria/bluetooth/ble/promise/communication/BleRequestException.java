/*
 * Exception that settles failed BLE requests. It carries an ExceptionReason and optional
 * BleRequestExceptionData holding a status and an attached object; data stays null when the
 * two-argument constructor is used.
 */
package com.galteria.bluetooth.ble.promise.communication;

public class BleRequestException extends Exception {

    public BleRequestExceptionData data;
    public ExceptionReason exceptionReason;

    public BleRequestException(String detailMessage, ExceptionReason exceptionReason) {
        super(detailMessage);
        this.exceptionReason = exceptionReason;
    }

    public BleRequestException(String detailMessage, ExceptionReason exceptionReason, BleRequestExceptionData data) {
        super(detailMessage);
        this.exceptionReason = exceptionReason;
        this.data = data;
    }

    /**
     * Lets a failure be told apart without parsing the message text.
     */
    public enum ExceptionReason {
        CalledTwice,
        Cancelled,
        BadData,
        BadANCSNotification,
        WriteCharacteristicFailed,
        DataNoLongerAvailable,
        MalformedRequest,
        AckResponseFailure,
        NotifyFailed,
    }

    public interface BleRequestExceptionData {
        public int status();

        public Object object();
    }
}
