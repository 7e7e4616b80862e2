package com.cydato.pulse.learning;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One suggestion that {@link SuggestionEngine} derives from an agent's patterns and knowledge:
 * what kind it is, what to do (actionType with its actionData), how strongly it is backed (score)
 * and why (reasoning).
 */
public record Suggestion(String id, String agentId, String type, String title, String description,
                         String actionType, Map<String, Object> actionData, double score,
                         String reasoning, String createdAt) {

    /** Every component, in declaration order, with nulls kept. */
    public Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("agentId", agentId);
        m.put("type", type);
        m.put("title", title);
        m.put("description", description);
        m.put("actionType", actionType);
        m.put("actionData", actionData);
        m.put("score", score);
        m.put("reasoning", reasoning);
        m.put("createdAt", createdAt);
        return m;
    }
}
