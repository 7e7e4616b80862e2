/*
 * Serves the chat API over the JDK HTTP server: sending a message, confirming a pending action,
 * rating a reply, and creating, listing, fetching, renaming, deleting and truncating sessions.
 * Each handler checks the request in a fixed order: method, signed-in user from
 * PulseHttpServer.currentUser(), then the ADMIN or MEMBER role. It then parses the JSON body with
 * the shared mapper and hands the work to the conversation engine. Successful engine calls are
 * written to the audit store before the JSON reply is sent. An IllegalArgumentException from the
 * engine becomes a 404 wherever the handler catches it, and other caught failures are logged,
 * audited as failed and answered with 500.
 */
package com.cydato.pulse.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.chat.PulseConversationEngine;
import com.cydato.pulse.persistence.stores.AuditStore;
import com.cydato.pulse.security.JwtClaims;
import com.cydato.pulse.security.PulseUser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP endpoints for PULSE conversational chat.
 */
public class ChatHandler {

    private static final Logger log = LoggerFactory.getLogger(ChatHandler.class);

    /**
     * Shared by every handler; unknown JSON properties are ignored, so clients may send extra
     * fields without causing a 400.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final PulseConversationEngine conversationEngine;
    private final AuditStore auditLog;

    /**
     * Both collaborators are required; a null argument fails at construction with a
     * NullPointerException naming the parameter.
     */
    public ChatHandler(PulseConversationEngine conversationEngine, AuditStore auditLog) {
        this.conversationEngine = Objects.requireNonNull(conversationEngine, "conversationEngine");
        this.auditLog = Objects.requireNonNull(auditLog, "auditLog");
    }

    /**
     * The last route keeps its trailing slash because handleSessionById strips exactly
     * "/api/pulse/chat/sessions/" from the path, so the two strings must stay identical.
     */
    public void registerRoutes(PulseHttpServer server) {
        server.addRoute("/api/pulse/chat", this::handleChat);
        server.addRoute("/api/pulse/chat/confirm", this::handleChatConfirm);
        server.addRoute("/api/pulse/chat/feedback", this::handleChatFeedback);
        server.addRoute("/api/pulse/chat/sessions", this::handleSessions);
        server.addRoute("/api/pulse/chat/sessions/", this::handleSessionById);
    }

    // ── Response feedback ─────────────────────────────────────────────────────

    /** POST /api/pulse/chat/feedback — record a 👍/👎 rating on a message. */
    @SuppressWarnings("unchecked")
    private void handleChatFeedback(HttpExchange exchange) throws IOException {
        // The method is checked before authentication, so a non-POST request gets 405 even without
        // a signed-in user.
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }

        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        // Either role is enough; this denial answers 403 without writing an audit entry.
        if (!user.roles().contains(PulseUser.PulseRole.ADMIN)
                && !user.roles().contains(PulseUser.PulseRole.MEMBER)) {
            PulseHttpServer.sendJsonResponse(exchange, 403, Map.of("error", "Admin or Member role required"));
            return;
        }

        String body = PulseHttpServer.readRequestBody(exchange);
        Map<String, Object> request;
        try {
            // The body must be a JSON object; an array, plain text or any other parse error ends
            // in a 400 before the engine is called.
            request = MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Malformed feedback payload."));
            return;
        }

