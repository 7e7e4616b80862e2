/*
 * Each test registers canned JSON on its own StandInHttpServer, installs one travel plug-in from
 * the factory with its base URL pointed at that server, runs a tool through the embedded MCP
 * server, and checks both the tool output and the request the plug-in actually sent. JUnit creates
 * a new instance per test, so every test gets a fresh server, port and MCP server, and the HTTP
 * server is closed after each test.
 */
package com.cydato.pulse.mcp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Duffel, Amadeus and Travelpayouts plug-ins, created by the factory and called through the MCP server. */
class TravelPluginsTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Built through newServer because the checked IOException cannot escape a field initialiser
     * when the implicit constructor declares none.
     */
    private final StandInHttpServer api = newServer();
    private final EmbeddedMcpServer server = new EmbeddedMcpServer(null);
    private final DefaultMcpPluginFactory factory = new DefaultMcpPluginFactory(null, null, null, server);

    private static StandInHttpServer newServer() {
        try { return new StandInHttpServer(); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    @AfterEach void stop() { api.close(); }

    @Test
    void duffelSearchSendsRoundTripOfferRequestAndSortsOffersByPrice() throws Exception {
        // The pricier offer (420.00) comes first in the response, so finding off_a (99.50) at
        // index 0 proves the plug-in sorts by price instead of keeping server order.
        api.json("POST", "/air/offer_requests", "{\"data\":{\"id\":\"orq_1\",\"offers\":["
                + "{\"id\":\"off_b\",\"total_amount\":\"420.00\",\"total_currency\":\"EUR\",\"owner\":{\"name\":\"Air B\"}},"
                + "{\"id\":\"off_a\",\"total_amount\":\"99.50\",\"total_currency\":\"EUR\",\"owner\":{\"name\":\"Air A\"},"
                + "\"slices\":[{\"origin\":{\"iata_code\":\"CDG\"},\"destination\":{\"iata_code\":\"JFK\"},"
                + "\"segments\":[{\"departing_at\":\"2027-01-10T09:00:00\"}]}]}]}}");
        server.installPlugin(factory.create("duffel"), Map.of("apiToken", "duffel_test_1", "apiBaseUrl", api.url()));

        // Airport codes are given in lower case and a return date is included, which the request
        // checks below rely on; adults 2 should become two passenger entries.
        McpTool.ToolResult r = server.executeTool("duffel.search_flights", Map.of("origin", "cdg",
                "destination", "jfk", "departureDate", "2027-01-10", "returnDate", "2027-01-20", "adults", 2));
        assertTrue(r.success(), r.error());
        JsonNode offers = MAPPER.readTree(r.output()).path("offers");
        assertEquals("off_a", offers.path(0).path("id").asText());
        // The output reduces a slice origin to the bare IATA code string rather than the nested
        // object in the response.
        assertEquals("CDG", offers.path(0).path("slices").path(0).path("origin").asText());

        StandInHttpServer.Request req = api.last("/air/offer_requests");
        assertEquals("Bearer duffel_test_1", req.header("Authorization"));
        assertEquals("v2", req.header("Duffel-Version"));
        JsonNode data = MAPPER.readTree(req.body()).path("data");
        // The second slice starting at JFK shows the return leg is built from the reversed route,
        // with the lower-case input upper-cased.
        assertEquals("JFK", data.path("slices").path(1).path("origin").asText());
        assertEquals(2, data.path("passengers").size());
        // A call with only an origin, lacking destination and dates, must come back as a failed
        // result rather than a request.
        assertFalse(server.executeTool("duffel.search_flights", Map.of("origin", "CDG")).success());
    }

    @Test
    void amadeusCountsAConnectionAsAStop() throws Exception {
        // The token endpoint and the search endpoint are registered together; each segment reports
        // numberOfStops 0, but the itinerary has two segments, CDG then AMS.
        api.json("POST", "/v1/security/oauth2/token", "{\"access_token\":\"am-1\",\"expires_in\":1799}")
           .json("GET", "/v2/shopping/flight-offers", "{\"data\":[{\"type\":\"flight-offer\",\"itineraries\":[{"
                + "\"duration\":\"PT11H\",\"segments\":["
                + "{\"departure\":{\"iataCode\":\"CDG\",\"at\":\"2027-01-10T09:00:00\"},\"carrierCode\":\"AF\",\"numberOfStops\":0},"
                + "{\"departure\":{\"iataCode\":\"AMS\",\"at\":\"2027-01-10T12:00:00\"},\"carrierCode\":\"KL\",\"numberOfStops\":0}]}],"
                + "\"price\":{\"currency\":\"EUR\",\"total\":\"512.40\"}}]}");
        server.installPlugin(factory.create("amadeus"), Map.of("apiKey", "k", "apiSecret", "s", "baseUrl", api.url()));

        McpTool.ToolResult r = server.executeTool("amadeus.search_flights",
                Map.of("origin", "CDG", "destination", "JFK", "departureDate", "2027-01-10"));
        assertTrue(r.success(), r.error());
        // Expecting "1 stop(s)" while every segment reports 0 stops means the count comes from the
        // two segments (one connection), and the Direct check rules out using the per-segment
        // field.
        assertTrue(r.output().contains("1 stop(s)"), r.output());
        assertFalse(r.output().contains("Direct"), r.output());
    }

    @Test
    void travelpayoutsAirlineInfoShowsTheWholeAirlineName() throws Exception {
        api.json("GET", "/data/en/airlines.json", "[{\"name\":\"Air France\",\"code\":\"AF\",\"is_lowcost\":false}]");
        server.installPlugin(factory.create("travelpayouts"), Map.of("apiToken", "tp-1", "baseUrl", api.url()));

        // The lower-case code "af" must still match the "AF" entry in the airline list.
        McpTool.ToolResult r = server.executeTool("travelpayouts.airline_info", Map.of("iataCode", "af"));
        assertTrue(r.success(), r.error());
        // The trailing newline in the expected text makes sure the whole name is printed, not a
        // shortened form.
        assertTrue(r.output().contains("**Name**: Air France\n"), r.output());
    }
}
