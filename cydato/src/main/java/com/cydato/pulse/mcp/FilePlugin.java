/*
 * Bridges the local file system and the event log for agent tools: initialize fixes an inbox and
 * an outbox folder, and getTools hands out eight tool objects that list, read and write files,
 * start and stop directory watchers, start and stop topic sinks, and report counters. Each watcher
 * runs on its own virtual thread, rescans a folder on an interval, turns CSV rows, JSON items,
 * JSONL lines or whole other files into events through publishEvent, then moves the file into
 * .processed. Each sink subscribes a handler that writes event payloads under the output folder.
 * Shutdown interrupts watchers and switches sinks off.
 */
package com.cydato.pulse.mcp;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.broker.LiteEventLog;
import com.cydato.pulse.broker.LiteSegment;
import com.cydato.pulse.exception.McpPluginException;
import com.cydato.pulse.pvcs.TelaIngress;
import com.cydato.pulse.security.OrgContext;

import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File system MCP plugin — read/write CSV, JSON, and text files.
 *
 * <p>Agents use this to read input files, write output files,
 * and watch directories for new files (→ event stream).
 */
public final class FilePlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(FilePlugin.class);
    /**
     * One shared Jackson mapper serves parsing and serialization in every tool, watcher thread,
     * sink handler and static helper.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Inbox path assigned by initialize and null until then, which is what isConnected reports; it
     * is the default folder for list, read, start_watch and stop_watch.
     */
    private String watchDir;
    /**
     * Assigned from outside; start_watch and start_sink refuse to run while it is null, and
     * publishEvent uses it only when no ingress is set.
     */
    private volatile LiteEventLog broker;
    /**
     * Running watcher threads keyed by the exact dir string given to start_watch, so stop_watch
     * must pass the same string; another spelling of the same folder is a different key.
     */
    private final ConcurrentHashMap<String, Thread> watchThreads = new ConcurrentHashMap<>();
    /**
     * Per-topic on/off flags for sinks. Each sink handler captures its own flag, and this class
     * never unsubscribes, so clearing the flag is what turns the handler into a no-op.
     */
    private final ConcurrentHashMap<String, AtomicBoolean> activeSinks = new ConcurrentHashMap<>();
    /**
     * Cleared only by shutdown and never set back; every watcher loop checks it before each scan.
     */
    private final AtomicBoolean running = new AtomicBoolean(true);
    /**
     * Plain counters bumped by tool calls, watcher threads and sink handlers, printed by
     * file.status and shutdown. filesRead counts a file once it is read, even if file.read then
     * refuses it for size or its events later fail.
     */
    private long filesRead, eventsPublished, filesWritten, sinkWrites;

    /** PVCS ingress — when set, watched-file events go through TelaIngress
     *  instead of broker.publish directly. */
    private volatile TelaIngress telaIngress;

    public void setBroker(LiteEventLog broker) {
        this.broker = broker;
    }

    public void setTelaIngress(TelaIngress ingress) {
        this.telaIngress = ingress;
    }

    /** Throttle delay between events in milliseconds (default: 200). */
    private volatile long throttleMs = 200L;

    /**
     * Outbox path from initialize; file.write and every sink resolve their target names against
     * it.
     */
    private String outputDir;

    /**
     * Publish an event, routing through PVCS ingress when available.
     * When routed through the ingress, sleeps for the throttle delay after each event.
     */
    private void publishEvent(String topic, byte[] payload) throws Exception {
        // The ingress wins when both are set, so after setTelaIngress no watcher event goes to
        // broker.publish directly. With neither set nothing is sent, yet the counter below still
        // rises.
        if (telaIngress != null) {
            telaIngress.ingest("file", topic, payload);
        } else if (broker != null) {
            broker.publish(topic, payload);
        }
        eventsPublished++;
        // The pause only happens on the ingress path; with the plain broker, events go out back to
        // back. A throttle of 0 or less disables it. The sleep can throw InterruptedException,
        // which the watcher loop treats as a stop request.
        if (throttleMs > 0 && telaIngress != null) {
            Thread.sleep(throttleMs);
        }
    }

    @Override public String pluginId() { return "file"; }
    @Override public String displayName() { return "File System (CSV/JSON)"; }
    @Override public String description() {
        return "Watch directories for new files (CSV, JSON, JSONL, TXT). "
                + "Each file or row becomes an event. Write results back to files.";
    }
    /**
     * True once initialize has run, since only initialize assigns watchDir; the broker is not
     * consulted.
     */
    @Override public boolean isConnected() { return watchDir != null; }

    @Override
    public List<ConfigField> getConfigFields() {
        return List.of(
                ConfigField.text("watchDir", "Watch Directory (inbox)", "pulse-data/files/inbox"),
                ConfigField.text("outputDir", "Output Directory (for sinks)", "pulse-data/files/outbox")
        );
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        // Missing keys fall back to the same defaults that getConfigFields advertises.
        this.watchDir = config.getOrDefault("watchDir", "pulse-data/files/inbox");
        this.outputDir = config.getOrDefault("outputDir", "pulse-data/files/outbox");
        // createDirectories does nothing for existing folders and creates missing parents; an I/O
        // failure propagates out of initialize.
        Files.createDirectories(Path.of(watchDir));
        Files.createDirectories(Path.of(outputDir));
        // Pre-creates the folder a watcher on the inbox moves finished files into; a watcher on
        // another folder creates its own .processed.
        Files.createDirectories(Path.of(watchDir, ".processed"));
        log.info("File plugin initialized: watch={}, output={}", watchDir, outputDir);
    }

    @Override
    public List<McpTool> getTools() {
        // A fresh set of inner tool objects on each call; they keep no state of their own and act
        // on the plugin's fields, so every copy sees the same watchers, sinks and counters.
        return List.of(
                new ListTool(), new ReadTool(), new WriteTool(),
                new StartWatchTool(), new StopWatchTool(),
                new StartSinkTool(), new StopSinkTool(),
                new StatusTool()
        );
    }

    @Override
    public void shutdown() {
        // Flagging before interrupting makes a sleeping watcher exit as soon as it wakes, and
        // because the flag is never set back, any watcher started after shutdown leaves its loop
        // at once.
        running.set(false);
        watchThreads.values().forEach(Thread::interrupt);
        watchThreads.clear();
        // Sinks are switched off through their flags rather than unsubscribed, so later deliveries
        // are ignored by the handlers.
        activeSinks.values().forEach(f -> f.set(false));
        activeSinks.clear();
        log.info("File plugin shut down (filesRead={}, events={}, filesWritten={}, sinkWrites={})",
                filesRead, eventsPublished, filesWritten, sinkWrites);
    }

    // ── Tool: file.list ────────────────────────────────────────────────────

    private class ListTool implements McpTool {
        @Override public String name() { return "file.list"; }
        @Override public String description() {
            return "List files in the watch directory. Shows name, size, and type.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("dir", "string", "Directory to list (default: watch dir)", false)
            );
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            // With no dir argument the inbox is listed; a given dir is taken as a path as it
            // stands.
            String dir = params.containsKey("dir") ? (String) params.get("dir") : watchDir;
            try {
                Path path = Path.of(dir);
                if (!Files.isDirectory(path)) return ToolResult.fail("Not a directory: " + dir);
                StringBuilder sb = new StringBuilder();
                int count = 0;
                try (var stream = Files.list(path)) {
                    // Sorting gives a stable name order; subfolders such as .processed fail the
                    // regular-file test and are neither listed nor counted.
                    for (Path p : stream.sorted().toList()) {
                        if (Files.isRegularFile(p)) {
                            long size = Files.size(p);
                            String name = p.getFileName().toString();
                            String type = detectType(name);
                            sb.append("- ").append(name)
                                    .append(" (").append(type).append(", ")
                                    .append(formatSize(size)).append(")\n");
                            count++;
                        }
                    }
                }
                // The count line comes first, e.g. two files give "2 file(s) in <dir>:" followed
                // by one bullet per file with its type and size.
                return ToolResult.ok(count + " file(s) in " + dir + ":\n" + sb);
            } catch (Exception e) {
                return ToolResult.fail("Failed to list: " + e.getMessage());
            }
        }
    }

    // ── Tool: file.read ────────────────────────────────────────────────────

    private class ReadTool implements McpTool {
        @Override public String name() { return "file.read"; }
        @Override public String description() {
            return "Read a file from the watch directory. CSV files return as JSON array. "
                    + "JSON files return as-is. Text files return raw content (max 100KB).";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("file", "string", "File name or path", true),
                    new ParameterDef("limit", "number", "Max rows for CSV (default 100)", false)
            );
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String fileName = (String) params.get("file");
            if (fileName == null) return ToolResult.fail("file is required");

            try {
                // JSON numbers may arrive as Integer, Long or Double, so the value is read through
                // Number; a fractional limit such as 2.7 becomes 2, and a non-number ends up as a
                // read failure.
                int limit = params.containsKey("limit") ? ((Number) params.get("limit")).intValue() : 100;
                // resolveFile keeps the name inside the inbox and throws on escape attempts; the
                // throw lands in the catch below as a failed result.
                Path file = resolveFile(fileName);
                if (!Files.exists(file)) return ToolResult.fail("File not found: " + fileName);
                filesRead++;

                String type = detectType(file.getFileName().toString());
                long size = Files.size(file);

                // The cap is 100 * 1024 = 102400 bytes of file size, so a 150 KB file is refused
                // here before its content is loaded.
                if (size > 100 * 1024) {
                    return ToolResult.fail("File too large: " + formatSize(size) + " (max 100KB). "
                            + "Use file.start_watch for large files.");
                }

                // Decoding is strict UTF-8, so a file with invalid bytes throws and comes back as
                // a read failure.
                String content = Files.readString(file, StandardCharsets.UTF_8);

                if ("csv".equals(type)) {
                    // Only CSV is reshaped, and the row limit applies only here.
                    return ToolResult.ok(parseCsvToJson(content, limit));
                }
                // Every other type, JSON included, comes back as text under a header such as "JSON
                // (2 KB):", cut to 4000 characters plus the truncation marker.
                return ToolResult.ok(type.toUpperCase() + " (" + formatSize(size) + "):\n" + truncate(content, 4000));
            } catch (Exception e) {
                return ToolResult.fail("Read failed: " + e.getMessage());
            }
        }
    }

    // ── Tool: file.write ───────────────────────────────────────────────────

    private class WriteTool implements McpTool {
        @Override public String name() { return "file.write"; }
        @Override public String description() {
            return "Write content to a file in the output directory. Creates or overwrites.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("file", "string", "File name (written to output dir)", true),
                    new ParameterDef("content", "string", "Content to write", true),
                    new ParameterDef("append", "boolean", "Append instead of overwrite (default false)", false)
            );
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String fileName = (String) params.get("file");
            String content = (String) params.get("content");
            if (fileName == null || content == null) {
                return ToolResult.fail("file and content are required");
            }
            // Only a bare name is accepted, so the file goes straight into the output folder; any
            // separator or ".." is refused.
            if (fileName.contains("..") || fileName.contains("/") || fileName.contains("\\")) {
                return ToolResult.fail("Invalid file name (no paths allowed): " + fileName);
            }
            // Only an actual Boolean true selects append; a string "true" or a missing value means
            // overwrite.
            boolean append = Boolean.TRUE.equals(params.get("append"));

            try {
                Path file = Path.of(outputDir, fileName);
                if (append) {
                    // Append mode adds a newline after each chunk, so repeated calls build one
                    // line per write; the overwrite branch writes the content exactly.
                    Files.writeString(file, content + "\n", StandardCharsets.UTF_8,
                            java.nio.file.StandardOpenOption.CREATE,
                            java.nio.file.StandardOpenOption.APPEND);
                } else {
                    // Default open options create the file or truncate an existing one.
                    Files.writeString(file, content, StandardCharsets.UTF_8);
                }
                filesWritten++;
                return ToolResult.ok("Written to " + file + " ("
                        + content.length() + " chars" + (append ? ", appended" : "") + ").");
            } catch (Exception e) {
                return ToolResult.fail("Write failed: " + e.getMessage());
            }
        }
    }

    // ── Tool: file.start_watch ─────────────────────────────────────────────

    private class StartWatchTool implements McpTool {
        @Override public String name() { return "file.start_watch"; }
        @Override public String description() {
            return "Watch a directory for new files. Each new CSV row or JSON document "
                    + "is published as an event. Specify a custom topic to match your agent's input topic.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("dir", "string", "Directory to watch (default: watch dir)", false),
                    new ParameterDef("interval_seconds", "number", "Scan interval (default: 10)", false),
                    new ParameterDef("topic", "string", "Pulse topic to publish to (default: pulse.file.{dir})", false),
                    new ParameterDef("throttle_ms", "number",
                            "Delay between events in ms (default: 200). Prevents guardian pool saturation.", false)
            );
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String dir = params.containsKey("dir") ? (String) params.get("dir") : watchDir;
            // The scan interval is clamped to at least one second, so 0 or a negative value
            // becomes 1.
            int interval = Math.max(1, params.containsKey("interval_seconds")
                    ? ((Number) params.get("interval_seconds")).intValue() : 10);
            if (params.containsKey("throttle_ms")) {
                // The throttle is one plugin-wide value: it is assigned before any check below, so
                // it changes even when this call then fails, and it applies to every running
                // watcher.
                FilePlugin.this.throttleMs = ((Number) params.get("throttle_ms")).longValue();
            }

            // The broker is required even when events would go through the ingress.
            if (broker == null) return ToolResult.fail("Broker not available.");
            // One watcher per dir string; the key is checked here and stored only after the thread
            // has started.
            if (watchThreads.containsKey(dir)) return ToolResult.fail("Already watching: " + dir);

            Path dirPath = Path.of(dir);
            if (!Files.isDirectory(dirPath)) return ToolResult.fail("Not a directory: " + dir);

            // A topic given as null also falls back to the derived name, built from the folder's
            // last path element with every non-alphanumeric character replaced: dir "data/in-box"
            // gives "pulse.file.in_box".
            String topicBase = (params.containsKey("topic") && params.get("topic") != null)
                    ? (String) params.get("topic")
                    : "pulse.file." + dirPath.getFileName().toString().replaceAll("[^a-zA-Z0-9]", "_");

            // The watcher ingests in the org of the caller that started it.
            String org = OrgContext.currentOrDefault();
            // The virtual thread is named after the dir and keeps scanning until it is interrupted
            // or shutdown clears the running flag.
            Thread thread = Thread.ofVirtual().name("file-watch-" + dir).start(() -> {
                // The org captured on the calling thread is set again on this new thread so the
                // ingest calls made here run under it.
                OrgContext.set(org);
                log.info("File watch started: {} (scan every {}s → {})", dir, interval, topicBase);
                Path processedDir = dirPath.resolve(".processed");
                // A failure to create the folder is ignored here; the later move then fails, and
                // the outer catch logs it and backs off.
                try { Files.createDirectories(processedDir); } catch (IOException ignored) {}

                // Each pass lists the folder again, so a file left behind by a failed publish is
                // retried on the next scan.
                while (running.get() && !Thread.currentThread().isInterrupted()) {
                    try {
                        try (var stream = Files.list(dirPath)) {
                            for (Path file : stream.sorted().toList()) {
                                // Folders, including .processed itself, are skipped.
                                if (!Files.isRegularFile(file)) continue;
                                String name = file.getFileName().toString();
                                // Dot-files are skipped, which also keeps out the .<name>.tmp
                                // files a sink writes before its rename when the sink's output
                                // folder is being watched.
                                if (name.startsWith(".")) continue;

                                String type = detectType(name);
                                String content;
                                try {
                                    content = Files.readString(file, StandardCharsets.UTF_8);
                                } catch (CharacterCodingException e) {
                                    // A file that is not UTF-8 stays in the inbox, and the scan goes on to the next.
                                    log.warn("File watch skipped {}: not UTF-8", name);
                                    continue;
                                }
                                filesRead++;

                                if ("csv".equals(type)) {
                                    // CSV rows are published one by one; publishCsvRows logs its
                                    // own errors and returns, so the file is moved on even if only
                                    // some rows went out.
                                    publishCsvRows(content, topicBase);
                                } else if ("json".equals(type) || "jsonl".equals(type)) {
                                    // A file whose JSON fails to publish stays in the inbox for the next scan.
                                    if (!publishJsonContent(content, topicBase, type)) continue;
                                } else {
                                    // Any other type, text and xml included, becomes a single
                                    // event holding name, type and at most 10000 characters of
                                    // content. A publish failure here throws to the outer catch,
                                    // which ends this scan with the file still in place.
                                    publishEvent(topicBase, JSON.writeValueAsBytes(
                                            Map.of("file", name, "type", type, "content", truncate(content, 10000))));
                                }

                                // Move to processed
                                Files.move(file, processedDir.resolve(name),
                                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                                // The move just above uses REPLACE_EXISTING, so a new file whose
                                // name is already in .processed overwrites the older copy there.
                                log.debug("File processed: {} → .processed/", name);
                            }
                        }
                        // The seconds are multiplied as a long, so a large interval cannot
                        // overflow int milliseconds.
                        Thread.sleep(interval * 1000L);
                    } catch (InterruptedException e) {
                        // An interrupt from file.stop_watch or shutdown, whether it arrives during
                        // this sleep or a throttle pause, ends the loop.
                        break;
                    } catch (Exception e) {
                        log.warn("File watch error: {}", e.getMessage());
                        // Any other error waits a fixed 5 seconds before rescanning; an interrupt
                        // during that wait also stops the watcher.
                        try { Thread.sleep(5000); } catch (InterruptedException ie) { break; }
                    }
                }
                log.info("File watch stopped: {}", dir);
            });
            // Registered after the thread starts; from then on status lists the dir and stop_watch
            // can find it.
            watchThreads.put(dir, thread);
            return ToolResult.ok("Watching directory '" + dir + "' every " + interval
                    + "s → topic '" + topicBase + "'. Processed files moved to .processed/.");
        }
    }

    // ── Tool: file.stop_watch ──────────────────────────────────────────────

    private class StopWatchTool implements McpTool {
        @Override public String name() { return "file.stop_watch"; }
        @Override public String description() { return "Stop watching a directory for new files."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("dir", "string", "Directory to stop watching", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            // The dir must match the string given to start_watch; with none, the inbox path is
            // used, which matches a watcher started without dir.
            String dir = params.containsKey("dir") ? (String) params.get("dir") : watchDir;
            Thread t = watchThreads.remove(dir);
            if (t == null) return ToolResult.fail("Not watching: " + dir);
            // The interrupt wakes the thread from a sleep or throttle pause; if it is busy with
            // file work, the set status is seen at the next loop check or sleep.
            t.interrupt();
            return ToolResult.ok("Stopped watching: " + dir);
        }
    }

    // ── Tool: file.start_sink ──────────────────────────────────────────────

    private class StartSinkTool implements McpTool {
        @Override public String name() { return "file.start_sink"; }
        @Override public String description() {
            return "Subscribe to a Pulse topic and write each event to disk. "
                    + "JSONL mode appends one line per event to a single file. "
                    + "JSON / TEXT modes write one file per event with an atomic rename "
                    + "so downstream watchers never see a half-written file.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("topic", "string", "Pulse topic to listen to", true),
                    new ParameterDef("file", "string",
                            "JSONL: output file name. JSON/TEXT: filename template, supports "
                            + "{{timestamp}} {{eventId}} {{topic}} {{date}} placeholders.", true),
                    new ParameterDef("format", "string",
                            "Output format: JSONL (default, append-only), JSON (one file per event), "
                            + "or TEXT (one file per event, plain payload).", false),
                    new ParameterDef("atomicWrite", "boolean",
                            "Per-event modes only: write to .<filename>.tmp first then rename. "
                            + "Recommended ON so downstream consumers never read partial files.", false)
            );
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String topic = (String) params.get("topic");
            String fileName = (String) params.get("file");
            if (topic == null || fileName == null) return ToolResult.fail("topic and file are required");
            // Only ".." is refused at this point; the name is checked again after placeholders are
            // rendered in the handler.
            if (fileName.contains("..")) return ToolResult.fail("Invalid file name");

            if (broker == null) return ToolResult.fail("Broker not available.");
            // One sink per topic; stop_sink removes the flag, so the topic can be sunk again later
            // with a new flag and a new subscription.
            if (activeSinks.containsKey(topic)) return ToolResult.fail("Already sinking: " + topic);

            // Any non-string value means the default; " json " becomes "JSON" after trimming and
            // upper-casing in the root locale.
            String format = params.get("format") instanceof String s
                    ? s.trim().toUpperCase(java.util.Locale.ROOT) : "JSONL";
            if (!"JSONL".equals(format) && !"JSON".equals(format) && !"TEXT".equals(format)) {
                return ToolResult.fail("format must be JSONL, JSON, or TEXT (got " + format + ")");
            }
            // Atomic writes stay on unless the value is an actual Boolean false: a missing value
            // or the string "false" both leave it true.
            boolean atomicWrite = !(params.get("atomicWrite") instanceof Boolean b) || b;

            // Used as it stands only in JSONL mode; the per-event modes build their own target
            // from the template.
            Path outputFile = Path.of(outputDir, fileName);
            // Creation errors are ignored here; a later write into a missing folder fails per
            // event and is logged.
            try { Files.createDirectories(Path.of(outputDir)); } catch (IOException ignored) {}

            AtomicBoolean active = new AtomicBoolean(true);
            // The flag is stored before subscribing, so a stop_sink that arrives after this call
            // finds it.
            activeSinks.put(topic, active);

            // The handler gets the topic and the event; it checks its captured flag first, so a
            // stopped sink writes nothing.
            broker.subscribe(topic, (t, event) -> {
                if (!active.get()) return;
                try {
                    // The payload bytes are decoded as UTF-8 and written back as UTF-8; malformed
                    // sequences are replaced during decoding.
                    String payload = new String(event.payload(), StandardCharsets.UTF_8);
                    if ("JSONL".equals(format)) {
                        // JSONL appends each payload plus a newline to one fixed file, creating it
                        // on first use.
                        Files.writeString(outputFile, payload + "\n", StandardCharsets.UTF_8,
                                java.nio.file.StandardOpenOption.CREATE,
                                java.nio.file.StandardOpenOption.APPEND);
                    } else {
                        // Per-event JSON / TEXT — render template per event
                        String resolvedName = renderFilenameTemplate(fileName, event, t);
                        // Reject any rendered path traversal attempt
                        if (resolvedName.contains("..")) return;
                        Path target = Path.of(outputDir, resolvedName);
                        // Ensure parent dir exists (for nested placeholders)
                        Path parent = target.getParent();
                        if (parent != null) Files.createDirectories(parent);

                        // TEXT mode writes a string field pulled out of a JSON object when there
                        // is one; JSON mode writes the payload unchanged.
                        String body = "TEXT".equals(format)
                                ? extractTextBody(payload)
                                : payload;
                        if (atomicWrite) {
                            // The temporary file is a hidden sibling in the same folder, e.g.
                            // target report-7.json uses .report-7.json.tmp, so dot-file filters
                            // such as the watcher's skip it until the rename.
                            Path tmp = target.resolveSibling("." + target.getFileName() + ".tmp");
                            Files.writeString(tmp, body, StandardCharsets.UTF_8,
                                    java.nio.file.StandardOpenOption.CREATE,
                                    java.nio.file.StandardOpenOption.TRUNCATE_EXISTING,
                                    java.nio.file.StandardOpenOption.WRITE);
                            try {
                                // An atomic move with replace lets a reader see either the old
                                // file or the complete new one, never a partial write.
                                Files.move(tmp, target,
                                        java.nio.file.StandardCopyOption.ATOMIC_MOVE,
                                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                            } catch (java.nio.file.AtomicMoveNotSupportedException amns) {
                                // Cross-filesystem fallback — still rename without ATOMIC
                                Files.move(tmp, target,
                                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                            }
                        } else {
                            // Without atomic mode the target is written in place and can be read
                            // while only partly written.
                            Files.writeString(target, body, StandardCharsets.UTF_8,
                                    java.nio.file.StandardOpenOption.CREATE,
                                    java.nio.file.StandardOpenOption.TRUNCATE_EXISTING,
                                    java.nio.file.StandardOpenOption.WRITE);
                        }
                    }
                    // Counts only finished writes; a per-event name that renders with ".." returns
                    // before this line.
                    sinkWrites++;
                } catch (IOException e) {
                    // An I/O error drops just this event after logging; the subscription keeps
                    // running.
                    log.warn("File sink write error: {}", e.getMessage());
                }
            });

            log.info("File sink started: {} → {} ({}{})", topic, outputFile, format,
                    "JSONL".equals(format) ? "" : (atomicWrite ? ", atomic" : ", non-atomic"));
            return ToolResult.ok("Sink started: events from '" + topic + "' → " + outputFile
                    + " (format=" + format
                    + (atomicWrite && !"JSONL".equals(format) ? ", atomic write" : "")
                    + ")");
        }
    }

    /**
     * Render the sink filename template per event.
     * Supported placeholders: {@code {{timestamp}}} (epoch ms),
     * {@code {{eventId}}} (event offset), {@code {{topic}}} (target topic),
     * {@code {{date}}} (UTC yyyy-MM-dd).
     */
    private static String renderFilenameTemplate(String template, LiteSegment.LiteEvent event, String topic) {
        // A null template falls back to a fixed name. Placeholders are plain text replacements
        // done in order, and any other {{...}} stays in the name literally.
        if (template == null) return "event.json";
        // Timestamp and date come from the clock at write time, not from the event, so a template
        // using only {{timestamp}} gives two events in the same millisecond the same name, and the
        // later write replaces the earlier one.
        String ts = String.valueOf(System.currentTimeMillis());
        String eid = event == null ? "_" : Long.toString(event.offset());
        String date = java.time.LocalDate.now(java.time.ZoneOffset.UTC).toString();
        // Topic characters other than letters, digits, dot, underscore and dash become
        // underscores: topic "orders/eu" with template "{{topic}}-{{eventId}}.json" and offset 42
        // renders "orders_eu-42.json".
        return template
                .replace("{{timestamp}}", ts)
                .replace("{{eventId}}", eid)
                .replace("{{topic}}", topic == null ? "_" : topic.replaceAll("[^A-Za-z0-9._-]", "_"))
                .replace("{{date}}", date);
    }

    /** TEXT mode — if the payload is a JSON object with a string body/text/content/result/summary field, return it, else write raw. */
    private static String extractTextBody(String payload) {
        // A null payload gives an empty body.
        if (payload == null) return "";
        // Cheap pass — if payload looks like a JSON object, try to pluck body/text/content/result/summary
        String trimmed = payload.strip();
        // Only text that starts with { and ends with } after stripping is parsed; arrays and plain
        // text pass through untouched.
        if (trimmed.startsWith("{") && trimmed.endsWith("}")) {
            try {
                Map<String, Object> obj = JSON.readValue(trimmed, new TypeReference<>() {});
                // Keys are tried in this fixed order and the first string value wins:
                // {"body":5,"text":"hi"} yields "hi" because body is not a string.
                for (String key : List.of("body", "text", "content", "result", "summary")) {
                    Object v = obj.get(key);
                    if (v instanceof String s) return s;
                }
            } catch (Exception ignored) {
                // Not valid JSON — write as-is
            }
        }
        // The fallback returns the original, unstripped payload, including JSON objects with none
        // of these string keys.
        return payload;
    }

    // ── Tool: file.stop_sink ───────────────────────────────────────────────

    private class StopSinkTool implements McpTool {
        @Override public String name() { return "file.stop_sink"; }
        @Override public String description() { return "Stop writing events to a file."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("topic", "string", "Topic to stop sinking", true));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String topic = (String) params.get("topic");
            if (topic == null) return ToolResult.fail("topic is required");
            AtomicBoolean active = activeSinks.remove(topic);
            if (active == null) return ToolResult.fail("Not sinking: " + topic);
            // The flag is removed before it is cleared, so a start_sink on this topic right after
            // finds it free.
            active.set(false);
            return ToolResult.ok("File sink stopped for: " + topic);
        }
    }

    // ── Tool: file.status ──────────────────────────────────────────────────

    private class StatusTool implements McpTool {
        @Override public String name() { return "file.status"; }
        @Override public String description() { return "Show file plugin status and metrics."; }
        @Override public List<ParameterDef> parameters() { return List.of(); }
        @Override public ToolResult execute(Map<String, Object> params) {
            // Watches are listed by their dir strings and sinks by their topics; the counters are
            // the plugin-wide totals.
            return ToolResult.ok(
                    "Watch directory: " + watchDir + "\n"
                    + "Output directory: " + outputDir + "\n"
                    + "Files read: " + filesRead + "\n"
                    + "Events published: " + eventsPublished + "\n"
                    + "Files written: " + filesWritten + "\n"
                    + "Sink writes: " + sinkWrites + "\n"
                    + "Active watches: " + watchThreads.keySet() + "\n"
                    + "Active sinks: " + activeSinks.keySet());
        }
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    private Path resolveFile(String name) {
        // The ".." check is purely textual, so it also refuses a name such as "a..b.csv".
        if (name == null || name.contains("..")) {
            throw new McpPluginException("Invalid file name: path traversal not allowed");
        }
        Path base = Path.of(watchDir).normalize();
        // Normalizing both sides before startsWith catches escapes the text check cannot, such as
        // an absolute path: resolving an absolute name returns that name, which passes only if it
        // lies inside the inbox.
        Path resolved = base.resolve(name).normalize();
        if (!resolved.startsWith(base)) {
            throw new McpPluginException("Invalid file name: path traversal not allowed");
        }
        return resolved;
    }

    /**
     * Maps a file name to a type by case-insensitive suffix; .ndjson counts as jsonl and .log as
     * text, and anything else is "unknown", which the watcher publishes as one whole-file event
     * and file.read returns as text.
     */
    private String detectType(String fileName) {
        String lower = fileName.toLowerCase();
        if (lower.endsWith(".csv")) return "csv";
        if (lower.endsWith(".json")) return "json";
        if (lower.endsWith(".jsonl") || lower.endsWith(".ndjson")) return "jsonl";
        if (lower.endsWith(".xml")) return "xml";
        if (lower.endsWith(".txt") || lower.endsWith(".log")) return "text";
        return "unknown";
    }

    /**
     * Whole kilobytes by integer division below one megabyte and one decimal above: 1536 bytes
     * give "1 KB", 1572864 bytes give "1.5 MB".
     */
    private String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return (bytes / 1024) + " KB";
        return String.format("%.1f MB", bytes / (1024.0 * 1024));
    }

    /**
     * Turns CSV text into pretty-printed JSON rows with the first line as headers. Fields split on
     * every comma, quoted or not, and quotes are then removed from headers and values. limit caps
     * data rows: with limit 2 and five data lines the loop runs i = 1 and 2 only.
     */
    private String parseCsvToJson(String csv, int limit) {
        try {
            String[] lines = csv.split("\n");
            // A file with only a header, or none, gives this message instead of an empty array;
            // split drops trailing empty strings, so a final newline adds no row.
            if (lines.length < 2) return "Empty CSV (no data rows).";
            String[] headers = lines[0].split(",");
            List<Map<String, String>> rows = new ArrayList<>();
            for (int i = 1; i < Math.min(lines.length, limit + 1); i++) {
                // The -1 keeps trailing empty values; a row shorter than the header gets fewer
                // keys, values beyond the header are dropped, and trim also strips the carriage
                // return of CRLF line ends.
                String[] vals = lines[i].split(",", -1);
                Map<String, String> row = new LinkedHashMap<>();
                for (int j = 0; j < headers.length && j < vals.length; j++) {
                    row.put(headers[j].trim().replace("\"", ""), vals[j].trim().replace("\"", ""));
                }
                rows.add(row);
            }
            return rows.size() + " row(s):\n" + JSON.writerWithDefaultPrettyPrinter().writeValueAsString(rows);
        } catch (Exception e) {
            return "CSV parse error: " + e.getMessage() + "\nRaw:\n" + truncate(csv, 2000);
        }
    }

    /**
     * Publishes each data row as its own JSON object with typed values and no row limit. An
     * interrupt is rethrown so the watcher can stop; any other failure is logged and ends
     * publishing for the rest of the file.
     */
    private void publishCsvRows(String csv, String topic) throws InterruptedException {
        try {
            String[] lines = csv.split("\n");
            if (lines.length < 2) return;
            String[] headers = lines[0].split(",");
            for (int i = 1; i < lines.length; i++) {
                String[] vals = lines[i].split(",", -1);
                Map<String, Object> row = new LinkedHashMap<>();
                for (int j = 0; j < headers.length && j < vals.length; j++) {
                    String val = vals[j].trim().replace("\"", "");
                    row.put(headers[j].trim().replace("\"", ""), parseValue(val));
                }
                publishEvent(topic, JSON.writeValueAsBytes(row));
            }
        } catch (InterruptedException e) {
            throw e;
        } catch (Exception e) {
            log.warn("CSV publish error: {}", e.getMessage());
        }
    }

    /**
     * Returns true once every item is published and false on any other failure, which the watcher
     * uses to leave the file in the inbox. JSONL lines go out as trimmed raw bytes without
     * parsing, blank lines skipped; a JSON array is parsed and each element re-serialized as its
     * own event; anything else is sent whole.
     */
    private boolean publishJsonContent(String content, String topic, String type) throws InterruptedException {
        try {
            if ("jsonl".equals(type)) {
                for (String line : content.split("\n")) {
                    line = line.trim();
                    if (!line.isBlank()) {
                        publishEvent(topic, line.getBytes(StandardCharsets.UTF_8));
                    }
                }
            } else {
                // JSON — could be array or single object
                content = content.trim();
                if (content.startsWith("[")) {
                    List<Object> items = JSON.readValue(content, new TypeReference<>() {});
                    for (Object item : items) {
                        publishEvent(topic, JSON.writeValueAsBytes(item));
                    }
                } else {
                    publishEvent(topic, content.getBytes(StandardCharsets.UTF_8));
                }
            }
            return true;
        } catch (InterruptedException e) {
            throw e;
        } catch (Exception e) {
            log.warn("JSON publish error: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Tries long, then double, then a case-insensitive boolean, else keeps the string: "007" gives
     * 7, "1e3" gives 1000.0, "TRUE" gives true, and an empty value stays empty.
     */
    private Object parseValue(String val) {
        if (val.isEmpty()) return val;
        try { return Long.parseLong(val); } catch (NumberFormatException ignored) {}
        try { return Double.parseDouble(val); } catch (NumberFormatException ignored) {}
        if ("true".equalsIgnoreCase(val) || "false".equalsIgnoreCase(val)) return Boolean.parseBoolean(val);
        return val;
    }

    /**
     * Null passes through; the result can be longer than max because the marker is appended after
     * cutting to max characters.
     */
    private static String truncate(String s, int max) {
        return s != null && s.length() > max ? s.substring(0, max) + "... (truncated)" : s;
    }
}
