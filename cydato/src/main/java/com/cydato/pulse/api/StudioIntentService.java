/*
 * Turns a natural-language intent into a proposed pipeline graph by asking an LLM client for JSON,
 * then parsing and normalising the reply, and keeps the result in an in-memory map until it is
 * taken or expires. Before the call, propose ranks templates, plugin ids and packs by keyword
 * overlap with the intent, so the system prompt lists only a bounded number of each. The prompts
 * go through callForGraph to parseGraph, which also derives the required plugin ids from the nodes
 * that use the mcp engine. When a secondary client exists and the primary named plugins, the same
 * prompts go to it, and the Jaccard distance between the two plugin sets decides whether dissent
 * is flagged and confidence is capped. All stored proposals share one concurrent map, and each
 * propose, take and peek call first purges entries older than the time-to-live.
 */
package com.cydato.pulse.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.agent.reasoning.llm.LlmClient;
import com.cydato.pulse.api.template.McpPack;
import com.cydato.pulse.api.template.McpPackRegistry;
import com.cydato.pulse.api.template.PipelineTemplateRegistry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pulse Studio — natural-language pipeline proposer.
 *
 * <p>Turns operator intent like <em>"build a BOL email PVSC pipeline"</em> into a
 * structured pipeline proposal containing a graph (nodes + edges in Pulse's
 * canonical JSON shape), the pack that best matches, the plugins required, and
 * a PVSC dissent signal computed when the registered secondary LLM disagrees
 * with the primary about which plugins are needed.</p>
 *
 * <p>This is a PROPOSER — it never creates models or pipelines. Proposals are
 * kept in memory until they are taken or expire.</p>
 */
public final class StudioIntentService {

