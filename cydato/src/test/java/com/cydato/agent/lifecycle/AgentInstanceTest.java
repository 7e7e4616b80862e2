/*
 * Checks how an agent instance handles events its reasoning cannot finish, and the file-backed
 * dead-letter store behind it. Each agent test wraps a lambda engine that throws or blocks, feeds
 * it one StreamEvent, then checks error counters, the state store's checkpoint and the dead-letter
 * entries. Entries are reloaded through a fresh FileAgentDlqStore on the same directory, which
 * shows they were written to disk. The last two tests drive FileAgentDlqStore directly, with an
 * oversized failure reason and with a file whose tail was cut short.
 */
package com.cydato.agent.lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydato.agent.reasoning.ReasoningResult;
import com.cydato.agent.state.InMemoryStateStore;
import com.cydato.common.event.StreamEvent;
import com.cydato.common.model.AgentDefinition;
import com.cydato.mcp.gateway.ToolGateway;
import com.cydato.mcp.security.RbacManager;
import com.cydato.mcp.tool.ToolRegistry;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgentInstanceTest {

    /**
     * The engine always throws, so the event must land in the dead-letter store with its payload
     * bytes and must not be checkpointed; this constructor form also takes 5000 and the durable
     * store.
     */
    @Test
    void failedEventGoesToDurableDeadLetterQueue(@TempDir Path dir) {
        AgentDefinition def = new AgentDefinition();
        def.setName("billing");
        InMemoryStateStore state = new InMemoryStateStore();
        AgentInstance agent = new AgentInstance(def, (definition, context) -> {
            throw new IllegalStateException("engine down");
        }, new ToolGateway(new ToolRegistry(), new RbacManager()), state, 5_000, new FileAgentDlqStore(dir));

        StreamEvent event = StreamEvent.builder().id("ev-1").topic("invoices").type("invoice")
                .payload("{\"id\":7}".getBytes(StandardCharsets.UTF_8)).build();
        // A failed event yields no actions.
        assertTrue(agent.processEvent(event).isEmpty());

        assertEquals(1, agent.getTotalErrors());
        assertTrue(state.getCheckpoint("billing").isEmpty(), "a failed event is not checkpointed");
        // A second store over the same directory sees the entry only if it was written to the
        // file.
        var stored = new FileAgentDlqStore(dir).load("billing");
        assertEquals(1, stored.size());
        assertEquals("ev-1", stored.get(0).entry().eventId());
        assertEquals("{\"id\":7}", new String(stored.get(0).payload(), StandardCharsets.UTF_8));
        // Removing by event id through the agent also empties the agent's own queue, as the size
        // check shows.
        assertTrue(agent.removeDlqEntry("ev-1"));
        assertEquals(0, agent.getDeadLetterQueueSize());
    }

    /**
     * Here 100 is passed in the place of the earlier 5000, while the engine blocks on the latch
     * for up to five seconds, so processEvent returns before reasoning does.
     */
    @Test
    void eventThatTimedOutIsNotCheckpointedWhenItsReasoningReturnsLate() throws Exception {
        AgentDefinition def = new AgentDefinition();
        def.setName("billing");
        InMemoryStateStore state = new InMemoryStateStore();
        CountDownLatch release = new CountDownLatch(1);
        AgentInstance agent = new AgentInstance(def, (definition, context) -> {
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return new ReasoningResult("late", List.of(), List.of(), 1.0);
        }, new ToolGateway(new ToolRegistry(), new RbacManager()), state, 100);

        StreamEvent event = StreamEvent.builder().id("ev-1").topic("invoices").type("invoice").build();
        assertTrue(agent.processEvent(event).isEmpty());
        // After the timeout the worker is still blocked on the latch and is still counted as in
        // flight.
        assertEquals(1, agent.getInFlightCount(), "the timed-out task is still running");
        // Releasing the latch lets the late "late" result arrive; the 300 ms sleep gives that task
        // time to finish before the checks.
        release.countDown();
        Thread.sleep(300);

        assertEquals(0, agent.getInFlightCount());
        assertTrue(state.getCheckpoint("billing").isEmpty(), "a dead-lettered event is not checkpointed");
        // The late result must neither count as processed nor write a checkpoint, since the event
        // had already failed.
        assertEquals(0, agent.getTotalProcessed());
    }

    /**
     * A 70,000-character reason is longer than 65,535, so a two-byte length prefix could not hold
     * it; both entries must still reload, and clear must report removing both.
     */
    @Test
    void dlqWithALongFailureReasonReloadsAndClearsAfterRestart(@TempDir Path dir) {
        FileAgentDlqStore store = new FileAgentDlqStore(dir);
        // The third argument to save is null, so these entries carry no payload bytes.
        store.save("billing", new AgentInstance.FailedEvent("ev-1", "invoice", "invoices", "x".repeat(70_000), 1L), null);
        store.save("billing", new AgentInstance.FailedEvent("ev-2", "invoice", "invoices", "engine down", 2L), null);

        assertEquals(2, new FileAgentDlqStore(dir).load("billing").size());
        assertEquals(2, new FileAgentDlqStore(dir).clear("billing"));
    }

    /**
     * Cutting three bytes leaves the ev-2 record incomplete; a later save from a new store must
     * append ev-3 so that load returns ev-1 and ev-3 with nothing from the damaged record.
     */
    @Test
    void dlqKeepsTheEntriesReadBeforeATruncatedTail(@TempDir Path dir) throws Exception {
        FileAgentDlqStore store = new FileAgentDlqStore(dir);
        store.save("billing", new AgentInstance.FailedEvent("ev-1", "invoice", "invoices", "engine down", 1L), null);
        store.save("billing", new AgentInstance.FailedEvent("ev-2", "invoice", "invoices", "engine down", 2L), null);
        Path file = dir.resolve("billing.dlq");
        byte[] bytes = Files.readAllBytes(file);
        // Arrays.copyOf with a shorter length keeps only the first bytes.length - 3 bytes.
        Files.write(file, Arrays.copyOf(bytes, bytes.length - 3));

        new FileAgentDlqStore(dir).save("billing",
                new AgentInstance.FailedEvent("ev-3", "invoice", "invoices", "engine down", 3L), null);
        assertEquals(List.of("ev-1", "ev-3"),
                new FileAgentDlqStore(dir).load("billing").stream().map(e -> e.entry().eventId()).toList());
    }
}
