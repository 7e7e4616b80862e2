package com.cydato.pulse.mcp;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Built-in text-chunking strategies for RAG ingestion and generation.
 *
 * <p>Pure library: no external services, no I/O, no LLM calls, no
 * embeddings. Every tool runs deterministically and synchronously, so
 * chunks are reproducible across runs.
 *
 * <p>Surface:
 * <ul>
 *   <li>{@code text.fixed_size_chunk} — sliding window with overlap.
 *       Snaps boundaries to the nearest sentence / newline / whitespace
 *       where one is found. Fits any linear prose.</li>
 *   <li>{@code text.recursive_markdown_chunk} — split at the top-level
 *       headings of the document first; oversize sections fall back to
 *       fixed-size with overlap. Preserves the heading path as each
 *       chunk's metadata.</li>
 *   <li>{@code text.code_block_preserving_chunk} — fenced code blocks
 *       ({@code ```}) act as hard atomic units. Prose outside blocks
 *       is split with the fixed-size algorithm; code blocks are emitted
 *       whole, even if a single block exceeds the target.</li>
 * </ul>
 *
 * <p>All tools return JSON containing a {@code chunks:[...]} array of
 * {@code { index, text, startChar, endChar, charCount }} entries so
 * callers can reconstruct offsets for citation. A tool fails the
 * request if its input text is missing; a single chunk is returned if
 * the whole document already fits.
 *
 * <p>No configuration — the plugin has no external state.
 */
public final class TextChunkerPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(TextChunkerPlugin.class);
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

    /** Default target chunk size in characters. */
    static final int DEFAULT_TARGET_CHARS = 1000;
    /** Default overlap between consecutive chunks in characters. */
    static final int DEFAULT_OVERLAP_CHARS = 150;
    /** Upper bound for the requested target chunk size. */
    static final int MAX_CHARS = 8_000;
    /** Lower bound for the requested target chunk size. */
    static final int MIN_CHARS = 50;

    @Override public String pluginId() { return "text"; }
    @Override public String displayName() { return "Text Chunker"; }
    @Override
    public String description() {
        return "Deterministic text chunkers for RAG ingestion: recursive markdown-aware splitting, "
                + "fixed-size sliding window with overlap, and code-block-preserving splitting.";
    }
    /**
     * There is no external service to reach, so the plugin always reports itself as connected.
     */
    @Override public boolean isConnected() { return true; }
    @Override public List<ConfigField> getConfigFields() { return List.of(); }
    @Override public void initialize(Map<String, String> config) {
        log.info("TextChunker plugin initialized (no configuration required)");
    }

    @Override
    public List<McpTool> getTools() {
        return List.of(
                new RecursiveMarkdownChunkTool(),
                new FixedSizeChunkTool(),
                new CodeBlockPreservingChunkTool()
        );
    }

    @Override public void shutdown() { /* no resources */ }

    // ── Fixed-size sliding window ──────────────────────────────

    /**
     * Sliding-window splitter. Emits chunks of up to {@code targetChars}
     * with {@code overlapChars} of duplicate text between consecutive
     * chunks.
     *
     * <p>Boundary snapping: the split point is adjusted backward, within
     * the last 200 characters of the window, to the nearest sentence
     * terminator ({@code .} {@code !} {@code ?} not followed by a letter
     * or digit), then to the nearest newline, then to the nearest
     * whitespace. If none is found the window is cut at its full size.
     */
    static List<String> fixedSizeSplit(String text, int targetChars, int overlapChars) {
        if (targetChars <= 0) {
            throw new IllegalArgumentException("targetChars must be > 0");
        }
        if (overlapChars < 0 || overlapChars >= targetChars) {
            throw new IllegalArgumentException("overlapChars must be in [0, targetChars)");
        }
        int n = text.length();
        // A text that already fits is returned as one chunk without snapping, even if it is much
        // shorter than the target.
        if (n <= targetChars) {
            return List.of(text);
        }
        List<String> out = new ArrayList<>();
        // `start` moves to end - overlapChars each iteration; when the
        // snapped chunk is not longer than the overlap there's no forward
        // progress, so we always move by at least 1 char to guarantee termination.
        int start = 0;
        while (start < n) {
            int end = Math.min(n, start + targetChars);
            // Snap the split point backwards to a boundary.
            if (end < n) {
                // The search window is (start + targetChars - 200, end], clamped so it starts at
                // least one character past start. For example, targetChars 1000 at start 0
                // searches (800, 1000]. For targetChars 50 the lower term goes negative, so the
                // window becomes (start + 1, start + 50].
                end = snapToBoundary(text, start + Math.max(targetChars - 200, 1), end);
            }
            out.add(text.substring(start, end));
            if (end >= n) { break; }
            int newStart = end - overlapChars;
            // Example: targetChars 1000, overlap 150, snapped end 950 gives the next start 800.
            // The start + 1 floor only matters when snapping pulled end to within overlapChars of
            // start.
            start = Math.max(start + 1, newStart);
        }
        return out;
    }

    /**
     * Find the latest safe boundary in {@code (lowerBound, upperBound]}.
     * Preference order: sentence terminator, newline, whitespace. Falls
     * back to {@code upperBound} if no boundary is found.
     */
    static int snapToBoundary(String text, int lowerBound, int upperBound) {
        lowerBound = Math.max(0, lowerBound);
        upperBound = Math.min(text.length(), upperBound);
        // An empty or inverted window means there is nothing to search, so cut at the window's
        // full size.
        if (upperBound <= lowerBound) { return upperBound; }
        // Pass 1: sentence terminator followed by a non-alphanumeric char or end-of-text
        for (int i = upperBound; i > lowerBound; i--) {
            char c = text.charAt(i - 1);
            if ((c == '.' || c == '?' || c == '!')
                    && (i >= text.length() || !Character.isLetterOrDigit(text.charAt(i)))) {
                return i;
            }
        }
        // Pass 2: newline
        for (int i = upperBound; i > lowerBound; i--) {
            if (text.charAt(i - 1) == '\n') { return i; }
        }
        // Pass 3: any whitespace
        for (int i = upperBound; i > lowerBound; i--) {
            if (Character.isWhitespace(text.charAt(i - 1))) { return i; }
        }
        return upperBound;
    }

    // ── Recursive markdown (heading-hierarchical) ──────────────

    /**
     * Split markdown at its highest-level headings. Each heading at the
     * smallest level found in the document starts a new section; deeper
     * sub-headings stay part of the enclosing section. Without any
     * heading the whole (trimmed) document is a single section.
     */
    static List<Section> splitByHeadings(String markdown) {
        // The -1 limit keeps trailing empty lines, so line indexes stay aligned with the fence
        // mask.
        String[] lines = markdown.split("\n", -1);
        // Two-pass: first mark which lines are inside fenced code blocks
        // (``` ... ```) so headings inside code snippets don't
        // incorrectly start new sections.
        boolean[] inCodeFence = computeFenceMask(lines);

        int minLevel = Integer.MAX_VALUE;
        for (int i = 0; i < lines.length; i++) {
            if (inCodeFence[i]) { continue; }
            int level = headingLevel(lines[i]);
            if (level > 0 && level < minLevel) {
                minLevel = level;
            }
        }
        // No heading outside a code fence: the whole document becomes one section with an empty
        // heading path.
        if (minLevel == Integer.MAX_VALUE) {
            return List.of(new Section(List.of(), markdown.trim()));
        }

        List<Section> out = new ArrayList<>();
        List<String> currentPath = new ArrayList<>();
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            int level = inCodeFence[i] ? 0 : headingLevel(line);
            // Only headings at the shallowest level found start a section. The heading line opens
            // the body as written, so a section is a span of the source. Each path holds exactly
            // one heading.
            if (level == minLevel) {
                flushSection(out, currentPath, buf);
                currentPath = new ArrayList<>();
                currentPath.add(extractHeadingText(line));
                buf.setLength(0);
                buf.append(line).append('\n');
            } else {
                buf.append(line).append('\n');
            }
        }
        flushSection(out, currentPath, buf);
        return out;
    }

    /** For each line: {@code true} if it sits inside a fenced code block. */
    static boolean[] computeFenceMask(String[] lines) {
        boolean[] mask = new boolean[lines.length];
        boolean inside = false;
        for (int i = 0; i < lines.length; i++) {
            String trimmed = stripLeadingSpaces(lines[i]);
            // Fence lines are themselves masked. An unclosed fence masks every line to the end of
            // the document. Only leading spaces are skipped here, not tabs.
            if (trimmed.startsWith("```")) {
                mask[i] = true;
                inside = !inside;
            } else {
                mask[i] = inside;
            }
        }
        return mask;
    }

    private static String stripLeadingSpaces(String s) {
        int i = 0;
        while (i < s.length() && s.charAt(i) == ' ') { i++; }
        return i == 0 ? s : s.substring(i);
    }

    private static void flushSection(List<Section> out, List<String> path, StringBuilder buf) {
        String body = buf.toString().trim();
        // Text before the first heading is dropped only when it is blank. A headed section is kept
        // even when its body is empty.
        if (path.isEmpty() && body.isEmpty()) { return; }
        out.add(new Section(List.copyOf(path), body));
    }

    /** Return 1..6 for an ATX heading starting with that many '#'; 0 otherwise. */
    static int headingLevel(String line) {
        int i = 0;
        while (i < line.length() && line.charAt(i) == '#') { i++; }
        if (i < 1 || i > 6) { return 0; }
        // Require a space (or end-of-string) after the hashes — otherwise it's code / tag syntax.
        if (i < line.length() && line.charAt(i) != ' ') { return 0; }
        return i;
    }

    /** Strip leading '#' + spaces. Assumes {@code line} starts with an ATX heading. */
    static String extractHeadingText(String line) {
        int i = 0;
        while (i < line.length() && line.charAt(i) == '#') { i++; }
        while (i < line.length() && line.charAt(i) == ' ') { i++; }
        return line.substring(i).trim();
    }

    /** Intermediate model: section body + the heading lineage that introduced it. */
    record Section(List<String> headingPath, String body) {}

    // ── Code-block-preserving split ────────────────────────────

    /**
     * Prose gets the fixed-size treatment; fenced code blocks are
     * emitted whole, even when a code block exceeds the target size.
     */
    static List<String> codeBlockPreservingSplit(String text, int targetChars, int overlapChars) {
        List<CodeSpan> spans = scanCodeSpans(text);
        if (spans.isEmpty()) {
            return fixedSizeSplit(text, targetChars, overlapChars);
        }
        List<String> out = new ArrayList<>();
        int cursor = 0;
        for (CodeSpan span : spans) {
            // Prose between blocks is split on its own, so a window never crosses into a code
            // block. Blank gaps between adjacent blocks produce no chunk.
            if (span.start > cursor) {
                String prose = text.substring(cursor, span.start);
                if (!prose.isBlank()) {
                    out.addAll(fixedSizeSplit(prose, targetChars, overlapChars));
                }
            }
            // The block is emitted whole, from the opening fence line through the newline after
            // the closing fence.
            out.add(text.substring(span.start, span.end));
            cursor = span.end;
        }
        if (cursor < text.length()) {
            String tail = text.substring(cursor);
            if (!tail.isBlank()) {
                out.addAll(fixedSizeSplit(tail, targetChars, overlapChars));
            }
        }
        return out;
    }

    private record CodeSpan(int start, int end) {}

    /** Find every fenced code block span [open-fence-line, close-fence-line]. */
    static List<CodeSpan> scanCodeSpans(String text) {
        List<CodeSpan> spans = new ArrayList<>();
        int i = 0;
        while (i < text.length()) {
            int open = findFenceLineStart(text, i);
            if (open < 0) { break; }
            int afterOpenFence = text.indexOf('\n', open);
            // An opening fence on the last line, with no newline after it, is not treated as a
            // block; it stays in the prose.
            if (afterOpenFence < 0) { break; }
            int close = findFenceLineStart(text, afterOpenFence + 1);
            int end;
            // An unclosed fence extends the block to the end of the text.
            if (close < 0) {
                end = text.length();
            } else {
                // Advance end past the newline at the close fence line.
                int afterCloseFence = text.indexOf('\n', close);
                end = afterCloseFence < 0 ? text.length() : afterCloseFence + 1;
            }
            spans.add(new CodeSpan(open, end));
            // Resuming at end means a closing fence is never reused as the next opening fence.
            i = end;
        }
        return spans;
    }

    private static int findFenceLineStart(String text, int from) {
        int pos = from;
        while (pos < text.length()) {
            boolean atLineStart = pos == 0 || text.charAt(pos - 1) == '\n';
            // Unlike the fence mask, this requires the backticks at column 0; an indented fence
            // does not start a block here.
            if (atLineStart && text.startsWith("```", pos)) { return pos; }
            int nextNl = text.indexOf('\n', pos);
            if (nextNl < 0) { return -1; }
            pos = nextNl + 1;
        }
        return -1;
    }

    // ── JSON rendering (shared by every tool) ──────────────────

    private String renderChunks(String source, List<String> chunks, List<List<String>> headingPaths) {
        Map<String, Object> root = new LinkedHashMap<>();
        List<Map<String, Object>> items = new ArrayList<>(chunks.size());
        int cursor = 0;
        int prevStart = -1;
        for (int i = 0; i < chunks.size(); i++) {
            String chunk = chunks.get(i);
            // Best-effort offset resolution: search forward from cursor.
            // The overlap means startChar isn't strictly monotonic, so we
            // search from the previous end minus the worst-case overlap.
            int start = indexOfAt(source, chunk, cursor);
            // A chunk not found at or after cursor is searched for again just past the previous
            // chunk's start; if still not found it is reported at offset 0.
            if (start < 0) { start = indexOfAt(source, chunk, prevStart + 1); }
            if (start < 0) { start = 0; }
            prevStart = start;
            int end = start + chunk.length();
            // Example: a chunk spanning 0..1000 moves cursor to 850, allowing the next chunk to
            // begin inside that chunk's last 150 characters. The cursor never moves backwards.
            cursor = Math.max(cursor, end - Math.min(chunk.length(), DEFAULT_OVERLAP_CHARS));
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("index", i);
            item.put("text", chunk);
            item.put("charCount", chunk.length());
            item.put("startChar", start);
            item.put("endChar", end);
            // Tools without heading data pass an empty list, so "headingPath" is omitted for every
            // chunk they produce.
            if (i < headingPaths.size() && !headingPaths.get(i).isEmpty()) {
                item.put("headingPath", headingPaths.get(i));
            }
            // This flags chunks longer than MAX_CHARS, regardless of the requested target. Only
            // whole code blocks can exceed it, since every other path cuts at the target.
            item.put("oversized", chunk.length() > MAX_CHARS);
            items.add(item);
        }
        root.put("chunks", items);
        root.put("count", items.size());
        root.put("totalChars", source.length());
        return toJson(root);
    }

    private static int indexOfAt(String source, String needle, int from) {
        return source.indexOf(needle, from);
    }

    private static String toJson(Object obj) {
        try {
            return MAPPER.writeValueAsString(obj);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to serialize chunker output", e);
        }
    }

    // ── Tools ──────────────────────────────────────────────────

    private final class FixedSizeChunkTool implements McpTool {
        @Override public String name() { return "text.fixed_size_chunk"; }
        @Override
        public String description() {
            return "Split text into overlapping windows of a fixed character size. "
                    + "Snaps split points to sentence / newline / whitespace boundaries. "
                    + "Returns { chunks: [{ index, text, startChar, endChar, charCount }] }.";
        }
        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("text", "string", "Text to split", true),
                    new ParameterDef("targetChars", "int", "Target chunk size in characters (default 1000)", false),
                    new ParameterDef("overlapChars", "int", "Overlap between chunks in characters (default 150)", false));
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            String text = asString(params.get("text"));
            if (text == null || text.isEmpty()) {
                return ToolResult.fail("text is required");
            }
            int target = asInt(params.get("targetChars"), DEFAULT_TARGET_CHARS);
            int overlap = asInt(params.get("overlapChars"), DEFAULT_OVERLAP_CHARS);
            if (target < MIN_CHARS) {
                return ToolResult.fail("targetChars must be >= " + MIN_CHARS);
            }
            if (target > MAX_CHARS) {
                return ToolResult.fail("targetChars must be <= " + MAX_CHARS);
            }
            // This check must come before fixedSizeSplit, which throws IllegalArgumentException
            // for the same case instead of returning a failed result.
            if (overlap < 0 || overlap >= target) {
                return ToolResult.fail("overlapChars must be in [0, targetChars)");
            }
            List<String> chunks = fixedSizeSplit(text, target, overlap);
            return ToolResult.ok(renderChunks(text, chunks, Collections.emptyList()));
        }
    }

    private final class RecursiveMarkdownChunkTool implements McpTool {
        @Override public String name() { return "text.recursive_markdown_chunk"; }
        @Override
        public String description() {
            return "Split a markdown document along heading boundaries. "
                    + "Oversized sections fall back to fixed-size splitting. "
                    + "Each chunk carries its heading path for metadata enrichment.";
        }
        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("markdown", "string", "Markdown text to split", true),
                    new ParameterDef("targetChars", "int", "Target chunk size in characters (default 1000)", false),
                    new ParameterDef("overlapChars", "int", "Overlap on fallback fixed splits (default 150)", false));
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            String markdown = asString(params.get("markdown"));
            if (markdown == null || markdown.isEmpty()) {
                return ToolResult.fail("markdown is required");
            }
            int target = asInt(params.get("targetChars"), DEFAULT_TARGET_CHARS);
            int overlap = asInt(params.get("overlapChars"), DEFAULT_OVERLAP_CHARS);
            if (target < MIN_CHARS || target > MAX_CHARS) {
                return ToolResult.fail("targetChars must be in [" + MIN_CHARS + ", " + MAX_CHARS + "]");
            }
            if (overlap < 0 || overlap >= target) {
                return ToolResult.fail("overlapChars must be in [0, targetChars)");
            }

            List<Section> sections = splitByHeadings(markdown);
            List<String> chunks = new ArrayList<>();
            List<List<String>> paths = new ArrayList<>();
            for (Section s : sections) {
                // The body opens with its heading line, which counts toward the size test.
                // Example: "## Intro\nabc" is 12 characters.
                String full = s.body();
                if (full.length() <= target) {
                    chunks.add(full);
                    paths.add(s.headingPath());
                    continue;
                }
                // Oversize section — fall back to fixed-size with the same heading path.
                for (String sub : fixedSizeSplit(full, target, overlap)) {
                    chunks.add(sub);
                    paths.add(s.headingPath());
                }
            }
            return ToolResult.ok(renderChunks(markdown, chunks, paths));
        }
    }

    private final class CodeBlockPreservingChunkTool implements McpTool {
        @Override public String name() { return "text.code_block_preserving_chunk"; }
        @Override
        public String description() {
            return "Split text while keeping fenced ``` code blocks intact. "
                    + "Never splits a code block mid-line. Useful for technical docs "
                    + "and runbooks where snippet atomicity matters.";
        }
        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("text", "string", "Text to split", true),
                    new ParameterDef("targetChars", "int", "Target chunk size for prose around code blocks (default 1000)", false),
                    new ParameterDef("overlapChars", "int", "Overlap for prose chunks (default 150)", false));
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            String text = asString(params.get("text"));
            if (text == null || text.isEmpty()) {
                return ToolResult.fail("text is required");
            }
            int target = asInt(params.get("targetChars"), DEFAULT_TARGET_CHARS);
            int overlap = asInt(params.get("overlapChars"), DEFAULT_OVERLAP_CHARS);
            if (target < MIN_CHARS || target > MAX_CHARS) {
                return ToolResult.fail("targetChars must be in [" + MIN_CHARS + ", " + MAX_CHARS + "]");
            }
            if (overlap < 0 || overlap >= target) {
                return ToolResult.fail("overlapChars must be in [0, targetChars)");
            }
            List<String> chunks = codeBlockPreservingSplit(text, target, overlap);
            return ToolResult.ok(renderChunks(text, chunks, Collections.emptyList()));
        }
    }

    private static String asString(Object v) { return v == null ? null : v.toString(); }
    private static int asInt(Object v, int defaultValue) {
        if (v == null) { return defaultValue; }
        // Numbers are narrowed by intValue, so 2.9 becomes 2 and an out-of-range long wraps.
        if (v instanceof Number n) { return n.intValue(); }
        // An unparseable string falls back to the default rather than failing the request.
        try { return Integer.parseInt(v.toString().trim()); }
        catch (NumberFormatException e) { return defaultValue; }
    }
}
