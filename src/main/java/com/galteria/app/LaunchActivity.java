/*
 * Serves as the launcher screen. onCreate sets up logging, schedules a recovery timer that renews
 * itself every five days, starts the Bluetooth service and uses firstBoot() to pick a path. On the
 * first boot, it turns the screen green, holds a bright wake lock, writes a marker file and shows
 * a power switch that requests shutdown when it is turned off. Otherwise it starts an external
 * wake-detector service. At most once per second, each onResume tries to launch an external UI
 * activity through startExperiments, which depends on the static firstBoot flag that firstBoot()
 * clears. Private helpers switch Bluetooth PAN tethering on and off through reflection.
 */
package com.galteria.app;

import android.app.Activity;
import android.app.ActivityOptions;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.galteria.bluetooth.ble.promise.BleDeferredPowerState;
import com.galteria.bluetooth.ble.promise.power.PowerOn;
import com.galteria.bluetooth.bluetooth3.BluetoothService;
import com.galteria.bluetoothancs.BuildConfig;
import com.galteria.bluetoothancs.R;
import com.galteria.util.ALog;
import com.galteria.util.RecoveryTimer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.jdeferred.DoneCallback;

public class LaunchActivity extends Activity {
    /**
     * This is assigned only on the first-boot path, where it keeps the screen bright and wakes the
     * device.
     */
    private PowerManager.WakeLock wakeLock = null;
    private static final boolean SET_WAKE_LOCK = false;
    /**
     * Holds the time of the last launch attempt made from onResume. It is null until the first
     * resume, and because it belongs to the instance, a recreated activity launches at once.
     */
    Date lastRestarted;
    /**
     * This is the minimum gap, in milliseconds, between two UI launches triggered by onResume.
     */
    private static final int RESTART_TIMEOUT = 1000;
    /**
     * Starts true and is static, so it outlives the activity within the process. firstBoot() only
     * ever clears it, and while it stays true startExperiments does nothing.
     */
    private static boolean firstBoot = true;
    /**
     * Marker file whose existence tells firstBoot() that the first boot has already happened.
     */
    private File bt_client_fb_file;
    /**
     * PAN profile proxy. It is set in onServiceConnected and reset to null on disconnect.
     */
    private BluetoothProfile btPan = null;
    private PowerManager.WakeLock mDebugWakeLock = null;
    private static final boolean PAN_DEBUG_ENABLED = false;
    private Runnable tempRunnable;
    /**
     * Timer that keeps rescheduling tempRunnable. onDestroy disposes of it.
     */
    private RecoveryTimer temporaryTimerForAlarmManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Logging is configured first so that every later log call in onCreate uses this level and
        // tag.
        ALog.setLevel(BuildConfig.LOG_LEVEL);
        ALog.setTag("Olio");
        //The following is a temporary workaround for an issue with AlarmManager
        temporaryTimerForAlarmManager = new RecoveryTimer("com.galteria.LaunchActivity-temporaryTimerForAlarmManagerFix");
        // init must come before startOrRestart. The Handler created here in onCreate is bound to
        // the main thread's looper.
        temporaryTimerForAlarmManager.init(getBaseContext(), new Handler());
        // Every time it fires, the runnable schedules itself again for 5 days (432,000,000 ms). It
        // refers to the field, which is assigned before the first schedule call below.
        tempRunnable = new Runnable() {
            @Override
            public void run() {
                ALog.d("LaunchActivity Runnable Set");
                temporaryTimerForAlarmManager.startOrRestart(TimeUnit.DAYS.toMillis(5), tempRunnable);
            }
        };
        temporaryTimerForAlarmManager.startOrRestart(TimeUnit.DAYS.toMillis(5), tempRunnable);

