/*
 * Maps plugin ids to display category names through a fixed, read-only table built once when the
 * class loads. categoryFor looks up a single id and returns "General" for null or unknown ids,
 * while map() exposes the whole table. Ids match exactly and case-sensitively. The comment
 * headings only group entries for the reader; an entry's category comes from its value string
 * alone, so the same category appears in several blocks.
 */
package com.cydato.pulse.mcp;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class PluginCategories {

    /**
     * Fallback for null or unlisted ids; no entry in the table maps to this value.
     */
    public static final String GENERAL = "General";

    /**
     * Keys are the ids that plugins return from pluginId(), and values are category names shown
     * as-is.
     */
    private static final Map<String,String> MAP;
    static {
        // LinkedHashMap keeps insertion order, so iterating map() follows this listing, and a
        // second put with an existing id would replace its category but keep its first position.
        Map<String,String> m = new LinkedHashMap<>();
        // Data & Integration
        m.put("database", "Data & Integration");
        m.put("http", "Data & Integration");
        m.put("mqtt", "Data & Integration");
        m.put("file", "Data & Integration");
        m.put("webhook-source", "Data & Integration");
        m.put("redis", "Data & Integration");
        m.put("kafka", "Data & Integration");
        m.put("mongodb", "Data & Integration");
        m.put("postgres-cdc", "Data & Integration");
        m.put("elasticsearch", "Data & Integration");
        m.put("bigquery", "Data & Integration");
        m.put("firestore", "Data & Integration");
        m.put("supabase", "Data & Integration");

        // Observability
        m.put("datadog", "Observability");
        // Categories are grouped by exact string, so each value must be spelled identically across
        // blocks, as "Social Media" and "Productivity" are.
        m.put("pagerduty", "Observability");
        m.put("segment", "Observability");

        // Productivity
        m.put("airtable", "Productivity");
        m.put("linear", "Productivity");
        m.put("monday", "Productivity");
        m.put("asana", "Productivity");
        m.put("intercom", "Productivity");
        // Matches the id that PlanePlugin.pluginId() returns and places it under Productivity.
        m.put("plane", "Productivity");
        m.put("figma", "Productivity");

        // Social Media
        m.put("twitch", "Social Media");

        // Commerce
        m.put("shopify", "Commerce");

        // Content & Extraction
        m.put("web-content", "Content & Extraction");
        m.put("content-extractor", "Content & Extraction");
        m.put("content-sources", "Content & Extraction");
        m.put("document-reader", "Content & Extraction");
        m.put("youtube-handles", "Content & Extraction");

        // Cloud Storage
        m.put("google-drive", "Cloud Storage");
        m.put("onedrive", "Cloud Storage");
        m.put("aws-s3", "Cloud Storage");
        m.put("gcs", "Cloud Storage");

        // Social Media
        m.put("tiktok", "Social Media");
        m.put("youtube", "Social Media");
        m.put("twitter", "Social Media");
        m.put("facebook", "Social Media");
        m.put("instagram", "Social Media");
        m.put("linkedin", "Social Media");
        m.put("indeed", "Social Media");

        // Advertising
        m.put("meta-ads", "Advertising");
        m.put("tiktok-ads", "Advertising");
        m.put("linkedin-ads", "Advertising");
        m.put("reddit-ads", "Advertising");
        m.put("pinterest-ads", "Advertising");
        m.put("snapchat-ads", "Advertising");
        m.put("x-ads", "Advertising");

        // Communication
        m.put("slack", "Communication");
        m.put("discord", "Communication");
        m.put("teams", "Communication");
        m.put("whatsapp", "Communication");
        m.put("twilio", "Communication");
        m.put("plivo", "Communication");
        m.put("vonage", "Communication");
        m.put("telegram-bot", "Communication");
        m.put("email-telegram-bridge", "Communication");
        m.put("sendgrid", "Communication");
        m.put("smtp", "Communication");
        m.put("imap-source", "Communication");
        m.put("outlook", "Communication");
        m.put("zoom", "Communication");
        // Lookup is exact, so "ms_teams" and "teams" are separate keys, and hyphen versus
        // underscore matters in every id.
        m.put("ms_teams", "Communication");
        m.put("google_meet", "Communication");

        // Productivity
        m.put("notion", "Productivity");
        m.put("jira", "Productivity");
        m.put("google-calendar", "Productivity");
        m.put("google-sheets", "Productivity");
        m.put("excel", "Productivity");
        m.put("sharepoint", "Productivity");
        m.put("trello", "Productivity");
        m.put("zendesk", "Productivity");

        // Assets & AI
        m.put("openai", "Assets & AI");
        m.put("ollama", "Assets & AI");
        m.put("anthropic", "Assets & AI");
        m.put("elevenlabs", "Assets & AI");
        m.put("runway", "Assets & AI");

        // Paid Marketing
        m.put("google-ads", "Paid Marketing");

        // Commerce
        m.put("stripe", "Commerce");
        m.put("paypal", "Commerce");
        m.put("mailchimp", "Commerce");
        m.put("salesforce", "Commerce");
        m.put("hubspot", "Commerce");

        // Trading & Markets
        m.put("alpaca", "Trading & Markets");
        m.put("coingecko", "Trading & Markets");

        // Education & Research
        m.put("openalex", "Education & Research");
        m.put("mathpix", "Education & Research");

        // Approval & Governance
        m.put("human-approval", "Approval & Governance");
        // Sits under the approval heading, but its value files it under Observability, because
        // only the value decides.
        m.put("publish-analytics", "Observability");

        // Travel
        m.put("amadeus", "Travel");
        m.put("duffel", "Travel");
        m.put("skyscanner", "Travel");
        m.put("travelpayouts", "Travel");

        // Developer Tools
        m.put("github", "Developer Tools");
        m.put("gitlab", "Developer Tools");
        m.put("docker", "Developer Tools");

        // Infra
        m.put("scheduler", "Infra");
        // "text" here is a plugin id key like the others, nothing more.
        m.put("text", "Infra");
        m.put("pgvector", "Infra");
        m.put("chroma", "Infra");
        m.put("pinecone", "Infra");
        m.put("qdrant", "Infra");
        m.put("weaviate", "Infra");

        // Assets & AI — additional models / services
        m.put("gemini", "Assets & AI");
        m.put("groq", "Assets & AI");
        m.put("mistral", "Assets & AI");
        m.put("perplexity", "Assets & AI");
        m.put("whisper", "Assets & AI");
        m.put("deepgram", "Assets & AI");
        m.put("assemblyai", "Assets & AI");
        m.put("flux-pro", "Assets & AI");
        m.put("ideogram", "Assets & AI");
        m.put("recraft", "Assets & AI");

        // Education & Research — search / scraping
        m.put("tavily", "Education & Research");
        m.put("serpapi", "Education & Research");
        m.put("firecrawl", "Education & Research");

        // Developer Tools — additional sandboxes
        m.put("daytona", "Developer Tools");
        m.put("e2b", "Developer Tools");

        // Social Media — job platforms
        m.put("greenhouse", "Social Media");
        m.put("lever", "Social Media");
        m.put("rss-jobs", "Social Media");
        m.put("job-apply-email", "Social Media");
        m.put("job-apply-webhook", "Social Media");
        // The working map is not used after this line, and the wrapper makes any put or remove
        // through map() throw UnsupportedOperationException, so the table stays fixed.
        MAP = Collections.unmodifiableMap(m);
    }

    /**
     * Private constructor, because the class offers only static lookups.
     */
    private PluginCategories() {}

    /** Return category for a plugin id; never null (falls back to "General"). */
    public static String categoryFor(String pluginId) {
        // Null is answered with General before the lookup.
        if (pluginId == null) return GENERAL;
        // Case-sensitive, so "plane" returns Productivity while "Plane" returns General.
        return MAP.getOrDefault(pluginId, GENERAL);
    }

    /** Unmodifiable view of the full plugin id → category map. */
    public static Map<String,String> map() { return MAP; }
}
