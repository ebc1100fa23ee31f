/*
 * Starts StandIns with the sample data, then rewrites the sample phone file so that its host has
 * an empty wifiIp, all before the service starts. With no host link and no reply to the pings, the
 * black-area overlay must appear within 40 s, showing the store's name and phone number. The host
 * topic must also have seen more than three messages, and an updatePhone message must report
 * positionState 0 with an outPositionTime.
 */
package com.pellera.lmt.sevice;

import static com.pellera.lmt.Fixture.await;
import static com.pellera.lmt.Fixture.overlay;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.blankj.utilcode.util.JsonUtils;
import com.pellera.lmt.Fixture;
import com.pellera.lmt.R;
import com.pellera.lmt.stubs.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Black area: no host link and no pong from any host put the phone out of position. */
@RunWith(RobolectricTestRunner.class)
public class BlackAreaTest {

    @Test
    public void noPongAndNoLinkShowTheBlackOverlay() throws Exception {
        StandIns s = StandIns.start(StandIns.SAMPLE_DATA, StandIns.PHONE_ID, null, 0);
        // a host without a Wi-Fi address: pings go out over MQTT only, and nobody answers
        Path phone = new File(s.api.data(), "phones/PHONE0001.json").toPath();
        Files.write(phone, new String(Files.readAllBytes(phone), StandardCharsets.UTF_8)
                .replace("\"wifiIp\": \"127.0.0.1\"", "\"wifiIp\": \"\"").getBytes(StandardCharsets.UTF_8));
        ServiceController<LmtService> service = Fixture.startService();
        try {
            assertTrue(await(40000, () -> overlay(R.id.tv_black_tips) != null));
            TextView tips = overlay(R.id.tv_black_tips).findViewById(R.id.tv_black_tips);
            assertEquals("手机已离开Demo store，请立即归还", tips.getText().toString());
            TextView phoneText = overlay(R.id.tv_black_tips).findViewById(R.id.tv_black_phone);
            assertEquals("门店电话：010-12345678", phoneText.getText().toString());
            // More than three messages on the host's topic: the pings kept going out over MQTT
            // while no answer came.
            assertTrue(s.broker.on("/lmt/host/HOST0001").size() > 3);
            // outPositionTime must be a non-empty string alongside positionState 0 in the same
            // message.
            assertTrue(await(10000, () -> s.broker.on("/lmt/updatePhone").stream().map(b -> new String(b, StandardCharsets.UTF_8))
                    .anyMatch(j -> JsonUtils.getInt(j, "positionState") == 0 && !JsonUtils.getString(j, "outPositionTime").isEmpty())));
        } finally {
            service.destroy();
            s.stop();
        }
    }
}
