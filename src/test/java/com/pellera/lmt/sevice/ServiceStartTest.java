package com.pellera.lmt.sevice;

import static com.pellera.lmt.Fixture.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.LocationManager;

import com.blankj.utilcode.util.SPUtils;
import com.pellera.common.Common;
import com.pellera.lmt.Fixture;
import com.pellera.lmt.LmtApplication;
import com.pellera.lmt.stubs.HostDevice;
import com.pellera.lmt.stubs.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;


/** Service start with the stand-ins: binding fetch and its cache, MQTT and the BLE host link. */
@RunWith(RobolectricTestRunner.class)
public class ServiceStartTest {

    @Test
    public void startsAndLinksToServerBrokerAndHost() throws Exception {
        StandIns s = StandIns.sample();
        ServiceController<LmtService> service = Fixture.startService();
        try {
            // The service must already be in the foreground when started, before any wait.
            assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
            // A wake lock is taken at start and still held.
            assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

            assertTrue(await(15000, () -> LmtApplication.store != null && !LmtApplication.hostList.isEmpty()));
            assertEquals("STORE01", LmtApplication.store.getStoreId());
            assertEquals("HOST0001", LmtApplication.phone.getHostId());
            // The sample host's MAC is recorded as an A-type MAC.
            assertEquals("A", LmtApplication.hostMacTypeMap.get(HostDevice.SAMPLE_MAC));
            // The fetched binding JSON is cached under SP_PHONE_DATA, the key that OfflineTest
            // reads back.
            assertTrue(await(3000, () -> SPUtils.getInstance().getString("SP_PHONE_DATA").contains("\"STORE01\"")));

            assertTrue(await(15000, () -> !s.broker.on("/lmt/server").isEmpty()));
            byte[] info = s.broker.on("/lmt/server").get(0);
            // The info frame is 146 bytes: head at 0 and the command at 1. The phone id starts at
            // 2, and its 9 characters ("PHONE0001") fill bytes 2 to 10.
            assertEquals(146, info.length);
            assertEquals(Common.HEAD, info[0]);
            assertEquals(Common.CMD_INIT_PHONE_BACK, info[1]);
            assertEquals(StandIns.PHONE_ID, new String(info, 2, 9));

            assertTrue(await(20000, () -> !s.host.frames(0xAA, Common.CMD_BIND_MAC).isEmpty()));
            byte[] bind = s.host.frames(0xAA, Common.CMD_BIND_MAC).get(0);
            // The bind frame carries the phone id in the layout that Fixture.frame builds for a
            // command.
            assertArrayEquals(Fixture.frame(0xAA, Common.CMD_BIND_MAC, StandIns.PHONE_ID), bind);
            assertTrue(await(5000, () -> !s.host.frames(0xAA, Common.CMD_SEND_TIME).isEmpty()));
            // The time frame sent right after the bind is 10 bytes long.
            assertEquals(10, s.host.frames(0xAA, Common.CMD_SEND_TIME).get(0).length);
        } finally {
            await(15000, Fixture::receiversRegistered);
            service.destroy();
            s.stop();
        }
    }

    /** Location updates start once the permission comes after the start: runTimer asks again. */
    @Test
    public void locationUpdatesStartWhenThePermissionComesLater() throws Exception {
        StandIns s = StandIns.start(StandIns.SAMPLE_DATA, StandIns.PHONE_ID, null, 0);
        Application app = RuntimeEnvironment.getApplication();
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // Both location permissions are denied before the start, so the first attempt to request
        // updates is refused.
        shadowOf(app).denyPermissions(location);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        ServiceController<LmtService> service = Fixture.startService();
        try {
            // After 1 s the service has started, and no listener has been registered yet.
            Fixture.idleFor(1000);
            assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
            shadowOf(app).grantPermissions(location);
            // The grant triggers nothing by itself; a listener appears only when runTimer asks
            // again within the 15 s.
            assertTrue(await(15000, () -> !shadowOf(locationManager).getLocationUpdateListeners().isEmpty()));
        } finally {
            await(15000, Fixture::receiversRegistered);
            service.destroy();
            s.stop();
        }
    }
}
