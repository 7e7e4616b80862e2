/*
 * Drives the schedule service against an on-disk store and the scheduler plugin. Schedules of two
 * kinds are created, paused, re-armed after a simulated restart, resumed and deleted. A second
 * case uses the plugin alone with an event bus, to show that a cancelled recurring task stays
 * cancelled after it has fired. A third checks request validation and how schedule kinds map to
 * plugin expressions. Every plugin that is initialized here is shut down in a finally block.
 */
package com.cydato.pulse.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydato.pulse.event.PulseEventBus;
import com.cydato.pulse.mcp.SchedulerPlugin;
import com.cydato.pulse.persistence.PulseStore;

import java.nio.file.Path;
import java.sql.DriverManager;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PulseScheduleServiceTest {

    @TempDir
    Path dir;

    @Test
    void schedulesPersistPauseAndReArmOnlyWhenActive() throws Exception {
        SchedulerPlugin plugin = new SchedulerPlugin();
        // A second, separately initialized plugin plays the restarted process: it shares the
        // store, but its timers come only from reArmPersisted reading that store.
        SchedulerPlugin restarted = new SchedulerPlugin();
        plugin.initialize(Map.of());
        restarted.initialize(Map.of());
        try (PulseStore store = PulseStore.open(dir.resolve("pulse").toString())) {
            PulseScheduleService service = new PulseScheduleService(
                    new PulseScheduleStore(store.scheduleDataSource()), plugin);
            PulseSchedule a = service.create(new PulseScheduleService.CreateRequest(
                    "tick", null, "ticks", PulseSchedule.Kind.INTERVAL, "every 5 minutes", null, "{}"));
            PulseSchedule b = service.create(new PulseScheduleService.CreateRequest(
                    "report", null, "reports", PulseSchedule.Kind.DAILY, "09:00", "Europe/Berlin", null));
            assertEquals("UTC", a.timezone());
            assertNotNull(a.nextRunAt());

            // pause returns the updated row with nextRunAt cleared, and the get shows the paused
            // status was persisted, not only returned.
            PulseSchedule paused = service.pause(b.id()).orElseThrow();
            assertEquals(PulseSchedule.STATUS_PAUSED, service.get(b.id()).orElseThrow().status());
            assertNull(paused.nextRunAt());

            // After a restart only the active schedule is armed again.
            PulseScheduleService again = new PulseScheduleService(
                    new PulseScheduleStore(store.scheduleDataSource()), restarted);
            // Of the two persisted schedules only the active one is armed, so the count is 1; the
            // paused one reads -1 from nextFireMs, the value the plugin gives for an id with
            // nothing scheduled.
            assertEquals(1, again.reArmPersisted());
            assertTrue(restarted.nextFireMs(a.id()) > 0);
            assertEquals(-1L, restarted.nextFireMs(b.id()));

            // Resume works through the new service instance, since the status lives in the shared
            // store.
            assertEquals(PulseSchedule.STATUS_ACTIVE, again.resume(b.id()).orElseThrow().status());
            // delete returns true only when a row was removed; the repeat finds nothing and
            // returns false, leaving the one resumed schedule in the list.
            assertTrue(again.delete(a.id()));
            assertFalse(again.delete(a.id()));
            assertEquals(1, again.list().size());
        } finally {
            // Both plugins are shut down even when an assertion fails, so no scheduler work
            // outlives the test.
            plugin.shutdown();
            restarted.shutdown();
        }
    }

    @Test
    void aCancelledRecurringTaskStaysCancelledAfterItHasFired() throws Exception {
        SchedulerPlugin plugin = new SchedulerPlugin();
        plugin.initialize(Map.of());
        try (PulseEventBus bus = new PulseEventBus(DriverManager.getConnection(
                "jdbc:h2:mem:scheduler-bus-" + System.nanoTime() + ";DB_CLOSE_DELAY=-1"))) {
            plugin.setEventBus(bus);
            CountDownLatch fired = new CountDownLatch(1);
            // The listener counts the latch down on a firing, so the await below proves the
            // recurring task ran at least once before it is cancelled.
            plugin.setFireListener((id, next) -> fired.countDown());
            String id = plugin.schedule("tick", "ticks", "every 1 second in 1 second", null);
            assertTrue(fired.await(10, TimeUnit.SECONDS));

            assertTrue(plugin.cancel(id));
            // Sleeping 1.5 s spans more than one one-second period, so a task that re-armed itself
            // after firing would show a positive next fire time.
            Thread.sleep(1500);
            assertEquals(-1L, plugin.nextFireMs(id), "the cancelled task neither fires nor comes back");
        } finally {
            plugin.shutdown();
        }
    }

    @Test
    void requestsAreValidatedAndKindsMapToPluginExpressions() {
        // This ONCE request is rejected in the CreateRequest constructor itself, so validation
        // happens before any service or store is involved.
        assertThrows(IllegalArgumentException.class, () -> new PulseScheduleService.CreateRequest(
                "x", null, "t", PulseSchedule.Kind.ONCE, "2026-06-15 14:30", null, null));
        // An unknown zone id is likewise refused at construction.
        assertThrows(IllegalArgumentException.class, () -> new PulseScheduleService.CreateRequest(
                "x", null, "t", PulseSchedule.Kind.DAILY, "09:00", "Mars/Olympus", null));
        // pluginExpression translates stored rows: a CRON row firing every fifteenth minute
        // becomes an interval phrase, and a WEEKLY row with a day and a time becomes the daily
        // phrase with the day dropped.
        assertEquals("every 15 minutes", PulseScheduleService.pluginExpression(row(PulseSchedule.Kind.CRON, "*/15 * * * *")));
        assertEquals("daily at 09:00", PulseScheduleService.pluginExpression(row(PulseSchedule.Kind.WEEKLY, "MON 09:00")));
    }

    /**
     * Builds a minimal ACTIVE row in UTC with nulls elsewhere; only kind and expression vary
     * between calls.
     */
    private static PulseSchedule row(PulseSchedule.Kind kind, String expression) {
        return new PulseSchedule("id", "n", null, "t", kind, expression, "UTC", null,
                PulseSchedule.STATUS_ACTIVE, null, null, null, null);
    }
}
