/*
 * Loads the bound phone, its store and its hosts from the sample JSON straight into
 * LmtApplication's static fields. It then builds MainActivity and reads its text views, checking
 * the labels rendered from those values. The statics are filled before setup(), because the texts
 * are asserted right after it with nothing else to refresh them. Next, an RSSI_VALUE MessageEvent
 * is posted on the default EventBus and the rssi view must show its payload. Finally, pausing the
 * activity must clear the foreground flag.
 */
package com.pellera.lmt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.JsonUtils;
import com.google.gson.reflect.TypeToken;
import com.pellera.common.model.LmtHost;
import com.pellera.common.model.LmtPhone;
import com.pellera.common.model.LmtStore;
import com.pellera.common.utils.eventbus.MessageEvent;
import com.pellera.lmt.LmtApplication;
import com.pellera.lmt.R;
import com.pellera.lmt.stubs.StandIns;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/** Main screen: a bound phone's state on screen, foreground flag, refresh by event. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void showsBoundPhoneAndFollowsLifecycleAndEvents() throws Exception {
        // The StandIns are stopped at once; only their device-side setup is kept, as the comment
        // says.
        StandIns.sample().stop(); // the device side only: identity, Wi-Fi, permissions
        // The path is relative to the directory the tests run from. The file holds the phone,
        // store and hostList keys read below.
        String res = new String(Files.readAllBytes(Paths.get("stubs/data/phones/PHONE0001.json")));
        LmtApplication.phone = GsonUtils.fromJson(JsonUtils.getString(res, "phone"), LmtPhone.class);
        LmtApplication.store = GsonUtils.fromJson(JsonUtils.getString(res, "store"), LmtStore.class);
        List<LmtHost> hosts = GsonUtils.fromJson(JsonUtils.getString(res, "hostList"),
                new TypeToken<List<LmtHost>>() { }.getType());
        // The list is static and is only appended to here.
        LmtApplication.hostList.addAll(hosts);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Activity activity = controller.get();
        // Each view shows a label prefix followed by the field; for example, the sn view reads
        // "SN: " plus the phone id.
        assertEquals("SN: PHONE0001", text(activity, R.id.sn));
        assertEquals("门店: Demo store", text(activity, R.id.store));
        assertEquals("营业时间: 00:00 ~ 23:59", text(activity, R.id.duty_time));
        assertEquals("手机状态: 启用", text(activity, R.id.phone_state));
        assertEquals("工作: 工作中", text(activity, R.id.work));
        // After setup(), which takes the activity through create to resume, the flag is true;
        // after pause() below it is false.
        assertTrue(LmtApplication.isForeGround);

        // The rssi view is checked right after the post with no wait, so the update must happen
        // before post returns.
        EventBus.getDefault().post(new MessageEvent("RSSI_VALUE", "-60.0(-60.0 -60.0)~1.2 (1.0,A) near"));
        assertEquals("RSSI: -60.0(-60.0 -60.0)~1.2 (1.0,A) near", text(activity, R.id.rssi));

        controller.pause();
        assertFalse(LmtApplication.isForeGround);
        // stop().destroy() finishes the lifecycle, so the activity does not outlive the test.
        controller.stop().destroy();
    }

    /**
     * Reads a view's current text as a String. The cast requires the id to belong to a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
