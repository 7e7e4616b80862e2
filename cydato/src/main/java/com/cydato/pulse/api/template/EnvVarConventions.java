/*
 * Builds, once at class initialization, a fixed two-level table from plugin id to field name to an
 * ordered list of environment-variable names, and answers lookups on it through three static
 * queries. Each put call registers one field, dropping repeated names while keeping their
 * first-seen order, and freeze then wraps every level so the published table cannot be changed.
 * CredentialAutoDetector calls fieldsFor to learn which fields a plugin has and envVars to get the
 * names to probe. For each name, in list order, it checks its extras map and then the environment,
 * stopping at the first non-blank value.
 */
package com.cydato.pulse.api.template;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static mapping from {@code (pluginId, fieldName)} to the environment-variable
 * names a developer would reasonably set for that credential. Used by
 * {@link CredentialAutoDetector}.
 *
 * <h2>Precedence</h2>
 *
 * <p>Each {@code (pluginId, fieldName)} can have multiple candidate env
 * var names. The FIRST matching var wins.
 *
 * <h2>Thread-safety</h2>
 *
 * <p>Entirely static, immutable after class-init.
 */
public final class EnvVarConventions {

    /**
     * {@code Map<pluginId, Map<fieldName, List<envVarName>>>}. Each list is
     * ordered by priority.
     */
    private static final Map<String, Map<String, List<String>>> TABLE;

