// Sets up, for runs and tests under Robolectric, what a shop phone has around it: its identity,
// Wi-Fi and granted permissions on the device side, the maker's HTTP API (ApiServer), the MQTT
// broker (Broker) and the shop's BLE host (HostDevice), all on this machine, and points the app's
// server addresses (Common.API_URL, MQTT_URL, DOWNLOAD_URL) at them.
package com.pellera.lmt.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.pellera.common.Common;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

public final class StandIns {
    public static final String PHONE_ID = "PHONE0001";
    public static final File SAMPLE_DATA = new File("stubs/data");

    public final ApiServer api;
    public final Broker broker;
    public final HostDevice host;

    private StandIns(File data, String phoneId, String hostMac, int rssi) throws IOException {
        device(phoneId);
        api = ApiServer.start(0, copy(data));
        broker = new Broker();
        host = hostMac == null ? null : new HostDevice(RuntimeEnvironment.getApplication(), hostMac, rssi);
        Common.API_URL = api.apiUrl();
        Common.DOWNLOAD_URL = api.downloadUrl();
        Common.MQTT_URL = broker.url();
    }

    /**
     * Starts the servers on the data folder, the host with its BLE MAC and RSSI level (no host in
     * range when hostMac is null), and prepares the device as phoneId.
     */
    public static StandIns start(File data, String phoneId, String hostMac, int rssi) throws IOException {
        return new StandIns(data, phoneId, hostMac, rssi);
    }

    /** The sample data: phone PHONE0001 bound to one A host, near the phone. */
    public static StandIns sample() throws IOException {
        return start(SAMPLE_DATA, PHONE_ID, HostDevice.SAMPLE_MAC, HostDevice.NEAR);
    }

    public void stop() {
        api.stop();
        broker.stop();
    }

    /** A copy of the data folder, so uploads land outside the sources. */
    private static File copy(File data) throws IOException {
        Path to = Files.createTempDirectory("lmt-data");
        try (Stream<Path> files = Files.walk(data.toPath())) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(data.toPath().relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target);
                }
            }
        }
        return to.toFile();
    }

    /**
     * The device side: serial number, Wi-Fi on loopback, Bluetooth on, and the permissions the app
     * checks.
     */
    static void device(String phoneId) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowBuild.setSerial(phoneId);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007f; // 127.0.0.1, little-endian as the platform stores it
        shadowOf(wifi).setDhcpInfo(dhcp);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("shop-wifi");
        shadowOf(info).setRssi(-55);
        shadowOf(wifi).setConnectionInfo(info);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS);
    }
}
