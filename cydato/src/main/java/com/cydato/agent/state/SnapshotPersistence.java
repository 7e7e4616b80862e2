/*
 * Saves and loads one agent-state snapshot file and one peer-list file in a data directory as
 * pretty-printed JSON. Each save writes a .tmp sibling and then moves it over the target, so a
 * reader sees either the previous file or the new one. Loads return null or an empty list when the
 * file is missing. Unlike the durable store, every I/O failure is thrown to the caller as
 * IOException.
 */
package com.cydato.agent.state;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles JSON-based persistence of agent state snapshots and peer configuration
 * in a data directory, with atomic writes (write-to-tmp + rename).
 */
public class SnapshotPersistence {

    private static final Logger log = LoggerFactory.getLogger(SnapshotPersistence.class);

    /**
     * One mapper shared by all instances; extra JSON properties are ignored when converting
     * checkpoints, and objects with no serializable properties are written as {} instead of
     * failing.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(com.fasterxml.jackson.databind.DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    /**
     * Fixed names, so each save replaces the previous snapshot or peer list.
     */
    private static final String SNAPSHOT_FILE = "agent-state-snapshot.json";
    private static final String PEERS_FILE = "agent-state-peers.json";

    private final Path dataDir;

    public SnapshotPersistence(Path dataDir) throws IOException {
        this.dataDir = dataDir;
        // Throws if the directory cannot be created, so no instance exists without one.
        Files.createDirectories(dataDir);
    }

    /**
     * Save a snapshot to disk atomically (write to .tmp then rename).
     */
    public void saveSnapshot(AgentStateSnapshot snapshot) throws IOException {
        Path target = dataDir.resolve(SNAPSHOT_FILE);
        // The temp file is in the same directory so the atomic move stays within one file system.
        Path tmp = dataDir.resolve(SNAPSHOT_FILE + ".tmp");

        // Convert to serializable form
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("version", snapshot.version());
        // Checkpoints are written by Jackson's mapping of AgentCheckpoint and turned back by
        // convertValue in loadSnapshot, so both directions depend on that same mapping.
        data.put("checkpoints", snapshot.checkpoints());
        data.put("memories", snapshot.memories());
        data.put("timestamp", snapshot.timestamp().toString());

        MAPPER.writerWithDefaultPrettyPrinter().writeValue(tmp.toFile(), data);
        // If writing or moving throws, the previous snapshot file stays as it was and the
        // exception reaches the caller.
        Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);

        log.info("Snapshot persisted to disk: version={}, agents={}", snapshot.version(), snapshot.agentCount());
    }

    /**
     * Load the last persisted snapshot from disk.
     *
     * @return the snapshot, or null if no persisted snapshot exists
     */
    @SuppressWarnings("unchecked")
    public AgentStateSnapshot loadSnapshot() throws IOException {
        Path file = dataDir.resolve(SNAPSHOT_FILE);
        if (!Files.exists(file)) {
            log.info("No persisted snapshot found at {}", file);
            return null;
        }

        Map<String, Object> data = MAPPER.readValue(file.toFile(), Map.class);
        // version is the only required field; a missing checkpoints or memories key gives an empty
        // map and a missing timestamp gives the time of loading.
        long version = ((Number) data.get("version")).longValue();
        // convertValue turns each raw JSON object under checkpoints into an AgentCheckpoint keyed
        // by agent name.
        Map<String, AgentCheckpoint> checkpoints = data.containsKey("checkpoints") ?
                MAPPER.convertValue(data.get("checkpoints"),
                        MAPPER.getTypeFactory().constructMapType(Map.class, String.class, AgentCheckpoint.class)) :
                Map.of();
        // An unchecked cast; memory values are the plain types Jackson builds for untyped JSON.
        Map<String, Map<String, Object>> memories = data.containsKey("memories") ?
                (Map<String, Map<String, Object>>) data.get("memories") : Map.of();
        Instant timestamp = data.containsKey("timestamp") ?
                Instant.parse((String) data.get("timestamp")) : Instant.now();

        AgentStateSnapshot snapshot = new AgentStateSnapshot(version, checkpoints, memories, timestamp);
        log.info("Loaded persisted snapshot: version={}, agents={}", snapshot.version(), snapshot.agentCount());
        return snapshot;
    }

    /**
     * Save peer configuration to disk.
     */
    public void savePeers(List<String> peerIds) throws IOException {
        Path target = dataDir.resolve(PEERS_FILE);
        Path tmp = dataDir.resolve(PEERS_FILE + ".tmp");

        MAPPER.writerWithDefaultPrettyPrinter().writeValue(tmp.toFile(), Map.of("peers", peerIds));
        Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);

        log.info("Peer configuration persisted: {} peers", peerIds.size());
    }

    /**
     * Load persisted peer configuration from disk.
     *
     * @return list of peer IDs, or empty list if none persisted
     */
    @SuppressWarnings("unchecked")
    public List<String> loadPeers() throws IOException {
        Path file = dataDir.resolve(PEERS_FILE);
        if (!Files.exists(file)) {
            return List.of();
        }

        Map<String, Object> data = MAPPER.readValue(file.toFile(), Map.class);
        // An unchecked cast; the list elements are whatever the JSON array held.
        List<String> peers = (List<String>) data.getOrDefault("peers", List.of());
        log.info("Loaded persisted peer configuration: {} peers", peers.size());
        return peers;
    }

    /**
     * Get data directory path.
     */
    public Path getDataDir() {
        return dataDir;
    }
}
