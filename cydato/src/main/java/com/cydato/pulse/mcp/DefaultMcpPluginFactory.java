/*
 * Turns a plugin ID into a ready McpPlugin instance. create lowercases the ID and matches it
 * against a fixed table of built-in plugin classes. For the few plugins that need shared runtime
 * services, it first wires in the broker, Tela ingress, event bus, MCP server, HTTP server or one
 * of the factory's two data sources. An ID that matches no built-in entry is passed unchanged to
 * the MCP server's discovered-plugin lookup, and a miss there yields null. The data sources can be
 * supplied after construction through setDataSources and affect only plugins created afterwards.
 */
package com.cydato.pulse.mcp;

import com.cydato.pulse.api.PulseHttpServer;
import com.cydato.pulse.broker.LiteEventLog;
import com.cydato.pulse.event.PulseEventBus;
import com.cydato.pulse.pvcs.TelaIngress;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import javax.sql.DataSource;

/**
 * Default factory mapping plugin IDs to {@link McpPlugin} implementations.
 *
 * <p>Plugins that need the broker, the Tela ingress, the event bus, the MCP server
 * or the HTTP server get them injected through their setters. IDs not known here
 * are looked up among the plugins discovered by the {@link EmbeddedMcpServer}.</p>
 */
public final class DefaultMcpPluginFactory implements McpPluginFactory {

    /**
     * Shared services handed to the plugins that take them; broker, telaIngress and eventBus are
     * not null-checked, so whatever was passed, including null, reaches those plugins' setters.
     */
    private final LiteEventLog        broker;
    private final TelaIngress         telaIngress;
    private final PulseEventBus                  eventBus;
    private final EmbeddedMcpServer   mcpServer;
    /**
     * Only the webhook-source plugin receives it, passed through as-is even when null.
     */
    private final PulseHttpServer     httpServer;   // may be null
    /** The stores behind the content-sources and publish-analytics plug-ins; null until set. */
    private volatile DataSource contentSourcesDataSource;
    /**
     * Volatile so a value stored by setDataSources on one thread is seen by create on another
     * thread.
     */
    private volatile DataSource publishAnalyticsDataSource;

    /**
     * Constructor for setups with no HTTP server; webhook-source plugins then receive a null HTTP
     * server.
     */
    public DefaultMcpPluginFactory(LiteEventLog broker, TelaIngress telaIngress,
                                   PulseEventBus eventBus, EmbeddedMcpServer mcpServer) {
        this(broker, telaIngress, eventBus, mcpServer, null);
    }

    public DefaultMcpPluginFactory(LiteEventLog broker, TelaIngress telaIngress,
                                   PulseEventBus eventBus, EmbeddedMcpServer mcpServer,
                                   PulseHttpServer httpServer) {
        this.broker     = broker;
        this.telaIngress = telaIngress;
        this.eventBus   = eventBus;
        // Checked eagerly because create dereferences it for every ID the switch does not know,
        // which would otherwise fail only at lookup time with a NullPointerException.
        this.mcpServer  = Objects.requireNonNull(mcpServer, "mcpServer");
        this.httpServer = httpServer;
    }

    /** Hands the content-sources and publish-analytics plug-ins their data sources. */
    public void setDataSources(DataSource contentSources, DataSource publishAnalytics) {
        // Either argument may be null, which leaves that plugin without a data source at its next
        // creation; plugins created earlier are not updated, since the factory keeps no reference
        // to them.
        this.contentSourcesDataSource = contentSources;
        this.publishAnalyticsDataSource = publishAnalytics;
    }

