/*
 * Checks the MyUtil work rules, LmtService.rssiToDistance and the private isBAlert. It sets the
 * LmtApplication statics from small JSON strings, with single quotes turned into double ones. The
 * default time zone is shifted so the local clock reads a chosen minute. Since every helper writes
 * shared static state and the zone, the zone is restored after each test. Each check depends on
 * the store, phone and hosts set just before it.
 */
package com.pellera.lmt.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.blankj.utilcode.util.GsonUtils;
import com.pellera.common.model.LmtHost;
import com.pellera.common.model.LmtPhone;
import com.pellera.common.model.LmtStore;
import com.pellera.common.utils.LimitedQueue;
import com.pellera.lmt.LmtApplication;
import com.pellera.lmt.sevice.LmtService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * The work rules (MyUtil), the alarm distance rule (LmtService.rssiToDistance)
 * and the B host alert rule (LmtService.isBAlert).
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * The zone in effect before the test, as clock() replaces the JVM-wide default.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        // Restores the saved zone after each test, so the shifted clock does not leak into other
        // tests.
        TimeZone.setDefault(zone);
    }

    @Test
    public void workTimeHasInclusiveEndsAndDefaults() {
        // 12:00:30 local time.
        clock(12, 0);
        // With no store there is no work time, and the phone counts as before the start.
        LmtApplication.store = null;
        assertFalse(MyUtil.isWorkTime());
        assertTrue(MyUtil.isBeforeStartTime(0));
        // Both ends are inclusive: a shift of 12:00 to 12:00 covers 12:00:30.
        assertTrue(workTime("12:00", "12:00"));
        assertFalse(workTime("12:01", "13:00"));
        assertFalse(workTime("11:00", "11:59"));
        assertTrue(workTime("", "")); // 10:00 - 22:00
        store("12:30", "23:00", 0);
        // The start is 12:30. At 12:00:30, adding 29 minutes gives 12:29:30, still before it,
        // while adding 30 gives 12:30:30, which is not.
        assertTrue(MyUtil.isBeforeStartTime(29));
        assertFalse(MyUtil.isBeforeStartTime(30));
        clock(23, 50);
        // 23:50:30 plus 20 minutes wraps to 00:10:30, which counts as before the 12:30 start.
        assertTrue(MyUtil.isBeforeStartTime(20)); // 00:10 of the next day
        clock(9, 59);
        // An empty start defaults to 10:00, so 09:59:30 lies outside.
        assertFalse(workTime("", "23:00"));
        assertTrue(MyUtil.isBeforeStartTime(0));
        clock(22, 1);
        // An empty end defaults to 22:00, so 22:01:30 lies outside.
        assertFalse(workTime("00:00", ""));
    }

    @Test
    public void phoneAndHostRules() {
        // A phone works only with status 0 and a host id that is neither empty nor "0".
        assertTrue(phone(0, "HOST0001"));
        assertFalse(phone(1, "HOST0001"));
        assertFalse(phone(0, ""));
        assertFalse(phone(0, "0"));
        hosts("{'hostType':'B','status':2}");
        assertTrue(MyUtil.isAWork()); // the first host, any type, any status but 1
        assertFalse(MyUtil.isBWork()); // any B host with status exactly 0
        hosts("{'hostType':'A','status':1}", "{'hostType':'B','status':0}");
        assertFalse(MyUtil.isAWork());
        assertTrue(MyUtil.isBWork());
        hosts("{'hostType':'A','status':0}");
        // An A host, even with status 0, does not make B work.
        assertFalse(MyUtil.isBWork());
        hosts();
        // With no hosts, A work is false rather than an error on the empty list.
        assertFalse(MyUtil.isAWork());
    }

    @Test
    public void allWorkNeedsStoreHostPhoneAndTime() {
        clock(12, 0);
        phone(0, "HOST0001");
        hosts("{'hostType':'A','status':0}");
        store("11:00", "13:00", 0);
        // Everything holds: store status 0, 12:00:30 within 11:00 to 13:00, a working phone and a
        // working A host.
        assertTrue(MyUtil.isAllWork());
        store("11:00", "13:00", 1);
        assertFalse(MyUtil.isAllWork());
        store("11:00", "11:59", 0);
        assertFalse(MyUtil.isAllWork());
        store("11:00", "13:00", 0);
        phone(1, "HOST0001");
        assertFalse(MyUtil.isAllWork());
        phone(0, "HOST0001");
        hosts("{'hostType':'A','status':1}");
        assertFalse(MyUtil.isAllWork());
        // A working B host is enough where the A host has status 1.
        hosts("{'hostType':'A','status':1}", "{'hostType':'B','status':0}");
        assertTrue(MyUtil.isAllWork());
    }

    @Test
    public void alarmDistanceFromRssi() {
        LmtService service = Robolectric.buildService(LmtService.class).get();
        // The distance is 10^((|rssi| - 53) / (10 * 2.2)): -53 gives 10^0 = 1 m, and -75 gives
        // 10^(22 / 22) = 10 m.
        assertEquals(1.0, service.rssiToDistance(-53, 53, 2.2), 1e-9);
        assertEquals(10.0, service.rssiToDistance(-75, 53, 2.2), 1e-9);
    }

    @Test
    public void bAlertTakesEachMacsOwnHostAndSignal() {
        LmtService service = Robolectric.buildService(LmtService.class).get();
        hosts("{'hostType':'B','ble1Mac':'BB:00:00:00:00:01','a1':45}",
                "{'hostType':'B','ble1Mac':'BB:00:00:00:00:02','a1':60}");
        // the first host's stronger mac misses its A1; the second host's own signal decides
        assertFalse(bAlert(service, -50, -70));
        // Here the second MAC at -55 is within its own host's A1 of 60, so it alerts. At -70 it
        // was not, and the first MAC's -50 misses the 45 of its own host.
        assertTrue(bAlert(service, -50, -55));
        hosts("{'hostType':'B','ble1Mac':'BB:00:00:00:00:01','a1':40}");
        // a mac of no host, heard after one of a host, alerts for none
        assertFalse(bAlert(service, -60, -30));
    }

    /**
     * LmtService.isBAlert with no A host heard, after the B macs ...:01 and ...:02 (iterated in
     * that order) were heard at these levels.
     */
    private static boolean bAlert(LmtService service, int rssi1, int rssi2) {
        // Cleared first, so only the two MACs set here are seen.
        LmtApplication.bMacRssiQueueMap.clear();
        int[] levels = {rssi1, rssi2};
        for (int i = 0; i < 2; i++) {
            // A queue holding a single reading per MAC, so its level is exactly the value given.
            LimitedQueue<Integer> queue = new LimitedQueue<>(10);
            queue.add(levels[i]);
            LmtApplication.bMacRssiQueueMap.put("BB:00:00:00:00:0" + (i + 1), queue);
        }
        // The private method is called by reflection, with -99 and 0 as its two double arguments.
        return ReflectionHelpers.callInstanceMethod(service, "isBAlert",
                ClassParameter.from(double.class, -99d), ClassParameter.from(double.class, 0d));
    }

    /** Sets the default zone so that the local clock (Calendar.getInstance()) reads hh:mm:30 now. */
    private static void clock(int h, int m) {
        // want is the target time in ms after midnight, plus 30 s. The half minute leaves the test
        // about 30 s before the minute changes.
        long day = 86_400_000L, want = (h * 60L + m) * 60_000L + 30_000L;
        // The offset is want minus the current time of day, brought into the range of minus to
        // plus 12 h. For example, at 20:00:00 UTC a want of 12:00:30 gives -7 h 59 min 30 s.
        long offset = Math.floorMod(want - System.currentTimeMillis() + day / 2, day) - day / 2;
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "clock"));
    }

    private static boolean workTime(String start, String end) {
        // Also sets store status 0, so only the times decide the result.
        store(start, end, 0);
        return MyUtil.isWorkTime();
    }

    private static void store(String start, String end, int status) {
        LmtApplication.store = GsonUtils.fromJson(json("{'storeId':'STORE01','startTime':'" + start
                + "','endTime':'" + end + "','status':" + status + "}"), LmtStore.class);
    }

    private static boolean phone(int status, String hostId) {
        LmtApplication.phone = GsonUtils.fromJson(json("{'phoneId':'PHONE0001','status':" + status
                + ",'hostId':'" + hostId + "'}"), LmtPhone.class);
        return MyUtil.isPhoneWork();
    }

    private static void hosts(String... hosts) {
        // Cleared first, so earlier hosts are never mixed with the ones given.
        LmtApplication.hostList.clear();
        LmtApplication.hostList.addAll(GsonUtils.fromJson(json("[" + String.join(",", hosts) + "]"),
                GsonUtils.getListType(LmtHost.class)));
    }

    private static String json(String s) {
        // Lets the JSON above be written with single quotes; a value that itself holds a single
        // quote would also be changed.
        return s.replace('\'', '"');
    }
}
