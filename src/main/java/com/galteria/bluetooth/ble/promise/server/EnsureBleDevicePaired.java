/*
 * Resolves a single-action promise with a Bluetooth device once that device is bonded. If the
 * stored pairing progress already shows completion, resolution is immediate. Otherwise a recovery
 * timer repeatedly checks that no incoming bond request is pending and that the device reports
 * BOND_BONDED, re-arming itself until both hold. The timer is cancelled when the action resolves
 * or rejects. The two-argument initialize must run first because it supplies the ContentResolver,
 * the bond-request helper and the timer's handler.
 */
package com.galteria.bluetooth.ble.promise.server;

import android.bluetooth.BluetoothDevice;
import android.content.ContentResolver;
import android.content.Context;

import com.galteria.bluetooth.ble.promise.BleDeferredException;
import com.galteria.bluetooth.ble.promise.framework.SingleActionObject;
import com.galteria.bluetooth.profiles.AcceptIncomingBleBondRequest;
import com.galteria.data.object.bluetooth_status.PairingProgress;
import com.galteria.util.ALog;
import com.galteria.util.RecoveryTimer;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;

public class EnsureBleDevicePaired extends SingleActionObject<BluetoothDevice, BleDeferredException, BluetoothDevice, BluetoothDevice> {

    /**
     * Delay passed to startOrRestart before each bond-state check, for the first check and for
     * every re-arm.
     */
    private static final int RECOVERY_TIMEOUT = 1000;

    private ContentResolver contentResolver;

    private static final EnsureBleDevicePaired ourInstance = new EnsureBleDevicePaired();
    private final RecoveryTimer mTimer = new RecoveryTimer("EnsureBleDevicePaired");

    public static EnsureBleDevicePaired getInstance() {
        return ourInstance;
    }

    private EnsureBleDevicePaired() {

    }

    @Override
    public void initialize(Context context) {
        // Fails fast so the object is never left without the ContentResolver that
        // additionalPromise reads.
        throw new RuntimeException("Don't call this initialize function. Requires ContentResolver");
    }

    public void initialize(Context context, ContentResolver contentResolver) {
        super.initialize(context);

        this.contentResolver = contentResolver;

        AcceptIncomingBleBondRequest.getInstance().initialize(context);

        // The timer is given the main handler, the same handler used to post the final delayed
        // resolution.
        mTimer.init(context, getMainHandler());
    }

    @Override
    public BleDeferredException calledTwiceRejection() {
        return new BleDeferredException("Called twice", BleDeferredException.ExceptionReason.CalledTwice);
    }

    @Override
    public BleDeferredException cancelledError() {
        return new BleDeferredException("Cancelled", BleDeferredException.ExceptionReason.Cancelled);
    }

    @Override
    protected void onReject() {
        unregister();
    }

    @Override
    protected void onResolve() {
        unregister();
    }


    private void unregister() {
        mTimer.cancel();
    }

    @Override
    public void cancel() {
        super.cancel();
    }

    /**
     * Resolves once the device is bonded. If the stored pairing progress is not complete,
     * the bond state is polled with a recovery timer until it reports bonded.
     */
    @Override
    public void additionalPromise(final Deferred<BluetoothDevice, BleDeferredException, BluetoothDevice> deferredObject, Promise<BluetoothDevice, BleDeferredException, BluetoothDevice> promise, final BluetoothDevice device) {

        // A null device is rejected with NoDevice before any timer is started.
        if (device == null) {
            rejectAction(new BleDeferredException("EnsureBleDevicePaired not passed a device", BleDeferredException.ExceptionReason.NoDevice));
            return;
        }

        ALog.d("EnsureBleDevicePaired called");

        // Pairing status 7 marks a completed pairing
        boolean pairedOnDb = PairingProgress.pairingProgress(contentResolver).getPairingStatus() == PairingProgress.PAIRING_STATUS_PAIRED_TO_IOS_DEVICE;
        if (pairedOnDb) {
            resolveActionDelayed(device);
        } else {
            final Runnable testBondState = new Runnable() {
                @Override
                public void run() {
                    ALog.e("Recovery timer tripped. Still waiting for Bond");
                    // Both conditions are needed, so a bond reported while the incoming bond
                    // request is still pending is not accepted yet. For example, if bonding
                    // finishes between the second and third trip, the third trip sees BOND_BONDED
                    // and resolution follows 500 ms later.
                    if (!AcceptIncomingBleBondRequest.getInstance().isPending() && device.getBondState() == BluetoothDevice.BOND_BONDED) {
                        ALog.d("EnsureBleDevicePaired: Received Bond_Bonded for device: " + device.getAddress());
                        getMainHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                resolveActionDelayed(device);
                                mTimer.cancel();
                            }
                        }, 500);
                    } else {
                        // Passing this re-arms the same runnable, so checks repeat every
                        // RECOVERY_TIMEOUT until the condition holds or the timer is cancelled.
                        mTimer.startOrRestart(EnsureBleDevicePaired.RECOVERY_TIMEOUT, this);
                    }
                }
            };
            mTimer.startOrRestart(EnsureBleDevicePaired.RECOVERY_TIMEOUT, testBondState);
        }

    }
}
