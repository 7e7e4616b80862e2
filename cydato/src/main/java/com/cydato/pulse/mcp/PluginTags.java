/*
 * Maps plugin IDs to fixed lists of filter tags, built once in a static initializer into an
 * unmodifiable map that keeps insertion order. tagsFor looks up a single ID and falls back to an
 * empty list for null or unlisted IDs, while map hands back a freshly built snapshot of the whole
 * table. All state is static and never changes after class initialization, so no setup or call
 * order is needed before either lookup. Every stored tag is one of the three constants below, and
 * ALL gathers them for callers that need the full tag vocabulary.
 */
package com.cydato.pulse.mcp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Tags for filtering plugins by cost, hosting and authentication requirements.
 *
 * Tags:
 *   free-tier   — usable on a free API tier or with an open-source component
 *   self-hosted — can run against a self-hosted service
 *   no-auth     — needs no credentials
 *
 * Untagged plugins return an empty tag list.
 */
public final class PluginTags {

    /**
     * These strings are the exact values placed in the tag lists, so filters should compare
     * against these constants rather than retyping the text.
     */
    public static final String FREE_TIER   = "free-tier";
    public static final String SELF_HOSTED = "self-hosted";
    public static final String NO_AUTH     = "no-auth";

    /**
     * Built with Set.of, so ALL is immutable, has no defined iteration order, and throws
     * NullPointerException from contains(null).
     */
    public static final Set<String> ALL = Set.of(FREE_TIER, SELF_HOSTED, NO_AUTH);

