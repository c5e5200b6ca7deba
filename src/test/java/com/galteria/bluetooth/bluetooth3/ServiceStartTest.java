package com.galteria.bluetooth.bluetooth3;

import static org.junit.Assert.assertNotNull;

import com.galteria.stubs.WatchHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceStartTest {
    @Test
    public void starts() {
        WatchHost host = WatchHost.start();
        assertNotNull(host.service().eventManager);
    }
}
