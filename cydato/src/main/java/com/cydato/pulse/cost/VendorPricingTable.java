package com.cydato.pulse.cost;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Canonical vendor pricing table.
 *
 * <p>Loaded from {@code classpath:/cost/vendor-pricing.json}, bundled with
 * the application.
 *
 * <p>Lookup semantics: given {@code (vendor, operation, unit, model,
 * region)}, the table returns the most specific matching entry.
 * Priority order:
 * <ol>
 *   <li>Entry whose {@code model} equals the requested model <em>and</em>
 *       whose {@code region} equals the requested region.</li>
 *   <li>Entry whose {@code model} equals the requested model (any region).</li>
 *   <li>Entry whose {@code region} equals the requested region (any model).</li>
 *   <li>Baseline entry with empty or {@code *} {@code model} and empty
 *       {@code region}.</li>
 * </ol>
 * If no matching entry exists the lookup returns {@link Optional#empty()}.
 *
 * <p><b>Units of storage:</b> per-unit prices are stored as micro-cents
 * (millionths of a cent) to avoid floating-point drift on tiny-priced
 * operations. The
 * {@link #price(String, String, String, String, String, long)} helper
 * multiplies out the quantity and rounds up to the next integer cent.
 */
public final class VendorPricingTable {

    private static final Logger log = LoggerFactory.getLogger(VendorPricingTable.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** One row of the pricing JSON. */
    public record Entry(
            String vendor,
            String operation,
            String unit,
            String model,
            String region,
            double microCentsPerUnit,
            boolean estimated) {}

    private final List<Entry> entries;
    private final String version;
    private final String asOf;

    private VendorPricingTable(List<Entry> entries, String version, String asOf) {
        // Immutable copy, which entries() returns directly.
        this.entries = List.copyOf(entries);
        this.version = version;
        this.asOf = asOf;
    }

    /** Load the bundled pricing table. */
    public static VendorPricingTable loadBundled() {
        try (InputStream in = VendorPricingTable.class.getResourceAsStream(
                "/cost/vendor-pricing.json")) {
            if (in == null) {
                throw new IllegalStateException(
                        "Bundled cost/vendor-pricing.json not found on classpath");
            }
            return parse(in);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to load bundled vendor pricing", e);
        }
    }

    /** Parse a pricing JSON stream. */
    public static VendorPricingTable parse(InputStream in) throws IOException {
        JsonNode root = MAPPER.readTree(in);
        // A missing version defaults to "1" and a missing asOf to "unknown".
        String version = root.path("version").asText("1");
        String asOf = root.path("asOf").asText("unknown");
        JsonNode arr = root.path("entries");
        if (!arr.isArray()) {
            throw new IOException("vendor-pricing.json: `entries` must be an array");
        }
        List<Entry> rows = new ArrayList<>(arr.size());
        for (JsonNode row : arr) {
            String vendor = lower(row.path("vendor").asText());
            String op = lower(row.path("operation").asText());
            String unit = lower(row.path("unit").asText());
            // Model and region default to blank, which lookup treats as matching any requested
            // value.
            String model = lower(row.path("model").asText(""));
            String region = lower(row.path("region").asText(""));
            // A missing price reads as 0, so such a row prices every quantity at zero cents.
            double micro = row.path("microCentsPerUnit").asDouble(0);
            boolean estimated = row.path("estimated").asBoolean(false);
            // Rows without a vendor, operation or unit can never match a lookup. They are skipped
            // with a warning rather than failing the whole load.
            if (vendor.isEmpty() || op.isEmpty() || unit.isEmpty()) {
                log.warn("vendor-pricing: skipping malformed row {}", row);
                continue;
            }
            rows.add(new Entry(vendor, op, unit, model, region, micro, estimated));
        }
        // A table whose rows were all skipped is rejected, so loadBundled fails instead of
        // returning an empty table.
        if (rows.isEmpty()) {
            throw new IOException("vendor-pricing.json contains no usable entries");
        }
        return new VendorPricingTable(rows, version, asOf);
    }

    /**
     * Look up the most-specific pricing row for the request. All
     * arguments are case-insensitive. Returns {@link Optional#empty()}
     * if no row matches.
     */
    public Optional<Entry> lookup(String vendor, String operation, String unit, String model, String region) {
        String v = lower(vendor);
        String o = lower(operation);
        String u = lower(unit);
        String m = lower(model);
        String r = lower(region);

        Entry exact = null;
        Entry wildcardModel = null;
        Entry wildcardRegion = null;
        Entry baseline = null;
        for (Entry e : entries) {
            if (!e.vendor.equals(v) || !e.operation.equals(o) || !e.unit.equals(u)) continue;
            // A row is a candidate only if its model and its region are each blank or equal to the
            // request; the model may also be "*". A row for another region is excluded even when
            // its model matches.
            boolean modelOk = e.model.isEmpty() || e.model.equals("*") || e.model.equals(m);
            boolean regionOk = e.region.isEmpty() || e.region.equals(r);
            if (!modelOk || !regionOk) continue;
            boolean modelExact = !e.model.isEmpty() && !e.model.equals("*") && e.model.equals(m);
            boolean regionExact = !e.region.isEmpty() && e.region.equals(r);
            // A later exact match replaces an earlier one, while the other tiers keep the first
            // row seen. wildcardRegion holds exact-model rows with a blank region, and
            // wildcardModel holds exact-region rows whose model is blank or "*".
            if (modelExact && regionExact) exact = e;
            else if (modelExact && wildcardRegion == null) wildcardRegion = e;
            else if (regionExact && wildcardModel == null) wildcardModel = e;
            else if (!modelExact && !regionExact && baseline == null) baseline = e;
        }
        // Priority is exact model and region, then exact model, then exact region, then baseline.
        Entry chosen = exact != null ? exact
                : wildcardRegion != null ? wildcardRegion
                : wildcardModel != null ? wildcardModel
                : baseline;
        return Optional.ofNullable(chosen);
    }

    /**
     * Convenience wrapper: compute the total price in cents for
     * {@code quantity} units using the best match from
     * {@link #lookup(String, String, String, String, String)}. Returns
     * {@link OptionalLong#empty()} if no pricing row matched.
     */
    public OptionalLong price(String vendor, String operation, String unit,
                              String model, String region, long quantity) {
        Objects.requireNonNull(vendor, "vendor");
        Objects.requireNonNull(operation, "operation");
        Objects.requireNonNull(unit, "unit");
        if (quantity < 0) {
            throw new IllegalArgumentException("quantity must be >= 0");
        }
        Optional<Entry> entry = lookup(vendor, operation, unit, model, region);
        if (entry.isEmpty()) return OptionalLong.empty();
        // micro-cents → cents, rounded up to the next whole cent.
        double cents = (quantity * entry.get().microCentsPerUnit) / 1_000_000.0;
        long rounded = (long) Math.ceil(cents);
        // Clamped so a negative per-unit price never yields a negative total.
        return OptionalLong.of(Math.max(0, rounded));
    }

    public List<Entry> entries() {
        return entries;
    }

    public String version() {
        return version;
    }

    /** The {@code asOf} string from the pricing file. */
    public String asOf() {
        return asOf;
    }

    /** Distinct operations per vendor carried by the table. */
    public Map<String, List<String>> distinctVendorOperations() {
        Map<String, List<String>> out = new java.util.LinkedHashMap<>();
        for (Entry e : entries) {
            // Vendors and their operations keep first-seen order, with duplicate operations
            // removed.
            out.computeIfAbsent(e.vendor, k -> new ArrayList<>());
            List<String> ops = out.get(e.vendor);
            if (!ops.contains(e.operation)) ops.add(e.operation);
        }
        return out;
    }

    private static String lower(String s) {
        // Null becomes blank, so a null model or region only matches rows whose own model or
        // region is blank or a wildcard.
        return s == null ? "" : s.trim().toLowerCase();
    }

}