    /**
     * Keys are plugin IDs. Tag order within a list follows how each entry is written and differs
     * between entries: "text" yields no-auth, self-hosted, free-tier, while "openai" starts with
     * free-tier. Callers must test membership, not position.
     */
    private static final Map<String, List<String>> TAGS;
    static {
        // LinkedHashMap keeps the order of the groups below for map(). If an ID were put twice,
        // the later list would replace the earlier one but keep the first position.
        Map<String, List<String>> m = new LinkedHashMap<>();

        // ── Built-in — no credentials, runs locally ────────────────────────────
        m.put("text",               List.of(NO_AUTH, SELF_HOSTED, FREE_TIER));
        m.put("document-reader",    List.of(NO_AUTH, SELF_HOSTED, FREE_TIER));
        m.put("content-extractor",  List.of(NO_AUTH, SELF_HOSTED, FREE_TIER));
        m.put("scheduler",          List.of(NO_AUTH, SELF_HOSTED, FREE_TIER));
        m.put("content-sources",    List.of(NO_AUTH, SELF_HOSTED, FREE_TIER));
        m.put("human-approval",     List.of(NO_AUTH, SELF_HOSTED, FREE_TIER));
        m.put("publish-analytics",  List.of(NO_AUTH, SELF_HOSTED, FREE_TIER));
        // "demo-reasoner" has tags here but no entry in PluginRoles, so roleFor gives it the BOTH
        // fallback.
        m.put("demo-reasoner",      List.of(NO_AUTH, SELF_HOSTED, FREE_TIER));

        // ── Self-hosted infrastructure ─────────────────────────────────────────
        m.put("database",           List.of(SELF_HOSTED, FREE_TIER));
        m.put("http",               List.of(SELF_HOSTED, FREE_TIER));
        m.put("mqtt",               List.of(SELF_HOSTED, FREE_TIER));
        // "file" carries NO_AUTH while most neighbours in this group do not, so group headings do
        // not decide the tags; each entry's own list is the only source.
        m.put("file",               List.of(NO_AUTH, SELF_HOSTED, FREE_TIER));
        m.put("smtp",               List.of(SELF_HOSTED, FREE_TIER));
        m.put("imap-source",        List.of(SELF_HOSTED, FREE_TIER));
        m.put("webhook-source",     List.of(NO_AUTH, SELF_HOSTED, FREE_TIER));
        m.put("redis",              List.of(SELF_HOSTED, FREE_TIER));
        m.put("kafka",              List.of(SELF_HOSTED, FREE_TIER));
        m.put("mongodb",            List.of(SELF_HOSTED, FREE_TIER));
        m.put("postgres-cdc",       List.of(SELF_HOSTED, FREE_TIER));
        m.put("elasticsearch",      List.of(SELF_HOSTED, FREE_TIER));
        m.put("docker",             List.of(SELF_HOSTED, FREE_TIER));
        m.put("ollama",             List.of(NO_AUTH, SELF_HOSTED, FREE_TIER));
        m.put("pgvector",           List.of(SELF_HOSTED, FREE_TIER));
        m.put("web-content",        List.of(NO_AUTH, SELF_HOSTED, FREE_TIER));
        m.put("chroma",             List.of(NO_AUTH, SELF_HOSTED, FREE_TIER));

        // ── Vector stores / AI APIs ────────────────────────────────────────────
        m.put("qdrant",             List.of(SELF_HOSTED, FREE_TIER));
        m.put("weaviate",           List.of(SELF_HOSTED, FREE_TIER));
        m.put("pinecone",           List.of(FREE_TIER));
        // Listed under AI APIs, yet openai also carries SELF_HOSTED, so a self-hosted filter
        // includes it.
        m.put("openai",             List.of(FREE_TIER, SELF_HOSTED));
        m.put("anthropic",          List.of(FREE_TIER));
        m.put("gemini",             List.of(FREE_TIER));
        m.put("mistral",            List.of(FREE_TIER));
        m.put("groq",               List.of(FREE_TIER));
        m.put("perplexity",         List.of(FREE_TIER));
        m.put("tavily",             List.of(FREE_TIER));
        m.put("firecrawl",          List.of(FREE_TIER));
        m.put("serpapi",            List.of(FREE_TIER));
        m.put("mathpix",            List.of(FREE_TIER));

        // ── Code execution sandboxes ───────────────────────────────────────────
        m.put("e2b",                List.of(FREE_TIER));
        m.put("daytona",            List.of(SELF_HOSTED, FREE_TIER));

        // ── Speech / audio ─────────────────────────────────────────────────────
        m.put("whisper",            List.of(FREE_TIER));
        m.put("deepgram",           List.of(FREE_TIER));
        m.put("assemblyai",         List.of(FREE_TIER));
        m.put("elevenlabs",         List.of(FREE_TIER));

        // ── Messaging / collaboration ──────────────────────────────────────────
        m.put("slack",              List.of(FREE_TIER));
        m.put("discord",            List.of(FREE_TIER));
        m.put("teams",              List.of(FREE_TIER));
        m.put("outlook",            List.of(FREE_TIER));
        m.put("zoom",               List.of(FREE_TIER));
        m.put("ms_teams",           List.of(FREE_TIER));
        m.put("google_meet",        List.of(FREE_TIER));
        m.put("telegram-bot",       List.of(FREE_TIER));
        m.put("whatsapp",           List.of(FREE_TIER));
        m.put("twilio",             List.of(FREE_TIER));
        m.put("plivo",              List.of(FREE_TIER));
        m.put("vonage",             List.of(FREE_TIER));
        m.put("sendgrid",           List.of(FREE_TIER));
        m.put("mailchimp",          List.of(FREE_TIER));
        m.put("email-telegram-bridge", List.of(FREE_TIER));

        // ── Project management / productivity ──────────────────────────────────
        m.put("notion",             List.of(FREE_TIER));
        m.put("jira",               List.of(FREE_TIER));
        m.put("linear",             List.of(FREE_TIER));
        m.put("asana",              List.of(FREE_TIER));
        m.put("trello",             List.of(FREE_TIER));
        m.put("airtable",           List.of(FREE_TIER));
        m.put("monday",             List.of(FREE_TIER));
        m.put("intercom",           List.of(FREE_TIER));
        m.put("plane",              List.of(SELF_HOSTED, FREE_TIER));
        m.put("figma",              List.of(FREE_TIER));

        // ── Business storage / data platforms ──────────────────────────────────
        m.put("google-calendar",    List.of(FREE_TIER));
        m.put("google-sheets",      List.of(FREE_TIER));
        m.put("excel",              List.of(FREE_TIER));
        m.put("sharepoint",         List.of(FREE_TIER));
        m.put("google-drive",       List.of(FREE_TIER));
        m.put("onedrive",           List.of(FREE_TIER));
        m.put("aws-s3",             List.of(FREE_TIER));
        m.put("gcs",                List.of(FREE_TIER));
        m.put("supabase",           List.of(SELF_HOSTED, FREE_TIER));
        m.put("bigquery",           List.of(FREE_TIER));
        m.put("firestore",          List.of(FREE_TIER));

        // ── Dev tools ──────────────────────────────────────────────────────────
        m.put("github",             List.of(FREE_TIER));
        m.put("gitlab",             List.of(SELF_HOSTED, FREE_TIER)); // self-hosted GitLab

        // ── Customer service ───────────────────────────────────────────────────
        m.put("zendesk",            List.of(FREE_TIER));

        // ── Social / monitoring ────────────────────────────────────────────────
        m.put("twitter",            List.of(FREE_TIER));
        m.put("linkedin",           List.of(FREE_TIER));
        m.put("facebook",           List.of(FREE_TIER));
        m.put("instagram",          List.of(FREE_TIER));
        m.put("tiktok",             List.of(FREE_TIER));
        m.put("twitch",             List.of(FREE_TIER));
        m.put("youtube-handles",    List.of(FREE_TIER));
        m.put("shopify",            List.of(FREE_TIER));
        m.put("datadog",            List.of(FREE_TIER));
        m.put("pagerduty",          List.of(FREE_TIER));
        m.put("segment",            List.of(FREE_TIER));

        // ── Finance / CRM ──────────────────────────────────────────────────────
        m.put("stripe",             List.of(FREE_TIER));
        m.put("paypal",             List.of(FREE_TIER));
        m.put("salesforce",         List.of(FREE_TIER));
        m.put("hubspot",            List.of(FREE_TIER));
        m.put("indeed",             List.of(FREE_TIER));

        // ── Travel ─────────────────────────────────────────────────────────────
        m.put("amadeus",            List.of(FREE_TIER));
        m.put("duffel",             List.of(FREE_TIER));
        m.put("skyscanner",         List.of(FREE_TIER));
        m.put("travelpayouts",      List.of(FREE_TIER));

        // ── Finance — trading execution ────────────────────────────────────────
        m.put("alpaca",             List.of(FREE_TIER));

        // ── Public data APIs — no auth needed ──────────────────────────────────
        m.put("coingecko",            List.of(FREE_TIER, NO_AUTH));
        m.put("openalex",             List.of(FREE_TIER, NO_AUTH));

        // The outer wrapper rejects put and remove, and every value is an immutable List.of, so
        // tagsFor can return the stored lists directly without copying them.
        TAGS = Collections.unmodifiableMap(m);
    }

