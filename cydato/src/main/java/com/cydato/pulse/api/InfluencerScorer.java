package com.cydato.pulse.api;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Influencer ranking score.
 *
 * <p>Combines three signals into a {@code score} in [0,1]: <b>engagement vs the
 * follower-size tier benchmark</b>, <b>authenticity</b> (low fake-follower share),
 * and <b>audience-geo fit</b> for the brand's target market. Weights are
 * deterministic so the ranking is reproducible and testable.
 */
public final class InfluencerScorer {

    private InfluencerScorer() {}

    /** Standard follower-size tier (used for benchmark + the response {@code tier}). */
    public static String tier(long followers) {
        // Each bound is an exclusive upper limit: exactly 10_000 followers is micro, and exactly
        // 1_000_000 is mega.
        if (followers < 10_000) return "nano";
        if (followers < 100_000) return "micro";
        if (followers < 500_000) return "mid";
        if (followers < 1_000_000) return "macro";
        return "mega";
    }

    /** Engagement-rate benchmark that a tier "should" hit (ER as a fraction). */
    static double tierBenchmark(String tier) {
        // Any string other than the four named tiers gets the mega benchmark.
        return switch (tier) {
            case "nano" -> 0.05;
            case "micro" -> 0.03;
            case "mid" -> 0.015;
            case "macro" -> 0.01;
            default -> 0.008; // mega
        };
    }

    /** engagement rate = avgEngagements / followers, clamped to [0,1]. */
    public static double engagementRate(double avgEngagements, long followers) {
        // This guards against division by zero, and zero or negative engagements also give 0.
        // Example: 1_500 / 50_000 = 0.03.
        if (followers <= 0 || avgEngagements <= 0) return 0.0;
        return clamp01(avgEngagements / (double) followers);
    }

    /**
     * The ranking score in [0,1]. {@code targetMarket} may be null (then geo is
     * neutral 1.0 — we don't penalise for not specifying a market).
     *
     * @param followers       follower count
     * @param engagementRate  engagement rate as a fraction (0.031 = 3.1%)
     * @param fakeFollowerPct fake-follower share as a fraction
     * @param audienceGeo     country→share map (may be null/empty)
     * @param targetMarket    ISO-2 brand target market, or null
     */
    public static double score(long followers, double engagementRate, double fakeFollowerPct,
                               Map<String, Double> audienceGeo, String targetMarket) {
        String tier = tier(followers);
        // Example: 50_000 followers is micro (benchmark 0.03), and ER 0.045 gives 1.5, clamped to
        // 1.0. Beating the benchmark earns nothing extra.
        double engScore = clamp01(engagementRate / tierBenchmark(tier)); // 1 means meets or beats its tier
        double authScore = clamp01(1.0 - clamp01(fakeFollowerPct));      // fewer fakes => higher
        double geoScore;
        // No target is neutral at 1.0. A target with no geo data scores 0, and so does a target
        // country absent from a non-empty map.
        if (targetMarket == null || targetMarket.isBlank()) {
            geoScore = 1.0;
        } else if (audienceGeo == null || audienceGeo.isEmpty()) {
            geoScore = 0.0;
        } else {
            // normalize uppercases geo keys, so the lookup uppercases the target to match.
            geoScore = clamp01(audienceGeo.getOrDefault(targetMarket.toUpperCase(Locale.ROOT), 0.0));
        }
        // 45% engagement-vs-tier, 25% authenticity, 30% audience-fit to the target market.
        double s = 0.45 * engScore + 0.25 * authScore + 0.30 * geoScore;
        // Example: eng 1.0, fake 0.2 (auth 0.8), geo 0.4 gives 0.45 + 0.20 + 0.12 = 0.77, then
        // rounds to 3 decimals.
        return Math.round(s * 1000.0) / 1000.0;
    }

