/*
 * Checks that an update is installed only when the downloaded APK matches the md5 served in
 * update.json. The test first serves a wrong md5 and triggers a check through the phone's MQTT
 * topic. It expects one download and no PackageInstaller session. It then restores the good md5,
 * checks again and expects exactly one session.
 */
package com.pellera.lmt.sevice;

import static com.pellera.lmt.Fixture.await;
import static com.pellera.lmt.Fixture.frame;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageInstaller;

import com.pellera.common.Common;
import com.pellera.lmt.Fixture;
import com.pellera.lmt.stubs.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Update: the server's update is downloaded, checked against its md5 and installed. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    @Test
    public void onlyADownloadMatchingItsMd5IsInstalled() throws Exception {
        StandIns s = StandIns.sample();
        Path update = new File(s.api.data(), "update.json").toPath();
        String good = new String(Files.readAllBytes(update), StandardCharsets.UTF_8);
        // Replaces the served md5 value with one that the downloaded APK does not match.
        Files.write(update, good.replaceAll("\"md5\": *\"\\w+\"", "\"md5\": \"00000000000000000000000000000000\"")
                .getBytes(StandardCharsets.UTF_8));
        PackageInstaller installer = RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller();
        ServiceController<LmtService> service = Fixture.startService();
        try {
            assertTrue(await(20000, () -> s.broker.subscriptions.contains("/lmt/phone/PHONE0001")));
            s.broker.publish("/lmt/phone/PHONE0001", frame(0xAA, Common.CMD_CHECK_UPDATE, StandIns.PHONE_ID));
            // Exactly one download: the APK was fetched once, so the check failed after the
            // download, not before it.
            assertTrue(await(8000, () -> s.api.count("/download/upload/lmt.apk") == 1));
            // Gives an install, if any, 2 s to start, so the empty session list below means none
            // was started.
            Fixture.idleFor(2000);
            assertTrue(installer.getAllSessions().isEmpty());

            // The original JSON again, with the md5 that matches the APK.
            Files.write(update, good.getBytes(StandardCharsets.UTF_8));
            s.broker.publish("/lmt/phone/PHONE0001", frame(0xAA, Common.CMD_CHECK_UPDATE, StandIns.PHONE_ID));
            // Exactly one session, so the rejected first download did not leave a session behind.
            assertTrue(await(8000, () -> installer.getAllSessions().size() == 1));
        } finally {
            await(15000, Fixture::receiversRegistered);
            service.destroy();
            s.stop();
        }
    }
}
