package com.cydato.agent.stream.state;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/** Header form of a vector clock: {@code node=counter} pairs joined by commas, sorted by node. */
public final class VectorClockCodec {

    private VectorClockCodec() {}

    public static String encode(Map<String, Long> vc) {
        StringBuilder sb = new StringBuilder();
        new TreeMap<>(vc).forEach((node, counter) -> {
            if (sb.length() > 0) sb.append(',');
            sb.append(node).append('=').append(counter);
        });
        return sb.toString();
    }

    /** Parses a header; null, blank or malformed input gives an empty clock. */
    public static Map<String, Long> decode(String header) {
        Map<String, Long> vc = new LinkedHashMap<>();
        if (header == null || header.isBlank()) return vc;
        try {
            for (String pair : header.split(",")) {
                int eq = pair.lastIndexOf('=');
                vc.put(pair.substring(0, eq).trim(), Long.parseLong(pair.substring(eq + 1).trim()));
            }
        } catch (RuntimeException e) {
            return new LinkedHashMap<>();
        }
        return vc;
    }
}
