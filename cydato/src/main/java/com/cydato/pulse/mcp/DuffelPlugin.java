/*
 * Exposes three tools over the Duffel flight API: a search that posts an offer request and returns
 * the cheapest offers, a lookup that re-reads one offer, and a booking tool that creates an order
 * paid from the account balance. initialize must run before any tool, because it sets the token,
 * base URL and HTTP client that the shared call helper relies on. shutdown drops the client, which
 * turns isConnected false. Every response is reduced to its "data" node, and the search and lookup
 * tools both return offers flattened by the offer helper into the same compact map.
 */
package com.cydato.pulse.mcp;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpClient;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Duffel MCP plugin — flight search (offer requests), offer lookup and booking (orders)
 * through the Duffel API.
 */
public final class DuffelPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(DuffelPlugin.class);
    private static final String DEFAULT_BASE = "https://api.duffel.com";
    private static final String API_VERSION = "v2";

    /**
     * Set by initialize and cleared by shutdown; whether it is null is the only thing isConnected
     * checks.
     */
    private HttpClient client;
    private String apiToken;
    private String baseUrl;

    @Override public String pluginId()    { return "duffel"; }
    @Override public String displayName() { return "Duffel Flights"; }
    @Override public String description() {
        return "Search airline offers, inspect an offer and book it as an order through Duffel.";
    }
    @Override public boolean isConnected() { return client != null; }

    @Override
    public List<ConfigField> getConfigFields() {
        return List.of(
                ConfigField.password("apiToken", "Access token (duffel_test_… or duffel_live_…)",
                        "https://app.duffel.com/"),
                new ConfigField("apiBaseUrl", "API base URL (optional)", "text", false, DEFAULT_BASE));
    }

    @Override
    public void initialize(Map<String, String> config) {
        // The token may be supplied under either of the two config keys.
        this.apiToken = PluginHttp.requireAny(config, "apiToken", "accessToken");
        this.baseUrl = PluginHttp.baseUrl(config, "apiBaseUrl", DEFAULT_BASE);
        this.client = PluginHttp.newClient();
        log.info("Duffel plugin initialized (baseUrl={})", baseUrl);
    }

    @Override
    public List<McpTool> getTools() {
        return List.of(new SearchFlightsTool(), new GetOfferTool(), new CreateOrderTool());
    }

    @Override
    public void shutdown() {
        client = null;
        log.info("Duffel plugin shut down");
    }

    /**
     * Builds a JSON request with the bearer token and the pinned API version header, sends it,
     * parses the reply and returns only its "data" node. Jackson's path() yields a missing node
     * rather than null when "data" is absent, so callers can keep navigating without null checks.
     */
    private JsonNode call(String method, String path, Object body) throws Exception {
        return PluginHttp.tree(PluginHttp.send(client, PluginHttp.json(method, baseUrl + path, body)
                .header("Authorization", "Bearer " + apiToken)
                .header("Duffel-Version", API_VERSION).build(), "Duffel")).path("data");
    }

    /**
     * Flattens an offer into the fields needed to compare and book it. Nested text read through
     * asText("") becomes an empty string when absent instead of failing.
     */
    private static Map<String, Object> offer(JsonNode o) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", o.path("id").asText());
        m.put("total_amount", o.path("total_amount").asText());
        m.put("total_currency", o.path("total_currency").asText());
        m.put("owner", o.path("owner").path("name").asText(""));
        m.put("expires_at", o.path("expires_at").asText(""));
        List<Map<String, Object>> slices = new ArrayList<>();
        // Each slice reports its endpoints, duration, segment count and the departure time of its
        // first segment. For a slice with no segments, path(0) is a missing node, so departing_at
        // comes out as "".
        for (JsonNode s : o.path("slices")) {
            Map<String, Object> sl = new LinkedHashMap<>();
            sl.put("origin", s.path("origin").path("iata_code").asText(""));
            sl.put("destination", s.path("destination").path("iata_code").asText(""));
            sl.put("duration", s.path("duration").asText(""));
            sl.put("segments", s.path("segments").size());
            JsonNode first = s.path("segments").path(0);
            sl.put("departing_at", first.path("departing_at").asText(""));
            slices.add(sl);
        }
        m.put("slices", slices);
        List<String> passengers = new ArrayList<>();
        // The passenger ids are kept because booking needs one passenger entry per id of the
        // offer.
        for (JsonNode p : o.path("passengers")) passengers.add(p.path("id").asText());
        m.put("passenger_ids", passengers);
        return m;
    }

    private final class SearchFlightsTool implements McpTool {
        @Override public String name() { return "duffel.search_flights"; }
        @Override public String description() {
            return "Search flight offers by origin, destination and date (round trip with returnDate). "
                    + "Returns the cheapest offers with price, airline and slices.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("origin", "string", "Origin IATA code (e.g. CDG)", true),
                    new ParameterDef("destination", "string", "Destination IATA code (e.g. JFK)", true),
                    new ParameterDef("departureDate", "string", "YYYY-MM-DD", true),
                    new ParameterDef("returnDate", "string", "YYYY-MM-DD for a round trip", false),
                    new ParameterDef("adults", "number", "Adult passengers (default 1)", false),
                    new ParameterDef("cabinClass", "string", "economy | premium_economy | business | first", false),
                    new ParameterDef("max_results", "number", "Offers to return (default 10)", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            // Uppercased so that "cdg" and "CDG" send the same IATA code.
            String origin = PluginHttp.str(params, "origin").toUpperCase();
            String destination = PluginHttp.str(params, "destination").toUpperCase();
            String date = PluginHttp.str(params, "departureDate");
            if (origin.isEmpty() || destination.isEmpty() || date.isEmpty()) {
                return ToolResult.fail("origin, destination and departureDate are required");
            }
            // The first slice is the outbound leg. A non-empty returnDate adds a second slice with
            // origin and destination swapped, which makes the search a round trip.
            List<Map<String, Object>> slices = new ArrayList<>();
            slices.add(Map.of("origin", origin, "destination", destination, "departure_date", date));
            String ret = PluginHttp.str(params, "returnDate");
            if (!ret.isEmpty()) slices.add(Map.of("origin", destination, "destination", origin, "departure_date", ret));
            List<Map<String, Object>> passengers = new ArrayList<>();
            // Adds one adult entry per passenger, with a floor of 1. For example, adults=0 or a
            // negative value still searches for a single adult.
            for (int i = 0; i < Math.max(1, PluginHttp.intParam(params, "adults", 1)); i++) passengers.add(Map.of("type", "adult"));
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("slices", slices);
            data.put("passengers", passengers);
            String cabin = PluginHttp.str(params, "cabinClass");
            if (!cabin.isEmpty()) data.put("cabin_class", cabin.toLowerCase());
            // At least one offer is returned, even if max_results is 0 or negative.
            int max = Math.max(1, PluginHttp.intParam(params, "max_results", 10));
            try {
                // With return_offers=true the offer-request response carries its offers, so a
                // single POST yields both the request id and the offers.
                JsonNode d = call("POST", "/air/offer_requests?return_offers=true", Map.of("data", data));
                List<Map<String, Object>> offers = new ArrayList<>();
                for (JsonNode o : d.path("offers")) offers.add(offer(o));
                // Sorts ascending by the numeric value of total_amount, so "99.50" comes before
                // "120.00" as numbers would, not as strings. A total that does not parse throws
                // NumberFormatException, and the catch below turns it into a failed result.
                offers.sort((a, b) -> Double.compare(Double.parseDouble(String.valueOf(a.get("total_amount"))),
                        Double.parseDouble(String.valueOf(b.get("total_amount")))));
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("offer_request_id", d.path("id").asText(""));
                // The count and the list are both cut to max. For example, 25 offers with max 10
                // return the ten cheapest and a count of 10, while 3 offers return all three.
                out.put("count", Math.min(max, offers.size()));
                out.put("offers", offers.subList(0, Math.min(max, offers.size())));
                return PluginHttp.okJson(out);
            } catch (Exception e) {
                return PluginHttp.fail(e);
            }
        }
    }

    private final class GetOfferTool implements McpTool {
        @Override public String name() { return "duffel.get_offer"; }
        @Override public String description() { return "Refresh one offer (current price and passenger ids) before booking."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("offerId", "string", "Offer id (off_…)", true));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String id = PluginHttp.str(params, "offerId");
            if (id.isEmpty()) return ToolResult.fail("offerId is required");
            try {
                // The offer id is URL-encoded before it becomes a path segment.
                return PluginHttp.okJson(offer(call("GET", "/air/offers/" + PluginHttp.enc(id), null)));
            } catch (Exception e) {
                return PluginHttp.fail(e);
            }
        }
    }

    private final class CreateOrderTool implements McpTool {
        @Override public String name() { return "duffel.create_order"; }
        @Override public String description() {
            return "Book an offer, paid from the Duffel balance. passengers: [{id, given_name, family_name, born_on, "
                    + "gender (m|f), title, email, phone_number}] using the passenger ids of the offer.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("offerId", "string", "Offer id", true),
                    new ParameterDef("passengers", "array", "Passenger details, one per passenger id of the offer", true));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String id = PluginHttp.str(params, "offerId");
            // passengers must be a non-empty list. Its elements are passed to the order request
            // unchanged, so their shape is whatever the caller sent.
            if (id.isEmpty() || !(params.get("passengers") instanceof List<?> passengers) || passengers.isEmpty()) {
                return ToolResult.fail("offerId and passengers are required");
            }
            try {
                // The offer is fetched first so that the balance payment states the offer's
                // current total_amount and total_currency, not a price taken from the caller. If
                // this lookup throws, the order POST is never sent.
                JsonNode o = call("GET", "/air/offers/" + PluginHttp.enc(id), null);
                Map<String, Object> data = new LinkedHashMap<>();
                // This is an "instant" order for exactly one offer: the id the caller gave.
                data.put("type", "instant");
                data.put("selected_offers", List.of(id));
                data.put("passengers", passengers);
                data.put("payments", List.of(Map.of("type", "balance",
                        "amount", o.path("total_amount").asText(), "currency", o.path("total_currency").asText())));
                // Only the order id, booking reference and totals are copied from the created
                // order; each is "" when absent.
                JsonNode order = call("POST", "/air/orders", Map.of("data", data));
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("order_id", order.path("id").asText(""));
                out.put("booking_reference", order.path("booking_reference").asText(""));
                out.put("total_amount", order.path("total_amount").asText(""));
                out.put("total_currency", order.path("total_currency").asText(""));
                return PluginHttp.okJson(out);
            } catch (Exception e) {
                return PluginHttp.fail(e);
            }
        }
    }
}
