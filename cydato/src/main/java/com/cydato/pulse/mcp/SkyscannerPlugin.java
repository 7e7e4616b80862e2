/*
 * The plugin exposes three tools that call a RapidAPI flight service over HTTP and turn its JSON
 * replies into Markdown-style text. initialize must run before any tool is used: it reads apiKey
 * and baseUrl, rejects a blank key, and builds the one HttpClient that all tools share through the
 * enclosing instance. shutdown drops that client again. Each tool's execute reads parameters
 * through str and num, builds an encoded query path, calls rapidApiGet, and hands the raw body to
 * a format method. Each format method pulls fields out with regular expressions rather than a JSON
 * parser. Request and formatting errors are caught inside execute and returned as ToolResult.fail,
 * so execute does not throw them.
 */
package com.cydato.pulse.mcp;

import com.cydato.pulse.exception.McpPluginException;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MCP plugin that provides Skyscanner flight search capabilities.
 *
 * <p>Wraps the Skyscanner RapidAPI
 * ({@code sky-scanner3} host) with a clean, structured API.
 * Authentication uses the RapidAPI key pattern: {@code X-RapidAPI-Key} header.</p>
 *
 * <p>Supported operations:</p>
 * <ul>
 *   <li>Search one-way and round-trip flights</li>
 *   <li>Get cheapest flight prices by month</li>
 *   <li>Search airports and cities (autocomplete)</li>
 * </ul>
 */
