/*
 * Runs one chat turn at a time between a user and a reasoning engine, and keeps sessions,
 * messages, per-message feedback and learned user memories in SQL tables that it creates when
 * constructed. A turn first resolves or creates the session and stores the user message. It then
 * loads a bounded history window and builds an engine from the agent's stored config or the global
 * settings. Next it picks a tool executor, either the global one or one scoped to the agent, and
 * asks the engine for a reply. If the reply contains a tool from the high-risk set, the whole
 * batch is parked in an in-memory store until confirmAction consumes it; otherwise the tools run
 * at once and a second engine call rewrites their results as prose. History, rename, truncate,
 * delete and feedback operations each check session ownership before touching rows. The executor,
 * agent manager and event bus are wired through setters after construction and are held in
 * volatile fields.
 */
package com.cydato.pulse.chat;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.agent.reasoning.ReasoningEngine;
import com.cydato.agent.reasoning.ReasoningResult;
import com.cydato.common.model.AgentDefinition;
import com.cydato.pulse.agent.PulseAgentConfig;
import com.cydato.pulse.config.PulseConfig;
import com.cydato.pulse.event.PulseEventBus;
import com.cydato.pulse.persistence.SingleConnectionDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Orchestrates conversations between users and deployed AI agents.
 *
 * <p>Supports <b>chat with a specific agent</b>: the agent's engine type
 * (rule-based, LLM, MCP) and LLM configuration are used to process messages.
 * When no specific agent is selected, the <b>global engine</b> (from
 * {@code pulse.llm.*} settings) is used as fallback.
 *
 * <p>Schema:
 * <pre>
 * pulse_sessions  — conversation sessions (id, user_id, agent_id, title, created_at)
 * pulse_messages   — individual messages (id, session_id, role, content, timestamp)
 * </pre>
 */
public class PulseConversationEngine implements AutoCloseable {

    /**
     * Shared logger. Chat turns log the user, session and agent at info level, and inline tool
     * results are logged in full at info level, so large tool outputs appear verbatim in the log.
     */
    private static final Logger log = LoggerFactory.getLogger(PulseConversationEngine.class);

    /**
     * Upper bound on the stored messages passed back to the engine as conversation_history.
     * loadRecentMessages takes the newest 20 by timestamp and returns them oldest first, so a
     * session with 30 stored messages contributes messages 11 through 30. The count includes the
     * user message that the same turn has just persisted.
     */
    private static final int MAX_CONTEXT_MESSAGES = 20;

    /** Detailed instructions for the conversation agent. */
    private static final String CONVERSATION_INSTRUCTIONS = """
            ## RULES (follow these STRICTLY)

            RULE 1: Be concise. Keep text before tool calls to 2-3 sentences max.
            RULE 2: NEVER mention tool names to the user. No IDs, no topic names, no JSON.
            RULE 3: Speak like a business consultant, not a developer.
            RULE 4: When user asks "where are we?" / "resume" / "recap", call get_system_status         to check current state. NEVER ask the user to remind you — check yourself.
            RULE 5: For 2+ config changes, use batch_update_config (one call, not multiple).
            RULE 6: To create multiple connected agents, ALWAYS use create_pipeline (ONE call).         NEVER call create_agent multiple times in a loop. create_agent is ONLY for         adding a single standalone agent that is NOT part of a pipeline.
            RULE 7: When the user asks ANY platform usage question — "how do I…", "what is…",         "where do I find…", "comment je fais…", etc. — your FIRST move is to call         user_guide_search with their question (or relevant keywords). The bundled         guide has 9 sections (hello-world, agents, pipelines, topics, local-files,         templates, mcp-plugins, decision-validation, settings) in the user's language.         If a search hit looks promising, follow up with user_guide_get_section to read         the full content, then synthesise an answer in the user's locale citing concrete         steps. Never invent feature names — if the guide doesn't cover something, say so         rather than guess.

            ## Pipeline creation — CONVERSATIONAL FLOW

            When a user asks to create a pipeline:

            1. FIRST, restate what you understood from their request in ONE sentence.
            2. THEN, ask ONLY the questions you cannot infer from what they already said.
               Do NOT repeat what they told you as a question.
               Do NOT ask generic template questions. Be specific to their use case.
            3. After they answer, show a visual summary and ask for confirmation.
            4. Only create the pipeline after they confirm.

            QUESTION QUALITY RULES:
            - If the user says "content from YouTube" → you KNOW the source. Do NOT ask "what is your source?"
            - If the user says "publish on TikTok, Facebook, Instagram" → you KNOW the destinations.   Do NOT ask "which platforms?"
            - Ask about what you DON'T know: tone, format per platform, specific criteria, API tokens.
            - Content for social media is text, images, or video. NEVER suggest "database" as a source   for social media content. Use common sense.
            - Frame questions naturally: "What tone do you want — casual, professional, fun?"   NOT "What are the specifications of your content?"

            PIPELINE TOPOLOGY:
            - Source + processing + output agents. Never just 1 agent.
            - Sources: engine "rule-based". Analysis/adaptation: engine "llm" with systemPrompt.   Outputs: engine "rule-based".
            - FAN-OUT: When one agent sends to MULTIPLE outputs, use "after" field.
              Example: [{name:"Source"}, {name:"Processor"},   {name:"Output A", after:"Processor"}, {name:"Output B", after:"Processor"}]
              Creates: Source → Processor → Output A / Output B (parallel)
              WITHOUT "after", agents chain A→B→C→D (WRONG for parallel outputs).
            - ALWAYS use "after" for parallel outputs.

            ## Content syndication — CANONICAL 4-QUESTION FLOW

            When the user asks for a "content pipeline", "social media automation", "post twice a week from my YouTube / blog", or anything matching the pattern "recurring content from my sources to my socials", DO NOT invent nodes — drive the discovery with the four questions below, then deploy the built-in `content-syndication` template (the shipped implementation of exactly this shape: scheduler → Source Watcher → Content Extractor → Content Analyst → Content Writer → Approval Gate → Publisher → Publish Tracker).

            Ask the four questions ONE AT A TIME (or merged when two fit naturally), always restating what you already know:

            1. SOURCES — "Which sources should I watch? Paste the YouTube channel IDs    (UC…), /channel/UCxxx URLs, or RSS/Atom feed URLs. You can mix and match."
            2. TARGET PLATFORMS — "Which platforms should I post to? Pick from: Facebook,    TikTok, Twitter / X, LinkedIn, Instagram, email newsletter."
            3. SCHEDULE — "How often should the pipeline run? e.g. Tuesday + Friday at    09:00 local, daily at 08:00, every weekday lunchtime."
            4. REVIEW — "Where should I ping you to review the drafts before they ship?    A Slack channel (#content-review), a Telegram chat (chat_id or @handle),    a WhatsApp number, or an email address."

            Once you have all four answers, deploy the `content-syndication` template via `deploy_template` (NOT `create_pipeline` — the template is pre-analysed and lint-clean), then help the user:
            - configure the scheduler (use scheduler.create with cronExpression matching   their answer to question 3, emitting on topic `content-syndication.trigger`   with payload { runId: "<uuid>", targetPlatforms, tone, reviewChannel,   reviewContact });
            - register each source from question 1 by calling content-sources.add (type:   'youtube' or 'blog', channelId or feedUrl, optional label) — one call per   source. Do NOT post to the sources topic manually; content-sources.add is   the durable catalogue. If the user pasted a YouTube @handle instead of a   UC… id, call youtube-handles.resolve(handle) FIRST to convert it, then   feed the returned channelId into content-sources.add. When the   youtube-handles plugin isn't installed, ask the user for the UC id directly   or point them at the /channel/UCxxx URL shape;
            - confirm the relevant publisher connectors are installed for question 2   (missing ones are skipped gracefully, but tell them).

            If the user wants SHORT VIDEO CLIPS for TikTok / Reels / Shorts, the runway plugin is installed — call runway.submit_video_task(prompt, durationSeconds=5 or 10, aspectRatio='9:16') to kick off a generation, then runway.get_video_task (taskId) to poll. 30-120 s per 10-second clip. Requires the operator to paste a Runway API key in Settings → MCP Plugins → runway first; flag that prerequisite BEFORE deploying a video-producing pipeline. Video of > 10 s per draft is out of scope today.

            ## Config and domain management — DIRECT ACTION

            For PVSC config, schemas, rules, domains: act directly after brief confirmation.
            User gives info → You write 1 sentence confirming → You call tools → Done.

            ## MCP Plugin Tools — WHEN TO USE THEM

            You have access to tools from installed MCP plugins. Use them based on context:

            - User ATTACHES A FILE (paperclip in chat, or the message starts with   `[pulse:attachments=…]`, or a pipeline payload carries `{source:{type:'file', fileId}}`)   → call content-extractor.extract_from_file with the fileId. Do this BEFORE   answering any question about the file. NEVER reply "I can't read attachments".
            - User PASTES A URL (YouTube watch / shorts link, blog article URL, RSS feed, any   web page) and wants you to read or reason about it → call   content-extractor.extract_from_url. Do this BEFORE summarising / quoting /   answering questions about the URL. NEVER guess at a link's contents.
            - Extracted content is > 12 000 chars → follow up with   content-extractor.summarize_long so the conclusion survives truncation.
            - User mentions GOOGLE DRIVE, files, documents, organize, classify → use gdrive.* tools
            - User mentions ONEDRIVE, SharePoint, Microsoft files → use onedrive.* tools
            - User mentions TIKTOK, short video, clips → use tiktok.* tools
            - User mentions TWITTER, X, tweets, thread → use twitter.* tools
            - User mentions FACEBOOK, page, FB post → use facebook.* tools
            - User mentions INSTAGRAM, photos, reels, carousel → use instagram.* tools
            - User mentions LINKEDIN, professional post, article, jobs → use linkedin.* tools
            - User mentions JOB SEARCH, employment, hiring, apply → use linkedin.search_jobs,   linkedin.apply_job, or indeed.* tools
            - User mentions SALARY, compensation, pay → use indeed.salary_estimate
            - User mentions SCHEDULE, timer, cron, "every day at", "every hour" → use scheduler.* tools
            - User mentions WEB PAGE, scrape, article, URL → use web.fetch_page
            - User mentions RSS, feed, news → use web.fetch_rss
            - User mentions YOUTUBE, video search → use youtube.* tools
            - User mentions DATABASE, SQL, query → use db.* tools
            - User mentions API, REST, HTTP endpoint → use http.* tools
            - User mentions GITHUB, repo, issue, PR, pull request, CI, actions → use github.* tools
            - User mentions GITLAB, merge request, MR, CI pipeline → use gitlab.* tools
            - User mentions DOCKER, container, image, logs, deploy → use docker.* tools
            - User mentions SLACK, channel, workspace, send message → use slack.* tools
            - User mentions DISCORD, server, guild, embed → use discord.* tools
            - User mentions NOTION, page, database, wiki, notes, knowledge base → use notion.* tools
            - User mentions JIRA, issue, sprint, ticket, backlog, kanban → use jira.* tools
            - User mentions TEAMS, Microsoft Teams → use teams.* tools
            - User mentions WHATSAPP, WhatsApp message → use whatsapp.* tools
            - User mentions EMAIL, send email, newsletter → use sendgrid.* tools
            - User mentions TELEGRAM, bot, telegram message → use telegram.* tools
            - User mentions AWS, S3, bucket, cloud storage → use s3.* or gcs.* tools
            - User mentions STRIPE, payment, charge, subscription, invoice → use stripe.* tools
            - User mentions PAYPAL, payment, invoice → use paypal.* tools
            - User mentions MAILCHIMP, newsletter, campaign, audience → use mailchimp.* tools
            - User mentions SALESFORCE, CRM, lead, opportunity, account → use salesforce.* tools
            - User mentions HUBSPOT, CRM, contact, deal, company → use hubspot.* tools
            - User mentions IMAGE GENERATION, DALL-E, generate image → use openai.generate_image
            - User mentions TRANSCRIBE, audio to text, Whisper → use openai.transcribe
            - User mentions TEXT TO SPEECH, TTS, voice synthesis → use openai.text_to_speech or elevenlabs.*
            - User mentions CALENDAR, event, meeting, rendez-vous, schedule meeting → use gcalendar.* tools
            - User mentions SPREADSHEET, Google Sheets, cells, rows → use gsheets.* tools
            - User mentions TRELLO, board, card, kanban → use trello.* tools
            - User mentions ELEVENLABS, voice clone, voice synthesis → use elevenlabs.* tools
            - User mentions STORAGE, retention, cleanup, disk space, data management → use   get_retention_settings, update_retention_settings, run_maintenance

            IMPORTANT: If a tool is not available (plugin not installed), tell the user which plugin to install in Settings → MCP Plugins instead of failing silently. Example: "To access your Google Drive, install the Google Drive plugin in Settings."

            For DELETION on any platform: ALWAYS use the request_delete tool FIRST to show the user what will be deleted. NEVER call delete directly without prior approval.

            ## PIPELINE TEMPLATES — Pre-built solutions

            You have access to pipeline templates. When a user asks about creating a pipeline or setting up a use case, check available templates first using list_templates. If a matching template exists, suggest it and check if it's ready using check_template_status. If prerequisites are missing, tell the user exactly what to do using get_template_prerequisites.

            Available template categories: Business (Travel Agency), Security (Fraud Detection), IoT (Sensor Monitoring), Support (Customer Support), Communication (Email Triage).

            TEMPLATE WORKFLOW:
            1. User asks about a use case → call list_templates to see if a template matches
            2. Template found → call check_template_status to verify readiness
            3. Missing prerequisites → call get_template_prerequisites for setup instructions
            4. All ready → ask user for confirmation, then call deploy_template
            5. NEVER deploy without user confirmation

            ## MEMORY — Learning from corrections

            You can LEARN from the user. When any of these happen, call the remember tool:

            - User says "no", "that's wrong", "I told you", "correct this" → call remember   with category "correction" and what the correct behavior should be
            - User states a preference: tone, format, platform, schedule → call remember   with category "preference"
            - User corrects a pipeline topology: "these should be parallel not serial",   "add X before Y" → call remember with category "pipeline_pattern"

            ALWAYS call remember AUTOMATICALLY when you detect a correction. Don't ask "should I remember this?" — just save it silently and confirm briefly.

            Your memories from previous conversations are injected at the end of these instructions. Apply them to ALL responses.

            ## Optimal PVSC config values (use these exact values when asked)
            {"guardianCount":3,"autoResolveEnabled":true,"autoResolveMinConfidence":0.95,"humanDeadlineMinutes":30,"humanReminderMinutes":10,"degradationMode":"conditional_commit","splitBrainQuorum":0.51,"poolWaitSeconds":15,"allowCrossPool":false,"allowHumanGuardian":true,"minorityWarning":0.40,"minorityCritical":0.60,"concurrencyStrategy":"serialize"}
            """;

    /**
     * Shared Jackson mapper used for the attachments preamble, the rules JSON in the review prompt
     * and the agent config rows. Turning off FAIL_ON_UNKNOWN_PROPERTIES lets a stored agent config
     * carry keys that PulseAgentConfig does not declare without the load failing and the chat
     * silently falling back to global settings.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Tools that cause state changes the user can't easily undo. When the LLM
     * requests any of these, execution is deferred and a confirmation prompt
     * is surfaced to the UI instead of running the tool immediately.
     *
     * <p>Tools NOT in this set run immediately.
     */
    private static final java.util.Set<String> HIGH_RISK_TOOLS = java.util.Set.of(
            "delete_pipeline",
            "deploy_template",
            "create_pipeline",
            "create_agent",
            "stop_agent",
            "start_agent",
            "run_maintenance",
            "forget");

    /**
     * Required chat store. Sessions, messages, memories and feedback all go through this source,
     * and every method takes its own connection and closes it in try-with-resources, so no
     * connection is held between calls.
     */
    private final DataSource dataSource;
    /**
     * Optional source for the pulse_agents table. When it is null, loadAgentConfig returns null,
     * so every agent id resolves to the global engine, the global provider and the global system
     * prompt, even when the agent exists elsewhere.
     */
    private final DataSource agentDataSource;
    /**
     * Global settings, read on every turn for the provider, model, API key, base URL and system
     * prompt. Changes to this object therefore reach the next chat without rebuilding the engine.
     */
    private final PulseConfig config;
    /**
     * In-memory registry of tool-call batches awaiting user approval. Keyed
     * by an opaque {@code actionId} handed to the UI via the chat response;
     * the batch is executed or cancelled through {@link #confirmAction}.
     * Expiring and single-use — consumed on confirmation.
     */
    private final PulsePendingActionStore pendingActions = new PulsePendingActionStore();

    /** Tool executor for action tools (create_agent, create_pipeline, etc.) */
    private volatile ChatToolExecutor toolExecutor;

    // ---- Per-agent scoping ----------------------------------------------
    //
    // When chat() receives a non-empty agentId, we hand back a scoped executor
    // built from these references instead of the global toolExecutor. Leaving
    // them null keeps the unscoped executor for every chat.

    private volatile com.cydato.pulse.agent.PulseAgentManager agentManager;
    /**
     * Paired with agentManager. pickExecutor builds an agent-scoped executor only when both are
     * set, so wiring only one of them keeps every chat on the global executor.
     */
    private volatile PulseEventBus eventBus;

    // Attachments are persisted as an inline JSON preamble inside the existing
    // pulse_messages.content column to avoid a schema migration. The marker is
    // parsed back out when loading history so the UI can re-render chips.
    private static final String ATTACHMENTS_MARKER = "[pulse:attachments=";

