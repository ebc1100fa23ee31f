/*
 * Sends a host's call and homing frames to the service over UDP 8888. It checks the warning
 * overlay's text for each, and the time the call banner stays up. Both frames carry the host id
 * HOST0001, whose counter name "Counter A" ends each banner.
 */
package com.pellera.lmt.sevice;

import static com.pellera.lmt.Fixture.await;
import static com.pellera.lmt.Fixture.frame;
import static com.pellera.lmt.Fixture.overlay;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.pellera.common.Common;
import com.pellera.lmt.Fixture;
import com.pellera.lmt.LmtApplication;
import com.pellera.lmt.R;
import com.pellera.lmt.stubs.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** A host's call and homing over UDP 8888: the call banner, then its end. */
@RunWith(RobolectricTestRunner.class)
public class UdpCommandsTest {

    @Test
    public void callAndHomingShowTheBannerForTheirTime() throws Exception {
        StandIns s = StandIns.start(StandIns.SAMPLE_DATA, StandIns.PHONE_ID, null, 0);
        ServiceController<LmtService> service = Fixture.startService();
        try {
            // UDP frames are matched to a host, so the host list has to be loaded first.
            assertTrue(await(20000, () -> !LmtApplication.hostList.isEmpty()));
            Fixture.idleFor(2000);

            Fixture.sendUdp(frame(0xAA, Common.CMD_CALL, "HOST0001"));
            assertTrue(await(5000, () -> overlay(R.id.tv_eary_warning_content) != null));
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.call_phone_tips) + "Counter A", banner());
            // Timed from when the banner is first seen, so the measured time is a little shorter
            // than its true display time.
            long shown = System.currentTimeMillis();
            assertTrue(await(10000, () -> overlay(R.id.tv_eary_warning_content) == null));
            long time = System.currentTimeMillis() - shown;
            // The call banner must close by itself after 3 to 8 s; for example, 4500 ms passes,
            // while 2500 ms or 9000 ms fails.
            assertTrue("call banner for " + time + " ms", time > 3000 && time < 8000);

            Fixture.sendUdp(frame(0xAA, Common.CMD_HOMING, "HOST0001"));
            assertTrue(await(5000, () -> overlay(R.id.tv_eary_warning_content) != null));
            // Homing uses the back tip instead of the call tip, with the same counter name after
            // it.
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.back_tips) + "Counter A", banner());
            // The homing banner also closes by itself, allowed up to 15 s.
            assertTrue(await(15000, () -> overlay(R.id.tv_eary_warning_content) == null));
        } finally {
            service.destroy();
            s.stop();
        }
    }

    /**
     * Reads the overlay's text. Call it only while the overlay is shown, since a missing overlay
     * gives null here.
     */
    private static String banner() {
        TextView text = overlay(R.id.tv_eary_warning_content).findViewById(R.id.tv_eary_warning_content);
        return text.getText().toString();
    }
}
