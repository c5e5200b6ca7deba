/*
 * Checked exception that carries a Failure kind next to its message, so callers can branch on the
 * enum instead of parsing text.
 */
package com.galteria.bluetooth.ble.promise.framework;

@SuppressWarnings("UnusedDeclaration")
public class PromiseException extends Exception {

    public enum Failure {
        DOUBLE_REGISTER,
        CANCEL,

        FAILURE,

        BLE_BOND_EXPIRED,

        ACCEPT_READ_REQUEST_FAILED
    }

    public Failure failure;

    public PromiseException(String detailMessage, Failure failure) {
        super(detailMessage);
        this.failure = failure;
    }
}
