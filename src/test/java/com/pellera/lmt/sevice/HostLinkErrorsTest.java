package com.pellera.lmt.sevice;

import static com.pellera.lmt.Fixture.await;
import static org.junit.Assert.assertTrue;

import com.pellera.common.Common;
import com.pellera.lmt.Fixture;
import com.pellera.lmt.stubs.HostDevice;
import com.pellera.lmt.stubs.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** The BLE host link's error paths. */
@RunWith(RobolectricTestRunner.class)
public class HostLinkErrorsTest {

    /**
     * A host with only its first BLE MAC set, heard below -80 dBm (so chosen among the cluster's
     * MACs), whose answer to the first write is a failure.
     */
    @Test
    public void hostWithOneMacHeardFarLinksAndAFailedWriteHoldsNothingBack() throws Exception {
        StandIns s = StandIns.start(StandIns.SAMPLE_DATA, StandIns.PHONE_ID, HostDevice.SAMPLE_MAC, -85);
        Path phone = new File(s.api.data(), "phones/PHONE0001.json").toPath();
        String json = new String(Files.readAllBytes(phone), StandardCharsets.UTF_8);
        // Strips each "ble2Mac" and "ble3Mac" entry, with the whitespace before it and its
        // trailing comma, so the JSON stays valid and only ble1Mac is left.
        Files.write(phone, json.replaceAll("\\s*\"ble[23]Mac\": \"[^\"]*\",", "").getBytes(StandardCharsets.UTF_8));
        // One write is to fail; per the test's comment, that is the bind write.
        s.host.failingWrites.set(1);
        ServiceController<LmtService> service = Fixture.startService();
        try {
            assertTrue(await(20000, () -> !s.host.frames(0xAA, Common.CMD_BIND_MAC).isEmpty()));
            // the time frame follows the failed bind write at once, not after the 5 s lock timeout
            assertTrue(await(3000, () -> !s.host.frames(0xAA, Common.CMD_SEND_TIME).isEmpty()));
        } finally {
            // Gives the service up to 15 s to report its receivers registered before destroy. The
            // result is not asserted, so a timeout here does not fail the test.
            await(15000, Fixture::receiversRegistered);
            service.destroy();
            s.stop();
        }
    }
}
