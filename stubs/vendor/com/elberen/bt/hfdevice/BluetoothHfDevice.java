// Stand-in for the watch vendor's Bluetooth framework class com.elberen.bt.hfdevice.BluetoothHfDevice
// (the hands-free profile proxy), which cannot be had here. Written from what
// com.galteria.bluetooth.profiles.HfConnection calls. Instead of a Bluetooth stack it keeps the
// phone's side itself: the connected phone, one call, voice recognition and the audio link. The
// static phone* methods and ring are the phone's side, for a phone stand-in.
package com.elberen.bt.hfdevice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Proxy to the watch's hands-free service. getProxy hands it to a BluetoothProfile.ServiceListener
 * as a platform profile proxy is handed over. Requests are answered through the registered
 * IBluetoothHfDeviceEventHandler; every event is posted to the main thread.
 */
public class BluetoothHfDevice implements BluetoothProfile {
    private static final int STATUS_SUCCESS = 255;
    private static final int STATUS_ERROR = 1;

    // CLCC call statuses
    private static final int CALL_ACTIVE = 0;
    private static final int CALL_INCOMING = 4;

    // Call setup states of onCallStateChange
    private static final int CALL_SETUP_INCOMING = 4;
    private static final int CALL_SETUP_IDLE = 6;

    // Audio states of onAudioStateChange
    private static final int AUDIO_DISCONNECTED = 0;
    private static final int AUDIO_CONNECTED = 2;

    //================================ Phone side, shared by every proxy ==================================
    private static final List<BluetoothHfDevice> sProxies = new ArrayList<>();
    private static final Map<String, String> sVendorReplies = new HashMap<>();
    private static BluetoothDevice sPhone;
    private static String sCallNumber;
    private static int sCallStatus = -1;
    private static boolean sVoiceRecognition;
    private static boolean sAudio;
    private static int sSpeakerVolume = 15;
    private static int sMicVolume = 15;

    //================================ Instance fields ====================================================
    private IBluetoothHfDeviceEventHandler mEventHandler;
    private boolean mClosed;

    private BluetoothHfDevice() {
    }

