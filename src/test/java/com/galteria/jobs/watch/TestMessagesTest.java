/*
 * Drives phone-to-watch test messages through a started WatchHost and checks their effects in
 * order: Filter and FileMetadata must leave the outgoing request queue unchanged, a
 * PingPongResponse must resolve once the watch has queued its ping and the phone's PingPong
 * arrives, and UseSampleDataUpdate must end in an enabled RetailMode request whose effect shows in
 * MediaControl.
 */
package com.galteria.jobs.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.galteria.bluetooth.message_handlers.BluetoothTestMessageHandler;
import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.files.FileMetadata;
import com.galteria.communication.messages.filters.Filter;
import com.galteria.communication.messages.olio_updates.UseSampleDataUpdate;
import com.galteria.data.object.media.MediaControl;
import com.galteria.data.object.test.PingPong;
import com.galteria.detector.test.PingPongResponse;
import com.galteria.state.RetailMode;
import com.galteria.stubs.WatchHost;
import com.galteria.stubs.WatchRunner;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** Filter, FileMetadata, UseSampleDataUpdate and PingPong messages from the phone. */
@RunWith(WatchRunner.class)
public class TestMessagesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @Test
    public void pingPongAnswersTheWatchsPingAndSampleDataTurnsOnRetailMode() throws Exception {
        WatchHost host = WatchHost.start();

        // Filter and FileMetadata are taken and ignored: nothing is queued for the phone.
        int queued = Jobs.requests(resolver).size();
        host.receive(Jobs.examples(Filter.class).get(0));
        host.receive(Jobs.examples(FileMetadata.class).get(0));
        Jobs.waitFor("filter and metadata handled", () -> true);
        assertEquals(queued, Jobs.requests(resolver).size());

        // The Bluetooth test pings the phone and waits for its PingPong.
        PingPongResponse response = new PingPongResponse();
        response.initialize(app);
        AtomicReference<PingPong> pong = new AtomicReference<>();
        // The done callback stores the pong in an AtomicReference so the wait lambda can see it;
        // the promise is set up before the phone's PingPong is delivered, so nothing arrives
        // before it is listening.
        response.promise(new PingPongResponse.ExtraObject(new Handler(Looper.getMainLooper()), 30000)).done(pong::set);
        // The phone's PingPong is sent only once the watch's own ping is queued; delivering it
        // earlier would leave no ping for it to answer.
        Jobs.waitFor("ping queued for the phone", () -> !Jobs.requested(resolver, PingPong.class).isEmpty());
        host.receive(Jobs.examples(PingPong.class).get(0));
        Jobs.waitFor("pong received", () -> pong.get() != null);
        assertEquals("ping-1", pong.get().getTestId());
        // findFirst().get() throws when no such broadcast was sent, which fails the test.
        Intent broadcast = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> BluetoothTestMessageHandler.PING_PONG_RECEIVED_ACTION.equals(i.getAction()))
                .findFirst().get();
        // The broadcast carries the whole Message, so the phone model is read from its PingPong
        // payload.
        assertEquals("Pixel 3", ((PingPong) ((Message) broadcast.getSerializableExtra(BluetoothTestMessageHandler.MESSAGE_EXTRA))
                .getPayload()).getPhoneModel());

        // Sample data: a RetailMode request to the watch itself, which RetailModeHandler applies.
        host.receive(Jobs.examples(UseSampleDataUpdate.class).get(0));
        Jobs.waitFor("retail mode on", () -> "Coldplay".equals(MediaControl.mediaControl(resolver).getTopText()));
        // Retail mode must show both as its visible effect and as an enabled RetailMode request
        // row.
        assertTrue(Jobs.requested(resolver, RetailMode.class).stream().anyMatch(RetailMode::isEnabled));
        host.stop();
    }
}
