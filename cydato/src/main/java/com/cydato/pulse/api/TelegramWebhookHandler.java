package com.cydato.pulse.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.channel.TelegramBotRegistry;
import com.cydato.pulse.channel.TelegramChannel;
import com.cydato.pulse.mcp.HumanApprovalPlugin;
import com.cydato.pulse.persistence.stores.AuditStore;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP route that accepts Telegram webhook callbacks at
 * <code>/api/pulse/telegram-webhook/&lt;botShortId&gt;</code> and resolves
 * human approvals on inline-keyboard button taps.
 *
 * <p>Telegram delivers updates with <code>callback_query.data = "&lt;decision&gt;:&lt;approvalId&gt;"</code>
 * where decision is one of:
 * <ul>
 *   <li><b>approve</b> / <b>approved</b> / <b>yes</b> / <b>accept</b> → resolves the approval as approved</li>
 *   <li><b>reject</b> / <b>rejected</b> / <b>no</b> / <b>deny</b> → resolves the approval as rejected</li>
 * </ul>
 *
 * <p>Every resolved approval emits an {@code AuditStore.record(...)} event with
 * {@code action=TELEGRAM_APPROVAL_RESOLVED, target="approval:<id> decision:<status>", success=true},
 * then answers the callback query so the inline-button spinner clears
 * in the user's Telegram client. Malformed or ignored updates are
 * acknowledged with HTTP 200 and a log line.
 *
 * <h3>Wiring</h3>
 * <pre>
 *   TelegramWebhookHandler handler = new TelegramWebhookHandler(approvalPlugin, auditStore);
 *   handler.registerRoutes(httpServer);
 * </pre>
 */
public final class TelegramWebhookHandler {

