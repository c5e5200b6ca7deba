package com.galteria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;

import com.galteria.bluetooth.bluetooth3.BluetoothService;
import com.galteria.bluetoothancs.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    @Test
    public void firstBootShowsGreenScreenAndStartsService() {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        View root = activity.findViewById(R.id.root_view);
        assertEquals(Color.GREEN, ((ColorDrawable) root.getBackground()).getColor());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.power_switch).getVisibility());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "olio/bt_client_fb_stamp").exists());
        Intent started = Shadows.shadowOf(activity).getNextStartedService();
        assertEquals(BluetoothService.class.getName(), started.getComponent().getClassName());
    }
}
