/*
 * Sends sticky battery broadcasts to the running service and watches the host's rssiReads counter
 * and the broker topics. On AC power the counter must stop moving, and after unplugging it must
 * grow again. A 15% level must publish a low-battery alarm, and a later 60% level must publish its
 * auto-cancel.
 */
package com.pellera.lmt.sevice;

import static com.pellera.lmt.Fixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;

import com.blankj.utilcode.util.JsonUtils;
import com.pellera.common.Common;
import com.pellera.lmt.Fixture;
import com.pellera.lmt.stubs.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.nio.charset.StandardCharsets;

/** Battery: on the charger the guard stops sampling the host; unplugged it resumes; low battery is logged. */
@RunWith(RobolectricTestRunner.class)
public class BatteryTest {

    @Test
    public void chargingStopsTheGuardAndLowBatteryIsLogged() throws Exception {
        StandIns s = StandIns.sample();
        ServiceController<LmtService> service = Fixture.startService();
        try {
            assertTrue(await(20000, () -> !s.host.frames(0xAA, Common.CMD_BIND_MAC).isEmpty()));
            // The counter must already be moving before the charger check, so a still counter
            // later means the reads stopped.
            assertTrue(await(5000, () -> s.host.rssiReads.get() > 0));
            battery(80, BatteryManager.BATTERY_PLUGGED_AC);
            assertTrue(await(3000, () -> LmtService.isCharging));
            // 4 s lets reads already under way finish; then, in a 3 s window, the count must not
            // change.
            Fixture.idleFor(4000);
            int reads = s.host.rssiReads.get();
            Fixture.idleFor(3000);
            assertEquals("the guard rests on the charger", reads, s.host.rssiReads.get());

            // Level 15 with plugged 0, i.e. unplugged: both the resumed reads and the low-battery
            // log are expected from this one broadcast.
            battery(15, 0);
            assertTrue(await(5000, () -> s.host.rssiReads.get() > reads));
            assertTrue(await(3000, () -> lowBatteryAlarmType("/lmt/alarmlog", s) == Common.AT_LOW_BATTERY));

            battery(60, 0);
            assertTrue(await(3000, () -> lowBatteryAlarmType("/lmt/autocancelalarmlog", s) == Common.AT_LOW_BATTERY));
        } finally {
            service.destroy();
            s.stop();
        }
    }

    /**
     * Sticky, so the intent also reaches a receiver that registers for ACTION_BATTERY_CHANGED
     * later. A plugged value of 0 means not on power.
     */
    private static void battery(int level, int plugged) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
        intent.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(intent);
    }

    /**
     * Returns AT_LOW_BATTERY if any message on the topic carries it as alarmType, and -1
     * otherwise, so other alarm types on the same topic are ignored.
     */
    private static int lowBatteryAlarmType(String topic, StandIns s) {
        return s.broker.on(topic).stream().map(b -> new String(b, StandardCharsets.UTF_8))
                .mapToInt(j -> JsonUtils.getInt(j, "alarmType")).filter(t -> t == Common.AT_LOW_BATTERY).findFirst().orElse(-1);
    }
}