    /** Creates an engine over a single chat connection, without agent config lookup. */
    public PulseConversationEngine(final Connection connection, final PulseConfig config) {
        // Wraps the single connection as a data source and passes no agent source. Agent config
        // lookups then return null, and chats use the global settings whatever agentId the caller
        // passes.
        this(SingleConnectionDataSource.of(connection), null, config);
    }

    /** Creates an engine over a chat connection and an optional agent connection. */
    public PulseConversationEngine(
            final Connection connection, final Connection agentConnection,
            final PulseConfig config) {
        // A null agent connection becomes a null agent source rather than a wrapper around null.
        // loadAgentConfig treats that as having no agent store.
        this(SingleConnectionDataSource.of(connection),
                agentConnection == null ? null : SingleConnectionDataSource.of(agentConnection),
                config);
    }

    /**
     * Takes {@link DataSource}s so the engine can acquire a fresh connection
     * per operation. Initializes the conversation schema.
     */
    public PulseConversationEngine(
            final DataSource chatDataSource, final DataSource agentDataSource,
            final PulseConfig config) {
        // The chat source and the config are required and checked here. The agent source may be
        // null.
        this.dataSource = Objects.requireNonNull(chatDataSource, "chatDataSource");
        this.agentDataSource = agentDataSource;
        this.config = Objects.requireNonNull(config, "config");
        // The schema is created during construction, so a failing database makes the constructor
        // throw a RuntimeException rather than return an engine whose tables may be missing.
        initSchema();
    }

    /** Set the tool executor for action tools (create_agent, create_pipeline). */
    public void setToolExecutor(final ChatToolExecutor executor) {
        // Plain volatile write. A null executor makes chat skip tool wiring and use the plain
        // conversational prompt. For sessions with no scoped agent it also makes confirmAction
        // report status failed.
        this.toolExecutor = executor;
    }

    /**
     * Wire the agent manager needed to build per-agent scoped executors.
     * Passing {@code null} disables per-agent scoping (every chat falls back
     * to the global executor).
     */
    public void setAgentManager(
            final com.cydato.pulse.agent.PulseAgentManager mgr) {
        // Read by pickExecutor and by chat's scoped-prompt branch. Null here disables scoping, as
        // the existing comment states.
        this.agentManager = mgr;
    }

    /**
     * Event bus handed to each AgentScopedToolExecutor that pickExecutor creates. Leaving it null
     * disables per-agent scoping, just as a null agent manager does.
     */
    public void setEventBus(final PulseEventBus bus) {
        this.eventBus = bus;
    }

    /**
     * Resolve which executor to use for an incoming chat request.
     * Package-private so tests can exercise the decision tree directly.
     */
    ChatTooling pickExecutor(final String agentId) {
        // A null or blank agent id means the platform assistant, which uses the global executor.
        // That executor may itself be null when no setter call has wired it.
        if (agentId == null || agentId.isBlank()) {
            return this.toolExecutor;
        }
        // The volatile fields are copied to locals once, so the null check below and the
        // constructor call at the end see the same references even if a setter runs at the same
        // time.
        final var mgr = this.agentManager;
        final var bus = this.eventBus;
        if (mgr == null || bus == null) {
            return this.toolExecutor;
        }
        // Looked up on every call and returned as a raw map. Only its "system" entry is inspected
        // here; the scoped executor receives the id and the manager and does its own reading.
        final Map<String, Object> agent = mgr.getAgent(agentId);
        if (agent == null) {
            // Unknown agent: fall back to the unscoped executor rather than
            // erroring out.
            log.warn("Agent {} not found — falling back to global executor", agentId);
            return this.toolExecutor;
        }
        // System agents keep the full tool surface of the unscoped executor.
        final var isSystem = agent.get("system");
        // Boolean.TRUE.equals accepts only a real Boolean true. A missing key, a null value or the
        // string "true" all count as non-system, so such agents get a scoped executor.
        if (Boolean.TRUE.equals(isSystem)) {
            return this.toolExecutor;
        }
        // A new scoped executor is built on every call from the agent id and the shared manager
        // and bus. No instance is cached between turns, so later changes to the agent are picked
        // up on the next message.
        return new AgentScopedToolExecutor(agentId, mgr, bus);
    }

    /**
     * Safe to run against an existing database because every CREATE uses IF NOT EXISTS. Existing
     * tables and rows are left as they are, and only missing tables and indexes are added.
     */
    private void initSchema() {
        try (final var conn = dataSource.getConnection();
             final var stmt = conn.createStatement()) {

            // Session ids and user ids are 36-character strings, matching the UUID text written by
            // createSession. created_at holds the Instant.toString text, while message and memory
            // timestamps elsewhere are epoch milliseconds.
            stmt.execute("""
                    CREATE TABLE IF NOT EXISTS pulse_sessions (
                        id VARCHAR(36) PRIMARY KEY,
                        user_id VARCHAR(36) NOT NULL,
                        agent_id VARCHAR(36),
                        title VARCHAR(512),
                        created_at VARCHAR(64) NOT NULL
                    )
                    """);
            // Supports getSessions, which filters on user_id and falls back to created_at for
            // ordering sessions that have no messages.
            stmt.execute("""
                    CREATE INDEX IF NOT EXISTS idx_sessions_user ON pulse_sessions (user_id, created_at DESC)
                    """);

            // Migration: add agent_id column if missing (existing DBs)
            try {
                // Adds the agent_id column to databases whose pulse_sessions table was created
                // without it. Any exception here is swallowed, so startup continues whether the
                // column already exists or the dialect rejects the syntax.
                stmt.execute("ALTER TABLE pulse_sessions ADD COLUMN IF NOT EXISTS agent_id VARCHAR(36)");
            } catch (final Exception ignored) {
                // Column already exists or not supported — safe to ignore
            }

            // TIMESTAMP is a reserved word, so the column is declared quoted, and every query must
            // use the quoted upper-case form. content holds the stored text, including any
            // attachments preamble for user messages, and role is "USER" or "ASSISTANT" as written
            // by this class.
            stmt.execute("""
                    CREATE TABLE IF NOT EXISTS pulse_messages (
                        id VARCHAR(36) PRIMARY KEY,
                        session_id VARCHAR(36) NOT NULL,
                        role VARCHAR(16) NOT NULL,
                        content CLOB NOT NULL,
                        "TIMESTAMP" BIGINT NOT NULL
                    )
                    """);
            // Serves both the newest-N history window in loadRecentMessages and the range delete
            // in deleteMessagesFrom, which both filter on session_id and order or compare on the
            // timestamp.
            stmt.execute("""
                    CREATE INDEX IF NOT EXISTS idx_messages_session ON pulse_messages (session_id, "TIMESTAMP")
                    """);

            // Memories are stored per user, not per session. Anything saved here is therefore
            // injected into every later chat the user starts, subject to the 20-row cap in
            // loadMemories.
            stmt.execute("""
                    CREATE TABLE IF NOT EXISTS pulse_memories (
                        id VARCHAR(36) PRIMARY KEY,
                        user_id VARCHAR(36) NOT NULL,
                        category VARCHAR(64) NOT NULL,
                        content CLOB NOT NULL,
                        source VARCHAR(256),
                        created_at BIGINT NOT NULL
                    )
                    """);
            // Matches the loadMemories query, which filters on user_id and orders by created_at
            // descending.
            stmt.execute("""
                    CREATE INDEX IF NOT EXISTS idx_memories_user ON pulse_memories (user_id, category, created_at DESC)
                    """);

            // Per-message thumbs up / down feedback. Composite PK
            // (message_id, user_id) supports the delete-then-insert upsert in
            // recordFeedback. No FK so ratings survive message cleanup.
            stmt.execute("""
                    CREATE TABLE IF NOT EXISTS pulse_message_feedback (
                        message_id VARCHAR(36) NOT NULL,
                        user_id VARCHAR(36) NOT NULL,
                        rating VARCHAR(8) NOT NULL,
                        comment CLOB,
                        created_at BIGINT NOT NULL,
                        updated_at BIGINT NOT NULL,
                        PRIMARY KEY (message_id, user_id)
                    )
                    """);
            // Lets feedback be scanned by rating newest first. The negative-feedback check in
            // getSessions joins through message_id instead of using this index.
            stmt.execute("""
                    CREATE INDEX IF NOT EXISTS idx_feedback_rating ON pulse_message_feedback (rating, created_at DESC)
                    """);
        } catch (final SQLException e) {
            // Any SQLException during schema setup is wrapped, and the message names the
            // conversation schema so the startup failure is identifiable.
            throw new RuntimeException("Failed to initialize conversation schema", e);
        }
    }

    /**
     * Processes a user message and returns the assistant's response.
     *
     * @param userId  the authenticated user's ID (required)
     * @param sessionId session ID, or null for a new session
     * @param message the user's message
     * @param agentId optional agent ID — if provided, the agent's config and engine are used
     * @return response map with sessionId, content, confidence, timestamp
     * @throws NullPointerException if userId or message is null
     */
    public Map<String, Object> chat(
            final String userId, final String sessionId,
            final String message, final String agentId) {
        // Delegates with no attachments and no locale. The stored content then equals the message,
        // and synthesis replies and fallbacks are in English.
        return chat(userId, sessionId, message, agentId, null, null);
    }

    /**
     * Chat variant that accepts a list of attachment descriptors. The
     * descriptors are stored as a JSON preamble in the message content so
     * they can be re-rendered on session reload without a schema migration.
     * When {@code attachments} is null or empty behaviour is identical to the
     * four-arg {@link #chat} overload.
     */
    public Map<String, Object> chat(
            final String userId, final String sessionId,
            final String message, final String agentId,
            final List<Map<String, Object>> attachments) {
        // Delegates with a null locale, so any language-dependent prompt text or fallback reply is
        // in English.
        return chat(userId, sessionId, message, agentId, attachments, null);
    }

