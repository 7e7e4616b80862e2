/*
 * Exposes four travel-search tools (flight offers, cheapest dates, hotels by city, airport lookup)
 * over a remote REST API and turns each JSON reply into a short Markdown summary. initialize must
 * run first: it stores the credentials and base URL and builds the HTTP client that every request
 * reuses. Each tool's execute checks its parameters, builds a query path and calls amadeusGet,
 * which attaches a cached client-credentials bearer token from getAccessToken. A formatter then
 * reads the reply with regular expressions rather than a JSON parser, after splitting it on each
 * record's "type" marker. shutdown drops the client and token, so isConnected reports false until
 * the next initialize.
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
 * Amadeus flight and hotel search plugin.
 * <p>
 * Provides flight search, hotel search, cheapest dates, and airport lookup
 * using the Amadeus REST API with OAuth2 client credentials authentication.
 * Automatically handles token refresh.
 */
public final class AmadeusPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(AmadeusPlugin.class);
    private static final Duration TIMEOUT = Duration.ofSeconds(30);
    /**
     * Fallback token lifetime used when the token reply has no expires_in: 1,800,000 − 1,000 =
     * 1,799,000 ms. getAccessToken subtracts a further 10 seconds from it.
     */
    private static final long TOKEN_TTL_MS = 1800_000 - 1000;

    /**
     * Null until initialize runs and again after shutdown; isConnected and every request depend on
     * it being set.
     */
    private HttpClient client;
    private String apiKey;
    private String apiSecret;
    private String baseUrl;

    /**
     * Cached bearer token shared by all tool instances; it is volatile so a value written in the
     * synchronized refresh is visible to readers on other threads.
     */
    private volatile String accessToken;
    /**
     * Epoch milliseconds after which the cached token is treated as stale and fetched again.
     */
    private volatile long tokenExpiresAt;

    @Override public String pluginId() { return "amadeus"; }
    @Override public String displayName() { return "Amadeus Flight Search"; }
    @Override public String description() { return "Search flights, find cheapest travel dates, search hotels, and look up airport information via the Amadeus API."; }
    /**
     * The client check comes first, so apiKey, which is still null before initialize, is never
     * dereferenced in that case.
     */
    @Override public boolean isConnected() { return client != null && !apiKey.isBlank(); }

    @Override
    public List<ConfigField> getConfigFields() {
        // The key and secret are declared as password fields; only the base URL is plain text with
        // a default.
        return List.of(
                ConfigField.password("apiKey", "Amadeus API Key"),
                ConfigField.password("apiSecret", "Amadeus API Secret"),
                ConfigField.text("baseUrl", "API Base URL", "https://test.api.amadeus.com")
        );
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        // Missing keys become empty strings, so the blank checks below reject both absent and
        // whitespace-only credentials.
        this.apiKey = config.getOrDefault("apiKey", "");
        this.apiSecret = config.getOrDefault("apiSecret", "");
        this.baseUrl = config.getOrDefault("baseUrl", "https://test.api.amadeus.com").replaceAll("/$", "");

        // Validation runs after the fields are assigned, so a failed initialize still leaves the
        // client null and the plugin disconnected.
        if (this.apiKey.isBlank()) throw new IllegalArgumentException("Amadeus API Key is required.");
        if (this.apiSecret.isBlank()) throw new IllegalArgumentException("Amadeus API Secret is required.");

        // A single client is built here and reused by every tool call and token request, with the
        // same 30-second limit as the per-request timeouts.
        this.client = HttpClient.newBuilder()
                .connectTimeout(TIMEOUT)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
        log.info("Amadeus plugin initialized: baseUrl={}", this.baseUrl);
    }

    @Override
    public List<McpTool> getTools() {
        // Returns fresh inner-class instances on each call; they carry no state of their own and
        // use this plugin's client, base URL and token.
        return List.of(
                new SearchFlightsTool(),
                new SearchCheapestDatesTool(),
                new SearchHotelsTool(),
                new GetAirportTool()
        );
    }

    @Override
    public void shutdown() {
        client = null;
        accessToken = null;
        log.info("Amadeus plugin shut down");
    }

    /** Obtain or refresh the OAuth2 access token. */
    private synchronized String getAccessToken() throws Exception {
        // The fast path returns the cached token while it is unexpired; synchronization makes
        // concurrent callers wait for a single refresh instead of each posting to the token
        // endpoint.
        if (accessToken != null && System.currentTimeMillis() < tokenExpiresAt) {
            return accessToken;
        }
        // Builds a form-encoded client-credentials body; enc escapes the key and secret so
        // characters such as "&" or "=" cannot split the form fields.
        String body = "grant_type=client_credentials&client_id=" + enc(apiKey)
                + "&client_secret=" + enc(apiSecret);
        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/v1/security/oauth2/token"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .timeout(TIMEOUT)
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build();
        // Any status other than 200 is fatal here; only the first 500 characters of the reply go
        // into the exception message.
        HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() != 200) {
            throw new McpPluginException("Amadeus OAuth failed (HTTP " + res.statusCode() + "): " + truncate(res.body(), 500));
        }
        // extractJson accepts quoted or bare values, so the same helper reads both the string
        // token and the numeric expires_in.
        String token = extractJson(res.body(), "access_token");
        if (token.isBlank()) {
            throw new McpPluginException("Amadeus OAuth response missing access_token: " + truncate(res.body(), 500));
        }
        accessToken = token;
        String expiresIn = extractJson(res.body(), "expires_in");
        // expires_in is in seconds. For example, 1799 gives ttl 1,799,000 ms. A non-numeric value
        // makes Long.parseLong throw, and the exception reaches the caller.
        long ttl = expiresIn.isBlank() ? TOKEN_TTL_MS : Long.parseLong(expiresIn) * 1000;
        // Expiry is set 10 seconds early so a token is not sent right as it lapses. With ttl
        // 1,799,000 the token is reused for 1,789,000 ms, about 29 minutes 49 seconds.
        tokenExpiresAt = System.currentTimeMillis() + ttl - 10_000;
        log.debug("Amadeus OAuth token obtained, expires in {}s", ttl / 1000);
        return accessToken;
    }

    /** Make an authenticated Amadeus API GET request. */
    private String amadeusGet(String path) throws Exception {
        // Every request gets a token first, which may trigger a blocking POST to the token
        // endpoint when the cache is empty or stale.
        String token = getAccessToken();
        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + path))
                .header("Authorization", "Bearer " + token)
                .timeout(TIMEOUT)
                .GET()
                .build();
        HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
        // Clearing the field forces getAccessToken past its cache check, so the retry always uses
        // a freshly fetched token.
        if (res.statusCode() == 401) {
            // Token expired, refresh and retry once
            accessToken = null;
            token = getAccessToken();
            req = HttpRequest.newBuilder()
                    .uri(URI.create(baseUrl + path))
                    .header("Authorization", "Bearer " + token)
                    .timeout(TIMEOUT)
                    .GET()
                    .build();
            res = client.send(req, HttpResponse.BodyHandlers.ofString());
        }
        // A 401 on the retry also lands here, so at most two API calls are made per request; error
        // bodies are cut to 1,000 characters.
        if (res.statusCode() >= 400) {
            throw new McpPluginException("Amadeus API error (HTTP " + res.statusCode() + "): " + truncate(res.body(), 1000));
        }
        return res.body();
    }

    // ── Tool: Search flights ───────────────────────────────────────────────────

    private class SearchFlightsTool implements McpTool {
        @Override public String name() { return "amadeus.search_flights"; }
        @Override public String description() { return "Search flights by origin, destination, date, and number of passengers. Returns a formatted list of flights with price, airline, duration, and stops."; }

        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("origin", "string", "Origin airport IATA code (e.g. CDG, JFK, LHR)", true),
                    new ParameterDef("destination", "string", "Destination airport IATA code (e.g. NRT, LAX)", true),
                    new ParameterDef("departureDate", "string", "Departure date (YYYY-MM-DD)", true),
                    new ParameterDef("returnDate", "string", "Return date for round trip (YYYY-MM-DD, optional)", false),
                    new ParameterDef("adults", "number", "Number of adult passengers (default: 1)", false),
                    new ParameterDef("currencyCode", "string", "Currency code (default: EUR)", false)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            // str returns "" for absent or null values, so a single isBlank check rejects missing,
            // null and whitespace-only inputs.
            String origin = str(params, "origin");
            String destination = str(params, "destination");
            String departureDate = str(params, "departureDate");
            if (origin.isBlank()) return ToolResult.fail("origin is required (IATA code, e.g. CDG)");
            if (destination.isBlank()) return ToolResult.fail("destination is required (IATA code, e.g. NRT)");
            if (departureDate.isBlank()) return ToolResult.fail("departureDate is required (YYYY-MM-DD)");

            String returnDate = str(params, "returnDate");
            // A non-numeric adults value falls back to 1 rather than failing; decimals such as 2.7
            // are truncated to 2.
            int adults = num(params, "adults", 1);
            String currency = str(params, "currencyCode");
            if (currency.isBlank()) currency = "EUR";

            try {
                // Airport and currency codes are upper-cased before encoding, so "cdg" and "CDG"
                // send the same query; dates are passed through unchecked.
                StringBuilder path = new StringBuilder("/v2/shopping/flight-offers?");
                path.append("originLocationCode=").append(enc(origin.toUpperCase()));
                path.append("&destinationLocationCode=").append(enc(destination.toUpperCase()));
                path.append("&departureDate=").append(enc(departureDate));
                // The return date is added only when given, which turns the search into a round
                // trip.
                if (!returnDate.isBlank()) path.append("&returnDate=").append(enc(returnDate));
                path.append("&adults=").append(adults);
                path.append("&currencyCode=").append(enc(currency.toUpperCase()));
                // The request asks for at most 10 offers, matching the formatter's display cap of
                // 10.
                path.append("&max=10");

                String json = amadeusGet(path.toString());
                return ToolResult.ok(formatFlightOffers(json, origin, destination, currency));
            } catch (Exception e) {
                // Every failure, including HTTP errors, OAuth errors and network exceptions,
                // becomes a failed ToolResult carrying the exception message, so execute does not
                // throw.
                return ToolResult.fail("Flight search failed: " + e.getMessage());
            }
        }
    }

    private String formatFlightOffers(String json, String origin, String destination, String currency) {
        StringBuilder sb = new StringBuilder();
        // Echoes the caller's codes upper-cased, not values read from the reply.
        sb.append("Flight offers from **").append(origin.toUpperCase()).append("** to **").append(destination.toUpperCase()).append("**\n\n");

        // Parse the Amadeus response format
        Pattern offerPattern = Pattern.compile(
                "\"price\"\\s*:\\s*\\{[^}]*\"total\"\\s*:\\s*\"([^\"]+)\"", Pattern.DOTALL);
        // duration, carrier and first departure are each taken from the first match inside an
        // offer chunk.
        Pattern durationPattern = Pattern.compile("\"duration\"\\s*:\\s*\"([^\"]+)\"");
        Pattern carrierPattern = Pattern.compile("\"carrierCode\"\\s*:\\s*\"([^\"]+)\"");
        Pattern stopsPattern = Pattern.compile("\"numberOfStops\"\\s*:\\s*(\\d+)");
        Pattern segmentPattern = Pattern.compile(
                "\"departure\"\\s*:\\s*\\{[^}]*\"iataCode\"\\s*:\\s*\"([^\"]+)\"[^}]*\"at\"\\s*:\\s*\"([^\"]+)\"", Pattern.DOTALL);

        // Splitting on the offer's type marker leaves the reply preamble in element 0, so the loop
        // starts at 1 and each later element holds one offer's text.
        String[] offers = json.split("\"type\"\\s*:\\s*\"flight-offer\"");
        int count = 0;
        for (int i = 1; i < offers.length && count < 10; i++) {
            String offer = offers[i];
            count++;
            // The price pattern's [^}]* keeps the match inside the first price object, so "total"
            // is read from that object and not from a nested or later block.
            String price = extractFirst(offerPattern, offer);
            String duration = extractFirst(durationPattern, offer);
            // Only the first carrierCode in the offer is shown, which is the first segment's.
            // Stops cover the first itinerary: connections between segments plus technical stops.
            String carrier = extractFirst(carrierPattern, offer);
            // This first numberOfStops is only a fallback, used when the offer has no "segments"
            // key.
            String stops = extractFirst(stopsPattern, offer);
            // Element 1 is the text after the first "segments" key up to the next one, so only the
            // first itinerary's segments are counted.
            String[] itineraries = offer.split("\"segments\"\\s*:");
            if (itineraries.length > 1) {
                Matcher stopsMatcher = stopsPattern.matcher(itineraries[1]);
                int segments = 0;
                int technicalStops = 0;
                while (stopsMatcher.find()) {
                    segments++;
                    technicalStops += Integer.parseInt(stopsMatcher.group(1));
                }
                // Each numberOfStops match counts one segment. For example, two segments with 0
                // and 1 technical stops give 1 + 2 − 1 = 2 stops, while a single segment with 0
                // gives "Direct".
                if (segments > 0) stops = String.valueOf(technicalStops + segments - 1);
            }

            sb.append("**").append(count).append(".** ");
            if (!carrier.isBlank()) sb.append("Airline: ").append(carrier).append(" | ");
            if (!price.isBlank()) sb.append("Price: ").append(price).append(" ").append(currency).append(" | ");
            if (!duration.isBlank()) sb.append("Duration: ").append(formatDuration(duration)).append(" | ");
            if (!stops.isBlank()) {
                // The value is safe to parse because both sources of stops are digit-only regex
                // captures or a computed integer.
                int numStops = Integer.parseInt(stops);
                sb.append(numStops == 0 ? "Direct" : numStops + " stop(s)");
            }
            sb.append("\n");

            // Takes the first departure object in the offer, meaning the first segment's origin,
            // and shows its timestamp with the ISO "T" separator replaced by a space.
            Matcher segMatcher = segmentPattern.matcher(offer);
            if (segMatcher.find()) {
                sb.append("   Departs: ").append(segMatcher.group(1)).append(" at ").append(segMatcher.group(2).replace("T", " ")).append("\n");
            }
            sb.append("\n");
        }
        // count grows for every chunk after the split, even when no field matched, so an offer
        // still gets a numbered line with only its stop count.
        if (count == 0) {
            sb.append("No flights found for this route and date.\n");
        } else {
            sb.append("_").append(count).append(" offer(s) found._\n");
        }
        return sb.toString();
    }

    // ── Tool: Search cheapest dates ────────────────────────────────────────────

    private class SearchCheapestDatesTool implements McpTool {
        @Override public String name() { return "amadeus.search_cheapest_dates"; }
        @Override public String description() { return "Find the cheapest travel dates for a given route. Useful for flexible travelers looking for the best deals."; }

        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("origin", "string", "Origin IATA code (e.g. PAR, LON)", true),
                    new ParameterDef("destination", "string", "Destination IATA code", true),
                    new ParameterDef("departureDate", "string", "Month to search (YYYY-MM)", true)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            String origin = str(params, "origin");
            String destination = str(params, "destination");
            String departureDate = str(params, "departureDate");
            if (origin.isBlank()) return ToolResult.fail("origin is required");
            if (destination.isBlank()) return ToolResult.fail("destination is required");
            if (departureDate.isBlank()) return ToolResult.fail("departureDate is required (YYYY-MM)");

            try {
                // The month string is passed as given; no YYYY-MM check is made here.
                String path = "/v1/shopping/flight-dates?origin=" + enc(origin.toUpperCase())
                        + "&destination=" + enc(destination.toUpperCase())
                        + "&departureDate=" + enc(departureDate);
                String json = amadeusGet(path);
                return ToolResult.ok(formatCheapestDates(json, origin, destination));
            } catch (Exception e) {
                return ToolResult.fail("Cheapest dates search failed: " + e.getMessage());
            }
        }
    }

    private String formatCheapestDates(String json, String origin, String destination) {
        StringBuilder sb = new StringBuilder();
        sb.append("Cheapest dates from **").append(origin.toUpperCase()).append("** to **").append(destination.toUpperCase()).append("**\n\n");

        // The lazy .*? pairs each departureDate with the nearest following price total in the same
        // entry.
        Pattern datePattern = Pattern.compile(
                "\"departureDate\"\\s*:\\s*\"([^\"]+)\".*?\"price\"\\s*:\\s*\\{[^}]*\"total\"\\s*:\\s*\"([^\"]+)\"",
                Pattern.DOTALL);
        String[] entries = json.split("\"type\"\\s*:\\s*\"flight-date\"");
        int count = 0;
        // Shows at most 15 dates; entries the pattern cannot match are skipped and not counted.
        for (int i = 1; i < entries.length && count < 15; i++) {
            Matcher m = datePattern.matcher(entries[i]);
            if (m.find()) {
                count++;
                // The currency label is fixed as EUR whatever the reply contains.
                sb.append("- **").append(m.group(1)).append("**: ").append(m.group(2)).append(" EUR\n");
            }
        }
        if (count == 0) {
            sb.append("No cheap date results found.\n");
        } else {
            sb.append("\n_").append(count).append(" date(s) with prices._\n");
        }
        return sb.toString();
    }

    // ── Tool: Search hotels ────────────────────────────────────────────────────

    private class SearchHotelsTool implements McpTool {
        @Override public String name() { return "amadeus.search_hotels"; }
        @Override public String description() { return "Search hotels by city IATA code. Returns a list of hotels available in the specified city."; }

        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("cityCode", "string", "City IATA code (e.g. PAR, LON, NYC)", true),
                    new ParameterDef("checkInDate", "string", "Check-in date (YYYY-MM-DD)", false),
                    new ParameterDef("checkOutDate", "string", "Check-out date (YYYY-MM-DD)", false),
                    new ParameterDef("adults", "number", "Number of adults (default: 1)", false),
                    new ParameterDef("priceRange", "string", "Price range filter (e.g. 100-300)", false)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            String cityCode = str(params, "cityCode");
            if (cityCode.isBlank()) return ToolResult.fail("cityCode is required (e.g. PAR, LON)");

            try {
                // Only the city code is sent; the dates, adults and price range parameters
                // declared above are not added to the query.
                String path = "/v1/reference-data/locations/hotels/by-city?cityCode=" + enc(cityCode.toUpperCase());
                String json = amadeusGet(path);
                return ToolResult.ok(formatHotels(json, cityCode));
            } catch (Exception e) {
                return ToolResult.fail("Hotel search failed: " + e.getMessage());
            }
        }
    }

    private String formatHotels(String json, String cityCode) {
        StringBuilder sb = new StringBuilder();
        sb.append("Hotels in **").append(cityCode.toUpperCase()).append("**\n\n");

        Pattern namePattern = Pattern.compile("\"name\"\\s*:\\s*\"([^\"]+)\"");
        Pattern hotelIdPattern = Pattern.compile("\"hotelId\"\\s*:\\s*\"([^\"]+)\"");
        // Reads the numeric value inside the distance object, then lazily the first unit that
        // follows it, for example " — 1.2 KM from center".
        Pattern distancePattern = Pattern.compile("\"distance\"\\s*:\\s*\\{[^}]*\"value\"\\s*:\\s*([\\d.]+).*?\"unit\"\\s*:\\s*\"([^\"]+)\"", Pattern.DOTALL);

        // Splitting on the hotel type marker yields one chunk per hotel after the preamble in
        // element 0.
        String[] entries = json.split("\"type\"\\s*:\\s*\"hotel\"");
        int count = 0;
        for (int i = 1; i < entries.length && count < 20; i++) {
            String entry = entries[i];
            String name = extractFirst(namePattern, entry);
            String hotelId = extractFirst(hotelIdPattern, entry);
            // Hotels without a name are skipped, so numbering stays consecutive and at most 20
            // named hotels are listed.
            if (!name.isBlank()) {
                count++;
                sb.append("**").append(count).append(".** ").append(name);
                if (!hotelId.isBlank()) sb.append(" (ID: ").append(hotelId).append(")");
                Matcher distMatcher = distancePattern.matcher(entry);
                if (distMatcher.find()) sb.append(" — ").append(distMatcher.group(1)).append(" ").append(distMatcher.group(2)).append(" from center");
                sb.append("\n");
            }
        }
        if (count == 0) {
            sb.append("No hotels found for this city.\n");
        } else {
            sb.append("\n_").append(count).append(" hotel(s) found._\n");
        }
        return sb.toString();
    }

    // ── Tool: Get airport info ─────────────────────────────────────────────────

    private class GetAirportTool implements McpTool {
        @Override public String name() { return "amadeus.get_airport"; }
        @Override public String description() { return "Look up airport information by city or airport name. Returns IATA codes, airport names, and locations."; }

        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("keyword", "string", "City or airport name to search (e.g. Paris, Heathrow)", true)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            String keyword = str(params, "keyword");
            if (keyword.isBlank()) return ToolResult.fail("keyword is required");

            try {
                // The keyword is URL-encoded without changing case, since it is free text such as
                // a city name.
                String path = "/v1/reference-data/locations?subType=AIRPORT&keyword=" + enc(keyword);
                String json = amadeusGet(path);
                return ToolResult.ok(formatAirports(json, keyword));
            } catch (Exception e) {
                return ToolResult.fail("Airport lookup failed: " + e.getMessage());
            }
        }
    }

    private String formatAirports(String json, String keyword) {
        StringBuilder sb = new StringBuilder();
        sb.append("Airports matching **").append(keyword).append("**\n\n");

        Pattern iataPattern = Pattern.compile("\"iataCode\"\\s*:\\s*\"([^\"]+)\"");
        Pattern namePattern = Pattern.compile("\"name\"\\s*:\\s*\"([^\"]+)\"");
        Pattern cityPattern = Pattern.compile("\"cityName\"\\s*:\\s*\"([^\"]+)\"");
        Pattern countryPattern = Pattern.compile("\"countryName\"\\s*:\\s*\"([^\"]+)\"");

        // Each chunk after element 0 is one location record; the first iataCode, name, cityName
        // and countryName inside it are used.
        String[] entries = json.split("\"type\"\\s*:\\s*\"location\"");
        int count = 0;
        for (int i = 1; i < entries.length && count < 10; i++) {
            String entry = entries[i];
            String iata = extractFirst(iataPattern, entry);
            String name = extractFirst(namePattern, entry);
            String city = extractFirst(cityPattern, entry);
            String country = extractFirst(countryPattern, entry);
            // Only records with an IATA code are listed, capped at 10; unlike the other
            // formatters, no closing count line is added.
            if (!iata.isBlank()) {
                count++;
                sb.append("- **").append(iata).append("** — ").append(name);
                if (!city.isBlank()) sb.append(", ").append(city);
                if (!country.isBlank()) sb.append(", ").append(country);
                sb.append("\n");
            }
        }
        if (count == 0) {
            sb.append("No airports found.\n");
        }
        return sb.toString();
    }

    // ── Helpers ────────────────────────────────────────────────────────────────

    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    /**
     * Treats a missing key, a null value and the literal text "null" as empty; any other value is
     * stringified and trimmed.
     */
    private static String str(Map<String, Object> params, String key) {
        Object v = params.get(key);
        if (v == null) return "";
        String s = String.valueOf(v);
        return "null".equals(s) ? "" : s.trim();
    }

    private static int num(Map<String, Object> params, String key, int defaultValue) {
        Object v = params.get(key);
        if (v == null) return defaultValue;
        // Numbers are narrowed with intValue; strings are parsed, and anything unparseable such as
        // "1.5" or "two" returns the default.
        if (v instanceof Number n) return n.intValue();
        try { return Integer.parseInt(String.valueOf(v)); } catch (NumberFormatException e) { return defaultValue; }
    }

    private static String extractJson(String json, String field) {
        // The optional quotes and the stop set of quote, whitespace, comma and brace let this
        // capture both "abc" string values and bare numbers such as 1799. Only the first
        // occurrence of the field is returned.
        Matcher m = Pattern.compile("\"" + field + "\"\\s*:\\s*\"?([^\"\\s,}]+)\"?").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    private static String extractFirst(Pattern pattern, String text) {
        Matcher m = pattern.matcher(text);
        return m.find() ? m.group(1) : "";
    }

    /**
     * When text is cut, "..." is appended, so the result can be up to max + 3 characters.
     */
    private static String truncate(String s, int max) {
        if (s == null) return "";
        return s.length() > max ? s.substring(0, max) + "..." : s;
    }

    private static String formatDuration(String iso) {
        // Parse ISO 8601 duration e.g. "PT8H30M" → "8h 30m"
        if (iso == null || !iso.startsWith("PT")) return iso;
        // Strips the "PT" prefix and keeps only the hour and minute parts. "PT45M" gives "45m",
        // "PT8H" gives "8h" after the trim, and a value without the prefix, such as "P1DT2H", is
        // returned unchanged.
        String clean = iso.substring(2);
        StringBuilder result = new StringBuilder();
        Matcher hm = Pattern.compile("(\\d+)H").matcher(clean);
        if (hm.find()) result.append(hm.group(1)).append("h ");
        Matcher mm = Pattern.compile("(\\d+)M").matcher(clean);
        if (mm.find()) result.append(mm.group(1)).append("m");
        // trim removes the trailing space left when hours are present but minutes are not.
        return result.toString().trim();
    }
}
