/*
 * Publishes records to the server's event endpoint, either one record built from --topic, --key
 * and --value or --file, or a batch read line by line from a JSONL envelope. call() checks the
 * single-record options and returns 2 for usage or read problems. publishEnvelope() parses each
 * line and skips bad ones. Both paths post through publishOne(), which reports success or failure
 * per record, and exit 1 means at least one record or line failed.
 */
package com.cydato.pulse.cli.commands;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.cli.CliClient;
import com.cydato.pulse.cli.CliConsole;
import com.cydato.pulse.cli.CliCredentials;
import com.cydato.pulse.cli.CliHttpException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

/**
 * {@code pulse events publish} — publish a record onto a topic
 * ({@code POST /api/pulse/events}).
 *
 * <p>The record <em>value</em> is sent as a string; a non-string value in an envelope
 * is serialized to JSON first.
 *
 * <p>A batch of events is published via {@code --envelope <file.jsonl>} (one
 * {@code {topic,key,value}} object per line), in order.
 */
@Command(name = "publish", description = "Publish an event onto a topic (POST /api/pulse/events) — feeds multi-topic agents.")
public final class EventsPublishCommand implements Callable<Integer> {

    /**
     * A single shared mapper both parses envelope lines and serializes non-string values.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Option(names = "--topic", description = "Target topic (required unless --envelope).") String topic;
    @Option(names = "--key", description = "Event key (optional; used for partitioning / joins).") String key;
    @Option(names = "--value", description = "Event value — a JSON string or plain text.") String value;
    @Option(names = {"--file", "-f"}, description = "Read the event value from this file ('-' for stdin).") String file;
    @Option(names = "--envelope", description = "Batch: a JSONL file of {topic,key,value} objects, one per line.") String envelope;
    @Option(names = "--server", description = "Override the server URL from the active profile.") String server;

    @Override
    public Integer call() {
        CliClient client = CliClient.fromCredentials(CliCredentials.load(), server);
        // --envelope takes precedence: when it is set, --topic, --key, --value and --file are
        // ignored.
        if (envelope != null && !envelope.isBlank()) {
            return publishEnvelope(client);
        }
        if (topic == null || topic.isBlank()) {
            CliConsole.errln("--topic is required (or use --envelope < file> for a batch).");
            return 2;
        }
        String val = value;
        // --value wins over --file, and the file is read only when no --value was given. An empty
        // string is accepted as a value; only null is rejected.
        if (val == null && file != null) {
            try { val = readFile(file); } catch (IOException e) {
                CliConsole.errln("Could not read --file " + file + ": " + e.getMessage());
                return 2;
            }
        }
        if (val == null) {
            CliConsole.errln("Provide the event body with --value <json|text> or --file <path>.");
            return 2;
        }
        return publishOne(client, topic, key, val) ? 0 : 1;
    }

    private int publishEnvelope(CliClient client) {
        List<String> lines;
        try {
            // Stdin bytes are decoded with the platform default charset and split on LF or CRLF,
            // while a file goes through Files.readAllLines, which decodes UTF-8.
            lines = "-".equals(envelope)
                    ? List.of(new String(System.in.readAllBytes()).split("\r?\n"))
                    : Files.readAllLines(Path.of(envelope));
        } catch (IOException e) {
            CliConsole.errln("Could not read --envelope " + envelope + ": " + e.getMessage());
            return 2;
        }
        int ok = 0, n = 0;
        for (String line : lines) {
            if (line == null || line.isBlank()) continue;
            n++;
            Map<String, Object> env;
            try { env = MAPPER.readValue(line, new TypeReference<Map<String, Object>>() {}); }
            catch (Exception e) { CliConsole.errln("  ✗ line " + n + ": not a JSON object — " + e.getMessage()); continue; }
            Object t = env.get("topic"); Object v = env.get("value");
            if (!(t instanceof String ts) || ts.isBlank() || v == null) {
                CliConsole.errln("  ✗ line " + n + ": each envelope needs a \"topic\" and a \"value\".");
                continue;
            }
            // A non-string value is re-encoded as JSON text, so {"a":1} is sent as the string
            // {"a":1}. A non-string key such as 7 becomes "7".
            String vs = (v instanceof String s) ? s : toJson(v);
            if (publishOne(client, ts, env.get("key") == null ? null : String.valueOf(env.get("key")), vs)) ok++;
        }
        CliConsole.println("Published " + ok + "/" + n + " event(s).");
        // An empty or all-blank envelope prints "Published 0/0 event(s)." and exits 0.
        return ok == n ? 0 : 1;
    }

    private boolean publishOne(CliClient client, String topic, String key, String value) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("topic", topic);
        // A null key is left out of the request body rather than sent as null.
        if (key != null) body.put("key", key);
        body.put("value", value);
        try {
            client.post("/api/pulse/events", body, new TypeReference<Map<String, Object>>() {});
            CliConsole.println("✓ " + topic + (key != null ? " [" + key + "]" : ""));
            return true;
        } catch (CliHttpException e) {
            CliConsole.errln("✗ " + topic + " — " + e.getMessage());
            return false;
        }
    }

    private static String readFile(String file) throws IOException {
        return "-".equals(file) ? new String(System.in.readAllBytes()) : Files.readString(Path.of(file));
    }

    private static String toJson(Object o) {
        // Falls back to String.valueOf when serialization throws.
        try { return MAPPER.writeValueAsString(o); } catch (Exception e) { return String.valueOf(o); }
    }
}
