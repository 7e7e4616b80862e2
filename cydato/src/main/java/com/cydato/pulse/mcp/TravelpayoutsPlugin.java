/*
 * Exposes four flight-data tools (cheapest tickets, a monthly price calendar, special-offer routes
 * and airline lookup), all of which call one HTTP JSON API through the shared apiGet helper.
 * initialize must run first: it reads the token and base URL, rejects a blank token and builds the
 * HttpClient that every tool request then uses, while shutdown drops that client. Each tool's
 * execute reads its parameters with str, rejects blanks before any network call, builds a
 * URL-encoded query path and passes the response body to a matching format method. The format
 * methods pick fields out of the raw JSON text with regular expressions rather than a parser and
 * return Markdown, and any exception on the way becomes a failed ToolResult.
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
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plugin for Travelpayouts (Aviasales) — cheap flight tickets, price calendars,
 * popular/special-offer routes, and airline information.
 *
 * <p>Uses the Travelpayouts API:
 * <ul>
 *   <li>{@code api.travelpayouts.com/aviasales/v3/prices_for_dates} — cheapest tickets</li>
 *   <li>{@code api.travelpayouts.com/aviasales/v3/get_special_offers} — popular / special offers</li>
 *   <li>{@code api.travelpayouts.com/data/en/airlines.json} — airline directory</li>
 * </ul>
 *
 * <p>All requests are GET-only. Authentication is via a single
 * {@code token} query parameter.
 */
