package com.galteria.jobs.phonedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galteria.communication.messages.Message;
import com.galteria.controller.unit.OlioTimeUpdater;
import com.galteria.detector.OlioTimeRequester;
import com.galteria.phone_state.OlioTime;
import com.galteria.phone_state.OlioTimeRequest;
import com.galteria.stubs.WatchHost;
import com.galteria.stubs.WatchRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.time.Instant;
import java.util.Collections;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/** Which OlioTime answers set the watch's zone and clock (OlioTimeHandler -> OlioTimeUpdater). */
@RunWith(WatchRunner.class)
@Config(shadows = ClockAlarmManager.class)
public class OlioTimeRulesTest {
    private WatchHost host;

    @Before
    public void start() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        ClockAlarmManager.times.clear();
        host = WatchHost.start();
    }

    /** The example answer (phone wall time 2026-03-14 09:26:53) with the given zone and request time. */
    private void answer(String zone, Long timeRequested) throws Exception {
        Message message = PhoneData.example("OlioTime");
        OlioTime time = (OlioTime) message.getPayload();
        time.setTimeZone(zone);
        time.setTimeRequested(timeRequested);
        host.receive(message);
        PhoneData.settle();
    }

    @Test
    public void zonesAndUnaskedTimes() throws Exception {
        // Unknown or missing zones change nothing.
        answer("Mars/Olympus", null);
        answer(null, null);
        assertEquals("UTC", TimeZone.getDefault().getID());
        assertEquals(Collections.emptyList(), ClockAlarmManager.times);

        // A time nobody asked for is set as sent: the phone's wall time read in the phone's zone (EDT).
        answer("America/New_York", null);
        assertEquals("America/New_York", TimeZone.getDefault().getID());
        assertEquals(Collections.singletonList(Instant.parse("2026-03-14T13:26:53Z").toEpochMilli()), ClockAlarmManager.times);

        // "Ignore" sets the zone only.
        answer("Asia/Tokyo", OlioTime.IGNORE_OLIO_TIME);
        assertEquals("Asia/Tokyo", TimeZone.getDefault().getID());
        assertEquals(1, ClockAlarmManager.times.size());
    }

    @Test
    public void answersToRequests() throws Exception {
        PhoneData.connect(host.context().getContentResolver());
        assertTrue(PhoneData.await(() -> !PhoneData.requested(host.context().getContentResolver(), "phone", OlioTimeRequest.class).isEmpty()));
        long asked = PhoneData.requested(host.context().getContentResolver(), "phone", OlioTimeRequest.class).get(0).getRequestTimeSent();
        assertEquals(asked, OlioTimeRequester.mLastRequestTime);

        // An answer to an earlier request is dropped whole, zone included.
        answer("Asia/Tokyo", asked - 1);
        assertEquals("UTC", TimeZone.getDefault().getID());
        assertTrue(ClockAlarmManager.times.isEmpty());

        // The answer to the last request sets the phone's time plus the time since asking.
        answer("Asia/Tokyo", asked);
        assertEquals("Asia/Tokyo", TimeZone.getDefault().getID());
        long phoneTime = Instant.parse("2026-03-14T00:26:53Z").toEpochMilli();
        assertEquals(1, ClockAlarmManager.times.size());
        long set = ClockAlarmManager.times.get(0);
        assertTrue(set >= phoneTime && set - phoneTime <= System.currentTimeMillis() - asked);

        // An answer ten minutes or more after asking, or to a request "from the future", leaves the clock.
        OlioTimeRequester.mLastRequestTime = System.currentTimeMillis() - OlioTimeUpdater.MAX_TIME_OFFSET;
        answer("Asia/Tokyo", OlioTimeRequester.mLastRequestTime);
        OlioTimeRequester.mLastRequestTime = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(1);
        answer("Asia/Tokyo", OlioTimeRequester.mLastRequestTime);
        assertEquals(1, ClockAlarmManager.times.size());

        // Just inside the limit is still taken.
        OlioTimeRequester.mLastRequestTime = System.currentTimeMillis() - OlioTimeUpdater.MAX_TIME_OFFSET + TimeUnit.SECONDS.toMillis(30);
        answer("Asia/Tokyo", OlioTimeRequester.mLastRequestTime);
        assertEquals(2, ClockAlarmManager.times.size());
    }
}
