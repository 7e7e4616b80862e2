/*
 * Keeps an in-memory table of timed jobs, each of which publishes a message to an event-bus topic
 * once after a delay or repeatedly at a fixed rate. parseInterval turns the schedule text into a
 * repeat period and parseDelay turns it into a first delay, read in the configured zone. Both
 * results go to a shared scheduled executor, whose runs call fireTask. fireTask publishes only
 * when a bus is set and the leader check passes, then advances or removes the task's map entry and
 * tells an optional listener. Both the public Java methods and five MCP tools (create, list,
 * delete, pause, resume) drive the same table. initialize should run before any scheduling so the
 * zone is set, and shutdown ends the executor for good.
 */
package com.cydato.pulse.mcp;

import com.cydato.pulse.event.PulseEventBus;

import java.time.Instant;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scheduler plugin — triggers pipelines at specific times or intervals.
 * <p>
 * The scheduler publishes a trigger event to a topic at the
 * configured time. Pipelines consuming that topic then process it.
 * <p>
 * Supports:
 * - One-time: "in 30 minutes", "at 14:00", "at 2026-04-15T09:00"
 * - Recurring: "every 5 minutes", "every hour", "daily at 09:00", "weekly"
 */
public final class SchedulerPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(SchedulerPlugin.class);

    /**
     * Two core threads run every fire, made by a virtual-thread factory and named
     * pulse-scheduler-0, pulse-scheduler-1 and so on. A fixed-rate run that overruns its period
     * delays the next run rather than overlapping it.
     */
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(
            2, Thread.ofVirtual().name("pulse-scheduler-", 0).factory());
    /**
     * Maps each task id to its latest record. Records are immutable, so fires, cancels, pauses and
     * the tools replace or remove entries by id; a missing entry means the task is gone.
     */
    private final ConcurrentHashMap<String, ScheduledTask> tasks = new ConcurrentHashMap<>();

    /**
     * Null until setEventBus runs. While it is null, fires publish nothing, the create tool
     * refuses and isConnected reports false.
     */
    private volatile PulseEventBus eventBus;
    /**
     * Set only by initialize, with "UTC" as the default. parseDelay and the create and list tools
     * pass it to ZoneId.of, so it must be set before they run.
     */
    private String timezone;
    /** Told of each fire: the task id and its next fire in epoch ms, or -1 when it fires no more. */
    private volatile java.util.function.BiConsumer<String, Long> fireListener;

    // Predicate gating task execution: only the leader fires. Default: leader.
    private volatile java.util.function.BooleanSupplier isLeader = () -> true;

    public void setEventBus(PulseEventBus eventBus) {
        this.eventBus = eventBus;
    }

    public void setFireListener(java.util.function.BiConsumer<String, Long> fireListener) {
        this.fireListener = fireListener;
    }

    /** The zone in which "at HH:MM" and ISO datetimes are read. */
    public String getTimezone() {
        return timezone;
    }

    /** Wire the cluster leader-election check. */
    public void setLeaderCheck(java.util.function.BooleanSupplier isLeader) {
        // A null supplier is rejected here, so fireTask can call it without a null check.
        this.isLeader = java.util.Objects.requireNonNull(isLeader, "isLeader");
    }

    /**
     * Schedule a task directly with explicit name/topic/schedule/payload.
     * Returns the new task id.
     */
    public String schedule(String name, String topic, String schedule, String payload) {
        // The first eight characters of a random UUID, e.g. "3f2a9c1e" from "3f2a9c1e-…".
        String taskId = UUID.randomUUID().toString().substring(0, 8);
        // A null payload is stored as "", which fireTask treats as blank and replaces with its
        // generated trigger JSON.
        registerTask(taskId, name, topic, schedule, payload == null ? "" : payload);
        return taskId;
    }

    /**
     * Schedule a task under the given {@code taskId} instead of generating a new one.
     */
    public void scheduleWithId(String taskId, String name, String topic, String schedule, String payload) {
        // The caller owns the id; registerTask puts the new record under it, replacing any entry
        // already stored there.
        registerTask(taskId, name, topic, schedule, payload == null ? "" : payload);
    }

    /**
     * Cancel/remove a scheduled task by id. Returns true if a task was found
     * and removed. Cancels any pending future so a dropped schedule stops firing.
     */
    public boolean cancel(String taskId) {
        // Removing first means a fire already in progress finds no entry, so its computeIfPresent
        // re-adds nothing.
        ScheduledTask removed = tasks.remove(taskId);
        if (removed == null) return false;
        // cancel(false) stops future runs but lets a fire already in progress finish without an
        // interrupt.
        if (removed.future != null) removed.future.cancel(false);
        return true;
    }

    /**
     * Pause a scheduled task by id. Cancels the pending future and marks the
     * task {@code paused}; the in-memory entry stays. Returns false if no
     * such task exists.
     */
    public boolean pauseTask(String taskId) {
        ScheduledTask t = tasks.get(taskId);
        if (t == null) return false;
        // The record stays in the map with its old nextFireAt and the cancelled future, so
        // nextFireMs keeps returning that stored time while the task is paused.
        if (t.future != null) t.future.cancel(false);
        tasks.put(taskId, t.withStatus("paused"));
        return true;
    }

    /**
     * Resume a paused task by id. Re-registers the task from its stored
     * schedule so it fires again. Returns false if no such task exists OR it
     * is not currently {@code paused}.
     */
    public boolean resumeTask(String taskId) {
        ScheduledTask t = tasks.get(taskId);
        if (t == null || !"paused".equals(t.status)) return false;
        // Re-registration parses the stored schedule text again, so delays restart from now: "in
        // 30 minutes" waits another 30 minutes. The new record is "active" with a fresh createdAt.
        registerTask(taskId, t.name, t.topic, t.schedule, t.payload);
        return true;
    }

    /**
     * Millisecond epoch of the next fire for a task, or -1 if unknown.
     */
    public long nextFireMs(String taskId) {
        ScheduledTask t = tasks.get(taskId);
        // Reads the stored field whatever the status. A one-time task is removed once it fires, so
        // after that the result is -1.
        return t == null ? -1L : t.nextFireAt;
    }

    /**
     * Register the resolved schedule against the scheduler executor. Recurring
     * schedules (every N ..., hourly, daily) fire repeatedly; everything else
     * fires once. Mirrors the create tool's interval/delay resolution.
     */
    private void registerTask(String taskId, String name, String topic, String schedule, String payload) {
        // Any positive period makes the task recurring; parseInterval returns -1 for text it does
        // not recognise.
        long intervalMs = parseInterval(schedule);
        boolean recurring = intervalMs > 0;
        // Most recurring forms hold no "in N" and no time, so parseDelay falls to its 60 000 ms
        // default. For example, "every 5 minutes" first fires after 1 minute and then every 300
        // 000 ms.
        long initialDelay = parseDelay(schedule);

        // "daily at HH:MM" also recurs every 24h after the first delayed fire.
        if (schedule.toLowerCase().contains("daily at")) {
            recurring = true;
            intervalMs = 86_400_000L;
            initialDelay = parseDelay(schedule);
        }

        long nextFireAt = System.currentTimeMillis() + initialDelay;
        // The runnable captures this record, whose future is still null. fireTask therefore reads
        // the current map entry to reach the live future.
        ScheduledTask base = new ScheduledTask(taskId, name, topic, schedule, payload,
                recurring, intervalMs, "active", System.currentTimeMillis(), nextFireAt, null);

        ScheduledFuture<?> future;
        if (recurring) {
            // Fixed rate counts from the scheduled start times, so the k-th later fire aims at
            // initialDelay + k × intervalMs after registration.
            future = executor.scheduleAtFixedRate(() -> fireTask(base),
                    initialDelay, intervalMs, TimeUnit.MILLISECONDS);
        } else {
            future = executor.schedule(() -> fireTask(base),
                    initialDelay, TimeUnit.MILLISECONDS);
        }
        // The stored copy carries the future, so cancel and pause can stop it.
        tasks.put(taskId, base.withFuture(future, nextFireAt));
    }

    @Override
    public String pluginId() {
        return "scheduler";
    }

    @Override
    public String displayName() {
        return "Task Scheduler";
    }

    @Override
    public String description() {
        return "Schedule pipeline triggers at specific times or recurring intervals. Cron-like scheduling: daily, hourly, weekly, or custom intervals.";
    }

    @Override
    public boolean isConnected() {
        // Connected means only that an event bus has been set; the bus itself is not probed.
        return eventBus != null;
    }

    @Override
    public List<ConfigField> getConfigFields() {
        return List.of(
            new ConfigField("timezone", "Timezone", "text", false,
                "e.g. Europe/Paris, America/New_York, UTC (default: UTC)")
        );
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        // A missing key gives "UTC". ZoneId.of throws for an unknown id such as "Mars/Base", so a
        // bad zone fails initialize rather than a later parse.
        this.timezone = config.getOrDefault("timezone", "UTC");
        // Validate timezone
        ZoneId.of(timezone);
        log.info("Scheduler plugin initialized (timezone: {})", timezone);
    }

    @Override
    public List<McpTool> getTools() {
        // Builds a new set of tools on each call. Each inner class reads the plugin's shared tasks
        // map, executor and timezone.
        return List.of(
            new CreateScheduleTool(),
            new ListSchedulesTool(),
            new DeleteScheduleTool(),
            new PauseScheduleTool(),
            new ResumeScheduleTool()
        );
    }

    @Override
    public void shutdown() {
        // shutdownNow drops queued runs and interrupts running ones. An executor cannot be
        // restarted, so later scheduling on this instance is rejected.
        executor.shutdownNow();
        // Counted before clearing, so the log shows how many entries were held at shutdown.
        int cancelled = tasks.size();
        tasks.clear();
        log.info("Scheduler plugin shut down ({} tasks cancelled)", cancelled);
    }

    // ── Internal task representation ──────────────────────────────────

    private record ScheduledTask(
        String id,
        String name,
        String topic,
        String schedule,
        String payload,
        boolean recurring,
        long intervalMs,
        String status, // active, paused
        long createdAt,
        long nextFireAt,
        ScheduledFuture<?> future
    ) {
        /**
         * Copies the record with a new status, keeping every other field, including the future.
         */
        ScheduledTask withStatus(String newStatus) {
            return new ScheduledTask(id, name, topic, schedule, payload, recurring, intervalMs,
                newStatus, createdAt, nextFireAt, future);
        }
        /**
         * Copies the record with a new future and next fire time, keeping its status and
         * createdAt.
         */
        ScheduledTask withFuture(ScheduledFuture<?> newFuture, long newNextFire) {
            return new ScheduledTask(id, name, topic, schedule, payload, recurring, intervalMs,
                status, createdAt, newNextFire, newFuture);
        }
    }

    /**
     * Runs on an executor thread for each scheduled fire. The argument is the record captured at
     * scheduling time, so only its identity and settings are trusted; the fire time and future are
     * updated through the current map entry.
     */
    private void fireTask(ScheduledTask task) {
        // With no bus set, nothing is published and the map entry is left unchanged, so a one-time
        // task stays listed.
        if (eventBus == null) return;
        // Single-leader execution. If this node is not the leader, suppress
        // the fire — but keep a recurring task scheduled so it fires once
        // this node becomes leader.
        if (!isLeader.getAsBoolean()) {
            log.debug("Scheduler: standby node — suppressing fire of '{}' (leader-only)", task.name);
            if (task.recurring) {
                // A standby node still advances nextFireAt by one period, so listings keep pace
                // with the executor. A one-time task's single run is spent, so its entry is
                // removed and the listener is not told.
                long nextFire = System.currentTimeMillis() + task.intervalMs;
                tasks.computeIfPresent(task.id, (k, cur) -> cur.withFuture(cur.future, nextFire));
            } else {
                tasks.remove(task.id);
            }
            return;
        }
        try {
            // A blank payload is replaced by a small JSON trigger object. Backslashes are escaped
            // before quotes so that the backslashes added for quotes are not doubled: a name a"b
            // becomes a\"b. The time is Instant.now() in ISO-8601 UTC form.
            String value = task.payload.isBlank()
                    ? "{\"trigger\":\"scheduled\",\"task\":\"" + task.name.replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"time\":\"" + Instant.now() + "\"}"
                    : task.payload;

            // The key is "scheduler:" plus the task name, so tasks that share a name share a key.
            eventBus.publish(task.topic, "scheduler:" + task.name, value);
            log.info("Scheduler fired: {} → topic {}", task.name, task.topic);

            if (task.recurring) {
                // The next fire is measured from after the publish, not from the executor's
                // fixed-rate slot. For example, a publish finishing at 10:00:00.250 with a 300 000
                // ms period records 10:05:00.250.
                long nextFire = System.currentTimeMillis() + task.intervalMs;
                // Keeps cur.future because the captured record's future is null. If the task was
                // cancelled in the meantime, the entry is absent and nothing is re-added.
                tasks.computeIfPresent(task.id, (k, cur) -> cur.withFuture(cur.future, nextFire));
            } else {
                tasks.remove(task.id);
            }
            // Read once into a local so a concurrent setFireListener cannot swap it between the
            // check and the call. A one-time entry was just removed, so its listener receives -1.
            var listener = fireListener;
            if (listener != null) listener.accept(task.id, nextFireMs(task.id));
        } catch (Exception e) {
            // Catching here matters for recurring tasks, because an exception escaping a
            // scheduleAtFixedRate run would suppress all later runs. Only the message is logged,
            // without the stack trace.
            log.error("Scheduler task {} failed: {}", task.name, e.getMessage());
        }
    }

    private long parseInterval(String schedule) {
        // Lower-cased and trimmed, so "Every Hour " matches. The fixed words must be the whole
        // string, while numeric forms may sit anywhere in it because find is used.
        String s = schedule.toLowerCase().trim();

        // Predefined
        if (s.equals("hourly") || s.equals("every hour")) return 3_600_000L;
        if (s.equals("daily") || s.equals("every day")) return 86_400_000L;
        if (s.equals("weekly") || s.equals("every week")) return 604_800_000L;

        // "every N minutes/hours/days"
        var m = java.util.regex.Pattern.compile("every\\s+(\\d+)\\s*(min|minute|hour|day|week|sec|second)s?").matcher(s);
        if (m.find()) {
            // Takes digits only, with no sign. A digit run too long for a long makes parseLong
            // throw, and the exception reaches the caller.
            long n = Long.parseLong(m.group(1));
            // Unit words may be singular or plural, and because the shorter alternative comes
            // first, "minutes" yields group "min". Example: "every 2 hours" gives 2 × 3 600 000 =
            // 7 200 000.
            return switch (m.group(2)) {
                case "sec", "second" -> n * 1000;
                case "min", "minute" -> n * 60_000;
                case "hour" -> n * 3_600_000;
                case "day" -> n * 86_400_000;
                case "week" -> n * 604_800_000;
                default -> -1;
            };
        }

        return -1; // Not recurring
    }

    private long parseDelay(String schedule) {
        // Normalised the same way as in parseInterval.
        String s = schedule.toLowerCase().trim();

        // "in N minutes/hours/days"
        var m = java.util.regex.Pattern.compile("in\\s+(\\d+)\\s*(min|minute|hour|day|sec|second)s?").matcher(s);
        // Checked first, so "in 30 minutes" gives 30 × 60 000 = 1 800 000 ms. Weeks are not a unit
        // here, so "in 2 weeks" falls to the 60 000 ms default.
        if (m.find()) {
            long n = Long.parseLong(m.group(1));
            return switch (m.group(2)) {
                case "sec", "second" -> n * 1000;
                case "min", "minute" -> n * 60_000;
                case "hour" -> n * 3_600_000;
                case "day" -> n * 86_400_000;
                default -> n * 60_000;
            };
        }

        // "at HH:MM"
        var atMatch = java.util.regex.Pattern.compile("at\\s+(\\d{1,2}):(\\d{2})").matcher(s);
        // Also matches the "at 09:00" inside "daily at 09:00", so that form is resolved here.
        if (atMatch.find()) {
            // An hour above 23 or a minute above 59 makes withHour or withMinute throw a
            // DateTimeException, which is not caught here.
            int hour = Integer.parseInt(atMatch.group(1));
            int minute = Integer.parseInt(atMatch.group(2));

            var now = java.time.ZonedDateTime.now(java.time.ZoneId.of(timezone));
            // Zeroing seconds and nanos makes the fire land on the minute.
            var target = now.withHour(hour).withMinute(minute).withSecond(0).withNano(0);

            // If already past, schedule for tomorrow
            if (target.isBefore(now)) {
                // Example: at 15:10, "at 14:00" moves the target to tomorrow 14:00, 22 h 50 min
                // ahead, which is 82 200 000 ms. A target equal to now stays today and gives 0 ms.
                target = target.plusDays(1);
            }

            // Instants are compared, so a daylight-saving shift within the day shows up in the
            // returned milliseconds.
            return java.time.Duration.between(now.toInstant(), target.toInstant()).toMillis();
        }

        // "daily at HH:MM"
        var dailyMatch = java.util.regex.Pattern.compile("daily\\s+at\\s+(\\d{1,2}):(\\d{2})").matcher(s);
        if (dailyMatch.find()) {
            int hour = Integer.parseInt(dailyMatch.group(1));
            int minute = Integer.parseInt(dailyMatch.group(2));

            var now = java.time.ZonedDateTime.now(java.time.ZoneId.of(timezone));
            var target = now.withHour(hour).withMinute(minute).withSecond(0).withNano(0);

            if (target.isBefore(now)) {
                target = target.plusDays(1);
            }

            return java.time.Duration.between(now.toInstant(), target.toInstant()).toMillis();
        }

        // ISO datetime
        try {
            // Text not matched above is tried as an ISO local date-time after every "at " is
            // removed, so a leading "at" is accepted. The lower-cased "t" still parses because the
            // ISO formatter is case-insensitive.
            var dt = java.time.LocalDateTime.parse(s.replace("at ", "").trim());
            // The local date-time is read in the configured zone.
            var target = dt.atZone(java.time.ZoneId.of(timezone));
            long delay = java.time.Duration.between(Instant.now(), target.toInstant()).toMillis();
            // Past or near targets are clamped to 1000 ms: a target 30 s ago gives -30 000, which
            // is raised to 1000.
            return Math.max(delay, 1000);
        } catch (Exception e) {
            // Default: 1 minute
            return 60_000;
        }
    }

    // ── Tools ─────────────────────────────────────────────────────────

    private class CreateScheduleTool implements McpTool {
        /**
         * Repeats registerTask's interval and delay resolution inline, then builds a Markdown
         * reply.
         */
        @Override public String name() { return "scheduler.create"; }

        @Override public String description() {
            return """
                Create a scheduled trigger for a pipeline. The scheduler publishes an event \
                to the specified topic at the scheduled time, triggering any pipeline that \
                listens on that topic.

                Schedule formats:
                - Recurring: 'every 5 minutes', 'every 2 hours', 'hourly', 'daily', 'weekly'
                - Daily at specific time: 'daily at 09:00'
                - One-time: 'at 14:30', 'in 30 minutes', 'in 2 hours'
                - ISO datetime: '2025-04-15T09:00'""";
        }

        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("name", "string", "Task name (e.g. 'Morning content publish')", true),
                new ParameterDef("topic", "string", "Topic to publish event to (pipeline input topic)", true),
                new ParameterDef("schedule", "string", "When to trigger: 'every 5 minutes', 'daily at 09:00', 'in 30 minutes', etc.", true),
                new ParameterDef("payload", "string", "Custom JSON payload for the event (optional)", false)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            // Refuses before any task is stored when no bus is set.
            if (eventBus == null) return ToolResult.fail("Event bus not available.");

            // String.valueOf turns a missing or null parameter into the text "null", which the
            // checks below treat as absent.
            String taskName = String.valueOf(params.get("name"));
            String topic = String.valueOf(params.get("topic"));
            String schedule = String.valueOf(params.get("schedule"));
            String payload = params.containsKey("payload") ? String.valueOf(params.get("payload")) : "";

            if (taskName.isBlank() || "null".equals(taskName)) return ToolResult.fail("name is required");
            if (topic.isBlank() || "null".equals(topic)) return ToolResult.fail("topic is required");
            if (schedule.isBlank() || "null".equals(schedule)) return ToolResult.fail("schedule is required");

            String taskId = java.util.UUID.randomUUID().toString().substring(0, 8);

            long intervalMs = parseInterval(schedule);
            boolean recurring = intervalMs > 0;
            long initialDelay = recurring ? parseDelay(schedule) : parseDelay(schedule);

            // Applies the same daily override as registerTask.
            if (schedule.toLowerCase().contains("daily at")) {
                recurring = true;
                intervalMs = 86_400_000;
                initialDelay = parseDelay(schedule);
            }

            long nextFireAt = System.currentTimeMillis() + initialDelay;

            ScheduledFuture<?> future;
            ScheduledTask task;

            if (recurring) {
                task = new ScheduledTask(taskId, taskName, topic, schedule, payload,
                    true, intervalMs, "active", System.currentTimeMillis(), nextFireAt, null);
                final ScheduledTask capturedTask = task;
                future = executor.scheduleAtFixedRate(
                    () -> fireTask(capturedTask),
                    initialDelay, intervalMs, TimeUnit.MILLISECONDS);
                task = task.withFuture(future, nextFireAt);
            } else {
                // One-time tasks store an interval of 0 here, while registerTask stores
                // parseInterval's -1; fireTask reads only the recurring flag.
                task = new ScheduledTask(taskId, taskName, topic, schedule, payload,
                    false, 0L, "active", System.currentTimeMillis(), nextFireAt, null);
                final ScheduledTask capturedTask = task;
                future = executor.schedule(
                    () -> fireTask(capturedTask),
                    initialDelay, TimeUnit.MILLISECONDS);
                task = task.withFuture(future, nextFireAt);
            }

            // Stored only after the future exists, with the future attached so delete and pause
            // can cancel it.
            tasks.put(taskId, task);

            // Shown in the configured zone with its short name, e.g. "UTC" for the default zone.
            String nextFireStr = Instant.ofEpochMilli(nextFireAt)
                .atZone(java.time.ZoneId.of(timezone))
                .format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z"));

            log.info("Scheduler: created task '{}' (id={}, topic={}, schedule={})", taskName, taskId, topic, schedule);

            StringBuilder sb = new StringBuilder();
            sb.append("Scheduled task **").append(taskName).append("** created.\n\n");
            sb.append("- Schedule: ").append(schedule).append(recurring ? " (recurring)" : " (one-time)").append("\n");
            sb.append("- Topic: `").append(topic).append("`\n");
            sb.append("- Next trigger: ").append(nextFireStr).append("\n");
            sb.append("- Task ID: `").append(taskId).append("`");

            return ToolResult.ok(sb.toString());
        }
    }

    private class ListSchedulesTool implements McpTool {
        @Override public String name() { return "scheduler.list"; }
        @Override public String description() {
            return "List all scheduled tasks with their status, schedule, and next trigger time.";
        }
        @Override public List<ParameterDef> parameters() { return List.of(); }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            if (tasks.isEmpty()) return ToolResult.ok("No scheduled tasks.");

            // The size and the value iteration are separate reads of a concurrent map, so under
            // concurrent changes the count and the rows may differ. Iteration order is not
            // defined.
            StringBuilder sb = new StringBuilder(tasks.size() + " task(s):\n\n");
            for (ScheduledTask task : tasks.values()) {
                // For a paused task this is the stored time from before the pause.
                String nextStr = Instant.ofEpochMilli(task.nextFireAt)
                    .atZone(java.time.ZoneId.of(timezone))
                    .format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm z"));

                // Any status other than active or paused gets the stop icon; the code here sets
                // only those two.
                String statusIcon = switch (task.status) {
                    case "active" -> "▶️";
                    case "paused" -> "⏸️";
                    default -> "⏹️";
                };

                sb.append(statusIcon).append(" **").append(task.name).append("**");
                sb.append(" — ").append(task.schedule);
                sb.append(task.recurring ? " (recurring)" : " (one-time)");
                sb.append("\n   Topic: `").append(task.topic).append("`");
                sb.append(" | Next: ").append(nextStr);
                sb.append(" | ID: `").append(task.id).append("`\n\n");
            }

            return ToolResult.ok(sb.toString());
        }
    }

    private class DeleteScheduleTool implements McpTool {
        @Override public String name() { return "scheduler.delete"; }
        @Override public String description() {
            return "Remove a scheduled task. The task will no longer trigger.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("task_id", "string", "Task ID to remove", true)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            String taskId = String.valueOf(params.get("task_id"));
            if (taskId.isBlank() || "null".equals(taskId)) return ToolResult.fail("task_id is required");

            // Follows the same steps as cancel(): remove first, then cancel the future without
            // interrupting a running fire.
            ScheduledTask task = tasks.remove(taskId);
            if (task == null) return ToolResult.fail("Task not found: " + taskId);

            if (task.future != null) task.future.cancel(false);
            log.info("Scheduler: deleted task '{}' (id={})", task.name, taskId);

            return ToolResult.ok("Task **" + task.name + "** deleted.");
        }
    }

    private class PauseScheduleTool implements McpTool {
        @Override public String name() { return "scheduler.pause"; }
        @Override public String description() {
            return "Pause a recurring scheduled task. It will not trigger until resumed.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("task_id", "string", "Task ID to pause", true)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            String taskId = String.valueOf(params.get("task_id"));
            if (taskId.isBlank() || "null".equals(taskId)) return ToolResult.fail("task_id is required");

            ScheduledTask task = tasks.get(taskId);
            if (task == null) return ToolResult.fail("Task not found: " + taskId);

            // Any task can be paused here, one-time ones included. The resume tool below refuses
            // one-time tasks, while resumeTask accepts them.
            if (task.future != null) task.future.cancel(false);
            tasks.put(taskId, task.withStatus("paused"));

            log.info("Scheduler: paused task '{}' (id={})", task.name, taskId);
            return ToolResult.ok("Task **" + task.name + "** paused.");
        }
    }

    private class ResumeScheduleTool implements McpTool {
        @Override public String name() { return "scheduler.resume"; }
        @Override public String description() { return "Resume a paused scheduled task."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("task_id", "string", "Task ID to resume", true)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            String taskId = String.valueOf(params.get("task_id"));
            if (taskId.isBlank() || "null".equals(taskId)) return ToolResult.fail("task_id is required");

            ScheduledTask task = tasks.get(taskId);
            if (task == null) return ToolResult.fail("Task not found: " + taskId);
            if (!"paused".equals(task.status)) return ToolResult.fail("Task is not paused.");
            // Only recurring tasks can be resumed here, unlike resumeTask, which re-registers any
            // paused task.
            if (!task.recurring) return ToolResult.fail("Cannot resume a one-time task.");

            // The first fire comes a full period after resume, not at the schedule's own time. For
            // example, "daily at 09:00" resumed at 15:00 next fires at 15:00 the next day and
            // every 24 h after that.
            long nextFireAt = System.currentTimeMillis() + task.intervalMs;
            ScheduledTask resumed = task.withStatus("active");
            ScheduledFuture<?> future = executor.scheduleAtFixedRate(
                () -> fireTask(resumed),
                task.intervalMs, task.intervalMs, TimeUnit.MILLISECONDS);

            // Replaces the paused record and carries the new future, so delete and pause can
            // cancel it.
            tasks.put(taskId, resumed.withFuture(future, nextFireAt));
            log.info("Scheduler: resumed task '{}' (id={})", task.name, taskId);
            // Integer division: a 30-second period reports 0 minutes, and an hourly one reports
            // 60.
            return ToolResult.ok("Task **" + task.name + "** resumed. Next trigger in " + (task.intervalMs / 60_000) + " minutes.");
        }
    }
}
