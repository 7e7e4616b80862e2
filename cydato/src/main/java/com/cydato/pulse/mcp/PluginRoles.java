package com.cydato.pulse.mcp;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Source/sink/both role metadata, deployment-agnostic.
 *
 * In pipeline-based tools, plugins are either:
 *   – source   : produce data without input (triggers, schedulers)
 *   – sink     : consume data from upstream steps (send, create, execute)
 *   – both     : configurable — can act as source or sink depending on config
 *
 * NOT a voice or LLM constraint specific to any deployment platform.
 */
public final class PluginRoles {

    /**
     * These strings are the values that roleFor and map return.
     */
    public static final String SOURCE = "source";
    public static final String SINK   = "sink";
    public static final String BOTH   = "both";

    /**
     * Plugin ID → default role.
     *
     * SOURCE: produces data without being fed (scheduler fires, webhook receives).
     * SINK:   consumes data from an upstream plugin (sends a message, creates a record).
     * BOTH:   configurable — can read (source) or write (sink) depending on operation config.
     */
    private static final Map<String, String> MAP;
    static {
        // Insertion order is kept, so map() iterates in the order of the listing below. Putting an
        // ID twice would silently replace its earlier role.
        Map<String, String> m = new LinkedHashMap<>();

        // ── SOURCE — produce data, no upstream required ────────────────────────
        // Triggers / schedulers / webhooks
        m.put("content-sources",        SOURCE);
        m.put("content-extractor",      SOURCE);
        m.put("document-reader",        SOURCE);
        m.put("web-content",            SOURCE);
        // IDs here must match the strings plugins report as their ID; a mismatch falls back to
        // BOTH.
        m.put("youtube-handles",        SOURCE);   // YouTube channel video list
        m.put("scheduler",              SOURCE);
        m.put("indeed",                 SOURCE);   // job listings feed
        m.put("publish-analytics",      SOURCE);
        m.put("imap-source",            SOURCE);   // polls inbox for new messages
        m.put("webhook-source",         SOURCE);   // receives HTTP requests
        m.put("postgres-cdc",           SOURCE);   // streams row changes

        // AI research — produce content without an upstream source
        m.put("tavily",                 SOURCE);   // web search
        m.put("firecrawl",              SOURCE);
        m.put("serpapi",                SOURCE);   // Google search results
        m.put("coingecko",              SOURCE);   // crypto market data
        m.put("openalex",               SOURCE);   // academic papers
        m.put("mathpix",                SOURCE);

        // ── SINK — consume from upstream, write/send/create ───────────────────
        m.put("segment",                SINK);
        m.put("email-telegram-bridge",  SINK);
        m.put("sendgrid",               SINK);
        m.put("smtp",                   SINK);
        m.put("telegram-bot",           SINK);
        m.put("whatsapp",               SINK);
        m.put("twilio",                 SINK);
        m.put("plivo",                  SINK);
        m.put("vonage",                 SINK);
        m.put("mailchimp",              SINK);
        m.put("human-approval",        SINK);   // routes pipeline data to reviewer

        // ── BOTH — configurable direction depending on operation config ────────
        // Can be a source (read/list/search) or sink (write/create/update) depending on operation
        for (String pid : new String[]{
            // Data / storage — read rows (source) or insert rows (sink)
            "database", "http", "mqtt", "file", "redis", "kafka", "mongodb",
            "elasticsearch", "datadog", "pagerduty", "airtable", "linear",
            "monday", "asana", "intercom", "shopify", "bigquery", "firestore",
            "supabase", "plane", "figma", "twitch",
            // Files & storage
            "google-drive", "onedrive", "aws-s3", "gcs",
            // Video / content — get content (source) or publish video (sink)
            "tiktok", "tiktok-ads", "twitter", "facebook", "instagram",
            // Social / ads
            "linkedin", "linkedin-ads", "meta-ads",
            // Collaboration — read messages (source) or receive alerts + send (sink)
            "slack", "discord", "teams", "outlook", "zoom",
            "ms_teams", "google_meet", "notion", "jira", "trello", "zendesk",
            // Productivity — list events/rows (source) or create/update (sink)
            "google-calendar", "google-sheets", "excel", "sharepoint",
            // AI / LLM — generate/analyze (middle of chain)
            "openai", "ollama", "anthropic", "elevenlabs", "gemini", "mistral", "groq", "perplexity",
            // AI / Code & Sandbox — execute code
            "e2b", "daytona",
            // AI / STT — audio → text (middle of chain)
            "whisper",
            // AI / STT — audio → transcript
            "deepgram", "assemblyai",
            // Finance / CRM / ads / dev tools
            "stripe", "paypal", "salesforce", "hubspot",
            "google-ads", "github", "gitlab", "docker",
            // AI / RAG — ingest embeddings (sink) or retrieve (source)
            "text", "pgvector", "pinecone", "qdrant", "weaviate", "chroma",
            // Travel — search/book flights
            "amadeus", "duffel", "skyscanner", "travelpayouts",
            // Finance — trading execution / order management
            "alpaca"
        }) m.put(pid, BOTH);

        // Only this unmodifiable view is kept, and the builder map is referenced nowhere else. The
        // table therefore cannot change after class initialisation.
        MAP = Collections.unmodifiableMap(m);
    }

    private PluginRoles() {}

    /**
     * Returns the default role for the given plugin ID.
     * Falls back to BOTH for null or unknown plugins.
     */
    public static String roleFor(String pluginId) {
        // A null or unlisted ID, such as a plugin loaded from an external JAR, defaults to BOTH.
        // That is also the role of every ID in the BOTH array, so callers cannot tell the two
        // cases apart.
        if (pluginId == null) return BOTH;
        return MAP.getOrDefault(pluginId, BOTH);
    }

    /** Full role map (read-only). */
    public static Map<String, String> map() {
        // Returns the same shared instance on every call; writes through it throw
        // UnsupportedOperationException.
        return MAP;
    }
}
