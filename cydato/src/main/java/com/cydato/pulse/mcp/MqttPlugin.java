/*
 * Speaks MQTT 3.1.1 over a plain TCP socket and exposes it as four tools. initialize reads host,
 * port and optional credentials. connect then sends CONNECT, waits for a CONNACK with return code
 * zero, subscribes to every topic with the filter "#", and starts a virtual reader thread and a
 * keep-alive thread. The reader records each received PUBLISH in discoveredTopics and lastValues
 * and, when a LiteEventLog is set, republishes it as JSON; the tools read those collections or
 * send packets through writePacket. The connected flag is the shared switch: both threads loop
 * while it is true, and shutdown or a reader failure clears it.
 */
package com.cydato.pulse.mcp;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.broker.LiteEventLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MQTT plugin — lightweight MQTT v3.1.1 client for IoT devices.
 *
 * Connects to an MQTT broker and exposes tools to publish/subscribe to IoT topics.
 *
 * Uses raw TCP socket (virtual thread compatible) — no external MQTT library.
 *
 * Config: { "host": "192.168.1.50", "port": "1883", "username": "...", "password": "..." }
 */
public final class MqttPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(MqttPlugin.class);

    // MQTT control packet types
    private static final byte CONNECT     = 0x10;
    private static final byte CONNACK     = 0x20;
    private static final byte PUBLISH     = 0x30;
    private static final byte PUBREC      = 0x50;
    private static final byte PUBREL      = 0x62;
    private static final byte SUBSCRIBE   = (byte) 0x82;
    private static final byte SUBACK      = (byte) 0x90;
    private static final byte PINGREQ     = (byte) 0xC0;
    private static final byte PINGRESP    = (byte) 0xD0;
    private static final byte DISCONNECT  = (byte) 0xE0;

    /**
     * Connection settings, filled by initialize before connect runs and read afterwards by the
     * status tool and log lines.
     */
    private String host;
    private int port;
    private String username;
    private String password;
    private String clientId;

    /**
     * Replaced on each connect and read by the reader, keep-alive and tool threads, hence
     * volatile; the output stream also serves as the write lock.
     */
    private volatile Socket socket;
    private volatile OutputStream out;
    private volatile InputStream in;
    /**
     * Set only after an accepted CONNACK; the tools check it before sending, and the background
     * loops stop once it turns false.
     */
    private final AtomicBoolean connected = new AtomicBoolean(false);
    /**
     * Every topic seen in an incoming PUBLISH; with the "#" subscription made at connect, this
     * fills with whatever the broker forwards.
     */
    private final Set<String> discoveredTopics = ConcurrentHashMap.newKeySet();
    /**
     * Latest payload per topic as UTF-8 text; a newer message on the same topic overwrites the
     * older one.
     */
    private final Map<String, String> lastValues = new ConcurrentHashMap<>();
    /**
     * Optional bus target for incoming messages; null means messages are only kept in the local
     * maps.
     */
    private volatile LiteEventLog broker;
    private volatile Thread readerThread;
    private volatile Thread keepAliveThread;
    private long messagesPublished;
    /**
     * Source for QoS 1 and 2 packet ids, mapped into 1..65535 by mqttPublish.
     */
    private final AtomicInteger nextPacketId = new AtomicInteger();
    /**
     * Incremented only by the reader thread and read by the status tool.
     */
    private long messagesReceived;

    public MqttPlugin() {}
    public MqttPlugin(LiteEventLog broker) { this.broker = broker; }
    public void setBroker(LiteEventLog broker) { this.broker = broker; }

    @Override public String pluginId() { return "mqtt"; }
    @Override public String displayName() { return "MQTT (IoT)"; }
    @Override public String description() {
        return "Connect to IoT devices via MQTT broker (lights, thermostat, sensors, etc.)";
    }
    @Override public boolean isConnected() { return connected.get(); }

    @Override
    public List<ConfigField> getConfigFields() {
        return List.of(
                ConfigField.text("host", "Broker Host", "192.168.1.50"),
                ConfigField.number("port", "Broker Port", "1883"),
                ConfigField.text("username", "Username (optional)", ""),
                ConfigField.password("password", "Password")
        );
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        // A non-numeric port makes parseInt throw, so initialize fails before any socket is
        // opened.
        this.host = config.getOrDefault("host", "localhost");
        this.port = Integer.parseInt(config.getOrDefault("port", "1883"));
        this.username = config.get("username");
        this.password = config.get("password");
        // Eight hex characters of a random UUID give each plugin instance a fresh id, e.g.
        // "pulse-" followed by eight characters.
        this.clientId = "pulse-" + UUID.randomUUID().toString().substring(0, 8);
        connect();
    }

    @Override
    public List<McpTool> getTools() {
        return List.of(
                new PublishTool(),
                new SubscribeTool(),
                new DevicesTool(),
                new StatusTool()
        );
    }

    @Override
    public void shutdown() {
        try {
            // Only the caller that flips connected from true to false sends DISCONNECT; every
            // call closes the socket and interrupts the threads.
            if (connected.compareAndSet(true, false)) {
                try {
                    if (out != null) {
                        out.write(new byte[]{DISCONNECT, 0x00});
                        out.flush();
                    }
                } catch (Exception e) {
                    log.debug("MQTT disconnect error: {}", e.getMessage());
                }
                log.info("MQTT disconnected from {}:{}", host, port);
            }
            if (readerThread != null) readerThread.interrupt();
            if (keepAliveThread != null) keepAliveThread.interrupt();
            if (socket != null) socket.close();
        } catch (Exception e) {
            log.debug("MQTT disconnect error: {}", e.getMessage());
        }
    }

    // ═══ MQTT protocol ═══

    private void connect() throws Exception {
        // The Socket constructor connects at once, so an unreachable broker throws here and the
        // exception leaves initialize.
        socket = new Socket(host, port);
        out = socket.getOutputStream();
        in = socket.getInputStream();

        // Build CONNECT packet
        var payload = ByteBuffer.allocate(256
                + (username != null ? username.getBytes(StandardCharsets.UTF_8).length : 0)
                + (password != null ? password.getBytes(StandardCharsets.UTF_8).length : 0));
        // Protocol name
        writeString(payload, "MQTT");
        payload.put((byte) 0x04); // protocol level (3.1.1)
        // Flags
        byte flags = 0x02; // clean session
        // With both credentials set, flags become 0x02 | 0x80 | 0x40 = 0xC2; the payload then
        // carries username before password, in the same order as these bits.
        if (username != null && !username.isEmpty()) flags |= (byte) 0x80;
        if (password != null && !password.isEmpty()) flags |= (byte) 0x40;
        payload.put(flags);
        // The broker expects traffic within 60 seconds; the keep-alive thread pings every 30
        // seconds to stay inside that window.
        payload.putShort((short) 60); // keep alive
        // Client ID
        writeString(payload, clientId);
        // Username + password
        if (username != null && !username.isEmpty()) writeString(payload, username);
        if (password != null && !password.isEmpty()) writeString(payload, password);

        // flip limits the copy to the bytes actually written, not the whole buffer.
        payload.flip();
        // Copying remaining() bytes after flip yields exactly the written CONNECT body, not the
        // 256-byte slack.
        byte[] payloadBytes = new byte[payload.remaining()];
        payload.get(payloadBytes);

        writePacket(CONNECT, payloadBytes);

        // Read CONNACK
        int packetType = in.read();
        // The whole CONNACK body is read even if it is longer than expected, so the stream stays
        // aligned for the reader thread.
        int remaining = readRemainingLength();
        byte[] connack = in.readNBytes(remaining);

        // Byte 1 of the CONNACK body is the return code; anything but zero, a short body or
        // another packet type counts as refused.
        if (packetType == CONNACK && connack.length >= 2 && connack[1] == 0x00) {
            connected.set(true);
            log.info("MQTT connected to {}:{} as {}", host, port, clientId);

            // Subscribe to all topics for discovery
            mqttSubscribe("#");

            // Start reader + keepalive
            readerThread = Thread.ofVirtual().name("mqtt-reader").start(this::readLoop);
            // Pings are written directly under the same lock as writePacket, so a PINGREQ never
            // interleaves with a PUBLISH from another thread.
            keepAliveThread = Thread.ofVirtual().name("mqtt-keepalive").start(() -> {
                while (connected.get()) {
                    try {
                        Thread.sleep(30_000);
                        if (connected.get()) {
                            synchronized (out) {
                                out.write(new byte[]{PINGREQ, 0x00});
                                out.flush();
                            }
                        }
                    } catch (InterruptedException e) {
                        // shutdown interrupts this thread; leaving on interrupt stops pinging
                        // without waiting for the 30-second sleep to end.
                        break;
                    } catch (Exception e) {
                        log.debug("MQTT ping error: {}", e.getMessage());
                    }
                }
            });
        } else {
            // A refused connection closes the socket and throws, so connected stays false and no
            // threads are started; the code is -1 when the body is shorter than two bytes.
            socket.close();
            throw new IOException("MQTT CONNACK failed: rc=" + (connack.length >= 2 ? connack[1] : -1));
        }
    }

    /**
     * Runs on the reader thread and is the only consumer of the input stream after connect. Each
     * pass reads one packet header, its variable-length size and the full body, then acts on
     * PUBLISH and PUBREC. Other packet types, such as SUBACK or PINGRESP, are read and dropped.
     */
    private void readLoop() {
        try {
            while (connected.get()) {
                int packetType = in.read();
                // -1 means the broker closed the stream; the loop marks the plugin disconnected
                // and exits.
                if (packetType < 0) {
                    connected.set(false);
                    break;
                }
                // readNBytes blocks until the whole body has arrived, so a packet split across TCP
                // segments is still handled as one unit.
                int remaining = readRemainingLength();
                byte[] data = in.readNBytes(remaining);

                // Only the upper four bits name the packet type; the lower four carry the DUP, QoS
                // and RETAIN flags of a PUBLISH.
                if ((packetType & 0xF0) == (PUBLISH & 0xF0)) {
                    // Parse PUBLISH
                    var buf = ByteBuffer.wrap(data);
                    int topicLen = buf.getShort() & 0xFFFF;
                    byte[] topicBytes = new byte[topicLen];
                    buf.get(topicBytes);
                    String topic = new String(topicBytes, StandardCharsets.UTF_8);
                    // QoS sits in bits 1 and 2 of the header: for 0x32, (0x32 >> 1) & 3 = 1.
                    int qos = (packetType >> 1) & 0x03;
                    // QoS 1 and 2 messages carry a 2-byte packet id between topic and payload; it
                    // is skipped so the payload starts at the right byte.
                    if (qos > 0 && buf.remaining() >= 2) buf.getShort(); // packet id
                    byte[] payload = new byte[buf.remaining()];
                    buf.get(payload);
                    String value = new String(payload, StandardCharsets.UTF_8);

                    discoveredTopics.add(topic);
                    lastValues.put(topic, value);
                    messagesReceived++;

                    // Bridge to Pulse bus
                    if (broker != null) {
                        try {
                            // Slashes become dots in the bus topic: "home/salon/light" is
                            // published as "pulse.mqtt.home.salon.light". Failures here are
                            // swallowed so one bad bridge write does not stop the reader.
                            broker.publish("pulse.mqtt." + topic.replace('/', '.'),
                                    new ObjectMapper()
                                            .writeValueAsBytes(Map.of("topic", topic, "value", value, "timestamp", System.currentTimeMillis())));
                        } catch (Exception ignored) {}
                    }
                } else if ((packetType & 0xF0) == PUBREC && data.length >= 2) {
                    // A QoS 2 publish is delivered only once PUBREL hands its packet id back.
                    writePacket(PUBREL, new byte[]{data[0], data[1]});
                }
            }
        } catch (Exception e) {
            // When shutdown closes the socket it has already cleared connected, so the resulting
            // read exception ends the loop without a warning.
            if (connected.get()) {
                log.warn("MQTT reader error: {}", e.getMessage());
                connected.set(false);
            }
        }
    }

    /**
     * Encodes a PUBLISH body as topic, optional packet id, then raw payload. The QoS is encoded
     * into the header byte sent by writePacket.
     */
    void mqttPublish(String topic, String payload, int qos) throws IOException {
        byte[] topicBytes = topic.getBytes(StandardCharsets.UTF_8);
        byte[] payloadBytes = payload.getBytes(StandardCharsets.UTF_8);
        // QoS is checked before any bytes are written, so a bad value throws without sending a
        // partial packet.
        if (qos < 0 || qos > 2) throw new IllegalArgumentException("Invalid qos: " + qos);
        // Sized for a 2-byte length prefix, the topic, a 2-byte packet id and the payload; flip
        // below trims any unused capacity.
        var buf = ByteBuffer.allocate(2 + topicBytes.length + payloadBytes.length + 2);
        writeString(buf, topic);
        // floorMod keeps ids in 1..65535 even after the counter wraps negative: counter 0 gives 1,
        // 65534 gives 65535, and 65535 gives 1 again.
        if (qos > 0) buf.putShort((short) (Math.floorMod(nextPacketId.getAndIncrement(), 65535) + 1));
        buf.put(payloadBytes);
        buf.flip();
        byte[] data = new byte[buf.remaining()];
        buf.get(data);
        // QoS goes into header bits 1 and 2: qos 1 gives 0x30 | 0x02 = 0x32.
        writePacket((byte) (PUBLISH | (qos << 1)), data);
        // The lock keeps the counter exact when tool calls publish from several threads at once.
        synchronized (this) {
            messagesPublished++;
        }
    }

    /**
     * Sends one topic filter at QoS 0 with packet id 1. The buffer holds 2 bytes of packet id, a
     * 2-byte length prefix, the filter and one QoS byte; for "#" that is 6 bytes.
     */
    private void mqttSubscribe(String topicFilter) throws IOException {
        var buf = ByteBuffer.allocate(4 + topicFilter.getBytes(StandardCharsets.UTF_8).length + 1);
        buf.putShort((short) 1); // packet id
        writeString(buf, topicFilter);
        buf.put((byte) 0); // QoS 0
        buf.flip();
        byte[] data = new byte[buf.remaining()];
        buf.get(data);
        writePacket(SUBSCRIBE, data);
    }

    /**
     * Writes header byte, encoded length and body under the output-stream lock, so packets from
     * the reader, keep-alive and tool threads never interleave.
     */
    private void writePacket(byte packetType, byte[] payload) throws IOException {
        synchronized (out) {
            out.write(packetType);
            writeRemainingLength(out, payload.length);
            out.write(payload);
            out.flush();
        }
    }

    /**
     * Writes the MQTT string form: a 2-byte big-endian length (ByteBuffer's default order)
     * followed by the UTF-8 bytes, e.g. "MQTT" becomes 00 04 4D 51 54 54.
     */
    private static void writeString(ByteBuffer buf, String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        buf.putShort((short) bytes.length);
        buf.put(bytes);
    }

    /**
     * Variable-length encoding, seven bits per byte, low bits first, with the high bit set while
     * more bytes follow. For 321: 321 & 0x7F = 65, 321 >> 7 = 2, so the bytes are 0xC1 then 0x02.
     */
    private static void writeRemainingLength(OutputStream out, int length) throws IOException {
        do {
            int b = length & 0x7F;
            length >>= 7;
            if (length > 0) b |= 0x80;
            out.write(b);
        } while (length > 0);
    }

    /**
     * Reverses writeRemainingLength: bytes 0xC1, 0x02 give 65 * 1 + 2 * 128 = 321. A stream that
     * ends mid-length throws instead of returning a partial value.
     */
    private int readRemainingLength() throws IOException {
        int value = 0;
        int multiplier = 1;
        int b;
        do {
            b = in.read();
            if (b < 0) throw new IOException("Unexpected end of stream");
            value += (b & 0x7F) * multiplier;
            multiplier *= 128;
        } while ((b & 0x80) != 0);
        return value;
    }

    // ═══ MCP Tools ═══

    class PublishTool implements McpTool {
        @Override public String name() { return "mqtt.publish"; }
        @Override public String description() { return "Publish a message to an MQTT topic (control IoT devices)"; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("topic", "string", "MQTT topic (e.g. home/salon/light)", true),
                    new ParameterDef("payload", "string", "Message payload (e.g. ON, OFF, {\"temp\":19})", true),
                    new ParameterDef("qos", "integer", "Quality of Service (0, 1, 2). Default: 0", false)
            );
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            // Checked first so a disconnected plugin answers with a message instead of writing to
            // a closed stream.
            if (!connected.get()) return ToolResult.fail("MQTT not connected");
            try {
                String topic = (String) params.get("topic");
                String payload = (String) params.get("payload");
                // Number accepts Integer, Long or Double from parsed JSON; a value outside 0..2
                // makes mqttPublish throw, which becomes a failed result below.
                int qos = params.containsKey("qos") ? ((Number) params.get("qos")).intValue() : 0;
                mqttPublish(topic, payload, qos);
                return ToolResult.ok("Published to " + topic + ": " + payload);
            } catch (Exception e) {
                return ToolResult.fail("Publish failed: " + e.getMessage());
            }
        }
    }

    class SubscribeTool implements McpTool {
        @Override public String name() { return "mqtt.subscribe"; }
        @Override public String description() { return "Subscribe to an MQTT topic (receive IoT sensor events)"; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("topic", "string", "MQTT topic filter (e.g. home/sensors/# for all sensors)", true)
            );
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            if (!connected.get()) return ToolResult.fail("MQTT not connected");
            try {
                String topic = (String) params.get("topic");
                // Uses the same QoS 0 path as the discovery subscription; matching messages show
                // up in the devices tool through the reader.
                mqttSubscribe(topic);
                return ToolResult.ok("Subscribed to " + topic);
            } catch (Exception e) {
                return ToolResult.fail("Subscribe failed: " + e.getMessage());
            }
        }
    }

    class DevicesTool implements McpTool {
        @Override public String name() { return "mqtt.devices"; }
        @Override public String description() { return "List all discovered IoT devices and their last known values"; }
        @Override public List<ParameterDef> parameters() { return List.of(); }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            // Answers from the reader's collections only, so it works even while disconnected and
            // shows values left from earlier.
            if (discoveredTopics.isEmpty()) {
                return ToolResult.ok("No devices discovered yet. Subscribe to topics first.");
            }
            var sb = new StringBuilder();
            sb.append("Discovered ").append(discoveredTopics.size()).append(" topics:\n");
            // Copying into a TreeSet sorts topics alphabetically for stable output; "?" covers a
            // topic seen before its value is stored.
            for (var topic : new TreeSet<>(discoveredTopics)) {
                String value = lastValues.getOrDefault(topic, "?");
                sb.append("  ").append(topic).append(" = ").append(value).append("\n");
            }
            return ToolResult.ok(sb.toString());
        }
    }

    class StatusTool implements McpTool {
        @Override public String name() { return "mqtt.status"; }
        @Override public String description() { return "MQTT connection status and statistics"; }
        @Override public List<ParameterDef> parameters() { return List.of(); }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            // Counters are read without locking, so the numbers are a snapshot that may lag
            // concurrent traffic.
            return ToolResult.ok(String.format(
                    "MQTT Status:\n  Connected: %s\n  Broker: %s:%d\n  Client: %s\n  Topics discovered: %d\n  Messages published: %d\n  Messages received: %d",
                    connected.get(), host, port, clientId, discoveredTopics.size(), messagesPublished, messagesReceived));
        }
    }
}
