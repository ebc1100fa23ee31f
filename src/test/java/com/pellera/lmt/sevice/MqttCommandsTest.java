package com.pellera.lmt.sevice;

import static com.pellera.lmt.Fixture.await;
import static com.pellera.lmt.Fixture.frame;
import static com.pellera.lmt.Fixture.overlay;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.pellera.common.Common;
import com.pellera.lmt.Fixture;
import com.pellera.lmt.R;
import com.pellera.lmt.stubs.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

/** The server's commands on /lmt/phone/<phoneId>, with the log upload and the host's refresh. */
@RunWith(RobolectricTestRunner.class)
public class MqttCommandsTest {
    /**
     * The phone's own command topic, built from StandIns.PHONE_ID.
     */
    private static final String TOPIC = "/lmt/phone/PHONE0001";

    @Test
    public void commandsFromTheServerAreCarriedOut() throws Exception {
        // Taken before the service starts, so the reboot's exit request at the end is caught.
        AtomicBoolean exitAsked = Fixture.exitAsked();
        StandIns s = StandIns.sample();
        ServiceController<LmtService> service = Fixture.startService();
        try {
            // Commands are published only after the app has subscribed, since earlier publishes
            // would not reach it, and after the host link has sent its bind.
            assertTrue(await(20000, () -> s.broker.subscriptions.contains(TOPIC)
                    && !s.host.frames(0xAA, Common.CMD_BIND_MAC).isEmpty()));

            // A baseline, because the start already fetched the info; the check below needs a rise
            // above it, not a nonzero count.
            long infos = s.api.count("/api/getInfoByPhoneId");
            s.broker.publish(TOPIC, frame(0xAA, Common.CMD_REFRESH_INFO, StandIns.PHONE_ID));
            assertTrue(await(8000, () -> s.api.count("/api/getInfoByPhoneId") > infos));
            // the host asks for the same refresh over BLE
            long infosBeforeHostRefresh = s.api.count("/api/getInfoByPhoneId");
            // The same command arrives from the host, carrying the host id instead of the phone
            // id, and must also cause a fresh fetch.
            s.host.send(frame(0xAA, Common.CMD_REFRESH_INFO, "HOST0001"));
            assertTrue(await(8000, () -> s.api.count("/api/getInfoByPhoneId") > infosBeforeHostRefresh));

            s.broker.publish(TOPIC, frame(0xAA, Common.CMD_PULL_LOG, StandIns.PHONE_ID));
            File zip = new File(s.api.uploads(), "uploadLogFile/log-PHONE0001.zip");
            // Waits for the ".fields" file rather than the zip, treating it as the sign that the
            // upload has completed before the zip's size is read.
            assertTrue(await(8000, () -> new File(zip.getPath() + ".fields").exists()));
            assertTrue(zip.length() > 0);
            // The form must name the uploading phone as devId.
            assertTrue(new String(Files.readAllBytes(new File(zip.getPath() + ".fields").toPath())).contains("devId=PHONE0001"));

            s.broker.publish(TOPIC, frame(0xAA, Common.CMD_CHECK_UPDATE, StandIns.PHONE_ID));
            assertTrue(await(8000, () -> s.api.count("/api/checkUpdate") > 0));

            s.broker.publish(TOPIC, frame(0xAA, Common.CMD_CALL, StandIns.PHONE_ID));
            // A call shows the warning overlay, whose text is the call tip followed by the host's
            // counter name from the sample data.
            assertTrue(await(5000, () -> overlay(R.id.tv_eary_warning_content) != null));
            TextView call = overlay(R.id.tv_eary_warning_content).findViewById(R.id.tv_eary_warning_content);
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.call_phone_tips) + "Counter A",
                    call.getText().toString());

            // Set to 1 so that any pong time the app records afterwards is larger, whatever the
            // clock reads.
            LmtService.lastPongTime = 1;
            // A bare two-byte frame, 0xAB 0xCD, with no command byte; the app answers it by
            // updating lastPongTime.
            s.broker.publish(TOPIC, new byte[]{(byte) 0xAB, (byte) 0xCD});
            assertTrue(await(5000, () -> LmtService.lastPongTime > 1));

            s.broker.publish(TOPIC, frame(0xAA, Common.CMD_REBOOT, StandIns.PHONE_ID));
            // The reboot command ends in the app's exit request, seen through the flag from
            // Fixture.exitAsked.
            assertTrue(await(6000, exitAsked::get));
        } finally {
            service.destroy();
            s.stop();
        }
    }
}