    static {
        // Both levels keep insertion order, since put creates the inner maps as LinkedHashMaps
        // too. So pluginIds() and fieldsFor() report entries in the order they are registered
        // below; for example, fieldsFor("jira") yields apiToken, username, baseUrl.
        Map<String, Map<String, List<String>>> t = new LinkedHashMap<>();

        // ── LLM provider plugins ─────────────────────────
        put(t, "anthropic", "apiKey", "ANTHROPIC_API_KEY", "CLAUDE_API_KEY");
        // OPENAI_API_KEY is also the only name registered for whisper further down, so one set
        // variable fills the apiKey field of both plugins.
        put(t, "openai", "apiKey", "OPENAI_API_KEY");
        // Order decides precedence: if both GEMINI_API_KEY and GOOGLE_API_KEY are set, the
        // detector returns GEMINI_API_KEY and never reads the second. GOOGLE_API_KEY is also the
        // fallback for youtube-handles.
        put(t, "gemini", "apiKey", "GEMINI_API_KEY", "GOOGLE_API_KEY");
        put(t, "groq", "apiKey", "GROQ_API_KEY");
        put(t, "mistral", "apiKey", "MISTRAL_API_KEY");
        // Not every entry holds a secret; here the field is a base URL, and the detector treats it
        // exactly like a key, returning the first non-blank value.
        put(t, "ollama", "baseUrl", "OLLAMA_HOST", "OLLAMA_BASE_URL");

        // ── Research / web ───────────────────────────────
        put(t, "tavily", "apiKey", "TAVILY_API_KEY");
        put(t, "perplexity", "apiKey", "PERPLEXITY_API_KEY", "PPLX_API_KEY");
        put(t, "firecrawl", "apiKey", "FIRECRAWL_API_KEY");
        put(t, "serpapi", "apiKey", "SERPAPI_API_KEY", "SERPAPI_KEY");
        put(t, "openalex", "email", "OPENALEX_EMAIL");

        // ── Voice / STT / TTS ────────────────────────────
        put(t, "whisper", "apiKey", "OPENAI_API_KEY");
        put(t, "elevenlabs", "apiKey", "ELEVENLABS_API_KEY");
        put(t, "assemblyai", "apiKey", "ASSEMBLYAI_API_KEY");
        put(t, "deepgram", "apiKey", "DEEPGRAM_API_KEY");

        // ── Creative / images / video ────────────────────
        put(t, "runway", "apiKey", "RUNWAY_API_KEY", "RUNWAYML_API_KEY");
        put(t, "recraft", "apiKey", "RECRAFT_API_KEY");
        put(t, "ideogram", "apiKey", "IDEOGRAM_API_KEY");
        put(t, "flux-pro", "apiKey", "FAL_KEY", "FAL_API_KEY");

        // ── Sales / CRM ──────────────────────────────────
        put(t, "salesforce", "accessToken", "SALESFORCE_ACCESS_TOKEN", "SF_ACCESS_TOKEN");
        // A second put for the same plugin id adds to the inner map that computeIfAbsent created
        // earlier, so salesforce ends up with both accessToken and instanceUrl.
        put(t, "salesforce", "instanceUrl", "SALESFORCE_INSTANCE_URL", "SF_INSTANCE_URL");
        put(t, "hubspot", "accessToken", "HUBSPOT_ACCESS_TOKEN", "HUBSPOT_API_KEY");

        // ── Engineering / DevOps ─────────────────────────
        put(t, "github", "token", "GITHUB_TOKEN", "GH_TOKEN");
        put(t, "gitlab", "token", "GITLAB_TOKEN", "GL_TOKEN");
        put(t, "jira", "apiToken", "JIRA_API_TOKEN");
        put(t, "jira", "username", "JIRA_USERNAME", "JIRA_USER_EMAIL");
        put(t, "jira", "baseUrl", "JIRA_BASE_URL");
        put(t, "linear", "apiKey", "LINEAR_API_KEY");
        put(t, "asana", "accessToken", "ASANA_ACCESS_TOKEN", "ASANA_TOKEN");
        put(t, "monday", "apiKey", "MONDAY_API_KEY");
        put(t, "trello", "apiKey", "TRELLO_API_KEY");
        put(t, "trello", "token", "TRELLO_TOKEN");
        put(t, "plane", "apiKey", "PLANE_API_KEY");
        put(t, "airtable", "apiKey", "AIRTABLE_API_KEY", "AIRTABLE_TOKEN");
        put(t, "notion", "token", "NOTION_TOKEN", "NOTION_API_KEY");
        put(t, "figma", "accessToken", "FIGMA_ACCESS_TOKEN");

        // ── Support / comms ──────────────────────────────
        put(t, "zendesk", "apiToken", "ZENDESK_API_TOKEN");
        put(t, "zendesk", "subdomain", "ZENDESK_SUBDOMAIN");
        put(t, "zendesk", "email", "ZENDESK_EMAIL");
        put(t, "intercom", "accessToken", "INTERCOM_ACCESS_TOKEN", "INTERCOM_API_KEY");

        // ── Observability / incidents / analytics ────────
        put(t, "datadog", "apiKey", "DATADOG_API_KEY", "DD_API_KEY");
        put(t, "datadog", "appKey", "DATADOG_APP_KEY", "DD_APP_KEY");
        put(t, "pagerduty", "apiKey", "PAGERDUTY_API_KEY", "PD_API_KEY");
        put(t, "segment", "writeKey", "SEGMENT_WRITE_KEY");

        // ── Chat / messaging ─────────────────────────────
        put(t, "slack", "botToken", "SLACK_BOT_TOKEN", "SLACK_TOKEN");
        // TELEGRAM_BOT_TOKEN is registered again for telegram below; the two ids are separate
        // keys, and a lookup by either one returns the same name.
        put(t, "telegram-bot", "botToken", "TELEGRAM_BOT_TOKEN");
        put(t, "discord", "botToken", "DISCORD_BOT_TOKEN");
        // Plugin ids are matched exactly, so teams here and ms_teams below are distinct entries
        // with different fields and variable names.
        put(t, "teams", "accessToken", "MS_TEAMS_TOKEN", "TEAMS_ACCESS_TOKEN");

        // ── Calendar / meetings ──────────────────────────
        put(t, "zoom", "accountId", "ZOOM_ACCOUNT_ID");
        put(t, "zoom", "clientId", "ZOOM_CLIENT_ID");
        put(t, "zoom", "clientSecret", "ZOOM_CLIENT_SECRET");
        put(t, "google_meet", "clientId", "GOOGLE_MEET_CLIENT_ID", "GOOGLE_CLIENT_ID");
        put(t, "google_meet", "clientSecret", "GOOGLE_MEET_CLIENT_SECRET", "GOOGLE_CLIENT_SECRET");
        put(t, "google_meet", "refreshToken", "GOOGLE_MEET_REFRESH_TOKEN", "GOOGLE_REFRESH_TOKEN");
        put(t, "ms_teams", "clientId", "MS365_CLIENT_ID", "MS_TEAMS_CLIENT_ID");
        put(t, "ms_teams", "clientSecret", "MS365_CLIENT_SECRET", "MS_TEAMS_CLIENT_SECRET");
        put(t, "ms_teams", "tenantId", "MS365_TENANT_ID", "MS_TEAMS_TENANT_ID");
        put(t, "ms_teams", "refreshToken", "MS365_REFRESH_TOKEN", "MS_TEAMS_REFRESH_TOKEN");

        // ── Ads ──────────────────────────────────────────
        put(t, "google-ads", "developer_token", "GOOGLE_ADS_DEVELOPER_TOKEN");
        // Field names are matched case-sensitively and exactly as written, so this key must be
        // requested as oauth_refresh_token, not in camelCase.
        put(t, "google-ads", "oauth_refresh_token", "GOOGLE_ADS_REFRESH_TOKEN");
        put(t, "google-ads", "customer_id", "GOOGLE_ADS_CUSTOMER_ID");
        put(t, "meta-ads", "access_token", "META_ADS_ACCESS_TOKEN", "FB_ADS_ACCESS_TOKEN");
        put(t, "tiktok-ads", "access_token", "TIKTOK_ADS_ACCESS_TOKEN");
        put(t, "linkedin-ads", "access_token", "LINKEDIN_ADS_ACCESS_TOKEN");

        // ── IMAP / email inbox ───────────────────────────
        put(t, "imap-source", "host", "IMAP_HOST");
        put(t, "imap-source", "username", "IMAP_USERNAME", "IMAP_USER");
        put(t, "imap-source", "password", "IMAP_PASSWORD", "IMAP_PASS");

        // ── Files, messaging, email, social ──────────────
        put(t, "gdrive", "credentialsJson", "GOOGLE_APPLICATION_CREDENTIALS");
        put(t, "telegram", "botToken", "TELEGRAM_BOT_TOKEN");
        put(t, "indeed", "apiKey", "INDEED_API_KEY");
        put(t, "whatsapp", "apiKey", "WHATSAPP_API_KEY", "WHATSAPP_TOKEN");
        put(t, "smtp", "host", "SMTP_HOST");
        put(t, "smtp", "port", "SMTP_PORT");
        put(t, "smtp", "username", "SMTP_USERNAME", "SMTP_USER");
        put(t, "smtp", "password", "SMTP_PASSWORD", "SMTP_PASS");
        put(t, "sendgrid", "apiKey", "SENDGRID_API_KEY");
        put(t, "mailchimp", "apiKey", "MAILCHIMP_API_KEY");
        put(t, "linkedin", "accessToken", "LINKEDIN_ACCESS_TOKEN");
        put(t, "twitter", "bearerToken", "TWITTER_BEARER_TOKEN", "X_BEARER_TOKEN");
        put(t, "instagram", "accessToken", "INSTAGRAM_ACCESS_TOKEN");
        put(t, "tiktok", "accessToken", "TIKTOK_ACCESS_TOKEN");
        put(t, "facebook", "accessToken", "FACEBOOK_ACCESS_TOKEN", "META_ACCESS_TOKEN");
        put(t, "youtube-handles", "apiKey", "YOUTUBE_API_KEY", "GOOGLE_API_KEY");
        put(t, "twitch", "clientId", "TWITCH_CLIENT_ID");
        put(t, "twitch", "clientSecret", "TWITCH_CLIENT_SECRET");

        // ── File / storage / office suites ───────────────
        put(t, "aws-s3", "accessKeyId", "AWS_ACCESS_KEY_ID");
        put(t, "aws-s3", "secretAccessKey", "AWS_SECRET_ACCESS_KEY");
        put(t, "aws-s3", "region", "AWS_REGION", "AWS_DEFAULT_REGION");
        // GOOGLE_APPLICATION_CREDENTIALS is the sole name for credentialsJson on gdrive, gcs,
        // google-drive, google-sheets, google-calendar, firestore and bigquery, so one set value
        // fills all of them.
        put(t, "gcs", "credentialsJson", "GOOGLE_APPLICATION_CREDENTIALS");
        put(t, "google-drive", "credentialsJson", "GOOGLE_APPLICATION_CREDENTIALS");
        put(t, "google-sheets", "credentialsJson", "GOOGLE_APPLICATION_CREDENTIALS");
        put(t, "google-calendar", "credentialsJson", "GOOGLE_APPLICATION_CREDENTIALS");
        put(t, "onedrive", "accessToken", "ONEDRIVE_ACCESS_TOKEN", "MICROSOFT_GRAPH_TOKEN");
        // The MS365_* names come first for outlook, excel, sharepoint and ms_teams, so a shared
        // MS365_CLIENT_ID wins over each product-specific fallback such as OUTLOOK_CLIENT_ID.
        put(t, "outlook", "clientId", "MS365_CLIENT_ID", "OUTLOOK_CLIENT_ID");
        put(t, "outlook", "clientSecret", "MS365_CLIENT_SECRET", "OUTLOOK_CLIENT_SECRET");
        put(t, "outlook", "tenantId", "MS365_TENANT_ID", "OUTLOOK_TENANT_ID");
        put(t, "outlook", "refreshToken", "MS365_REFRESH_TOKEN", "OUTLOOK_REFRESH_TOKEN");
        put(t, "excel", "clientId", "MS365_CLIENT_ID", "EXCEL_CLIENT_ID");
        put(t, "excel", "clientSecret", "MS365_CLIENT_SECRET", "EXCEL_CLIENT_SECRET");
        put(t, "excel", "tenantId", "MS365_TENANT_ID", "EXCEL_TENANT_ID");
        put(t, "excel", "refreshToken", "MS365_REFRESH_TOKEN", "EXCEL_REFRESH_TOKEN");
        put(t, "sharepoint", "clientId", "MS365_CLIENT_ID", "SHAREPOINT_CLIENT_ID");
        put(t, "sharepoint", "clientSecret", "MS365_CLIENT_SECRET", "SHAREPOINT_CLIENT_SECRET");
        put(t, "sharepoint", "tenantId", "MS365_TENANT_ID", "SHAREPOINT_TENANT_ID");
        put(t, "sharepoint", "refreshToken", "MS365_REFRESH_TOKEN", "SHAREPOINT_REFRESH_TOKEN");

        // ── Databases & messaging backbones ──────────────
        put(t, "database", "url", "DATABASE_URL", "JDBC_URL");
        put(t, "mongodb", "uri", "MONGODB_URI", "MONGO_URI");
        put(t, "redis", "url", "REDIS_URL");
        put(t, "elasticsearch", "url", "ELASTICSEARCH_URL", "ES_URL");
        put(t, "kafka", "bootstrapServers", "KAFKA_BOOTSTRAP_SERVERS", "KAFKA_BROKERS");
        put(t, "mqtt", "brokerUrl", "MQTT_BROKER_URL", "MQTT_URL");
        put(t, "supabase", "url", "SUPABASE_URL");
        put(t, "supabase", "apiKey", "SUPABASE_API_KEY", "SUPABASE_SERVICE_ROLE_KEY");
        put(t, "firestore", "credentialsJson", "GOOGLE_APPLICATION_CREDENTIALS");
        put(t, "bigquery", "projectId", "GOOGLE_CLOUD_PROJECT", "GCP_PROJECT_ID");
        put(t, "bigquery", "credentialsJson", "GOOGLE_APPLICATION_CREDENTIALS");
        // DATABASE_URL is only the fallback here and for pgvector, so POSTGRES_URL wins when both
        // are set. The database plugin takes DATABASE_URL first.
        put(t, "postgres-cdc", "url", "POSTGRES_URL", "DATABASE_URL");

        // ── Vector DBs ───────────────────────────────────
        put(t, "pinecone", "apiKey", "PINECONE_API_KEY");
        put(t, "pinecone", "environment", "PINECONE_ENVIRONMENT");
        put(t, "qdrant", "url", "QDRANT_URL");
        put(t, "qdrant", "apiKey", "QDRANT_API_KEY");
        put(t, "weaviate", "url", "WEAVIATE_URL");
        put(t, "weaviate", "apiKey", "WEAVIATE_API_KEY");
        put(t, "chroma", "url", "CHROMA_URL");
        put(t, "pgvector", "url", "PGVECTOR_URL", "DATABASE_URL");

        // ── Sandboxes / runtimes ─────────────────────────
        put(t, "e2b", "apiKey", "E2B_API_KEY");
        put(t, "daytona", "apiKey", "DAYTONA_API_KEY");
        put(t, "docker", "host", "DOCKER_HOST");
        put(t, "docker", "certPath", "DOCKER_CERT_PATH");

        // ── Trading ──────────────────────────────────────
        put(t, "alpaca", "apiKey", "ALPACA_API_KEY", "APCA_API_KEY_ID");
        put(t, "alpaca", "secretKey", "ALPACA_SECRET_KEY", "APCA_API_SECRET_KEY");
        put(t, "alpaca", "baseUrl", "ALPACA_BASE_URL", "APCA_API_BASE_URL");
        put(t, "coingecko", "apiKey", "COINGECKO_API_KEY", "CG_API_KEY");

        // ── Commerce ─────────────────────────────────────
        put(t, "stripe", "secretKey", "STRIPE_SECRET_KEY", "STRIPE_API_KEY");
        put(t, "paypal", "clientId", "PAYPAL_CLIENT_ID");
        put(t, "paypal", "clientSecret", "PAYPAL_CLIENT_SECRET");
        put(t, "shopify", "accessToken", "SHOPIFY_ACCESS_TOKEN");

        // ── SMS / Comms ──────────────────────────────────
        put(t, "twilio", "authToken", "TWILIO_AUTH_TOKEN");
        put(t, "twilio", "accountSid", "TWILIO_ACCOUNT_SID");

        // ── Recruitment ──────────────────────────────────
        put(t, "greenhouse", "apiKey", "GREENHOUSE_API_KEY");
        put(t, "lever", "apiKey", "LEVER_API_KEY");

        // ── Travel / aviation ────────────────────────────
        put(t, "duffel", "accessToken", "DUFFEL_ACCESS_TOKEN", "DUFFEL_API_KEY");
        put(t, "amadeus", "clientId", "AMADEUS_CLIENT_ID");
        put(t, "amadeus", "clientSecret", "AMADEUS_CLIENT_SECRET");
        put(t, "skyscanner", "apiKey", "SKYSCANNER_API_KEY");
        put(t, "travelpayouts", "apiKey", "TRAVELPAYOUTS_API_KEY");

        // TABLE is assigned only after every put has run. An IllegalArgumentException from put
        // would surface as an ExceptionInInitializerError the first time the class is used, so
        // each entry above must list at least one name.
        TABLE = freeze(t);
    }

