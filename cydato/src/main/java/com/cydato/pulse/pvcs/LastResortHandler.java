package com.cydato.pulse.pvcs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.broker.LiteEventLog;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Last Resort Handler — executes when a message cannot be resolved otherwise.
 *
 * The handler:
 * 1. Computes a minimal safe action using deterministic rules (no LLM)
 * 2. Publishes a last-resort event flagged as an emergency auto-decision
 * 3. Publishes an emergency notification requiring human confirmation
 */
public final class LastResortHandler {

    private static final Logger log = LoggerFactory.getLogger(LastResortHandler.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final LiteEventLog broker;
    private final AtomicLong totalLastResorts = new AtomicLong();

    public LastResortHandler(LiteEventLog broker) {
        this.broker = broker;
    }

    /**
     * Execute last-resort handling for a message that timed out.
     *
     * @param passport   the ContextPassport of the stuck message
     * @param resolution the ResolutionResult from SentinelResolver (for reference)
     * @param topic      the original event topic
     * @return           the last-resort result with minimal safe action
     */
    public LastResortResult handleTimeout(ContextPassport passport, SentinelResolver.ResolutionResult resolution, String topic) {
        // The counter is bumped before any work, so it counts every call, including one that
        // throws before returning.
        totalLastResorts.incrementAndGet();

        String messageId = passport.messageId();
        // A null snapshot becomes "{}", which parses to an empty map and always ends in DEFER_24H.
        String payload = passport.stateSnapshot() != null
                ? new String(passport.stateSnapshot(), StandardCharsets.UTF_8)
                : "{}";

        // Step 1: Compute minimal safe action deterministically (no LLM)
        LastResortResult result = computeMinimalAction(messageId, topic, payload, resolution);

        // Step 2: Publish last-resort event
        publishLastResortEvent(messageId, result);

        // Step 3: Publish emergency notification
        publishEmergencyNotification(messageId, result);

        log.warn("LAST RESORT executed for {}: action={}, validUntil={}",
                 messageId, result.action(), result.validUntil());

        return result;
    }

    /**
     * Compute a minimal safe action using deterministic rules.
     * This is a simple rule engine — no LLM, no ML, no uncertainty.
     */
    LastResortResult computeMinimalAction(String messageId, String topic, String payload,
                                               SentinelResolver.ResolutionResult resolution) {
        Map<String, Object> payloadMap = parsePayload(payload);
        String action;
        String rationale;
        Map<String, Object> params = new LinkedHashMap<>();

        // Deterministic minimal-risk action based on message type
        if (payloadMap.containsKey("qty") || payloadMap.containsKey("quantity")) {
            // Inventory/allocation context: reduce to minimal viable quantity
            Number originalQty = toNumber(payloadMap.getOrDefault("qty", payloadMap.getOrDefault("quantity", 0)));
            // Integer division, then a floor of 1. 250 gives 12, 15 gives 0 and then 1, and 39.9
            // is truncated to 39 and gives 1.
            int minQty = Math.max(1, originalQty.intValue() / 20); // 5% of original
            action = "REDUCE_TO_MINIMUM_VIABLE";
            params.put("originalQty", originalQty);
            params.put("minimalQty", minQty);
            params.put("reductionPercent", 95);
            rationale = "Avoid total stock-out without major financial commitment. Quantity reduced from "
                    + originalQty + " to " + minQty;
        } else if (payloadMap.containsKey("amount") || payloadMap.containsKey("value")) {
            // Financial context: reduce to minimal amount
            Number originalAmount = toNumber(payloadMap.getOrDefault("amount", payloadMap.getOrDefault("value", 0)));
            // Double division with a floor of 1.0. 500 gives 25.0, and 10 gives 0.5 and then 1.0.
            double minAmount = Math.max(1.0, originalAmount.doubleValue() / 20);
            action = "REDUCE_AMOUNT_TO_MINIMUM";
            params.put("originalAmount", originalAmount);
            params.put("minimalAmount", minAmount);
            rationale = "Amount reduced to 5% of original to minimize risk";
        } else {
            // Generic: defer action for 24h
            action = "DEFER_24H";
            params.put("deferHours", 24);
            rationale = "Decision deferred 24h pending human intervention";
        }

        // validUntil is fixed descriptive text, not a computed instant. The timestamp is ISO-8601
        // from Instant.toString().
        return new LastResortResult(
                messageId,
                action,
                params,
                rationale,
                "EMERGENCY_AUTO_DECISION",
                "24h — requires human confirmation",
                Instant.now().toString()
        );
    }

    private static Number toNumber(Object value) {
        if (value instanceof Number n) {
            return n;
        }
        if (value instanceof String s) {
            try {
                return new BigDecimal(s.trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Malformed JSON, or JSON whose top level is not an object, yields an empty immutable map,
     * which routes to DEFER_24H.
     */
    private Map<String, Object> parsePayload(String payload) {
        try {
            return MAPPER.readValue(payload, Map.class);
        } catch (Exception e) {
            return Map.of();
        }
    }

    private void publishLastResortEvent(String messageId, LastResortResult result) {
        try {
            // Map.of throws on any null value, so a null messageId or field lands in the catch and
            // nothing is published. Its key order is unspecified, so the JSON field order is not
            // fixed.
            byte[] event = MAPPER.writeValueAsBytes(Map.of(
                    "type", "LAST_RESORT_EXECUTED",
                    "messageId", messageId,
                    "action", result.action(),
                    "params", result.params(),
                    "rationale", result.rationale(),
                    "flag", result.flag(),
                    "validUntil", result.validUntil(),
                    "timestamp", System.currentTimeMillis()
            ));
            // Each message gets its own topic, suffixed with its id.
            broker.publish("pvsc.last_resort." + messageId, event);
        } catch (Exception e) {
            // Publish failures are logged and swallowed so the notification still goes out and
            // handleTimeout still returns the result.
            log.error("Failed to publish last-resort event: {}", e.getMessage());
        }
    }

    private void publishEmergencyNotification(String messageId, LastResortResult result) {
        try {
            // This is sent whether or not the last-resort event was published.
            broker.publish("pulse.notifications", MAPPER.writeValueAsBytes(Map.of(
                    "type", "EMERGENCY",
                    "priority", "CRITICAL",
                    "subject", "URGENT: Emergency auto-decision taken by StreamFlow",
                    "body", "Message " + messageId + ": " + result.rationale() +
                            ". Confirmation required within 24h.",
                    "channels", List.of("sms", "email", "slack"),
                    "timestamp", System.currentTimeMillis()
            )));
        } catch (Exception e) {
            log.error("Failed to publish emergency notification: {}", e.getMessage());
        }
    }

    public long getTotalLastResorts() {
        return totalLastResorts.get();
    }

    public record LastResortResult(
            String messageId,
            String action,
            Map<String, Object> params,
            String rationale,
            String flag,
            String validUntil,
            String timestamp
    ) {}
}
