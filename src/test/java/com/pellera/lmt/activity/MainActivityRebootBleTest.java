/*
 * Checks the hidden panel's reboot-BLE button end to end. The service is started and allowed to
 * settle, MainActivity is opened, and a long click on the logo reveals the panel. A click on the
 * button must then disable the adapter. Robolectric does not broadcast the resulting state change,
 * so the test sends ACTION_STATE_CHANGED itself and expects the app's receiver to turn the adapter
 * back on. The finally block waits for the receivers to be registered before the service is
 * destroyed and the StandIns stopped.
 */
package com.pellera.lmt.activity;

import static com.pellera.lmt.Fixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.view.View;

import com.pellera.lmt.Fixture;
import com.pellera.lmt.R;
import com.pellera.lmt.sevice.LmtService;
import com.pellera.lmt.stubs.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Main screen: the hidden panel's "reboot BLE" turns Bluetooth off and the app turns it on. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityRebootBleTest {

    @Test
    public void rebootBleButtonRestartsBluetooth() throws Exception {
        StandIns s = StandIns.sample();
        ServiceController<LmtService> service = Fixture.startService();
        try {
            Application app = RuntimeEnvironment.getApplication();
            BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
            // settled: bound, linked to the host, receivers registered
            assertTrue(await(20000, () -> s.host.isConnected() && Fixture.hasReceiver(BluetoothAdapter.ACTION_STATE_CHANGED)));
            // Precondition: the adapter starts enabled, otherwise the off-then-on checks below
            // could not show the reboot.
            assertTrue(adapter.isEnabled());
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            View panel = activity.findViewById(R.id.ll_hide);
            // The panel starts GONE, so the VISIBLE check after the long click proves that the
            // logo's long click is what shows it.
            assertEquals(View.GONE, panel.getVisibility());
            activity.findViewById(R.id.logo).performLongClick();
            assertEquals(View.VISIBLE, panel.getVisibility());

            activity.findViewById(R.id.bt_reboot_ble).performClick(); // the service handles it on main
            assertFalse(adapter.isEnabled());

            // Robolectric's adapter only changes state; the platform would now broadcast STATE_OFF.
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_TURNING_OFF)
                    .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
            // Turning the adapter back on is asynchronous, so it is polled for up to 3 s rather
            // than asserted at once.
            assertTrue(await(3000, adapter::isEnabled));
        } finally {
            // Runs even when an assertion fails, and its result is ignored: it only delays destroy
            // until receiversRegistered holds or 15 s pass.
            await(15000, Fixture::receiversRegistered);
            service.destroy();
            s.stop();
        }
    }
}