    @Override
    public McpPlugin create(String pluginId) {
        // Null or whitespace-only IDs return null at once, without consulting the MCP server.
        if (pluginId == null || pluginId.isBlank()) return null;
        // Matching is case-insensitive through Locale.ROOT lowercasing, so "GitHub" and "GITHUB"
        // both reach the github case; surrounding spaces are not trimmed, so " github" matches
        // nothing here and goes to the fallback. Each built-in case builds a new instance per
        // call.
        McpPlugin plugin = switch (pluginId.toLowerCase(Locale.ROOT)) {
            // Plugins with dependencies are built in a block that calls their setters before
            // yield, so the caller receives an instance already wired.
            case "http"               -> { var p = new HttpPlugin();          p.setBroker(broker);          yield p; }
            // database and file take both the broker and the Tela ingress, while http and mqtt
            // take only the broker.
            case "database"           -> { var p = new DatabasePlugin();      p.setBroker(broker); p.setTelaIngress(telaIngress); yield p; }
            case "file"               -> { var p = new FilePlugin();          p.setBroker(broker); p.setTelaIngress(telaIngress); yield p; }
            case "scheduler"          -> { var p = new SchedulerPlugin();     p.setEventBus(eventBus); yield p; }
            // human-approval is the only case that receives the MCP server, alongside the event
            // bus.
            case "human-approval"     -> { var p = new HumanApprovalPlugin(); p.setEventBus(eventBus); p.setMcpServer(mcpServer); yield p; }
            case "mqtt"               -> { var p = new MqttPlugin();          p.setBroker(broker);          yield p; }
            case "web-content"        -> new WebContentPlugin();
            // The setter is skipped while no data source has been set, so the plugin is returned
            // without one; publish-analytics below follows the same rule.
            case "content-sources"    -> { var p = new ContentSourcesPlugin(); if (contentSourcesDataSource != null) p.setDataSource(contentSourcesDataSource); yield p; }
            case "salesforce"         -> new SalesforcePlugin();
            case "pagerduty"           -> new PagerDutyPlugin();
            case "twitch"              -> new TwitchPlugin();
            case "github"             -> new GitHubPlugin();
            case "gitlab"             -> new GitLabPlugin();
            case "docker"             -> new DockerPlugin();
            case "slack"              -> new SlackPlugin();
            case "discord"            -> new DiscordPlugin();
            case "notion"             -> new NotionPlugin();
            case "jira"               -> new JiraPlugin();
            case "teams"              -> new TeamsPlugin();
            case "outlook"            -> new OutlookPlugin();
            case "excel"              -> new ExcelPlugin();
            case "sharepoint"         -> new SharePointPlugin();
            case "zoom"               -> new ZoomPlugin();
            // Two IDs map to the same plugin class; only the hyphenated form appears in
            // availablePluginIds.
            case "google-drive", "gdrive" -> new GoogleDrivePlugin();
            case "onedrive"           -> new OneDrivePlugin();
            case "facebook"           -> new FacebookPlugin();
            case "instagram"          -> new InstagramPlugin();
            case "twitter"            -> new TwitterPlugin();
            case "tiktok"             -> new TikTokPlugin();
            case "linkedin"           -> new LinkedInPlugin();
            case "linkedin-ads"       -> new LinkedInAdsPlugin();
            case "youtube"              -> new YouTubePlugin();
            case "youtube-handles"           -> new YouTubeHandlesPlugin();
            case "publish-analytics"      -> { var p = new PublishAnalyticsPlugin(); if (publishAnalyticsDataSource != null) p.setDataSource(publishAnalyticsDataSource); yield p; }
            case "tiktok-ads"         -> new TikTokAdsPlugin();
            case "meta-ads"           -> new MetaAdsPlugin();
            case "google-ads"         -> new GoogleAdsPlugin();
            case "pinterest-ads"      -> new PinterestAdsPlugin();
            case "snapchat-ads"       -> new SnapchatAdsPlugin();
            case "reddit-ads"         -> new RedditAdsPlugin();
            case "x-ads"              -> new XAdsPlugin();
            case "indeed"             -> new IndeedPlugin();
            case "greenhouse"         -> new GreenhouseJobsPlugin();
            case "lever"              -> new LeverJobsPlugin();
            case "rss-jobs"           -> new RssJobsPlugin();
            case "job-apply-email"    -> new JobApplyEmailPlugin();
            case "job-apply-webhook"  -> new JobApplyWebhookPlugin();
            case "amadeus"            -> new AmadeusPlugin();
            case "duffel"             -> new DuffelPlugin();
            case "skyscanner"         -> new SkyscannerPlugin();
            case "travelpayouts"      -> new TravelpayoutsPlugin();
            // Underscore IDs are matched literally and are distinct from the teams case, which
            // builds a different plugin class.
            case "ms_teams"           -> new MsTeamsMeetingPlugin();
            case "google_meet"        -> new GoogleMeetPlugin();
            case "whatsapp"           -> new WhatsAppPlugin();
            case "sendgrid"           -> new SendGridPlugin();
            case "smtp"                -> new SmtpPlugin();
            // imap-source gets only the event bus; webhook-source also gets the HTTP server, which
            // is null when the four-argument constructor was used.
            case "imap-source"         -> { var p = new ImapSourcePlugin();    p.setEventBus(eventBus);                  yield p; }
            case "webhook-source"      -> { var p = new WebhookSourcePlugin(); p.setEventBus(eventBus); p.setHttpServer(httpServer); yield p; }
            case "telegram-bot"        -> new TelegramBotPlugin();
            // Second ID for the same plugin class as telegram-bot; availablePluginIds lists only
            // telegram-bot.
            case "telegram"            -> new TelegramBotPlugin();
            case "email-telegram-bridge" -> new EmailTelegramBridgePlugin();
            case "aws-s3"              -> new AwsS3Plugin();
            case "gcs"                -> new GoogleCloudStoragePlugin();
            case "stripe"             -> new StripePlugin();
            case "paypal"             -> new PayPalPlugin();
            case "mailchimp"          -> new MailchimpPlugin();
            case "hubspot"            -> new HubSpotPlugin();
            case "alpaca"             -> new AlpacaPlugin();
            case "coingecko"          -> new CoinGeckoPlugin();
            case "openalex"           -> new OpenAlexPlugin();
            case "openai"             -> new OpenAIPlugin();
            case "perplexity"         -> new PerplexityPlugin();
            case "serpapi"            -> new SerpApiPlugin();
            case "firecrawl"          -> new FirecrawlPlugin();
            case "pinecone"           -> new PineconePlugin();
            case "tavily"             -> new TavilyPlugin();
            case "gemini"             -> new GeminiPlugin();
            case "groq"               -> new GroqPlugin();
            case "qdrant"             -> new QdrantPlugin();
            case "weaviate"           -> new WeaviatePlugin();
            case "chroma"             -> new ChromaPlugin();
            // AI inference & generation
            case "ollama"             -> new OllamaPlugin();
            case "anthropic"          -> new AnthropicPlugin();
            case "mathpix"            -> new MathpixPlugin();
            case "assemblyai"         -> new AssemblyAIPlugin();
            case "recraft"            -> new RecraftPlugin();
            // fluxpro is an alias; only flux-pro is listed in availablePluginIds.
            case "flux-pro", "fluxpro" -> new FluxProPlugin();
            case "elevenlabs"         -> new ElevenLabsPlugin();
            case "runway"             -> new RunwayPlugin();
            case "ideogram"           -> new IdeogramPlugin();
            case "deepgram"           -> new DeepgramPlugin();
            case "whisper"            -> new WhisperPlugin();
            case "zendesk"            -> new ZendeskPlugin();
            case "plivo"              -> new PlivoPlugin();
            case "vonage"             -> new VonagePlugin();
            case "twilio"             -> new TwilioPlugin();
            // Data & integration plugins
            case "postgres-cdc"        -> new PostgresCdcPlugin();
            case "airtable"            -> new AirtablePlugin();
            case "linear"              -> new LinearPlugin();
            case "monday"              -> new MondayPlugin();
            case "asana"               -> new AsanaPlugin();
            case "intercom"            -> new IntercomPlugin();
            case "segment"             -> new SegmentPlugin();
            case "supabase"            -> new SupabasePlugin();
            case "kafka"               -> new KafkaPlugin();
            case "mongodb"             -> new MongoDbPlugin();
            case "redis"               -> new RedisPlugin();
            case "elasticsearch"       -> new ElasticsearchPlugin();
            // Observability & operations
            case "datadog"             -> new DatadogPlugin();
            case "shopify"             -> new ShopifyPlugin();
            // Google cloud data suite
            case "bigquery"            -> new BigQueryPlugin();
            case "firestore"           -> new FirestorePlugin();
            case "plane"                      -> new PlanePlugin();
            case "google-calendar"           -> new GoogleCalendarPlugin();
            case "google-sheets"             -> new GoogleSheetsPlugin();
            case "trello"                    -> new TrelloPlugin();
            case "figma"                     -> new FigmaPlugin();
            case "pgvector"                  -> new PgVectorPlugin();
            case "text"                      -> new TextChunkerPlugin();
            // Agent workspaces — ephemeral code sandboxes
            case "daytona" -> new DaytonaPlugin();
            case "e2b"     -> new E2BPlugin();
            case "business-formation" -> new BusinessFormationPlugin();
            case "vercel"             -> new VercelPlugin();
            // Yields null rather than throwing, so unknown IDs can still be resolved by the
            // fallback.
            default -> null;   // may be an external-MCP plugin — see fallback below
        };
        // Built-in IDs win, so a discovered external plugin sharing a built-in ID is never
        // reached. Otherwise the original, un-lowercased ID goes to the MCP server, and an empty
        // Optional becomes null.
        if (plugin != null) return plugin;

        // Fall back to an externally-shipped plugin discovered by EmbeddedMcpServer.
        return mcpServer.getDiscoveredPlugin(pluginId).orElse(null);
    }