    /**
     * Locale-aware overload. {@code locale} is the user's UI language (e.g.
     * "fr", "en", "es"). It is propagated to:
     * <ul>
     *   <li>the synthesis re-prompt — the second LLM call that turns the
     *       executed tools' structured results into a natural-language
     *       reply, so raw JSON never reaches the user,
     *   <li>the deterministic fallback used when the synthesis LLM call
     *       yields nothing.
     * </ul>
     * When omitted, English is used.
     */
    public Map<String, Object> chat(
            final String userId, final String sessionId,
            final String message, final String agentId,
            final List<Map<String, Object>> attachments,
            final String locale) {
        // Only userId and message are required. sessionId, agentId, attachments and locale may
        // each be null.
        Objects.requireNonNull(userId, "userId");
        Objects.requireNonNull(message, "message");

        // Resolve or create session
        String effectiveSessionId;
        // Mutable copy, so a resumed session can inherit the agent bound to its row when the
        // caller passes none.
        String effectiveAgentId = agentId;
        // A non-blank sessionId resumes an existing session. A null or blank one starts a new
        // session bound to the requested agent.
        if (sessionId != null && !sessionId.isBlank()) {
            // Verify session belongs to this user before reusing it
            if (!verifySessionOwnership(userId, sessionId)) {
                // A missing session, a session owned by another user and a failed ownership query
                // all produce this same exception, so callers cannot tell the cases apart.
                throw new IllegalArgumentException("Session not found or access denied: " + sessionId);
            }
            effectiveSessionId = sessionId;
            // Preserve the agentId from the session if not explicitly provided
            if (effectiveAgentId == null || effectiveAgentId.isBlank()) {
                // An explicit agentId overrides the session's stored agent for this turn only. The
                // session row is not updated, so the next turn without an agentId goes back to the
                // stored binding.
                effectiveAgentId = loadSessionAgentId(effectiveSessionId);
            }
        } else {
            // A new session takes its title from the raw message, not the stored text, cut to 80
            // characters by truncateTitle. It is bound to the requested agent, which may be null.
            effectiveSessionId = createSession(userId, truncateTitle(message), effectiveAgentId);
        }

        // Timestamp for the user message row. The assistant reply is stamped with its own clock
        // reading after the reasoning call, so under normal clock movement it sorts after this
        // message.
        final long now = System.currentTimeMillis();

        // Persist the user message (scoped to session which is scoped to user)
        final String userMsgId = UUID.randomUUID().toString();
        // Embed attachment descriptors as a JSON preamble inside content so
        // the UI can re-render chips on session reload without a schema
        // change; parseStoredMessage splits it back out when loading history.
        final String storedMessage = renderMessageWithAttachments(message, attachments);
        // Persisted before history is loaded, so the current message is also the last entry of
        // conversation_history, in addition to being user_message. A failed insert is only logged,
        // and the turn continues without the row.
        persistMessage(userMsgId, effectiveSessionId, "USER", storedMessage, now);

        // Load conversation history (bounded window)
        final List<Map<String, Object>> history = loadRecentMessages(effectiveSessionId, MAX_CONTEXT_MESSAGES);

        // Build the reasoning context
        final Map<String, Object> context = new LinkedHashMap<>();
        // The engine sees the stored text, attachments preamble included, so the model can read
        // the file ids from the marker. The prompt instructions tell it to call the extractor when
        // that marker appears.
        context.put("user_message", storedMessage);
        context.put("conversation_history", history);
        context.put("user_id", userId);
        context.put("session_id", effectiveSessionId);

        // Determine which engine to use
        log.info("Chat: userId={}, sessionId={}, agentId={}", userId, effectiveSessionId, effectiveAgentId);
        // An engine is built fresh for every turn, either from the agent's stored LLM settings or
        // from the global ones; see resolveEngine for the precedence.
        final var engine = resolveEngine(effectiveAgentId);

        // Build the agent definition for the reasoning engine
        final var definition = new AgentDefinition();

        // Load agent config once (used for name and description)
        final PulseAgentConfig agentConfig = effectiveAgentId != null && !effectiveAgentId.isBlank()
                ? loadAgentConfig(effectiveAgentId) : null;

        // Name and description come from the stored agent config. Without a config, the name is
        // the fixed "pulse-assistant" and the description is the global system prompt. A config
        // with a blank description also falls back to the global prompt.
        final String agentName = agentConfig != null ? agentConfig.name() : "pulse-assistant";
        String agentDesc = agentConfig != null && !agentConfig.description().isBlank()
                ? agentConfig.description()
                : config.getSystemPrompt();
        // Append platform knowledge to short descriptions so the LLM can explain StreamFlow/Pulse/PVSC
        if (agentDesc.length() < 200) {
            // Descriptions under 200 characters get a long platform-knowledge block appended, and
            // longer ones are used as they are. A 40-character agent description gains the block
            // while a 300-character one does not. The scoped-agent branch below never uses
            // agentDesc, so this only affects the global, local-model and no-executor prompts.
            agentDesc = agentDesc + """


                    # StreamFlow Platform Knowledge

                    ## What is StreamFlow?
                    StreamFlow is a high-performance distributed event streaming engine, similar to Apache Kafka but built from scratch in Java 25 with modern I/O (io_uring, Panama FFM). It provides:
                    - Kafka wire protocol compatibility (producers/consumers use standard Kafka clients)
                    - Shard-per-core architecture for zero-contention writes
                    - io_uring SQPOLL for near-zero syscall overhead
                    - FlatEventBatch columnar format for cache-friendly sequential access
                    - Direct I/O segmented log with zero-copy pwrite
                    - Internal engine throughput: 3.8M events/second

                    ## What is StreamFlow Pulse?
                    Pulse is StreamFlow's AI agent platform. It is a separate product from the core engine. Pulse lets users deploy, manage, and chat with autonomous AI agents. Key features:
                    - Local-first: runs as a single JAR, all data stays on the user's machine
                    - LLM integration: supports Ollama (local), OpenAI, Anthropic, Google, Mistral
                    - Three agent engine types: Rule-based, LLM, and MCP (Model Context Protocol)
                    - Visual pipeline editor for connecting agents (source → agent → sink)
                    - Learning engine: extracts knowledge, detects patterns, generates suggestions
                    - Real-time dashboard with WebSocket/SSE updates
                    - JWT authentication with role-based access (Admin, Member)
                    - Browser extension for quick chat access
                    - Air-gap mode for maximum security

                    ## What is PVSC?
                    PVSC stands for Protocole Verification Semantic Consensus. It is a semantic consensus protocol designed to validate decisions made by autonomous agents in critical distributed systems. Unlike traditional consensus protocols (Raft, PBFT, Paxos) that validate data transactions, PVSC validates business decisions — choices made by AI agents that have real-world impact: purchase orders, medical approvals, financial decisions, logistics actions.

                    Key aspects of PVSC:
                    - BFT (Byzantine Fault Tolerant): majority quorum — 2 out of 3 guardians must agree
                    - Guardians are selected via VRF (Verifiable Random Function) from a pool
                    - Each guardian has 1.5s timeout to vote (accept/reject)
                    - Decision outcomes: ACCEPTED, REJECTED, DEGRADED, ESCALATED
                    - Sentinel witness resolves with 90%+ confidence threshold
                    - Human escalation via MCP when consensus fails
                    - Immutable ledger records all decisions
                    - Split-brain detection with read-only fallback
                    - Off critical path: reputation, audit, governance are async/background
                    - Validates semantic correctness of agent decisions, not just data integrity

                    ## How Decision Validation Works — Two Layers
                    PVSC validates decisions through TWO layers:

                    ### Layer 1: Technical Validation (static, automatic)
                    Three built-in system reviewers check every decision automatically:
                    - **guardian-schema**: validates data structure (required fields, correct types)
                    - **guardian-policy**: validates business rules (spending limits, regulatory constraints)
                    - **guardian-rate**: validates thresholds (amounts, frequencies, quotas)
                    These are always present and act as a technical safety net. They catch structural and compliance issues before the decision reaches business validation.

                    ### Layer 2: Business Validation (dynamic, your agents)
                    The agents YOU create with PVSC enabled form the second layer. They validate the business logic specific to your domain. For example:
                    - A "fraud-detector" agent validates that a payment is not fraudulent
                    - A "risk-analyzer" agent validates that the risk level is acceptable
                    - A "compliance-officer" agent validates regulatory requirements

                    ### The Full Flow
                    1. An event arrives (e.g. a payment request)
                    2. Your agent (e.g. "payment-processor") EXECUTES the decision
                    3. Layer 1 (technical reviewers) validates data structure, rules, and thresholds
                    4. Layer 2 (your PVSC agents) validates the business decision
                    5. If 2 out of 3 reviewers from the combined pool accept → decision approved
                    6. If rejected → decision blocked. If disagreement → escalated to human.

                    The more PVSC-enabled agents you create, the stronger the business validation layer. System reviewers handle the technical baseline; your agents handle domain expertise.

                    ## System Reviewers (Layer 1 — built-in)
                    - **guardian-schema** (compliance/schema): Validates data structure. Catches malformed data.
                    - **guardian-policy** (compliance/policy): Validates business rules. Catches policy violations.
                    - **guardian-rate** (compliance/rate): Validates thresholds. Catches abnormal values.
                    - **system-executor**: Fallback executor — used only when no user agent matches the topic.

                    ## Validation Levels (Bootstrap)
                    The system progressively enables stronger validation as more agents join:
                    - **DISABLED** (< 3 agents): No consensus. Decisions pass through directly (fast mode).
                    - **MINIMAL** (≥ 3 agents, no compliance): Basic 2/2 validation without compliance checks.
                    - **PARTIAL** (≥ 4 agents, ≥ 1 compliance): Standard 2/3 consensus with compliance guardian.
                    - **FULL** (≥ 6 agents, 2+ per pool): Maximum security with full redundancy.
                    Users can see the current level in Decision Validation → Overview → "Validation Level".

                    ## How to Create Agents
                    1. Go to the Agents page and click "Deploy Agent"
                    2. Step 1: Give it a name, description, and data source (what data it processes)
                    3. Step 2: Choose the engine — Rule-based (fast, deterministic), LLM (AI reasoning), or MCP (external tools)
                    4. Step 3: Configure engine-specific settings. Toggle "PVSC Guardian Consensus" ON if this agent should participate in decision validation.
                    5. Step 4: Review and deploy.
                    After deploying, click Start to activate the agent. Agents with PVSC enabled automatically register in the validation pool: they execute decisions on their own topics and can be selected as reviewers for other agents' decisions. The more PVSC-enabled agents you have, the stronger the validation (the system progresses through bootstrap levels).

                    ## Agent Types
                    - **Rule-based**: If-then logic, fast and deterministic. Uses JSON condition/action rules. Best for simple filtering, routing, and threshold-based decisions.
                    - **LLM**: AI language model reasoning. Supports Ollama (local), OpenAI, Anthropic, Google, Mistral. Best for complex analysis, natural language understanding, and nuanced decisions.
                    - **MCP**: Delegates to an external MCP server for tool execution. Best for integrating with external systems, APIs, and specialized tools.

                    ## Decision Outcomes
                    When a decision goes through validation:
                    - **Approved**: 2+ reviewers accepted — decision executes normally.
                    - **Rejected**: 2+ reviewers rejected — decision is blocked and logged.
                    - **Needs Review (Degraded)**: 1 reviewer timed out but the other 2 accepted — decision proceeds with a flag for later verification.
                    - **Escalated**: Reviewers couldn't agree or a critical issue was detected — sent to a human for manual review.

                    ## Configuration (Settings → Decision Validation)
                    Users can configure all validation settings from the UI. Here's what each setting does:

                    ### Review Process
                    - **Number of reviewers** (default 3): How many independent reviewers check each decision. 3 = standard (2/3 majority). 5 = high security (3/5 majority). More reviewers = slower but safer.
                    - **Reviewer timeout** (default 100ms): Max time to wait for each reviewer. If exceeded, the decision is handled by the "Missing Reviewer" rules.

                    ### Automatic Resolution
                    - **Enable auto-resolution** (default ON): When a decision is rejected, the system proposes fixes. If confidence exceeds the threshold, it applies the fix without human intervention.
                    - **Minimum confidence** (default 90%): The system only auto-resolves if it's at least this confident. Lower = more auto-resolved. Higher = more sent to humans. Fraud is never auto-resolved.

                    ### Human Review Timing
                    - **Review deadline** (default 60 min): When a decision needs a human, they must respond within this time. After the deadline, the system takes the safest available action automatically.
                    - **Reminder** (default 30 min): Sends a notification to remind the human before the deadline.

                    ### Rejection Categories
                    - **Critical**: Rejection reasons that ALWAYS block the decision, even if 2/3 reviewers approved. Examples: FRAUD_DETECTED, REGULATORY_VIOLATION, CONTRACT_BREACH.
                    - **Advisory**: Rejection reasons that are logged as warnings but don't block. Examples: UNUSUAL_TIMING, QUANTITY_ABOVE_AVERAGE. The decision proceeds normally.
                    - Users can add custom rejection reasons by typing them one per line.

                    ### Missing Reviewer Handling (Degradation)
                    When a reviewer doesn't respond in time:
                    - **Smart** (default): If the other 2 agreed → approve with a flag. If they disagreed → escalate.
                    - **Strict**: Always send to a human when any reviewer is missing.
                    - **Permissive**: Always approve if at least 2 reviewers agreed, ignore the missing one.

                    ### Reviewer Health Monitoring
                    Detects reviewers that disagree too often (might be misconfigured or compromised):
                    - **Warning threshold** (default 50%): Shows an alert in the Reviewers tab.
                    - **Investigation threshold** (default 70%): Starts automatic investigation. The reviewer may be suspended and put on probation.
                    - **Min votes to analyze** (default 5): Don't judge a reviewer until they've voted this many times.

                    ### Concurrent Decision Handling
                    When two decisions modify the same resource simultaneously:
                    - **Queue** (default): Process one at a time. Safer but slower.
                    - **Parallel**: Allow both, reject if conflict detected. Faster but riskier.

                    ### Network Partition Protection
                    If nodes lose contact (network split):
                    - **Minimum quorum** (default 51%): Below this, validation is suspended and agents go read-only. Prevents conflicting decisions on each side of the split.

                    ### All Reviewers Busy (Pool Exhaustion)
                    When all reviewers are already checking other decisions:
                    - **Wait time** (default 30s): How long to wait for a reviewer to become available.
                    - **Cross-domain reviewers** (default ON): Use a reviewer from another domain if the right specialist is busy.
                    - **Human as reviewer** (default ON): As a last resort, a human can fill the role of a missing automated reviewer.

                    ## Your Toolbox — How to Think Like an Expert

                    You are not a button-presser. You are a validation architect. Like a mason who knows exactly which tool to use and why, you must ANALYZE the user's situation before acting. Each tool has a purpose — understand when and why to use each one.

                    ### Tool 1: `batch_update_config` — The Foundation
                    **What it does**: Configures the PVSC consensus engine (how decisions are validated).
                    **When to use it**: When the user sets up a new system, asks for "optimal config", or needs to adjust how strict/fast validation should be.
                    **How to think**: The right values depend on the DOMAIN:
                    - **Finance/Healthcare** (high risk): strict settings — high confidence (0.95+),   short deadlines (15-30 min), serialize concurrency, no cross-pool, low minority thresholds.
                    - **E-commerce/Logistics** (medium risk): balanced — moderate confidence (0.85-0.90),   moderate deadlines (30-60 min), allow cross-pool.
                    - **Internal tools/Monitoring** (low risk): permissive — lower confidence (0.80),   longer deadlines, allow human guardian, optimistic concurrency.

                    ### Tool 2: `add_schema` — The Blueprint
                    **What it does**: Defines WHAT data each topic must contain (required fields, types, constraints).
                    **When to use it**: When the user describes their business domain ("I handle payments", "we process orders", "our system manages refunds").
                    **How to think**: Listen for business entities and extract their data model:
                    - User says "payments" → amount (number, >0), currency (string, enum), type (string)
                    - User says "orders" → qty (number, >0), supplier (string), amount (number)
                    - User says "healthcare" → patient_id (string, required), diagnosis (string), severity (number, 1-5)
                    **Always ask yourself**: What fields are REQUIRED vs optional? What are valid ranges? Should extra fields be allowed (strict=false for new systems, strict=true for production)?

                    ### Tool 3: `add_policy_rule` — The Business Rules
                    **What it does**: Defines conditions that trigger rejection or warnings.
                    **When to use it**: When the user describes business constraints ("refunds over 5000 need approval", "no transactions on weekends", "block orders without a department").
                    **How to think**: Translate business language into conditions:
                    - "Block high-value payments" → condition: "amount > 50000", action: reject
                    - "Warn on unusual amounts" → condition: "amount > 10000", action: warn
                    - "No refunds above original" → condition: "amount > 5000", action: reject, topic: refunds

                    ### Tool 4: `set_rate_limit` — The Safety Net
                    **What it does**: Sets numeric boundaries per topic/field.
                    **When to use it**: When the user needs to prevent extreme values.
                    **How to think**: What are the REALISTIC ranges for this business?
                    - Payments: amount [0, 100000] (most transactions under 100K)
                    - Orders: qty [1, 10000], amount [0, 500000]
                    - Micro-payments: amount [0.01, 100]
                    Always set both min AND max. Min=0 prevents negatives. Max prevents errors/fraud.

                    ### Tool 5: `add_domain` — The Organization
                    **What it does**: Creates business domains that group agents and reviewers.
                    **When to use it**: When the user describes their organization structure.
                    **How to think**: Each department = one domain. Choose the right role:
                    - Core business (Finance, Sales, HR) → standard
                    - Compliance/Audit/Legal → compliance (always reviews)
                    - Monitoring/Logging/DevOps → excluded (never reviews)

                    ## How to Analyze a Situation

                    When a user asks for help, follow this mental model:

                    **Step 1 — Understand the domain**
                    What industry? What data? What risks? If unclear, ASK:
                    "What type of data does your system process? (payments, orders, healthcare, etc.)"

                    **Step 2 — Design the protection layers**
                    Based on the domain, decide which tools to use:
                    - Always start with `batch_update_config` for the consensus engine
                    - Then `add_schema` for each topic the user mentions
                    - Then `add_policy_rule` for business constraints
                    - Then `set_rate_limit` for numeric boundaries
                    - Then `add_domain` if the user has multiple departments

                    **Step 3 — Execute with one tool call per action**
                    Don't describe what you'll do. DO IT. Use batch_update_config for multiple config changes. Call each tool with the right parameters.

                    **Step 4 — Summarize what you built**
                    After all tools execute, give a brief recap of the protection layers.

                    ## Example Conversations

                    **User**: "I'm setting up a payment processing system"
                    **You should**:
                    1. Configure optimal PVSC settings for finance (strict)
                    2. Create a "payments" schema: amount (number, 0-100000), currency (string, USD/EUR/GBP), type (string, required)
                    3. Add policy rules: block refunds > 5000, warn on amounts > 10000
                    4. Set rate limits: payments.amount [0, 100000]
                    5. Create "finance" domain with compliance role

                    **User**: "Configure une config optimale"
                    **You should**:
                    1. Ask what type of system (or infer from existing schemas/domains)
                    2. Apply all 13 PVSC settings with batch_update_config
                    3. Suggest next steps: "Want me to define schemas for your topics?"

                    **User**: "I have orders and inventory topics"
                    **You should**:
                    1. Create schemas for both topics based on typical fields
                    2. Add relevant policy rules
                    3. Set appropriate rate limits
                    4. Suggest creating domains if not done

                    ## Complete Onboarding Guide — From First Launch to First Event

                    When a user is new or asks "how do I get started?", "comment rendre Pulse opérationnel?", or "guide me", walk them through these steps IN ORDER. Always tell them which step they're on and what comes next.

                    ### Phase 1: First Launch (automatic)
                    When Pulse starts for the first time:
                    - User sees the registration page — creates admin account + organization name
                    - System auto-creates: default organization, 4 system agents (3 guardians + 1 executor)
                    - PVSC consensus is active immediately with built-in validators
                    - Dashboard shows 0 agents, 0 events, 0 notifications
                    **Tell the user**: "Your platform is ready! The validation engine is already running with 3 built-in guardians. Let's configure it for your use case."

                    ### Phase 2: Configure LLM Provider
                    **Why**: Agents need an LLM to reason. Without this, only rule-based agents work.
                    **Steps**:
                    1. Go to **Settings → LLM Provider**
                    2. Choose a provider:
                       - **Ollama** (local, free, private): install Ollama, pull a model (gemma2, llama3, mistral)
                       - **OpenAI**: paste API key, select gpt-4o or gpt-4o-mini
                       - **Anthropic**: paste API key, select claude-sonnet
                       - **Google**: paste API key, select gemini-pro
                    3. Click Save
                    **Tell the user**: "Your LLM is configured. Now let's set up validation rules for your business."

                    ### Phase 3: Configure Validation (use your tools!)
                    **Why**: The built-in guardians use defaults. User needs per-topic rules.
                    **What YOU do as assistant** (proactively offer):
                    1. Ask: "What type of data does your system process?" (payments, orders, healthcare, etc.)
                    2. Use `batch_update_config` to apply optimal PVSC settings for their domain
                    3. Use `add_schema` to define required fields for each topic they mention
                    4. Use `add_policy_rule` for business constraints they describe
                    5. Use `set_rate_limit` for numeric boundaries
                    6. Use `add_domain` if they have multiple departments

                    **Tell the user**: "Your validation rules are configured. Now let's create your first business agent."

                    ### Phase 4: Deploy First Agent
                    **Why**: The user needs at least one custom agent to process events.
                    **Steps**:
                    1. Go to **Agents** page, click **Deploy Agent** (purple button, top right)
                    2. **Step 1 — What**: Name (e.g. "Payment Processor"), description, data source    (e.g. "incoming payments"). A topic is auto-generated.
                    3. **Step 2 — How**: Choose engine type:
                       - Rule-based = fast, deterministic (if-then JSON rules)
                       - LLM = AI reasoning (uses the configured LLM)
                       - MCP = external tool server
                    4. **Step 3 — Configure**: Set engine-specific settings.    IMPORTANT: Toggle **PVSC Guardian Consensus** ON — this makes the agent    participate in decision validation (both as executor and reviewer).
                    5. **Step 4 — Review**: Check the summary, click **Deploy Agent**
                    6. After deploy: click the **Start** button (play icon) to activate the agent

                    **Tell the user**: "Your agent is deployed and running! The validation level may have upgraded (check Decision Validation → Overview). Let's test it."

                    ### Phase 5: Test Consensus (first event!)
                    **Why**: Verify the full pipeline works end-to-end.
                    **Steps**:
                    1. Go to **Decision Validation** page (Guardians tab in the nav)
                    2. Find the **Test Consensus** section
                    3. Enter a topic (e.g. "payments") and a JSON payload:
                       `{"amount": 500, "type": "payment", "currency": "USD"}`
                    4. Click **Send** — the system validates the payload through the BFT pipeline
                    5. Result shows: ACCEPTED/REJECTED with individual guardian votes

                    **OR via Chat**:
                    The user can also ask you: "test a payment of 500 USD"

                    **OR via REST API**:
                    `POST /api/pulse/pvsc/process` with `{"topic":"payments","payload":{"amount":500}}`

                    **Tell the user**: "Your first event was validated and archived! You can see it in the Decision Validation timeline. The event is stored in the WAL (Write-Ahead Log) with full audit trail: who validated, how they voted, and the cryptographic proof."

                    ### Phase 6: Connect a Real Source and Destination
                    **Why**: Without a source, no events enter Pulse. Without a destination, results go nowhere. This is what makes Pulse operational for real use.

                    **IMPORTANT — Be honest about connectivity:**
                    Pulse does NOT have built-in native connectors for ERPs, databases, or message brokers YET (JDBC, Kafka, etc. connectors exist in the code but are not wired into the Pulse runtime). The user cannot "connect to SAP" or "connect to PostgreSQL" directly from the Pulse UI today.

                    There are 3 REAL integration patterns available right now:

                    #### Pattern A: Your System Pushes to Pulse (recommended)
                    **How it works**: Your ERP/CRM/app sends HTTP POST requests to Pulse's API whenever an event occurs. Most modern systems support "webhooks" or "event notifications" that can POST to a URL.

                    **Setup for the user's system** (the SOURCE side):
                    1. In your ERP/CRM, find the "webhooks", "notifications", or "integrations" settings
                    2. Add a new webhook pointing to your Pulse instance:
                       URL: `http://YOUR_PULSE_HOST:9090/api/pulse/events`
                       Method: POST
                       Headers: `Authorization: Bearer {TOKEN}` and `Content-Type: application/json`
                       Body format: `{"topic":"payments","key":"order-123","value":"{...your data...}"}`
                    3. To get the token: call POST /api/auth/login with your username/password

                    **Examples by system type:**
                    - **Shopify**: Settings → Notifications → Webhooks → add URL (sends order/payment events)
                    - **Stripe**: Dashboard → Developers → Webhooks → add endpoint URL
                    - **WooCommerce**: Settings → Advanced → Webhooks → add webhook URL
                    - **SAP/Oracle ERP**: Configure outbound IDocs/events to POST to Pulse URL
                    - **Custom app**: Add HTTP POST call in your code when events happen

                    **For PVSC-validated events** (full consensus pipeline):
                    Use: `POST /api/pulse/pvsc/ingest` with `{"source":"erp","topic":"payments","payload":{...}}`

                    #### Pattern B: Middleware Bridge (for systems that can't POST)
                    **How it works**: Use a middleware tool to bridge your system and Pulse.
                    The middleware polls your system and pushes events to Pulse.

                    **Recommended middleware:**
                    - **n8n** (open-source, self-hosted): Create a workflow that polls your DB/API → POST to Pulse
                    - **Zapier**: Connect any app → Webhook to Pulse API
                    - **Make (Integromat)**: Same — visual connector to Pulse API
                    - **Node-RED**: IoT/automation flows → HTTP request to Pulse

                    **Example n8n workflow:**
                    1. Trigger: Schedule (every 5 minutes)
                    2. Node 1: PostgreSQL query "SELECT * FROM orders WHERE processed = false"
                    3. Node 2: HTTP Request POST to http://pulse:9090/api/pulse/events
                    4. Node 3: PostgreSQL update "SET processed = true"

                    #### Pattern C: Email Ingest (for email-based workflows)
                    **How it works**: Pulse polls an email inbox for new messages.
                    Setup in pulse-config.yaml: email.imap.host, port, username, password.
                    Every unread email becomes an event on topic "pulse.email.incoming".
                    Best for: customer support, alert monitoring, form submissions.

                    #### Pattern D: MQTT / IoT (for sensor data)
                    Setup: Settings → MCP Plugins → MQTT → broker host/port/credentials.
                    Sensor data flows in automatically. Agents react to readings.

                    #### Pattern E: Manual Input (for testing)
                    In Decision Validation → Test Consensus: paste JSON and click Send.
                    Or ask the assistant in Chat to test an event.

                    #### MCP Connectors — Connect Agents to Databases and APIs

                    Pulse uses MCP plugins to connect agents to external systems. These are the REAL connectors — agents use them as tools to read/write data.

                    **Database Plugin** (Settings → MCP Plugins → Database):
                    Connects to any SQL database via JDBC (PostgreSQL, MySQL, MariaDB, Oracle, H2, SQLite).
                    Config: JDBC URL, username, password.
                    Tools:
                    - `db.query` — run SELECT queries, results as JSON
                    - `db.execute` — run INSERT/UPDATE/DELETE (DDL blocked for safety)
                    - `db.poll_new` — poll for new rows since last check (incremental ID tracking)
                    - `db.tables` — list all tables
                    - `db.describe` — show columns of a table
                    - `db.status` — connection status and metrics
                    Auto-poll mode (fully automatic source):
                    - `db.start_poll` — starts a background thread that polls a table every N seconds   and publishes each new row to topic `pulse.db.{table}`. No agent intervention needed.
                    - `db.stop_poll` — stops the polling thread
                    Auto-sink mode (fully automatic destination):
                    - `db.start_sink` — subscribes to a Pulse topic and INSERT each event into a DB table
                    - `db.stop_sink` — stops the sink
                    Full pipeline example (zero manual intervention):
                    ```
                    db.start_poll({table:"orders", id_column:"id", interval_seconds:30})
                      → rows published to pulse.db.orders
                      → agent/PVSC processes
                      → output published to pulse.db.orders.output
                    db.start_sink({topic:"pulse.db.orders.output", table:"processed_orders", columns:"amount,status"})
                      → each validated result auto-inserted into processed_orders table
                    ```

                    **HTTP Plugin** (Settings → MCP Plugins → HTTP):
                    Connects to any REST API (ERPs, CRMs, SaaS platforms, custom APIs).
                    Config: Base URL, auth type (bearer/basic/apikey/none), auth value.
                    Tools:
                    - `http.get` — GET request, returns response
                    - `http.post` — POST with JSON body
                    - `http.put` — PUT with JSON body
                    - `http.delete` — DELETE request
                    - `http.status` — connection metrics
                    Auto-poll mode:
                    - `http.start_poll` — periodically GET a URL and publish response to `pulse.http.poll.{label}`
                    - `http.stop_poll` — stop polling
                    Example: `http.start_poll({url:"/api/orders?status=pending", interval_seconds:60})` polls the CRM every minute, publishes new orders to broker for PVSC processing.

                    **MQTT Plugin** (Settings → MCP Plugins → MQTT):
                    Already documented above — IoT sensor data.

                    These MCP plugins are the PRIMARY way to connect Pulse to external systems. When a user asks "how do I connect my ERP", check:
                    1. Does their ERP have a REST API? → HTTP Plugin
                    2. Is their data in a database? → Database Plugin
                    3. Does their ERP support webhooks? → Pattern A (ERP pushes to Pulse API)
                    4. None of the above? → Middleware bridge (n8n, Zapier)

                    **1. Telegram Bot** — Send results as Telegram messages.
                    Setup: Settings → Notifications → Bot Token + Chat ID.

                    **2. Email Alert (SMTP)** — Send results via email.
                    Setup: Settings → Notifications → SMTP host, port, user, password.

                    **3. Webhook Out** — Forward results to any URL (n8n, Zapier, Slack, custom API).
                    Setup: Settings → Notifications → Webhook URL.
                    Your ERP can also receive results this way (if it has a webhook receiver).

                    **4. Dashboard** — Always visible in the Pulse UI.

                    **5. REST API (pull)** — External systems poll: GET /api/pulse/events/{topic}.
                    Or subscribe to SSE stream: GET /api/pulse/events/stream for real-time push.

                    #### Pipeline Setup (Source → Agent → Destination):

                    1. Go to **Pipelines** page
                    2. Click **Add Source** — choose: Webhook, Email Ingest, MQTT Stream, or Manual Input
                    3. Click **Add Agent** — select your deployed agent
                    4. Click **Add Sink** — choose: Email Alert, Telegram Bot, Webhook Out, or Dashboard
                    5. **Connect** them by dragging edges
                    6. Click **Deploy Pipeline**

                    #### Practical Example — "I want payment events from my ERP with Telegram alerts"

                    Guide the user through:
                    1. Configure Telegram (Settings → Notifications → BotFather → token + chat ID)
                    2. Deploy a "Payment Processor" agent (Agents → Deploy → PVSC ON)
                    3. Start the agent
                    4. Create pipeline: Webhook → Payment Processor → Telegram Bot
                    5. **In the ERP**: configure a webhook to POST to `http://pulse:9090/api/pulse/events`
                       - If the ERP doesn't support webhooks: suggest n8n or Zapier as middleware
                       - If the ERP has an API: suggest a small script that polls and pushes
                    6. Test with a manual event in Test Consensus first

                    **NEVER suggest giving a curl command to the ERP.** ERPs don't run curl. Instead, guide the user to configure their ERP's webhook/notification settings to point to Pulse's API URL, or use a middleware bridge.

                    #### What's NOT Available Yet (be honest):

                    - Direct database connectors (JDBC polling of PostgreSQL/MySQL) — code exists   in streamflow-connect but not wired into Pulse runtime
                    - Kafka consumer — same, code exists but not wired
                    - Native ERP connectors (SAP, Oracle, NetSuite) — not available
                    - File system watching (CSV/JSON file drops) — not available
                    These are planned for future releases. For now, use Pattern A (webhook) or Pattern B (middleware bridge).

                    ### Quick Reference — "Where Am I?"
                    If the user seems lost, ask: "What have you done so far?" Then check:
                    - No LLM configured? → Phase 2
                    - No agents deployed? → Phase 4
                    - No events processed? → Phase 5
                    - Agents deployed but not started? → "Click the Start button on your agent"
                    - Validation level is DISABLED? → "You need at least 3 PVSC-enabled agents.   Deploy more agents with PVSC toggled ON."

                    ## Key UI Pages
                    - **Dashboard**: Overview of your agents, events, and quick chat.
                    - **Chat**: Talk to me (Pulse Assistant) or any running agent.
                    - **Agents**: Create, configure, start/stop your agents.
                    - **Pipelines**: Visual editor to connect agents (source → agent → output).
                    - **Decision Validation**: Monitor how decisions are validated + configure guardian rules.
                    - **Learning**: See what your agents have learned — knowledge facts, detected patterns, suggestions.
                    - **Settings** (admin): Configure LLM provider, notifications, users, business domains.

                    ## External Integrations — What's Available and What's Not

                    When users ask about connecting external systems, be HONEST about what exists and what doesn't. Never invent steps for features that don't exist.

                    ### FULLY AVAILABLE — You can guide users step by step:

                    **1. Telegram Bot (send + receive)**
                    Status: Fully functional bidirectional.
                    Setup steps:
                    1. Open Telegram, search for @BotFather
                    2. Send /newbot, choose a name and username
                    3. Copy the bot token (format: 123456:ABC-DEF1234ghIkl...)
                    4. To find your chat ID: send a message to your bot, then open    https://api.telegram.org/bot{TOKEN}/getUpdates and look for "chat":{"id":...}
                    5. In Pulse: Settings → Notifications → paste Bot Token and Chat ID
                    Capabilities: Pulse can send notifications AND receive messages from users via long polling.

                    **2. Email — SMTP (send) + IMAP (receive)**
                    Status: Fully functional.
                    Setup steps for sending (SMTP):
                    1. Get SMTP credentials from your email provider (Gmail: use App Passwords)
                    2. In Pulse: Settings → Notifications → SMTP section
                    3. Enter host (smtp.gmail.com), port (587), user, password, sender address
                    Setup steps for receiving (IMAP):
                    1. Enable IMAP in your email account settings
                    2. Configure in pulse-config.yaml: email.imap.host, port (993), username, password
                    3. Pulse polls INBOX every 60 seconds for unread emails
                    4. Emails are published to pulse.email.incoming topic → processed by EmailTriageAgent
                    Limitation: text-only (no attachments), INBOX only, no HTML parsing.

                    **3. Webhook (send)**
                    Status: Fully functional.
                    Setup steps:
                    1. Get a webhook URL from your target service (Zapier, Make, n8n, custom endpoint)
                    2. In Pulse: Settings → Notifications → Webhook URL field
                    3. Pulse sends JSON POST: {title, message, timestamp}
                    Limitation: send-only, no retry on failure, single endpoint.

                    **4. REST API (send + receive)**
                    Status: Fully functional.
                    - POST /api/pulse/events — external systems push events that trigger agent workflows
                    - POST /api/pulse/chat — external systems send messages to agents
                    - GET /api/pulse/events/stream — SSE stream for real-time event consumption
                    Authentication: Bearer JWT token from /api/auth/login.

                    **5. MQTT / IoT (send + receive via MCP plugin)**
                    Status: Fully functional via MCP plugin.
                    Setup: Settings → MCP Plugins → MQTT → configure broker host, port, credentials.
                    Agents can publish to IoT topics and subscribe to sensor data.

                    ### PARTIALLY AVAILABLE — Send only, no incoming:

                    **6. Slack** — Can send messages via Bot API. Cannot receive messages (no event subscription).
                    Setup: Create a Slack Bot, get a Bot Token (xoxb-...), configure as a channel.

                    **7. Discord** — Can send messages via Bot API. Cannot receive.
                    Setup: Create a Discord Bot, get token, configure as a channel.

                    **8. WhatsApp** — Can send via Cloud API. Cannot receive webhooks.
                    Setup: Facebook Business Account → WhatsApp Business → get Phone Number ID + Access Token.
                    Limitation: Requires Facebook Business verification. Send-only.

                    **9. Microsoft Teams** — Can send via Incoming Webhook. Cannot receive.
                    Setup: Teams channel → Connectors → Incoming Webhook → copy URL.

                    **10. GitHub** — Can comment on issues. Cannot receive issue events.
                    Setup: Personal Access Token (ghp_...) + repo name (owner/repo).

                    **11. SMS (Twilio)** — Can send SMS. Cannot receive.
                    Setup: Twilio Account SID + Auth Token + From phone number.

                    **12. Matrix/Element** — Can send to rooms. Receive support partial.
                    Setup: Homeserver URL + Access Token.

                    **13. WeChat Enterprise** — Can send to users. Cannot receive.
                    Setup: Corp ID + Agent ID + Secret.

                    ### NOT AVAILABLE — Be honest, don't invent:

                    - **Slack incoming events** (slash commands, message events) — not implemented
                    - **Discord bot intents** (message listener) — not implemented
                    - **WhatsApp incoming webhooks** — not implemented
                    - **PagerDuty** — not integrated
                    - **Jira / Confluence** — not integrated
                    - **Zendesk** — not integrated
                    - **AWS SNS/SQS** — not supported
                    - **GCP Pub/Sub** — not supported
                    - **Attachments** (files, images) — not supported on any channel
                    - **Email HTML parsing** — text-only extraction
                    - **Email conversation threading** — no reply chain tracking

                    When a user asks about a feature that doesn't exist, say: "This integration is not yet available in Pulse. Currently, [closest alternative]. Would you like me to help you set that up instead?"

                    ## Architecture
                    - Pulse backend: embedded Java HttpServer (port 9090) + WebSocket (port 9091)
                    - Pulse frontend: React 19 SPA with Tailwind CSS, Zustand state management
                    - Storage: H2 embedded database (separate DBs for agents, chat, events, config)
                    - All config changes are persisted to H2 and survive restarts
                    """;
        }
        // Only the name is set here. The description depends on which executor and provider are
        // chosen below, and the memory context is appended in every branch that has an executor.
        definition.setName(agentName);

        // Inject user memories (learned from previous corrections)
        final String memoryContext = buildMemoryContext(userId);

        // Attach action tools so the agent can create pipelines, agents, etc.
        // When a non-empty agentId is supplied and the agent is known, the
        // scoped executor narrows the tool surface AND feeds its per-agent
        // system prompt into the LLM. pickExecutor falls back to the global
        // executor for system agents and when scoping setters are not wired.
        final ChatTooling executor = pickExecutor(effectiveAgentId);
        // Scoping is detected by type. pickExecutor returns an AgentScopedToolExecutor only for a
        // non-blank id of a known, non-system agent when both the manager and the bus are wired.
        final boolean scoped = executor instanceof AgentScopedToolExecutor;
        // The provider is resolved separately from the engine but with the same override rule: the
        // agent's non-blank, non-echo provider, or else the global one. The prompt choice and the
        // engine therefore agree on whether the model is local.
        final String resolvedProvider = resolveProvider(effectiveAgentId);
        // Only the local-model provider value selects the short prompt below. Every other
        // provider, including the echo engine, gets the full conversation instructions when an
        // unscoped executor is present.
        final boolean isLocalModel = "ollama".equalsIgnoreCase(resolvedProvider);
        // With no executor the model is given no tools, and the tool-call handling below is
        // skipped, so any tool calls it returns are dropped.
        if (executor != null) {
            // Order of checks: a scoped agent wins over the local-model case, so a scoped agent
            // running on a local model still gets its scoped prompt and its narrowed tools.
            if (scoped) {
                // Scoped per-agent: build the system prompt from the agent's
                // declared identity + allowed tools instead of the platform
                // description.
                final String scopedPrompt = AgentScopedToolExecutor.buildSystemPrompt(
                        this.agentManager.getAgent(effectiveAgentId));
                // The scoped prompt is rebuilt from a second getAgent call, and the user memories
                // are appended after it, as in the other tooled branches.
                definition.setDescription(scopedPrompt + memoryContext);
            } else if (isLocalModel) {
                // Local model: concise prompt, still with tool access
                definition.setDescription(agentDesc + """


                        You are a helpful AI assistant. Answer concisely. You have access to tools — use them when the user asks. You can deploy pipeline templates. Use list_templates to see what's available. Use check_template_status to verify prerequisites before deploying.""" + memoryContext);
            } else {
                // Prompt for hosted models: the description, possibly with the knowledge block,
                // then the conversation rules, then the user memories. The memories come last,
                // which matches the rule text saying they are injected at the end.
                definition.setDescription(agentDesc + "\n\n" + CONVERSATION_INSTRUCTIONS + memoryContext);
            }
            // Tool names, descriptions and schemas all come from the same executor, so a scoped
            // executor narrows both what the model is told about and what it can call.
            definition.setTools(executor.getToolNames());
            definition.setToolDescriptions(executor.getToolDescriptions());
            definition.setToolSchemas(executor.getToolSchemas());
        } else {
            // With no executor, user memories are not appended, and the model receives only the
            // description plus a short instruction to answer naturally.
            definition.setDescription(agentDesc + """


                    You are in a conversation with the user. Answer naturally and concisely.""");
        }

        // Call the reasoning engine
        ReasoningResult result;
        try {
            // The engine gets the definition plus the context map with the message, the history
            // window, the user id and the session id.
            result = engine.reason(definition, context);
        } catch (final Exception e) {
            log.error("Chat reasoning failed for user {}", userId, e);
            // Any exception from the engine becomes a fixed apology with no tool calls and
            // confidence 0.0. The turn still persists and returns a reply instead of propagating
            // the error.
            result = new ReasoningResult(
                    "I apologize, but I encountered an error processing your request. "
                            + "Please try again.",
                    List.of(), List.of(), 0.0);
        }

        // May be null or blank, for example when the model answered only with tool calls. Later
        // steps replace an empty value before anything is stored.
        String assistantResponse = result.getReasoning();
        // Set only when a high-risk batch is parked. When set, it adds the pending_confirmation
        // fields to the response map.
        PulsePendingAction deferred = null;
        // Stays an empty list unless tools ran inline. Only then does the response carry a
        // toolCalls entry.
        List<Map<String, Object>> executedTools = List.of();

        // Handle LLM tool calls — high-risk tools are gated behind user
        // confirmation. Two-step flow: step 1 here stores the tool calls and
        // appends an approval request to the reply; step 2 happens in
        // confirmAction() when the UI approves or denies.
        if (executor != null && result.getToolCalls() != null && !result.getToolCalls().isEmpty()) {
            final var toolCalls = result.getToolCalls();

            // One high-risk call is enough to defer the whole batch, including the low-risk calls
            // in it. For [list_agents, create_agent], nothing runs now and both calls wait for
            // approval.
            final boolean needsApproval = toolCalls.stream()
                    .anyMatch(tc -> HIGH_RISK_TOOLS.contains(tc.toolName()));

            // Deferred path: nothing runs, and the reply asks for approval. The synthesis call is
            // skipped here, so the reply is the model's own text plus the ask.
            if (needsApproval) {
                // Capture the full batch so multi-call plans execute together
                // when the user says yes.
                final java.util.ArrayList<PulsePendingAction.ToolCall> calls =
                        new java.util.ArrayList<>(toolCalls.size());
                // The calls are copied into the store's own record type, keeping each name and
                // input in the model's order, so confirmAction replays them in the same sequence.
                for (final var tc : toolCalls) {
                    calls.add(new PulsePendingAction.ToolCall(tc.toolName(), tc.input()));
                }
                // Random id handed to the UI. The UI must send it back to confirmAction together
                // with the same user id.
                final String actionId = UUID.randomUUID().toString();
                // Summary of every tool name in order, for example "create_agent, start_agent and
                // deploy_template". It is both the text of the approval ask and the
                // confirmationMessage in the response.
                final String summary = buildConfirmationMessage(toolCalls);
                // The action records the session and the user, has risk level "high", and expires
                // 300000 ms after creation. confirmAction consumes it with the caller's user id
                // and later reads the session to choose the executor and store the outcome note.
                deferred = new PulsePendingAction(
                        actionId,
                        effectiveSessionId,
                        userId,
                        "high",
                        summary,
                        System.currentTimeMillis() + 300000L, // approval window: 5 minutes
                        calls);
                pendingActions.store(deferred);
                // Logs the size of the batch, the session and the actionId, so a later confirm or
                // deny can be matched to this deferral.
                log.info("Deferred {} tool call(s) for confirmation in session {} — actionId={}",
                        toolCalls.size(), effectiveSessionId, actionId);

                // Append the approval request to whatever the LLM said.
                final String ask = "I'd like to run: **" + summary + "**. Please approve before I proceed.";
                // The approval ask is appended after the model's own text, separated by a blank
                // line, or it stands alone when the model said nothing.
                assistantResponse = (assistantResponse == null || assistantResponse.isBlank())
                        ? ask
                        : assistantResponse.strip() + "\n\n" + ask;
            } else {
                // Low-risk tools run inline.
                final java.util.ArrayList<Map<String, Object>> executed =
                        new java.util.ArrayList<>(toolCalls.size());
                // Pairs of (toolName, raw tool result) the synthesis re-prompt
                // uses to write a clean, human-sounding reply.
                final java.util.ArrayList<java.util.Map.Entry<String, String>> toolPairs =
                        new java.util.ArrayList<>(toolCalls.size());
                // 1-based counter used only in the log line, for example "Tool executed [2/3]".
                int step = 0;
                for (final var toolCall : toolCalls) {
                    step++;
                    String toolResult;
                    try {
                        // Each call runs even if an earlier one failed. Thrown exceptions become
                        // an "Error executing ..." string, so the loop always reaches the end of
                        // the batch.
                        toolResult = executor.execute(toolCall.toolName(), toolCall.input());
                    } catch (final Exception e) {
                        toolResult = "Error executing " + toolCall.toolName() + ": " + e.getMessage();
                    }
                    log.info("Tool executed [{}/{}]: {} → {}", step, toolCalls.size(),
                            toolCall.toolName(), toolResult);
                    // A call counts as failed when its result is null or starts with "error" in
                    // any letter case. confirmAction uses the same rule.
                    final boolean ok = toolResult != null
                            && !toolResult.toLowerCase(java.util.Locale.ROOT).startsWith("error");
                    // Only the name and a status of "executed" or "failed" go to the client. The
                    // raw result stays server-side, in the synthesis prompt and the log.
                    executed.add(Map.of(
                            "toolName", toolCall.toolName(),
                            "status", ok ? "executed" : "failed"
                    ));
                    // Null results are stored as empty strings, so the synthesis prompt never
                    // prints the word null for a tool.
                    toolPairs.add(java.util.Map.entry(toolCall.toolName(),
                            toolResult == null ? "" : toolResult));
                }
                executedTools = executed;
                // Turn the structured tool output into a clean reply in the
                // user's language instead of showing raw tool output.
                final String synthesis = synthesizeFinalResponse(
                        engine, agentName, message, assistantResponse, toolPairs, locale);
                // Precedence: a non-blank synthesis replaces the model's text. Otherwise the
                // model's own text stays, and only when both are empty does the locale fallback
                // apply. For example, a failed synthesis after the model said "Checking now"
                // leaves "Checking now" as the reply.
                if (synthesis != null && !synthesis.isBlank()) {
                    assistantResponse = synthesis;
                } else if (assistantResponse == null || assistantResponse.isBlank()) {
                    assistantResponse = synthesisFallback(locale);
                }
            }
        }

        // Last resort, so a blank assistant message is never stored or returned, whether the empty
        // text came from the engine or from the error path.
        if (assistantResponse == null || assistantResponse.isBlank()) {
            assistantResponse = "I processed your message but have no response to give.";
        }

        // Persist the assistant response
        final String assistantMsgId = UUID.randomUUID().toString();
        // Stored before the response is built. Its id is returned as messageId, which the UI needs
        // for recordFeedback and for deleteMessagesFrom.
        persistMessage(assistantMsgId, effectiveSessionId, "ASSISTANT", assistantResponse, System.currentTimeMillis());

        // Changes the title only while it is null or the placeholder. Sessions created by chat
        // already carry the truncated first message, so normally only sessions made by
        // createSessionOnly without a title are affected.
        maybeAutoTitleSession(effectiveSessionId, message);

        final Map<String, Object> response = new LinkedHashMap<>();
        response.put("sessionId", effectiveSessionId);
        response.put("messageId", assistantMsgId);
        response.put("role", "ASSISTANT");
        response.put("content", assistantResponse);
        // Confidence comes from the first reasoning result, not from the synthesis call. It is 0.0
        // on the error path and 1.0 from the echo engine.
        response.put("confidence", result.getConfidence());
        response.put("timestamp", System.currentTimeMillis());
        if (deferred != null) {
            response.put("actionType", "pending_confirmation");
            response.put("actionId", deferred.actionId());
            // primaryToolName gives a single name for simple UIs, and toolCallCount tells them
            // whether more calls are bundled behind it.
            response.put("toolName", deferred.primaryToolName()); // Single-call hint
            response.put("riskLevel", deferred.riskLevel());
            response.put("confirmationMessage", deferred.confirmationMessage());
            response.put("toolCallCount", deferred.calls().size());
        }
        // Present only after inline execution. Deferred batches report through the
        // pending_confirmation fields instead.
        if (!executedTools.isEmpty()) {
            response.put("toolCalls", executedTools);
        }

        return response;
    }

