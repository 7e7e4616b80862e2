package com.cydato.pulse.pvcs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Locale;

/**
 * A rule checked against a decision's JSON output. {@code condition} uses the
 * same small comparison DSL as the policy guardian ({@code amount > 10000},
 * {@code currency == "EUR"}); {@code topic} is a topic name or {@code "*"};
 * {@code action} is what a match means ({@code reject}/{@code escalate} or
 * {@code warn}).
 */
public record OutputRule(String id, String name, String topic, String condition,
                         String action, String message) {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** True for a wildcard (or absent) rule topic, or an exact match. */
    public boolean matchesTopic(String candidate) {
        return topic == null || "*".equals(topic) || topic.equals(candidate);
    }

    /** True when the output is a JSON object on which the condition holds. */
    public boolean evaluate(byte[] output) {
        if (output == null || output.length == 0) return false;
        JsonNode root;
        try {
            root = MAPPER.readTree(output);
        } catch (Exception e) {
            return false;
        }
        return SystemPvscBootstrap.evaluateCondition(condition, root);
    }

    /** True when a match should fail the decision rather than only warn. */
    public boolean isEscalation() {
        if (action == null) return false;
        String a = action.trim().toLowerCase(Locale.ROOT);
        return a.equals("reject") || a.equals("escalate") || a.equals("block");
    }
}