        String messageId = (String) request.get("messageId");
        if (messageId == null || messageId.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "messageId is required"));
            return;
        }
        // Rating has three accepted states: missing or JSON null gives null, and exactly "up" or
        // "down" is kept. Any other value, such as "UP" (the comparison is case-sensitive) or a
        // number, is rejected with 400.
        Object ratingObj = request.get("rating");
        String rating;
        if (ratingObj == null) { rating = null; }
        else if (ratingObj instanceof String s && ("up".equals(s) || "down".equals(s))) {
            rating = s;
        } else {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "rating must be 'up', 'down', or null"));
            return;
        }
        // The comment is optional; a non-string value is silently treated as absent rather than
        // rejected.
        String comment = request.get("comment") instanceof String c ? c : null;

        try {
            conversationEngine.recordFeedback(user.userId(), messageId, rating, comment);
            auditLog.record(user.userId(), "CHAT_FEEDBACK", "message:" + messageId, true);
            // Map.of does not accept null values, so a null rating is echoed back as an empty
            // string.
            PulseHttpServer.sendJsonResponse(exchange, 200,
                    Map.of("messageId", messageId, "rating", rating == null ? "" : rating));
        } catch (IllegalArgumentException e) {
            // The engine signals an unknown message with IllegalArgumentException, and its message
            // text is returned to the client as the 404 error.
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", e.getMessage()));
        } catch (Exception e) {
            // The exception is the final SLF4J argument, so it is logged with its stack trace
            // after the two placeholders are filled.
            log.error("Chat feedback failed for user {} message {}", user.userId(), messageId, e);
            auditLog.record(user.userId(), "CHAT_FEEDBACK_FAILED", "message:" + messageId, false);
            PulseHttpServer.sendJsonResponse(exchange, 500, Map.of("error", "Could not save feedback. Please try again."));
        }
    }

    // ── Action confirmation (write actions) ──────────────────────────────────

    /**
     * POST /api/pulse/chat/confirm
     * Body: {@code {"actionId": "...", "confirmed": true}}
     */
    @SuppressWarnings("unchecked")
    private void handleChatConfirm(HttpExchange exchange) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }

        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        // Unlike the feedback endpoint, a role denial here is audited with success false before
        // the 403 is sent.
        if (!user.roles().contains(PulseUser.PulseRole.ADMIN)
                && !user.roles().contains(PulseUser.PulseRole.MEMBER)) {
            auditLog.record(user.userId(), "CHAT_CONFIRM_DENIED", "/api/pulse/chat/confirm", false);
            PulseHttpServer.sendJsonResponse(exchange, 403, Map.of("error", "Admin or Member role required"));
            return;
        }

        String body = PulseHttpServer.readRequestBody(exchange);
        Map<String, Object> request;
        try {
            request = MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Malformed confirmation payload."));
            return;
        }

        // Both camelCase and snake_case keys are read: "actionId" takes precedence and "action_id"
        // is the fallback used when it is absent.
        String actionId = (String) request.getOrDefault("actionId", request.get("action_id"));
        Object confirmedRaw = request.get("confirmed");
        if (actionId == null || actionId.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "actionId is required"));
            return;
        }
        // "confirmed" must be a JSON boolean; a string such as "true" or a number like 1 fails
        // this check and gets 400.
        if (!(confirmedRaw instanceof Boolean)) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "confirmed (true/false) is required"));
            return;
        }
        boolean confirmed = (Boolean) confirmedRaw;

        try {
            Map<String, Object> response = conversationEngine.confirmAction(user.userId(), actionId, confirmed);
            // A missing status becomes "" and therefore falls through to the default 200 below.
            String status = String.valueOf(response.getOrDefault("status", ""));

            // The event name follows the user's decision, while the success flag reflects the
            // outcome. For example, confirmed=true with status "expired" records
            // CHAT_ACTION_APPROVED with success false and replies 410.
            auditLog.record(user.userId(),
                    confirmed ? "CHAT_ACTION_APPROVED" : "CHAT_ACTION_DENIED",
                    "action:" + actionId,
                    !("expired".equals(status) || "failed".equals(status)));

            // Only "expired" and "failed" change the HTTP code; every other status, including an
            // empty one, is sent as 200 with the engine's full response.
            int code = switch (status) {
                case "expired" -> 410; // Gone
                case "failed" -> 500;
                default -> 200;
            };
            PulseHttpServer.sendJsonResponse(exchange, code, response);
        } catch (Exception e) {
            log.error("Chat confirm failed for user {} action {}", user.userId(), actionId, e);
            auditLog.record(user.userId(), "CHAT_CONFIRM_FAILED", "action:" + actionId, false);
            PulseHttpServer.sendJsonResponse(exchange, 500,
                    Map.of("error", "Could not apply the confirmation. Please try again.",
                            "errorCode", "CHAT_CONFIRM_FAILED"));
        }
    }

    // ── POST /api/pulse/chat ───────────────────────────────────────────────────

    @SuppressWarnings("unchecked")
    private void handleChat(HttpExchange exchange) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }

        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }

        if (!user.roles().contains(PulseUser.PulseRole.ADMIN)
                && !user.roles().contains(PulseUser.PulseRole.MEMBER)) {
            // Denials on this endpoint are audited with the route path as the target.
            auditLog.record(user.userId(), "CHAT_DENIED", "/api/pulse/chat", false);
            PulseHttpServer.sendJsonResponse(exchange, 403, Map.of("error", "Admin or Member role required"));
            return;
        }

        String body = PulseHttpServer.readRequestBody(exchange);
        Map<String, Object> request;
        try {
            request = MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "Your message could not be processed. Please try again."));
            return;
        }

        String message = (String) request.get("message");
        if (message == null || message.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Message is required"));
            return;
        }

        // sessionId and agentId are optional and passed to the engine as null when absent.
        String sessionId = (String) request.get("sessionId");
        String agentId = (String) request.get("agentId");
        // Any JSON array is accepted and cast unchecked; its elements are not inspected here and
        // go to the engine as they are.
        List<Map<String, Object>> attachments = request.get("attachments") instanceof List
                ? (List<Map<String, Object>>) request.get("attachments")
                : null;

        // Resolve the response locale: an explicit body field wins; otherwise
        // derive it from the browser's Accept-Language header.
        String locale = request.get("locale") instanceof String
                ? ((String) request.get("locale")).trim() : null;
        // A body locale that is blank after trimming, for example "  ", counts as missing, so the
        // Accept-Language header is used instead.
        if (locale == null || locale.isEmpty()) {
            locale = parseAcceptLanguageHeader(exchange.getRequestHeaders().getFirst("Accept-Language"));
        }

        try {
            Map<String, Object> response = conversationEngine.chat(
                    user.userId(), sessionId, message, agentId, attachments, locale);
            // The audit target takes the session id from the engine's response rather than the
            // request, so a message sent without a sessionId is still recorded against the session
            // the engine reports.
            auditLog.record(user.userId(), "CHAT_MESSAGE",
                    "session:" + response.get("sessionId"), true);
            PulseHttpServer.sendJsonResponse(exchange, 200, response);
        } catch (IllegalArgumentException e) {
            // Unlike the other handlers, this 404 uses a fixed message and does not expose the
            // exception text.
            PulseHttpServer.sendJsonResponse(exchange, 404,
                    Map.of("error", "The requested resource was not found. Please check your input."));
        } catch (Exception e) {
            log.error("Chat failed for user {}", user.userId(), e);
            // The failure audit uses the route path as its target, since a session id may not
            // exist at this point.
            auditLog.record(user.userId(), "CHAT_FAILED", "/api/pulse/chat", false);
            PulseHttpServer.sendJsonResponse(exchange, 500,
                    Map.of("error", "Sorry, I couldn't process your message right now. Please try again.",
                            "errorCode", "CHAT_PROCESSING_FAILED"));
        }
    }

    // ── GET /api/pulse/chat/sessions ──────────────────────────────────────────

    /**
     * POST /api/pulse/chat/sessions — create a new chat session without a first message.
     * GET  /api/pulse/chat/sessions — list all persisted sessions for the current user.
     */
    private void handleSessions(HttpExchange exchange) throws IOException {
        // POST creates a session and GET lists them; any other method gets 405, and that check
        // runs before authentication.
        String method = exchange.getRequestMethod().toUpperCase();

        if ("POST".equals(method)) {
            JwtClaims user = PulseHttpServer.currentUser();
            if (user == null) {
                PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
                return;
            }
            if (!user.roles().contains(PulseUser.PulseRole.ADMIN)
                    && !user.roles().contains(PulseUser.PulseRole.MEMBER)) {
                PulseHttpServer.sendJsonResponse(exchange, 403, Map.of("error", "Admin or Member role required"));
                return;
            }
            try {
                // agentId is optional.
                String body = PulseHttpServer.readRequestBody(exchange);
                // An empty or missing body is allowed and yields an empty map, so agentId is
                // simply null.
                Map<String, Object> req = (body != null && !body.isBlank())
                        ? MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {})
                        : Map.of();
                String agentId = (String) req.get("agentId");

                // The title literal is repeated in the response below, so the two must be changed
                // together.
                String sessionId = conversationEngine.createSessionOnly(user.userId(), "New conversation", agentId);
                auditLog.record(user.userId(), "SESSION_CREATED", "session:" + sessionId, true);

                // A LinkedHashMap keeps the JSON keys in insertion order. "id" and "sessionId"
                // carry the same value, a null agentId is sent as "", and createdAt is taken from
                // this handler's clock at reply time.
                Map<String, Object> response = new LinkedHashMap<>();
                response.put("id", sessionId);
                response.put("sessionId", sessionId);
                response.put("agentId", agentId != null ? agentId : "");
                response.put("title", "New conversation");
                response.put("createdAt", Instant.now().toString());
                PulseHttpServer.sendJsonResponse(exchange, 201, response);
            } catch (Exception e) {
                // Every failure in this block lands here, including a malformed body, and returns
                // 500 with the exception message appended to the error text.
                log.error("Failed to create chat session", e);
                PulseHttpServer.sendJsonResponse(exchange, 500,
                        Map.of("error", "Failed to create session: " + e.getMessage()));
            }
            return;
        }

        if (!"GET".equals(method)) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }

        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        if (!user.roles().contains(PulseUser.PulseRole.ADMIN)
                && !user.roles().contains(PulseUser.PulseRole.MEMBER)) {
            PulseHttpServer.sendJsonResponse(exchange, 403, Map.of("error", "Admin or Member role required"));
            return;
        }

        // This call has no try block, so any exception from the engine propagates out of the
        // handler.
        List<Map<String, Object>> sessions = conversationEngine.getSessions(user.userId());
        auditLog.record(user.userId(), "CHAT_SESSIONS_LIST", "/api/pulse/chat/sessions", true);
        PulseHttpServer.sendJsonResponse(exchange, 200,
                Map.of("sessions", sessions, "count", sessions.size()));
    }

    // ── GET /api/pulse/chat/sessions/{sessionId} ──────────────────────────────

    /**
     * Session-scoped routes on {@code /api/pulse/chat/sessions/}:
     * <ul>
     *   <li>GET    {@code /{sessionId}} — fetch history</li>
     *   <li>PUT/PATCH {@code /{sessionId}} with {@code {"title":"…"}} — rename</li>
     *   <li>DELETE {@code /{sessionId}} — delete the session</li>
     *   <li>DELETE {@code /{sessionId}/messages/{messageId}} — drop that message
     *       and everything after it</li>
     * </ul>
     */
    private void handleSessionById(HttpExchange exchange) throws IOException {
        // Authentication and role run before any path parsing or method check, so an
        // unauthenticated caller gets 401 whatever the method or path.
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        if (!user.roles().contains(PulseUser.PulseRole.ADMIN)
                && !user.roles().contains(PulseUser.PulseRole.MEMBER)) {
            PulseHttpServer.sendJsonResponse(exchange, 403, Map.of("error", "Admin or Member role required"));
            return;
        }

        String path = exchange.getRequestURI().getPath();
        // Everything after the prefix is kept; for example ".../sessions/abc/messages/m1" gives
        // rest "abc/messages/m1".
        String rest = path.substring("/api/pulse/chat/sessions/".length());
        if (rest.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Session ID required"));
            return;
        }

        // /api/pulse/chat/sessions/{sessionId}/messages/{messageId} — truncate
        int msgIdx = rest.indexOf("/messages/");
        // With rest "abc/messages/m1", msgIdx is 3, so sid is "abc" and messageId is "m1".
        // "abc/messages/m1/x" is rejected because the message id contains a slash, and
        // "/messages/m1" is rejected because sid is empty.
        if (msgIdx >= 0) {
            String sid = rest.substring(0, msgIdx);
            String messageId = rest.substring(msgIdx + "/messages/".length());
            if (sid.isBlank() || messageId.isBlank() || messageId.contains("/")) {
                PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Session and message IDs are required"));
                return;
            }
            handleSessionMessage(exchange, user, sid, messageId);
            return;
        }

        // Without "/messages/", the whole remainder is the session id, and any other slashes in it
        // are passed to the engine unchanged.
        String sessionId = rest;
        String method = exchange.getRequestMethod().toUpperCase();

        switch (method) {
            case "GET" -> {
                try {
                    // Only IllegalArgumentException is mapped to 404 here; other engine failures
                    // propagate out of the handler.
                    List<Map<String, Object>> messages = conversationEngine.getHistory(user.userId(), sessionId);
                    auditLog.record(user.userId(), "CHAT_HISTORY", "session:" + sessionId, true);
                    PulseHttpServer.sendJsonResponse(exchange, 200,
                            Map.of("sessionId", sessionId, "messages", messages, "count", messages.size()));
                } catch (IllegalArgumentException e) {
                    PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", e.getMessage()));
                }
            }
            case "PUT", "PATCH" -> {
                String body = PulseHttpServer.readRequestBody(exchange);
                Map<String, Object> req;
                try {
                    // An empty body becomes an empty map, which then fails the title check with
                    // 400 rather than a parse error.
                    req = (body != null && !body.isBlank())
                            ? MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {})
                            : Map.of();
                } catch (Exception e) {
                    PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Malformed session update payload."));
                    return;
                }
                Object titleObj = req.get("title");
                // The title must be a non-blank JSON string. The engine returns its normalized
                // form, and that value, not the raw input, is echoed back.
                if (!(titleObj instanceof String title) || title.isBlank()) {
                    PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "title is required"));
                    return;
                }
                try {
                    String normalized = conversationEngine.renameSession(user.userId(), sessionId, title);
                    auditLog.record(user.userId(), "CHAT_SESSION_RENAMED", "session:" + sessionId, true);
                    PulseHttpServer.sendJsonResponse(exchange, 200,
                            Map.of("id", sessionId, "sessionId", sessionId, "title", normalized));
                } catch (IllegalArgumentException e) {
                    PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", e.getMessage()));
                } catch (Exception e) {
                    log.error("Session rename failed for user {} session {}", user.userId(), sessionId, e);
                    auditLog.record(user.userId(), "CHAT_SESSION_RENAME_FAILED", "session:" + sessionId, false);
                    PulseHttpServer.sendJsonResponse(exchange, 500,
                            Map.of("error", "Could not rename the session. Please try again."));
                }
            }
            case "DELETE" -> {
                try {
                    // Only IllegalArgumentException is caught; any other failure propagates out of
                    // the handler.
                    conversationEngine.deleteSession(user.userId(), sessionId);
                    auditLog.record(user.userId(), "CHAT_SESSION_DELETED", "session:" + sessionId, true);
                    PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("message", "Session deleted"));
                } catch (IllegalArgumentException e) {
                    PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", e.getMessage()));
                }
            }
            default -> PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
        }
    }

    /**
     * DELETE /api/pulse/chat/sessions/{sessionId}/messages/{messageId} —
     * removes the specified message and every message after it.
     */
    private void handleSessionMessage(HttpExchange exchange, JwtClaims user,
                                      String sessionId, String messageId) throws IOException {
        // Reached only from handleSessionById after authentication and the id checks, so only the
        // method remains to be verified.
        String method = exchange.getRequestMethod().toUpperCase();
        if (!"DELETE".equals(method)) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        try {
            // The engine returns how many messages were removed. That count is embedded in the
            // audit target, for example "session:abc from:m1 deleted:3", and returned in the
            // response.
            int deleted = conversationEngine.deleteMessagesFrom(user.userId(), sessionId, messageId);
            auditLog.record(user.userId(), "CHAT_MESSAGES_TRUNCATED",
                    "session:" + sessionId + " from:" + messageId + " deleted:" + deleted, true);
            PulseHttpServer.sendJsonResponse(exchange, 200,
                    Map.of("sessionId", sessionId, "messageId", messageId, "deleted", deleted));
        } catch (IllegalArgumentException e) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", e.getMessage()));
        } catch (Exception e) {
            log.error("Truncate failed for user {} session {} from message {}",
                    user.userId(), sessionId, messageId, e);
            auditLog.record(user.userId(), "CHAT_MESSAGES_TRUNCATE_FAILED",
                    "session:" + sessionId + " from:" + messageId, false);
            PulseHttpServer.sendJsonResponse(exchange, 500,
                    Map.of("error", "Could not truncate the conversation. Please try again."));
        }
    }

    /**
     * Extracts the primary language code from an HTTP {@code Accept-Language}
     * header (e.g. {@code "ar-SA,ar;q=0.9,en;q=0.8"} → {@code "ar"}). Picks the
     * highest-q range. Returns {@code null} when the header is absent or holds
     * no usable range.
     */
    static String parseAcceptLanguageHeader(String header) {
        // A null or blank header yields null, which is then passed to the engine as the locale.
        if (header == null || header.isBlank()) {
            return null;
        }
        String best = null;
        // Starting below zero lets any parsed weight, even q=0, beat the initial value. Because
        // the comparison below is strict, the first range wins a tie: "fr,de" gives "fr".
        double bestQ = -1.0;
        for (String part : header.split(",")) {
            String tag = part.trim();
            // Empty segments from stray commas and the bare wildcard carry no language and are
            // skipped.
            if (tag.isEmpty() || tag.equals("*")) {
                continue;
            }
            double q = 1.0;
            // Only parameters that begin with "q=" right after the first semicolon are read. In
            // "en;level=1;q=0.5" the parameters start with "level", so the weight stays 1.0.
            int semi = tag.indexOf(';');
            if (semi >= 0) {
                String params = tag.substring(semi + 1).trim();
                tag = tag.substring(0, semi).trim();
                if (params.startsWith("q=")) {
                    try {
                        q = Double.parseDouble(params.substring(2).trim());
                    } catch (NumberFormatException ignored) {
                        // a malformed q keeps the default weight
                    }
                }
            }
            // Checked again after removing parameters, so entries like "*;q=0.5" or ";q=0.3" are
            // skipped as well.
            if (tag.isEmpty() || tag.equals("*")) {
                continue;
            }
            if (q > bestQ) {
                bestQ = q;
                int dash = tag.indexOf('-');
                // The primary subtag before the first dash is kept and lowercased with
                // Locale.ROOT, so the result does not depend on the server's default locale.
                // "ar-SA,ar;q=0.9,en;q=0.8" gives "ar" from the first range at weight 1.0, and
                // "EN-us" gives "en". A tag starting with a dash is kept whole because dash must
                // be positive.
                best = (dash > 0 ? tag.substring(0, dash) : tag).toLowerCase(Locale.ROOT);
            }
        }
        // Null when every segment was empty or a wildcard.
        return best;
    }
}
