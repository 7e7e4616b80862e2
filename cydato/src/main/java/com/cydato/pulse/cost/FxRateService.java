package com.cydato.pulse.cost;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Currency conversion service for cost amounts held as integer cents.
 *
 * <p>This interface surfaces:
 * <ul>
 *   <li>{@link #convertToUsdCents(long, String)} — normalise amounts to USD
 *       cents.</li>
 *   <li>{@link #convertFromUsdCents(long, String)} — render USD cents in
 *       another currency.</li>
 *   <li>{@link #rateFromUsd(String)} — expose the raw USD → foreign
 *       multiplier.</li>
 * </ul>
 *
 * <p>{@link StaticFxRateService} is backed by a bundled table of approximate
 * mid-rate multipliers; {@link HttpFxRateService} fetches live rates and
 * falls back to the static table.
 */
public interface FxRateService {

    /**
     * Convert {@code cents} denominated in {@code fromCurrency} to USD cents.
     * Unknown / null codes are treated as USD (1:1).
     */
    long convertToUsdCents(long cents, String fromCurrency);

    /**
     * Convert USD cents to the target {@code toCurrency}. Unknown / null
     * codes return the input unchanged (treated as USD).
     */
    long convertFromUsdCents(long usdCents, String toCurrency);

    /** Forward rate: multiply a USD amount by this to get the foreign amount. */
    double rateFromUsd(String toCurrency);

    /** Reverse rate: multiply a foreign amount by this to get USD. */
    double rateToUsd(String fromCurrency);

    /** Human-readable description of the current rate source. */
    String source();

    /**
     * Static rates bundled in-process. Approximate only.
     */
    final class StaticFxRateService implements FxRateService {

        private static final Logger log = LoggerFactory.getLogger(StaticFxRateService.class);

        /** USD → foreign multipliers. Approximate. */
        private static final Map<String, Double> STATIC_RATES;

        static {
            // Insertion order is kept so staticRates() iterates in the grouping below.
            Map<String, Double> m = new LinkedHashMap<>();
            // Core / G10
            m.put("EUR", 0.92);
            m.put("GBP", 0.79);
            m.put("CAD", 1.36);
            m.put("AUD", 1.51);
            m.put("MXN", 17.20);
            m.put("BRL", 5.05);
            m.put("ZAR", 18.20);
            // Asia
            m.put("JPY", 154.50);
            m.put("CNY", 7.23);
            m.put("HKD", 7.81);
            m.put("KRW", 1361.00);
            m.put("INR", 83.40);
            m.put("SGD", 1.34);
            m.put("THB", 36.50);
            m.put("MYR", 4.72);
            m.put("IDR", 16200.00);
            m.put("PHP", 57.30);
            m.put("VND", 25400.00);
            // Europe (non-EUR)
            m.put("CHF", 0.91);
            m.put("SEK", 10.55);
            m.put("NOK", 10.85);
            m.put("DKK", 6.86);
            m.put("PLN", 3.97);
            m.put("HUF", 358.00);
            m.put("CZK", 23.10);
            m.put("TRY", 32.10);
            m.put("RUB", 92.00);
            // Middle East / Africa
            m.put("AED", 3.67);
            m.put("SAR", 3.75);
            m.put("ILS", 3.72);
            // Oceania (AUD above)
            m.put("NZD", 1.65);
            // Wrapped read-only because staticRates() hands this same map to callers.
            STATIC_RATES = Collections.unmodifiableMap(m);
        }

        @Override
        public long convertToUsdCents(long amount, String fromCurrency) {
            String c = normalise(fromCurrency);
            // USD returns before any table lookup, and null or blank codes reach this branch
            // through normalise.
            if (c.equals("USD")) return amount;
            double rate = STATIC_RATES.getOrDefault(c, 0.0);
            // Codes missing from the table read as 0.0 and pass through unconverted with a
            // warning, so the cost query does not fail.
            if (rate <= 0) {
                log.warn("Unknown currency {} — passing through {} as USD cents", c, amount);
                return amount;
            }
            // The table holds USD → foreign multipliers, so converting to USD divides. For
            // example, 920 EUR cents / 0.92 = 1000 USD cents, and 15450 JPY / 154.50 = 100.
            return Math.round(amount / rate);
        }

        @Override
        public long convertFromUsdCents(long usdCents, String toCurrency) {
            String c = normalise(toCurrency);
            if (c.equals("USD")) return usdCents;
            double rate = STATIC_RATES.getOrDefault(c, 0.0);
            if (rate <= 0) {
                log.warn("Unknown currency {} — passing through {} as {} cents", c, usdCents, c);
                return usdCents;
            }
            // Multiplying is the forward direction: 1000 USD cents * 0.92 = 920 EUR cents.
            // Math.round rounds halves up.
            return Math.round(usdCents * rate);
        }

        @Override
        public double rateFromUsd(String toCurrency) {
            String c = normalise(toCurrency);
            if (c.equals("USD")) return 1.0;
            // An unknown code yields 1.0 here without a warning, unlike the conversions.
            return STATIC_RATES.getOrDefault(c, 1.0);
        }

        @Override
        public double rateToUsd(String fromCurrency) {
            String c = normalise(fromCurrency);
            if (c.equals("USD")) return 1.0;
            double r = STATIC_RATES.getOrDefault(c, 0.0);
            // The reverse rate is the reciprocal, so EUR gives 1 / 0.92 ≈ 1.087. Unknown codes
            // give 1.0.
            return r > 0 ? 1.0 / r : 1.0;
        }

        @Override
        public String source() {
            return "static";
        }

        /** Read-only view of the bundled rates. */
        public static Map<String, Double> staticRates() {
            return STATIC_RATES;
        }

        private static String normalise(String code) {
            if (code == null) return "USD";
            // Locale.ROOT keeps the case mapping independent of the JVM default locale. Blank and
            // null codes count as USD.
            String c = code.trim().toUpperCase(Locale.ROOT);
            return c.isEmpty() ? "USD" : c;
        }
    }

    /**
     * Live-rates implementation backed by a public FX JSON endpoint with a
     * static fallback.
     *
     * <p>On first use (or on {@link #refresh()}), HTTP-GETs the configured
     * endpoint (defaults to the open exchange rates API at
     * {@code https://open.er-api.com/v6/latest/USD}) and caches the parsed
     * {@code rates} table keyed by the 3-letter currency code. The cached
     * table is considered fresh for {@code ttl}; after that the next
     * conversion triggers a lazy refresh. If no rate is available we fall
     * back to {@link StaticFxRateService} so cost queries remain usable
     * (approximate beats missing).
     *
     * <p>The endpoint response shape is expected to be
     * <pre>{"base_code":"USD","rates":{"EUR":0.92,"JPY":154.5,...}}</pre>
     * — matching the free open.er-api.com shape.
     *
     * <p>Thread-safety: a single {@link AtomicReference} snapshot swaps hands
     * atomically so readers never observe a half-constructed table.
     */
    final class HttpFxRateService implements FxRateService {

        private static final Logger log = LoggerFactory.getLogger(HttpFxRateService.class);
        private static final ObjectMapper MAPPER = new ObjectMapper();

        private static final String DEFAULT_ENDPOINT = "https://open.er-api.com/v6/latest/USD";
        /**
         * 24 hours in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
         */
        private static final long DEFAULT_TTL_MILLIS = 24L * 60 * 60 * 1000;

        private final HttpClient client;
        private final String endpoint;
        private final long ttlMillis;
        private final FxRateService.StaticFxRateService fallback;

        /**
         * Atomic snapshot of parsed USD → foreign rates + when they were
         * captured. Readers never see a half-updated table.
         */
        private final AtomicReference<Snapshot> cached = new AtomicReference<>();

        public HttpFxRateService() {
            this(HttpClient.newBuilder()
                            .connectTimeout(Duration.ofSeconds(10))
                            .build(),
                    DEFAULT_ENDPOINT,
                    DEFAULT_TTL_MILLIS);
        }

        public HttpFxRateService(HttpClient client, String endpoint, long ttlMillis) {
            this.client = Objects.requireNonNull(client, "client");
            this.endpoint = Objects.requireNonNull(endpoint, "endpoint");
            // The TTL is floored at one minute, so a smaller or negative value still waits 60,000
            // ms between fetches.
            this.ttlMillis = Math.max(60_000L, ttlMillis);
            this.fallback = new FxRateService.StaticFxRateService();
        }

        /**
         * Attempt to fetch fresh rates. Safe to call multiple times; if the
         * fetch fails the existing snapshot (or the static fallback) stays
         * in place. Returns true iff the cache was updated.
         */
        public boolean refresh() {
            try {
                HttpRequest req = HttpRequest.newBuilder()
                        .uri(URI.create(endpoint))
                        .timeout(Duration.ofSeconds(15))
                        .header("Accept", "application/json")
                        .GET()
                        .build();
                HttpResponse<String> resp = client.send(req, HttpResponse.BodyHandlers.ofString());
                // Any status of 400 or above leaves the cached snapshot untouched.
                if (resp.statusCode() >= 400) {
                    log.warn("FX endpoint returned HTTP {} — falling back to static rates", resp.statusCode());
                    return false;
                }
                JsonNode tree = MAPPER.readTree(resp.body());
                JsonNode rates = tree.path("rates");
                if (!rates.isObject()) {
                    log.warn("FX response missing 'rates' object — body: {}", resp.body());
                    return false;
                }
                Map<String, Double> parsed = new LinkedHashMap<>();
                // Non-numeric rate values are dropped. Keys are upper-cased to match normalise, so
                // lookups hit whatever casing the endpoint uses.
                rates.fields().forEachRemaining(e -> {
                    if (e.getValue().isNumber()) {
                        parsed.put(e.getKey().toUpperCase(Locale.ROOT), e.getValue().asDouble());
                    }
                });
                // An empty table is rejected so a well-formed but empty response cannot replace a
                // usable snapshot.
                if (parsed.isEmpty()) {
                    log.warn("FX response had zero usable rate entries — falling back");
                    return false;
                }
                // The map is fully built before it is published, so concurrent readers see either
                // the old snapshot or the complete new one.
                cached.set(new Snapshot(Collections.unmodifiableMap(parsed), System.currentTimeMillis()));
                log.info("FX rates refreshed: {} currencies", parsed.size());
                return true;
            } catch (Exception e) {
                log.warn("FX rate refresh failed: {} — falling back to static rates", e.getMessage());
                return false;
            }
        }

        /** Lazily refresh if the cache is stale or empty. */
        private Snapshot snapshot() {
            Snapshot s = cached.get();
            long now = System.currentTimeMillis();
            // While the snapshot is stale, every lookup retries the fetch synchronously, and
            // concurrent callers may each fetch. If the retry fails, the old stale snapshot is
            // still returned and its rates are used.
            if (s == null || (now - s.fetchedAtMillis) > ttlMillis) {
                refresh();
                s = cached.get();
            }
            return s;
        }

        @Override
        public long convertToUsdCents(long amount, String fromCurrency) {
            String c = normalise(fromCurrency);
            if (c.equals("USD")) return amount;
            double rate = lookupRate(c);
            // If the code is absent from the live table or its rate is not positive, the static
            // table is used instead. The static table itself passes unknown codes through
            // unchanged.
            if (rate <= 0) return fallback.convertToUsdCents(amount, c);
            return Math.round(amount / rate);
        }

        @Override
        public long convertFromUsdCents(long usdCents, String toCurrency) {
            String c = normalise(toCurrency);
            if (c.equals("USD")) return usdCents;
            double rate = lookupRate(c);
            if (rate <= 0) return fallback.convertFromUsdCents(usdCents, c);
            return Math.round(usdCents * rate);
        }

        @Override
        public double rateFromUsd(String toCurrency) {
            String c = normalise(toCurrency);
            if (c.equals("USD")) return 1.0;
            double r = lookupRate(c);
            return r > 0 ? r : fallback.rateFromUsd(c);
        }

        @Override
        public double rateToUsd(String fromCurrency) {
            String c = normalise(fromCurrency);
            if (c.equals("USD")) return 1.0;
            double r = lookupRate(c);
            return r > 0 ? 1.0 / r : fallback.rateToUsd(c);
        }

        @Override
        public String source() {
            Snapshot s = cached.get();
            if (s == null) return "http (uninitialised, falling back to static)";
            long age = System.currentTimeMillis() - s.fetchedAtMillis;
            // Staleness is judged by the TTL alone, and this check does not trigger a refresh.
            if (age > ttlMillis) return "http (stale, falling back to static)";
            return "http";
        }

        private double lookupRate(String code) {
            Snapshot s = snapshot();
            // Null only while no fetch has ever succeeded.
            if (s == null) return 0.0;
            Double r = s.rates.get(code);
            return r == null ? 0.0 : r;
        }

        private static String normalise(String code) {
            if (code == null) return "USD";
            String c = code.trim().toUpperCase(Locale.ROOT);
            return c.isEmpty() ? "USD" : c;
        }

        private record Snapshot(Map<String, Double> rates, long fetchedAtMillis) {}
    }

    /** Bundled-default set of common currency codes. */
    String[] COMMON_CURRENCY_CODES = {"USD", "EUR", "GBP", "CAD", "AUD", "JPY", "CHF", "CNY", "INR",
            "MXN", "BRL", "ZAR", "SEK", "NOK", "DKK", "NZD", "SGD", "HKD",
            "KRW", "TRY", "RUB", "PLN", "HUF", "CZK", "THB", "MYR", "IDR",
            "PHP", "VND", "ILS", "AED", "SAR"};
}