    /**
     * Binds to the hands-free service. The proxy reaches listener.onServiceConnected on the main
     * thread with profile BluetoothProfile.HEADSET_CLIENT.
     *
     * @return true when the request was made
     */
    public static boolean getProxy(Context context, final BluetoothProfile.ServiceListener listener) {
        final BluetoothHfDevice proxy = new BluetoothHfDevice();
        synchronized (BluetoothHfDevice.class) {
            sProxies.add(proxy);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onServiceConnected(BluetoothProfile.HEADSET_CLIENT, proxy);
            }
        });
        return true;
    }

    public void closeProxy() {
        synchronized (BluetoothHfDevice.class) {
            mClosed = true;
            mEventHandler = null;
            sProxies.remove(this);
        }
    }

    public void registerEventHandler(IBluetoothHfDeviceEventHandler handler) {
        synchronized (BluetoothHfDevice.class) {
            mEventHandler = handler;
        }
    }

    public void unregisterEventHandler() {
        synchronized (BluetoothHfDevice.class) {
            mEventHandler = null;
        }
    }

    //================================ Connection =========================================================
    /**
     * Connects the hands-free profile to the phone. The phone accepts.
     */
    public boolean connect(BluetoothDevice device) {
        synchronized (BluetoothHfDevice.class) {
            if (mClosed || device == null) {
                return false;
            }
            if (!device.equals(sPhone)) {
                phoneConnect(device);
            }
            return true;
        }
    }

    public boolean disconnect(BluetoothDevice device) {
        synchronized (BluetoothHfDevice.class) {
            if (mClosed || device == null || !device.equals(sPhone)) {
                return false;
            }
            phoneDisconnect();
            return true;
        }
    }

    @Override
    public List<BluetoothDevice> getConnectedDevices() {
        synchronized (BluetoothHfDevice.class) {
            List<BluetoothDevice> devices = new ArrayList<>();
            if (!mClosed && sPhone != null) {
                devices.add(sPhone);
            }
            return devices;
        }
    }

    @Override
    public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) {
        List<BluetoothDevice> devices = new ArrayList<>();
        synchronized (BluetoothHfDevice.class) {
            if (!mClosed && sPhone != null) {
                for (int state : states) {
                    if (state == STATE_CONNECTED) {
                        devices.add(sPhone);
                    }
                }
            }
        }
        return devices;
    }

    @Override
    public int getConnectionState(BluetoothDevice device) {
        synchronized (BluetoothHfDevice.class) {
            return !mClosed && device != null && device.equals(sPhone) ? STATE_CONNECTED : STATE_DISCONNECTED;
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

    //================================ Calls ==============================================================
    public boolean answer() {
        synchronized (BluetoothHfDevice.class) {
            return isUsable() && phoneAnswer();
        }
    }

    public boolean hangup() {
        synchronized (BluetoothHfDevice.class) {
            return isUsable() && phoneHangup();
        }
    }

    /**
     * Asks the phone for its current calls; the reply arrives as onCLCCRsp.
     */
    public boolean getCLCC() {
        synchronized (BluetoothHfDevice.class) {
            if (!isUsable()) {
                return false;
            }
            final List<BluetoothClccInfo> calls = new ArrayList<>();
            if (sCallStatus >= 0) {
                calls.add(new BluetoothClccInfo(1, sCallStatus, sCallNumber));
            }
            post(new Event() {
                @Override
                public void deliver(IBluetoothHfDeviceEventHandler handler) {
                    handler.onCLCCRsp(STATUS_SUCCESS, Collections.unmodifiableList(calls));
                }
            });
            return true;
        }
    }

    /**
     * @param volType 0 speaker, 1 microphone
     * @param volume  0 to 15
     */
    public boolean setVolume(int volType, int volume) {
        synchronized (BluetoothHfDevice.class) {
            if (!isUsable()) {
                return false;
            }
            if (volType == 1) {
                sMicVolume = volume;
            } else {
                sSpeakerVolume = volume;
            }
            return true;
        }
    }

    /**
     * Starts voice recognition on the phone. The phone refuses while a call is in progress.
     */
    public boolean startVoiceRecognition(BluetoothDevice device) {
        synchronized (BluetoothHfDevice.class) {
            if (!isUsable() || device == null || !device.equals(sPhone)) {
                return false;
            }
            if (sCallStatus >= 0) {
                post(new Event() {
                    @Override
                    public void deliver(IBluetoothHfDeviceEventHandler handler) {
                        handler.onVRStateChange(STATUS_ERROR, 0);
                    }
                });
                return true;
            }
            sVoiceRecognition = true;
            post(new Event() {
                @Override
                public void deliver(IBluetoothHfDeviceEventHandler handler) {
                    handler.onVRStateChange(STATUS_SUCCESS, 1);
                }
            });
            setAudio(true);
            return true;
        }
    }

    public boolean stopVoiceRecognition(BluetoothDevice device) {
        synchronized (BluetoothHfDevice.class) {
            if (!isUsable() || device == null || !device.equals(sPhone) || !sVoiceRecognition) {
                return false;
            }
            sVoiceRecognition = false;
            post(new Event() {
                @Override
                public void deliver(IBluetoothHfDeviceEventHandler handler) {
                    handler.onVRStateChange(STATUS_SUCCESS, 0);
                }
            });
            setAudio(false);
            return true;
        }
    }

    public boolean disconnectAudio() {
        synchronized (BluetoothHfDevice.class) {
            if (!isUsable() || !sAudio) {
                return false;
            }
            setAudio(false);
            return true;
        }
    }

    /**
     * Turns the phone's indicators (service, roaming, signal, battery) on or off.
     */
    public boolean sendBIA(boolean service, boolean roam, boolean signal, boolean battery) {
        synchronized (BluetoothHfDevice.class) {
            if (!isUsable()) {
                return false;
            }
            post(new Event() {
                @Override
                public void deliver(IBluetoothHfDeviceEventHandler handler) {
                    handler.onBIAStatus(STATUS_SUCCESS);
                }
            });
            return true;
        }
    }

    /**
     * Sends a vendor AT command. The phone answers with the reply set by phoneVendorReply for the
     * command's name (the text before '=' or '?'), or with an error.
     */
    public boolean sendVendorCmd(String command) {
        synchronized (BluetoothHfDevice.class) {
            if (!isUsable() || command == null) {
                return false;
            }
            final String reply = sVendorReplies.get(commandName(command));
            post(new Event() {
                @Override
                public void deliver(IBluetoothHfDeviceEventHandler handler) {
                    handler.onVendorAtRsp(reply != null ? STATUS_SUCCESS : STATUS_ERROR, reply);
                }
            });
            return true;
        }
    }

    //================================ The phone's side ===================================================
    /**
     * The phone connects the hands-free profile (or accepts the watch's connect).
     */
    public static synchronized void phoneConnect(final BluetoothDevice phone) {
        if (phone.equals(sPhone)) {
            return;
        }
        phoneDisconnect();
        sPhone = phone;
        post(new Event() {
            @Override
            public void deliver(IBluetoothHfDeviceEventHandler handler) {
                handler.onConnectionStateChange(0, phone, STATE_CONNECTED, STATE_DISCONNECTED);
            }
        });
    }

    /**
     * The phone drops the hands-free connection; its call, voice recognition and audio end with it.
     */
    public static synchronized void phoneDisconnect() {
        final BluetoothDevice phone = sPhone;
        if (phone == null) {
            return;
        }
        sPhone = null;
        sCallNumber = null;
        sCallStatus = -1;
        sVoiceRecognition = false;
        sAudio = false;
        post(new Event() {
            @Override
            public void deliver(IBluetoothHfDeviceEventHandler handler) {
                handler.onConnectionStateChange(0, phone, STATE_DISCONNECTED, STATE_CONNECTED);
            }
        });
    }

    /**
     * A call comes in on the phone. number may be null when the phone withholds it.
     *
     * @return false when the phone is not connected or already has a call
     */
    public static synchronized boolean ring(final String number) {
        if (sPhone == null || sCallStatus >= 0) {
            return false;
        }
        sCallNumber = number;
        sCallStatus = CALL_INCOMING;
        post(new Event() {
            @Override
            public void deliver(IBluetoothHfDeviceEventHandler handler) {
                handler.onCallStateChange(STATUS_SUCCESS, CALL_SETUP_INCOMING, 0, 0, number, addressType(number));
                handler.onRingEvent();
            }
        });
        return true;
    }

    /**
     * The incoming call is answered (on the phone, or by answer() from the watch). Call audio comes
     * to the watch as to any hands-free device.
     *
     * @return false when no call is ringing
     */
    public static synchronized boolean phoneAnswer() {
        if (sPhone == null || sCallStatus != CALL_INCOMING) {
            return false;
        }
        sCallStatus = CALL_ACTIVE;
        final String number = sCallNumber;
        post(new Event() {
            @Override
            public void deliver(IBluetoothHfDeviceEventHandler handler) {
                handler.onCallStateChange(STATUS_SUCCESS, CALL_SETUP_IDLE, 1, 0, number, addressType(number));
            }
        });
        setAudio(true);
        return true;
    }

    /**
     * The call ends or is rejected (on the phone, by the caller, or by hangup() from the watch).
     *
     * @return false when there is no call
     */
    public static synchronized boolean phoneHangup() {
        if (sPhone == null || sCallStatus < 0) {
            return false;
        }
        final String number = sCallNumber;
        sCallNumber = null;
        sCallStatus = -1;
        post(new Event() {
            @Override
            public void deliver(IBluetoothHfDeviceEventHandler handler) {
                handler.onCallStateChange(STATUS_SUCCESS, CALL_SETUP_IDLE, 0, 0, number, addressType(number));
            }
        });
        setAudio(false);
        return true;
    }

    /**
     * Sets how the phone answers a vendor AT command, e.g. "+XAPL" with "+XAPL=iPhone,10". A null
     * reply makes the phone answer that command with an error again.
     */
    public static synchronized void phoneVendorReply(String command, String reply) {
        if (reply == null) {
            sVendorReplies.remove(commandName(command));
        } else {
            sVendorReplies.put(commandName(command), reply);
        }
    }

    /**
     * The volume the watch last set with setVolume; 15 until it sets one.
     *
     * @param volType 0 speaker, 1 microphone (0 means muted)
     */
    public static synchronized int phoneVolume(int volType) {
        return volType == 1 ? sMicVolume : sSpeakerVolume;
    }

    //================================ Helpers ============================================================
    private boolean isUsable() {
        return !mClosed && sPhone != null;
    }

    private static void setAudio(boolean on) {
        if (sAudio == on) {
            return;
        }
        sAudio = on;
        final int newState = on ? AUDIO_CONNECTED : AUDIO_DISCONNECTED;
        final int prevState = on ? AUDIO_DISCONNECTED : AUDIO_CONNECTED;
        post(new Event() {
            @Override
            public void deliver(IBluetoothHfDeviceEventHandler handler) {
                handler.onAudioStateChange(newState, prevState);
            }
        });
    }

    private static String commandName(String command) {
        int end = command.length();
        int equals = command.indexOf('=');
        int query = command.indexOf('?');
        if (equals >= 0) {
            end = equals;
        }
        if (query >= 0 && query < end) {
            end = query;
        }
        return command.substring(0, end);
    }

    private static int addressType(String number) {
        // 145 international number, 129 any other
        return number != null && number.startsWith("+") ? 145 : 129;
    }

    private interface Event {
        void deliver(IBluetoothHfDeviceEventHandler handler);
    }

    /**
     * Posts the event to the main thread for every open proxy. A handler is looked up when the event
     * runs, so one unregistered in the meantime gets nothing.
     */
    private static void post(final Event event) {
        final List<BluetoothHfDevice> proxies = new ArrayList<>(sProxies);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (BluetoothHfDevice proxy : proxies) {
                    IBluetoothHfDeviceEventHandler handler;
                    synchronized (BluetoothHfDevice.class) {
                        handler = proxy.mClosed ? null : proxy.mEventHandler;
                    }
                    if (handler != null) {
                        event.deliver(handler);
                    }
                }
            }
        });
    }
}