    private static final Logger log = LoggerFactory.getLogger(TelegramWebhookHandler.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Answers Telegram's callback-query acknowledgement. */
    @FunctionalInterface
    public interface CallbackAnswerer {
        void answer(String callbackQueryId, String text) throws Exception;
    }

    private final HumanApprovalPlugin approvalPlugin;
    private final AuditStore auditLog;
    private final TelegramBotRegistry registry;

    /** Production constructor — uses {@link TelegramBotRegistry#getInstance()}. */
    public TelegramWebhookHandler(HumanApprovalPlugin approvalPlugin, AuditStore auditLog) {
        this(approvalPlugin, auditLog, TelegramBotRegistry.getInstance());
    }

    /** Constructor with an injectable registry instead of the global singleton. */
    TelegramWebhookHandler(HumanApprovalPlugin approvalPlugin,
                           AuditStore auditLog,
                           TelegramBotRegistry registry) {
        this.approvalPlugin = Objects.requireNonNull(approvalPlugin, "approvalPlugin");
        this.auditLog = Objects.requireNonNull(auditLog, "auditLog");
        this.registry = Objects.requireNonNull(registry, "registry");
    }

    private static final String PREFIX = "/api/pulse/telegram-webhook/";

    /**
     * Register {@link #PREFIX} on the given Pulse HTTP server.
     */
    public void registerRoutes(PulseHttpServer server) {
        Objects.requireNonNull(server, "server");
        server.addRoute(PREFIX, this::dispatch);
        log.info("Telegram webhook handler registered at {}{{botShortId}}", PREFIX);
    }

    void dispatch(HttpExchange exchange) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405,
                    Map.of("error", "Method not allowed", "allow", "POST"));
            return;
        }

        // Path remainder after prefix is the botShortId.
        String path = exchange.getRequestURI().getPath();
        if (!path.startsWith(PREFIX)) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Not found"));
            return;
        }
        String botShortId = path.substring(PREFIX.length());
        if (botShortId.endsWith("/")) {
            botShortId = botShortId.substring(0, botShortId.length() - 1);
        }
        if (botShortId.isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Missing botShortId in path"));
            return;
        }

        TelegramChannel channel = registry.lookupByShortId(botShortId);
        if (channel == null) {
            log.warn("Telegram webhook: unknown botShortId={}", botShortId);
            PulseHttpServer.sendJsonResponse(exchange, 404,
                    Map.of("error", "Bot not registered on this Pulse"));
            return;
        }

        // secret_token verification — the configured secret, or else the one derived from the
        // bot token that telegram.set_webhook registers with Telegram.
        String expectedSecret = registry.webhookSecretFor(channel.botToken());
        String got = exchange.getRequestHeaders().getFirst("X-Telegram-Bot-Api-Secret-Token");
        if (!expectedSecret.equals(got)) {
            log.warn("Telegram webhook: secret_token mismatch for botShortId={}", botShortId);
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Invalid secret_token"));
            return;
        }

        Map<String, Object> update;
        try {
            String body = PulseHttpServer.readRequestBody(exchange);
            update = MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            // Malformed body — acknowledge with 200, but log so an
            // operator can spot a broken sender.
            log.warn("Telegram webhook: malformed JSON body for botShortId={}: {}", botShortId, e.getMessage());
            PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("ok", true));
            return;
        }

        // Only callback_query updates affect approval state — anything
        // else (incoming chat messages, edits, etc.) is acknowledged
        // but otherwise ignored.
        Object callbackQueryObj = update.get("callback_query");
        if (!(callbackQueryObj instanceof Map<?, ?> callbackQueryMap)) {
            log.debug("Telegram webhook: update without callback_query (ignored): keys={}", update.keySet());
            PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("ok", true));
            return;
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> callbackQuery = (Map<String, Object>) callbackQueryMap;

        String callbackId = String.valueOf(callbackQuery.get("id"));
        Object dataObj = callbackQuery.get("data");
        String data = dataObj == null ? "" : dataObj.toString();
        if (data.isEmpty()) {
            log.warn("Telegram webhook: empty callback_data on bot {}", botShortId);
            PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("ok", true));
            return;
        }

        int colon = data.indexOf(':');
        if (colon <= 0 || colon == data.length() - 1) {
            log.warn("Telegram webhook: malformed callback_data {} on bot {} — expected '<decision>:<approvalId>'",
                    data, botShortId);
            answerSilently(channel, callbackId, "Unrecognized button — ignored");
            PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("ok", true));
            return;
        }
        String decision = data.substring(0, colon).toLowerCase(Locale.ROOT);
        String approvalId = data.substring(colon + 1);

        boolean approved;
        switch (decision) {
            case "approve", "approved", "yes", "accept" -> approved = true;
            case "reject", "rejected", "no", "deny" -> approved = false;
            default -> {
                log.warn("Telegram webhook: unrecognized decision '{}' for approval {} on bot {}",
                        decision, approvalId, botShortId);
                answerSilently(channel, callbackId, "Unknown decision '" + decision + "' — ignored");
                PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("ok", true));
                return;
            }
        }

        // Resolve approver identity — Telegram platform user.
        String resolverUserId = extractResolver(callbackQuery);

        try {
            Map<String, Object> row = approvalPlugin.resolve(approvalId, approved, resolverUserId, null);
            if (row == null) {
                log.warn("Telegram webhook: approval {} not found (rejected on bot {})", approvalId, botShortId);
                answerSilently(channel, callbackId, "Approval expired or unknown — ignored");
                PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("ok", true));
                return;
            }
            String status = String.valueOf(row.getOrDefault("status", "unknown"));
            log.info("Telegram webhook: approval {} resolved by {} as {} (bot {})",
                    approvalId, resolverUserId, status, botShortId);
            auditLog.record(resolverUserId, "TELEGRAM_APPROVAL_RESOLVED",
                    "approval:" + approvalId + " decision:" + status,
                    true);
            answerSilently(channel, callbackId, approved ? "✅ Approved" : "❌ Rejected");
        } catch (Exception e) {
            // Log and answer the callback so the spinner clears, then
            // still acknowledge with 200.
            log.error("Telegram webhook: failed to resolve approval {} for bot {}: {}",
                    approvalId, botShortId, e.getMessage(), e);
            answerSilently(channel, callbackId, "Pulse error — see logs (request not lost; you can retry)");
        }

        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("ok", true));
    }

    private static String extractResolver(Map<String, Object> callbackQuery) {
        Object fromObj = callbackQuery.get("from");
        if (fromObj instanceof Map<?, ?> from) {
            Object username = from.get("username");
            if (username != null) return "telegram:" + username;
            Object id = from.get("id");
            if (id != null) return "telegram:" + id;
        }
        return "telegram:unknown";
    }

    private static void answerSilently(TelegramChannel channel, String callbackId, String text) {
        try {
            channel.answerCallbackQuery(callbackId, text);
        } catch (Exception e) {
            log.warn("Telegram answerCallbackQuery failed for {}: {}", callbackId, e.getMessage());
        }
    }
}