public final class TravelpayoutsPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(TravelpayoutsPlugin.class);

    /**
     * Serves both as the client's connect timeout and as each request's own timeout, so each of
     * those limits is 30 seconds.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(30);

    /**
     * Set by initialize and cleared by shutdown; apiGet sends every request through it.
     */
    private HttpClient client;
    /**
     * Never blank once initialize returns; apiGet appends it as the token query parameter on every
     * request.
     */
    private String apiToken;
    /**
     * Stored without a trailing slash so that apiGet can append paths that begin with '/'.
     */
    private String baseUrl;

    // ── Lifecycle ──────────────────────────────────────────────

    @Override
    public String pluginId() {
        // The tool names returned by getTools all start with this id followed by a dot.
        return "travelpayouts";
    }

    @Override
    public String displayName() {
        return "Travelpayouts Cheap Flights";
    }

    @Override
    public String description() {
        return "Find cheap flights, price calendars, popular routes, and airline info via the free Travelpayouts (Aviasales) API.";
    }

    @Override
    public boolean isConnected() {
        // True only after initialize has passed its blank-token check and built a client, and
        // false again once shutdown clears the client.
        return client != null && !apiToken.isBlank();
    }

    @Override
    public List<ConfigField> getConfigFields() {
        // The keys match the ones initialize reads, and the default base URL here repeats the
        // fallback used there.
        return List.of(
                ConfigField.password("apiToken", "Travelpayouts API Token (free at travelpayouts.com)"),
                ConfigField.text("baseUrl", "API Base URL", "https://api.travelpayouts.com")
        );
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        // A missing token becomes an empty string, so the blank check below rejects both the
        // missing and the blank case with one message.
        this.apiToken = config.getOrDefault("apiToken", "");
        // The regex strips a single trailing slash: a base ending in 'com/' becomes 'com', and one
        // ending in 'com//' keeps one slash.
        this.baseUrl = config.getOrDefault("baseUrl", "https://api.travelpayouts.com")
                .replaceAll("/$", "");

        // The check comes before the client is built, so a rejected config never creates a new
        // client.
        if (apiToken.isBlank()) {
            throw new IllegalArgumentException("Travelpayouts API token is required.");
        }

        // Redirect.NORMAL follows redirects except those from HTTPS to HTTP.
        this.client = HttpClient.newBuilder()
                .connectTimeout(TIMEOUT)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();

        log.info("Travelpayouts plugin initialized: baseUrl={}", baseUrl);
    }

    @Override
    public List<McpTool> getTools() {
        // Builds new tool objects on each call; as inner classes they read the plugin's current
        // client and token every time they execute.
        return List.of(
                new CheapestTicketsTool(),
                new PricesCalendarTool(),
                new PopularRoutesTool(),
                new AirlineInfoTool()
        );
    }

    @Override
    public void shutdown() {
        // Only the client reference is dropped; the token and base URL stay, but isConnected now
        // reports false.
        this.client = null;
        log.info("Travelpayouts plugin shut down");
    }

    // ── HTTP helper ────────────────────────────────────────────

    private String apiGet(String path) throws Exception {
        // Append API token as query param
        String separator = path.contains("?") ? "&" : "?";
        // A path that already has a query gets '&token=...', e.g. '/x?origin=MOW&token=...', while
        // the bare airline path gets '?token=...'; the token is encoded so reserved characters
        // cannot break up the query.
        String fullPath = path + separator + "token=" + enc(apiToken);

        // URI.create throws IllegalArgumentException on a malformed result; every caller catches
        // Exception and turns it into a failed ToolResult.
        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + fullPath))
                .header("Accept", "application/json")
                .timeout(TIMEOUT)
                .GET()
                .build();

        // The whole body is buffered as a string; IOException or InterruptedException from send
        // propagate through the throws clause.
        HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());

        // Any status of 400 or above becomes an exception carrying at most 1000 characters of the
        // body, and any lower status returns the body as it is.
        if (res.statusCode() >= 400) {
            throw new McpPluginException("Travelpayouts API error (HTTP "
                    + res.statusCode() + "): " + truncate(res.body(), 1000));
        }

        return res.body();
    }

    // ── Tool implementations ───────────────────────────────────

    // ── 1. Cheapest Tickets ────────────────────────────────────

    private class CheapestTicketsTool implements McpTool {
        @Override
        public String name() {
            return "travelpayouts.cheapest_tickets";
        }

        @Override
        public String description() {
            return "Find the cheapest tickets for a route and month. Returns prices, airlines, departure dates, and transfer info.";
        }

        @Override
        public List<ParameterDef> parameters() {
            // returnAt is the only optional parameter; execute adds return_at to the query only
            // when it is non-blank.
            return List.of(
                    new ParameterDef("origin", "string", "Origin IATA code (e.g. MOW, PAR, NYC)", true),
                    new ParameterDef("destination", "string", "Destination IATA code", true),
                    new ParameterDef("departureAt", "string", "Departure month (YYYY-MM)", true),
                    new ParameterDef("returnAt", "string", "Return month (YYYY-MM, optional for round trip)", false)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            // str turns absent or null values into empty strings, so the blank checks below cover
            // missing, null and whitespace-only input.
            String origin = str(params, "origin");
            String destination = str(params, "destination");
            String departureAt = str(params, "departureAt");

            // Validation returns before any HTTP call, so bad input never reaches the API.
            if (origin.isBlank()) return ToolResult.fail("origin is required (IATA code)");
            if (destination.isBlank()) return ToolResult.fail("destination is required (IATA code)");
            if (departureAt.isBlank()) return ToolResult.fail("departureAt is required (YYYY-MM)");

            String returnAt = str(params, "returnAt");

            try {
                StringBuilder path = new StringBuilder("/aviasales/v3/prices_for_dates?");
                // Codes are uppercased before encoding, so 'mow' is sent as 'MOW'.
                path.append("origin=").append(enc(origin.toUpperCase()));
                path.append("&destination=").append(enc(destination.toUpperCase()));
                path.append("&departure_at=").append(enc(departureAt));
                if (!returnAt.isBlank()) {
                    path.append("&return_at=").append(enc(returnAt));
                }
                // The API is asked for results sorted by price and capped at 15, which matches the
                // 15-ticket cap in the formatter.
                path.append("&sorting=price&limit=15");

                String json = apiGet(path.toString());
                return ToolResult.ok(formatCheapestTickets(json, origin, destination));
            } catch (Exception e) {
                // Failures from the HTTP layer and from parsing in the formatter both end up here,
                // with the exception message as the result text.
                return ToolResult.fail("Cheapest tickets search failed: " + e.getMessage());
            }
        }
    }

    /**
     * Each field comes from the first regex match within one ticket's slice of text, so a field
     * missing from a ticket is never taken from the ticket after it.
     */
    private String formatCheapestTickets(String json, String origin, String destination) {
        StringBuilder sb = new StringBuilder();
        sb.append("Cheapest tickets: **").append(origin.toUpperCase())
                .append("** to **").append(destination.toUpperCase()).append("**\n\n");

        // Fields read from each ticket object
        Pattern pricePattern = Pattern.compile("\"price\"\\s*:\\s*(\\d+)");
        Pattern airlinePattern = Pattern.compile("\"airline\"\\s*:\\s*\"([^\"]+)\"");
        Pattern departureDatePattern = Pattern.compile("\"departure_at\"\\s*:\\s*\"([^\"]+)\"");
        Pattern returnDatePattern = Pattern.compile("\"return_at\"\\s*:\\s*\"([^\"]+)\"");
        // The numeric patterns capture only unsigned runs of digits, which is what lets the
        // parseInt calls below read them directly.
        Pattern transfersPattern = Pattern.compile("\"transfers\"\\s*:\\s*(\\d+)");
        Pattern durationPattern = Pattern.compile("\"duration\"\\s*:\\s*(\\d+)");
        Pattern linkPattern = Pattern.compile("\"link\"\\s*:\\s*\"([^\"]+)\"");

        // Split into ticket objects, each starting with an "origin" field
        String[] tickets = json.split("\\{\\s*\"origin\"");

        int count = 0;
        // Element 0 of the split is the text before the first ticket, so the loop starts at 1;
        // e.g. three tickets give four pieces and three entries.
        for (int i = 1; i < tickets.length && count < 15; i++) {
            String ticket = tickets[i];
            // count grows before any field is read, so a slice with no recognised fields still
            // gets a numbered line.
            count++;

            String price = extractFirst(pricePattern, ticket);
            String airline = extractFirst(airlinePattern, ticket);
            String departure = extractFirst(departureDatePattern, ticket);
            String returnDate = extractFirst(returnDatePattern, ticket);
            String transfers = extractFirst(transfersPattern, ticket);
            String duration = extractFirst(durationPattern, ticket);

            sb.append("**").append(count).append(".** ");

            // RUB is fixed label text; no currency field is read from the response.
            if (!price.isBlank()) sb.append("Price: ").append(price).append(" RUB | ");
            if (!airline.isBlank()) sb.append("Airline: ").append(airline).append(" | ");
            if (!transfers.isBlank()) {
                // The captured text is all digits, but a run beyond int range would throw here and
                // fail the whole tool call.
                int numTransfers = Integer.parseInt(transfers);
                sb.append(numTransfers == 0 ? "Direct" : numTransfers + " transfer(s)");
                sb.append(" | ");
            }
            if (!duration.isBlank()) {
                // Minutes are split into whole hours and the rest, e.g. 135 becomes '2h 15m'.
                int mins = Integer.parseInt(duration);
                sb.append("Duration: ").append(mins / 60).append("h ").append(mins % 60).append("m");
            }

            sb.append("\n");
            if (!departure.isBlank()) {
                // Every 'T' becomes a space and everything from the first '+' is cut off, so a
                // '+hh:mm' offset is dropped while a 'Z' or '-hh:mm' suffix stays.
                sb.append("   Depart: ").append(departure.replace("T", " ").replaceAll("\\+.*", ""));
            }
            // The pattern matches only quoted values, so this check skips a literal quoted string
            // "null"; a bare JSON null never matches at all.
            if (!returnDate.isBlank() && !"null".equals(returnDate)) {
                sb.append(" | Return: ").append(returnDate.replace("T", " ").replaceAll("\\+.*", ""));
            }
            sb.append("\n\n");
        }

        // count stays 0 only when the split found no object starting with an origin field, e.g. an
        // empty result array.
        if (count == 0) {
            sb.append("No tickets found for this route and date.\n");
        } else {
            sb.append("_").append(count).append(" ticket(s) found. Prices in RUB._\n");
        }

        return sb.toString();
    }

    // ── 2. Price Calendar ──────────────────────────────────────

    private class PricesCalendarTool implements McpTool {
        @Override
        public String name() {
            return "travelpayouts.prices_calendar";
        }

        @Override
        public String description() {
            return "Show a monthly price calendar for a route. Displays daily minimum prices to find the best day to fly.";
        }

        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("origin", "string", "Origin IATA code (e.g. MOW)", true),
                    new ParameterDef("destination", "string", "Destination IATA code (e.g. LED)", true),
                    new ParameterDef("month", "string", "Month (YYYY-MM)", true)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            String origin = str(params, "origin");
            String destination = str(params, "destination");
            String month = str(params, "month");

            if (origin.isBlank()) return ToolResult.fail("origin is required");
            if (destination.isBlank()) return ToolResult.fail("destination is required");
            if (month.isBlank()) return ToolResult.fail("month is required (YYYY-MM)");

            try {
                // Same endpoint as the cheapest-tickets tool, but departure_at carries the month
                // and the limit of 31 leaves room for one result per day of the longest month,
                // though several results may fall on the same day.
                String path = "/aviasales/v3/prices_for_dates?origin=" + enc(origin.toUpperCase())
                        + "&destination=" + enc(destination.toUpperCase())
                        + "&departure_at=" + enc(month)
                        + "&sorting=price&limit=31";

                String json = apiGet(path);
                return ToolResult.ok(formatPricesCalendar(json, origin, destination, month));
            } catch (Exception e) {
                return ToolResult.fail("Price calendar failed: " + e.getMessage());
            }
        }
    }

    /**
     * Unlike the cheapest-tickets formatter, this loop has no cap; the number of days shown is
     * bounded only by how many tickets the response holds.
     */
    private String formatPricesCalendar(String json, String origin, String destination, String month) {
        StringBuilder sb = new StringBuilder();
        sb.append("Price calendar: **").append(origin.toUpperCase())
                .append("** to **").append(destination.toUpperCase())
                .append("** — ").append(month).append("\n\n");

        Pattern pricePattern = Pattern.compile("\"price\"\\s*:\\s*(\\d+)");
        Pattern departureDatePattern = Pattern.compile("\"departure_at\"\\s*:\\s*\"([^\"]+)\"");
        Pattern transfersPattern = Pattern.compile("\"transfers\"\\s*:\\s*(\\d+)");
        Pattern airlinePattern = Pattern.compile("\"airline\"\\s*:\\s*\"([^\"]+)\"");

        // Collect prices by date
        TreeMap<String, String> dayPrices = new TreeMap<>();

        String[] tickets = json.split("\\{\\s*\"origin\"");
        for (int i = 1; i < tickets.length; i++) {
            String ticket = tickets[i];
            String price = extractFirst(pricePattern, ticket);
            String departure = extractFirst(departureDatePattern, ticket);
            String transfers = extractFirst(transfersPattern, ticket);
            String airline = extractFirst(airlinePattern, ticket);

            // Tickets missing either a departure date or a price are skipped and do not count
            // toward the total.
            if (!departure.isBlank() && !price.isBlank()) {
                // The first ten characters are the YYYY-MM-DD date part of the timestamp; shorter
                // values are kept whole.
                String day = departure.length() >= 10 ? departure.substring(0, 10) : departure;
                // A missing transfers field counts as a direct flight.
                int numTransfers = transfers.isBlank() ? 0 : Integer.parseInt(transfers);
                String entry = price + " RUB (" + airline + ", "
                        + (numTransfers == 0 ? "direct" : numTransfers + " stop(s)") + ")";
                // Only the first ticket seen for a day is kept, which is that day's cheapest as
                // long as the response keeps the price order the request asked for.
                if (!dayPrices.containsKey(day)) {
                    dayPrices.put(day, entry);
                }
            }
        }

        if (dayPrices.isEmpty()) {
            sb.append("No price data available for this month.\n");
        } else {
            // The TreeMap sorts keys as strings, and for YYYY-MM-DD that order is chronological,
            // so days print in calendar order.
            for (Map.Entry<String, String> entry : dayPrices.entrySet()) {
                sb.append("- **").append(entry.getKey()).append("**: ")
                        .append(entry.getValue()).append("\n");
            }
            sb.append("\n_").append(dayPrices.size()).append(" date(s) with prices._\n");
        }

        return sb.toString();
    }

    // ── 3. Popular Routes ──────────────────────────────────────

    private class PopularRoutesTool implements McpTool {
        @Override
        public String name() {
            return "travelpayouts.popular_routes";
        }

        @Override
        public String description() {
            return "Find popular and special offer routes from a given city. Great for travel inspiration and deal discovery.";
        }

        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("origin", "string", "Origin IATA code (e.g. MOW, PAR)", true)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            String origin = str(params, "origin");
            if (origin.isBlank()) return ToolResult.fail("origin is required (IATA code)");

            try {
                // Only the origin is sent in the query, plus the token that apiGet adds.
                String path = "/aviasales/v3/get_special_offers?origin=" + enc(origin.toUpperCase());
                String json = apiGet(path);
                return ToolResult.ok(formatPopularRoutes(json, origin));
            } catch (Exception e) {
                return ToolResult.fail("Popular routes failed: " + e.getMessage());
            }
        }
    }

    private String formatPopularRoutes(String json, String origin) {
        StringBuilder sb = new StringBuilder();
        sb.append("Popular routes from **").append(origin.toUpperCase()).append("**\n\n");

        // Parse special offers: destination, price, departure, return, title
        Pattern destPattern = Pattern.compile("\"destination\"\\s*:\\s*\"([^\"]+)\"");
        Pattern pricePattern = Pattern.compile("\"price\"\\s*:\\s*(\\d+)");
        Pattern departureDatePattern = Pattern.compile("\"departure_at\"\\s*:\\s*\"([^\"]+)\"");
        Pattern returnDatePattern = Pattern.compile("\"return_at\"\\s*:\\s*\"([^\"]+)\"");
        Pattern titlePattern = Pattern.compile("\"title\"\\s*:\\s*\"([^\"]+)\"");

        // Offers are split on objects whose first key is title; if the objects start with some
        // other key, no slices come out and the fallback below runs instead.
        String[] offers = json.split("\\{\\s*\"title\"");
        int count = 0;
        for (int i = 1; i < offers.length && count < 15; i++) {
            String offer = offers[i];
            count++;

            String title = extractFirst(titlePattern, offer);
            // Blank titles get a default, so every numbered entry starts with a title.
            if (title.isBlank()) title = "Special Offer";
            String dest = extractFirst(destPattern, offer);
            String price = extractFirst(pricePattern, offer);
            String departure = extractFirst(departureDatePattern, offer);
            String returnDate = extractFirst(returnDatePattern, offer);

            sb.append("**").append(count).append(".** ");
            if (!title.isBlank()) sb.append(title).append(" | ");
            if (!dest.isBlank()) sb.append("To: ").append(dest).append(" | ");
            if (!price.isBlank()) sb.append("From: ").append(price).append(" RUB");
            sb.append("\n");

            if (!departure.isBlank()) {
                // Math.min keeps substring in range when a date string is shorter than ten
                // characters.
                sb.append("   ").append(departure.substring(0, Math.min(10, departure.length())));
                // The return date is printed only inside the departure branch, so it never appears
                // without a departure date.
                if (!returnDate.isBlank() && !"null".equals(returnDate)) {
                    sb.append(" - ").append(returnDate.substring(0, Math.min(10, returnDate.length())));
                }
                sb.append("\n");
            }

            sb.append("\n");
        }

        if (count == 0) {
            // Fallback: try parsing as generic result array
            Pattern destGeneric = Pattern.compile("\"destination\"\\s*:\\s*\"([^\"]+)\"");
            Pattern dataPricePattern = Pattern.compile("\"price\"\\s*:\\s*(\\d+)");
            // Splitting on the key leaves each piece starting just after the colon, so the first
            // quoted string found in it is normally the destination value.
            String[] entries = json.split("\"destination\"\\s*:");
            for (int i = 1; i < entries.length && count < 15; i++) {
                String entry = entries[i];
                Matcher dm = Pattern.compile("\"([^\"]+)\"").matcher(entry);
                if (dm.find()) {
                    String dest = dm.group(1);
                    String price = extractFirst(dataPricePattern, entry);
                    // Here count grows only for pieces that contain a quoted string, unlike the
                    // main loop, which counts every slice.
                    count++;
                    sb.append("- **").append(dest).append("**");
                    if (!price.isBlank()) sb.append(" — from ").append(price).append(" RUB");
                    sb.append("\n");
                }
            }
        }

        // Reached only when neither the title-based parse nor the fallback produced an entry.
        if (count == 0) {
            sb.append("No popular routes or special offers available.\n");
        }

        return sb.toString();
    }

    // ── 4. Airline Info ──────────────────────────────────────

    private class AirlineInfoTool implements McpTool {
        @Override
        public String name() {
            return "travelpayouts.airline_info";
        }

        @Override
        public String description() {
            return "Get airline details by IATA code. Returns airline name, country, and whether it is a low-cost carrier.";
        }

        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("iataCode", "string", "Airline IATA code (e.g. SU, AF, LH, BA)", true)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            String iataCode = str(params, "iataCode");
            if (iataCode.isBlank()) return ToolResult.fail("iataCode is required (e.g. SU, AF)");

            try {
                // The whole airline directory is fetched on each lookup and searched locally for
                // the code.
                String path = "/data/en/airlines.json";
                String json = apiGet(path);
                return ToolResult.ok(formatAirlineInfo(json, iataCode.toUpperCase()));
            } catch (Exception e) {
                return ToolResult.fail("Airline lookup failed: " + e.getMessage());
            }
        }
    }

    /**
     * Finds the first flat JSON object holding the code, first under the iata key and then under
     * the code key, and reads its fields.
     */
    private String formatAirlineInfo(String json, String iataCode) {
        StringBuilder sb = new StringBuilder();

        // Search airlines.json for the object with the matching IATA code
        Pattern entryPattern = Pattern.compile(
                "\\{[^}]*\"iata\"\\s*:\\s*\"" + java.util.regex.Pattern.quote(iataCode) + "\"[^}]*\\}",
                Pattern.DOTALL);
        // The [^}]* runs keep a match inside one object with no nested closing brace;
        // Pattern.quote makes the code match literally.
        Matcher entryMatcher = entryPattern.matcher(json);
        boolean found = entryMatcher.find();

        if (!found) {
            // Try the "code" field instead
            Pattern altPattern = Pattern.compile(
                    "\\{[^}]*\"code\"\\s*:\\s*\"" + java.util.regex.Pattern.quote(iataCode) + "\"[^}]*\\}",
                    Pattern.DOTALL);
            entryMatcher = altPattern.matcher(json);
            // Reached only when no object matched on iata, so an object matched by iata always
            // takes priority.
            found = entryMatcher.find();
        }

        if (found) {
            String entry = entryMatcher.group();

            String name = extractJson(entry, "name");
            // Falls back to name_translations only when name is absent or an empty string.
            if (name.isBlank()) name = extractJson(entry, "name_translations");
            String country = extractJson(entry, "country_code");
            // extractJson returns bare literals as text, so a JSON true arrives as the string
            // 'true'.
            String isLowCost = extractJson(entry, "is_lowcost");

            sb.append("Airline: **").append(iataCode).append("**\n\n");
            if (!name.isBlank()) sb.append("- **Name**: ").append(name).append("\n");
            if (!country.isBlank()) sb.append("- **Country**: ").append(country).append("\n");
            // Any value other than the text 'true', such as false or 0, prints No.
            if (!isLowCost.isBlank()) {
                sb.append("- **Low-cost**: ")
                        .append("true".equals(isLowCost) ? "Yes" : "No")
                        .append("\n");
            }
        } else {
            sb.append("Airline **").append(iataCode).append("** not found.\n");
            sb.append("Please check the IATA code and try again.\n");
        }

        return sb.toString();
    }

    // ── Utility helpers ────────────────────────────────────────

    private static String enc(String s) {
        // Form-style encoding, so spaces become '+', which query strings accept.
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String str(Map<String, Object> params, String key) {
        Object v = params.get(key);
        if (v == null) return "";
        String s = String.valueOf(v);
        // Values whose string form is 'null' count as empty, and any other value is trimmed, e.g.
        // ' mow ' becomes 'mow'.
        return "null".equals(s) ? "" : s.trim();
    }

    private static String extractFirst(Pattern pattern, String text) {
        Matcher m = pattern.matcher(text);
        // Every pattern passed in here has exactly one capture group, so group 1 is the value, and
        // no match yields an empty string.
        return m.find() ? m.group(1) : "";
    }

    private static String extractJson(String json, String field) {
        // The quotes around the value are optional, so both strings and bare literals such as
        // numbers or booleans are captured. A quoted value runs to its closing quote; a bare value
        // ends at the first quote, whitespace, comma or "}". The field name goes into the regex
        // unquoted.
        Matcher m = Pattern.compile("\"" + field + "\"\\s*:\\s*(?:\"([^\"]*)\"|([^\"\\s,}]+))").matcher(json);
        if (!m.find()) return "";
        // Exactly one of the two alternatives matched, so exactly one group is non-null.
        return m.group(1) != null ? m.group(1) : m.group(2);
    }

    private static String truncate(String s, int max) {
        if (s == null) return "";
        // The '...' suffix is added only when the text is cut, so the result is at most max plus
        // three characters long.
        return s.length() > max ? s.substring(0, max) + "..." : s;
    }
}
