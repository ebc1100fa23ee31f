/*
 * Mirrors every log line to the device that last talked to the app over UDP. println runs on
 * whatever thread logged. It only reads the peer from UdpUtil and hands the formatted line to its
 * own single thread, which owns the socket and does the send. A peer seen when the line was logged
 * is used, even if a newer one arrives before the send.
 */
package com.pellera.common.utils;

import com.elvishew.xlog.LogLevel;
import com.elvishew.xlog.printer.Printer;
import com.pellera.common.Common;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * XLog printer that sends each line "<level>/<tag>: <msg>" as one UTF-8 datagram to port
 * Common.LOG_UDP_PORT of the peer that last sent a UDP datagram to UdpUtil. Nothing is sent while
 * no peer is known. It uses its own socket and thread and swallows every error, and it never logs,
 * because anything it logged would come back to it.
 */
public class UdpLogPrinter implements Printer {

    /**
     * A daemon thread, so pending log sends never keep the process alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "UdpLogPrinter");
        t.setDaemon(true);
        return t;
    });
    /**
     * Created lazily and touched only by the executor's one thread, so it needs no lock or
     * volatile.
     */
    private DatagramSocket socket;

    @Override
    public void println(int logLevel, String tag, String msg) {
        try {
            InetAddress peer = UdpUtil.getInstance().getLastPeer();
            if (peer == null) {
                return;
            }
            String line = LogLevel.getShortLevelName(logLevel) + "/" + tag + ": " + msg;
            // The datagram is sent off the logging thread, so a slow network never delays the
            // caller of MyLog.
            executor.execute(() -> send(peer, line));
        } catch (Exception ignored) {
        }
    }

    private void send(InetAddress peer, String line) {
        try {
            if (socket == null) {
                socket = new DatagramSocket();
            }
            byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
            // Sent from a separate ephemeral socket, so it does not use UdpUtil's bound port or
            // its send queue.
            socket.send(new DatagramPacket(bytes, bytes.length, peer, Common.LOG_UDP_PORT));
        } catch (Exception ignored) {
        }
    }
}