        // Passing zero for both animations disables the transition animation.
        super.overridePendingTransition(0, 0);
        // The marker path is made of the external storage directory, the directory name from
        // resources and the stamp file name. It has to be built before firstBoot(), which checks
        // it.
        bt_client_fb_file = new File(Environment.getExternalStorageDirectory()
                + File.separator
                + super.getResources().getString(R.string.base_file_directory)
                , "bt_client_fb_stamp");
        ALog.d("LaunchActivity onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);
        // The Bluetooth service starts on both the first-boot path and the normal path.
        Intent bluetoothServiceIntent = new Intent(this, BluetoothService.class);
        startService(bluetoothServiceIntent);
        // Besides returning the result, firstBoot() also clears the static firstBoot flag in its
        // not-first-boot cases.
        if (firstBoot()) {
            findViewById(R.id.root_view).setBackgroundColor(Color.GREEN);
            wakeLock = ((PowerManager) super.getSystemService(Context.POWER_SERVICE)).newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    "com.galteria.firstboot");
            // acquire() is called with no timeout, so the lock stays held until it is released.
            wakeLock.acquire();

            Switch powerSwitch = (Switch) findViewById(R.id.power_switch);
            powerSwitch.setVisibility(View.VISIBLE);
            //Try to create the first boot file
            try {
                // The marker is written now so that the next launch takes the normal path. If
                // creation fails, the error is only logged and the next launch is again treated as
                // a first boot.
                bt_client_fb_file.createNewFile();
            } catch (IOException e) {
                ALog.e("Could not create first boot file.");
            }
            powerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only turning the switch off acts; turning it back on does nothing.
                    // EXTRA_KEY_CONFIRM set to false asks for shutdown without a confirmation
                    // dialog.
                    if (!isChecked) {
                        ALog.d("Shutting down.");
                        Intent shutdownIntent = new Intent(Intent.ACTION_REQUEST_SHUTDOWN);
                        shutdownIntent.putExtra(Intent.EXTRA_KEY_CONFIRM, false);
                        shutdownIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(shutdownIntent);
                    }
                }
            });
        } else {
            // Start the wake detector service once the core has booted
            Intent intent = new Intent();
            // The package and class are named explicitly, so the intent reaches the service in its
            // own app.
            intent.setClassName("com.galteria.wakedetector", "com.galteria.wakedetector.WakeDetectorService");
            startService(intent);
            setWakeLockOn(true);
        }

        // Ensure that the screen will go to sleep even if the watch is connected to USB in a dev environment
        try {
            // Writing a global setting needs a system-level permission; without it a
            // SecurityException is thrown. Either way, a failure is only logged and onCreate
            // continues.
            if (Settings.Global.putInt(getContentResolver(),
                    Settings.Global.STAY_ON_WHILE_PLUGGED_IN, 0)) {
                ALog.d("Enabled STAY_ON_WHILE_PLUGGED_IN");
            } else {
                ALog.w("Could not disable STAY_ON_WHILE_PLUGGED_IN");
            }
        } catch (SecurityException e) {
            ALog.e("Could not disable STAY_ON_WHILE_PLUGGED_IN", e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (temporaryTimerForAlarmManager != null) {
            temporaryTimerForAlarmManager.dispose();
        }
    }

    /**
     * Checks whether this is the first boot: Android setup is done and the first boot file does not exist yet.
     */
    private boolean firstBoot() {
        // There are three cases. If the system marker is missing, Android is still setting up, so
        // the result is false. If our marker exists, the result is also false. Otherwise the
        // result is true, and the static flag keeps its initial true value.
        boolean isFirstBoot = false;
        File olio_fb_file = new File("/system/vendor/olio");
        if (null != olio_fb_file && !olio_fb_file.exists()) {
            ALog.d("Pre first boot. Still setting up Android.");
            firstBoot = false;
        } else if (null != bt_client_fb_file && bt_client_fb_file.exists()) {
            ALog.d("Already booted once.");
            firstBoot = false;
        } else {
            isFirstBoot = true;
        }
        return isFirstBoot;
    }

    /**
     * Attempts to start the Olio UI.
     */
    private void startExperiments() {
        // While the static flag is still true, meaning first-boot mode or firstBoot() has not run
        // yet, no launch is attempted.
        if (!firstBoot) {
            try {
                ComponentName cn = new ComponentName(
                        "com.galteria.experiments", "com.galteria.experiments.ViewPagerActivity"
                );
                Intent i = new Intent();
                i.setComponent(cn);
                // REORDER_TO_FRONT brings an existing instance of the target activity forward
                // instead of stacking a new one.
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                Bundle bundle = ActivityOptions.makeCustomAnimation(this, 0, 0).toBundle();
                startActivity(i, bundle);
                TextView tv = (TextView) findViewById(R.id.errorTextView);
                // A successful launch clears any error text left from an earlier failure.
                tv.setText("");
            } catch (ActivityNotFoundException e) {
                //unable to start activity
                ALog.e("Couldn't launch Olio UI. Make sure it is installed", e);
                ((TextView) findViewById(R.id.errorTextView)).setText("Couldn't launch Olio UI. Make sure it is installed");
            } finally {
                // Runs after both success and ActivityNotFoundException, so a tap on the error
                // text always retries the launch. The text itself is cleared on success above.
                final TextView tv = (TextView) findViewById(R.id.errorTextView);
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Click listeners already run on the UI thread, so runOnUiThread runs the
                        // retry right away.
                        runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        startExperiments();
                                    }
                                });
                    }
                });
            }
        }
    }


    /**
     * Starts the Olio UI, at most once per RESTART_TIMEOUT ms.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // For example, with lastRestarted at 10,000 ms, a resume at 10,600 gives 9,600 < 10,000
        // and is skipped, while a resume at 11,000 gives 10,000 >= 10,000 and launches.
        if (lastRestarted == null || (new Date()).getTime() - RESTART_TIMEOUT >= lastRestarted.getTime()) {
            lastRestarted = new Date();
            startExperiments();
        }
    }


    /**
     * Turns on Bluetooth and makes it "visible" so that we can connect via tethering and use "adb over wifi".
     * On OS X run `adb connect <ip_address>' to establish debug connection over bluetooth
     */
    private void turnOnPanDebugging() {
        try {
            // Power on Bluetooth first.
            PowerOn.powerOn(getApplicationContext()).promise(null).done(new DoneCallback<BleDeferredPowerState.AdapterPowerState>() {
                @Override
                public void onDone(BleDeferredPowerState.AdapterPowerState adapterPowerState) {
                    BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                    // CONNECTABLE_DISCOVERABLE lets other devices both find the adapter and
                    // connect to it.
                    btAdapter.setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
                    //Acquire wake lock so system doesn't kill the local connection upon screen timeout
                    //Remember to disable this wake lock when we turn off PAN!
                    try {
                        PowerManager powerService = (PowerManager) getSystemService(Context.POWER_SERVICE);
                        // The dim wake lock is only created here. It is acquired only after the
                        // tethering call succeeds.
                        mDebugWakeLock = powerService.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "com.galteria.BTDebug");
                    } catch (NullPointerException e) {
                        ALog.e("Could not get access to power service.");
                    }
                    // getProfileProxy is asynchronous, and the proxy arrives later in
                    // onServiceConnected. Until then btPan is still null in the block below, and
                    // the resulting NullPointerException is caught and logged.
                    if (btPan == null) {
                        btAdapter.getProfileProxy(getBaseContext(), new BluetoothProfile.ServiceListener() {
                            @Override
                            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                                ALog.d("Bluetooth PAN profile service connected.");
                                btPan = proxy;
                                //Turn PAN on
                                ALog.d("Turning Bluetooth PAN on.");
                                try {
                                    // setBluetoothTethering is looked up on the proxy's runtime
                                    // class because the BluetoothProfile interface does not
                                    // declare it.
                                    Method createBond = btPan.getClass().getMethod("setBluetoothTethering", boolean.class);
                                    createBond.invoke(btPan, true);
                                    // The wake lock is acquired only when invoke has returned
                                    // without throwing.
                                    mDebugWakeLock.acquire();
                                } catch (NoSuchMethodException e) {
                                    ALog.e("Could not find setBluetoothTethering method.", e);
                                } catch (java.lang.IllegalAccessException e) {
                                    ALog.e("Could not access setBluetoothTethering method", e);
                                } catch (java.lang.reflect.InvocationTargetException e) {
                                    ALog.e("Could not invoke setBluetoothTethering method", e);
                                } catch (java.lang.NullPointerException e) {
                                    ALog.e("btPan not yet available.", e);
                                }
                            }

                            @Override
                            public void onServiceDisconnected(int profile) {
                                ALog.d("Bluetooth PAN profile service disconnected.");
                                btPan = null;
                            }
                        }, BluetoothProfile.PAN);
                    }
                    //Turn PAN on
                    ALog.d("Turning Bluetooth PAN on.");
                    try {
                        // This path handles a proxy that is already connected from an earlier
                        // call.
                        Method createBond = btPan.getClass().getMethod("setBluetoothTethering", boolean.class);
                        createBond.invoke(btPan, true);
                        mDebugWakeLock.acquire();
                    } catch (NoSuchMethodException e) {
                        ALog.e("Could not find setBluetoothTethering method.", e);
                    } catch (java.lang.IllegalAccessException e) {
                        ALog.e("Could not access setBluetoothTethering method", e);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        ALog.e("Could not invoke setBluetoothTethering method", e);
                    } catch (java.lang.NullPointerException e) {
                        ALog.e("btPan not yet available.", e);
                    }
                }
            });
        } catch (Exception e) {
            ALog.e("Caught an exception in bluetoothpan", e);
        }
    }

    private void turnOffPanDebugging() {
        ALog.d("Turning Bluetooth PAN off.");
        try {
            Method createBond = btPan.getClass().getMethod("setBluetoothTethering", boolean.class);
            createBond.invoke(btPan, false);
            // Wake locks are reference-counted, and releasing one that is not held throws, so
            // release is guarded by isHeld.
            if (mDebugWakeLock.isHeld()) {
                mDebugWakeLock.release();
            }
        } catch (NoSuchMethodException e) {
            ALog.d("Could not find setBluetoothTethering method.", e);
        } catch (java.lang.IllegalAccessException e) {
            ALog.e("Could not access setBluetoothTethering method", e);
        } catch (java.lang.reflect.InvocationTargetException e) {
            ALog.d("Could not invoke setBluetoothTethering method", e);
        } catch (java.lang.NullPointerException e) {
            ALog.d("btPan not yet available.", e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Make sure to hide action bar items
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returning false means the options menu is never shown.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed here without any further action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setWakeLockOn(boolean setOn) {
    }
}
