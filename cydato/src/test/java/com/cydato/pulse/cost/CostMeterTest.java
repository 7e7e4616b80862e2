/*
 * Checks that the cost meter prices vendor usage with the bundled pricing table, tags each record
 * with the pipeline context set on the current thread, and stores it for per-pipeline totals. Also
 * checks that the forecaster prices a pipeline graph node by node and raises its confidence once
 * stored history exists for the pipeline.
 */
package com.cydato.pulse.cost;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CostMeterTest {

    @Test
    void meterPricesVendorWorkPerEventAndStoresIt() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:cost-meter")) {
            CostEventStore store = new CostEventStore(c);
            CostMeter meter = new CostMeter(VendorPricingTable.loadBundled(), store);
            CostMeter.setContext(new CostMeter.Context("p1", "e1", "n1"));
            try {
                // model-specific row wins over the '*' baseline: 1M tokens at 15 micro-cents = 15 cents
                meter.recordLlmChat("OpenAI", "gpt-4o-mini", 1_000_000, 0);
                // a fraction of a cent rounds up to a whole cent
                assertEquals(1, meter.recordEstimated("openai", "chat.completion", "input_tokens", 1, "gpt-4o", null).costUsdCents());
                // A vendor with no pricing row costs zero rather than failing.
                assertEquals(0, meter.recordEstimated("nobody", "x", "call", 5).costUsdCents());
                // A negative authoritative cost is stored as zero cents.
                assertEquals(0, meter.recordAuthoritative("twilio", "sms.send", "message", 1, -5).costUsdCents());
                meter.recordAuthoritative("twilio", "sms.send", "message", 1, 7);
            } finally {
                // Clearing in finally leaves no pipeline context on this thread for later calls.
                CostMeter.clearContext();
            }
            // With no context the record's pipeline id is (none), so it does not count toward p1.
            assertEquals("(none)", meter.recordEstimated("openai", "chat.completion", "input_tokens", 1).pipelineId());
            Instant now = Instant.now().plusSeconds(1);
            // Total for p1 is 15 + 1 + 0 + 0 + 7 = 23 cents; the window ends a second ahead so
            // rows stamped just now fall inside it.
            assertEquals(23, store.totalCents("p1", now.minusSeconds(60), now));
            // OpenAI and openai are grouped as openai (15 + 1 = 16), and a zero-cost vendor still
            // gets its own entry.
            assertEquals(Map.of("openai", 16L, "twilio", 7L, "nobody", 0L), store.byVendor("p1", now.minusSeconds(60), now));
        }
    }

    @Test
    void forecasterEstimatesGraphCostAndUsesHistoryForConfidence() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:cost-forecast")) {
            CostEventStore store = new CostEventStore(c);
            CostForecaster forecaster = new CostForecaster(VendorPricingTable.loadBundled(), store);
            Map<String, Object> llm = Map.of("id", "ask", "engine", "llm", "provider", "openai",
                    "model", "gpt-4o-mini", "systemPrompt", "x".repeat(400));
            Map<String, Object> tool = Map.of("id", "notify", "engine", "mcp", "mcpTools", List.of("slack.send"));
            // llm: 500 input + 200 output tokens, each class rounded up to 1 cent; the unknown tool falls back to 1 cent
            CostForecaster.Forecast f = forecaster.forecast(Map.of("nodes", List.of(llm, tool)), null);
            assertEquals(3, f.perEventEstimatedUsdCents());
            assertEquals(Map.of("ask", 2L, "notify", 1L), f.breakdownByNode());
            // With a null pipeline id no history is used; confidence is 0.2 here and 0.1 for a
            // graph holding only the unknown tool.
            assertEquals(0.2, f.confidence());
            assertEquals(0.1, forecaster.forecast(Map.of("nodes", List.of(tool)), null).confidence());
            // Adding the llm node to the tool-only graph adds its 2 cents.
            assertEquals(2, forecaster.forecastDeltaForNode(Map.of("nodes", List.of(tool)), llm));

            // Fifty stored events for node ask at 4 cents each, a minute old, give the forecaster
            // history for p1; the actual per-event cost is then 4 cents and confidence rises to
            // 0.6.
            for (int i = 0; i < 50; i++) {
                store.record(new CostEvent("p1", "e" + i, "ask", "openai", "chat.completion", 1, "input_tokens",
                        4, true, Instant.now().minusSeconds(60)));
            }
            CostForecaster.Forecast withHistory = forecaster.forecast(Map.of("nodes", List.of(llm)), "p1");
            assertEquals(50, withHistory.historicalEvents());
            assertEquals(4, withHistory.perEventActualUsdCents());
            assertEquals(0.6, withHistory.confidence());
        }
    }
}
