/*
 * Runs the phone-side alarm loop against the host and broker of StandIns. Once the phone has sent
 * its bind frame and settled, the host's RSSI is set to FAR. The call-police overlay, a CMD_ALARM
 * frame to the host and a message on the alarmlog topic must then all follow. A remote-control
 * frame from the host has to remove the overlay and bring back a CMD_CANCEL_PHONE_ALARM frame.
 * After that, while the host is still far, only the charge reminder shows, and an auto-cancel log
 * has been published.
 */
package com.pellera.lmt.sevice;

import static com.pellera.lmt.Fixture.await;
import static com.pellera.lmt.Fixture.overlay;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.blankj.utilcode.util.JsonUtils;
import com.pellera.common.Common;
import com.pellera.lmt.Fixture;
import com.pellera.lmt.R;
import com.pellera.lmt.stubs.HostDevice;
import com.pellera.lmt.stubs.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.nio.charset.StandardCharsets;

/** The alarm loop when the phone is carried away from its host, and its cancel from the host. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    @Test
    public void farHostRaisesTheAlertAndTheHostCancelsIt() throws Exception {
        StandIns s = StandIns.sample();
        ServiceController<LmtService> service = Fixture.startService();
        try {
            assertTrue(await(20000, () -> !s.host.frames(0xAA, Common.CMD_BIND_MAC).isEmpty()));
            // 3 s of idle after binding with the host near must bring no alert overlay, so the
            // later overlay is caused by the RSSI change.
            Fixture.idleFor(3000);
            assertNull(overlay(R.id.tv_call_police_content));

            s.host.setRssi(HostDevice.FAR);
            assertTrue(await(30000, () -> overlay(R.id.tv_call_police_content) != null));
            // overlay(id) yields a view on which the same id is looked up again to reach the
            // TextView.
            TextView alert = overlay(R.id.tv_call_police_content).findViewById(R.id.tv_call_police_content);
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.pls_back_desk), alert.getText().toString());
            assertTrue(await(3000, () -> !s.host.frames(0xAA, Common.CMD_ALARM).isEmpty()));
            byte[] toHost = s.host.frames(0xAA, Common.CMD_ALARM).get(0);
            // Bytes 2 to 10 of the frame, nine in all, are the phone id in UTF-8, and byte 22
            // holds the alarm type.
            assertEquals(StandIns.PHONE_ID, new String(toHost, 2, 9, StandardCharsets.UTF_8));
            assertEquals(Common.AT_ALERT, toHost[22]);
            // The same alert must be logged on the broker topic with its type and the host id
            // HOST0001.
            assertTrue(await(3000, () -> !s.broker.on("/lmt/alarmlog").isEmpty()));
            String log = new String(s.broker.on("/lmt/alarmlog").get(0), StandardCharsets.UTF_8);
            assertEquals(Common.AT_ALERT, JsonUtils.getInt(log, "alarmType"));
            assertEquals("HOST0001", JsonUtils.getString(log, "hostId"));

            // the host's cancel key: AA 54 ... 0D on the notify characteristic
            s.host.send(Fixture.frame(0xAA, Common.CMD_REMOTE_CONTROL_MSG, StandIns.PHONE_ID));
            // The overlay must close within 5 s of the cancel frame, and the phone must then
            // answer with CMD_CANCEL_PHONE_ALARM.
            assertTrue(await(5000, () -> overlay(R.id.tv_call_police_content) == null));
            assertTrue(await(3000, () -> !s.host.frames(0xAA, Common.CMD_CANCEL_PHONE_ALARM).isEmpty()));
            // paused for 30 s: still far, but only the charge reminder shows
            Fixture.idleFor(8000);
            assertNull(overlay(R.id.tv_call_police_content));
            TextView warn = overlay(R.id.tv_eary_warning_content).findViewById(R.id.tv_eary_warning_content);
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.pls_charge), warn.getText().toString());
            // Checked without waiting: by now the cancel must already have been logged on the
            // auto-cancel topic.
            assertFalse(s.broker.on("/lmt/autocancelalarmlog").isEmpty());
        } finally {
            service.destroy();
            s.stop();
        }
    }
}
