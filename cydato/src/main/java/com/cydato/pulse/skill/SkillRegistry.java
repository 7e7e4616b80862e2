/*
 * Keeps skills in memory by id and turns each enabled skill's trigger string into either a
 * fixed-rate task on a private scheduler or a broker topic subscription. Every firing, including
 * manual triggers, goes through executeSkill, which hands the skill to the installed executor or
 * else publishes it on the broker. For each id, the scheduled future or an unsubscribe action is
 * kept so that scheduling a skill can first undo its earlier schedule. register and
 * setEnabled(true) schedule; remove and setEnabled(false) unschedule.
 */
package com.cydato.pulse.skill;

import com.cydato.pulse.broker.LiteEventLog;
import com.cydato.pulse.broker.LiteSegment;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Skill Registry + Scheduler — time-based / event-driven task execution.
 * <p>
 *   Triggers: "interval:PT5M" (ISO-8601 duration, every 5 min),
 *             "event:email.received" (on broker event), "heartbeat" (every 10s).
 *             "cron:..." triggers are stored but not scheduled.
 */
public final class SkillRegistry {
    private static final Logger log = LoggerFactory.getLogger(SkillRegistry.class);

    public record Skill(String id, String name, String description,
                              String trigger, String action,
                              Map<String, String> config, boolean enabled) {}

    /**
     * Pluggable executor for skill actions. When {@code null} (default),
     * the scheduler degrades to broker-only dispatch.
     */
    @FunctionalInterface
    public interface SkillExecutor {
        /** Runs the skill's action with the trigger metadata. */
        void execute(SkillRegistry.Skill skill, Map<String, Object> triggerContext);
    }

    private final ConcurrentHashMap<String, Skill> skills = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, ScheduledFuture<?>> scheduledSkills = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Runnable> eventSubscriptions = new ConcurrentHashMap<>();
    private final ScheduledExecutorService scheduler;
    private final LiteEventLog broker;
    private volatile SkillExecutor executor;

    public SkillRegistry(LiteEventLog broker) {
        this.broker = broker;
        // The scheduler's two threads are virtual threads named by thread id, and all interval and
        // heartbeat runs share them. Event-driven runs happen on whatever thread the broker calls
        // listeners on, and trigger runs on the caller's thread.
        this.scheduler = Executors.newScheduledThreadPool(2, r -> {
            Thread t = Thread.ofVirtual().unstarted(r);
            t.setName("skill-" + t.threadId());
            return t;
        });
        // Runs last because registering the enabled heartbeat builtin schedules it at once, which
        // needs the scheduler and broker already set.
        registerBuiltins();
    }

    /**
     * Install a real executor. Set to {@code null} or never call to
     * use the broker-only fallback (publish to
     * {@code pulse.skill.&lt;id&gt;}).
     */
    public void setExecutor(SkillExecutor executor) {
        // The field is volatile and read once per run, so a change applies from the next firing.
        this.executor = executor;
    }

    /** Register a new skill. */
    public void register(Skill skill) {
        skills.put(skill.id(), skill);
        if (skill.enabled()) schedule(skill);
        log.info("Skill registered: {} ({})", skill.name(), skill.trigger());
    }

    /** Enable or disable a skill. */
    public void setEnabled(String skillId, boolean enabled) {
        var skill = skills.get(skillId);
        if (skill == null) return;
        // Skill is an immutable record, so a copy with the new flag is stored. Existing timers and
        // listeners capture the old instance, which is why the updated one is rescheduled rather
        // than left in place.
        var updated = new Skill(skill.id(), skill.name(), skill.description(),
                skill.trigger(), skill.action(), skill.config(), enabled);
        skills.put(skillId, updated);
        if (enabled) schedule(updated);
        else unschedule(skillId);
    }

    /** List all skills. */
    public List<Skill> listSkills() { return List.copyOf(skills.values()); }

    /** Get a skill by ID. */
    public Optional<Skill> getSkill(String id) { return Optional.ofNullable(skills.get(id)); }

