/*
 * Checks MQTT with a broker that is down and comes back. The first test starts the service with
 * the broker stopped. It waits for the BLE state publish on /lmt/updatePhone to be stored as a
 * RePublishMsg row. It then starts a new broker on the same port and expects the message to arrive
 * and the table to empty. The second test shows that a destroyed service no longer connects.
 */
package com.pellera.lmt.sevice;

import static com.pellera.lmt.Fixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pellera.lmt.AppDb;
import com.pellera.lmt.Fixture;
import com.pellera.lmt.entity.RePublishMsg;
import com.pellera.lmt.stubs.Broker;
import com.pellera.lmt.stubs.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Offline cache: what the app publishes while the broker is away lands in Room as a
 * RePublishMsg, and is published again once the broker is back.
 */
@RunWith(RobolectricTestRunner.class)
public class RePublishTest {

    @Test
    public void messagesPublishedOfflineAreCachedAndPublishedAgain() throws Exception {
        StandIns s = StandIns.sample();
        // The port is kept so that a new Broker can listen where the app expects the old one.
        int port = s.broker.port();
        s.broker.stop();
        ServiceController<LmtService> service = Fixture.startService();
        Broker broker = null;
        try {
            // the host link makes the app publish its BLE state on /lmt/updatePhone
            assertTrue(await(30000, () -> !rows().isEmpty()));
            RePublishMsg cached = rows().get(0);
            assertEquals("/lmt/updatePhone", cached.getTopic());
            // The stored payload is the JSON that was meant for the broker, holding this phone's
            // id.
            assertTrue(new String(cached.getPayload(), StandardCharsets.UTF_8).contains("\"phoneId\":\"PHONE0001\""));

            broker = new Broker(port);
            // A final copy for the lambda below, since broker is reassigned.
            Broker back = broker;
            // Both must hold: the cached message reached the new broker, and its row was deleted
            // after the resend.
            assertTrue(await(50000, () -> !back.on("/lmt/updatePhone").isEmpty() && rows().isEmpty()));
        } finally {
            service.destroy();
            s.api.stop();
            if (broker != null) {
                broker.stop();
            }
        }
    }

    /** MQTT stops with the service: a client still trying to reach the broker gives up. */
    @Test
    public void mqttStaysAwayOnceTheServiceIsDestroyed() throws Exception {
        StandIns s = StandIns.start(StandIns.SAMPLE_DATA, StandIns.PHONE_ID, null, 0);
        int port = s.broker.port();
        s.broker.stop();
        ServiceController<LmtService> service = Fixture.startService();
        Broker broker = null;
        try {
            // bound, so the app keeps trying the broker
            assertTrue(await(20000, () -> s.api.count("/api/getInfoByPhoneId") > 0));
            // Four seconds of idle time let the client make its connection attempts before the
            // service goes away.
            Fixture.idleFor(4000);
            await(15000, Fixture::receiversRegistered);
            service.destroy();
            // The broker returns on the old port only after destroy, so any connection now would
            // come from a client still running.
            broker = new Broker(port);
            Fixture.idleFor(8000);
            // Eight more seconds without a subscription shows that no client came back.
            assertTrue(broker.subscriptions.isEmpty());
        } finally {
            s.api.stop();
            if (broker != null) {
                broker.stop();
            }
        }
    }

    /** The cached rows, read off the main thread as the app reads them. */
    private static List<RePublishMsg> rows() {
        // Runs the DAO query on a separate thread and waits for it, because Room rejects queries
        // on the main thread by default.
        try {
            return Executors.newSingleThreadExecutor().submit(() ->
                    AppDb.getDb(RuntimeEnvironment.getApplication()).getRepublishMsgDao().getAll()).get();
        } catch (Exception e) {
            // Wraps any failure of the query, or of the wait, so the test fails with it.
            throw new AssertionError(e);
        }
    }
}