    /** @return immutable set of known plugin IDs. */
    public static Set<String> availablePluginIds() { return AVAILABLE_IDS; }

    /**
     * Built once at class load; unmodifiableSet makes add or remove by callers throw, and the
     * LinkedHashSet keeps the listed order when iterated. The list is separate from the switch, so
     * an ID added to create must also be added here to be reported.
     */
    private static final Set<String> AVAILABLE_IDS = Collections.unmodifiableSet(
        new LinkedHashSet<>(List.of(
            "airtable", "alpaca", "amadeus", "anthropic", "asana", "assemblyai", "aws-s3", "bigquery", "business-formation", "chroma", "coingecko",
            "content-sources", "database", "datadog", "daytona", "deepgram", "discord", "docker",
            "duffel", "e2b", "elasticsearch", "elevenlabs", "email-telegram-bridge", "excel", "facebook", "figma",
            "file", "firecrawl", "firestore", "flux-pro", "gcs", "gemini", "github", "gitlab", "google-ads",
            "google-calendar", "google-drive", "google-sheets", "google_meet", "greenhouse", "groq", "http", "hubspot", "human-approval",
            "ideogram", "imap-source", "indeed", "instagram", "intercom", "jira", "job-apply-email",
            "job-apply-webhook", "kafka", "lever", "linear", "linkedin", "linkedin-ads", "mailchimp", "mathpix",
            "meta-ads", "monday", "mongodb", "mqtt", "ms_teams", "notion", "ollama", "onedrive", "openai",
            "openalex", "outlook", "pagerduty", "paypal", "perplexity", "pgvector", "pinecone", "pinterest-ads",
            "plane", "plivo", "postgres-cdc", "publish-analytics", "qdrant", "recraft", "reddit-ads", "redis", "rss-jobs", "runway",
            "salesforce", "snapchat-ads", "scheduler", "segment", "sendgrid", "serpapi", "sharepoint", "shopify",
            "skyscanner", "slack", "smtp", "stripe", "supabase", "tavily", "teams", "telegram-bot", "text", "tiktok",
            "tiktok-ads", "travelpayouts", "trello", "twilio", "twitch", "twitter", "vercel", "vonage", "weaviate", "web-content",
            "webhook-source", "whatsapp", "whisper", "x-ads", "youtube", "youtube-handles", "zendesk", "zoom"
        )));
}
