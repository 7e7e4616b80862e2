/*
 * Keeps each agent's latest checkpoint and key-value memory in concurrent maps and mirrors both to
 * per-agent JSON files in one data directory. The constructor creates the directory and reloads
 * every matching file before the store is used. A checkpoint writes its own file at once and then
 * writes that agent's memory only if putMemory marked it dirty; flush writes every dirty memory.
 * All mutating methods lock the instance so map changes and file writes stay paired, while reads
 * go straight to the concurrent maps. Every write goes through a temp file and a move, and write
 * or load failures are logged and counted rather than thrown.
 */
package com.cydato.agent.state;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.cydato.agent.lifecycle.AgentAction;
import com.cydato.common.event.StreamEvent;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link AgentStateStore} that keeps state in memory and persists it as JSON files.
 * Checkpoints are written atomically on every call; memory writes are marked dirty
 * and written on the agent's next checkpoint or on {@link #flush()}.
 * On startup, all persisted state is loaded back into memory.
 *
 * <p>File layout in dataDir:
 * <ul>
 *   <li>{agentName}.checkpoint.json — last checkpoint per agent</li>
 *   <li>{agentName}.memory.json — KV memory per agent</li>
 * </ul>
 */
public class DurableAgentStateStore implements AgentStateStore, AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(DurableAgentStateStore.class);

    /**
     * Suffixes both build file names and are stripped on load to recover the agent name, e.g.
     * orders.checkpoint.json yields the agent orders.
     */
    private static final String CHECKPOINT_SUFFIX = ".checkpoint.json";
    private static final String MEMORY_SUFFIX = ".memory.json";
    /**
     * Appended to the full target name (orders.memory.json.tmp), so a leftover temp file does not
     * match either load glob and is never read back as state.
     */
    private static final String TMP_SUFFIX = ".tmp";

    private final Path dataDir;
    private final ObjectMapper mapper;
    /**
     * One entry per agent, replaced by each checkpoint; only the latest checkpoint is kept.
     */
    private final Map<String, AgentCheckpoint> checkpoints = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> memories = new ConcurrentHashMap<>();
    /**
     * Agents whose memory map has changed since it was last written; entries leave the set when
     * checkpoint or flush writes them, or when clearMemory or restore drop them.
     */
    private final Set<String> dirtyMemories = ConcurrentHashMap.newKeySet();

    private final AtomicLong totalCheckpointsPersisted = new AtomicLong();
    private final AtomicLong totalPersistFailures = new AtomicLong();

    public DurableAgentStateStore(Path dataDir) {
        this.dataDir = dataDir;
        this.mapper = new ObjectMapper();
        // Pretty-printed JSON; loading does not depend on the layout.
        this.mapper.enable(SerializationFeature.INDENT_OUTPUT);

        try {
            // Does nothing if the directory already exists; a failure here is rethrown unchecked,
            // so no store is built without a usable directory.
            Files.createDirectories(dataDir);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to create data directory: " + dataDir, e);
        }

        // Load existing state from disk on startup
        int restoredCount = loadAllState();
        log.info("DurableAgentStateStore initialized from {}: {} agents restored", dataDir, restoredCount);
    }

    @Override
    public void checkpoint(String agentName, StreamEvent lastEvent, List<AgentAction> actions) {
        // Built before taking the lock, so a null lastEvent throws NullPointerException before any
        // state changes.
        AgentCheckpoint cp = AgentCheckpoint.of(agentName, lastEvent.getId(), lastEvent.getOffset(), actions);

        // Holding the instance lock keeps putMemory, clearMemory, restore and flush from
        // interleaving, so the memory written with this checkpoint matches the map at checkpoint
        // time.
        synchronized (this) {
            checkpoints.put(agentName, cp);
            // The in-memory checkpoint is replaced even when the file write fails; the failure
            // only shows in the counter and log.
            persistCheckpoint(agentName, cp);
            // Writes only this agent's memory; other agents stay dirty until their own checkpoint
            // or a flush.
            flushDirtyMemory(agentName);
        }
        log.debug("Checkpoint persisted for agent '{}' at event {}", agentName, lastEvent.getId());
    }

    @Override
    public Optional<AgentCheckpoint> getCheckpoint(String agentName) {
        return Optional.ofNullable(checkpoints.get(agentName));
    }

    @Override
    public Map<String, Object> getMemory(String agentName) {
        // Returns the stored map itself, or null for an agent with no memory; changes made
        // directly on it are not marked dirty and are not written until something else marks the
        // agent.
        return memories.get(agentName);
    }

    @Override
    public void putMemory(String agentName, String key, Object value) {
        synchronized (this) {
            // The inner map is created on first use; being a ConcurrentHashMap, it rejects a null
            // key or value with NullPointerException.
            memories.computeIfAbsent(agentName, k -> new ConcurrentHashMap<>()).put(key, value);
            // Nothing reaches disk here; the value is written at this agent's next checkpoint or
            // at flush.
            dirtyMemories.add(agentName);
        }
    }

    @Override
    public void clearMemory(String agentName) {
        synchronized (this) {
            memories.remove(agentName);
            // Removed from the dirty set so a later flush cannot recreate the file that is deleted
            // next.
            dirtyMemories.remove(agentName);
            Path memoryFile = dataDir.resolve(agentName + MEMORY_SUFFIX);
            try {
                Files.deleteIfExists(memoryFile);
            } catch (IOException e) {
                log.warn("Failed to delete memory file for agent '{}': {}", agentName, e.getMessage());
                // A failed delete counts as a persist failure, and the old file would be loaded
                // again on the next startup.
                totalPersistFailures.incrementAndGet();
            }
        }
    }

    @Override
    public AgentStateSnapshot snapshot() {
        // Each inner map is copied so the snapshot does not share maps with the store; the values
        // inside are shared.
        Map<String, Map<String, Object>> memoriesCopy = new HashMap<>();
        for (var entry : memories.entrySet()) {
            memoriesCopy.put(entry.getKey(), new HashMap<>(entry.getValue()));
        }
        // The version is always 0 here; the checkpoints map is copied, its checkpoint objects are
        // shared.
        return new AgentStateSnapshot(0L, new HashMap<>(checkpoints), memoriesCopy, Instant.now());
    }

    @Override
    public void restore(AgentStateSnapshot snapshot) {
        // Replaces all in-memory state; files of agents absent from the snapshot are left in place
        // and are loaded again on the next startup.
        synchronized (this) {
            checkpoints.clear();
            checkpoints.putAll(snapshot.checkpoints());
            memories.clear();
            for (var entry : snapshot.memories().entrySet()) {
                memories.put(entry.getKey(), new ConcurrentHashMap<>(entry.getValue()));
            }
            // Pending dirty flags are dropped because every restored memory is written below.
            dirtyMemories.clear();

            // Persist all restored state
            for (var entry : checkpoints.entrySet()) {
                // Every checkpoint and memory is rewritten at once; individual failures are only
                // counted, and the method still returns normally.
                persistCheckpoint(entry.getKey(), entry.getValue());
            }
            for (var entry : memories.entrySet()) {
                persistMemory(entry.getKey(), entry.getValue());
            }
        }
        log.info("Restored agent state from snapshot: {} agents", snapshot.agentCount());
    }

    /**
     * Flush all dirty memory entries to disk.
     * Also called on {@link #close()}.
     */
    public void flush() {
        synchronized (this) {
            // putMemory needs the same lock, so no agent is added to the set while it is being
            // walked.
            for (String agentName : dirtyMemories) {
                Map<String, Object> memory = memories.get(agentName);
                // An agent marked dirty but with no map is skipped rather than written as empty.
                if (memory != null) {
                    persistMemory(agentName, memory);
                }
            }
            // Cleared even for agents whose write failed, so such a write is retried only after
            // the agent is marked dirty again.
            dirtyMemories.clear();
        }
    }

    @Override
    public void close() {
        // The store keeps no files open, so closing only writes pending memory and logs the
        // counters.
        flush();
        log.info("DurableAgentStateStore closed. Total checkpoints persisted: {}, total persist failures: {}",
                totalCheckpointsPersisted.get(), totalPersistFailures.get());
    }

    /**
     * Get the number of checkpoints persisted to disk.
     */
    public long getTotalCheckpointsPersisted() {
        // Counts successful checkpoint file writes from both checkpoint and restore.
        return totalCheckpointsPersisted.get();
    }

    /**
     * Get the number of persistence failures.
     */
    public long getTotalPersistFailures() {
        // Counts failed writes, failed memory deletes and files that could not be read at startup.
        return totalPersistFailures.get();
    }

    // --- Private helpers ---

    private void persistCheckpoint(String agentName, AgentCheckpoint cp) {
        // Fields are copied by hand into a map whose keys match what loadCheckpoint reads; the
        // timestamp is stored in ISO-8601 form by Instant.toString so Instant.parse can read it
        // back.
        Map<String, Object> data = new HashMap<>();
        data.put("agentName", cp.agentName());
        data.put("lastEventId", cp.lastEventId());
        data.put("lastOffset", cp.lastOffset());
        data.put("timestamp", cp.timestamp().toString());

        // Serialize actions as list of maps
        List<Map<String, Object>> actionsList = new ArrayList<>();
        for (AgentAction action : cp.lastActions()) {
            Map<String, Object> actionMap = new HashMap<>();
            actionMap.put("type", action.type());
            actionMap.put("target", action.target());
            // Parameters are handed to Jackson as they are, so their values must be serializable
            // and come back as plain maps, lists, strings and numbers.
            actionMap.put("parameters", action.parameters());
            actionMap.put("reason", action.reason());
            actionsList.add(actionMap);
        }
        data.put("lastActions", actionsList);

        Path target = dataDir.resolve(agentName + CHECKPOINT_SUFFIX);
        // The counter moves only when the file was actually replaced.
        if (writeAtomically(target, data)) {
            totalCheckpointsPersisted.incrementAndGet();
        }
    }

    private void persistMemory(String agentName, Map<String, Object> memory) {
        Path target = dataDir.resolve(agentName + MEMORY_SUFFIX);
        // The map is copied first so Jackson walks a stable copy; a failed write is counted inside
        // writeAtomically but not reported to the caller.
        writeAtomically(target, new HashMap<>(memory));
    }

    private void flushDirtyMemory(String agentName) {
        // remove returns true only if the agent was dirty, so clean memory is not rewritten on
        // every checkpoint.
        if (dirtyMemories.remove(agentName)) {
            Map<String, Object> memory = memories.get(agentName);
            if (memory != null) {
                persistMemory(agentName, memory);
            }
        }
    }

    private boolean writeAtomically(Path target, Object data) {
        // The temp file sits next to the target so the move stays in one directory, which an
        // atomic move needs.
        Path tmpFile = target.resolveSibling(target.getFileName() + TMP_SUFFIX);
        try {
            mapper.writeValue(tmpFile.toFile(), data);
            // Readers see either the old file or the new one whole; if the file system cannot move
            // atomically, Files.move throws an IOException handled below and the old file stays.
            Files.move(tmpFile, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return true;
        } catch (IOException e) {
            log.warn("Failed to persist state to {}: {}", target.getFileName(), e.getMessage());
            totalPersistFailures.incrementAndGet();
            // Clean up temp file on failure
            try {
                // Best effort; a failure to remove the temp file is ignored.
                Files.deleteIfExists(tmpFile);
            } catch (IOException ignored) {
            }
            return false;
        }
    }

    /**
     * Loads checkpoints first, then memories, and returns the number of distinct agents that had
     * at least one readable file.
     */
    @SuppressWarnings("unchecked")
    private int loadAllState() {
        // A set so an agent with both files counts once, e.g. a.checkpoint.json and a.memory.json
        // give 1.
        Set<String> restoredAgents = ConcurrentHashMap.newKeySet();

        // Load checkpoint files
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dataDir, "*" + CHECKPOINT_SUFFIX)) {
            for (Path file : stream) {
                String fileName = file.getFileName().toString();
                String agentName = fileName.substring(0, fileName.length() - CHECKPOINT_SUFFIX.length());
                try {
                    AgentCheckpoint cp = loadCheckpoint(file, agentName);
                    checkpoints.put(agentName, cp);
                    restoredAgents.add(agentName);
                    log.debug("Loaded checkpoint for agent '{}' from {}", agentName, fileName);
                } catch (IOException e) {
                    log.warn("Failed to load checkpoint from {}: {}", fileName, e.getMessage());
                    totalPersistFailures.incrementAndGet();
                }
            }
        } catch (IOException e) {
            // A failed directory scan keeps whatever was loaded so far and is logged but not
            // counted.
            log.warn("Failed to scan checkpoint files in {}: {}", dataDir, e.getMessage());
        }

        // Load memory files
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dataDir, "*" + MEMORY_SUFFIX)) {
            for (Path file : stream) {
                String fileName = file.getFileName().toString();
                String agentName = fileName.substring(0, fileName.length() - MEMORY_SUFFIX.length());
                try {
                    Map<String, Object> memory = loadMemory(file);
                    // Wrapped in a ConcurrentHashMap so later putMemory calls update it like any
                    // other agent's map.
                    memories.put(agentName, new ConcurrentHashMap<>(memory));
                    restoredAgents.add(agentName);
                    log.debug("Loaded memory for agent '{}' from {}", agentName, fileName);
                } catch (IOException e) {
                    log.warn("Failed to load memory from {}: {}", fileName, e.getMessage());
                    totalPersistFailures.incrementAndGet();
                }
            }
        } catch (IOException e) {
            log.warn("Failed to scan memory files in {}: {}", dataDir, e.getMessage());
        }

        return restoredAgents.size();
    }

    @SuppressWarnings("unchecked")
    private AgentCheckpoint loadCheckpoint(Path file, String agentName) throws IOException {
        // Read as an untyped map, so Jackson returns Integer or Long for numbers depending on
        // their size, hence the Number cast for lastOffset.
        Map<String, Object> data = mapper.readValue(file.toFile(), Map.class);

        String lastEventId = (String) data.get("lastEventId");
        long lastOffset = ((Number) data.get("lastOffset")).longValue();
        String timestampStr = (String) data.get("timestamp");
        // Expects the ISO-8601 text written by persistCheckpoint; a missing or malformed value
        // throws from Instant.parse.
        Instant timestamp = Instant.parse(timestampStr);

        List<AgentAction> actions = new ArrayList<>();
        Object rawActions = data.get("lastActions");
        // A missing or non-list lastActions gives an empty list, and entries that are not JSON
        // objects are skipped.
        if (rawActions instanceof List<?> actionList) {
            for (Object item : actionList) {
                if (item instanceof Map<?, ?> actionMap) {
                    String type = (String) actionMap.get("type");
                    String target = (String) actionMap.get("target");
                    Map<String, Object> parameters = (Map<String, Object>) actionMap.get("parameters");
                    String reason = (String) actionMap.get("reason");
                    // A missing parameters field becomes an empty immutable map.
                    actions.add(new AgentAction(type, target,
                            parameters != null ? parameters : Map.of(), reason));
                }
            }
        }

        // The agent name comes from the file name; the agentName field inside the JSON is not
        // read.
        return new AgentCheckpoint(agentName, lastEventId, lastOffset, actions, timestamp);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> loadMemory(Path file) throws IOException {
        // Values come back as the plain types Jackson builds for untyped data (maps, lists,
        // strings, numbers, booleans), not as the classes originally passed to putMemory.
        return mapper.readValue(file.toFile(), Map.class);
    }
}
