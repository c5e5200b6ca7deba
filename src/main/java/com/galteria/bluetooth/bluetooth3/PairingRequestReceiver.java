/*
 * Handles Bluetooth pairing-request broadcasts. It shows any passkey as a toast and, only while a
 * classic or BLE bond request is pending, answers automatically by setting a fixed PIN and
 * confirming the pairing.
 */
package com.galteria.bluetooth.bluetooth3;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.galteria.bluetooth.profiles.AcceptIncomingBleBondRequest;
import com.galteria.bluetooth.profiles.AcceptIncomingBondRequest;
import com.galteria.util.ALog;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class PairingRequestReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        if(BluetoothDevice.ACTION_PAIRING_REQUEST.equals(intent.getAction())){

            // Integer.MIN_VALUE marks a missing extra for both the variant and the key.
            int pairingType = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, Integer.MIN_VALUE);
            int passKey = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_KEY, Integer.MIN_VALUE);

            // Pads to six digits, so 1234 becomes "001234". A missing key is still formatted and
            // logged, but the toast below skips it.
            String passKeyString = String.format(Locale.US, "%06d",  passKey);

            ALog.d("Pass key string is : %s", passKeyString);
            //auto perform pairing

            if( passKey != Integer.MIN_VALUE){
                Toast.makeText(context, passKeyString, Toast.LENGTH_LONG).show();
            }

            // Only answered while the watch waits for a phone to bond (classic or BLE pairing
            // started); any other request is left to the system.
            if (!AcceptIncomingBondRequest.getInstance().isPending()
                    && !AcceptIncomingBleBondRequest.getInstance().isPending()) {
                return;
            }
            ALog.d("Responding to pairing request type %d", pairingType);
            // The PIN and the confirmation are both attempted whatever the pairing variant. A
            // false return from either is only logged, and a failure of the first does not skip
            // the second.
            try {
                //auto confirm
                if (!device.setPin("0000".getBytes("UTF-8"))) {
                    ALog.w("Could not set pin code.");
                }
            }
            catch(UnsupportedEncodingException e){
                ALog.w("Could not create pin code.", e);
            }
            if (!device.setPairingConfirmation(true)) {
                ALog.w("Could not set pairing confirmation.");
            }

        }
    }
}
