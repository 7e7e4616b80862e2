package com.cydato.pulse.mcp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** TikTok Ads, Google Ads and LinkedIn Ads plug-ins, created by the factory and called through the MCP server. */
class AdsPluginsTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final StandInHttpServer api = newServer();
    private final EmbeddedMcpServer server = new EmbeddedMcpServer(null);
    private final DefaultMcpPluginFactory factory = new DefaultMcpPluginFactory(null, null, null, server);

    private static StandInHttpServer newServer() {
        try { return new StandInHttpServer(); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    @AfterEach void stop() { api.close(); }

    @Test
    void tiktokTargetedCampaignCreatesCampaignThenAgeTargetedAdGroup() throws Exception {
        api.json("POST", "/campaign/create/", "{\"code\":0,\"data\":{\"campaign_id\":\"c-1\"}}")
           .json("POST", "/adgroup/create/", "{\"code\":0,\"data\":{\"adgroup_id\":\"g-1\"}}")
           .json("POST", "/ad/status/update/", "{\"code\":40002,\"message\":\"ad not found\"}");
        server.installPlugin(factory.create("tiktok-ads"),
                Map.of("access_token", "tt", "advertiser_id", "adv-9", "apiBaseUrl", api.url()));

        McpTool.ToolResult r = server.executeTool("tiktok-ads.create_targeted_campaign",
                Map.of("name", "Resonance · autopilot · tiktok", "budget", 33.33, "objective", "sales", "age_min", 25, "age_max", 40));
        assertTrue(r.success(), r.error());
        JsonNode out = MAPPER.readTree(r.output());
        assertEquals("c-1", out.path("campaignId").asText());
        assertEquals("g-1", out.path("adGroupId").asText());

        assertEquals("tt", api.last("/campaign/create/").header("Access-Token"));
        assertEquals("WEB_CONVERSIONS", MAPPER.readTree(api.last("/campaign/create/").body()).path("objective_type").asText());
        JsonNode group = MAPPER.readTree(api.last("/adgroup/create/").body());
        assertEquals("c-1", group.path("campaign_id").asText());
        assertEquals("[\"AGE_25_34\",\"AGE_35_44\"]", group.path("age_groups").toString());
        assertEquals(33.33, group.path("budget").asDouble());

        McpTool.ToolResult paused = server.executeTool("tiktok-ads.pause_ad", Map.of("ad_id", "a-1"));
        assertFalse(paused.success(), "a non-zero TikTok code is a failure");
        assertTrue(paused.error().contains("ad not found"));
    }

    @Test
    void linkedInAdsCampaignGroupBudgetIsInTheAccountCurrency() throws Exception {
        api.json("GET", "/v2/adAccounts/503", "{\"id\":503,\"currency\":\"USD\"}")
           .json("POST", "/v2/adAccounts/503/adCampaignGroups", "{\"id\":\"g-9\"}");
        server.installPlugin(factory.create("linkedin-ads"),
                Map.of("ad_account_id", "503", "access_token", "li", "api_base_url", api.url()));

        McpTool.ToolResult r = server.executeTool("linkedin-ads.create_campaign_group",
                Map.of("name", "Q1 brand", "totalBudget", 500));
        assertTrue(r.success(), r.error());
        JsonNode budget = MAPPER.readTree(api.last("/v2/adAccounts/503/adCampaignGroups").body()).path("totalBudget");
        assertEquals("USD", budget.path("currencyCode").asText());
        assertEquals("500.00", budget.path("amount").asText());
    }

    @Test
    void googleAdsSetDailyBudgetRefreshesTokenAndUpdatesTheCampaignBudget() throws Exception {
        api.json("POST", "/token", "{\"access_token\":\"ya29.x\",\"expires_in\":3600}")
           .json("POST", "/customers/1234567890/googleAds:search",
                   "{\"results\":[{\"campaign\":{\"campaignBudget\":\"customers/1234567890/campaignBudgets/55\"}}]}")
           .json("POST", "/customers/1234567890/campaignBudgets:mutate",
                   "{\"results\":[{\"resourceName\":\"customers/1234567890/campaignBudgets/55\"}]}");
        server.installPlugin(factory.create("google-ads"), Map.of("developer_token", "dev", "client_id", "cid",
                "client_secret", "sec", "oauth_refresh_token", "rt-1", "customer_id", "123-456-7890",
                "apiBaseUrl", api.url(), "tokenUrl", api.url() + "/token"));

        McpTool.ToolResult r = server.executeTool("google-ads.set_daily_budget",
                Map.of("adset_id", "987", "daily_budget_cad", 12.5));
        assertTrue(r.success(), r.error());
        assertTrue(api.last("/token").body().contains("refresh_token=rt-1"));
        StandInHttpServer.Request search = api.last("/customers/1234567890/googleAds:search");
        assertEquals("Bearer ya29.x", search.header("Authorization"));
        assertEquals("dev", search.header("developer-token"));
        assertTrue(search.body().contains("ad_group.id = 987"));
        JsonNode update = MAPPER.readTree(api.last("/customers/1234567890/campaignBudgets:mutate").body())
                .path("operations").path(0);
        assertEquals("12500000", update.path("update").path("amountMicros").asText());

        assertFalse(server.executeTool("google-ads.set_daily_budget",
                Map.of("adset_id", "1 OR 1=1", "daily_budget_cad", 5)).success(), "ids never enter GAQL unchecked");
    }
}
