/*
 * Exercises the app's restart paths with the service running. It waits for the reboot alarm to be
 * scheduled and checks that the alarm targets RebootReceiver. It fires the alarm once inside work
 * time, and once after the store's hours are replaced with ones that cover no minute of the day.
 * Between the two firings, package-replaced and boot-completed broadcasts must each start
 * LmtService. Fixture.exitAsked() is taken before the service starts; its flag must stay false
 * after the first firing and turn true within 6 s of the second.
 */
package com.pellera.lmt.receiver;

import static com.pellera.lmt.Fixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;

import com.blankj.utilcode.util.GsonUtils;
import com.pellera.common.model.LmtStore;
import com.pellera.lmt.Fixture;
import com.pellera.lmt.LmtApplication;
import com.pellera.lmt.sevice.LmtService;
import com.pellera.lmt.stubs.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

/** Reboot and restarts: the reboot alarm, RebootReceiver's work-time rule, boot/update starts. */
@RunWith(RobolectricTestRunner.class)
public class RestartTest {

    @Test
    public void rebootsOutsideWorkTimeAndRestartsAfterBootOrUpdate() throws Exception {
        AtomicBoolean exitAsked = Fixture.exitAsked();
        StandIns s = StandIns.sample();
        ServiceController<LmtService> service = Fixture.startService();
        try {
            Application app = RuntimeEnvironment.getApplication();
            ShadowApplication shadow = shadowOf(app);
            ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
            // the sample store opens at 00:00: the reboot is due 5 minutes before, at 23:55
            assertTrue(await(15000, () -> alarms.peekNextScheduledAlarm() != null && "23:55".equals(
                    new SimpleDateFormat("HH:mm").format(new Date(alarms.peekNextScheduledAlarm().triggerAtTime)))));
            // operation is the PendingIntent the alarm will fire. Holding on to it lets the test
            // fire the alarm directly instead of advancing the clock.
            PendingIntent reboot = alarms.peekNextScheduledAlarm().operation;
            assertEquals(RebootReceiver.class.getName(),
                    shadowOf(reboot).getSavedIntent().getComponent().getClassName());

            // send() delivers at once. The exitAsked check below, made after the two restart
            // broadcasts, is what shows that this firing asked for no exit.
            reboot.send(); // inside work time (00:00-23:59): no reboot

            // to the manifest's UpdateReceiver by name: Robolectric registers manifest filters
            // with their actions only, so the package: data would match no receiver
            app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.pellera.lmt"))
                    .setClass(app, UpdateReceiver.class));
            // getNextStartedService removes the entry that peek only looks at, so each call reads
            // the next queued start in order.
            assertEquals(LmtService.class.getName(), startedService(shadow, 2000));
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            assertEquals(LmtService.class.getName(), startedService(shadow, 6000));
            assertFalse(await(1000, exitAsked::get)); // rebootApp would have asked 3 s after the alarm

            // Replaces the static store with one that sets only storeId and the hours, so the next
            // firing is judged against these hours.
            LmtApplication.store = GsonUtils.fromJson("{\"storeId\":\"STORE01\",\"startTime\":\"23:59\",\"endTime\":\"00:00\"}",
                    LmtStore.class); // no minute of the day is work time
            // The same PendingIntent as before, now fired under hours that leave no work time.
            reboot.send();
            assertTrue(await(6000, exitAsked::get));
        } finally {
            service.destroy();
            s.stop();
        }
    }

    /**
     * Waits up to timeoutMs for a service start to be queued and fails the test if none comes. It
     * then removes that start and returns the class name of its component.
     */
    private static String startedService(ShadowApplication shadow, long timeoutMs) {
        assertTrue(await(timeoutMs, () -> shadow.peekNextStartedService() != null));
        return shadow.getNextStartedService().getComponent().getClassName();
    }
}
