package com.cydato.pulse.api;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.mcp.McpTool;
import com.cydato.pulse.mcp.OrgScopedMcpRuntime;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link MediaVisionAnalyzer} backed by the per-org MCP plugins.
 *
 * <p>Vision reasoning is delegated to an MCP plugin: a configured OpenAI
 * ({@code openai.vision}) or Gemini ({@code gemini.vision}) tool, called per org via the
 * org-scoped {@link OrgScopedMcpRuntime}. When no tool is available, or every tool call
 * fails or returns unusable output, the result is empty.
 *
 * <p>The image is passed as {@code image_url} (a remote URL, or a {@code data:} URL
 * synthesised from the raw base64 when only that is available). The tool returns strict
 * JSON, which is parsed into a {@link VisionResult}.
 */
public final class McpVisionAnalyzer implements MediaVisionAnalyzer {

    private static final Logger log = LoggerFactory.getLogger(McpVisionAnalyzer.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Preferred order: OpenAI first, then Gemini. First usable result wins. */
    private static final List<String> VISION_TOOLS = List.of("openai.vision", "gemini.vision");

    private static final String BASE_PROMPT =
            "You are a social-media virality analyst looking at the ACTUAL image of a post%s. "
            + "Rate the image for reach and return STRICT JSON only, no prose: "
            + "{\"visualAppeal\":<0..1>,\"thumbStopPower\":<0..1>,\"brandSafety\":<0..1>,"
            + "\"note\":\"<one short sentence on the single biggest visual lever>\"}. "
            + "visualAppeal = overall visual quality/composition; thumbStopPower = how strongly "
            + "it stops a scroll in a feed; brandSafety = absence of unsafe/explicit/offensive "
            + "content (1 = fully safe). Judge the pixels honestly.";

    /**
     * The supplier is read on every call, so a runtime wired later is picked up. A null supplier
     * leaves the analyzer unavailable for good.
     */
    private final Supplier<OrgScopedMcpRuntime> runtime;

    public McpVisionAnalyzer(Supplier<OrgScopedMcpRuntime> runtime) {
        this.runtime = runtime;
    }

    @Override
    public boolean isAvailable() {
        return runtime != null && runtime.get() != null;
    }

    @Override
    public Optional<VisionResult> analyze(String orgId, String mediaUrl, String mediaB64, String niche) {
        OrgScopedMcpRuntime rt = runtime == null ? null : runtime.get();
        if (rt == null) return Optional.empty();
        String imageUrl = imageRef(mediaUrl, mediaB64);
        // An empty reference means neither a URL nor base64 was given, so no tool is called.
        if (imageUrl.isEmpty()) return Optional.empty();

        // Tools are listed once per call. A listing failure yields an empty set, so the result is
        // empty rather than an error.
        Set<String> have = toolNames(rt, orgId);
        // The niche fills the %s slot, e.g. "fitness" gives "…of a post in the 'fitness' niche.
        // …". A blank niche fills it with nothing.
        String prompt = String.format(BASE_PROMPT,
                niche == null || niche.isBlank() ? "" : " in the '" + niche + "' niche");
        // The order of VISION_TOOLS sets precedence. A missing tool, a failed result, unusable
        // output or a RuntimeException each fall through to the next tool.
        for (String tool : VISION_TOOLS) {
            if (!have.contains(tool)) continue;
            try {
                McpTool.ToolResult res = rt.executeTool(orgId, tool,
                        Map.of("image_url", imageUrl, "prompt", prompt));
                if (res == null || !res.success()) continue;
                Optional<VisionResult> parsed = parse(res.output());
                if (parsed.isPresent()) return parsed;
            } catch (RuntimeException e) {
                log.debug("vision tool {} failed for org {}: {}", tool, orgId, e.toString());
            }
        }
        return Optional.empty();
    }

    /** Resolve the best image reference: remote URL wins; else a base64 data: URL. */
    private static String imageRef(String mediaUrl, String mediaB64) {
        if (mediaUrl != null && !mediaUrl.isBlank()) return mediaUrl.trim();
        if (mediaB64 != null && !mediaB64.isBlank()) {
            String b = mediaB64.trim();
            // Raw base64 without a prefix is labelled JPEG. Input that is already a data: URL
            // passes through unchanged.
            return b.startsWith("data:") ? b : "data:image/jpeg;base64," + b;
        }
        return "";
    }

    private static Set<String> toolNames(OrgScopedMcpRuntime rt, String orgId) {
        try {
            return rt.listToolsForOrg(orgId).stream()
                    .map(m -> String.valueOf(m.get("name")))
                    .collect(Collectors.toSet());
        } catch (RuntimeException e) {
            return Set.of();
        }
    }

    /** Parse the plugin's JSON reply (which may be the whole text or wrapped in prose/fences). */
    private static Optional<VisionResult> parse(String toolOutput) {
        if (toolOutput == null || toolOutput.isBlank()) return Optional.empty();
        try {
            // Output that is not valid JSON as a whole is scanned directly. A JSON wrapper with a
            // "text" field has that field scanned; without that field, the whole output is
            // scanned.
            String text = toolOutput;
            try {
                JsonNode wrap = MAPPER.readTree(toolOutput);
                if (wrap != null && wrap.has("text")) text = wrap.path("text").asText("");
            } catch (JsonProcessingException e) {
                // Not a JSON document as a whole: scan the raw output below.
            }
            String json = extractJsonObject(text);
            if (json == null) return Optional.empty();
            JsonNode n = MAPPER.readTree(json);
            // visualAppeal is required. A missing thumbStopPower defaults to 0 and a missing
            // brandSafety to 1.
            if (!n.has("visualAppeal")) return Optional.empty();
            return Optional.of(new VisionResult(
                    clamp01(n.path("visualAppeal").asDouble(0.0)),
                    clamp01(n.path("thumbStopPower").asDouble(0.0)),
                    clamp01(n.path("brandSafety").asDouble(1.0)),
                    n.path("note").asText("")));
        } catch (RuntimeException | JsonProcessingException e) {
            return Optional.empty();
        }
    }

    /** Pull the outermost {...} block out of a model reply (tolerates ```json fences / prose). */
    private static String extractJsonObject(String text) {
        if (text == null) return null;
        int start = text.indexOf('{');
        // The span runs from the first '{' to the last '}'. So "a {x} b {y}" yields "{x} b {y}",
        // which fails to parse and gives empty.
        int end = text.lastIndexOf('}');
        return (start >= 0 && end > start) ? text.substring(start, end + 1) : null;
    }

    private static double clamp01(double v) {
        if (Double.isNaN(v)) return 0.0;
        return Math.max(0.0, Math.min(1.0, v));
    }
}