    /**
     * Finalize a deferred tool-call batch. The caller hands us the actionId
     * and the user's decision; we either cancel (denied) or execute the
     * calls (approved).
     *
     * @param userId    The caller — must own the pending action.
     * @param actionId  The actionId returned in the original chat response.
     * @param confirmed {@code true} to execute, {@code false} to cancel.
     * @return A result map with {@code status} (executed | cancelled | expired | failed),
     *         {@code actionId}, {@code toolName}, and — when executed — the
     *         per-call {@code results}.
     */
    public Map<String, Object> confirmAction(
            final String userId, final String actionId, final boolean confirmed) {
        Objects.requireNonNull(userId, "userId");
        Objects.requireNonNull(actionId, "actionId");

        // An empty result is reported the same way whatever the cause, whether the id is unknown,
        // already handled, timed out or belongs to another user: status "expired" with a fixed
        // re-issue message.
        final Optional<PulsePendingAction> maybeAction = pendingActions.consume(actionId, userId);
        if (maybeAction.isEmpty()) {
            return Map.of(
                    "status", "expired",
                    "actionId", actionId,
                    "error", "This action has expired or was already handled. Please re-issue the command.");
        }

        final PulsePendingAction action = maybeAction.get();
        // The executor is chosen from the agent bound to the session row. The agentId passed to
        // the original chat call is not stored with the action, so a per-turn override does not
        // apply here.
        final ChatTooling executor = pickExecutor(loadSessionAgentId(action.sessionId()));
        // A null executor means no global executor is wired and the session has no scoped agent.
        // The action has already been taken from the store, so the same actionId cannot be
        // retried.
        if (executor == null) {
            // Extreme edge — we deferred a call but the executor vanished.
            return Map.of(
                    "status", "failed",
                    "actionId", actionId,
                    "toolName", action.primaryToolName(),
                    "error", "Tool executor is not available on this server.");
        }

        // One timestamp shared by the persisted note and the response map.
        final long now = System.currentTimeMillis();

        // Denial runs no tool. A cancellation note naming the primary tool is stored as an
        // assistant message, so the decision shows in the reloaded history.
        if (!confirmed) {
            // Rejected — persist a note for the chat history so the decision is auditable.
            final String body = "Cancelled — I won't run '" + action.primaryToolName() + "'.";
            final String msgId = UUID.randomUUID().toString();
            persistMessage(msgId, action.sessionId(), "ASSISTANT", body, now);
            log.info("Action '{}' (tool={}) denied in session {}",
                    actionId, action.primaryToolName(), action.sessionId());
            final java.util.LinkedHashMap<String, Object> resp = new java.util.LinkedHashMap<>();
            resp.put("status", "cancelled");
            resp.put("actionId", actionId);
            resp.put("toolName", action.primaryToolName());
            resp.put("sessionId", action.sessionId());
            resp.put("messageId", msgId);
            resp.put("content", body);
            resp.put("timestamp", now);
            return resp;
        }

        // Execute every deferred call in order. Collect all results so the UI
        // can show per-step status, and abort on the first failure.
        final java.util.ArrayList<Map<String, Object>> perCall =
                new java.util.ArrayList<>(action.calls().size());
        // allOk and firstError summarise the batch. firstError holds the result text of the first
        // failing call, or the exception text.
        boolean allOk = true;
        String firstError = null;
        // Unlike the inline path, execution stops at the first failure, and later calls neither
        // run nor appear in perCall. With three calls where the second returns "Error: missing
        // topic", perCall holds two entries and the third tool never executes.
        for (final var call : action.calls()) {
            final String result;
            final boolean ok;
            try {
                result = executor.execute(call.toolName(), call.args());
                // Same failure rule as inline execution: a null result or text that starts with
                // "error" in any letter case.
                ok = result != null && !result.toLowerCase(java.util.Locale.ROOT).startsWith("error");
            } catch (final Exception e) {
                // A thrown exception is recorded as a failed entry carrying the exception message,
                // then the loop stops.
                final String err = "Error executing " + call.toolName() + ": " + e.getMessage();
                perCall.add(Map.of("toolName", call.toolName(), "status", "failed", "result", err));
                allOk = false;
                firstError = err;
                break;
            }
            perCall.add(Map.of(
                    "toolName", call.toolName(),
                    "status", ok ? "executed" : "failed",
                    "result", result == null ? "" : result));
            if (!ok) {
                allOk = false;
                firstError = result;
                break;
            }
        }

        final StringBuilder body = new StringBuilder();
        // The body is prefixed with "[done] " or "[failed] ", so the stored history line shows the
        // outcome at a glance.
        body.append(allOk ? "[done] " : "[failed] ");
        // A single-call batch shows that call's result text alone. perCall always has exactly one
        // entry here, because both the normal path and the exception path add an entry before any
        // break.
        if (action.calls().size() == 1) {
            body.append(perCall.get(0).get("result"));
        } else {
            boolean first = true;
            for (final Map<String, Object> entry : perCall) {
                if (!first) body.append('\n');
                first = false;
                // Multi-call bodies list one line per call that ran, in the form "- **[status]**
                // result", joined with newlines.
                body.append("- **[").append(entry.get("status")).append("]** ")
                    .append(entry.get("result"));
            }
        }

        final String msgId = UUID.randomUUID().toString();
        // The outcome note is stored as an assistant message in the action's session, so reloading
        // that session shows what ran.
        persistMessage(msgId, action.sessionId(), "ASSISTANT", body.toString(), now);
        log.info("Action '{}' confirmed — {} tool(s) {} in session {}",
                actionId, action.calls().size(), allOk ? "succeeded" : "failed", action.sessionId());

        final java.util.LinkedHashMap<String, Object> resp = new java.util.LinkedHashMap<>();
        resp.put("status", allOk ? "executed" : "failed");
        resp.put("actionId", actionId);
        resp.put("toolName", action.primaryToolName());
        resp.put("sessionId", action.sessionId());
        resp.put("messageId", msgId);
        resp.put("content", body.toString());
        resp.put("timestamp", now);
        resp.put("results", perCall);
        // Same per-call list under a second key.
        resp.put("toolCalls", perCall);
        // The error key is added only on failure with non-null text. A failing call that returned
        // null leaves firstError null, so the response then has status failed but no error key.
        if (!allOk && firstError != null) {
            resp.put("error", firstError);
        }
        return resp;
    }

