/*
 * Checks the Wi-Fi fingerprint path with the service running. Before the start, a CSV is planted
 * in the documents folder as if left by an earlier run, and two scan results are set on the
 * WifiManager shadow. The test then expects a fingerprint line in WifiScanReceiver.wifiFingerList,
 * and the old file zipped and uploaded together with its form fields. Finally, the folder must
 * hold only a new timestamped CSV made of such lines.
 */
package com.pellera.lmt.receiver;

import static com.pellera.lmt.Fixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Environment;

import com.pellera.lmt.Fixture;
import com.pellera.lmt.LmtApplication;
import com.pellera.lmt.stubs.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowScanResult;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Wi-Fi fingerprint: the app's Wi-Fi scans become lines, the folder left by the last run is
 * zipped and uploaded 10 s after start, and the new CSV gets the lines 30 s after that upload.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiFingerTest {
    /**
     * A line opens with a quote and a yyyy-MM-dd HH:mm:ss time. It lists AA:BB:CC:00:00:01 to 03,
     * each with any value up to the next comma, then 02:00:00:00:00:01 at -48, the level set for
     * the lmt_0001 scan. It ends with a comma and CRLF; the shop-wifi BSSID has no place in it.
     */
    private static final String LINE = "'\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d,AA:BB:CC:00:00:01=[^,]+,"
            + "AA:BB:CC:00:00:02=[^,]+,AA:BB:CC:00:00:03=[^,]+,02:00:00:00:00:01=-48,\r\n";

    /** A file the previous run left: the upload at start sends what is in the folder. */
    private static final String OLD = "20250101120000_wififinger.csv";
    /**
     * The exact text the zip entry must hold, showing that the upload sends the file unchanged.
     */
    private static final String OLD_LINE = "'2025-01-01 12:00:00,AA:BB:CC:00:00:01=-60,\r\n";

    @Test
    public void scanLineIsRecordedAndLastRunsFileUploaded() throws Exception {
        StandIns s = StandIns.sample();
        // The folder under the shared Documents directory that the test watches. mkdirs creates it
        // so the old file can be written before the service starts.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "TEST/wififinger");
        dir.mkdirs();
        Files.writeString(new File(dir, OLD).toPath(), OLD_LINE);
        Context app = RuntimeEnvironment.getApplication();
        // Two results, one named shop-wifi and one named lmt_0001; only the latter's BSSID is
        // expected in the line.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("shop-wifi", "02:00:00:00:00:09", "", -40, 2412),
                ShadowScanResult.newInstance("lmt_0001", "02:00:00:00:00:01", "", -48, 2437)));
        ServiceController<?> service = Fixture.startService();
        try {
            assertTrue(await(15000, () -> !LmtApplication.allHost.isEmpty()));
            assertTrue(await(10000, () -> !WifiScanReceiver.wifiFingerList.isEmpty()));
            // The line itself is the assertion message, so a mismatch prints it.
            assertTrue(WifiScanReceiver.wifiFingerList.get(0), WifiScanReceiver.wifiFingerList.get(0).matches(LINE));

            File up = new File(s.api.uploads(), "uploadWifiFingerFile");
            // Two entries are expected in the upload folder: the zip, and a file named after it
            // with .fields appended.
            assertTrue(await(30000, () -> up.list() != null && up.list().length == 2));
            File zip = up.listFiles((d, n) -> n.endsWith(".zip"))[0];
            String fields = Files.readString(new File(up, zip.getName() + ".fields").toPath());
            // Each field is matched as name=value followed by a newline, so a longer value that
            // only shares a prefix does not pass.
            for (String f : new String[]{"devType=2", "phoneId=PHONE0001", "phoneName=Demo phone", "storeId=STORE01", "storeName=Demo store"}) {
                assertTrue(fields, fields.contains(f + "\n"));
            }
            // Only the first entry is read. Its name must end with the old file's name, and its
            // content must equal OLD_LINE decoded as UTF-8.
            try (ZipFile z = new ZipFile(zip)) {
                ZipEntry e = z.entries().nextElement();
                assertTrue(e.getName(), e.getName().endsWith(OLD));
                assertEquals(OLD_LINE, new String(z.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
            }

            // Up to 45 s, covering the 30 s after the upload. The folder must end up with exactly
            // one file that is not the old one and is not empty: the old file is gone and a new
            // CSV has been written.
            assertTrue(await(45000, () -> dir.list().length == 1 && !dir.list()[0].equals(OLD) && new File(dir, dir.list()[0]).length() > 0));
            File csv = dir.listFiles()[0];
            // Fourteen digits, then _wififinger.csv, the same naming the old file uses.
            assertTrue(csv.getName().matches("\\d{14}_wififinger\\.csv"));
            // The whole file must be one or more lines of the LINE form, with nothing between or
            // after them.
            assertTrue(Files.readString(csv.toPath()).matches("(" + LINE + ")+"));
        } finally {
            service.destroy();
            s.stop();
        }
    }
}
