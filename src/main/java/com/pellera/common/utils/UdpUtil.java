/*
 * Owns the app's single UDP endpoint. init binds a fresh socket and starts a receive thread for
 * it; closeSocket stops it. Each received datagram updates lastPeer, which UdpLogPrinter reads,
 * and is posted on the default EventBus. sendMessage queues work that reads the current socket
 * when it runs. A send queued before init, or after close, is only logged as skipped.
 */
package com.pellera.common.utils;

import com.pellera.common.utils.eventbus.EventBusMsg;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One UDP socket bound to a local port. A daemon thread posts every received datagram as
 * EventBusMsg("UDP_DATA", packet), each in its own packet and buffer, and remembers its sender as
 * the last peer. Sends go out from the same socket on a single background thread.
 */
public class UdpUtil {
    private static final String TAG = "UdpUtil";
    /**
     * A datagram longer than this is truncated to 1024 bytes by DatagramSocket.receive;
     * packet.getLength() tells how much was kept.
     */
    private static final int BUFFER_SIZE = 1024;
    private static volatile UdpUtil instance;

    private final ExecutorService sendExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "UdpUtil-send");
        t.setDaemon(true);
        return t;
    });
    /**
     * Volatile because the receive thread, the send thread and callers of init and close all read
     * it.
     */
    private volatile DatagramSocket socket;
    private volatile InetAddress lastPeer;

    private UdpUtil() {
    }

    public static UdpUtil getInstance() {
        if (instance == null) {
            synchronized (UdpUtil.class) {
                if (instance == null) {
                    instance = new UdpUtil();
                }
            }
        }
        return instance;
    }

    /** Binds to the port (closing any socket opened before) and starts receiving. */
    public synchronized void init(int port) {
        // Closing first ends the previous receive thread and frees the port before the new bind.
        closeSocket();
        final DatagramSocket s;
        try {
            // Created unbound because setReuseAddress only takes effect when set before bind.
            s = new DatagramSocket(null);
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress(port));
        } catch (IOException e) {
            MyLog.e(TAG, "init port " + port + " failed", e);
            return;
        }
        socket = s;
        // Each thread is handed its own socket, so after a re-init the old thread still checks the
        // old, closed socket and exits.
        Thread receiver = new Thread(() -> receive(s), "UdpUtil-receive");
        receiver.setDaemon(true);
        receiver.start();
        MyLog.d(TAG, "init: listening on " + port);
    }

    private void receive(DatagramSocket s) {
        while (!s.isClosed()) {
            // A new buffer per datagram, since subscribers get the packet object itself and may
            // read it after the next receive.
            byte[] buffer = new byte[BUFFER_SIZE];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                s.receive(packet);
            } catch (IOException e) {
                // A close from closeSocket or init also lands here; that expected exit is not
                // logged as an error.
                if (!s.isClosed()) {
                    MyLog.e(TAG, "receive failed", e);
                }
                return;
            }
            // Updated before the post, so a subscriber that answers the sender, or a log line
            // written meanwhile, already sees this peer.
            lastPeer = packet.getAddress();
            EventBus.getDefault().post(new EventBusMsg("UDP_DATA", packet));
        }
    }

    /** Sends one datagram in the background. A null or empty ip is ignored. */
    public void sendMessage(byte[] bytes, String ip, int port) {
        if (ip == null || ip.isEmpty()) {
            return;
        }
        sendExecutor.execute(() -> {
            // Read when the task runs, not when it was queued, so a send queued before a re-init
            // goes out on the new socket.
            DatagramSocket s = socket;
            if (s == null) {
                MyLog.w(TAG, "sendMessage to " + ip + ": socket not open");
                return;
            }
            try {
                // Name resolution happens here on the send thread, so a hostname in ip never
                // blocks the caller.
                s.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName(ip), port));
            } catch (Exception e) {
                MyLog.e(TAG, "sendMessage to " + ip + ":" + port + " failed: " + e);
            }
        });
    }

    /** Closes the socket, which ends its receive thread. */
    public synchronized void closeSocket() {
        if (socket != null) {
            // Closing makes the blocked receive call throw, which ends the receive thread.
            socket.close();
            socket = null;
        }
    }

    /** The sender of the last received datagram, or null while none has arrived. */
    public InetAddress getLastPeer() {
        return lastPeer;
    }
}
