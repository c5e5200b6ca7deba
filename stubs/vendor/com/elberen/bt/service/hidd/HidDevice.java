// Stand-in for the watch vendor's Bluetooth framework class com.elberen.bt.service.hidd.HidDevice
// (the HID device profile proxy), which cannot be had here. Written from what
// com.galteria.bluetooth.profiles.HidConnection and HidPairingSetup call. Instead of a Bluetooth
// stack it keeps the service's state itself: enabled, the SDP record, the device class,
// discoverability and the connected host. A host accepts every connect.
package com.elberen.bt.service.hidd;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Proxy to the watch's HID device service. getProfileProxy hands it to a
 * BluetoothProfile.ServiceListener as a platform profile proxy is handed over. Results come back
 * through the IBluetoothHidDeviceCallback set on the proxy, posted to the main thread.
 */
public class HidDevice implements BluetoothProfile {
    //================================ Service state, shared by every proxy ===============================
    private static final List<HidDevice> sProxies = new ArrayList<>();
    private static boolean sEnabled;
    private static SDPRecord sSdpRecord;
    private static int sDeviceClass;
    private static BluetoothDevice sHost;

    //================================ Instance fields ====================================================
    private IBluetoothHidDeviceCallback mCallback;
    private boolean mFinished;

    private HidDevice() {
    }