    /**
     * Prevents instantiation; all access goes through the static methods.
     */
    private EnvVarConventions() {}

    /**
     * Returns the ordered list of env-var names a developer might set
     * for {@code (pluginId, fieldName)}. Empty if this field has no
     * convention registered.
     */
    public static List<String> envVars(String pluginId, String fieldName) {
        // Null ids give an empty list instead of an exception, so the detector's loop runs zero
        // times and returns Optional.empty().
        if (pluginId == null || fieldName == null) return List.of();
        Map<String, List<String>> fields = TABLE.get(pluginId);
        if (fields == null) return List.of();
        List<String> vars = fields.get(fieldName);
        // The returned list is the immutable one stored by put, so callers cannot reorder or
        // extend the names. A known plugin with an unregistered field also gets List.of().
        return vars == null ? List.of() : vars;
    }

    /** All fieldNames with a convention registered for {@code pluginId}. */
    public static Set<String> fieldsFor(String pluginId) {
        if (pluginId == null) return Set.of();
        Map<String, List<String>> fields = TABLE.get(pluginId);
        // keySet() of the unmodifiable inner map is read-only and follows registration order,
        // which fixes the order of detectAllForPlugin's results.
        return fields == null ? Set.of() : fields.keySet();
    }

    /** All pluginIds that have an env-var convention registered. */
    public static Set<String> pluginIds() {
        // Read-only view in first-registration order; salesforce appears once even though two put
        // calls register it.
        return TABLE.keySet();
    }

