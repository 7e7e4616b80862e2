/*
 * Deletes rows older than per-kind retention windows from the chat, event and state-history stores
 * on a background schedule, and keeps counters for status reports. start() schedules
 * runMaintenance on a single virtual-thread executor, and runMaintenance calls the five cleanup
 * steps in a fixed order. Each SQL step computes a cutoff from the current time and a day count in
 * PulseConfig, then deletes through executeDelete or executeDeleteString. Messages, sessions and
 * memories use the chat connection, events use the event connection, and state history goes
 * through an optional store set after construction. Each run adds its counts to lifetime totals
 * and overwrites the last-run fields, which statusJson and getStatus read back.
 */
package com.cydato.pulse.maintenance;

import com.cydato.pulse.config.PulseConfig;
import com.cydato.pulse.dataplane.state.StateHistoryStore;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Automatic data retention and cleanup for all Pulse data stores.
 *
 * Runs on a scheduled interval and removes:
 * - Old chat messages (configurable retention)
 * - Old chat sessions (by creation date)
 * - Old events (configurable retention)
 * - Expired memories
 * - Old state-history rows, when a state-history store is set
 */
public final class DataMaintenanceService implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(DataMaintenanceService.class);

    /**
     * Read on every run and every status call rather than cached, so day counts can change between
     * runs; the interval alone is read only once, in start().
     */
    private final PulseConfig config;
    /**
     * Shared by the message, session and memory deletes; a statement is prepared on it per call
     * and closed after, but the connection itself is never closed by this class, not even in
     * close().
     */
    private final Connection chatConnection;
    private final Connection eventConnection;

    private final ScheduledExecutorService scheduler;

    // State-history store is late-injected and may stay null.
    private StateHistoryStore stateHistoryStore;

    // Lifetime counters
    private long totalMessagesRemoved;
    private long totalSessionsRemoved;
    private long totalEventsRemoved;
    private long totalMemoriesRemoved;
    private long totalStateHistoryRemoved;

    // Last-run state. lastRunAt = 0 means "never".
    private long lastRunAt;
    private long lastDurationMs;
    /**
     * Sum of the five counts from the most recent run, including a run cut short by an exception,
     * where later steps count as 0.
     */
    private long lastRunRemoved;
    /**
     * Message of the RuntimeException that stopped the latest run, or null; a SQLException inside
     * one delete is logged and counted as 0 instead, so it never sets this.
     */
    private String lastError;

    public DataMaintenanceService(PulseConfig config, Connection chatConnection, Connection eventConnection) {
        this.config = config;
        this.chatConnection = chatConnection;
        this.eventConnection = eventConnection;

        // A single thread means scheduled runs never overlap one another; the virtual thread
        // carries the name data-maintenance in thread dumps.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(
                Thread.ofVirtual().name("data-maintenance").factory()
        );
    }

    /**
     * Wire the state-history store so the maintenance loop also prunes the
     * time-travel buffer. Safe to leave null — the prune step is a no-op
     * when the store hasn't been set.
     */
    public void setStateHistoryStore(StateHistoryStore store) {
        // Can be called before or after start(); cleanOldStateHistory reads the field at each run,
        // so the next run picks up the store.
        this.stateHistoryStore = store;
    }

    /**
     * Start the maintenance scheduler. Runs at the configured interval.
     */
    public void start() {
        // Read once here; changing the interval in config later has no effect on this scheduler.
        int intervalHours = config.getMaintenanceIntervalHours();

        // First run comes 5 minutes after start, then every intervalHours*60 minutes; e.g. 6 hours
        // gives runs at minutes 5, 365, 725. The 60L keeps the product in long arithmetic, and an
        // interval of 0 or less makes scheduleAtFixedRate throw IllegalArgumentException. Calling
        // start twice schedules a second task on the same thread.
        scheduler.scheduleAtFixedRate(
                this::runMaintenance,
                5, // Initial delay in minutes
                intervalHours * 60L,
                TimeUnit.MINUTES
        );

        log.info("Data maintenance service started (interval: every {} hours)", intervalHours);
    }

    /**
     * Run all cleanup tasks and return a human-readable summary.
     */
    public synchronized String runMaintenance() {
        long startMs = System.currentTimeMillis();
        StringBuilder results = new StringBuilder();

        // Cleared first so the status reports only this run's failure, not an older one.
        lastError = null;
        // Declared outside the try so counts from steps that finished before an exception still
        // reach the totals; steps after the failing one stay 0.
        int msgs = 0, sessions = 0, events = 0, memories = 0, stateHistory = 0;
        // A RuntimeException from one step skips every later step for this run; the next scheduled
        // run tries them all again.
        try {
            msgs = cleanOldMessages();
            sessions = cleanOldSessions();
            events = cleanOldEvents();
            memories = cleanOldMemories();
            stateHistory = cleanOldStateHistory();
        } catch (RuntimeException e) {
            // Caught rather than rethrown because a periodic task that throws is cancelled by the
            // scheduled executor, so later runs would never happen.
            lastError = e.getMessage();
            log.warn("Maintenance run raised: {}", e.getMessage());
        }

        totalMessagesRemoved += msgs;
        totalSessionsRemoved += sessions;
        totalEventsRemoved += events;
        totalMemoriesRemoved += memories;
        totalStateHistoryRemoved += stateHistory;

        // Set even when the run failed, so the status shows when the last attempt happened, not
        // the last success.
        lastRunAt = System.currentTimeMillis();
        long duration = lastRunAt - startMs;
        int totalRemoved = msgs + sessions + events + memories + stateHistory;

        lastDurationMs = duration;
        lastRunRemoved = totalRemoved;

        // Per-kind lines appear only for nonzero counts; e.g. msgs=3 and events=2 give the header
        // plus two lines and no session, memory or state-history line.
        if (totalRemoved > 0) {
            results.append("Maintenance completed in ").append(duration).append("ms:\n");
            if (msgs > 0) results.append("- ").append(msgs).append(" old chat messages removed\n");
            if (sessions > 0) results.append("- ").append(sessions).append(" old sessions removed\n");
            if (events > 0) results.append("- ").append(events).append(" old events removed\n");
            if (memories > 0) results.append("- ").append(memories).append(" expired memories removed\n");
            if (stateHistory > 0) results.append("- ").append(stateHistory)
                    .append(" old state-history rows removed\n");
            log.info("Data maintenance: removed {} records in {}ms "
                            + "(msgs={}, sessions={}, events={}, memories={}, stateHistory={})",
                    totalRemoved, duration, msgs, sessions, events, memories, stateHistory);
        } else {
            // Also reached when a step failed before deleting anything, so this text alone does
            // not mean success; lastError tells the two apart.
            results.append("Maintenance completed — nothing to clean up.");
            log.debug("Data maintenance: no records to clean");
        }

        return results.toString();
    }

    /**
     * Maintenance status as a JSON-friendly map, including the retention settings.
     */
    public Map<String, Object> statusJson() {
        // LinkedHashMap keeps insertion order, so the serialized JSON lists retention, lifetime
        // and lastRun, and the keys inside each group, in the order written here.
        Map<String, Object> out = new LinkedHashMap<>();
        Map<String, Object> settings = new LinkedHashMap<>();
        settings.put("chatHistoryDays", config.getChatHistoryRetentionDays());
        settings.put("sessionDays", config.getSessionRetentionDays());
        settings.put("eventDays", config.getEventRetentionDays());
        settings.put("memoryDays", config.getMemoryRetentionDays());
        settings.put("stateHistoryDays", config.getStateHistoryRetentionDays());
        settings.put("maxEventsPerTopic", config.getMaxEventsPerTopic());
        settings.put("intervalHours", config.getMaintenanceIntervalHours());
        out.put("retention", settings);

        Map<String, Object> lifetime = new LinkedHashMap<>();
        lifetime.put("messagesRemoved", totalMessagesRemoved);
        lifetime.put("sessionsRemoved", totalSessionsRemoved);
        lifetime.put("eventsRemoved", totalEventsRemoved);
        lifetime.put("memoriesRemoved", totalMemoriesRemoved);
        lifetime.put("stateHistoryRemoved", totalStateHistoryRemoved);
        out.put("lifetime", lifetime);

        Map<String, Object> lastRun = new LinkedHashMap<>();
        // ranAt is null before the first run (lastRunAt 0), otherwise an ISO-8601 UTC string from
        // Instant.toString.
        lastRun.put("ranAt", lastRunAt > 0 ? Instant.ofEpochMilli(lastRunAt).toString() : null);
        lastRun.put("durationMs", lastDurationMs);
        lastRun.put("recordsRemoved", lastRunRemoved);
        lastRun.put("error", lastError);
        out.put("lastRun", lastRun);
        return out;
    }

    /**
     * Get maintenance status summary.
     */
    public String getStatus() {
        // Same settings and totals as statusJson, but as text and without the last run's duration,
        // count or error; the last-run line is left out entirely before the first run.
        StringBuilder sb = new StringBuilder();
        sb.append("**Data Retention Settings**\n\n");
        sb.append("- Chat messages: ").append(config.getChatHistoryRetentionDays()).append(" days\n");
        sb.append("- Chat sessions: ").append(config.getSessionRetentionDays()).append(" days\n");
        sb.append("- Events: ").append(config.getEventRetentionDays()).append(" days\n");
        sb.append("- Memories: ").append(config.getMemoryRetentionDays()).append(" days\n");
        sb.append("- State history (time-travel): ").append(config.getStateHistoryRetentionDays()).append(" days\n");
        sb.append("- Max events per topic: ").append(config.getMaxEventsPerTopic()).append("\n");
        sb.append("- Maintenance interval: every ").append(config.getMaintenanceIntervalHours()).append(" hours\n");
        sb.append("\n**Lifetime Stats**\n");
        sb.append("- Messages cleaned: ").append(totalMessagesRemoved).append("\n");
        sb.append("- Sessions cleaned: ").append(totalSessionsRemoved).append("\n");
        sb.append("- Events cleaned: ").append(totalEventsRemoved).append("\n");
        sb.append("- Memories cleaned: ").append(totalMemoriesRemoved).append("\n");
        sb.append("- State-history rows cleaned: ").append(totalStateHistoryRemoved).append("\n");

        if (lastRunAt > 0) {
            sb.append("- Last run: ").append(Instant.ofEpochMilli(lastRunAt)).append("\n");
        }

        return sb.toString();
    }

    // ── Cleanup operations — each returns count or 0 on error ──────────

    private int cleanOldMessages() {
        // Cast to long before multiplying: 30 days is 30 * 86,400,000 = 2,592,000,000 ms, which is
        // past the int maximum of 2,147,483,647. The column is compared as epoch milliseconds.
        long cutoff = System.currentTimeMillis()
                - ((long) config.getChatHistoryRetentionDays() * 24 * 60 * 60 * 1000);

        return executeDelete(chatConnection,
                "DELETE FROM pulse_messages WHERE \"TIMESTAMP\" < ?",
                cutoff);
    }

    private int cleanOldSessions() {
        // The cutoff is ISO-8601 text from Instant.toString, so created_at is compared as strings;
        // that matches time order only when stored values use the same format and the UTC zone.
        String cutoffDate = Instant
                .ofEpochMilli(System.currentTimeMillis()
                        - ((long) config.getSessionRetentionDays() * 24 * 60 * 60 * 1000))
                .toString();

        return executeDeleteString(chatConnection,
                "DELETE FROM pulse_sessions WHERE created_at < ?",
                cutoffDate);
    }

    private int cleanOldEvents() {
        // Same millisecond cutoff as messages, but the delete runs on the event connection.
        long cutoff = System.currentTimeMillis()
                - ((long) config.getEventRetentionDays() * 24 * 60 * 60 * 1000);

        return executeDelete(eventConnection,
                "DELETE FROM pulse_events WHERE \"TIMESTAMP\" < ?",
                cutoff);
    }

    private int cleanOldMemories() {
        long cutoff = System.currentTimeMillis()
                - ((long) config.getMemoryRetentionDays() * 24 * 60 * 60 * 1000);

        // Compares created_at against an epoch-millisecond number, unlike the text cutoff used for
        // sessions.
        return executeDelete(chatConnection,
                "DELETE FROM pulse_memories WHERE created_at < ?",
                cutoff);
    }

    /**
     * Prune state-history rows older than the configured retention window.
     * Returns 0 when the state-history store wasn't set or the prune fails.
     */
    private int cleanOldStateHistory() {
        if (stateHistoryStore == null) return 0;
        // The cutoff is passed in epoch milliseconds; what the store deletes for it and the count
        // it returns are up to StateHistoryStore.prune.
        long cutoff = System.currentTimeMillis()
                - ((long) config.getStateHistoryRetentionDays() * 24 * 60 * 60 * 1000);
        // Catching here means a prune failure leaves lastError null, whereas a RuntimeException
        // from the SQL steps reaches runMaintenance and stops the run.
        try {
            return stateHistoryStore.prune(cutoff);
        } catch (RuntimeException e) {
            log.warn("State-history prune failed: {}", e.getMessage());
            return 0;
        }
    }

    private int executeDelete(Connection conn, String sql, long cutoff) {
        // Each call prepares and closes its own statement, so nothing is held between runs; the
        // cutoff binds to the single placeholder.
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setLong(1, cutoff);
            return ps.executeUpdate();
        } catch (SQLException e) {
            // Logged and reported as 0 removed, the same as an empty result, and runMaintenance
            // goes on to the next step.
            log.warn("Maintenance cleanup failed: {}", e.getMessage());
            return 0;
        }
    }

    private int executeDeleteString(Connection conn, String sql, String cutoff) {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            // Same as executeDelete except the cutoff is bound as text, for the column compared as
            // strings.
            ps.setString(1, cutoff);
            return ps.executeUpdate();
        } catch (SQLException e) {
            log.warn("Maintenance cleanup failed: {}", e.getMessage());
            return 0;
        }
    }

    @Override
    public void close() {
        // shutdownNow interrupts a run in progress and cancels future runs, and a later start() is
        // rejected by the executor. The totals logged here live only in memory and are lost with
        // the instance.
        scheduler.shutdownNow();
        log.info("Data maintenance service stopped (lifetime: msgs={}, sessions={}, events={}, memories={}, stateHistory={})",
                totalMessagesRemoved, totalSessionsRemoved, totalEventsRemoved, totalMemoriesRemoved,
                totalStateHistoryRemoved);
    }
}
