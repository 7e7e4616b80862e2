package com.cydato.agent.lifecycle;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An action an agent decided to take, e.g. {@code emit_event} to a target topic or
 * {@code set_state}.
 */
public record AgentAction(String type, String target, Map<String, Object> parameters, String reason) {

    /** An {@code emit_event} action whose parameters carry the event type and its data. */
    public static AgentAction emitEvent(String target, String eventType, Map<String, Object> data, String reason) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("event_type", eventType);
        params.put("data", data);
        return new AgentAction("emit_event", target, params, reason);
    }

    /** Like {@link #emitEvent}, with the fields of a JSON payload promoted to the top level of the parameters. */
    public static AgentAction emitEventWithPromotedFields(String target, String eventType, Map<String, Object> data,
                                                          Map<String, Object> promotedFields, String reason) {
        AgentAction action = emitEvent(target, eventType, data, reason);
        if (promotedFields != null) {
            promotedFields.forEach(action.parameters()::putIfAbsent);
        }
        return action;
    }
}
