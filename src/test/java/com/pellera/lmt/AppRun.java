/*
 * Drives a full app run inside Robolectric by acting for the parts of Android that the runner does
 * not act on by itself. Started intents are drained and turned into activity and service
 * controllers, and the main looper is advanced in step with the wall clock. run sets up StandIns,
 * then loops every 100 ms: it idles the looper, starts what was asked for, watches the host link
 * and prints screens. The helpers below only read the views and windows that this loop created.
 */
package com.pellera.lmt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.pellera.lmt.stubs.HostDevice;
import com.pellera.lmt.stubs.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Runs the app (README "Run the app"), not a test: `mvn -B -Pstart test`. Robolectric creates
 * LmtApplication from the manifest; this class plays the host's part and no more: it starts the
 * stand-ins, creates the activities and services the app itself starts (from Robolectric's record
 * of started intents), runs the main looper for lmt.seconds, prints the main screen and the
 * overlays every few seconds and writes PNGs of them under target/run/ at the end.
 *
 * <p>Settings (system properties): lmt.data (stubs/data), lmt.phone (PHONE0001), lmt.rssi (near,
 * or far: the host moves away FAR_AT_S seconds in, but not before the phone has been linked to it
 * for LINKED_S seconds), lmt.seconds (60), lmt.log (true: the app's log to the console).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi") // a phone-sized screen: 720 x 1560 px
public class AppRun {
    /**
     * Real milliseconds between printed snapshots of the screen and the overlays.
     */
    private static final long PRINT_EVERY_MS = 5_000;
    /** far: the host moves away this many seconds into the run, once linked for LINKED_S seconds. */
    private static final long FAR_AT_S = 15;
    /**
     * Minimum real seconds the host must stay linked before a far run moves it away.
     */
    private static final long LINKED_S = 5;

    /**
     * Start of the run in wall-clock ms. The end time, the print schedule, the far timing and
     * every say stamp are measured from it.
     */
    private final long t0 = System.currentTimeMillis();
    /**
     * Kept in creation order, destroyed ones included, so mainScreen searches from the end.
     */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * One controller per service class, as Android keeps one instance per service; services are
     * never stopped here.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Counter for the start ids passed to onStartCommand; the first start gets 1.
     */
    private int startId;

    @Test
    public void run() throws Exception {
        File data = new File(System.getProperty("lmt.data", "stubs/data"));
        String phoneId = System.getProperty("lmt.phone", StandIns.PHONE_ID);
        boolean far = "far".equalsIgnoreCase(System.getProperty("lmt.rssi", "near"));
        // A non-numeric lmt.seconds throws before anything starts. lmt.log counts as true only for
        // the text true, in any case.
        long seconds = Long.parseLong(System.getProperty("lmt.seconds", "60"));
        if (Boolean.getBoolean("lmt.log")) {
            ShadowLog.stream = System.out;
        }
        // the keep-alive's timers run from LmtApplication.onCreate: the stand-ins come up first
        StandIns s = StandIns.start(data, phoneId, HostDevice.SAMPLE_MAC, HostDevice.NEAR);
        say("stand-ins up: API " + s.api.apiUrl() + ", broker " + s.broker.url() + ", host "
                + HostDevice.SAMPLE_MAC + " near; phone " + phoneId + ", data " + data
                + ", rssi " + (far ? "far at " + FAR_AT_S + " s (once linked " + LINKED_S + " s)" : "near")
                + ", " + seconds + " s");
        List<String> pngs = new ArrayList<>();
        try {
            // end and nextPrint are fixed from t0, so the time StandIns took to start counts
            // against the run length.
            long end = t0 + seconds * 1000;
            long nextPrint = t0 + PRINT_EVERY_MS;
            boolean moved = false;
            // 0 means not linked yet. Once set it is never cleared, even if the link later drops.
            long linkedAt = 0;
            long last = System.currentTimeMillis();
            while (System.currentTimeMillis() < end) {
                // the main looper's clock keeps pace with real time, so delayed messages come due
                long now = System.currentTimeMillis();
                // A pass that took 130 ms advances the looper clock by 130 ms, running every
                // message that falls due within that span.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
                last = now;
                // Runs after the looper, so activities and services requested during this slice
                // are created before the checks below.
                startRequested();
                // Re-read because idling and starting components can take noticeable time.
                now = System.currentTimeMillis();
                if (linkedAt == 0 && s.host.isConnected()) {
                    linkedAt = now;
                    say("host linked: the phone's GATT connection is up");
                }
                // Example: if linked at 12 s, the host moves at 17 s; if linked at 3 s, it moves
                // at 15 s. It moves at most once.
                if (far && !moved && now - t0 >= FAR_AT_S * 1000 && linkedAt != 0 && now - linkedAt >= LINKED_S * 1000) {
                    s.host.setRssi(HostDevice.FAR);
                    moved = true;
                    say("phone carried away from the host: RSSI " + HostDevice.NEAR + " -> " + HostDevice.FAR
                            + " dBm at 5 dB/s");
                }
                if (now >= nextPrint) {
                    printScreens();
                    nextPrint = now + PRINT_EVERY_MS;
                }
                // Sleeping 100 ms gives roughly ten passes per second without spinning the CPU.
                Thread.sleep(100);
            }
            // A final idle runs whatever is due at the last clock value before the closing
            // snapshot.
            shadowOf(Looper.getMainLooper()).idle();
            printScreens();
            pngs = writePngs(new File("target/run"));
        } finally {
            // summary runs even when the run throws, with an empty PNG list if the PNGs were never
            // written, and StandIns are stopped last.
            summary(s, pngs);
            s.stop();
        }
    }

    /** Creates the activities and services the app asked for since the last look, as Android would. */
    private void startRequested() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Drains both queues on each pass, activities before services, so an activity started from
        // a service's onCreate waits for the next pass.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            startActivity(app, intent);
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            startService(app, intent);
        }
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Application app, Intent intent) {
        ActivityInfo info;
        try {
            // Only explicit intents for activities declared in the manifest are started; implicit
            // intents and unknown components are logged and dropped.
            info = intent.getComponent() == null ? null
                    : app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            info = null;
        }
        if (info == null) {
            say("startActivity " + intent + ": not in the manifest, not started");
            return;
        }
        Class<? extends Activity> type = (Class<? extends Activity>) load(info.name);
        // Every launch mode other than standard is handled alike: any live instance of the class,
        // on top or not, receives onNewIntent instead of a new instance being created.
        if (info.launchMode != ActivityInfo.LAUNCH_MULTIPLE) {
            for (ActivityController<? extends Activity> c : activities) {
                if (c.get().getClass() == type && !c.get().isDestroyed()) {
                    say("startActivity " + type.getSimpleName() + ": already running, onNewIntent");
                    c.newIntent(intent);
                    return;
                }
            }
        }
        say("startActivity " + type.getSimpleName() + ": create, start, resume");
        // setup takes the new activity through create, start, post-create, resume and visible.
        activities.add(Robolectric.buildActivity(type, intent).setup());
    }

    @SuppressWarnings("unchecked")
    private void startService(Application app, Intent intent) {
        // An implicit service intent has no class to build, so it is logged and dropped.
        if (intent.getComponent() == null) {
            say("startService " + intent + ": no component, not started");
            return;
        }
        Class<? extends Service> type = (Class<? extends Service>) load(intent.getComponent().getClassName());
        ServiceController<? extends Service> running = services.get(type);
        if (running == null) {
            say("startService " + type.getSimpleName() + ": create, onStartCommand");
            // A new service is created and started once with flags 0. Later starts of the same
            // class reuse the controller and deliver the new intent, each with the next startId.
            services.put(type, Robolectric.buildService(type, intent).create().startCommand(0, ++startId));
        } else {
            say("startService " + type.getSimpleName() + ": already running, onStartCommand");
            running.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /**
     * A class that is named but cannot be loaded aborts the run with an IllegalStateException
     * carrying the name.
     */
    private static Class<?> load(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(name, e);
        }
    }

    /** The activity on top: the last one created that is not destroyed. */
    private Activity mainScreen() {
        // Returns null before any activity exists, or once all of them are destroyed.
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity a = activities.get(i).get();
            if (!a.isDestroyed()) {
                return a;
            }
        }
        return null;
    }

    /** The main screen's TextViews, then each overlay window's visibility and TextViews. */
    private void printScreens() {
        Activity main = mainScreen();
        if (main == null) {
            say("screen: no activity yet");
        } else {
            say("screen " + main.getClass().getSimpleName() + ": "
                    + String.join(" | ", texts(main.getWindow().getDecorView())));
        }
        List<View> overlays = overlays();
        // Prints none only when no overlay window exists at all; hidden overlays are still listed,
        // marked gone.
        if (overlays.isEmpty()) {
            say("overlays: none");
        }
        for (View v : overlays) {
            say("overlay " + name(v) + " " + (v.getVisibility() == View.VISIBLE ? "VISIBLE" : "gone") + ": "
                    + String.join(" | ", texts(v)));
        }
    }

    /** The windows added through WindowManager other than the activities' own. */
    private List<View> overlays() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        List<View> list = new ArrayList<>();
        for (View root : ((ShadowWindowManagerImpl) shadowOf(wm)).getViews()) {
            boolean own = false;
            for (ActivityController<? extends Activity> c : activities) {
                // A root counts as the activity's own if it is any activity's decor view.
                // peekDecorView avoids creating a decor for an activity that has none.
                own |= c.get().getWindow() != null && c.get().getWindow().peekDecorView() == root;
            }
            if (!own) {
                list.add(root);
            }
        }
        return list;
    }

    /** The overlay's layout, known by a view id in it. */
    private static String name(View root) {
        // The checks run in this order and the first id found names the overlay; a layout holding
        // none of them falls back to its root's class name.
        if (root.findViewById(R.id.tv_eary_warning_content) != null) {
            return "warn";
        }
        if (root.findViewById(R.id.tv_call_police_content) != null) {
            return "alert";
        }
        if (root.findViewById(R.id.tv_black_tips) != null) {
            return "black";
        }
        return root.getClass().getSimpleName();
    }

    /** Texts of the TextViews under root (root's own visibility aside) that are not hidden. */
    private static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out, true);
        return out;
    }

    private static void collect(View v, List<String> out, boolean isRoot) {
        // A hidden view drops its whole subtree, but the root is read even when hidden, so gone
        // overlays still show their texts.
        if (!isRoot && v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) {
                // Line breaks and the spaces around them become one space, so a two-line label
                // stays on one printed line; empty texts are skipped.
                out.add(t.toString().replaceAll("\\s*\\n\\s*", " "));
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out, false);
            }
        }
    }

    private List<String> writePngs(File dir) throws IOException {
        dir.mkdirs();
        // Old PNGs are deleted first, so an overlay that was visible in an earlier run but is not
        // now leaves no file behind.
        for (File old : dir.listFiles((d, n) -> n.endsWith(".png"))) {
            old.delete();
        }
        List<String> paths = new ArrayList<>();
        Activity main = mainScreen();
        if (main != null) {
            // The main screen is drawn at full display height.
            paths.add(png(main.getWindow().getDecorView(), new File(dir, "main.png"), ViewGroup.LayoutParams.MATCH_PARENT));
        }
        for (View v : overlays()) {
            if (v.getVisibility() == View.VISIBLE) {
                ViewGroup.LayoutParams lp = v.getLayoutParams();
                // Overlays use their window height: a fixed pixel height is exact, MATCH_PARENT
                // fills the display, and WRAP_CONTENT may grow up to the display height. Hidden
                // overlays get no file.
                paths.add(png(v, new File(dir, "overlay-" + name(v) + ".png"),
                        lp == null ? ViewGroup.LayoutParams.MATCH_PARENT : lp.height));
            }
        }
        return paths;
    }

    /** Measures and lays out the view at the display's width, draws it and writes a PNG. */
    private static String png(View v, File file, int height) throws IOException {
        DisplayMetrics dm = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        int w = dm.widthPixels;
        // With the configured screen the width is 720 px exactly; the height spec follows the rule
        // chosen in writePngs.
        int hSpec = height > 0 ? View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
                : height == ViewGroup.LayoutParams.MATCH_PARENT
                ? View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.AT_MOST);
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), hSpec);
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        // The bitmap is at least 1 px each way, because a zero-sized bitmap cannot be created.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, v.getMeasuredWidth()), Math.max(1, v.getMeasuredHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // White is painted under the view so that transparent areas are not left transparent in
        // the file.
        canvas.drawColor(Color.WHITE);
        v.draw(canvas);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    private void summary(StandIns s, List<String> pngs) {
        Map<String, Integer> topics = new TreeMap<>();
        for (Map.Entry<String, byte[]> m : s.broker.published) {
            // The TreeMap sorts the counts by topic name.
            topics.merge(m.getKey(), 1, Integer::sum);
        }
        Map<String, Integer> frames = new TreeMap<>();
        for (byte[] f : s.host.frames) {
            // Frames are counted by their first two bytes in hex, for instance AA04 for a call
            // frame from MainActivity.callHost; frames under two bytes count as short.
            String cmd = f.length > 1 ? String.format("%02X%02X", f[0] & 0xff, f[1] & 0xff) : "short";
            frames.merge(cmd, 1, Integer::sum);
        }
        // A missing store prints as null.
        say("summary: host " + LmtApplication.phone.getHostId() + ", store "
                + (LmtApplication.store == null ? null : LmtApplication.store.getStoreId())
                + "; broker " + topics + "; host frames " + frames + "; png " + pngs);
    }

    private void say(String line) {
        // Example: 12,345 ms after t0 prints as [AppRun  12.3s].
        System.out.printf("[AppRun %5.1fs] %s%n", (System.currentTimeMillis() - t0) / 1000.0, line);
    }
}