    /** Remove a skill. */
    public void remove(String skillId) {
        unschedule(skillId);
        skills.remove(skillId);
    }

    /** Manually trigger a skill. */
    public void trigger(String skillId) {
        var skill = skills.get(skillId);
        if (skill != null) executeSkill(skill);
    }

    /** Shutdown scheduler. */
    public void shutdown() {
        scheduler.shutdown();
        try {
            if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) scheduler.shutdownNow();
        } catch (InterruptedException e) { scheduler.shutdownNow(); }
    }

    private void schedule(Skill skill) {
        // Cancels any earlier timer or subscription for this id, so registering or enabling the
        // same id twice never leaves two of them running.
        unschedule(skill.id());
        var trigger = skill.trigger();

        if (trigger.startsWith("interval:")) {
            // For example, "interval:PT5M" gives 300000 ms, and the first run comes one full
            // period after scheduling. Malformed text throws DateTimeParseException, and PT0S
            // yields 0, which scheduleAtFixedRate rejects with IllegalArgumentException. Both
            // propagate to register or setEnabled.
            long ms = Duration.parse(trigger.substring("interval:".length())).toMillis();
            var future = scheduler.scheduleAtFixedRate(() -> executeSkill(skill), ms, ms, TimeUnit.MILLISECONDS);
            scheduledSkills.put(skill.id(), future);
        } else if (trigger.equals("heartbeat")) {
            var future = scheduler.scheduleAtFixedRate(() -> executeSkill(skill), 10_000, 10_000, TimeUnit.MILLISECONDS);
            scheduledSkills.put(skill.id(), future);
        } else if (trigger.startsWith("event:")) {
            var topic = trigger.substring("event:".length());
            // The topic and event are ignored, so the skill receives only a timestamp context.
            BiConsumer<String, LiteSegment.LiteEvent> listener = (t, event) -> executeSkill(skill);
            broker.subscribe(topic, listener);
            // The same listener instance is captured so that unsubscribe can match it later.
            eventSubscriptions.put(skill.id(), () -> broker.unsubscribe(topic, listener));
        }
        // cron: triggers are not scheduled here
    }

    private void unschedule(String skillId) {
        var subscription = eventSubscriptions.remove(skillId);
        if (subscription != null) subscription.run();
        var future = scheduledSkills.remove(skillId);
        // cancel(false) lets a run already in progress finish.
        if (future != null) future.cancel(false);
    }

    private void executeSkill(Skill skill) {
        try {
            // Copied to a local so that the null check and the call see the same executor.
            var ex = executor;
            if (ex != null) {
                // Dispatch via the configured executor.
                ex.execute(skill, Map.of("timestamp", System.currentTimeMillis()));
            } else {
                // Fallback: publish on broker.
                broker.publish("pulse.skill." + skill.id(),
                        Map.of("skill", skill.id(), "action", skill.action(),
                                "timestamp", System.currentTimeMillis()));
            }
        } catch (Exception e) {
            // Catching here matters for fixed-rate tasks: an exception escaping the runnable would
            // stop all later runs of that skill.
            log.error("Skill '{}' execution failed: {}", skill.id(), e.getMessage());
        }
    }

    private void registerBuiltins() {
        // Built-in heartbeat skill
        register(new Skill("heartbeat", "Heartbeat",
                "24/7 health watchdog — checks system status every 10s",
                "heartbeat", "publish",
                Map.of("topic", "pulse.health"), true));

        // Disabled, and schedule ignores cron triggers, so these two builtins run only through
        // trigger.
        register(new Skill("email-digest", "Email Digest",
                "Daily summary of unread emails at 9 AM",
                "cron:0 9 * * *", "notify",
                Map.of("template", "email-digest"), false));

        register(new Skill("backup", "Auto Backup",
                "Weekly data export every Sunday at 2 AM",
                "cron:0 2 * * SUN", "execute",
                Map.of("tool", "data.export"), false));
    }
}