    // ── Build helpers ──────────────────────────────────

    private static void put(
            Map<String, Map<String, List<String>>> t,
            String pluginId,
            String fieldName,
            String... envVars) {
        // Rejects an entry with no names before anything is stored, so every list in the table is
        // non-empty.
        if (envVars.length == 0) {
            throw new IllegalArgumentException(
                    "convention for " + pluginId + "." + fieldName + " has no env vars");
        }
        // Dedupe while preserving order.
        Set<String> dedup = new LinkedHashSet<>();
        // A LinkedHashSet keeps only the first occurrence of each name, in its original position;
        // for example, ("A", "B", "A") becomes [A, B].
        for (String e : envVars) dedup.add(e);
        // List.copyOf makes the stored list immutable and throws NullPointerException on a null
        // name. Registering the same field of the same plugin again replaces its earlier list.
        t.computeIfAbsent(pluginId, k -> new LinkedHashMap<>()).put(fieldName, List.copyOf(dedup));
    }

    /**
     * Builds new maps rather than wrapping the builder map t, so the published table shares no
     * mutable map with the static block.
     */
    private static Map<String, Map<String, List<String>>> freeze(
            Map<String, Map<String, List<String>>> in) {
        // Presized to the plugin count; copying into a LinkedHashMap keeps the outer order.
        Map<String, Map<String, List<String>>> out = new LinkedHashMap<>(in.size());
        for (Map.Entry<String, Map<String, List<String>>> e : in.entrySet()) {
            // Each inner map is copied and then wrapped, so its field order is kept and it cannot
            // be changed. The lists inside are already immutable from put.
            out.put(e.getKey(), Collections.unmodifiableMap(new LinkedHashMap<>(e.getValue())));
        }
        // The outer wrapper makes TABLE and the set returned by pluginIds() read-only.
        return Collections.unmodifiableMap(out);
    }
}
