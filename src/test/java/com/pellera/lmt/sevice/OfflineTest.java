/*
 * Starts the service with no active network and the phone's binding JSON already cached under
 * SP_PHONE_DATA. It checks that store and hosts come from that cache without any request to the
 * server. It then brings a Wi-Fi network up through the ConnectivityManager shadow and waits for
 * the binding fetch to run.
 */
package com.pellera.lmt.sevice;

import static com.pellera.lmt.Fixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.blankj.utilcode.util.SPUtils;
import com.pellera.lmt.Fixture;
import com.pellera.lmt.LmtApplication;
import com.pellera.lmt.stubs.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Binding info offline: the cached answer is used, and the fetch resumes with the network. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

    @Test
    public void cachedBindingIsUsedWhileOffline() throws Exception {
        StandIns s = StandIns.sample();
        String cached = new String(Files.readAllBytes(new File(s.api.data(), "phones/PHONE0001.json").toPath()),
                StandardCharsets.UTF_8);
        // Seeds the cache with the exact JSON the server would return, so the cached store and
        // host ids match the sample data.
        SPUtils.getInstance().put("SP_PHONE_DATA", cached);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the app is to rely on the cached binding for its start.
        shadowOf(cm).setActiveNetworkInfo(null);
        ServiceController<LmtService> service = Fixture.startService();
        try {
            assertTrue(await(15000, () -> LmtApplication.store != null));
            assertEquals("STORE01", LmtApplication.store.getStoreId());
            assertEquals("HOST0001", LmtApplication.hostList.get(0).getHostId());
            // No request was made, so the store and host above can only have come from the cache.
            assertEquals(0, s.api.count("/api/getInfoByPhoneId"));

            // A connected Wi-Fi network is reported as active, which is to restart the fetch that
            // was held back.
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            // At least one request after connecting proves the fetch resumed on its own.
            assertTrue(await(10000, () -> s.api.count("/api/getInfoByPhoneId") > 0));
        } finally {
            await(15000, Fixture::receiversRegistered);
            service.destroy();
            s.stop();
        }
    }
}
