/*
 * Collects static helpers that tests share: starting LmtService as the system would, polling
 * conditions while running the main looper, finding overlay windows, sending UDP frames to the
 * phone, and holding back System.exit calls made from the app's utilities. EXIT_ASKED is one
 * static flag shared by every test in the JVM, and the security manager, once installed, stays for
 * the rest of the run.
 */
package com.pellera.lmt;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.pellera.common.Common;
import com.pellera.lmt.sevice.LmtService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/** Helpers for tests that run the service: start it as Android does, and wait on its results. */
public final class Fixture {
    private Fixture() {
    }

    /** Creates and starts LmtService, as the system does for startForegroundService. */
    public static ServiceController<LmtService> startService() {
        // Uses flags 0 and startId 1, the values for a first start.
        return Robolectric.buildService(LmtService.class).create().startCommand(0, 1);
    }

    /**
     * True once the service has registered all its receivers: initReceiver registers them 500 ms
     * apart on a pool thread, the Wi-Fi scan receiver last, and onDestroy unregisters all of them.
     */
    public static boolean receiversRegistered() {
        return hasReceiver(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
    }

    /** True when a receiver for this action is registered with the application. */
    public static boolean hasReceiver(String action) {
        // Matches any registered receiver whose filter lists the action, whatever else that filter
        // lists.
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(r -> r.intentFilter.hasAction(action));
    }

    /** Runs the main looper until the condition holds; false when the time is up first. */
    public static boolean await(long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Idles first so that work already posted runs before the condition is read; the
            // condition is checked at least once, even with a timeout of 0.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            // Example: with a 300 ms timeout the condition is read about five times, 100 ms apart,
            // plus the time each idle takes.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(100);
        }
    }

    /** Runs the main looper for a while. */
    public static void idleFor(long ms) {
        // The condition never holds, so this always runs the full time plus up to one 100 ms
        // sleep, and its false result is dropped.
        await(ms, () -> false);
    }

    /** The overlay window holding the view with this id, when it is visible; else null. */
    public static View overlay(int id) {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (View root : ((ShadowWindowManagerImpl) shadowOf(wm)).getViews()) {
            // Hidden windows are passed over, so a later visible window holding the id is returned
            // instead.
            if (root.findViewById(id) != null && root.getVisibility() == View.VISIBLE) {
                return root;
            }
        }
        return null;
    }

    /** Sends a datagram to the phone's UDP port 8888, as a host does. */
    public static void sendUdp(byte[] frame) throws Exception {
        // Sends from a fresh socket on a system-chosen port and closes it at once, so nothing sent
        // back to that port is read.
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(frame, frame.length, InetAddress.getByName("127.0.0.1"), Common.PHONE_HOST_UDP_SERVER_PORT));
        }
    }

    /** A frame AA|AB cmd id(20) 0D, as hosts and the server send them. */
    public static byte[] frame(int first, int cmd, String id) {
        // Unfilled bytes stay zero: frame(0xAA, 0x04, PHONE0001) fills 9 ID bytes and leaves 11
        // zeros. IDs over 20 bytes in the default charset are cut, and only the low 8 bits of
        // first and cmd are kept.
        byte[] f = new byte[23];
        f[0] = (byte) first;
        f[1] = (byte) cmd;
        byte[] idBytes = id.getBytes();
        System.arraycopy(idBytes, 0, f, 2, Math.min(20, idBytes.length));
        f[22] = Common.TAIL;
        return f;
    }

    /**
     * Set once an exit is held back and never cleared here, so it stays true for later tests in
     * the same JVM.
     */
    private static final AtomicBoolean EXIT_ASKED = new AtomicBoolean();

    /**
     * Holds back System.exit from the app's code (MyUtil.rebootApp) so the test JVM lives on, and
     * records that it was asked; exits from elsewhere (Surefire's own) pass.
     */
    @SuppressWarnings("removal")
    public static AtomicBoolean exitAsked() {
        // Installs the manager only once; later calls just return the flag.
        if (!(System.getSecurityManager() instanceof NoAppExit)) {
            System.setSecurityManager(new NoAppExit());
        }
        return EXIT_ASKED;
    }

    @SuppressWarnings("removal")
    private static final class NoAppExit extends SecurityManager {
        /**
         * Both permission checks allow everything, so only exits are filtered.
         */
        @Override
        public void checkPermission(java.security.Permission perm) {
        }

        @Override
        public void checkPermission(java.security.Permission perm, Object context) {
        }

        @Override
        public void checkExit(int status) {
            // An exit is held only when a frame from a class in the app's utils package, the
            // prefix checked below, is on the calling thread's stack. Otherwise the method returns
            // and the exit goes ahead.
            for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
                if (e.getClassName().startsWith("com.pellera.lmt.utils.")) {
                    EXIT_ASKED.set(true);
                    // the asking thread stops here, as it would with the process; a thrown
                    // SecurityException would reach Bugly's crash handler, which exits itself
                    while (true) {
                        LockSupport.park();
                    }
                }
            }
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of throwing; while the flag is set, each later
            // sleep returns at once.
            Thread.currentThread().interrupt();
        }
    }
}