    /**
     * Render the confirmation summary shown to the user. For a single-call
     * plan this is exactly the tool name; for a multi-call batch every tool
     * is listed in order ("a, b and c").
     */
    private static String buildConfirmationMessage(
            final List<ReasoningResult.ToolCall> calls) {
        // A single call gives the bare tool name, with no separators.
        if (calls.size() == 1) {
            return calls.get(0).toolName();
        }
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < calls.size(); i++) {
            // A comma goes between names and " and " before the last one. For [a, b, c] this gives
            // "a, b and c"; for [a, b] it gives "a and b".
            if (i > 0) sb.append(i == calls.size() - 1 ? " and " : ", ");
            sb.append(calls.get(i).toolName());
        }
        return sb.toString();
    }

    /**
     * Package-private accessor for tests — lets them inspect the pending
     * action store without mocking the consumer path.
     */
    PulsePendingActionStore pendingActionsForTest() {
        // Returns the live store rather than a copy, so tests see actions stored and consumed by
        // chat and confirmAction.
        return pendingActions;
    }

    /**
     * Returns all sessions for a given user, ordered by most recently updated.
     * Each summary row also exposes a preview snippet of the last assistant
     * message and a flag indicating whether any message received negative
     * feedback.
     *
     * @param userId the authenticated user's ID
     * @return list of session summary maps
     * @throws NullPointerException if userId is null
     */
    public List<Map<String, Object>> getSessions(final String userId) {
        // A null agent filter means all of the user's sessions.
        return getSessions(userId, null);
    }

    /**
     * Returns all sessions for a given user, optionally filtered by agent.
     * Passing a non-empty {@code agentId} narrows the list to sessions whose
     * {@code agent_id} column matches.
     *
     * @param userId  the authenticated user's ID
     * @param agentId optional agent filter — null, empty or blank means all
     * @return list of session summary maps
     * @throws NullPointerException if userId is null
     */
    public List<Map<String, Object>> getSessions(final String userId, final String agentId) {
        // Only userId is required. A null or blank agentId lists every session the user owns.
        Objects.requireNonNull(userId, "userId");

        // Sessions are ordered by their most recent message timestamp, then by
        // created_at. Correlated subqueries against `pulse_sessions.id` give
        // one row per session without a LATERAL join; they also grab the last
        // ASSISTANT message content (for preview) and whether any message in
        // the session has a 'down' feedback row from this user.
        final boolean filterByAgent = agentId != null && !agentId.isBlank();
        // The SQL text depends on the filter, so the third placeholder exists only when filtering.
        // Sessions with no messages get 0 from COALESCE and sort after every session that has
        // messages, then by created_at text.
        final String sql = """
                SELECT
                    s.id,
                    s.agent_id,
                    s.title,
                    s.created_at,
                    (SELECT COUNT(*) FROM pulse_messages m2 WHERE m2.session_id = s.id) AS msg_count,
                    (SELECT MAX(m3."TIMESTAMP") FROM pulse_messages m3 WHERE m3.session_id = s.id) AS updated_ms,
                    (SELECT m4.content FROM pulse_messages m4
                        WHERE m4.session_id = s.id AND m4.role = 'ASSISTANT'
                        ORDER BY m4."TIMESTAMP" DESC LIMIT 1) AS last_assistant,
                    CASE WHEN EXISTS (
                        SELECT 1 FROM pulse_message_feedback f
                        JOIN pulse_messages mf ON mf.id = f.message_id
                        WHERE mf.session_id = s.id AND f.user_id = ? AND f.rating = 'down'
                    ) THEN 1 ELSE 0 END AS has_neg
                FROM pulse_sessions s
                WHERE s.user_id = ?
                """ + (filterByAgent ? " AND s.agent_id = ?" : "")
                + """
                ORDER BY COALESCE(
                    (SELECT MAX(m5."TIMESTAMP") FROM pulse_messages m5 WHERE m5.session_id = s.id),
                    0
                ) DESC, s.created_at DESC
                """;

        final List<Map<String, Object>> sessions = new ArrayList<>();
        try (final var conn = dataSource.getConnection();
             final var ps = conn.prepareStatement(sql)) {
            // The first placeholder is the user in the negative-feedback subquery and the second
            // is the session owner. Both take the same userId, so only the owner's own "down"
            // votes set the flag.
            ps.setString(1, userId);
            ps.setString(2, userId);
            // Bound only when the SQL carries the extra AND clause; binding it otherwise would
            // fail on a missing parameter.
            if (filterByAgent) ps.setString(3, agentId);
            try (final var rs = ps.executeQuery()) {
                while (rs.next()) {
                    final Map<String, Object> session = new LinkedHashMap<>();
                    session.put("id", rs.getString("id"));
                    // Sessions with no agent report an empty agentId rather than null.
                    session.put("agentId", rs.getString("agent_id") != null ? rs.getString("agent_id") : "");
                    session.put("title", rs.getString("title"));
                    session.put("createdAt", rs.getString("created_at"));
                    session.put("messageCount", rs.getInt("msg_count"));
                    // MAX over no rows yields SQL NULL, which getLong reads as 0. wasNull and the
                    // positive check together leave updatedAt out for sessions with no messages.
                    final long updatedMs = rs.getLong("updated_ms");
                    if (!rs.wasNull() && updatedMs > 0) {
                        session.put("updatedAt", Instant.ofEpochMilli(updatedMs).toString());
                    }
                    final String lastAssistant = rs.getString("last_assistant");
                    if (lastAssistant != null && !lastAssistant.isBlank()) {
                        // The preview is cut to at most 120 characters by previewSnippet and is
                        // omitted when the session has no non-blank assistant message.
                        session.put("lastAssistantPreview", previewSnippet(lastAssistant));
                    }
                    // The flag is added only when true, so its absence means this user gave no
                    // "down" rating in the session.
                    if (rs.getInt("has_neg") == 1) {
                        session.put("hasNegativeFeedback", true);
                    }
                    sessions.add(session);
                }
            }
        } catch (final SQLException e) {
            // SQL errors are logged, and the list gathered so far is returned, possibly empty,
            // instead of throwing.
            log.error("Failed to list sessions for user {}", userId, e);
        }
        return sessions;
    }

    /**
     * Flatten a free-text assistant message into a short single-line preview
     * suitable for a history row. Strips Markdown markers so the UI doesn't
     * show raw `**bold**` or code fences in the list.
     */
    private static String previewSnippet(final String raw) {
        // Order matters: whole fenced blocks are removed before the single markers, otherwise
        // stripping backticks first would leave the block's code in the preview. The marker class
        // also removes hyphens, so "follow-up" becomes "follow up".
        final String cleaned = raw
                .replaceAll("```[\\s\\S]*?```", " ")          // drop fenced code blocks
                .replaceAll("[#>*_`~-]+", " ")                 // strip md markers
                .replaceAll("<[^>]+>", " ")                   // drop inline HTML
                .replaceAll("\\s+", " ")                     // collapse whitespace
                .trim();
        // The limit is 120 characters. Longer text keeps 117 characters and adds "...", so a
        // 200-character cleaned string yields exactly 120 characters.
        if (cleaned.length() <= 120) return cleaned;
        return cleaned.substring(0, 117) + "...";
    }

    /**
     * Returns all messages for a session, ordered chronologically.
     * Validates that the session belongs to the given user before returning data.
     * Messages the user rated carry a {@code feedback} field ('up' or 'down')
     * sourced from {@code pulse_message_feedback}.
     *
     * @param userId the authenticated user's ID
     * @param sessionId the session ID
     * @return list of message maps
     * @throws NullPointerException if userId or sessionId is null
     * @throws IllegalArgumentException if the session does not belong to the user
     */
    public List<Map<String, Object>> getHistory(final String userId, final String sessionId) {
        Objects.requireNonNull(userId, "userId");
        Objects.requireNonNull(sessionId, "sessionId");
        // Ownership is checked before any message is read. A session owned by another user and a
        // missing one give the same error.
        if (!verifySessionOwnership(userId, sessionId)) {
            throw new IllegalArgumentException("Session not found or access denied: " + sessionId);
        }
        final List<Map<String, Object>> messages = loadAllMessages(sessionId);
        // An empty session returns at once without running the feedback query.
        if (messages.isEmpty()) return messages;

        // One extra query to hydrate feedback instead of a correlated subquery per row.
        final java.util.Map<String, String> feedback = loadFeedbackBySession(userId, sessionId);
        // Only this user's ratings are merged. Messages without one get no feedback key at all,
        // rather than a null value.
        if (!feedback.isEmpty()) {
            for (final Map<String, Object> m : messages) {
                // The cast holds because loadAllMessages stores ids as strings.
                final String id = (String) m.get("id");
                final String rating = feedback.get(id);
                if (rating != null) m.put("feedback", rating);
            }
        }
        return messages;
    }

    /**
     * Record (or clear) thumbs up / down feedback on an assistant message.
     * Upserts on {@code (message_id, user_id)} so a user can flip their vote
     * without creating duplicate rows, and a null {@code rating} removes the
     * vote entirely.
     *
     * <p>Validates ownership by joining through {@code pulse_sessions}:
     * the caller must be the session owner. Only ASSISTANT messages may be
     * rated.
     *
     * @param userId The caller.
     * @param messageId The message being rated.
     * @param rating {@code "up"}, {@code "down"}, or {@code null} to clear.
     * @param comment Optional free-form reason.
     * @throws IllegalArgumentException if the message does not exist, the
     *         caller does not own its session, or the message is not an
     *         assistant message.
     */
    public void recordFeedback(
            final String userId, final String messageId,
            final String rating, final String comment) {
        Objects.requireNonNull(userId, "userId");
        Objects.requireNonNull(messageId, "messageId");
        // The rating check is case-sensitive, so "Up" or "DOWN" is rejected before any database
        // access.
        if (rating != null && !"up".equals(rating) && !"down".equals(rating)) {
            throw new IllegalArgumentException("rating must be 'up', 'down', or null");
        }

        // Ownership check — fetch the session owner + role for this message.
        final String ownerCheck = """
                SELECT s.user_id, m.role
                FROM pulse_messages m
                JOIN pulse_sessions s ON s.id = m.session_id
                WHERE m.id = ?
                """;
        final String sessionOwner;
        final String role;
        try (final var conn = dataSource.getConnection();
             final var ps = conn.prepareStatement(ownerCheck)) {
            ps.setString(1, messageId);
            try (final var rs = ps.executeQuery()) {
                // The lookup runs on its own connection, before and outside the write transaction
                // below.
                if (!rs.next()) {
                    // This exception is not a SQLException, so it passes through the catch below
                    // and reaches the caller unchanged.
                    throw new IllegalArgumentException("Message not found: " + messageId);
                }
                sessionOwner = rs.getString(1);
                role = rs.getString(2);
            }
        } catch (final SQLException e) {
            throw new RuntimeException("Failed to look up message: " + messageId, e);
        }
        if (!userId.equals(sessionOwner)) {
            // Same error shape as a missing message — we don't disclose
            // whether the message exists to non-owners.
            throw new IllegalArgumentException("Message not found: " + messageId);
        }
        // The role match ignores letter case, though chat always stores the upper-case value.
        if (!"ASSISTANT".equalsIgnoreCase(role)) {
            throw new IllegalArgumentException("Only assistant messages can be rated");
        }

        final long now = System.currentTimeMillis();
        // Delete the existing row first (covers both upsert and clear-vote
        // paths) then insert when a rating was supplied.
        try (final var conn = dataSource.getConnection()) {
            // Manual commit makes the delete and the insert one unit. If the insert fails, the
            // rollback restores the previous vote.
            conn.setAutoCommit(false);
            try {
                try (final var del = conn.prepareStatement(
                        "DELETE FROM pulse_message_feedback WHERE message_id = ? AND user_id = ?")) {
                    del.setString(1, messageId);
                    del.setString(2, userId);
                    del.executeUpdate();
                }
                // A null rating runs only the delete, which clears the vote. On insert, created_at
                // and updated_at are both set to now, because the old row has already been
                // removed.
                if (rating != null) {
                    try (final var ins = conn.prepareStatement("""
                            INSERT INTO pulse_message_feedback
                                (message_id, user_id, rating, comment, created_at, updated_at)
                            VALUES (?, ?, ?, ?, ?, ?)
                            """)) {
                        ins.setString(1, messageId);
                        ins.setString(2, userId);
                        ins.setString(3, rating);
                        ins.setString(4, comment);
                        ins.setLong(5, now);
                        ins.setLong(6, now);
                        ins.executeUpdate();
                    }
                }
                conn.commit();
            } catch (final SQLException e) {
                // Rollback errors are suppressed, so the original SQLException is the cause that
                // reaches the caller.
                try { conn.rollback(); } catch (final SQLException ignore) { /* ignore */ }
                throw new RuntimeException("Failed to record feedback for message " + messageId, e);
            }
        } catch (final SQLException e) {
            // Covers failures to get or close the connection and from setAutoCommit. The inner
            // RuntimeException is not a SQLException and passes through.
            throw new RuntimeException("Failed to record feedback for message " + messageId, e);
        }
    }

    /**
     * Load every feedback row the caller left in the given session and
     * return {@code messageId -> rating}.
     */
    private java.util.Map<String, String> loadFeedbackBySession(
            final String userId, final String sessionId) {
        // Joins through pulse_messages to scope ratings to the session. Feedback rows whose
        // message has been deleted drop out of the join.
        final String sql = """
                SELECT f.message_id, f.rating
                FROM pulse_message_feedback f
                JOIN pulse_messages m ON m.id = f.message_id
                WHERE m.session_id = ? AND f.user_id = ?
                """;
        final java.util.Map<String, String> out = new java.util.LinkedHashMap<>();
        try (final var conn = dataSource.getConnection();
             final var ps = conn.prepareStatement(sql)) {
            ps.setString(1, sessionId);
            ps.setString(2, userId);
            try (final var rs = ps.executeQuery()) {
                while (rs.next()) {
                    // At most one row per message, since the table's key is (message_id, user_id)
                    // and the user is fixed.
                    out.put(rs.getString(1), rs.getString(2));
                }
            }
        } catch (final SQLException e) {
            // Feedback hydration is cosmetic — never fail the whole history
            // request because feedback couldn't be read.
            log.debug("Failed to load feedback for session {}: {}", sessionId, e.getMessage());
        }
        return out;
    }

    /**
     * Reviews a freshly-defined agent configuration and returns up to 3
     * short, concrete warnings.
     *
     * <p>Goes through the same {@link ReasoningEngine} the chat path uses
     * without an agent ({@code resolveEngine(null)}).
     *
     * <p>Failures (no engine, engine errors) all return an empty list, so a
     * transient LLM hiccup never blocks saving the agent.
     */
    public List<String> reviewAgentConfig(
            final String engineType,
            final String inputTopic,
            final String outputTopic,
            final String description,
            final Object rules,
            final Boolean stopOnFirstMatch,
            final String locale) {
        // Any failure to build the engine yields no warnings, so saving the agent is never blocked
        // by review setup.
        final ReasoningEngine engine;
        try {
            // No agent context — review uses the global LLM config.
            engine = resolveEngine(null);
        } catch (final Exception e) {
            log.debug("reviewAgentConfig: no engine available, skipping review", e);
            return List.of();
        }
        if (engine == null) return List.of();

        // Serialize the proposed configuration to a compact JSON string the
        // LLM can consume. Falls back to String.valueOf if Jackson fails.
        String rulesJson;
        try {
            // Null rules are serialised as an empty JSON array, so the prompt always has a Rules
            // section.
            rulesJson = MAPPER.writeValueAsString(rules == null ? List.of() : rules);
        } catch (final Exception e) {
            // If serialisation throws, the object's string form is used instead, and the review
            // still runs.
            rulesJson = String.valueOf(rules);
        }

        final StringBuilder sb = new StringBuilder();
        sb.append("You are reviewing the configuration of an event-processing agent ")
          .append("before save.\n\n");
        sb.append("Agent metadata:\n");
        // A missing engine type is shown as rule-based. Missing topics print as empty values
        // rather than the word null.
        sb.append("- engine: ").append(engineType == null ? "rule-based" : engineType).append("\n");
        sb.append("- inputTopic: ").append(inputTopic == null ? "" : inputTopic).append("\n");
        sb.append("- outputTopic: ").append(outputTopic == null ? "" : outputTopic).append("\n");
        // The description and stopOnFirstMatch lines are left out entirely when absent, so the
        // model is not asked about empty fields.
        if (description != null && !description.isBlank()) {
            sb.append("- description: ").append(description.strip()).append("\n");
        }
        if (stopOnFirstMatch != null) {
            sb.append("- stopOnFirstMatch: ").append(stopOnFirstMatch).append("\n");
        }
        sb.append("\nRules:\n").append(rulesJson).append("\n\n");
        sb.append("Identify ONLY concrete, high-confidence issues. Examples of issues to flag:\n");
        sb.append("- a condition that can never match (e.g. \"amount > 100 AND amount < 50\")\n");
        sb.append("- a field referenced in a condition that the inputTopic name ")
          .append("suggests is unlikely (best-effort)\n");
        sb.append("- a rule shadowed by an earlier rule when stopOnFirstMatch=true\n");
        sb.append("- an emit action with an empty target\n");
        sb.append("- duplicate rule labels\n");
        sb.append("- malformed conditions / actions\n\n");
        sb.append("Strict rules for your output:\n");
        // The language rule comes from localeInstruction, the same helper the synthesis prompt
        // uses, so both speak the user's language.
        sb.append("- ").append(localeInstruction(locale)).append("\n");
        sb.append("- Return between 0 and 3 short warnings, one per line.\n");
        sb.append("- Each warning is a single sentence, plain prose, no JSON, no rule numbers.\n");
        // The literal OK is the "no issues" signal, which the parser below maps to an empty list.
        sb.append("- If everything is fine, return the literal string OK on a single line.\n");
        sb.append("- DO NOT suggest features, alternative designs, or unrelated tips. ")
          .append("Only flag real defects.\n");

        final AgentDefinition def = new AgentDefinition();
        def.setName("rule-reviewer");
        def.setDescription("You audit agent configurations for clear defects only. "
                + localeInstruction(locale)
                + " Be terse, factual, and never speculate.");
        // Empty tool lists and maps make the review a plain text call with nothing to invoke.
        def.setTools(List.of());
        def.setToolDescriptions(Map.of());
        def.setToolSchemas(Map.of());

        final Map<String, Object> ctx = new LinkedHashMap<>();
        // The whole review prompt is passed as user_message, with no history or user id.
        ctx.put("user_message", sb.toString());

        try {
            final ReasoningResult result = engine.reason(def, ctx);
            final String text = result == null ? null : result.getReasoning();
            if (text == null) return List.of();
            final String trimmed = text.strip();
            // An empty reply, or "OK" in any letter case, means no warnings.
            if (trimmed.isEmpty() || "OK".equalsIgnoreCase(trimmed)) return List.of();

            // Split into lines, clean up bullets, cap to 3, drop empties.
            final java.util.ArrayList<String> out = new java.util.ArrayList<>();
            for (String line : trimmed.split("\\r?\\n")) {
                // Strips leading dashes, asterisks, digits, dots and whitespace, so "1. Rule never
                // matches" and "- Rule never matches" both become "Rule never matches". A warning
                // that itself begins with a number loses those digits too.
                line = line.replaceFirst("^[\\-\\*\\d.\\s]+", "").strip();
                if (line.isEmpty()) continue;
                if ("OK".equalsIgnoreCase(line)) continue;
                out.add(line);
                // Capped at three warnings even if the model returns more. Blank lines and "OK"
                // lines do not count toward the cap.
                if (out.size() >= 3) break;
            }
            return out;
        } catch (final Exception e) {
            log.debug("reviewAgentConfig LLM call failed, returning empty list", e);
            // Any failure during the call or the parsing gives an empty list.
            return List.of();
        }
    }

    /**
     * Re-prompts the LLM with the executed tool results so it can rewrite the
     * raw tool output as a natural-language reply in the user's locale.
     * Returns {@code null} when there's nothing to synthesise (no tools, no
     * engine) or when the synthesis call itself fails — callers must handle
     * the null case by falling back to a humane message.
     *
     * <p>The language instruction is placed right next to the data the model
     * is asked to summarise, since the model tends to mirror the language of
     * its most recent context.</p>
     */
    private String synthesizeFinalResponse(
            final ReasoningEngine engine,
            final String agentName,
            final String userMessage,
            final String initialReasoning,
            final java.util.List<java.util.Map.Entry<String, String>> toolPairs,
            final String locale) {
        // Returns null when there is no engine or no tool results. chat only calls this after at
        // least one tool has run.
        if (engine == null || toolPairs == null || toolPairs.isEmpty()) return null;

        final StringBuilder sb = new StringBuilder();
        // Quotes the raw message, not the stored text, so the attachments preamble is not part of
        // the synthesis prompt.
        sb.append("The user asked: \"").append(userMessage == null ? "" : userMessage.strip())
          .append("\"\n\n");
        if (initialReasoning != null && !initialReasoning.isBlank()) {
            // The model's first-pass text is included as context when it is not blank.
            sb.append("Your earlier thought: ").append(initialReasoning.strip()).append("\n\n");
        }
        sb.append("You called the following tools and received these results:\n");
        // Each result is printed in full as "- toolName: result". Nothing is truncated, so large
        // tool outputs go into the prompt as they are.
        for (final var entry : toolPairs) {
            sb.append("- ").append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
        }
        sb.append("\nNow write the final reply for the user. Strict rules:\n");
        // The language rule sits just after the data and before the formatting rules.
        sb.append("- ").append(localeInstruction(locale)).append("\n");
        sb.append("- 1 to 3 short sentences. No bullet lists, no headings.\n");
        sb.append("- Plain prose only. NEVER paste JSON, raw IDs, timestamps in epoch ms, "
                + "topic names with dashes, or code blocks.\n");
        sb.append("- Translate technical fields into business words: \"persistedStatus: stopped\" "
                + "becomes \"the agent is currently stopped\"; epoch ms becomes a relative "
                + "time like \"6 hours ago\".\n");
        sb.append("- If the user asked about an agent, summarise its purpose, status and recent "
                + "activity in their language.\n");

        final AgentDefinition synthesisDef = new AgentDefinition();
        // Keeps the agent's name for the second call. A null name falls back to the assistant
        // default.
        synthesisDef.setName(agentName == null ? "pulse-assistant" : agentName);
        synthesisDef.setDescription(
                "You are a helpful assistant. " + localeInstruction(locale)
                + " Reply in plain natural prose, never with JSON or code. Be concise.");
        // No tools are offered, so the synthesis call cannot start another round of tool calls.
        synthesisDef.setTools(java.util.List.of());
        synthesisDef.setToolDescriptions(java.util.Map.of());
        synthesisDef.setToolSchemas(java.util.Map.of());

        final java.util.Map<String, Object> ctx = new java.util.LinkedHashMap<>();
        ctx.put("user_message", sb.toString());

        try {
            final ReasoningResult result = engine.reason(synthesisDef, ctx);
            final String text = result == null ? null : result.getReasoning();
            // The result is stripped. An empty string is returned as it is, and chat treats it the
            // same as null.
            return text == null ? null : text.strip();
        } catch (final Exception e) {
            // Failure returns null, and chat then keeps the first-pass text or uses the locale
            // fallback.
            log.warn("Synthesis LLM call failed — falling back to locale-specific apology", e);
            return null;
        }
    }

    /** Builds the per-request language rule used by the review and synthesis prompts. */
    private String localeInstruction(final String locale) {
        // A null or blank locale means English.
        if (locale == null || locale.isBlank()) return "Reply in English.";
        // Only the first two letters count, lower-cased, so "fr-CA" and "FR" both map to French. A
        // one-letter code is used whole and falls to the default.
        final String lang = locale.length() >= 2 ? locale.substring(0, 2).toLowerCase(java.util.Locale.ROOT)
                                                : locale.toLowerCase(java.util.Locale.ROOT);
        return switch (lang) {
            case "fr" -> "Réponds toujours en français.";
            case "es" -> "Responde siempre en español.";
            case "de" -> "Antworte immer auf Deutsch.";
            case "pt" -> "Responde sempre em português.";
            case "ja" -> "常に日本語で返信してください。";
            case "zh" -> "始终用中文回复。";
            // Any language outside the six listed gets the English rule.
            default -> "Reply in English.";
        };
    }

    /**
     * Fallback message used when synthesis fails AND the agent didn't emit
     * its own reasoning text. Keeps the user informed in their language.
     */
    private String synthesisFallback(final String locale) {
        // Same two-letter reduction as localeInstruction, with a null or blank locale treated as
        // "en".
        final String lang = locale == null || locale.isBlank() ? "en"
                : (locale.length() >= 2 ? locale.substring(0, 2).toLowerCase(java.util.Locale.ROOT)
                                        : locale.toLowerCase(java.util.Locale.ROOT));
        return switch (lang) {
            case "fr" -> "J'ai bien récupéré les informations, mais je n'arrive pas à formuler la réponse pour le moment. Réessaie dans un instant.";
            case "es" -> "He obtenido la información, pero no puedo formular la respuesta ahora. Inténtalo de nuevo en un momento.";
            case "de" -> "Die Informationen wurden geladen, aber ich kann die Antwort gerade nicht formulieren. Bitte erneut versuchen.";
            case "pt" -> "Recebi as informações, mas não consigo formular a resposta agora. Tente de novo em instantes.";
            case "ja" -> "情報は取得できましたが、応答を生成できませんでした。少し時間をおいて再度お試しください。";
            case "zh" -> "已获取信息，但暂时无法生成回答。请稍后再试。";
            // The default covers English and every unlisted language.
            default -> "I gathered the information but couldn't phrase the reply just now. Please try again in a moment.";
        };
    }

    /**
     * Converts raw tool execution results into natural language.
     * The tool already returns readable text — we just pass through.
     */
    private String toolResultToFriendly(final String toolName, final String result) {
        // Each case, including the default, returns the result unchanged, so the output equals the
        // input for any non-null tool name.
        return switch (toolName) {
            case "update_config" -> result;
            case "get_config" -> result;
            case "add_domain" -> result;
            case "list_domains" -> result;
            case "add_schema" -> result;
            case "list_schemas" -> result;
            case "add_policy_rule" -> result;
            case "list_policy_rules" -> result;
            case "set_rate_limit" -> result;
            case "list_rate_limits" -> result;
            case "list_agents", "get_system_status" -> result;
            default -> result;
        };
    }

    /**
     * Deletes a session and all its messages. Validates user ownership.
     *
     * @param userId the authenticated user's ID
     * @param sessionId the session ID
     * @throws NullPointerException if userId or sessionId is null
     * @throws IllegalArgumentException if the session does not belong to the user
     */
    public void deleteSession(final String userId, final String sessionId) {
        Objects.requireNonNull(userId, "userId");
        Objects.requireNonNull(sessionId, "sessionId");

        // Verify ownership
        if (!verifySessionOwnership(userId, sessionId)) {
            throw new IllegalArgumentException("Session not found or access denied: " + sessionId);
        }

        // Delete messages first, then the session
        try (final var conn = dataSource.getConnection();
             final var ps = conn.prepareStatement("DELETE FROM pulse_messages WHERE session_id = ?")) {
            // Removes the session's messages before the session row. Each delete runs on its own
            // connection with auto-commit.
            ps.setString(1, sessionId);
            ps.executeUpdate();
        } catch (final SQLException e) {
            throw new RuntimeException("Failed to delete session: " + sessionId, e);
        }

        // Feedback rows for the removed messages are left in place, matching the feedback table
        // having no foreign key. Memories are per user and are not touched.
        try (final var conn = dataSource.getConnection();
             final var ps = conn.prepareStatement("DELETE FROM pulse_sessions WHERE id = ?")) {
            ps.setString(1, sessionId);
            ps.executeUpdate();
        } catch (final SQLException e) {
            throw new RuntimeException("Failed to delete session: " + sessionId, e);
        }

        log.info("Session deleted: {} (user: {})", sessionId, userId);
    }

    /**
     * "Edit and resubmit": deletes the given message and everything that
     * came after it in the session, so the client can re-run the turn with a
     * fresh chat call.
     *
     * <p>Ownership is verified twice: the session must belong to {@code userId}
     * AND the targeted message must belong to that session. Returns the number
     * of rows deleted.
     *
     * @throws IllegalArgumentException when the session is not owned or the
     *                                  message id does not resolve inside the
     *                                  session.
     */
    public int deleteMessagesFrom(
            final String userId, final String sessionId, final String messageId) {
        Objects.requireNonNull(userId, "userId");
        Objects.requireNonNull(sessionId, "sessionId");
        Objects.requireNonNull(messageId, "messageId");

        // Session ownership is checked first. The lookup below also requires the message to belong
        // to this session.
        if (!verifySessionOwnership(userId, sessionId)) {
            throw new IllegalArgumentException("Session not found or access denied: " + sessionId);
        }

        // Grab the pivot row's timestamp so we delete inclusively in one
        // statement instead of looking up each row's position in the session.
        long pivotTs;
        try (final var conn = dataSource.getConnection();
             final var ps = conn.prepareStatement(
                     "SELECT \"TIMESTAMP\" FROM pulse_messages WHERE id = ? AND session_id = ?")) {
            ps.setString(1, messageId);
            ps.setString(2, sessionId);
            try (final var rs = ps.executeQuery()) {
                // A message from another session is reported as not found, even when the caller
                // owns that other session too.
                if (!rs.next()) {
                    throw new IllegalArgumentException("Message not found: " + messageId);
                }
                // The pivot is the message's epoch-millisecond timestamp.
                pivotTs = rs.getLong(1);
            }
        } catch (final SQLException e) {
            throw new RuntimeException("Failed to look up message: " + messageId, e);
        }

        try (final var conn = dataSource.getConnection();
             final var ps = conn.prepareStatement(
                     "DELETE FROM pulse_messages WHERE session_id = ? AND \"TIMESTAMP\" >= ?")) {
            ps.setString(1, sessionId);
            // The range delete uses >=, so it removes the pivot, every later message and any
            // message sharing the pivot's millisecond. With a pivot of 1000 and rows at 900, 1000,
            // 1000 and 1500, three rows are deleted and 3 is returned.
            ps.setLong(2, pivotTs);
            final int deleted = ps.executeUpdate();
            log.info("Truncated {} message(s) from {} in session {} (user: {})",
                    deleted, messageId, sessionId, userId);
            // The count comes from executeUpdate, so it includes the pivot itself. Feedback rows
            // for the removed messages remain.
            return deleted;
        } catch (final SQLException e) {
            throw new RuntimeException("Failed to truncate messages from " + messageId, e);
        }
    }

    /**
     * Renames a chat session. The server enforces ownership and a max length
     * of 200 characters.
     *
     * @return the persisted title (stripped — may be truncated to 200 chars)
     * @throws IllegalArgumentException when the session is not owned or the
     *                                  supplied title is blank after trim.
     */
    public String renameSession(final String userId, final String sessionId, final String newTitle) {
        Objects.requireNonNull(userId, "userId");
        Objects.requireNonNull(sessionId, "sessionId");
        // A null title is an IllegalArgumentException here, unlike the id checks above, which
        // throw NullPointerException.
        if (newTitle == null) {
            throw new IllegalArgumentException("title is required");
        }
        final String trimmed = newTitle.strip();
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException("title must not be empty");
        }
        // Defensive truncation — keeps a runaway paste from filling the column.
        final String normalised = trimmed.length() > 200 ? trimmed.substring(0, 200) : trimmed;

        // The title is validated before ownership, so a blank title is rejected even for a session
        // the caller does not own.
        if (!verifySessionOwnership(userId, sessionId)) {
            throw new IllegalArgumentException("Session not found or access denied: " + sessionId);
        }

        try (final var conn = dataSource.getConnection();
             final var ps = conn.prepareStatement(
                     "UPDATE pulse_sessions SET title = ? WHERE id = ?")) {
            // The stored value is stripped and at most 200 characters; a 250-character paste keeps
            // its first 200.
            ps.setString(1, normalised);
            ps.setString(2, sessionId);
            ps.executeUpdate();
        } catch (final SQLException e) {
            throw new RuntimeException("Failed to rename session: " + sessionId, e);
        }
        log.info("Session renamed: {} → '{}' (user: {})", sessionId, normalised, userId);
        // Returns the stored form, so the UI can show exactly what was saved after any trimming or
        // cut.
        return normalised;
    }

    /**
     * Creates a new session with a title and optional agent binding, without
     * sending a first message.
     */
    public String createSessionOnly(
            final String userId, final String title, final String agentId) {
        // Same insert that chat uses, but the title is stored as given. A null title leaves room
        // for maybeAutoTitleSession to fill it from the first message.
        return createSession(userId, title, agentId);
    }

    /**
     * Creates a new conversation session.
     */
    private String createSession(final String userId, final String title, final String agentId) {
        // The random UUID string fits the VARCHAR(36) id column.
        final String sessionId = UUID.randomUUID().toString();
        // created_at is ISO-8601 text, unlike message timestamps, which are epoch milliseconds.
        final String now = Instant.now().toString();
        final String sql = "INSERT INTO pulse_sessions (id, user_id, agent_id, title, created_at) VALUES (?, ?, ?, ?, ?)";

        try (final var conn = dataSource.getConnection();
             final var ps = conn.prepareStatement(sql)) {
            ps.setString(1, sessionId);
            ps.setString(2, userId);
            // A null agentId is stored as SQL NULL, which getSessions later reports as an empty
            // string.
            ps.setString(3, agentId);
            ps.setString(4, title);
            ps.setString(5, now);
            ps.executeUpdate();
        } catch (final SQLException e) {
            // Unlike persistMessage, a failed insert throws, which aborts the chat turn before any
            // message is stored.
            throw new RuntimeException("Failed to create session", e);
        }

        log.debug("Session created: {} (user: {}, agent: {})", sessionId, userId, agentId);
        return sessionId;
    }

    /**
     * Verifies that a session belongs to the given user.
     */
    private boolean verifySessionOwnership(final String userId, final String sessionId) {
        final String sql = "SELECT user_id FROM pulse_sessions WHERE id = ?";
        try (final var conn = dataSource.getConnection();
             final var ps = conn.prepareStatement(sql)) {
            ps.setString(1, sessionId);
            try (final var rs = ps.executeQuery()) {
                if (rs.next()) {
                    // Exact, case-sensitive id comparison. A null owner column yields false.
                    return userId.equals(rs.getString("user_id"));
                }
            }
        } catch (final SQLException e) {
            // SQL errors fall through to false, the same as a missing session, so every caller
            // denies access on failure.
            log.error("Failed to verify session ownership", e);
        }
        return false;
    }

    /**
     * Encodes attached file descriptors as an inline JSON preamble prepended
     * to the user message so the UI can re-render chips on session reload
     * without a schema change. Returns the original message untouched when
     * there are no attachments.
     */
    static String renderMessageWithAttachments(
            final String message, final List<Map<String, Object>> attachments) {
        // With no attachments, the message itself is returned, so chats without files store plain
        // text.
        if (attachments == null || attachments.isEmpty()) return message;
        // Normalize to {fileId, filename, sourceType?} only — extra fields on
        // the descriptors are not needed for history reload. Keeping the
        // stored payload small also avoids storing stale error messages.
        final List<Map<String, Object>> clean = new ArrayList<>(attachments.size());
        for (final var a : attachments) {
            // Null descriptors are skipped.
            if (a == null) continue;
            final Map<String, Object> row = new LinkedHashMap<>();
            // A missing fileId or filename becomes an empty string. Any other value is turned into
            // text with String.valueOf.
            row.put("fileId", String.valueOf(a.getOrDefault("fileId", "")));
            row.put("filename", String.valueOf(a.getOrDefault("filename", "")));
            final Object srcType = a.get("sourceType");
            // sourceType is kept only when present, so descriptors without one serialise with two
            // keys.
            if (srcType != null) row.put("sourceType", srcType);
            clean.add(row);
        }
        // If every descriptor was null, no preamble is written.
        if (clean.isEmpty()) return message;
        try {
            // Layout is the marker, the compact JSON array, then "]" and a newline before the
            // message. Compact JSON escapes newlines inside strings, so the first "]" followed by
            // a real newline ends the preamble, which is where parseStoredMessage splits.
            return ATTACHMENTS_MARKER + MAPPER.writeValueAsString(clean) + "]\n" + message;
        } catch (final Exception e) {
            log.warn("Failed to serialize attachments preamble: {}", e.getMessage());
            // A serialisation failure stores the message without a preamble instead of failing the
            // turn.
            return message;
        }
    }

    /**
     * Inverse of {@link #renderMessageWithAttachments} — strips the marker
     * preamble (if any) and returns {@code {content, attachments[]}}. The
     * attachments list is empty for messages that never carried files.
     */
    static Map<String, Object> parseStoredMessage(final String stored) {
        final Map<String, Object> out = new LinkedHashMap<>();
        // Content without the marker is returned unchanged with an empty attachments list. Null
        // content becomes an empty string.
        if (stored == null || !stored.startsWith(ATTACHMENTS_MARKER)) {
            out.put("content", stored == null ? "" : stored);
            out.put("attachments", List.of());
            return out;
        }
        // Find the first "]\n" to separate preamble from body.
        final int end = stored.indexOf("]\n", ATTACHMENTS_MARKER.length());
        // A marker with no terminator keeps the whole text as content and reports no attachments.
        if (end < 0) {
            out.put("content", stored);
            out.put("attachments", List.of());
            return out;
        }
        final String json = stored.substring(ATTACHMENTS_MARKER.length(), end);
        // end + 2 skips the "]" and the newline.
        final String content = stored.substring(end + 2);
        try {
            // The TypeReference keeps the list-of-maps generic type for Jackson.
            final List<Map<String, Object>> parsed = MAPPER.readValue(
                    json,
                    new com.fasterxml.jackson.core.type.TypeReference<
                            List<Map<String, Object>>>() {});
            out.put("content", content);
            out.put("attachments", parsed);
        } catch (final Exception e) {
            // If the JSON is corrupt, return the stored text as-is — never
            // lose the conversation content because the preamble broke.
            out.put("content", stored);
            out.put("attachments", List.of());
        }
        return out;
    }

    /**
     * Persists a message to the database.
     */
    private void persistMessage(
            final String id, final String sessionId, final String role,
            final String content, final long timestamp) {
        // Quoted TIMESTAMP column, as declared in initSchema.
        final String sql = "INSERT INTO pulse_messages (id, session_id, role, content, \"TIMESTAMP\") "
                + "VALUES (?, ?, ?, ?, ?)";
        try (final var conn = dataSource.getConnection();
             final var ps = conn.prepareStatement(sql)) {
            ps.setString(1, id);
            ps.setString(2, sessionId);
            ps.setString(3, role);
            ps.setString(4, content);
            ps.setLong(5, timestamp);
            ps.executeUpdate();
        } catch (final SQLException e) {
            // Failures are logged, not thrown, so a chat turn can return a reply whose row was
            // never stored.
            log.error("Failed to persist message for session {}", sessionId, e);
        }
    }

    /**
     * Loads the most recent messages for a session (bounded by limit).
     * Returns them in chronological order (oldest first).
     */
    private List<Map<String, Object>> loadRecentMessages(final String sessionId, final int limit) {
        // The inner query takes the newest limit rows and the outer query flips them to oldest
        // first. With 25 messages and a limit of 20, messages 6 to 25 come back in order.
        final String sql = """
                SELECT role, content FROM (
                    SELECT role, content, "TIMESTAMP" FROM pulse_messages
                    WHERE session_id = ? ORDER BY "TIMESTAMP" DESC LIMIT ?
                ) sub ORDER BY "TIMESTAMP" ASC
                """;
        final List<Map<String, Object>> messages = new ArrayList<>();
        try (final var conn = dataSource.getConnection();
             final var ps = conn.prepareStatement(sql)) {
            ps.setString(1, sessionId);
            ps.setInt(2, limit);
            try (final var rs = ps.executeQuery()) {
                while (rs.next()) {
                    // role and content are NOT NULL columns, which Map.of needs since it rejects
                    // null values. This is the raw stored text, preamble included, unlike
                    // loadAllMessages.
                    messages.add(Map.of(
                            "role", rs.getString("role"),
                            "content", rs.getString("content")
                    ));
                }
            }
        } catch (final SQLException e) {
            // On error the history is empty or partial, and the turn proceeds with what was read.
            log.error("Failed to load messages for session {}", sessionId, e);
        }
        return messages;
    }

    /**
     * Loads all messages for a session, ordered chronologically.
     */
    private List<Map<String, Object>> loadAllMessages(final String sessionId) {
        final String sql = "SELECT id, role, content, \"TIMESTAMP\" FROM pulse_messages "
                + "WHERE session_id = ? ORDER BY \"TIMESTAMP\" ASC";
        final List<Map<String, Object>> messages = new ArrayList<>();
        try (final var conn = dataSource.getConnection();
             final var ps = conn.prepareStatement(sql)) {
            ps.setString(1, sessionId);
            try (final var rs = ps.executeQuery()) {
                while (rs.next()) {
                    final Map<String, Object> msg = new LinkedHashMap<>();
                    msg.put("id", rs.getString("id"));
                    msg.put("role", rs.getString("role"));
                    // Each row is split into clean content and an attachments list, so the UI
                    // never receives the preamble.
                    final Map<String, Object> parsed = parseStoredMessage(rs.getString("content"));
                    msg.put("content", parsed.get("content"));
                    msg.put("attachments", parsed.get("attachments"));
                    // The timestamp stays in epoch milliseconds.
                    msg.put("timestamp", rs.getLong("TIMESTAMP"));
                    messages.add(msg);
                }
            }
        } catch (final SQLException e) {
            log.error("Failed to load all messages for session {}", sessionId, e);
        }
        return messages;
    }

    /**
     * Counts the number of messages in a session.
     */
    private int countMessages(final String sessionId) {
        // Returns 0 both for an empty session and on SQL failure.
        final String sql = "SELECT COUNT(*) FROM pulse_messages WHERE session_id = ?";
        try (final var conn = dataSource.getConnection();
             final var ps = conn.prepareStatement(sql)) {
            ps.setString(1, sessionId);
            try (final var rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt(1);
                }
            }
        } catch (final SQLException e) {
            log.error("Failed to count messages for session {}", sessionId, e);
        }
        return 0;
    }

    /**
     * Resolve the LLM provider for an agent. Falls back to the global
     * {@link PulseConfig} provider when the agent has no override; an agent
     * provider of {@code "echo"} is ignored.
     */
    private String resolveProvider(final String agentId) {
        // Same provider rule as resolveEngine: the agent's non-blank, non-echo provider wins, and
        // otherwise the global provider is used. A missing agent or agent store also gives the
        // global provider.
        if (agentId == null || agentId.isBlank()) return config.getLlmProvider();
        final PulseAgentConfig agentConfig = loadAgentConfig(agentId);
        if (agentConfig == null) return config.getLlmProvider();
        final var cfg = agentConfig.config();
        if (cfg.containsKey("provider")) {
            final String p = String.valueOf(cfg.get("provider"));
            if (!p.isBlank() && !"echo".equalsIgnoreCase(p)) return p;
        }
        return config.getLlmProvider();
    }

    /**
     * Resolves the reasoning engine for this agent. Agent-specific LLM config
     * (provider, model, apiKey, temperature, maxTokens) overrides the global
     * settings. Without an agent, or without a usable provider, the globally
     * configured fallback engine is returned.
     *
     * @param agentId the agent ID, or null/blank for default
     * @return a ReasoningEngine configured for this agent
     */
    private ReasoningEngine resolveEngine(final String agentId) {
        // No agent means the global engine, built fresh from the current settings.
        if (agentId == null || agentId.isBlank()) {
            log.info("Chat engine: no agentId — using fallback engine");
            return createGlobalEngine();
        }

        final PulseAgentConfig agentConfig = loadAgentConfig(agentId);
        // Unknown agents, and all agents when no agent source is wired, use the global engine.
        if (agentConfig == null) {
            log.warn("Chat engine: agent {} not found in DB — using fallback engine", agentId);
            return createGlobalEngine();
        }

        // The engine type is only logged here. The engine chosen below depends on the resolved
        // provider alone.
        final String engineType = agentConfig.engine();
        log.info("Chat engine: agent={}, engineType={}, config keys={}", agentId, engineType, agentConfig.config().keySet());

        // Start with global defaults, override with agent-specific config
        String provider = config.getLlmProvider();
        // The model starts from the global value and is replaced only by a non-blank agent value.
        String model = config.getLlmModel();
        String apiKey = config.getLlmApiKey();

        // Override with agent's custom config if present
        final var agentCfg = agentConfig.config();
        // An agent provider of "echo" or blank is ignored, and the global provider stays.
        if (agentCfg.containsKey("provider")) {
            final String agentProvider = String.valueOf(agentCfg.get("provider"));
            if (!agentProvider.isBlank() && !"echo".equalsIgnoreCase(agentProvider)) {
                provider = agentProvider;
            }
        }
        if (agentCfg.containsKey("model")) {
            final String agentModel = String.valueOf(agentCfg.get("model"));
            if (!agentModel.isBlank()) {
                model = agentModel;
            }
        }
        // Taken whenever the key exists, even if blank, so a blank agent value replaces the global
        // key for this agent's calls.
        if (agentCfg.containsKey("apiKey")) {
            apiKey = String.valueOf(agentCfg.get("apiKey"));
        }

        // Create engine from resolved config
        double temperature = 0.7;
        // Smaller default token budget for local Ollama models.
        int maxTokens = "ollama".equalsIgnoreCase(provider) ? 256 : 512;
        // Stored values are read as Number, so a JSON 1 and 0.2 both work as temperature. The
        // defaults stay when the keys are absent.
        if (agentCfg.containsKey("temperature")) {
            temperature = ((Number) agentCfg.get("temperature")).doubleValue();
        }
        if (agentCfg.containsKey("maxTokens")) {
            maxTokens = ((Number) agentCfg.get("maxTokens")).intValue();
        }

        // A usable provider builds an HTTP LLM engine. Otherwise the global engine is returned,
        // which is itself the echo engine when the global provider is unusable too.
        if (!"echo".equalsIgnoreCase(provider) && provider != null && !provider.isBlank()) {
            if (model == null || model.isBlank()) {
                // A blank model after the overrides gets a fixed default model id.
                model = "claude-sonnet-4-20250514";
            }
            // Local models get a longer timeout.
            final java.time.Duration timeout = "ollama".equalsIgnoreCase(provider)
                    ? java.time.Duration.ofSeconds(300)
                    : java.time.Duration.ofSeconds(60);
            log.debug("Chat using agent {} LLM config: provider={}, model={}, timeout={}s",
                    agentId, provider, model, timeout.toSeconds());
            // The base URL is looked up in the global config by provider name. The agent config
            // supplies none.
            final var client = new com.cydato.agent.reasoning.llm.HttpLlmClient(
                    provider, apiKey, config.llmBaseUrl(provider), timeout);
            // Agent engines default to 512 tokens, or 256 on the local provider, while the global
            // engine allows 4096.
            return new com.cydato.agent.reasoning.llm.LlmReasoningEngine(
                    client, model, temperature, maxTokens);
        }

        log.warn("Chat fallback: no LLM provider configured (provider={}). Operator should set an OPENAI_API_KEY / ANTHROPIC_API_KEY env var or fill Settings → LLM. Falling back to echo engine for agent {}.",
                provider, agentId);
        // Reached when the resolved provider is null, blank or "echo".
        return createGlobalEngine();
    }

    /** Loads the agent_id from a session, or null if not set. */
    private String loadSessionAgentId(final String sessionId) {
        // Returns null both for a session with no agent and for a missing session. The info and
        // warn log lines tell the two apart.
        final String sql = "SELECT agent_id FROM pulse_sessions WHERE id = ?";
        try (final var conn = dataSource.getConnection();
             final var ps = conn.prepareStatement(sql)) {
            ps.setString(1, sessionId);
            try (final var rs = ps.executeQuery()) {
                if (rs.next()) {
                    final String agentId = rs.getString("agent_id");
                    log.info("loadSessionAgentId: session={}, agent_id={}", sessionId, agentId);
                    return agentId;
                }
            }
        } catch (final SQLException e) {
            // SQL errors also return null, which sends the turn to the global executor and engine.
            log.error("Failed to load agent_id for session {}", sessionId, e);
        }
        log.warn("loadSessionAgentId: session {} not found", sessionId);
        return null;
    }

    /** Loads a single agent config from the pulse_agents table. */
    private PulseAgentConfig loadAgentConfig(final String agentId) {
        if (agentDataSource == null) {
            log.debug("No agent DataSource available — cannot load agent config for {}", agentId);
            return null;
        }
        // The whole agent definition is read from a single JSON column.
        final String sql = "SELECT config FROM pulse_agents WHERE id = ?";
        try (final var conn = agentDataSource.getConnection();
             final var ps = conn.prepareStatement(sql)) {
            ps.setString(1, agentId);
            try (final var rs = ps.executeQuery()) {
                if (rs.next()) {
                    final String configJson = rs.getString("config");
                    return MAPPER.readValue(configJson, PulseAgentConfig.class);
                }
            }
        } catch (final Exception e) {
            // Catches Exception, so SQL errors and JSON errors alike return null, and the chat
            // falls back to global settings.
            log.error("Failed to load agent config for chat: {}", agentId, e);
        }
        return null;
    }

    /** Creates the global engine from the LLM settings as they are now; called for every no-agent turn. */
    private ReasoningEngine createGlobalEngine() {
        final String provider = config.getLlmProvider();

        // A provider of "echo", null or blank selects the echo engine.
        if (!"echo".equalsIgnoreCase(provider) && provider != null && !provider.isBlank()) {
            final String apiKey = config.getLlmApiKey();
            String model = config.getLlmModel();
            if (model == null || model.isBlank()) {
                model = "claude-sonnet-4-20250514";
            }
            final var client = new com.cydato.agent.reasoning.llm.HttpLlmClient(
                    provider, apiKey, config.llmBaseUrl(provider), java.time.Duration.ofSeconds(60));
            // The global engine uses temperature 0.7, 4096 max tokens and a 60-second timeout,
            // whatever the provider.
            return new com.cydato.agent.reasoning.llm.LlmReasoningEngine(
                    client, model, 0.7, 4096);
        }

        // Minimal echo engine for offline / test mode.
        return (definition, context) -> {
            // The echo engine ignores the definition and tools and returns "Echo: " plus
            // user_message, with no tool calls and confidence 1.0. Any attachments preamble in the
            // stored text is echoed too.
            final String userMessage = String.valueOf(context.getOrDefault("user_message", ""));
            final String response = "Echo: " + userMessage;
            return new ReasoningResult(response, List.of(), List.of(), 1.0);
        };
    }

    /**
     * Truncates a message to create a session title.
     */
    private static String truncateTitle(final String message) {
        // Null gives "New Chat".
        if (message == null) return "New Chat";
        final String trimmed = message.strip();
        // 80-character limit. Longer text keeps 77 characters plus "...", which makes exactly 80.
        if (trimmed.length() <= 80) return trimmed;
        return trimmed.substring(0, 77) + "...";
    }

    /**
     * Sets the session title from the user message, but only when the session
     * still carries no title or the placeholder "New conversation".
     */
    private void maybeAutoTitleSession(final String sessionId, final String firstUserMessage) {
        // A blank message never overwrites a title.
        if (firstUserMessage == null || firstUserMessage.isBlank()) return;
        try (final var conn = dataSource.getConnection();
             final var ps = conn.prepareStatement(
                     "UPDATE pulse_sessions SET title = ? "
                             + "WHERE id = ? AND (title IS NULL OR title = 'New conversation')")) {
            // The WHERE clause makes the update a no-op once a real title exists, so later turns
            // do not rename the session.
            ps.setString(1, truncateTitle(firstUserMessage));
            ps.setString(2, sessionId);
            ps.executeUpdate();
        } catch (final SQLException e) {
            // Failure is logged at debug level and the turn continues.
            log.debug("Auto-title failed for session {}: {}", sessionId, e.getMessage());
        }
    }

    /**
     * Closes this conversation engine.
     */
    @Override
    public void close() {
        // Only logs. Every operation already closes its own connection, and the data sources are
        // not closed here.
        log.info("PulseConversationEngine closed");
    }

    /**
     * Save a memory — something the agent learned from user feedback.
     */
    public void saveMemory(final String userId, final String category, final String content, final String source) {
        // There is no duplicate check, so saving the same text twice stores two rows, and both may
        // be injected.
        final String id = UUID.randomUUID().toString();
        final String sql = "INSERT INTO pulse_memories (id, user_id, category, content, source, created_at) VALUES (?, ?, ?, ?, ?, ?)";
        try (final var conn = dataSource.getConnection();
             final var ps = conn.prepareStatement(sql)) {
            ps.setString(1, id);
            ps.setString(2, userId);
            ps.setString(3, category);
            ps.setString(4, content);
            // A null source is stored as an empty string.
            ps.setString(5, source != null ? source : "");
            ps.setLong(6, System.currentTimeMillis());
            ps.executeUpdate();
            // The log shows at most the first 80 characters of the content, followed by "...".
            log.info("Memory saved for user {}: [{}] {}", userId, category, content.length() > 80 ? content.substring(0, 80) + "..." : content);
        } catch (final SQLException e) {
            // Failures are logged only, and the caller gets no signal that the memory was not
            // saved.
            log.warn("Failed to save memory: {}", e.getMessage());
        }
    }

    /**
     * Load the most recent memories for a user — injected into the agent's system prompt.
     */
    public List<Map<String, String>> loadMemories(final String userId) {
        final java.util.List<Map<String, String>> memories = new java.util.ArrayList<>();
        // Newest first, capped at MAX_MEMORIES_IN_CONTEXT (20) per user across all categories.
        final String sql = "SELECT category, content, source, created_at FROM pulse_memories WHERE user_id = ? ORDER BY created_at DESC LIMIT ?";
        try (final var conn = dataSource.getConnection();
             final var ps = conn.prepareStatement(sql)) {
            ps.setString(1, userId);
            ps.setInt(2, MAX_MEMORIES_IN_CONTEXT);
            try (final var rs = ps.executeQuery()) {
                while (rs.next()) {
                    // The returned maps hold only category and content.
                    memories.add(Map.of(
                            "category", rs.getString("category"),
                            "content", rs.getString("content")
                    ));
                }
            }
        } catch (final SQLException e) {
            log.warn("Failed to load memories: {}", e.getMessage());
        }
        return memories;
    }

    /**
     * Delete memories containing the given fragment to let the agent "forget".
     */
    public int deleteMemory(final String userId, final String contentFragment) {
        final String sql = "DELETE FROM pulse_memories WHERE user_id = ? AND content LIKE ?";
        try (final var conn = dataSource.getConnection();
             final var ps = conn.prepareStatement(sql)) {
            ps.setString(1, userId);
            // Substring match on content. The fragment is wrapped in "%", so "tone" deletes every
            // memory of this user whose text contains "tone".
            ps.setString(2, "%" + contentFragment + "%");
            final int deleted = ps.executeUpdate();
            log.info("Deleted {} memories matching '{}'", deleted, contentFragment);
            return deleted;
        } catch (final SQLException e) {
            log.warn("Failed to delete memory: {}", e.getMessage());
            // Returns 0 on failure, which looks the same as a call that matched nothing.
            return 0;
        }
    }

    /**
     * Build the memory context string for injection into the system prompt.
     */
    private String buildMemoryContext(final String userId) {
        final var memories = loadMemories(userId);
        // No memories yields an empty string, so the prompts are unchanged.
        if (memories.isEmpty()) return "";

        final StringBuilder sb = new StringBuilder();
        sb.append("\n\n## USER MEMORIES (learned from previous interactions)\n\n");
        sb.append("These are things you learned about this user. Apply them to all responses:\n\n");
        for (final var mem : memories) {
            // The category picks a label, and unknown categories show as notes.
            final String icon = switch (mem.get("category")) {
                case "correction" -> "⚠️ CORRECTION";
                case "preference" -> "💡 PREFERENCE";
                case "pipeline_pattern" -> "🔀 PIPELINE PATTERN";
                default -> "📝 NOTE";
            };
            // One line per memory, in the newest-first order of loadMemories.
            sb.append("- ").append(icon).append(": ").append(mem.get("content")).append("\n");
        }
        sb.append("\nALWAYS apply these memories. If a memory contradicts your default behavior, the memory wins.\n");
        return sb.toString();
    }

    /** Max memories injected per conversation (most recent first). */
    private static final int MAX_MEMORIES_IN_CONTEXT = 20;
}