    /**
     * Normalise one raw influencer object into the response shape.
     * Tolerates missing fields. Returns handle, network, followers, tier, engagementRate,
     * optional contentType, fakeFollowerPct, optional location, optional audienceGeo with
     * topAudienceCountry, and score.
     */
    public static Map<String, Object> normalize(JsonNode n, String targetMarket) {
        long followers = n.path("followers").asLong(0);
        // A present engagementRate wins over avgEngagements. A field present as JSON null yields
        // 0.0 here rather than falling back.
        double er = n.has("engagementRate")
                ? n.path("engagementRate").asDouble(0.0)
                : engagementRate(n.path("avgEngagements").asDouble(0.0), followers);
        // Example: 0.031234 becomes 0.0312, and the score is computed from this rounded value.
        er = Math.round(clamp01(er) * 10_000.0) / 10_000.0;           // keep 4dp
        double fakePct = clamp01(n.path("fakeFollowerPct").asDouble(0.0));

        Map<String, Double> audienceGeo = new LinkedHashMap<>();
        JsonNode ag = n.path("audienceGeo");
        if (ag.isObject()) {
            // Keys that differ only by case collapse into one, and the later field wins.
            ag.fieldNames().forEachRemaining(
                    k -> audienceGeo.put(k.toUpperCase(Locale.ROOT), clamp01(ag.path(k).asDouble(0.0))));
        }

        Map<String, Object> out = new LinkedHashMap<>();
        // username is used only when handle is absent, and the result is "" when both are missing.
        out.put("handle", n.path("handle").asText(n.path("username").asText("")));
        out.put("network", n.path("network").asText(n.path("platform").asText("")));
        out.put("followers", followers);
        out.put("tier", tier(followers));
        out.put("engagementRate", er);
        if (n.hasNonNull("contentType")) out.put("contentType", n.path("contentType").asText());
        out.put("fakeFollowerPct", Math.round(fakePct * 1000.0) / 1000.0);

        // Location from a nested {city, country} object or top-level fields; map what we have.
        String country = n.path("location").path("country").asText(n.path("country").asText(""));
        Map<String, Object> location = new LinkedHashMap<>();
        String city = n.path("location").path("city").asText(n.path("city").asText(""));
        if (!city.isBlank()) location.put("city", city);
        if (!country.isBlank()) {
            location.put("country", country.toUpperCase(Locale.ROOT));
            location.put("continent", continentOf(country));
        }
        if (!location.isEmpty()) out.put("location", location);

        if (!audienceGeo.isEmpty()) {
            out.put("audienceGeo", audienceGeo);
            out.put("topAudienceCountry", topKey(audienceGeo));
        }
        out.put("score", score(followers, er, fakePct, audienceGeo, targetMarket));
        return out;
    }

    /** Tiny ISO-2 country → continent map. "Other" when unknown. */
    public static String continentOf(String country) {
        if (country == null) return "Other";
        return switch (country.trim().toUpperCase(Locale.ROOT)) {
            case "FR", "DE", "GB", "UK", "ES", "IT", "PT", "NL", "BE", "CH", "AT",
                 "SE", "NO", "DK", "FI", "IE", "PL", "CZ", "GR", "RO", "HU",
                 "RU", "UA", "RS", "HR", "SK", "BG", "LU" -> "Europe";
            case "CM", "NG", "ZA", "KE", "EG", "MA", "DZ", "TN", "GH", "CI",
                 "SN", "ET", "TZ", "UG", "RW", "CD", "AO" -> "Africa";
            case "US", "CA", "MX" -> "North America";
            case "BR", "AR", "CO", "CL", "PE", "VE", "EC", "BO", "PY", "UY" -> "South America";
            case "CN", "JP", "IN", "KR", "ID", "PH", "VN", "TH", "MY", "SG",
                 "PK", "BD", "AE", "SA", "IL", "TR", "HK", "TW" -> "Asia";
            case "AU", "NZ" -> "Oceania";
            default -> "Other";
        };
    }

    private static String topKey(Map<String, Double> m) {
        String best = null; double bestV = -1;
        // Strict > keeps the first key on ties, in JSON field order. Values are clamped to [0,1],
        // so any entry beats -1, and null comes back only for an empty map.
        for (var e : m.entrySet()) if (e.getValue() > bestV) { bestV = e.getValue(); best = e.getKey(); }
        return best;
    }

    private static double clamp01(double v) {
        // NaN fails both comparisons and passes through unchanged.
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }
}