    /**
     * Binds to the HID device service. The proxy reaches listener.onServiceConnected on the main
     * thread with profile BluetoothProfile.HID_DEVICE.
     *
     * @return true when the request was made
     */
    public static boolean getProfileProxy(Context context, final BluetoothProfile.ServiceListener listener) {
        final HidDevice proxy = new HidDevice();
        synchronized (HidDevice.class) {
            sProxies.add(proxy);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onServiceConnected(BluetoothProfile.HID_DEVICE, proxy);
            }
        });
        return true;
    }

    public static void closeProfileProxy(HidDevice proxy) {
        synchronized (HidDevice.class) {
            proxy.mFinished = true;
            proxy.mCallback = null;
            sProxies.remove(proxy);
        }
    }

    public void setCallback(IBluetoothHidDeviceCallback callback) {
        synchronized (HidDevice.class) {
            mCallback = callback;
        }
    }

    public void clearCallback() {
        synchronized (HidDevice.class) {
            mCallback = null;
        }
    }

    /**
     * Ends this proxy's use of the service; it gets no more events.
     */
    public void finish() {
        synchronized (HidDevice.class) {
            mFinished = true;
        }
    }

    //================================ Service ============================================================
    public boolean isEnabled() {
        synchronized (HidDevice.class) {
            return sEnabled;
        }
    }

    /**
     * Enables the HID device service; onEnable follows.
     *
     * @param mode passed on by the caller (the app passes -1); the stand-in has no use for it
     */
    public boolean enable(int mode) throws IOException {
        synchronized (HidDevice.class) {
            if (mFinished) {
                throw new IOException("HID device proxy is finished");
            }
            sEnabled = true;
            post(new Event() {
                @Override
                public void deliver(IBluetoothHidDeviceCallback callback) {
                    callback.onEnable();
                }
            });
            return true;
        }
    }

    /**
     * Disables the HID device service, dropping the host; onDisable follows.
     */
    public boolean disable() {
        synchronized (HidDevice.class) {
            if (mFinished || !sEnabled) {
                return false;
            }
            dropHost(false);
            sEnabled = false;
            sSdpRecord = null;
            post(new Event() {
                @Override
                public void deliver(IBluetoothHidDeviceCallback callback) {
                    callback.onDisable();
                }
            });
            return true;
        }
    }

    /**
     * @return false when the service is not enabled or the record holds no descriptor
     */
    public boolean setSDPRecord(SDPRecord record) {
        synchronized (HidDevice.class) {
            if (mFinished || !sEnabled || record == null || record.getDescriptor() == null) {
                return false;
            }
            sSdpRecord = record;
            return true;
        }
    }

    public boolean setDeviceClass(int deviceClass) {
        synchronized (HidDevice.class) {
            if (mFinished || !sEnabled) {
                return false;
            }
            sDeviceClass = deviceClass;
            return true;
        }
    }

    /**
     * Makes the watch discoverable as a HID device.
     *
     * @return the seconds it stays discoverable, or null when the service is not enabled or has no
     * SDP record
     */
    public Integer startDiscoverable(int seconds) {
        synchronized (HidDevice.class) {
            if (mFinished || !sEnabled || sSdpRecord == null) {
                return null;
            }
            return seconds;
        }
    }

    //================================ Connection =========================================================
    /**
     * Connects to a host; onConnected follows.
     *
     * @param timeout milliseconds the caller allows; the stand-in host answers at once
     * @return false when the service is not enabled or another host is connected
     */
    public boolean connect(final BluetoothDevice device, int timeout) throws IOException {
        synchronized (HidDevice.class) {
            if (mFinished) {
                throw new IOException("HID device proxy is finished");
            }
            if (!sEnabled || device == null || (sHost != null && !sHost.equals(device))) {
                return false;
            }
            if (sHost == null) {
                sHost = device;
                post(new Event() {
                    @Override
                    public void deliver(IBluetoothHidDeviceCallback callback) {
                        callback.onConnected(device, true);
                    }
                });
            }
            return true;
        }
    }

    /**
     * Disconnects the host; onDisconnected follows.
     *
     * @param timeout milliseconds the caller allows; the stand-in host answers at once
     */
    public boolean disconnect(int timeout) throws IOException {
        synchronized (HidDevice.class) {
            if (mFinished) {
                throw new IOException("HID device proxy is finished");
            }
            return dropHost(true);
        }
    }

    public boolean isConnected() {
        synchronized (HidDevice.class) {
            return !mFinished && sHost != null;
        }
    }

    /**
     * Sends an input report to the host.
     *
     * @return false when no host is connected
     */
    public boolean sendReport(int reportId, byte[] report) {
        synchronized (HidDevice.class) {
            return !mFinished && sHost != null && report != null;
        }
    }

    @Override
    public List<BluetoothDevice> getConnectedDevices() {
        synchronized (HidDevice.class) {
            List<BluetoothDevice> devices = new ArrayList<>();
            if (!mFinished && sHost != null) {
                devices.add(sHost);
            }
            return devices;
        }
    }

    @Override
    public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) {
        List<BluetoothDevice> devices = new ArrayList<>();
        synchronized (HidDevice.class) {
            if (!mFinished && sHost != null) {
                for (int state : states) {
                    if (state == STATE_CONNECTED) {
                        devices.add(sHost);
                    }
                }
            }
        }
        return devices;
    }

    @Override
    public int getConnectionState(BluetoothDevice device) {
        synchronized (HidDevice.class) {
            return !mFinished && device != null && device.equals(sHost) ? STATE_CONNECTED : STATE_DISCONNECTED;
        }
    }

    @Override
    public void onServiceConnected(IBinder service) {
    }

    @Override
    public void onServiceDisconnected() {
    }

    @Override
    public BluetoothAdapter getAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    //================================ Helpers ============================================================
    private static boolean dropHost(final boolean initiated) {
        final BluetoothDevice host = sHost;
        if (host == null) {
            return false;
        }
        sHost = null;
        post(new Event() {
            @Override
            public void deliver(IBluetoothHidDeviceCallback callback) {
                callback.onDisconnected(host, initiated);
            }
        });
        return true;
    }

    private interface Event {
        void deliver(IBluetoothHidDeviceCallback callback);
    }

    /**
     * Posts the event to the main thread for every open proxy. A callback is looked up when the
     * event runs, so one cleared in the meantime gets nothing.
     */
    private static void post(final Event event) {
        final List<HidDevice> proxies = new ArrayList<>(sProxies);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (HidDevice proxy : proxies) {
                    IBluetoothHidDeviceCallback callback;
                    synchronized (HidDevice.class) {
                        callback = proxy.mFinished ? null : proxy.mCallback;
                    }
                    if (callback != null) {
                        event.deliver(callback);
                    }
                }
            }
        });
    }
}
