/*
 * Fetches the latest events on one topic with a single GET and prints them, either as a header
 * followed by "[key] value" lines or as bare values. An HTTP error exits 1 for 401 and 3
 * otherwise. An absent, non-list or empty event list prints a notice and exits 0.
 */
package com.cydato.pulse.cli.commands;

import com.fasterxml.jackson.core.type.TypeReference;
import com.cydato.pulse.cli.CliClient;
import com.cydato.pulse.cli.CliConsole;
import com.cydato.pulse.cli.CliCredentials;
import com.cydato.pulse.cli.CliHttpException;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

/**
 * {@code pulse events tail} — read recent events off a topic
 * ({@code GET /api/pulse/events/{topic}?limit=N}).
 */
@Command(name = "tail", description = "Read recent events off a topic (GET /api/pulse/events/<topic>).")
public final class EventsTailCommand implements Callable<Integer> {

    @Option(names = "--topic", required = true, description = "Topic to read from.") String topic;

    @Option(names = "--limit", defaultValue = "20", description = "Max events to show (newest last).") int limit;

    @Option(names = "--values-only", description = "Print only each event's value (one per line).") boolean valuesOnly;

    @Option(names = "--server", description = "Override the server URL from the active profile.") String server;

    @Override
    public Integer call() {
        CliClient client = CliClient.fromCredentials(CliCredentials.load(), server);
        // The topic is form-encoded, so "a/b" becomes "a%2Fb" and a space becomes "+". A limit
        // below 1, such as 0 or -5, is sent as 1.
        String path = "/api/pulse/events/" + URLEncoder.encode(topic, StandardCharsets.UTF_8) + "?limit=" + Math.max(1, limit);
        Map<String, Object> resp;
        try {
            resp = client.get(path, new TypeReference<Map<String, Object>>() {});
        } catch (CliHttpException e) {
            CliConsole.errln("Could not read topic '" + topic + "': " + e.getMessage());
            return e.status() == 401 ? 1 : 3;
        }
        Object evs = resp.get("events");
        if (!(evs instanceof List<?> events) || events.isEmpty()) {
            CliConsole.println("(no events on '" + topic + "' yet)");
            return 0;
        }
        // The count includes any entries that are not JSON objects, which the loop below skips
        // without printing.
        if (!valuesOnly) CliConsole.println(topic + " — " + events.size() + " event(s):");
        for (Object o : events) {
            if (!(o instanceof Map<?, ?> e)) continue;
            // A missing or null value prints as "null", and a null key drops the bracket prefix.
            String value = String.valueOf(e.get("value"));
            if (valuesOnly) {
                CliConsole.println(value);
            } else {
                Object key = e.get("key");
                CliConsole.println("  " + (key != null ? "[" + key + "] " : "") + value);
            }
        }
        return 0;
    }
}
