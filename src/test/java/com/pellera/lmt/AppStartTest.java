/*
 * Checks in real time that application start writes a log file, and that the keep-alive launches
 * MainActivity first and starts LmtService only later. Each wait polls through Fixture.await,
 * which also runs the main looper.
 */
package com.pellera.lmt;

import static com.pellera.lmt.Fixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.pellera.lmt.activity.MainActivity;
import com.pellera.lmt.sevice.LmtService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.nio.file.Files;

/** App start: LmtApplication.onCreate's file log and the keep-alive's starts. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void logsToFileAndKeepAliveStartsActivityThenService() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof LmtApplication);
        ShadowApplication shadow = shadowOf(app);

        File logDir = new File(app.getFilesDir(), "log");
        // Only the first entry that listFiles returns is read, so with several log files the check
        // depends on their listing order.
        assertTrue(await(5000, () -> {
            File[] files = logDir.listFiles();
            return files != null && files.length > 0 && read(files[0]).contains("LmtApp: onCreate");
        }));

        assertTrue(await(6000, () -> shadow.peekNextStartedActivity() != null));
        Intent activity = shadow.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), activity.getComponent().getClassName());
        // Checked right after the activity appears, so a service started before the activity would
        // also fail here.
        assertNull(shadow.peekNextStartedService()); // the service comes later, at 10 s

        // The 12 s budget starts after the activity wait, which leaves margin beyond the 10 s
        // mark.
        assertTrue(await(12000, () -> shadow.peekNextStartedService() != null));
        Intent service = shadow.getNextStartedService();
        assertEquals(LmtService.class.getName(), service.getComponent().getClassName());
    }

    private static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()));
        } catch (Exception e) {
            // An unreadable file reads as empty, so await keeps polling instead of failing.
            return "";
        }
    }
}