    private static final Logger log = LoggerFactory.getLogger(StudioIntentService.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Only nodes whose engine, lowercased, is in this set contribute tool ids to the required
     * plugins.
     */
    private static final Set<String> MCP_ENGINES = Set.of("mcp");

    /**
     * Dissent is flagged only when 1 - overlap is strictly above this. Primary {a,b,c} against
     * secondary {a,b} gives overlap 2/3 and distance 0.333, so no dissent. Primary {a,b} against
     * secondary {a,c} gives overlap 1/3 and distance 0.667, so dissent.
     */
    static final double DISSENT_THRESHOLD = 0.34;
    /**
     * Thirty minutes, which is 1,800,000 ms, counted from each proposal's createdAtMillis.
     */
    static final long PROPOSAL_TTL_MS = 30L * 60 * 1000;
    /**
     * Caps how many templates and plugin ids reach the prompt. For packs it is only the size above
     * which ranking starts, and the ranked pack list is then cut to 14.
     */
    static final int MAX_CONTEXT_ITEMS = 50;

    /**
     * May be null. propose then refuses to run. A null secondary client only disables the dissent
     * check.
     */
    private final LlmClient primaryClient;
    private final LlmClient secondaryClient;
    private final String primaryModel;
    private final String secondaryModel;
    private final PipelineTemplateRegistry templateRegistry;
    private final McpPackRegistry packRegistry;
    /**
     * May be null or may throw. Either way the catalog adds nothing, and only plugin ids mined
     * from templates are offered.
     */
    private final Supplier<Set<String>> pluginCatalog;

    /**
     * Keyed by proposal id. A concurrent map lets propose, take and peek run from different
     * threads while purgeExpired walks it with removeIf.
     */
    private final Map<String, StoredProposal> store = new ConcurrentHashMap<>();
    /**
     * The counter keeps ids distinct even when two proposals are created in the same millisecond.
     */
    private final AtomicLong proposalCounter = new AtomicLong();

    /**
     * Null model names fall back to fixed default model ids. Both registries must be non-null,
     * while either client and the plugin catalog may be null and are checked where they are used.
     */
    public StudioIntentService(LlmClient primaryClient,
                               String primaryModel,
                               LlmClient secondaryClient,
                               String secondaryModel,
                               PipelineTemplateRegistry templateRegistry,
                               McpPackRegistry packRegistry,
                               Supplier<Set<String>> pluginCatalog) {
        this.primaryClient = primaryClient;
        this.primaryModel = primaryModel == null ? "claude-sonnet-4-20250514" : primaryModel;
        this.secondaryClient = secondaryClient;
        this.secondaryModel = secondaryModel == null ? "gpt-4o" : secondaryModel;
        this.templateRegistry = Objects.requireNonNull(templateRegistry, "templateRegistry");
        this.packRegistry = Objects.requireNonNull(packRegistry, "packRegistry");
        this.pluginCatalog = pluginCatalog;
    }

    /**
     * Generate a pipeline proposal from natural-language intent.
     *
     * @param req operator intent + optional current canvas + conversation context
     * @return a {@link ProposalEnvelope} ready to render in the Studio canvas
     */
    public ProposalEnvelope propose(ProposalRequest req) {
        // Input is validated before any purge, ranking or LLM call. A missing intent is a caller
        // error, while a missing primary client is a configuration error and raises
        // IllegalStateException.
        Objects.requireNonNull(req, "req");
        if (req.intent == null || req.intent.isBlank()) {
            throw new IllegalArgumentException("intent is required");
        }
        if (primaryClient == null) {
            throw new IllegalStateException("No LLM provider configured — set ANTHROPIC_API_KEY / OPENAI_API_KEY or fill Settings → LLM before using the studio intent endpoint.");
        }

        // Purging here keeps proposals that are never taken from building up in the store.
        purgeExpired();

        // Build the system prompt from a snapshot of available plugins, packs and
        // templates, ranked by keyword overlap with the intent so we keep the
        // prompt inside the token budget without losing relevant signal.
        Set<String> intentKeywords = keywordsOf(req.intent);
        // The three rankings share the intent keywords. Each returns the full or leading portion
        // of its source unranked when there are no keywords or few enough items.
        List<Map<String, Object>> topTemplates = topTemplatesByKeywords(intentKeywords);
        List<String> topPlugins = topPluginsByKeywords(intentKeywords);
        List<McpPack> topPacks = topPacksByKeywords(intentKeywords);

        // The same two prompts are reused for the secondary call, so both models answer an
        // identical question.
        String systemPrompt = buildSystemPrompt(topTemplates, topPlugins, topPacks);
        String userPrompt = buildUserPrompt(req);

        // Primary call
        ProposedGraph primary = callForGraph(primaryClient, primaryModel, systemPrompt, userPrompt, "primary");

        // PVSC — best-effort secondary call with the secondary model. We compare
        // plugin sets and compute Jaccard distance; anything above the threshold
        // counts as dissent and is surfaced on the proposal.
        double confidence = primary.confidence;
        // These defaults are returned unchanged when the secondary check is skipped, fails, or
        // finds no material disagreement.
        boolean dissent = false;
        List<String> dissentReasons = new ArrayList<>();
        // The check is skipped when the primary named no plugins. The Jaccard overlap of an empty
        // set with any non-empty set is 0, so that case would always be flagged as dissent.
        if (secondaryClient != null && !primary.requiredPlugins.isEmpty()) {
            // The catch covers every secondary failure, including a client error, an empty reply
            // or unparseable JSON from parseGraph. Any of these leaves the proposal without a
            // dissent flag.
            try {
                ProposedGraph secondary = callForGraph(secondaryClient, secondaryModel, systemPrompt, userPrompt, "secondary");
                // jaccard de-duplicates both lists, so repeated plugin ids do not skew the
                // overlap.
                double overlap = jaccard(primary.requiredPlugins, secondary.requiredPlugins);
                double distance = 1.0 - overlap;
                if (distance > DISSENT_THRESHOLD) {
                    dissent = true;
                    // Force the primary confidence down so the UI shows the
                    // operator that the two models disagree materially.
                    confidence = Math.min(confidence, 0.60);
                    // Report the plugins each model suggested that the other did not.
                    Set<String> onlyPrimary = new LinkedHashSet<>(primary.requiredPlugins);
                    secondary.requiredPlugins.forEach(onlyPrimary::remove);
                    Set<String> onlySecondary = new LinkedHashSet<>(secondary.requiredPlugins);
                    primary.requiredPlugins.forEach(onlySecondary::remove);
                    dissentReasons.add("Plugin disagreement: primary suggested " + onlyPrimary
                                     + ", secondary suggested " + onlySecondary);
                    log.info("PVSC dissent on intent='{}': overlap={}, primary={}, secondary={}",
                             ellipsis(req.intent, 80), overlap, primary.requiredPlugins, secondary.requiredPlugins);
                }
            } catch (Exception e) {
                log.warn("Secondary PVSC check failed (continuing with primary): {}", e.getMessage());
                // Dissent infrastructure failure must not block the proposal; log and continue.
            }
        }

        // The id combines wall-clock milliseconds with the per-instance counter, for example
        // prop-<millis>-7.
        String proposalId = "prop-" + System.currentTimeMillis() + "-" + proposalCounter.incrementAndGet();
        // Only the primary graph and the intent are stored. Confidence, summary and dissent exist
        // only in the returned envelope, and the creation time is read again rather than taken
        // from the id.
        StoredProposal stored = new StoredProposal(
                proposalId, primary.nodes, primary.edges, primary.recommendedPack,
                primary.requiredPlugins, req.intent, System.currentTimeMillis());
        store.put(proposalId, stored);
        // The envelope and the stored proposal hold the same node, edge and plugin list objects,
        // so a change made through one is visible through the other.
        return new ProposalEnvelope(
                proposalId,
                primary.nodes, primary.edges,
                primary.recommendedPack,
                primary.requiredPlugins,
                confidence,
                primary.summary,
                dissent,
                dissentReasons);
    }

    /** Removes and returns a stored proposal. */
    public StoredProposal take(String proposalId) {
        // Removal makes each proposal retrievable by take at most once. Null is returned for a
        // null id, an unknown id, an expired entry or a second take.
        if (proposalId == null) return null;
        purgeExpired();
        return store.remove(proposalId);
    }

    /** Reads a stored proposal without removing it. */
    public StoredProposal peek(String proposalId) {
        // Unlike take, this leaves the entry in place, but it still purges first, so an expired
        // proposal is not returned.
        if (proposalId == null) return null;
        purgeExpired();
        return store.get(proposalId);
    }

    /** Number of proposals currently stored. */
    int pendingProposalCount() {
        // No purge happens here, so the count may include entries that have already passed their
        // time-to-live.
        return store.size();
    }

    // ───── LLM dispatch ───────────────────────────────────────────────────────────

    private ProposedGraph callForGraph(LlmClient client, String model,
                                       String systemPrompt, String userPrompt,
                                       String tag) {
        // A system message followed by a user message, with no extra items in the list argument
        // and a low temperature so repeated calls give similar graphs.
        LlmClient.LlmRequest req = new LlmClient.LlmRequest(
                model,
                List.of(new LlmClient.LlmRequest.Message("system", systemPrompt),
                        new LlmClient.LlmRequest.Message("user", userPrompt)),
                List.of(),
                0.1,   // deterministic-ish for graph generation
                3500);
        LlmClient.LlmResponse resp;
        try {
            // Any client exception is rewrapped with the tag, so logs and callers can tell a
            // primary failure from a secondary one.
            resp = client.chatCompletion(req);
        } catch (Exception e) {
            throw new IllegalStateException("LLM call for " + tag + " failed: " + e.getMessage(), e);
        }
        // A null response, a null content field and blank content are all treated as a failed
        // call, not as an empty graph.
        String content = resp == null ? null : resp.content();
        if (content == null || content.isBlank()) {
            throw new IllegalStateException("Empty response from " + tag + " LLM");
        }
        return parseGraph(content);
    }

    /**
     * Parse the LLM's JSON-shaped reply into a {@link ProposedGraph}.
     * Tolerant of markdown fences and surrounding prose.
     */
    ProposedGraph parseGraph(String llmContent) {
        // A null result means no balanced JSON object could be found, for example a reply cut off
        // before its closing brace.
        String json = extractJson(llmContent);
        if (json == null) {
            throw new IllegalStateException("LLM did not return parseable JSON. Got: " + ellipsis(llmContent, 200));
        }
        Map<String, Object> parsed;
        try {
            // Values stay untyped (lists, maps, strings, numbers). The code below checks each
            // field's type and does not trust the reply's shape.
            parsed = MAPPER.readValue(json, new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            throw new IllegalStateException("LLM JSON did not parse: " + e.getMessage()
                + " — got: " + ellipsis(json, 200), e);
        }
        // A missing or non-list nodes or edges field becomes an empty list, and non-map elements
        // are dropped. An empty edge list is accepted, but an empty node list is not.
        List<Map<String, Object>> nodes = parsed.get("nodes") instanceof List<?> l
                ? coerceListOfMaps(l) : List.of();
        List<Map<String, Object>> edges = parsed.get("edges") instanceof List<?> l2
                ? coerceListOfMaps(l2) : List.of();
        if (nodes.isEmpty()) {
            throw new IllegalStateException("LLM returned a proposal with no nodes");
        }
        // Make sure each node has an id — fall back to index-based ones so
        // the canvas renderer doesn't choke on missing id fields.
        for (int i = 0; i < nodes.size(); i++) {
            Map<String, Object> node = nodes.get(i);
            // Ids follow list position, so a third node without an id becomes n-3. The put works
            // because coerceListOfMaps gave each node its own mutable map.
            if (!node.containsKey("id") || String.valueOf(node.get("id")).isBlank()) {
                node.put("id", "n-" + (i + 1));
            }
        }
        String recommendedPack = parsed.get("recommendedPack") instanceof String s ? s : null;
        // A pack id is kept only if the registry knows it. An unknown id becomes null and parsing
        // continues.
        if (recommendedPack != null && packRegistry.findById(recommendedPack).isEmpty()) {
            // Drop unknown pack ids. We still propose, just without a pack pointer.
            log.debug("LLM proposed unknown pack '{}' — dropping", recommendedPack);
            recommendedPack = null;
        }
        List<String> requiredPlugins = extractRequiredPlugins(nodes);
        Object conf = parsed.get("confidence");
        // A numeric confidence is clamped to [0, 1], so 1.7 becomes 1.0 and -0.2 becomes 0. A
        // missing or non-numeric value defaults to 0.75.
        double confidence = conf instanceof Number n ? Math.max(0, Math.min(1, n.doubleValue())) : 0.75;
        // Without a string summary, a reply with four nodes gets "Pipeline with 4 node(s)".
        String summary = parsed.get("summary") instanceof String s ? s : "Pipeline with " + nodes.size() + " node(s)";
        return new ProposedGraph(nodes, edges, recommendedPack, requiredPlugins, confidence, summary);
    }

    /** Grab the first JSON object in {@code content}, scanning forward from the first '{'. */
    static String extractJson(String content) {
        // A null reply yields null, which parseGraph reports as unparseable JSON.
        if (content == null) return null;
        String s = content.trim();
        // Strip markdown fences (```json ... ``` or ``` ... ```).
        if (s.startsWith("```")) {
            int firstNl = s.indexOf('\n');
            if (firstNl > 0) {
                s = s.substring(firstNl + 1);
            }
            int lastFence = s.lastIndexOf("```");
            if (lastFence >= 0) {
                s = s.substring(0, lastFence);
            }
            s = s.trim();
        }
        // Prose before the first opening brace is ignored, and so is anything after the matching
        // closing brace.
        int start = s.indexOf('{');
        if (start < 0) return null;
        // Use a simple brace scanner — respects strings so a '}' inside a
        // string literal does not close the outer object.
        int depth = 0;
        boolean inString = false;
        boolean escape = false;
        for (int i = start; i < s.length(); i++) {
            char c = s.charAt(i);
            // A backslash skips the next character, so an escaped quote inside a string does not
            // end it. For {"a":"x}"} the brace inside quotes is ignored and the whole object is
            // returned.
            if (escape) { escape = false; continue; }
            if (c == '\\') { escape = true; continue; }
            if (c == '"') { inString = !inString; continue; }
            if (inString) continue;
            if (c == '{') depth++;
            else if (c == '}') {
                depth--;
                if (depth == 0) return s.substring(start, i + 1);
            }
        }
        return null;
    }

    /**
     * Each map is copied into a new LinkedHashMap, so node maps are mutable and keep their key
     * order. Elements that are not maps are skipped without error.
     */
    private static List<Map<String, Object>> coerceListOfMaps(List<?> raw) {
        List<Map<String, Object>> out = new ArrayList<>(raw.size());
        for (Object o : raw) {
            if (o instanceof Map<?, ?> m) {
                @SuppressWarnings({"unchecked", "rawtypes"})
                Map<String, Object> cast = (Map<String, Object>) new LinkedHashMap(m);
                out.add(cast);
            }
        }
        return out;
    }

    /**
     * Reads engine and mcpTools from the node itself or, if absent there, from its config map.
     * Each tool's plugin id is the text before its first dot, so "crm.lookup" gives "crm". A tool
     * with no dot, or a leading dot, is kept whole. The ids are de-duplicated in first-seen order.
     */
    private static List<String> extractRequiredPlugins(List<Map<String, Object>> nodes) {
        Set<String> ids = new LinkedHashSet<>();
        for (Map<String, Object> node : nodes) {
            Object engine = node.get("engine");
            if (engine == null && node.get("config") instanceof Map<?, ?> config) {
                engine = config.get("engine");
            }
            // Nodes with no engine, or an engine other than mcp in any letter case, add nothing
            // even if they list tools.
            if (engine == null || !MCP_ENGINES.contains(String.valueOf(engine).toLowerCase(Locale.ROOT))) {
                continue;
            }
            Object tools = node.get("mcpTools");
            if (tools == null && node.get("config") instanceof Map<?, ?> config) {
                tools = config.get("mcpTools");
            }
            if (tools instanceof List<?> tl) {
                for (Object t : tl) {
                    if (t instanceof String tool && !tool.isBlank()) {
                        int dot = tool.indexOf('.');
                        if (dot > 0) ids.add(tool.substring(0, dot));
                        else ids.add(tool);
                    }
                }
            }
        }
        return new ArrayList<>(ids);
    }

    // ───── Prompt construction ───────────────────────────────────────────────────

    private String buildSystemPrompt(List<Map<String, Object>> templates,
                                     List<String> plugins,
                                     List<McpPack> packs) {
        // The fixed part describes the required JSON shape and engine rules. The catalog lists
        // appended below are the only plugin and pack ids the model is told to use.
        StringBuilder sb = new StringBuilder();
        sb.append("You are the Pulse pipeline architect. Given an operator's\n")
          .append("intent in natural language, you propose a pipeline as a graph\n")
          .append("of nodes and edges in Pulse's canonical JSON shape. Output a\n")
          .append("SINGLE JSON object, no prose, no markdown fences.\n\n")
          .append("Required output shape:\n")
          .append("{\n")
          .append("  \"nodes\": [\n")
          .append("    {\n")
          .append("      \"id\": \"n-1\",\n")
          .append("      \"type\": \"agent\",\n")
          .append("      \"label\": \"Source Watcher\",\n")
          .append("      \"engine\": \"rule-based\" | \"llm\" | \"mcp\",\n")
          .append("      \"mcpTools\": [\"plugin.tool\", ...],     // mcp engine only\n")
          .append("      \"systemPrompt\": \"...\",                 // llm engine only\n")
          .append("      \"rules\": [...]                         // rule-based only\n")
          .append("    }\n")
          .append("  ],\n")
          .append("  \"edges\": [{\"from\": \"n-1\", \"to\": \"n-2\"}],\n")
          .append("  \"recommendedPack\": \"<pack id or null>\",\n")
          .append("  \"confidence\": 0.0-1.0,\n")
          .append("  \"summary\": \"<one sentence summary of the pipeline>\"\n")
          .append("}\n\n")
          .append("Engine rules:\n")
          .append(" - 'mcp' agents call external tools (must declare mcpTools).\n")
          .append(" - 'llm' agents reason / generate (must have a systemPrompt\n")
          .append("   with 6+ lines describing role, input shape, output shape).\n")
          .append(" - 'rule-based' agents route deterministically.\n\n")
          .append("Choose the smallest pipeline that solves the intent. 3-6\n")
          .append("nodes is typical. Do not invent plugin ids — only reference\n")
          .append("ids from the catalog below.\n");
        sb.append("\nAvailable plugins (top matches by relevance):\n");
        // Plugin ids are listed bare, already limited and ranked by topPluginsByKeywords.
        for (String p : plugins) sb.append("  - ").append(p).append('\n');
        sb.append("\nAvailable workspace packs (pick the most relevant for recommendedPack):\n");
        for (McpPack pack : packs) {
            sb.append("  - ").append(pack.id());
            // A pack with a null description is listed by id alone.
            if (pack.description() != null) {
                sb.append(": ").append(pack.description());
            }
            sb.append('\n');
        }
        sb.append("\nReference templates (for shape inspiration only — you may freely deviate):\n");
        for (Map<String, Object> tpl : templates) {
            // Template descriptions are cut to 120 characters to keep the prompt short.
            sb.append("  - ").append(tpl.get("id"));
            Object desc = tpl.get("description");
            if (desc instanceof String s) {
                sb.append(": ").append(ellipsis(s, 120));
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    /**
     * Includes the intent, then the current canvas and earlier turns only when they are present
     * and non-empty, and ends with a reminder to return JSON only.
     */
    private String buildUserPrompt(ProposalRequest req) {
        StringBuilder sb = new StringBuilder();
        sb.append("Intent: ").append(req.intent).append("\n");
        if (req.currentCanvasGraph != null && !req.currentCanvasGraph.isEmpty()) {
            try {
                // The canvas header is appended only after serialisation succeeds, so a failure
                // drops the whole canvas section, not just part of it.
                String existing = MAPPER.writeValueAsString(req.currentCanvasGraph);
                sb.append("\nCurrent canvas (treat the intent as an INCREMENTAL refinement of this graph rather than a fresh build):\n")
                  .append(existing).append("\n");
            } catch (Exception ignored) { /* non-fatal */ }
        }
        if (req.conversationContext != null && !req.conversationContext.isEmpty()) {
            sb.append("\nPrior conversation turns:\n");
            for (String turn : req.conversationContext) {
                // Each earlier turn is cut to 200 characters.
                sb.append("  - ").append(ellipsis(turn, 200)).append('\n');
            }
        }
        sb.append("\nReturn the JSON only.");
        return sb.toString();
    }

    // ───── Top-N ranking to keep context tight ────────────────────────────────────

    private List<Map<String, Object>> topTemplatesByKeywords(Set<String> keywords) {
        // Templates are scored on their id, name, description, industry and tags, taken together.
        return rankByKeywordHits(templateRegistry.all(), keywords,
                t -> describeTemplate(t), MAX_CONTEXT_ITEMS);
    }

    private List<String> topPluginsByKeywords(Set<String> keywords) {
        // The insertion-ordered set merges catalog ids first and template-derived ids after, and
        // drops duplicates.
        Set<String> known = new LinkedHashSet<>();
        if (pluginCatalog != null) {
            try {
                known.addAll(pluginCatalog.get());
            } catch (Exception ignored) {
                // plugin catalog failures must not block proposal generation
            }
        }
        // Also mine plugin ids from the template catalog
        for (Map<String, Object> tpl : templateRegistry.all()) {
            known.addAll(extractTemplatePluginIds(tpl));
        }
        List<String> all = new ArrayList<>(known);
        // With no keywords, or at most 50 ids, the ids are returned in insertion order without
        // ranking.
        if (keywords.isEmpty() || all.size() <= MAX_CONTEXT_ITEMS) {
            return all.subList(0, Math.min(all.size(), MAX_CONTEXT_ITEMS));
        }
        // Sorting is by descending hit count. List.sort is stable, so tied ids keep their catalog
        // order. Only the id text itself is scored.
        all.sort((a, b) -> {
            int sa = keywordHits(a, keywords);
            int sb = keywordHits(b, keywords);
            return Integer.compare(sb, sa);
        });
        return all.subList(0, MAX_CONTEXT_ITEMS);
    }

    private List<McpPack> topPacksByKeywords(Set<String> keywords) {
        List<McpPack> all = new ArrayList<>(packRegistry.all());
        // Up to 50 packs are returned unranked. Above that, the packs are ranked by their
        // descriptive text and only the top 14 are kept.
        if (keywords.isEmpty() || all.size() <= MAX_CONTEXT_ITEMS) return all;
        all.sort((a, b) -> {
            int sa = keywordHits(describePack(a), keywords);
            int sb = keywordHits(describePack(b), keywords);
            return Integer.compare(sb, sa);
        });
        return all.subList(0, Math.min(all.size(), 14));
    }

    /**
     * When no ranking is needed, the result is a subList view of the input list, not a copy.
     */
    private static <T> List<T> rankByKeywordHits(List<T> items,
                                                 Set<String> keywords,
                                                 Function<T, String> describer,
                                                 int limit) {
        if (keywords.isEmpty() || items.size() <= limit) {
            return items.subList(0, Math.min(items.size(), limit));
        }
        List<T> sorted = new ArrayList<>(items);
        // The describer runs again on every comparison, so a description is rebuilt many times
        // during one sort.
        sorted.sort((a, b) -> {
            int sa = keywordHits(describer.apply(a), keywords);
            int sb = keywordHits(describer.apply(b), keywords);
            return Integer.compare(sb, sa);
        });
        return sorted.subList(0, limit);
    }

    /**
     * Lowercases the text, splits on runs of anything but ASCII letters and digits, and keeps
     * words of three or more characters. "build a BOL email pipeline" gives build, bol, email and
     * pipeline.
     */
    static Set<String> keywordsOf(String text) {
        Set<String> out = new LinkedHashSet<>();
        if (text == null) return out;
        for (String w : text.toLowerCase(Locale.ROOT).split("[^a-z0-9]+")) {
            if (w.length() >= 3) out.add(w);
        }
        return out;
    }

    /**
     * Counts each keyword at most once, by substring match, so "bol" also counts a hit in
     * "symbol".
     */
    static int keywordHits(String text, Set<String> keywords) {
        if (text == null) return 0;
        String lower = text.toLowerCase(Locale.ROOT);
        int hits = 0;
        for (String k : keywords) {
            if (lower.contains(k)) hits++;
        }
        return hits;
    }

    /**
     * Fields that are missing or have the wrong type are skipped. Tags are appended using their
     * string form.
     */
    private static String describeTemplate(Map<String, Object> tpl) {
        StringBuilder sb = new StringBuilder();
        if (tpl.get("id") instanceof String s) sb.append(s).append(' ');
        if (tpl.get("name") instanceof String s) sb.append(s).append(' ');
        if (tpl.get("description") instanceof String s) sb.append(s).append(' ');
        if (tpl.get("industry") instanceof String s) sb.append(s).append(' ');
        if (tpl.get("tags") instanceof List<?> tags) {
            for (Object t : tags) sb.append(t).append(' ');
        }
        return sb.toString();
    }

    /**
     * Null name and description become empty text. Industries and plugin ids are added so that
     * packs can match on them too.
     */
    private static String describePack(McpPack p) {
        StringBuilder sb = new StringBuilder();
        sb.append(p.id()).append(' ').append(p.name() == null ? "" : p.name()).append(' ')
          .append(p.description() == null ? "" : p.description()).append(' ');
        if (p.industries() != null) for (String i : p.industries()) sb.append(i).append(' ');
        if (p.plugins() != null) {
            for (McpPack.PackPlugin pp : p.plugins()) sb.append(pp.pluginId()).append(' ');
        }
        return sb.toString();
    }

    /**
     * Unlike extractRequiredPlugins, this reads only config.mcpTools and ignores the engine, so
     * any template node listing tools contributes ids.
     */
    static Set<String> extractTemplatePluginIds(Map<String, Object> tpl) {
        Set<String> out = new LinkedHashSet<>();
        Object nodes = tpl.get("nodes");
        if (!(nodes instanceof List<?> nl)) return out;
        for (Object n : nl) {
            if (!(n instanceof Map<?, ?> m)) continue;
            Object cfg = m.get("config");
            if (!(cfg instanceof Map<?, ?> config)) continue;
            Object tools = config.get("mcpTools");
            if (!(tools instanceof List<?> tl)) continue;
            for (Object t : tl) {
                if (t instanceof String tool && !tool.isBlank()) {
                    int dot = tool.indexOf('.');
                    if (dot > 0) out.add(tool.substring(0, dot));
                    else out.add(tool);
                }
            }
        }
        return out;
    }

    /**
     * Returns intersection size over union size. Two empty sets count as full agreement, 1.0. For
     * {a,b} and {b,c}, the intersection is {b} and the union is {a,b,c}, giving 1/3.
     */
    static double jaccard(List<String> a, List<String> b) {
        Set<String> sa = new LinkedHashSet<>(a);
        Set<String> sb = new LinkedHashSet<>(b);
        if (sa.isEmpty() && sb.isEmpty()) return 1.0;
        Set<String> union = new LinkedHashSet<>(sa);
        union.addAll(sb);
        Set<String> inter = new LinkedHashSet<>(sa);
        inter.retainAll(sb);
        return (double) inter.size() / (double) union.size();
    }

    /**
     * A cut string keeps n characters plus one ellipsis character, n + 1 in all.
     */
    private static String ellipsis(String s, int n) {
        if (s == null) return null;
        if (s.length() <= n) return s;
        return s.substring(0, n) + "…";
    }

    /**
     * Only entries created strictly before now minus the time-to-live are removed.
     */
    private void purgeExpired() {
        long cutoff = System.currentTimeMillis() - PROPOSAL_TTL_MS;
        store.entrySet().removeIf(e -> e.getValue().createdAtMillis < cutoff);
    }

    // ───── Value objects ──────────────────────────────────────────────────────

    /** Inbound intent. */
    public static final class ProposalRequest {
        /**
         * Only intent is checked by propose. The canvas and the conversation list may be null or
         * empty, and are then left out of the user prompt.
         */
        public final String intent;
        public final Map<String, Object> currentCanvasGraph;
        public final List<String> conversationContext;
        public ProposalRequest(String intent,
                               Map<String, Object> currentCanvasGraph,
                               List<String> conversationContext) {
            this.intent = intent;
            this.currentCanvasGraph = currentCanvasGraph;
            this.conversationContext = conversationContext;
        }
    }

    /** Response envelope rendered by the Studio canvas. */
    public record ProposalEnvelope(
            String proposalId,
            List<Map<String, Object>> nodes,
            List<Map<String, Object>> edges,
            String recommendedPack,
            List<String> requiredPlugins,
            double confidence,
            String summary,
            boolean pvscDissent,
            List<String> dissentReasons) {
        /**
         * Nodes and edges are nested under proposedGraph. The other fields sit at the top level in
         * a fixed key order.
         */
        public Map<String, Object> toJson() {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("proposalId", proposalId);
            Map<String, Object> graph = new LinkedHashMap<>();
            graph.put("nodes", nodes);
            graph.put("edges", edges);
            out.put("proposedGraph", graph);
            out.put("recommendedPack", recommendedPack);
            out.put("requiredPlugins", requiredPlugins);
            out.put("confidence", confidence);
            out.put("summary", summary);
            out.put("pvscDissent", pvscDissent);
            out.put("dissentReasons", dissentReasons);
            return out;
        }
    }

    /** Internal struct for the parsed, pre-dissent LLM reply. */
    record ProposedGraph(List<Map<String, Object>> nodes,
                         List<Map<String, Object>> edges,
                         String recommendedPack,
                         List<String> requiredPlugins,
                         double confidence,
                         String summary) {}

    /** Stored proposal record, evicted after {@link #PROPOSAL_TTL_MS}. */
    public record StoredProposal(String proposalId,
                                 List<Map<String, Object>> nodes,
                                 List<Map<String, Object>> edges,
                                 String recommendedPack,
                                 List<String> requiredPlugins,
                                 String intent,
                                 long createdAtMillis) {
        /**
         * A blank intent gets a name with a random UUID. An intent over 60 characters becomes its
         * first 57 characters plus "...", which is 60 in total.
         */
        public String suggestedName() {
            if (intent == null || intent.isBlank()) return "NL Pipeline " + UUID.randomUUID();
            return intent.length() > 60 ? intent.substring(0, 57) + "..." : intent;
        }
    }
}
