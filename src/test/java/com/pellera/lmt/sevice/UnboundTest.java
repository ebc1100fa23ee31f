/*
 * Checks the binding of a new phone over BLE. PHONE0002 gets "{}" from the server, so it stays
 * unbound and advertises. In the foreground, MainActivity asks to make the phone discoverable. The
 * test then acts as the manager: it connects to the phone's GATT server and writes a 107-byte init
 * frame to the write characteristic. It expects the phone to take the store and host ids and to
 * notify its 146-byte phone info.
 */
package com.pellera.lmt.sevice;

import static com.pellera.lmt.Fixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothManager;
import android.content.Intent;

import com.pellera.common.Common;
import com.pellera.common.utils.bluetooth.BleClientUtil;
import com.pellera.lmt.Fixture;
import com.pellera.lmt.LmtApplication;
import com.pellera.lmt.activity.MainActivity;
import com.pellera.lmt.databinding.ActivityMainBinding;
import com.pellera.lmt.stubs.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * An unbound phone (the server answers "{}"): it advertises for the manager app, takes the
 * AA 12 bind frame on its GATT server and answers with its AA 21 phone info.
 */
@RunWith(RobolectricTestRunner.class)
public class UnboundTest {
    /**
     * The GATT service that holds both the write characteristic and the notify characteristic used
     * below.
     */
    private static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");

    @Test
    public void unboundPhoneAdvertisesAndTakesTheBindFromTheManager() throws Exception {
        StandIns s = StandIns.start(StandIns.SAMPLE_DATA, "PHONE0002", null, 0);
        ServiceController<LmtService> service = Fixture.startService();
        // The activity is needed both for its status text and as the context that holds the
        // BleClientUtil instance with the GATT server.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        try {
            assertTrue(await(20000, () -> s.api.count("/api/getInfoByPhoneId") > 0));
            // The private view binding, read by reflection to get at the BLE status text.
            ActivityMainBinding screen = ReflectionHelpers.getField(activity, "binding");
            // Waits for the BLE status to show the text the app displays while advertising.
            assertTrue(await(20000, () -> screen.ble.getText().toString().contains("广播中")));
            // No host id yet: the empty answer left the phone unbound.
            assertEquals("", LmtApplication.phone.getHostId());
            // in the foreground it asks the user to make the phone discoverable
            assertTrue(await(5000, () -> {
                Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                while (started != null && !BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE.equals(started.getAction())) {
                    started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                }
                return started != null;
            }));

            BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
            // The manager's device, named "LMT", which connects and writes the bind.
            BluetoothDevice manager = adapter.getRemoteDevice("11:22:33:44:55:66");
            shadowOf(manager).setName("LMT");
            // The server that the app opened, read from BleClientUtil's private field.
            BluetoothGattServer server = ReflectionHelpers.getField(BleClientUtil.getInstance(activity), "bluetoothGattServer");
            shadowOf(server).notifyConnection(manager);
            // The init frame is 107 bytes: head at 0 and the command at 1. The store id goes at 2,
            // the host id at 22 and the Wi-Fi name at 42, and the tail sits at 106. Unused bytes
            // stay zero.
            byte[] bind = new byte[107];
            bind[0] = Common.HEAD;
            bind[1] = Common.CMD_INIT_PHONE;
            put(bind, 2, "STORE01");
            put(bind, 22, "HOST0001");
            put(bind, 42, "shop-wifi");
            bind[106] = Common.TAIL;
            BluetoothGattCharacteristic write = server.getService(SERVICE)
                    .getCharacteristic(UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"));
            // Delivers the frame as a write request with request id 1, not prepared, response
            // needed, offset 0.
            shadowOf(server).notifyOnCharacteristicWriteRequest(manager, 1, write, false, true, 0, bind);

            assertTrue(await(5000, () -> "HOST0001".equals(LmtApplication.phone.getHostId())));
            assertEquals("STORE01", LmtApplication.phone.getStoreId());
            BluetoothGattCharacteristic notify = server.getService(SERVICE)
                    .getCharacteristic(UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e"));
            // The answer is the phone info frame of 146 bytes, read from the notify
            // characteristic's value.
            assertTrue(await(5000, () -> notify.getValue() != null && notify.getValue().length == 146));
            assertEquals(Common.CMD_INIT_PHONE_BACK, notify.getValue()[1]);
            // The id in bytes 2 to 10 is the phone's own, PHONE0002.
            assertEquals("PHONE0002", new String(notify.getValue(), 2, 9, StandardCharsets.UTF_8));
        } finally {
            await(15000, Fixture::receiversRegistered);
            service.destroy();
            s.stop();
        }
    }

    /**
     * Copies the text's UTF-8 bytes into the frame at the given offset, with no length check. A
     * text longer than its field overwrites the next one, and past the end of the array, arraycopy
     * throws.
     */
    private static void put(byte[] frame, int at, String text) {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(b, 0, frame, at, b.length);
    }
}