    /**
     * Only static members are used; the private constructor keeps the class from being
     * instantiated.
     */
    private PluginTags() {}

    /**
     * Returns the tags for the given plugin ID.
     * Empty list for null or unknown plugin IDs.
     */
    public static List<String> tagsFor(String pluginId) {
        // A null ID returns the same empty list the lookup below would give, since no null key is
        // ever stored; the explicit check just returns early.
        if (pluginId == null) return List.of();
        // A known ID returns the shared stored list, so calling add or set on it throws
        // UnsupportedOperationException; an unlisted ID such as "unknown-id" gets an empty
        // immutable list.
        return TAGS.getOrDefault(pluginId, List.of());
    }

    /** Full tag map as a read-only copy. */
    public static Map<String, List<String>> map() {
        // Unlike PluginRoles.map, which returns its stored map, this builds a new map on every
        // call and copies every entry.
        Map<String, List<String>> copy = new LinkedHashMap<>();
        // Each inner list becomes a new ArrayList, so callers can edit the lists inside the
        // snapshot without ever affecting TAGS; only the outer map is read-only.
        for (var e : TAGS.entrySet()) copy.put(e.getKey(), new ArrayList<>(e.getValue()));
        // The wrapper blocks adding or removing IDs in the snapshot but not changes to its inner
        // lists, and the copy keeps the insertion order of TAGS.
        return Collections.unmodifiableMap(copy);
    }
}
