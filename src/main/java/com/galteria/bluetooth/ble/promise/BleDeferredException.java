/*
 * Defines the checked exception used to reject Bluetooth LE promises. Each exception carries a
 * message, an ExceptionReason naming the step that failed, and optionally a
 * BleDeferredExceptionData payload with an object and an int argument for the handler.
 */
package com.galteria.bluetooth.ble.promise;

public class BleDeferredException extends Exception {
	public BleDeferredExceptionData exceptionData;
	public ExceptionReason exceptionReason;
	
	public BleDeferredException(String message, ExceptionReason exceptionReason, BleDeferredExceptionData exceptionData) {
		super(message);
		this.exceptionReason = exceptionReason;
		this.exceptionData = exceptionData;
	}
	/**
	 * This constructor leaves exceptionData null, so handlers must null-check it before reading
	 * object() or arg1().
	 */
	public BleDeferredException(String message, ExceptionReason exceptionReason) {
		super(message);
		this.exceptionReason = exceptionReason;
	}
	
	/**
	 * Reasons are grouped by operation: connection and service discovery, characteristic
	 * monitoring and writes, notification setup, pairing and bonding, and server-side read or
	 * notify steps.
	 */
	public enum ExceptionReason {
		Cancelled,
		CalledTwice,
		AlreadyConnected,
		CouldNotStartDiscoverServices,
		DiscoverServicesFailed,
		DiscoverServicesFailedWithReason,
		ConnectionStatusNotGattSuccess,
		DescriptorWriteFailedWithStatus,
		CouldNotStartGatt,
		CouldNotAddService,
		CouldNotStartAdvertising,
		CouldNotStartScanning,
		
		MonitorCharacteristicChangesServiceNotFound,
		MonitorCharacteristicChangesCharacteristicNotFound,

		WriteCharacteristicInvalidCharacteristicChange,
		WriteCharacteristicUnableToFindService,
		WriteCharacteristicUnableToFindCharacteristic,
		WriteCharacteristicUnableToWriteCharacteristic,
		WriteCharacteristicFailed,
		WriteCharacteristicFailedWithStatus,

		EnableNotificationUnableToFindService,
		EnableNotificationUnableToFindCharacteristic,
		EnableNotificationFailed,
		EnableNotificationWriteDescriptorFailed,
		EnableNotificationUnableToFindDescriptor,
		
		PairingFailed,
		NoDevice,
		NotBondedToThisDevice,
		
		CouldNotAcceptReadRequest,
		CharacteristicUnavailable,
		FailedWritingMessage,
		NotifyFailed
	}
	/**
	 * Extra detail attached to a failure: an arbitrary object plus one int argument.
	 */
	public interface BleDeferredExceptionData {
		public Object object();
		public int arg1();
	}
}
