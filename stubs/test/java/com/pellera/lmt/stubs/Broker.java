// The MQTT broker for runs and tests: a real Moquette 0.17 broker, in-process on 127.0.0.1 and a
// free port, in memory, telemetry off. It records every message a client publishes and can
// publish to the phone's topics as the maker's server would.
package com.pellera.lmt.stubs;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Broker {
    private final Server server = new Server();
    private final int port;
    /** The topics clients subscribed to. */
    public final List<String> subscriptions = new CopyOnWriteArrayList<>();
    /** topic → payload of each message published by a client, in arrival order. */
    public final List<Map.Entry<String, byte[]>> published = new CopyOnWriteArrayList<>();

    public Broker() throws IOException {
        this(freePort());
    }

    /** A broker on this port, e.g. to come back where a stopped one was. */
    public Broker(int port) throws IOException {
        this.port = port;
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", Integer.toString(port));
        p.setProperty("websocket_port", "disabled");
        p.setProperty("allow_anonymous", "true");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("telemetry_enabled", "false");
        p.setProperty("data_path", Files.createTempDirectory("moquette").toString());
        server.startServer(new MemoryConfig(p));
        server.addInterceptHandler(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "recorder";
            }

            @Override
            public void onPublish(InterceptPublishMessage msg) {
                published.add(new AbstractMap.SimpleEntry<>(msg.getTopicName(),
                        ByteBufUtil.getBytes(msg.getPayload())));
            }

            @Override
            public void onSubscribe(InterceptSubscribeMessage msg) {
                subscriptions.add(msg.getTopicFilter());
            }

            @Override
            public void onSessionLoopError(Throwable error) {
            }
        });
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    public int port() {
        return port;
    }

    public String url() {
        return "tcp://127.0.0.1:" + port;
    }

    /** Publishes as the server does (QoS 2), to the clients subscribed to the topic. */
    public void publish(String topic, byte[] payload) {
        server.internalPublish(MqttMessageBuilders.publish().topicName(topic).retained(false)
                .qos(MqttQoS.EXACTLY_ONCE).payload(Unpooled.copiedBuffer(payload)).build(), "server");
    }

    /** The payloads published on a topic so far. */
    public List<byte[]> on(String topic) {
        List<byte[]> list = new CopyOnWriteArrayList<>();
        for (Map.Entry<String, byte[]> e : published) {
            if (e.getKey().equals(topic)) {
                list.add(e.getValue());
            }
        }
        return list;
    }

    public void stop() {
        server.stopServer();
    }
}