public final class SkyscannerPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(SkyscannerPlugin.class);
    /**
     * Serves both as the client's connect timeout and as the per-request timeout set in
     * rapidApiGet.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(30);

    /**
     * Stays null until initialize succeeds and becomes null again after shutdown; isConnected
     * relies on that.
     */
    private HttpClient client;
    private String apiKey;
    private String baseUrl;

    @Override
    public String pluginId() {
        return "skyscanner";
    }

    @Override
    public String displayName() {
        return "Skyscanner Flights";
    }

    @Override
    public String description() {
        return "Search flights via Skyscanner (RapidAPI). Find one-way and round-trip flights, "
                + "discover cheapest months, and look up airports.";
    }

    @Override
    public boolean isConnected() {
        // The && short-circuits, so before initialize, when apiKey is still null, this returns
        // false without touching apiKey.
        return client != null && !apiKey.isBlank();
    }

    @Override
    public List<ConfigField> getConfigFields() {
        // The field keys match the keys initialize reads, and the default URL shown here is the
        // same fallback initialize uses.
        return List.of(
                ConfigField.password("apiKey", "RapidAPI Key for Skyscanner"),
                ConfigField.text("baseUrl", "API Base URL", "https://sky-scanner3.p.rapidapi.com")
        );
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        apiKey = config.getOrDefault("apiKey", "");
        // The replaceAll removes one trailing slash, so a base ending in "/" still joins cleanly
        // with the "/flights/..." paths; a doubled trailing slash would lose only its last
        // character.
        baseUrl = config.getOrDefault("baseUrl", "https://sky-scanner3.p.rapidapi.com")
                .replaceAll("/$", "");

        // The check runs after both fields are assigned but before the client is built, so a first
        // call with a blank key leaves client null and isConnected false.
        if (apiKey.isBlank()) {
            throw new IllegalArgumentException("RapidAPI key is required for Skyscanner.");
        }

        // Redirect.NORMAL follows redirects, except those that go from HTTPS to HTTP.
        client = HttpClient.newBuilder()
                .connectTimeout(TIMEOUT)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();

        log.info("Skyscanner plugin initialized: baseUrl={}", baseUrl);
    }

    @Override
    public List<McpTool> getTools() {
        // Each call returns fresh tool instances; as inner classes they read the plugin's current
        // client, apiKey and baseUrl at execute time.
        return List.of(
                new SearchFlightsTool(),
                new GetCheapestMonthTool(),
                new AutocompleteTool()
        );
    }

    @Override
    public void shutdown() {
        // After this, isConnected returns false; a later tool call fails inside rapidApiGet and
        // its execute reports that as a failed result.
        client = null;
        log.info("Skyscanner plugin shut down");
    }

    // ── HTTP helper ─────────────────────────────────────────────────────────

    private String rapidApiGet(String path) throws Exception {
        // Path must start with "/" and its query values must already be URL-encoded, because it is
        // appended to baseUrl verbatim; the host header is derived from the configured base URL.
        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + path))
                .header("X-RapidAPI-Key", apiKey)
                .header("X-RapidAPI-Host", extractHost(baseUrl))
                .timeout(TIMEOUT)
                .GET()
                .build();

        // A blocking call; I/O errors and interruption propagate to the caller's catch through the
        // throws clause.
        HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
        // Any status of 400 or above becomes an McpPluginException that carries at most 1000
        // characters of the body; any lower status returns the body unchecked.
        if (res.statusCode() >= 400) {
            throw new McpPluginException("Skyscanner API error (HTTP " + res.statusCode() + "): "
                    + truncate(res.body(), 1000));
        }
        return res.body();
    }

    /**
     * URI.create throws on malformed syntax, and in that case the fixed default host is used for
     * the header instead.
     */
    private static String extractHost(String url) {
        try {
            return URI.create(url).getHost();
        } catch (Exception e) {
            return "sky-scanner3.p.rapidapi.com";
        }
    }

    // ── Tool: Search Flights ────────────────────────────────────────────────

    private class SearchFlightsTool implements McpTool {

        @Override
        public String name() {
            return "skyscanner.search_flights";
        }

        @Override
        public String description() {
            return "Search one-way or round-trip flights via Skyscanner. "
                    + "Returns prices, airlines, durations, and booking links.";
        }

        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("origin", "string", "Origin airport or city (IATA code, e.g. CDG)", true),
                    new ParameterDef("destination", "string", "Destination airport or city (IATA code, e.g. JFK)", true),
                    new ParameterDef("date", "string", "Departure date (YYYY-MM-DD)", true),
                    new ParameterDef("returnDate", "string", "Return date for round trip (YYYY-MM-DD, optional)", false),
                    new ParameterDef("adults", "number", "Number of adults (default: 1)", false)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            // str trims values and maps missing values, or values that print as "null", to "", so
            // the isBlank checks below cover all three cases.
            String origin = str(params, "origin");
            String destination = str(params, "destination");
            String date = str(params, "date");

            if (origin.isBlank()) return ToolResult.fail("origin is required (IATA code)");
            if (destination.isBlank()) return ToolResult.fail("destination is required (IATA code)");
            if (date.isBlank()) return ToolResult.fail("date is required (YYYY-MM-DD)");

            String returnDate = str(params, "returnDate");
            // Falls back to 1 when the value is absent or not an integer.
            int adults = num(params, "adults", 1);

            try {
                StringBuilder path = new StringBuilder();

                // A blank returnDate selects the one-way endpoint and a non-blank one selects
                // round-trip; the same test supplies the roundTrip flag passed to the formatter.
                if (returnDate.isBlank()) {
                    // One-way search
                    String endpoint = "/flights/search-one-way";
                    // Codes are upper-cased before encoding, so "cdg" is sent as "CDG"; the date
                    // is forwarded as given, without any format check.
                    path.append(endpoint)
                            .append("?fromEntityId=").append(enc(origin.toUpperCase()))
                            .append("&toEntityId=").append(enc(destination.toUpperCase()))
                            .append("&departDate=").append(enc(date));
                } else {
                    // Round-trip search
                    String endpoint = "/flights/search-roundtrip";
                    path.append(endpoint)
                            .append("?fromEntityId=").append(enc(origin.toUpperCase()))
                            .append("&toEntityId=").append(enc(destination.toUpperCase()))
                            .append("&departDate=").append(enc(date))
                            .append("&returnDate=").append(enc(returnDate));
                }

                // An int renders only as digits and a possible minus sign, so it is appended
                // without enc.
                path.append("&adults=").append(adults);

                String json = rapidApiGet(path.toString());
                return ToolResult.ok(formatFlightResults(json, origin, destination, !returnDate.isBlank()));
            } catch (Exception e) {
                // getMessage can be null, in which case the text ends in "null".
                return ToolResult.fail("Skyscanner flight search failed: " + e.getMessage());
            }
        }
    }

    /** Formats flight search results into a readable summary. */
    private String formatFlightResults(String json, String origin, String destination, boolean roundTrip) {
        // Builds a heading from the upper-cased route, then lists up to 10 itineraries, each
        // showing whichever of carrier, price, duration and stops its JSON fragment contains.
        StringBuilder sb = new StringBuilder();
        sb.append("Skyscanner flights: **").append(origin.toUpperCase())
                .append("** to **").append(destination.toUpperCase()).append("**");
        if (roundTrip) sb.append(" (round trip)");
        sb.append("\n\n");

        // Parse itineraries from the response — look for common fields
        // The RapidAPI response structure varies; we do best-effort extraction
        Pattern pricePattern = Pattern.compile("\"formatted\"\\s*:\\s*\"([^\"]+)\"");
        Pattern carrierPattern = Pattern.compile("\"name\"\\s*:\\s*\"([^\"]+)\"");
        Pattern durationPattern = Pattern.compile("\"durationInMinutes\"\\s*:\\s*(\\d+)");
        Pattern stopsPattern = Pattern.compile("\"stopCount\"\\s*:\\s*(\\d+)");

        // Try to extract itineraries array entries
        String[] itineraries = json.split("\"id\"\\s*:\\s*\"[^\"]*-[^\"]*\"");
        // The body is split at each "id" whose value contains a hyphen; the text before the first
        // such id is ignored because the loop starts at 1, and each later piece is treated as one
        // itinerary searched for the first match of each pattern.
        int count = 0;
        // count rises for every piece visited, even one with no matched fields, which then prints
        // only its number.
        for (int i = 1; i < itineraries.length && count < 10; i++) {
            String itin = itineraries[i];
            count++;

            String price = extractFirst(pricePattern, itin);
            String carrier = extractFirst(carrierPattern, itin);
            String durationMin = extractFirst(durationPattern, itin);
            String stops = extractFirst(stopsPattern, itin);

            sb.append("**").append(count).append(".** ");
            if (!carrier.isBlank()) sb.append(carrier).append(" | ");
            if (!price.isBlank()) sb.append("Price: ").append(price).append(" | ");
            if (!durationMin.isBlank()) {
                int mins = Integer.parseInt(durationMin);
                // For durationInMinutes 135, this prints "Duration: 2h 15m | ".
                sb.append("Duration: ").append(mins / 60).append("h ").append(mins % 60).append("m | ");
            }
            if (!stops.isBlank()) {
                int numStops = Integer.parseInt(stops);
                // For stopCount 0 this prints "Direct", and for 2 it prints "2 stop(s)"; when no
                // stop count is found, the line keeps the trailing " | " of the previous field.
                sb.append(numStops == 0 ? "Direct" : numStops + " stop(s)");
            }
            sb.append("\n");
        }

        // count is 0 only when no hyphenated id appeared in the body.
        if (count == 0) {
            sb.append("No flights found. Try different dates or airports.\n");
        } else {
            sb.append("\n_").append(count).append(" itinerary(ies) found._\n");
        }

        return sb.toString();
    }

    // ── Tool: Get Cheapest Month ────────────────────────────────────────────

    private class GetCheapestMonthTool implements McpTool {

        @Override
        public String name() {
            return "skyscanner.get_cheapest_month";
        }

        @Override
        public String description() {
            return "Find the cheapest prices for a route in a given month. "
                    + "Useful for flexible travelers looking for deals.";
        }

        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("origin", "string", "Origin IATA code (e.g. CDG)", true),
                    new ParameterDef("destination", "string", "Destination IATA code (e.g. BCN)", true),
                    new ParameterDef("year", "string", "Year (e.g. 2026)", true),
                    new ParameterDef("month", "string", "Month (1-12)", true)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            String origin = str(params, "origin");
            String destination = str(params, "destination");
            String year = str(params, "year");
            String month = str(params, "month");

            if (origin.isBlank()) return ToolResult.fail("origin is required");
            if (destination.isBlank()) return ToolResult.fail("destination is required");
            if (year.isBlank()) return ToolResult.fail("year is required");
            if (month.isBlank()) return ToolResult.fail("month is required");

            try {
                // A one-character month gets a leading zero, so "3" becomes "03" and the query
                // uses "2026-03"; "11" passes through unchanged.
                String formattedMonth = month.length() == 1 ? "0" + month : month;
                String path = "/flights/price-calendar"
                        + "?fromEntityId=" + enc(origin.toUpperCase())
                        + "&toEntityId=" + enc(destination.toUpperCase())
                        + "&yearMonth=" + enc(year + "-" + formattedMonth);

                // formattedMonth is passed on, so the heading shows the same zero-padded month
                // that was queried.
                String json = rapidApiGet(path);
                return ToolResult.ok(formatCheapestMonth(json, origin, destination, year, formattedMonth));
            } catch (Exception e) {
                return ToolResult.fail("Cheapest month search failed: " + e.getMessage());
            }
        }
    }

    /** Formats cheapest-month results. */
    private String formatCheapestMonth(String json, String origin, String dest, String year, String month) {
        // Lists one line per day entry, preferring the API's formatted price text and falling back
        // to the bare numeric amount.
        StringBuilder sb = new StringBuilder();
        sb.append("Cheapest prices: **").append(origin.toUpperCase())
                .append("** to **").append(dest.toUpperCase())
                .append("** in ").append(year).append("-").append(month).append("\n\n");

        // Parse price entries
        Pattern datePattern = Pattern.compile("\"day\"\\s*:\\s*\"([^\"]+)\"");
        // Looks inside a "price" object only up to its first closing brace, and accepts an amount
        // written quoted or unquoted, made of digits and dots.
        Pattern pricePattern = Pattern.compile("\"price\"\\s*:\\s*\\{[^}]*\"amount\"\\s*:\\s*\"?([\\d.]+)\"?", Pattern.DOTALL);
        Pattern formattedPattern = Pattern.compile("\"formatted\"\\s*:\\s*\"([^\"]+)\"");

        // Each piece after the first begins just after a "group" key's opening quote and is taken
        // as one day's entry.
        String[] entries = json.split("\"group\"\\s*:\\s*\"");
        int count = 0;
        // The cap of 31 covers the longest month; count only rises for pieces where a day or an
        // amount was found.
        for (int i = 1; i < entries.length && count < 31; i++) {
            String entry = entries[i];
            String day = extractFirst(datePattern, entry);
            String formatted = extractFirst(formattedPattern, entry);
            String amount = extractFirst(pricePattern, entry);

            if (!day.isBlank() || !amount.isBlank()) {
                count++;
                // A missing day label is replaced by "Day n", where n is the running count of
                // listed entries.
                sb.append("- **").append(day.isBlank() ? "Day " + count : day).append("**: ");
                sb.append(formatted.isBlank() ? amount : formatted).append("\n");
            }
        }

        // Also reached when pieces existed but none held a day or an amount.
        if (count == 0) {
            sb.append("No price data available for this month.\n");
        }

        return sb.toString();
    }

    // ── Tool: Autocomplete (Airports / Cities) ──────────────────────────────

    private class AutocompleteTool implements McpTool {

        @Override
        public String name() {
            return "skyscanner.autocomplete";
        }

        @Override
        public String description() {
            return "Search for airports and cities by name. Returns IATA codes, "
                    + "city names, and entity IDs for use in flight searches.";
        }

        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("query", "string", "City or airport name to search (e.g. Paris, Tokyo)", true)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            // The query keeps its case; only the flight tools upper-case their codes.
            String query = str(params, "query");
            if (query.isBlank()) return ToolResult.fail("query is required");

            try {
                // enc turns spaces into "+", so "New York" is sent as "New+York".
                String path = "/flights/auto-complete?query=" + enc(query);
                String json = rapidApiGet(path);
                return ToolResult.ok(formatAutocomplete(json, query));
            } catch (Exception e) {
                return ToolResult.fail("Autocomplete failed: " + e.getMessage());
            }
        }
    }

    /** Formats autocomplete results. */
    private String formatAutocomplete(String json, String query) {
        // Lists up to 10 places, each labelled by an IATA code or a skyId, followed by its title,
        // subtitle and entity id.
        StringBuilder sb = new StringBuilder();
        sb.append("Airports/cities matching **").append(query).append("**\n\n");

        // Parse entries
        Pattern namePattern = Pattern.compile("\"presentation\"\\s*:\\s*\\{[^}]*\"title\"\\s*:\\s*\"([^\"]+)\"", Pattern.DOTALL);
        // The remaining patterns each take the first value of their key within one entry's piece
        // of text.
        Pattern subtitlePattern = Pattern.compile("\"subtitle\"\\s*:\\s*\"([^\"]+)\"");
        Pattern entityIdPattern = Pattern.compile("\"entityId\"\\s*:\\s*\"([^\"]+)\"");
        Pattern iataPattern = Pattern.compile("\"iata\"\\s*:\\s*\"([^\"]+)\"");
        Pattern skyIdPattern = Pattern.compile("\"skyId\"\\s*:\\s*\"([^\"]+)\"");

        // Splitting on "entityType" makes each piece after the first one result, beginning right
        // after that key's opening quote.
        String[] entries = json.split("\"entityType\"\\s*:\\s*\"");
        int count = 0;
        // Every piece counts toward the limit of 10, whether or not any field in it matched.
        for (int i = 1; i < entries.length && count < 10; i++) {
            String entry = entries[i];
            count++;

            String name = extractFirst(namePattern, entry);
            String subtitle = extractFirst(subtitlePattern, entry);
            String entityId = extractFirst(entityIdPattern, entry);
            String iata = extractFirst(iataPattern, entry);
            String skyId = extractFirst(skyIdPattern, entry);

            sb.append("- ");
            // The IATA code is preferred; skyId is shown only when no IATA code is present, and
            // without either the line starts with the name.
            if (!iata.isBlank()) sb.append("**").append(iata).append("** — ");
            else if (!skyId.isBlank()) sb.append("**").append(skyId).append("** — ");
            sb.append(name.isBlank() ? "(unnamed)" : name);
            if (!subtitle.isBlank()) sb.append(" (").append(subtitle).append(")");
            if (!entityId.isBlank()) sb.append(" [ID: ").append(entityId).append("]");
            sb.append("\n");
        }

        if (count == 0) {
            sb.append("No results found.\n");
        }

        return sb.toString();
    }

    // ── Utility helpers ─────────────────────────────────────────────────────

    private static String enc(String s) {
        // This is form encoding rather than path encoding: spaces become "+" and reserved
        // characters become %XX sequences in UTF-8.
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String str(Map<String, Object> params, String key) {
        Object v = params.get(key);
        if (v == null) return "";
        String s = String.valueOf(v);
        // An explicit string "null" counts as missing; other values are trimmed, so "  CDG "
        // becomes "CDG".
        return "null".equals(s) ? "" : s.trim();
    }

    private static int num(Map<String, Object> params, String key, int defaultValue) {
        Object v = params.get(key);
        if (v == null) return defaultValue;
        // Numeric values are truncated toward zero, so 2.9 gives 2.
        if (v instanceof Number n) return n.intValue();
        try {
            // Strings such as "3" parse, while "3.0" or "two" throw and fall back to the default.
            return Integer.parseInt(String.valueOf(v));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static String extractFirst(Pattern pattern, String text) {
        Matcher m = pattern.matcher(text);
        // Returns group 1 of the first match, or "" when there is none; every caller tests the
        // result with isBlank.
        return m.find() ? m.group(1) : "";
    }

    private static String truncate(String s, int max) {
        if (s == null) return "";
        // The "..." is added only when text is cut, so the result is at most max plus three
        // characters.
        return s.length() > max ? s.substring(0, max) + "..." : s;
    }
}
