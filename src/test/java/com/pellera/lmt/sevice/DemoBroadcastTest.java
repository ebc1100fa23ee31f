/*
 * Sends the demo app's com.pellera.demo2lmt broadcast with cmd GET_INFO to the running service. It
 * checks that the data string is stored under snMac and then applied to LmtApplication.phone. The
 * broadcast goes out only after the receiver for that action is registered and the host list is
 * loaded, so an empty host list afterwards comes from the new binding lookup.
 */
package com.pellera.lmt.sevice;

import static com.pellera.lmt.Fixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.blankj.utilcode.util.SPUtils;
import com.pellera.lmt.Fixture;
import com.pellera.lmt.LmtApplication;
import com.pellera.lmt.stubs.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Demo-app broadcast: GET_INFO hands the service the sn and MACs it works under. */
@RunWith(RobolectricTestRunner.class)
public class DemoBroadcastTest {

    @Test
    public void getInfoSetsSnAndMacsAndRefetchesBinding() throws Exception {
        StandIns s = StandIns.sample();
        ServiceController<LmtService> service = Fixture.startService();
        try {
            Application app = RuntimeEnvironment.getApplication();
            assertTrue(await(15000, () -> !LmtApplication.hostList.isEmpty()
                    && Fixture.hasReceiver("com.pellera.demo2lmt")));

            // Comma-separated sn, Wi-Fi MAC and BLE MAC, in that order, as the asserts below read
            // them back.
            String data = "SN123,00:11:22:33:44:66,00:11:22:33:44:55";
            app.sendBroadcast(new Intent("com.pellera.demo2lmt").putExtra("cmd", "GET_INFO").putExtra("data", data));
            // The raw string must be saved unchanged in SPUtils' default store under snMac.
            assertTrue(await(5000, () -> data.equals(SPUtils.getInstance().getString("snMac"))));

            // the phone now goes by the demo's sn; the server knows no SN123, so it is unbound
            assertTrue(await(10000, () -> "SN123".equals(LmtApplication.phone.getPhoneId())
                    && LmtApplication.hostList.isEmpty()));
            // The phone's sn, Wi-Fi MAC and BLE MAC must be the three fields of data, in order.
            assertEquals("SN123", LmtApplication.phone.getPhoneSn());
            assertEquals("00:11:22:33:44:66", LmtApplication.phone.getWifiMac());
            assertEquals("00:11:22:33:44:55", LmtApplication.phone.getBleMac());
        } finally {
            // Runs even when an assertion fails, and its result is ignored: it only delays destroy
            // until receiversRegistered holds or 15 s pass.
            await(15000, Fixture::receiversRegistered);
            service.destroy();
            s.stop();
        }
    }
}
