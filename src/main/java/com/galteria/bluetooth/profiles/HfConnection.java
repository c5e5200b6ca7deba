/*
 * Drives a hands-free Bluetooth profile through one shared instance. It obtains the profile proxy
 * and registers an event handler on it. It turns user phone-call actions into controller commands,
 * and controller events into a stored PhoneCallStatus plus "phone_calls" broadcasts. Controller
 * callbacks go to CallEventHandler, which hands call-status work to Runnable tasks on a one-thread
 * executor so reads and saves happen one at a time in arrival order, while controller and
 * AudioManager calls are posted to a main-looper Handler. serviceConnected must have set the
 * controller before takeAction, connect or disconnect do anything, and disconnectProfileProxy
 * undoes it; replies to the +XAPL and +APLSIRI vendor commands record feature and Siri flags that
 * gate voice control.
 */
package com.galteria.bluetooth.profiles;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.PhoneNumberUtils;

import com.elberen.bt.hfdevice.BluetoothClccInfo;
import com.elberen.bt.hfdevice.BluetoothHfDevice;
import com.elberen.bt.hfdevice.BluetoothPhoneBookInfo;
import com.elberen.bt.hfdevice.IBluetoothHfDeviceEventHandler;
import com.galteria.Constants;
import com.galteria.communication.actions.PhoneCallAction;
import com.galteria.data.object.analytics.DumpsysBatteryStatsHelper;
import com.galteria.data.object.bluetooth_status.PairingProgress;
import com.galteria.data.object.phone.PhoneCallStatus;
import com.galteria.util.ALog;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class HfConnection extends LegacyBluetoothProfileConnection {
    /**
     * Number compared against the stored and reported numbers; a match makes an idle transition
     * end without saving, and makes a CLCC reply leave the caller display untouched.
     */
    private static final String SIRI_NUMBER = "**21153**";
    /**
     * Placeholder stored as the caller while an incoming call has no number yet. A later number
     * from the call-state event or a CLCC reply replaces it, since both overwrite only an empty
     * value or this exact text.
     */
    private static final String NO_PHONE_NUMBER_TEXT = "INCOMING CALL";
    //================================ Static fields/initialization block. ================================
    private static final HfConnection CONNECTION;

    static {
        // Built once in the static initializer, so every getInstance call returns this same object
        // and all profile state is shared by its callers.
        CONNECTION = new HfConnection();
    }

    //================================ Static methods =====================================================
    public static HfConnection getInstance() {
        return CONNECTION;
    }

    //================================ Static task executor ===============================================
    private static final Executor sTaskExecutor = new ThreadPoolExecutor(0, 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    /**
     * Handler on the main looper; sendBIA, getCLCC, startVoiceRecognition, disconnectAudio and
     * AudioManager mode changes are posted here.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    //================================ Instance fields ====================================================
    private BluetoothHfDevice mHfController;
    /**
     * Handler registered on mHfController by serviceConnected, replaced on each service connect
     * and set to null in disconnectProfileProxy. takeActionImpl reads its userRequestClcc flag and
     * Apple state, so it relies on a handler having been registered.
     */
    private CallEventHandler mCallEventHandler;
    /**
     * Screen-bright wake lock held while voice recognition is being started; it is created in
     * initialize, so it is null before that.
     */
    private PowerManager.WakeLock mVoiceControlWakelock;
    /**
     * Strongly held here because CallEventHandler keeps it only through a WeakReference; as a
     * field of the singleton it stays reachable while any handler may call it.
     */
    private final CallEventHandler.ConnectionCallback mConnectionCallback = new CallEventHandler.ConnectionCallback() {
        @Override
        public void onDeviceConnect(BluetoothDevice remoteDevice) {
            ALog.d("Event=DEVICE_CONNECTED, Address='%s'", remoteDevice.getAddress());
            HfConnection.this.setBluetoothDevice(remoteDevice);
            HfConnection.this.notifyActionDelayed(new BluetoothProfileConnectionStatus(remoteDevice, BluetoothProfile.STATE_CONNECTED));
            // Split the MAC address into its six octets
            String[] atoms = remoteDevice.getAddress().split(":");
            // Only a six-part address is used. Octets are joined in pairs without the colon, so
            // each of the three dash-separated fields of the +XAPL command holds four hex digits.
            if (atoms.length == 6) {
                // The stored pairing status decides whether the feature query is sent; for any
                // other status no query goes out here.
                PairingProgress progress = PairingProgress.pairingProgress(HfConnection.this.contentResolver);
                if (progress.getPairingStatus() == PairingProgress.PAIRING_STATUS_PAIRED_TO_IOS_DEVICE) {
                    ALog.d("Event=DEVICE_CONNECTED, Address='%s', IsIOS=TRUE, Action=ASKING_ABOUT_FEATURES", remoteDevice.getAddress());
                    AppleHfExtensionState.askAboutFeatures(HfConnection.this.mCallEventHandler.profile,
                            atoms[0] + atoms[1], atoms[2] + atoms[3], atoms[4] + atoms[5]);
                }
            }
        }

        @Override
        public void onDeviceDisconnect(BluetoothDevice remoteDevice) {
            ALog.d("Event=DEVICE_DISCONNECTED, Address='%s'", remoteDevice.getAddress());
            // Clearing the device makes disconnect and stopVoiceControl find no remote;
            // setBluetoothDevice with null skips the indicator command.
            HfConnection.this.setBluetoothDevice(null);
            HfConnection.this.notifyActionDelayed(new BluetoothProfileConnectionStatus(remoteDevice, BluetoothProfile.STATE_DISCONNECTED));
        }
    };

    //================================ Instance methods ===================================================
    @Override
    public void initialize(Context context, ContentResolver contentResolver, Handler callHandler) {
        // After the base setup, creates the voice-control wake lock. It is not reference counted,
        // so one release frees it however many times acquire ran, and a repeated 10-second acquire
        // in startVoiceControl just renews the timeout.
        super.initialize(context, contentResolver, callHandler);

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        mVoiceControlWakelock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "com.galteria.voicecontrol");
        mVoiceControlWakelock.setReferenceCounted(false);
    }

    /**
     * Releases the voice-control wake lock if it is still held once the base class has shut down;
     * the null check covers uninitialize running before initialize.
     */
    @Override
    public void uninitialize() {
        super.uninitialize();
        if(mVoiceControlWakelock != null && mVoiceControlWakelock.isHeld()) {
            mVoiceControlWakelock.release();
        }
    }

    /**
     * Entry point for user phone-call actions. The action is dropped with a warning unless the
     * proxy exists and at least one device is connected, and takeActionImpl checks the connected
     * list again.
     */
    public void takeAction(PhoneCallAction phoneCallAction) {
        if (mHfController != null && isConnected()) {
            takeActionImpl(phoneCallAction.getAction());
        } else {
            ALog.w("Hf connection is null or not connected.");
        }
    }

    /**
     * Asks the controller to drop the recorded remote device; the recorded device itself is
     * cleared only when onDeviceDisconnect runs, not here.
     */
    @Override
    public void disconnect() {
        ALog.d("Action=DISCONNECT");
        BluetoothDevice remote = getBluetoothDevice();
        if (remote != null && mHfController != null) {
            mHfController.disconnect(remote);
        } else {
            ALog.d("Action=DISCONNECT, Result=FAILED, Reason=BT_DISCONNECTED");
        }
    }

    @Override
    public BtConnectionType profileType() {
        return BtConnectionType.LEGACY_BLUETOOTH;
    }

    @Override
    public AutoConnectType shouldAutoConnect() {
        return AutoConnectType.ON_APP_BLUETOOTH_CONNECT;
    }

    /**
     * Returns false without trying while there is no proxy; otherwise the controller's own result
     * is returned.
     */
    @Override
    public boolean connect(BluetoothDevice device) {
        ALog.d("Action=CONNECT");
        return mHfController != null && mHfController.connect(device);
    }

    /**
     * Connected means the proxy lists at least one connected device; with no proxy the answer is
     * false.
     */
    @Override
    public boolean isConnected() {
        boolean result = false;
        if (mHfController != null) {
            result = !mHfController.getConnectedDevices().isEmpty();
            ALog.d("HfConnection: isConnected(): " + result);
        } else {
            ALog.w("HfController is null");
        }
        return result;
    }

    /**
     * Returns whether BluetoothHfDevice accepted the proxy request for this listener.
     */
    @Override
    boolean getProfileProxy(Context context, BluetoothProfile.ServiceListener listener) {
        return BluetoothHfDevice.getProxy(context, listener);
    }

    /**
     * Runs under the instance lock, as serviceConnected does, so a teardown cannot interleave with
     * a handler registration. Unregistering and closing sit in separate try blocks, so a
     * NullPointerException from the first still lets the proxy be closed.
     */
    @Override
    void disconnectProfileProxy() {
        synchronized (this) {
            if (mHfController != null) {
                // Queued first, so the stored call state is reset to idle after teardown just as
                // after a fresh connect.
                sTaskExecutor.execute(new SetCallStateTask(PhoneCallStatus.CALL_SETUP_STATE_IDLE, contentResolver));

                try {
                    mHfController.unregisterEventHandler();
                } catch (NullPointerException npe) {
                    ALog.w("Hfcontroller could not be unregistered.", npe);
                }
                try {
                    mHfController.closeProxy();
                } catch (NullPointerException npe) {
                    ALog.w("Hfcontroller proxy could not be closed.", npe);
                }

                // From here on, takeAction, connect, disconnect and isConnected find no
                // controller and do nothing.
                mHfController = null;
                mCallEventHandler = null;
            }
        }
    }

    /**
     * Called with the hands-free proxy once the service connects. Any handler on the previous
     * controller is unregistered first so the old handler stops receiving its events. The stored
     * call state is queued as idle, and the first connected device becomes the recorded remote.
     */
    @Override
    void serviceConnected(int profile, BluetoothProfile proxy) {
        synchronized (this) {
            ALog.d("Service=CONNECTED, Id=%d, Profile=%s", profile, proxy);
            if (mHfController != null) {
                ALog.d("Service=CONNECTED, Action=UNREGISTER_HANDLER");
                mHfController.unregisterEventHandler();
            }

            // We will always treat call as IDLE on connect
            sTaskExecutor.execute(new SetCallStateTask(PhoneCallStatus.CALL_SETUP_STATE_IDLE, contentResolver));

            // A null proxy leaves mHfController null, so later actions are refused; the idle reset
            // queued above still runs.
            mHfController = (BluetoothHfDevice) proxy;
            if (mHfController == null) {
                ALog.d("Service=CONNECTED, Action=DONE, Reason=NO_HF_DEVICE");
                return;
            }

            List<BluetoothDevice> profileBtDeviceList = mHfController.getConnectedDevices();
            BluetoothDevice remote = null;
            // Only the first device in the connected list is used; an empty list or a null first
            // entry records no device.
            if (!profileBtDeviceList.isEmpty() && (remote = profileBtDeviceList.get(0)) != null) {
                ALog.d("Service=CONNECTED, Action=USING_FIRST_DEVICE, DeviceId='%s'", remote.getAddress());
                setBluetoothDevice(remote);
            } else {
                ALog.d("Service=CONNECTED, Status=ERROR, Reason=NO_DEVICE_IN_PROFILE_LIST");
                setBluetoothDevice(null);
            }

            try {
                ALog.d("Service=CONNECTED, Action=REGISTERING_CALL_EVENT");
                // A fresh handler is built on each service connect, so its Apple feature and Siri
                // flags start at null and 0 until new vendor replies arrive.
                mCallEventHandler = new CallEventHandler(getContext().getApplicationContext(), getContext().getContentResolver(), mHfController, mConnectionCallback);
                mHfController.registerEventHandler(mCallEventHandler);
                // A device already connected before the handler was registered is passed to the
                // connect callback directly. The callback records it, notifies the connected state
                // and may send the feature query.
                if (remote != null) {
                    mConnectionCallback.onDeviceConnect(remote);
                }
            } catch(Exception e) {
                // Any exception from building or registering the handler or from the connect
                // callback is logged and not rethrown, so serviceConnected still returns normally.
                ALog.e("mHfDeviceEventHandler can throw exceptions. Catch to avoid crash...");
            }

            ALog.d("Service=CONNECTED, Action=DONE");
        }
    }

    /**
     * Tears the proxy down; disconnectProfileProxy's own synchronized block re-enters the lock
     * already held here.
     */
    @Override
    void serviceDisconnected(int profile) {
        synchronized (this) {
            ALog.d("BluetoothConnectionStatus: Hf service disconnected");
            disconnectProfileProxy();
        }
    }


    @Override
    public BluetoothProfile getBluetoothProfile() {
        return mHfController;
    }

    /**
     * Whenever a non-null device is recorded while a controller exists, a request to switch off
     * all four indicators is posted to the main thread; onIndicatorsUpdate posts the same request
     * again on each indicator update.
     */
    @Override
    protected void setBluetoothDevice(BluetoothDevice mBluetoothDevice) {
        super.setBluetoothDevice(mBluetoothDevice);
        if (mBluetoothDevice != null && mHfController != null) {
            HfConnection.disableIndicators(mHfController);
        }
    }

    /**
     * Maps one action to controller commands. It checks the connected list itself, so it refuses
     * work even when called without takeAction.
     */
    void takeActionImpl(PhoneCallAction.Action action) {
        if (mHfController == null || mHfController.getConnectedDevices().isEmpty()) {
            ALog.d("PhoneCallAction=%s, Result=FAILED, Reason=BT_DISCONNECTED", action.name());
        } else switch (action) {
            // Setting userRequestClcc before getCLCC makes the next CLCC reply count as user
            // requested, so an error reply resets the call to idle in HandleCLCCTask.hasError;
            // onCLCCRsp clears the flag again.
            case ANSWER_PHONE_CALL:
                ALog.d("PhoneCallAction=REQUEST, What=ANSWER_PHONE_CALL");
                mCallEventHandler.userRequestClcc = true;
                mHfController.getCLCC();
                mHfController.answer();
                break;
            case HANGUP:
                ALog.d("PhoneCallAction=HANGUP");
                mHfController.hangup();
                break;
            // Mute and unmute both use volume type 1, with level 0 to mute and level 15 to
            // restore.
            case MUTE:
                ALog.d("PhoneCallAction=MUTE");
                mHfController.setVolume(1, 0);
                break;
            case UNMUTE:
                ALog.d("PhoneCallAction=UNMUTE");
                mHfController.setVolume(1, 15);
                break;
            // Both voice-control cases run only when Constants.isVoiceControlEnabled accepts the
            // flag from the handler's Apple state: 1 once a +XAPL reply named a device, 2
            // otherwise.
            case VOICE_CONTROL_START:
                if(Constants.isVoiceControlEnabled(mCallEventHandler.mAppleHfState.voiceControlFlag())) {
                    ALog.d("PhoneCallAction=VOICE_CONTROL, Request=START");
                    startVoiceControl();
                }
                break;
            case VOICE_CONTROL_STOP:
                if(Constants.isVoiceControlEnabled(mCallEventHandler.mAppleHfState.voiceControlFlag())) {
                    stopVoiceControl();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Starts voice recognition toward the phone, and each failure path queues an idle call state.
     * On success, VR_REQUESTED is stored first and the recognition command runs after it on the
     * main thread. When audio then connects, onAudioStateChange finds that state and turns the
     * microphone on instead of dropping the audio link.
     */
    private void startVoiceControl() {
        if(mCallEventHandler.mAppleHfState.isIos()) {
            // On iOS, voice control needs Siri to be supported and enabled
            if(!mCallEventHandler.mAppleHfState.canSiri() || !mCallEventHandler.mAppleHfState.isSiriEnabled()) {
                // The log says UNAVAILABLE when the reported Siri value is 0 or less and DISABLED
                // otherwise; for example a value of 2 counts as available but not enabled.
                ALog.d("PhoneCallAction=VOICE_CONTROL, Request=START, Result=FAILED, Reason=ON_IOS_SIRI_IS_%s", !mCallEventHandler.mAppleHfState.isSiriAvailable() ? "UNAVAILABLE" : "DISABLED");
                sTaskExecutor.execute(new SetCallStateTask(PhoneCallStatus.CALL_SETUP_STATE_IDLE, contentResolver));
                return;
            }
            ALog.d("PhoneCallAction=VOICE_CONTROL, Request=START, Result=READY, Reason=ON_IOS_SIRI_IS_ENABLED");
        }
        final BluetoothDevice device;
        // With no recorded device, the first entry of the controller's connected list is used
        // instead.
        if(getBluetoothDevice() == null) {
            ALog.d("PhoneCallAction=VOICE_CONTROL, Request=START, Result=RETRY, Reason=LOCAL_BT_DEVICE_NULL");
            device = mHfController.getConnectedDevices().get(0);
            if(device == null) {
                ALog.d("PhoneCallAction=VOICE_CONTROL, Request=START, Result=FAILED, Reason=BT_DISCONNECTED");
                sTaskExecutor.execute(new SetCallStateTask(PhoneCallStatus.CALL_SETUP_STATE_IDLE, contentResolver));
                return;
            }
        } else {
            device = getBluetoothDevice();
        }
        // Voice recognition is started on the main thread once the requested state has been stored
        sTaskExecutor.execute(new SetCallStateTask(PhoneCallStatus.CALL_STATE_VR_REQUESTED, contentResolver, sMainHandler, new Runnable() {
            @Override
            public void run() {
                mHfController.startVoiceRecognition(device);
            }
        }));
        // Keeps the screen on for at most 10 seconds while recognition starts; stopVoiceControl or
        // uninitialize release it earlier.
        if(mVoiceControlWakelock != null) {
            mVoiceControlWakelock.acquire(TimeUnit.SECONDS.toMillis(10));
        }
    }


    /**
     * Stops recognition on the recorded device and releases the wake lock. With no recorded device
     * nothing is sent, and the wake lock stays held until its timeout.
     */
    private void stopVoiceControl() {
        ALog.d("PhoneCallAction=VOICE_CONTROL, Request=STOP");
        BluetoothDevice remote = getBluetoothDevice();
        if (remote != null) {
            mHfController.stopVoiceRecognition(remote);
            if(mVoiceControlWakelock != null && mVoiceControlWakelock.isHeld()) {
                mVoiceControlWakelock.release();
            }
        } else {
            ALog.d("PhoneCallAction=VOICE_CONTROL, Request=STOP, Result=FAILED, Reason=BT_DISCONNECTED");
        }
    }

    /**
     * True for both voice-control states, requested and listening; audio, VR and CLCC handling use
     * it to tell voice-control events from call events.
     */
    static boolean isVRing(PhoneCallStatus phoneCallStatus) {
        return (phoneCallStatus.getCallState() == PhoneCallStatus.CALL_STATE_VR_REQUESTED)
                || (phoneCallStatus.getCallState() == PhoneCallStatus.CALL_STATE_VR_LISTENING);
    }

    /**
     * Drops the audio link on the main thread after a 100 ms delay rather than at once.
     */
    static void disconnectAudio(final BluetoothHfDevice profile) {
        sMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                profile.disconnectAudio();
            }
        }, 100);
    }

    static void disableIndicators(final BluetoothHfDevice profile) {
        // Perform on main thread always
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                profile.sendBIA(false, false, false, false);
            }
        });
    }

    /**
     * The tag only labels the log lines; a false return from getCLCC is logged as a warning and
     * not retried.
     */
    static void requestCLCC(final BluetoothHfDevice profile, final String tag) {
        // Perform on main thread always
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                ALog.d("CallState=CHANGE, ToState=%s, Action=REQUESTING_CLCC", tag);
                if (!profile.getCLCC()) {
                    ALog.w("CallState=CHANGE, ToState=%s, Action=REQUESTING_CLCC, State=FAILED", tag);
                }
            }
        });
    }

    /**
     * AudioManager is fetched on the calling thread, but the switch to MODE_IN_CALL is posted to
     * the main thread, so it may not have taken effect when this method returns.
     */
    static void turnOnMicrophone(Context context) {
        ALog.d("Action=TURNING_ON_MIC");
        final AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                am.setMode(AudioManager.MODE_IN_CALL);
            }
        });
    }

    /**
     * Counterpart of turnOnMicrophone: MODE_NORMAL is set on the main thread when voice-control
     * audio disconnects.
     */
    static void turnOffMicrophone(Context context) {
        ALog.d("Action=TURNING_OFF_MIC");
        final AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                am.setMode(AudioManager.MODE_NORMAL);
            }
        });
    }

    /**
     * Per-handler record of the vendor replies. device and features come from a +XAPL reply and
     * siriAvailability from a +APLSIRI reply; they stay null or 0 until those arrive.
     */
    private static class AppleHfExtensionState {
        public static final int FEATURE_NOISE_REDUCTION = 0x0F;
        /**
         * Bit tested by canSiri and also the value sent as the feature field of the +XAPL query.
         * For example, reported features 12 gives 12 & 8 = 8, so Siri is supported, while 6 gives
         * 0.
         */
        public static final int FEATURE_SIRI = 0x08;
        public static final int FEATURE_BATTERY = 0x02;
        public static final int FEATURE_POWERED = 0x04;


        public String device;
        public int features;
        public int siriAvailability;

        public boolean isIos() {
            // Is iOS if device not null
            return device != null;
        }

        public boolean canSiri() {
            return (features & FEATURE_SIRI) > 0;
        }

        public boolean isSiriAvailable() {
            // Available when the reported value is greater than 0
            return siriAvailability > 0;
        }

        public boolean isSiriEnabled() {
            // Enabled when the reported value is exactly 1
            return siriAvailability == 1;
        }

        /**
         * 1 when a +XAPL reply has named a device, 2 otherwise; takeActionImpl passes it to
         * Constants.isVoiceControlEnabled.
         */
        public int voiceControlFlag() {
            return device != null ? 1 : 2;
        }

        /**
         * Builds the query from the three address fields and FEATURE_SIRI, giving a command of the
         * form +XAPL=aaaa-bbbb-cccc,8; the reply is parsed in onVendorAtRsp.
         */
        public static void askAboutFeatures(BluetoothHfDevice profile, String vendorId, String productId, String version) {
            profile.sendVendorCmd(String.format(Locale.US,"+XAPL=%s-%s-%s,%d", vendorId, productId, version, FEATURE_SIRI));
        }

        /**
         * Sent only after a +XAPL reply shows the Siri feature bit; the +APLSIRI: reply sets
         * siriAvailability.
         */
        public static void askAboutSiri(BluetoothHfDevice profile) {
            profile.sendVendorCmd("+APLSIRI?");
        }
    }

    //================================ Private helper classes =============================================
    private static class CallEventHandler implements IBluetoothHfDeviceEventHandler {
        /**
         * Receives every controller callback. Callbacks that change the call status only log and
         * queue a task on sTaskExecutor, so status reads and saves stay serial. Connection changes
         * reach HfConnection through the weak ConnectionCallback, and HfConnection also reads and
         * writes this handler's Apple state and userRequestClcc.
         */
        AppleHfExtensionState mAppleHfState = new AppleHfExtensionState();
        final Context context;
        final ContentResolver resolver;
        final BluetoothHfDevice profile;
        final WeakReference<ConnectionCallback> connectionCallbackRef;
        /**
         * Set by the answer action and consumed by the next onCLCCRsp, which copies it into its
         * task and then clears it.
         */
        boolean userRequestClcc;

        public CallEventHandler(Context context, ContentResolver resolver, BluetoothHfDevice profile, ConnectionCallback connectionCallback) {
            this.context = context;
            this.resolver = resolver;
            this.profile = profile;
            this.connectionCallbackRef = new WeakReference<>(connectionCallback);
        }

        /**
         * Connected and disconnected states reach HfConnection through the callback if it is still
         * reachable; other states are only logged. On disconnect, a task that clears the stored
         * call is queued before the callback runs.
         */
        @Override
        public void onConnectionStateChange(int errCode, BluetoothDevice remoteDevice, int newState, int prevState) {
            ALog.d("ConnectionState=CHANGE, DeviceMac='%d', PrevState=%d, NewState=%d, ErrorCode=%d", remoteDevice.getAddress(), prevState, newState, errCode);
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED: {
                    ALog.d("ConnectionState=CHANGE, DeviceMac='%d', PrevState=%d, NewState=%d_STATE_CONNECTED, ErrorCode=%d", remoteDevice.getAddress(), prevState, newState, errCode);
                    ConnectionCallback connectionCallback = connectionCallbackRef.get();
                    if(connectionCallback != null) {
                        connectionCallback.onDeviceConnect(remoteDevice);
                    }
                    break;
                }
                case BluetoothProfile.STATE_DISCONNECTED: {
                    ALog.d("ConnectionState=CHANGE, DeviceMac='%d', PrevState=%d, NewState=%d_STATE_DISCONNECTED, ErrorCode=%d", remoteDevice.getAddress(), prevState, newState, errCode);
                    sTaskExecutor.execute(new HandleDisconnectTask(this.context, this.resolver));
                    ConnectionCallback connectionCallback = connectionCallbackRef.get();
                    if(connectionCallback != null) {
                        connectionCallback.onDeviceDisconnect(remoteDevice);
                    }
                    break;
                }
                default: {
                    ALog.d("ConnectionState=CHANGE, DeviceMac='%d', PrevState=%d, NewState=%d, ErrorCode=%d", remoteDevice.getAddress(), prevState, newState, errCode);
                    break;
                }
            }
        }

        /**
         * Reads the stored call status on the callback thread to decide what an audio change
         * means. Audio connecting (2) during a voice-control request turns the microphone on and
         * moves the state to listening; in any other state the link is dropped after 100 ms. Audio
         * disconnecting (0) while voice control is requested or listening turns the microphone
         * off.
         */
        @Override
        public void onAudioStateChange(int newState, int prevState) {
            PhoneCallStatus phoneCallStatus = PhoneCallStatus.phoneCallStatus(resolver);
            ALog.d("AudioState=CHANGED, PrevState=%d, NewState=%d, CallState=%d", newState, prevState, phoneCallStatus.getCallState());
            DumpsysBatteryStatsHelper.getInstance().log("bt_leg_evt=hf_audio_state_chngd");
            switch (newState) {
                case 2:
                    if (phoneCallStatus.getCallState() == PhoneCallStatus.CALL_STATE_VR_REQUESTED) {
                        ALog.d("AudioState=CONNECTED, PhoneCallAction=VOICE_CONTROL, Action=(TURN_ON_MIC, UPDATING_CLIENT_STATE)");
                        HfConnection.turnOnMicrophone(context);
                        sTaskExecutor.execute(new SetCallStateTask(PhoneCallStatus.CALL_STATE_VR_LISTENING, resolver));
                    } else if (phoneCallStatus.getCallState() == PhoneCallStatus.CALL_SETUP_STATE_IDLE) {
                        ALog.d("AudioState=CONNECTED, PhoneCallAction=NOT_VOICE_CONTROL_NOT_CALL, Action=DISCONNECT_AUDIO");
                        HfConnection.disconnectAudio(profile);
                    } else {
                        ALog.d("AudioState=CONNECTED, PhoneCallAction=NOT_VOICE_CONTROL, Action=DISCONNECT_AUDIO");
                        HfConnection.disconnectAudio(profile);
                    }
                    break;
                case 0:
                    if(HfConnection.isVRing(phoneCallStatus)) {
                        ALog.d("AudioState=DISCONNECTED, PhoneCallAction=VOICE_CONTROL, Action=TURN_OFF_MIC");
                        HfConnection.turnOffMicrophone(context);
                    } else {
                        ALog.d("AudioState=DISCONNECTED, PhoneCallAction=NOT_VOICE_CONTROL, Action=IGNORE");
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Each indicator update triggers another request to disable all indicators on the main
         * thread.
         */
        @Override
        public void onIndicatorsUpdate(int[] indValue) {
            DumpsysBatteryStatsHelper.getInstance().log("bt_leg_evt=indicator_updte");
            ALog.d("Indicators.");
            disableIndicators(profile);
        }


        /**
         * Status 255 is the only one accepted. The setup state, active count and number go to
         * HandleCallStateChangeTask, while numHeld and addrType are only logged.
         */
        @Override
        public void onCallStateChange(int status, int callSetupState, int numActive, int numHeld, String number, int addrType) {
            if (255 == status) {
                ALog.d("Status: %d, callSetupState: %d, numActive: %d, numHeld: %d, number: %s, addrType: %d", status, callSetupState, numActive, numHeld, number, addrType);
                sTaskExecutor.execute(new HandleCallStateChangeTask(context, resolver, profile, callSetupState, numActive, number));
            } else {
                DumpsysBatteryStatsHelper.getInstance().log("bt_leg_evt=hf_call_state_chngd_error");
                ALog.w("Error on call state change: %d", status);
            }
        }

        /**
         * The raw status and VR state go unchanged to HandleVrStateChangeTask, which acts on them
         * only while voice control is in progress.
         */
        @Override
        public void onVRStateChange(int status, int vrState) {
            ALog.d("PhoneCallAction=VOICE_CONTROL, Action=CHANGE_STATE");
            DumpsysBatteryStatsHelper.getInstance().log("bt_leg_evt=hf_vr_chngd");
            sTaskExecutor.execute(new HandleVrStateChangeTask(context, resolver, status, vrState));
        }

        @Override
        public void onVolumeChange(int volType, int volume) {
            DumpsysBatteryStatsHelper.getInstance().log("bt_leg_evt=hf_vol_chngd");
            ALog.d("volType: %d, volume: %d", volType, volume);
        }

        @Override
        public void onPhoneBookReadRsp(int status, List<BluetoothPhoneBookInfo> phoneNum) {
            DumpsysBatteryStatsHelper.getInstance().log("bt_leg_evt=hf_pb_read_rsp");
            ALog.d("Status: %d", status);
        }
        @Override
        public void onSubscriberInfoRsp(int status, String number, int addrType) {
            DumpsysBatteryStatsHelper.getInstance().log("bt_leg_evt=hf_subscriber_info_rsp");
            ALog.d("Status: %d, Number: %s, Type: %d", status, number, addrType);
        }
        @Override
        public void onOperatorSelectionRsp(int status, int mode, String operatorName) {
            DumpsysBatteryStatsHelper.getInstance().log("bt_leg_evt=hf_on_operator_selection_rsp");
            ALog.d("Status: %d, Mode: %d, Operator: %s", status, mode, operatorName);
        }

        @Override
        public void onExtendedErrorResult(int errorResultCode) {
            DumpsysBatteryStatsHelper.getInstance().log("bt_leg_evt=hf_extended_err_result");
            ALog.d("Error: %d", errorResultCode);
        }

        /**
         * The flag is copied into the task when the task is built, so clearing it straight after
         * does not affect this reply.
         */
        @Override
        public void onCLCCRsp(int status, List<BluetoothClccInfo> clcc) {
            ALog.d("Status=%d", status);
            DumpsysBatteryStatsHelper.getInstance().log("bt_leg_evt=hf_clcc_rsp");
            sTaskExecutor.execute(new HandleCLCCTask(context, resolver, status, userRequestClcc, clcc));
            userRequestClcc = false; // Reset flag after request.
        }

        /**
         * Handles only replies with status 255 and non-null text. A reply such as +XAPL=abc,12 is
         * split after the equals sign into abc and 12. abc becomes the device and 12 the features,
         * and since 12 has the Siri bit, the Siri query is sent. Text of only +XAPL=, fewer than
         * two fields or a non-numeric second field is ignored and leaves the state unchanged.
         */
        @Override
        public void onVendorAtRsp(int status, String atRsp) {
            DumpsysBatteryStatsHelper.getInstance().log("bt_leg_evt=hf_at_rsp");
            if(status != 255) {
                ALog.d("Action=IGNORE, Reason=ERROR, Status=%d, String='%s'", status, atRsp);
            } else if (atRsp == null) {
                ALog.d("Action=IGNORE, Reason=NO_RESPONSE, Status=%d", status);
            } else if (atRsp.startsWith("+XAPL")){
                ALog.d("Action=PARSE_XAPL, Message='%s'", atRsp);
                if (atRsp.length() <= "+XAPL=".length()) {
                    ALog.d("Action=IGNORE, Reason=MALFORMED_XAPL, Message='%s'", atRsp);
                    return;
                }
                String[] values = atRsp
                        .substring("+XAPL=".length())
                        .split(",");
                if (values.length < 2) {
                    ALog.d("Action=IGNORE, Reason=MALFORMED_XAPL, Message='%s'", atRsp);
                    return;
                }
                int features;
                try {
                    features = Integer.parseInt(values[1]);
                } catch (NumberFormatException e) {
                    ALog.d("Action=IGNORE, Reason=MALFORMED_XAPL, Message='%s'", atRsp);
                    return;
                }
                mAppleHfState.device = values[0];
                mAppleHfState.features = features;
                if(mAppleHfState.canSiri()) {
                    ALog.d("Action=REQUESTING_SIRI_AVAILABILITY");
                    AppleHfExtensionState.askAboutSiri(profile);
                }
            } else if (atRsp.startsWith("+APLSIRI")) {
                ALog.d("Action=PARSE_APLSIRI, Message='%s'", atRsp);
                if (atRsp.length() <= "+APLSIRI:".length()) {
                    ALog.d("Action=IGNORE, Reason=MALFORMED_APLSIRI, Message='%s'", atRsp);
                    return;
                }
                String reportedValue = atRsp
                        .substring("+APLSIRI:".length());
                try {
                    mAppleHfState.siriAvailability = Integer.parseInt(reportedValue);
                } catch (NumberFormatException e) {
                    ALog.d("Action=IGNORE, Reason=MALFORMED_APLSIRI, Message='%s'", atRsp);
                }
            } else {
                ALog.d("Action=IGNORE, Reason=UNKNOW_MESSAGE, Status=%d, String='%s'", status, atRsp);
            }
        }

        @Override
        public void onRingEvent() {
            DumpsysBatteryStatsHelper.getInstance().log("bt_leg_evt=hf_ring_evt");
            ALog.d("Ring!");
        }

        @Override
        public void onInBandRingStatusEvent(int status) {
            DumpsysBatteryStatsHelper.getInstance().log("bt_leg_evt=hf_inband_ring_evt");
            ALog.d("In band ring: %d", status);
        }

        /**
         * Only logs the reply; any status other than 255 also logs a warning.
         */
        @Override
        public void onBIAStatus(int status) {
            ALog.d("Status: %d", status);
            DumpsysBatteryStatsHelper.getInstance().log("bt_leg_evt=hf_bia_stat");
            if (status != 255) {
                ALog.w("Error disabling indicators.");
            }
        }

        /**
         * Implemented by HfConnection's mConnectionCallback; serviceConnected also calls
         * onDeviceConnect directly for a device that was already connected.
         */
        public interface ConnectionCallback {
            void onDeviceConnect(BluetoothDevice remoteDevice);
            void onDeviceDisconnect(BluetoothDevice remoteDevice);
        }

    }

    /**
     * Turns one call-state event into a saved PhoneCallStatus and a phone_calls broadcast carrying
     * the stored state. The event's setup state is stored as it is, except that idle with active
     * calls becomes CALL_STATE_ACTIVE. Paths that return early save and broadcast nothing.
     */
    private static class HandleCallStateChangeTask implements Runnable {
        private final Context context;
        private final ContentResolver contentResolver;

        private final BluetoothHfDevice hfController;

        private final int callSetupState;
        private final int numActive;
        private final String number;

        private HandleCallStateChangeTask(@NonNull Context context, @NonNull ContentResolver contentResolver, @NonNull BluetoothHfDevice hfController, int callSetupState, int numActive, @Nullable String number) {
            this.context = context;
            this.contentResolver = contentResolver;
            this.hfController = hfController;
            this.callSetupState = callSetupState;
            this.numActive = numActive;
            this.number = number;
        }

        @Override
        public void run() {
            PhoneCallStatus phoneCallStatus = PhoneCallStatus.phoneCallStatus(contentResolver);

            int adjustedSetupState = callSetupState;
            int currentCallState = phoneCallStatus.getCallState();
            // For example, an idle event with numActive 1 while the stored state is incoming
            // stores and broadcasts CALL_STATE_ACTIVE. The same event with numActive 0 clears the
            // caller and stores idle.
            switch (callSetupState) {
                case PhoneCallStatus.CALL_SETUP_STATE_DIALING:
                    DumpsysBatteryStatsHelper.getInstance().log("bt_leg_evt=hf_call_state_chngd_dialing");
                    if(currentCallState == PhoneCallStatus.CALL_STATE_VR_REQUESTED) { // Dialing out with voice control
                        // Returning here keeps the stored voice-control request from being
                        // replaced by the dialing state.
                        ALog.d("CallState=CHANGE, ToState=CALL_SETUP_STATE_DIALING, Current=CALL_STATE_VR_REQUESTED, Action=IGNORE");
                        return;
                    } else { // Non voice control dialing
                        ALog.d("CallState=CHANGE, ToState=CALL_SETUP_STATE_DIALING, Action=REQUESTING_CLCC");
                        requestCLCC(hfController, "CALL_SETUP_STATE_DIALING");
                    }
                    break;
                case PhoneCallStatus.CALL_SETUP_STATE_ALERTING:
                    ALog.d("CallState=CHANGE, ToState=CALL_SETUP_STATE_ALERTING");
                    break;
                case PhoneCallStatus.CALL_SETUP_STATE_INCOMING: {
                    ALog.d("CallState=CHANGE, ToState=CALL_SETUP_STATE_INCOMING");
                    DumpsysBatteryStatsHelper.getInstance().log("bt_leg_evt=hf_call_state_chngd_incoming");
                    // A reported number replaces the saved one only when that is empty or the
                    // placeholder, so a number already shown stays; the change is saved with the
                    // call state at the end of run.
                    if (number != null && !number.isEmpty()) {
                        String savedPhoneNumber = phoneCallStatus.getPhoneNumber();
                        if (savedPhoneNumber == null || savedPhoneNumber.isEmpty() || savedPhoneNumber.equals("INCOMING CALL")) {
                            phoneCallStatus.setPhoneNumber(PhoneNumberUtils.formatNumber(number));
                        }
                    } else {
                        // No number yet: show the placeholder text and request it with CLCC
                        String savedPhoneNumber = phoneCallStatus.getPhoneNumber();
                        if(savedPhoneNumber == null || savedPhoneNumber.isEmpty()) {
                            phoneCallStatus.setPhoneNumber(NO_PHONE_NUMBER_TEXT);
                        }
                        requestCLCC(hfController, "CALL_SETUP_STATE_INCOMING");
                    }
                    break;
                }
                case PhoneCallStatus.CALL_SETUP_STATE_WAITING:
                    ALog.d("CallState=CHANGE, ToState=CALL_SETUP_STATE_WAITING");
                    DumpsysBatteryStatsHelper.getInstance().log("bt_leg_evt=hf_call_state_chngd_waiting");
                    break;
                case PhoneCallStatus.CALL_SETUP_STATE_IDLE:
                    DumpsysBatteryStatsHelper.getInstance().log("bt_leg_evt=hf_call_state_chngd_idle");
                    if (currentCallState == PhoneCallStatus.CALL_STATE_VR_REQUESTED) {
                        ALog.d("CallState=CHANGE, ToState=CALL_SETUP_STATE_IDLE, Current=CALL_STATE_VR_REQUESTED, Action=IGNORE");
                    } else if(currentCallState == PhoneCallStatus.CALL_STATE_VR_LISTENING) {
                        ALog.d("CallState=CHANGE, ToState=CALL_SETUP_STATE_IDLE, Current=VR_ONGOING, Action=IGNORE");
                    } else if(SIRI_NUMBER.equals(phoneCallStatus.getPhoneNumber()) || SIRI_NUMBER.equals(number)) {
                        ALog.d("CallState=CHANGE, ToState=CALL_SETUP_STATE_IDLE, IsSiri=TRUE, Action=IGNORE");
                        return;
                    } else if (numActive == 0) {
                        ALog.d("CallState=CHANGE, ToState=CALL_SETUP_STATE_IDLE, Action=CLEARING_CALLER_STRING");
                        // No active call left, so the displayed caller is cleared
                        phoneCallStatus.setPhoneNumber("");
                    } else {
                        // An already active call is left as it is, with no save or broadcast.
                        if(currentCallState == PhoneCallStatus.CALL_STATE_ACTIVE) {
                            ALog.d("CallState=CHANGE, ToState=CALL_SETUP_STATE_IDLE, Action=IGNORE, Reason=ALREADY_ACTIVE, ActiveCalls=%d", numActive);
                            return;
                        }
                        ALog.d("CallState=CHANGE, ToState=CALL_SETUP_STATE_IDLE, Action=CHANGING_STATE_TO_ACTIVE, ActiveCalls=%d", numActive);
                        adjustedSetupState = PhoneCallStatus.CALL_STATE_ACTIVE;
                    }
                    break;
                default:
                    break;
            }

            // Phone number and call state changes made above are persisted together by this single
            // save.
            ALog.d("CallState=CHANGE, Action=UPDATING_STATE, State=%d", adjustedSetupState);
            phoneCallStatus.setCallState(adjustedSetupState);
            phoneCallStatus.save(contentResolver);

            ALog.d("CallState=CHANGE, Action=SENDING_PHONE_CALL_BROADCAST");
            // The broadcast carries the same state value that was just saved.
            Intent phoneIntent = new Intent("phone_calls");
            phoneIntent.putExtra("phone_call_state", adjustedSetupState);
            context.sendBroadcast(phoneIntent);
        }
    }


    /**
     * Writes one call state. If a callback is given, it is posted to the handler only after the
     * save, so any event the callback causes finds the new state already stored.
     */
    private static class SetCallStateTask implements Runnable {
        final int newState;
        final ContentResolver contentResolver;
        final Handler callbackHandler;
        final Runnable callback;

        private SetCallStateTask(int newState, @NonNull ContentResolver contentResolver) {
            this(newState, contentResolver, null, null);
        }

        /**
         * A non-null callback needs a non-null handler, since run posts the callback to it without
         * a check.
         */
        private SetCallStateTask(int newState, @NonNull ContentResolver contentResolver, Handler callbackHandler, Runnable callback) {
            this.newState = newState;
            this.contentResolver = contentResolver;
            this.callbackHandler = callbackHandler;
            this.callback = callback;
        }

        @Override
        public void run() {
            PhoneCallStatus phoneCallStatus = PhoneCallStatus.phoneCallStatus(contentResolver);
            phoneCallStatus.setCallState(newState);
            phoneCallStatus.save(contentResolver);
            if(callback != null) {
                callbackHandler.post(callback);
            }
        }
    }

    /**
     * Settles voice-control state after a recognition change reported by the phone. While voice
     * control is requested or listening, a failure status, or success with vrState 0, stores idle
     * and broadcasts phone_call_state 6; success with any other vrState only logs. Outside voice
     * control the event is ignored.
     */
    private static class HandleVrStateChangeTask implements Runnable {
        private final Context context;
        private final ContentResolver contentResolver;

        private final int status;
        private final int vrState;

        private HandleVrStateChangeTask(Context context, ContentResolver contentResolver, int status, int vrState) {
            this.context = context;
            this.contentResolver = contentResolver;
            this.status = status;
            this.vrState = vrState;
        }

        @Override
        public void run() {
            PhoneCallStatus phoneCallStatus = PhoneCallStatus.phoneCallStatus(contentResolver);
            if (isVRing(phoneCallStatus)) {
                if (status == 255) { // VR success
                    if (vrState == 0) {
                        ALog.d("PhoneCallAction=VOICE_CONTROL, Action=CHANGE_STATE, NewState=INACTIVE, Result=SUCCESS, Raw=(%d, %d)", status, vrState);
                        phoneCallStatus.setCallState(PhoneCallStatus.CALL_SETUP_STATE_IDLE);
                        phoneCallStatus.save(contentResolver);

                        ALog.d("CallState=CHANGE, Action=SENDING_PHONE_CALL_BROADCAST");
                        Intent phoneIntent = new Intent("phone_calls");
                        phoneIntent.putExtra("phone_call_state", 6);
                        context.sendBroadcast(phoneIntent);
                    } else {
                        ALog.d("PhoneCallAction=VOICE_CONTROL, Action=CHANGE_STATE, NewState=ACTIVE, Result=SUCCESS, Raw=(%d, %d)", status, vrState);
                    }
                } else { // Failed VR
                    ALog.d("PhoneCallAction=VOICE_CONTROL, Action=CHANGE_STATE, NewState=INACTIVE, Result=ERROR, Raw=(%d, %d)", status, vrState);
                    phoneCallStatus.setCallState(PhoneCallStatus.CALL_SETUP_STATE_IDLE);
                    phoneCallStatus.save(contentResolver);

                    ALog.d("CallState=CHANGE, Action=SENDING_PHONE_CALL_BROADCAST");
                    Intent phoneIntent = new Intent("phone_calls");
                    phoneIntent.putExtra("phone_call_state", 6);
                    context.sendBroadcast(phoneIntent);
                }

            } else {
                ALog.d("PhoneCallAction=VOICE_CONTROL, Action=CHANGE_STATE, Result=FAILED, Reason=NOT_VOICE_CONTROLLING, Raw=(%d, %d)", status, vrState);
            }
        }
    }

    /**
     * Applies a CLCC reply to the stored caller. An error status, an empty list and voice control
     * in progress are checked in that order, and each stops further work. Otherwise the first
     * entry's number is formatted and saved, but only over an empty saved number or the
     * placeholder.
     */
    private static class HandleCLCCTask implements Runnable {
        private final Context context;
        private final ContentResolver contentResolver;

        private final int status;
        private final boolean userRequested;
        private final List<BluetoothClccInfo> clcc;

        private HandleCLCCTask(Context context, ContentResolver contentResolver, int status, boolean userRequested, List<BluetoothClccInfo> clcc) {
            this.context = context;
            this.contentResolver = contentResolver;
            this.status = status;
            this.userRequested = userRequested;
            this.clcc = clcc;
        }

        @Override
        public void run() {
            PhoneCallStatus phoneCallStatus = PhoneCallStatus.phoneCallStatus(contentResolver);
            if (hasError(phoneCallStatus)) {
                ALog.d("Event=CLCC_RESPONSE, Action=IGNORE, Reason=ERROR");
            } else if (clcc.isEmpty()) {
                // No error, but no actual clcc information.
                ALog.d("Event=CLCC_RESPONSE, Status=NO_ERROR_NOR_CLCC");
            } else if (isVRing(phoneCallStatus)) {
                ALog.d("Event=CLCC_RESPONSE, Action=IGNORE, Reason=VOICE_CONTROL");
            } else {
                // NO error, actual clcc information, update caller id
                // NOTE: Only the first clcc entry is used.
                String phoneNumber = clcc.get(0).getCallNumber();
                if (phoneNumber == null || phoneNumber.isEmpty()) {
                    ALog.d("Event=CLCC_RESPONSE, Status=NO_ERROR, PhoneNumber=NO_PHONE_NUMBER_INFO");
                } else if (SIRI_NUMBER.equals(phoneNumber)) {
                    ALog.d("PhoneCallAction=NOT_VOICE_CONTROL, Event=CLCC_RESPONSE, Who=IT_IS_SIRI");
                } else {
                    ALog.d("PhoneCallAction=NOT_VOICE_CONTROL, Event=CLCC_RESPONSE, Status=NO_ERROR, PhoneNumber='%s'", phoneNumber);
                    String savedPhoneNumber = phoneCallStatus.getPhoneNumber();
                    if(savedPhoneNumber == null || savedPhoneNumber.isEmpty() || NO_PHONE_NUMBER_TEXT.equals(savedPhoneNumber)) {
                        phoneCallStatus.setPhoneNumber(PhoneNumberUtils.formatNumber(phoneNumber));
                        phoneCallStatus.save(contentResolver);
                        ALog.d("Saving phone number: %s", phoneCallStatus.getPhoneNumber());
                    }
                }
            }
        }

        /**
         * Returns true for any status other than 255. Only a user-requested reply also resets the
         * call to idle, clears the caller and broadcasts phone_call_state 6; other failed replies
         * are just logged.
         */
        private boolean hasError(PhoneCallStatus phoneCallStatus) {
            if(status != 255) {
                if(!userRequested) { // Ignore if it wasn't requested by the user
                    ALog.d("Event=CLCC_RESPONSE, Status=ERROR_BUT_NOT_USER_ACTION, Value=%d", status);
                } else {
                    ALog.d("Event=CLCC_RESPONSE, Status=ERROR, Value=%d", status);
                    // Reset the call to idle and clear the caller
                    phoneCallStatus.setCallState(PhoneCallStatus.CALL_SETUP_STATE_IDLE);
                    phoneCallStatus.setPhoneNumber("");
                    phoneCallStatus.save(contentResolver);

                    Intent phoneIntent = new Intent("phone_calls");
                    phoneIntent.putExtra("phone_call_state", 6);
                    context.sendBroadcast(phoneIntent);
                }
                return true;
            }
            return false;
        }

    }

    /**
     * Queued on each profile disconnect: clears the caller, stores idle and broadcasts
     * phone_call_state 6, whatever state the call was in.
     */
    private static class HandleDisconnectTask implements Runnable {
        private final Context context;
        private final ContentResolver contentResolver;

        private HandleDisconnectTask(Context context, ContentResolver contentResolver) {
            this.context = context;
            this.contentResolver = contentResolver;
        }

        @Override
        public void run() {
            PhoneCallStatus phoneCallStatus = PhoneCallStatus.phoneCallStatus(contentResolver);
            phoneCallStatus.setPhoneNumber("");
            phoneCallStatus.setCallState(PhoneCallStatus.CALL_SETUP_STATE_IDLE);
            phoneCallStatus.save(contentResolver);

            Intent phoneIntent = new Intent ("phone_calls");
            phoneIntent.putExtra ("phone_call_state", 6);
            context.sendBroadcast(phoneIntent);
        }
    }
}
