package com.cydato.pulse.schedule;

import com.cydato.pulse.mcp.SchedulerPlugin;
import com.cydato.pulse.security.OrgContext;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * High-level pulse schedule lifecycle. Wraps
 * {@link SchedulerPlugin} (mechanics) + {@link PulseScheduleStore}
 * (persistence) with a small number of verbs the API/CLI can call.
 *
 * <p>On engine startup, {@link #reArmPersisted()} walks the store and
 * registers each active schedule with the plugin under its existing UUID.
 *
 * <p>{@link CreateRequest#expression} formats per kind:
 * <ul>
 *   <li>{@code ONCE}     — ISO local datetime, e.g. {@code 2026-06-15T14:30}</li>
 *   <li>{@code INTERVAL} — {@code every 30 seconds | every 5 minutes | every 2 hours | every 1 days}</li>
 *   <li>{@code DAILY}    — HH:MM, e.g. {@code 09:00}</li>
 *   <li>{@code WEEKLY}   — {@code MON 09:00} (first 3 letters of day)</li>
 *   <li>{@code MONTHLY}  — {@code 1 09:00} (day-of-month + time)</li>
 *   <li>{@code CRON}     — full UNIX cron, e.g. {@code 0 *&#47;3 * * *}</li>
 * </ul>
 */
public final class PulseScheduleService {

    private static final Logger log = LoggerFactory.getLogger(PulseScheduleService.class);

    private final PulseScheduleStore store;
    private final SchedulerPlugin plugin;

    public PulseScheduleService(PulseScheduleStore store, SchedulerPlugin plugin) {
        this.store  = Objects.requireNonNull(store,  "store");
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        plugin.setFireListener(this::recordFire);
    }

    /** Stores a fire on the schedule's row; a ONCE schedule is then no longer armed. */
    private void recordFire(String id, long nextMs) {
        OrgContext.scopedToBootstrap(() -> store.find(id).ifPresent(s -> {
            PulseSchedule fired = s.withFired(Instant.now(), nextMs > 0 ? Instant.ofEpochMilli(nextMs) : null);
            store.update(s.kind() == PulseSchedule.Kind.ONCE ? fired.withStatus(PulseSchedule.STATUS_PAUSED, null) : fired);
        }));
    }

    /** {@link #pluginExpression} with its time of day moved from the schedule's zone into the plugin's. */
    private String armExpression(PulseSchedule s) {
        String expr = pluginExpression(s);
        ZoneId from = ZoneId.of(s.timezone());
        ZoneId to = ZoneId.of(plugin.getTimezone());
        if (s.kind() == PulseSchedule.Kind.ONCE) {
            return LocalDateTime.parse(expr).atZone(from).withZoneSameInstant(to).toLocalDateTime().toString();
        }
        if (expr.startsWith("daily at ")) {
            LocalTime t = LocalTime.parse(expr.substring("daily at ".length()), DateTimeFormatter.ofPattern("H:mm"));
            return "daily at " + t.atDate(LocalDate.now(from)).atZone(from).withZoneSameInstant(to)
                    .toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm"));
        }
        return expr;
    }

    /** Re-register every active schedule from the store. Call once at engine start. */
    public int reArmPersisted() {
        int armed = 0;
        // store.findAll() is org-scoped unless OrgContext is bypassed, so only rows visible to the
        // current context get re-armed.
        for (PulseSchedule s : store.findAll()) {
            // Paused rows stay unregistered until resume() arms them.
            if (!PulseSchedule.STATUS_ACTIVE.equals(s.status())) continue;
            // The catch is per row, so one failing row does not stop the rest. Example: with 3
            // active rows and 1 failure, the method returns 2.
            try {
                plugin.scheduleWithId(s.id(), s.name(), s.topic(),
                        armExpression(s), s.payload());
                armed++;
            } catch (Exception e) {
                log.warn("Failed to re-arm schedule {} ({}): {}", s.id(), s.name(), e.getMessage());
            }
        }
        log.info("PulseScheduleService re-armed {} persisted schedule(s)", armed);
        return armed;
    }

    /** Create + register + persist a new schedule. Returns the new row. */
    public PulseSchedule create(CreateRequest req) {
        Objects.requireNonNull(req, "req");
        // A UUID string is 36 characters, which matches the VARCHAR(36) id column.
        String id = UUID.randomUUID().toString();
        String tz = (req.timezone == null || req.timezone.isBlank()) ? "UTC" : req.timezone;
        PulseSchedule s = new PulseSchedule(
                id, req.name, req.pipelineId, req.topic, req.kind, req.expression, tz,
                req.payload, PulseSchedule.STATUS_ACTIVE,
                Instant.now(), Instant.now(), null, null);

        // Translate to the plugin's string-form expression.
        String expr = armExpression(s);
        // The task must be registered before nextFireMs can report a time for this id.
        plugin.scheduleWithId(id, req.name, req.topic, expr, req.payload);

        // Record the next fire time when the plugin reports one.
        long nextMs = plugin.nextFireMs(id);
        // A value of zero or less means no fire time was reported, so nextRunAt stays null.
        if (nextMs > 0) s = s.withNextRun(Instant.ofEpochMilli(nextMs));

        store.insert(s);
        return s;
    }

    public Optional<PulseSchedule> get(String id) { return store.find(id); }
    public List<PulseSchedule> list()             { return store.findAll(); }

    /** Remove from plugin + delete row. Returns false when no such schedule exists. */
    public boolean delete(String id) {
        Optional<PulseSchedule> maybe = store.find(id);
        if (maybe.isEmpty()) return false;
        // The plugin task is cancelled first, then the row is deleted.
        plugin.cancel(id);
        store.delete(id);
        return true;
    }

    /** Pause: pause the task in the plugin, mark row paused. */
    public Optional<PulseSchedule> pause(String id) {
        Optional<PulseSchedule> maybe = store.find(id);
        if (maybe.isEmpty()) return Optional.empty();
        // Paused rows carry no next fire time.
        plugin.pauseTask(id);
        PulseSchedule paused = maybe.get().withStatus(PulseSchedule.STATUS_PAUSED, null);
        store.update(paused);
        return Optional.of(paused);
    }

    /**
     * Resume: re-register with plugin, update row with the next fire time.
     * Calling on a schedule that isn't paused is a no-op that
     * returns the current row.
     */
    public Optional<PulseSchedule> resume(String id) {
        Optional<PulseSchedule> maybe = store.find(id);
        if (maybe.isEmpty()) return Optional.empty();
        PulseSchedule s = maybe.get();
        // Only paused schedules are re-registered. An active row is returned untouched and the
        // plugin is not called.
        if (!PulseSchedule.STATUS_PAUSED.equals(s.status())) return Optional.of(s);
        plugin.scheduleWithId(s.id(), s.name(), s.topic(), armExpression(s), s.payload());
        long nextMs = plugin.nextFireMs(s.id());
        PulseSchedule resumed = s.withStatus(PulseSchedule.STATUS_ACTIVE,
                nextMs > 0 ? Instant.ofEpochMilli(nextMs) : null);
        store.update(resumed);
        return Optional.of(resumed);
    }

    /**
     * Translate the kind/expression pair into the format the
     * {@link SchedulerPlugin} accepts.
     *
     * <p>Package-private so tests can verify the mapping without a real plugin.
     */
    static String pluginExpression(PulseSchedule s) {
        // The switch has no default branch, so adding a Kind constant will not compile until it is
        // mapped here.
        return switch (s.kind()) {
            case ONCE     -> s.expression();                          // already ISO
            case INTERVAL -> s.expression();                          // "every N units"
            // Example: "09:00" becomes "daily at 09:00".
            case DAILY    -> "daily at " + s.expression();
            case WEEKLY   -> weeklyToDaily(s.expression());           // approximation
            case MONTHLY  -> monthlyToDaily(s.expression());          // approximation
            case CRON     -> cronToInterval(s.expression());          // partial
        };
    }

    /**
     * Weekly approximation — schedule daily at the requested HH:MM; the
     * day-of-week is dropped.
     */
    private static String weeklyToDaily(String expr) {
        // Example: "MON 09:00" becomes "daily at 09:00". A single token with no time becomes plain
        // "daily".
        String[] parts = expr.trim().split("\\s+");
        if (parts.length >= 2) return "daily at " + parts[1];
        return "daily";
    }

    /** Same approximation as weekly. */
    private static String monthlyToDaily(String expr) {
        // Example: "1 09:00" becomes "daily at 09:00".
        String[] parts = expr.trim().split("\\s+");
        if (parts.length >= 2) return "daily at " + parts[1];
        return "daily";
    }

    /**
     * Map common 5-field cron patterns to interval / hourly forms; for
     * unrecognized patterns, fall back to "hourly".
     */
    private static String cronToInterval(String cron) {
        try {
            String[] parts = cron.trim().split("\\s+");
            if (parts.length == 5 && parts[0].startsWith("*/")) {
                int m = Integer.parseInt(parts[0].substring(2));
                return "every " + m + " minutes";
            }
            // Example: "0 * * * *" becomes "hourly". Every pattern that is not a minute step ends
            // up "hourly" too.
            if (parts.length == 5 && "0".equals(parts[0]) && "*".equals(parts[1])) {
                return "hourly";
            }
            return "hourly"; // safe fallback
        } catch (Exception e) {
            return "hourly";
        }
    }

    /** Request body for {@link #create(CreateRequest)}. */
    public record CreateRequest(
            String name,
            String pipelineId,   // nullable
            String topic,
            PulseSchedule.Kind kind,
            String expression,
            String timezone,     // nullable -> UTC
            String payload) {

        /**
         * Validation runs when the request is built, so blank strings never reach create().
         * Expressions of kinds other than ONCE are not checked here.
         */
        public CreateRequest {
            if (name == null || name.isBlank())    throw new IllegalArgumentException("name is required");
            if (topic == null || topic.isBlank())  throw new IllegalArgumentException("topic is required");
            if (kind == null)                      throw new IllegalArgumentException("kind is required");
            if (expression == null || expression.isBlank())
                throw new IllegalArgumentException("expression is required");
            if (timezone != null && !timezone.isBlank()) {
                try {
                    // DateTimeException also covers unknown region ids, so both malformed and
                    // unknown zones are rejected.
                    ZoneId.of(timezone);
                } catch (DateTimeException e) {
                    throw new IllegalArgumentException("invalid timezone: " + timezone);
                }
            }
            if (kind == PulseSchedule.Kind.ONCE) {
                // Seconds are optional. Example: "2026-06-15T14:30" parses, while "2026-06-15
                // 14:30" is rejected.
                try { LocalDateTime.parse(expression); }
                catch (DateTimeParseException e) {
                    throw new IllegalArgumentException(
                            "ONCE expression must be ISO datetime (YYYY-MM-DDTHH:mm)");
                }
            }
        }
    }
}
