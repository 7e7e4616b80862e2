package com.cydato.mcp.observability;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File-based {@link AuditPersistence} implementation using JSON Lines (JSONL)
 * format.
 *
 * <p>
 * Each {@link ToolCallRecord} is serialized to a single JSON line appended to
 * the audit file. This enables:
 * <ul>
 * <li><b>External analysis:</b> tools like {@code jq}, {@code grep},
 * Elasticsearch, or ClickHouse can ingest the file directly.</li>
 * <li><b>Lightweight audit trail:</b> suited to single-node deployments or
 * development environments.</li>
 * <li><b>Compliance:</b> correlation IDs and timestamps provide a forensic
 * audit trail for orchestration debugging.</li>
 * </ul>
 *
 * <h3>Thread safety</h3>
 * Write operations hold a write lock. Reads hold a read lock while scanning
 * the file, so they wait for writes and block them while running.
 *
 * <h3>File lifecycle</h3>
 * The file is opened in append mode on construction and closed on
 * {@link #close()}.
 * If the file does not exist, it is created along with parent directories.
 */
public class FileAuditPersistence implements AuditPersistence {

	private static final Logger log = LoggerFactory.getLogger(FileAuditPersistence.class);

	private final Path filePath;
	private final ObjectMapper mapper;
	private final ReadWriteLock lock = new ReentrantReadWriteLock();
	private final AtomicLong recordCount = new AtomicLong();
	private BufferedWriter writer;

	/**
	 * Create a file-based audit persistence.
	 *
	 * @param filePath the path to the JSONL audit file (must not be null)
	 */
	public FileAuditPersistence(Path filePath) {
		this.filePath = Objects.requireNonNull(filePath, "filePath");
		// Date and time values are written as text rather than numeric timestamps.
		this.mapper = new ObjectMapper().disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
		// A failure here throws UncheckedIOException, so no instance is ever created without an
		// open writer.
		init();
	}

	private void init() {
		try {
			Path parent = filePath.getParent();
			if (parent != null) {
				Files.createDirectories(parent);
			}
			// Count existing records in the file if it already exists
			if (Files.exists(filePath)) {
				try (Stream<String> lines = Files.lines(filePath, StandardCharsets.UTF_8)) {
					// Every non-blank line is counted, including malformed ones, so count() can
					// exceed what load() is able to parse.
					recordCount.set(lines.filter(l -> !l.isBlank()).count());
				}
			}
			// APPEND keeps the existing records and CREATE makes the file if it is missing.
			writer = Files.newBufferedWriter(filePath, StandardCharsets.UTF_8, StandardOpenOption.CREATE,
					StandardOpenOption.APPEND);
			log.info("Audit persistence opened: {} ({} existing records)", filePath, recordCount.get());
		} catch (IOException e) {
			throw new UncheckedIOException("Failed to open audit file: " + filePath, e);
		}
	}

	/**
	 * Each record is written and flushed under the write lock, so once persist returns, load,
	 * which reads through a separate stream, sees the record.
	 */
	@Override
	public void persist(ToolCallRecord record) {
		lock.writeLock().lock();
		try {
			// Serialize to a single JSON line
			Map<String, Object> map = toMap(record);
			// JsonProcessingException is an IOException, so a record that cannot be serialized is
			// logged and dropped without being written.
			String json = mapper.writeValueAsString(map);
			writer.write(json);
			writer.newLine();
			writer.flush();
			// The counter moves only after a successful write and flush.
			recordCount.incrementAndGet();
		} catch (IOException e) {
			log.error("Failed to persist audit record callId={}: {}", record.callId(), e.getMessage());
		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * The range is half-open, from inclusive and to exclusive. For example, 10:00 to 11:00
	 * includes 10:00:00 but excludes 11:00:00.
	 */
	@Override
	public List<ToolCallRecord> load(Instant from, Instant to) {
		// Read lock — the whole file is scanned and matching records are kept in
		// memory, so this suits moderate-size files.
		lock.readLock().lock();
		try {
			if (!Files.exists(filePath)) {
				return List.of();
			}
			List<ToolCallRecord> result = new ArrayList<>();
			try (Stream<String> lines = Files.lines(filePath, StandardCharsets.UTF_8)) {
				lines.filter(line -> !line.isBlank()).forEach(line -> {
					try {
						ToolCallRecord record = fromJson(line);
						// Apply time range filter
						Instant ts = record.timestamp();
						if (!ts.isBefore(from) && ts.isBefore(to)) {
							result.add(record);
						}
					} catch (Exception e) {
						log.warn("Skipping malformed audit line: {}", e.getMessage());
					}
				});
			}
			return Collections.unmodifiableList(result);
		} catch (IOException e) {
			log.error("Failed to read audit file: {}", e.getMessage());
			return List.of();
		} finally {
			lock.readLock().unlock();
		}
	}

	@Override
	public long count() {
		// This reads the counter without taking the lock, so it never waits for a writer.
		return recordCount.get();
	}

	@Override
	public void flush() {
		// Already flushed after each persist(); this is a safety fallback.
		lock.writeLock().lock();
		try {
			if (writer != null) {
				writer.flush();
			}
		} catch (IOException e) {
			log.error("Failed to flush audit file: {}", e.getMessage());
		} finally {
			lock.writeLock().unlock();
		}
	}

	@Override
	public void close() {
		lock.writeLock().lock();
		try {
			if (writer != null) {
				BufferedWriter w = writer;
				// Setting writer to null makes a second close() a no-op.
				writer = null;
				try {
					w.flush();
				} finally {
					w.close();
				}
				log.info("Audit persistence closed: {} ({} total records)", filePath, recordCount.get());
			}
		} catch (IOException e) {
			log.error("Failed to close audit file: {}", e.getMessage());
		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * Returns the underlying file path.
	 *
	 * @return the audit file path
	 */
	public Path getFilePath() {
		return filePath;
	}

	// ─── Serialization ─────────────────────────────────────────────────

	private Map<String, Object> toMap(ToolCallRecord r) {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("callId", r.callId());
		map.put("toolName", r.toolName());
		map.put("graphId", r.graphId());
		map.put("executionId", r.executionId());
		map.put("environment", r.environment());
		map.put("nodeId", r.nodeId());
		map.put("correlationId", r.correlationId());
		map.put("success", r.success());
		map.put("durationMs", r.duration().toMillis());
		map.put("errorMessage", r.errorMessage());
		map.put("timestamp", r.timestamp().toString());
		map.put("metadata", r.metadata());
		return map;
	}

	@SuppressWarnings("unchecked")
	private ToolCallRecord fromJson(String json) throws JsonProcessingException {
		// Jackson reads whole numbers as Integer or Long, which is why durationMs is cast through
		// Number.
		Map<String, Object> map = mapper.readValue(json, Map.class);
		// A missing nodeId or correlationId becomes "unknown". getOrDefault applies only to absent
		// keys, so an explicit JSON null stays null.
		return new ToolCallRecord((String) map.get("callId"), (String) map.get("toolName"),
				(String) map.get("graphId"), (String) map.get("executionId"), (String) map.get("environment"),
				(String) map.getOrDefault("nodeId", "unknown"),
				(String) map.getOrDefault("correlationId", "unknown"), Boolean.TRUE.equals(map.get("success")),
				Duration.ofMillis(((Number) map.getOrDefault("durationMs", 0)).longValue()),
				(String) map.get("errorMessage"), Instant.parse((String) map.get("timestamp")),
				toStringMap((Map<String, Object>) map.getOrDefault("metadata", Map.of())));
	}

	private Map<String, String> toStringMap(Map<String, Object> raw) {
		Map<String, String> result = new LinkedHashMap<>();
		// Metadata values are turned into strings, and null values stay null.
		raw.forEach((k, v) -> result.put(k, v == null ? null : v.toString()));
		return result;
	}
}
