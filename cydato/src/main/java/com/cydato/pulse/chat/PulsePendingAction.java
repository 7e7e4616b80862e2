package com.cydato.pulse.chat;

import java.util.List;
import java.util.Map;

/**
 * A write/destructive tool call that has been identified by the chat agent but is
 * waiting for explicit user confirmation before execution.
 *
 * <p>Pending actions are kept in {@link PulsePendingActionStore} until the user
 * confirms them (the calls are executed) or they are dropped.</p>
 *
 * @param actionId            opaque id correlating the pending record to the UI card
 * @param sessionId           chat session that created this
 * @param userId              the user who initiated the action — prevents cross-user confirm
 * @param riskLevel           risk classification of the action
 * @param confirmationMessage human-readable description shown in the UI card
 * @param expiresAtMs         epoch-ms after which this pending action is invalid
 * @param calls               ordered list of tool calls to execute on confirm
 */
public record PulsePendingAction(
        String actionId,
        String sessionId,
        String userId,
        String riskLevel,
        String confirmationMessage,
        long expiresAtMs,
        List<ToolCall> calls
) {

    /** A single tool call inside a pending action. */
    public record ToolCall(String toolName, Map<String, Object> args) {}

    /** Returns {@code true} if this pending action has expired. */
    public boolean isExpired(long nowMs) {
        // The comparison is strict: at exactly expiresAtMs the action is still valid.
        return nowMs > expiresAtMs;
    }

    /** Returns the primary tool name (first call), or an empty string if there are no calls. */
    public String primaryToolName() {
        // calls must be non-null. Only an empty list yields the empty-string result.
        return calls.isEmpty() ? "" : calls.get(0).toolName();
    }
}
