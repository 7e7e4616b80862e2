/*
 * Runs a pipeline lifecycle manager against a file-backed H2 store for pipeline and agent data,
 * plus an in-memory event bus. Rows are inserted straight into pulse_pipelines so each pipeline
 * can start in any state with any change time. The test checks that a transition only applies
 * while the pipeline is still in the expected from-state, that the sweep fails only transitional
 * pipelines that changed long enough ago, and that resumeAll restarts agents of running pipelines
 * while marking those with missing agents as failed.
 */
package com.cydato.pulse.pipeline;

import static org.junit.jupiter.api.Assertions.*;

import com.cydato.pulse.agent.PulseAgentConfig;
import com.cydato.pulse.agent.PulseAgentManager;
import com.cydato.pulse.config.PulseConfig;
import com.cydato.pulse.event.PulseEventBus;
import com.cydato.pulse.persistence.h2.H2PulseStore;
import com.cydato.pulse.pipeline.PipelineLifecycleManager.State;
import com.cydato.pulse.security.OrgContext;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PipelineLifecycleTest {

    /**
     * Bypasses the manager so the test can set any state and change time directly; states are
     * written in lower case, changedAt may be null, and every row belongs to the default
     * organisation.
     */
    private static void insertPipeline(DataSource ds, String id, String name, String agentIdsJson,
                                       String state, String changedAt) throws Exception {
        try (Connection c = ds.getConnection(); PreparedStatement ps = c.prepareStatement(
                "INSERT INTO pulse_pipelines (id, name, agent_ids, created_at, lifecycle_state, last_state_changed_at, org_id) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?)")) {
            ps.setString(1, id);
            ps.setString(2, name);
            ps.setString(3, agentIdsJson);
            ps.setString(4, Instant.now().toString());
            ps.setString(5, state);
            ps.setString(6, changedAt);
            ps.setString(7, OrgContext.DEFAULT_ORG_ID);
            ps.executeUpdate();
        }
    }

    @Test
    void transitionsAreGuardedStuckOnesFailAndBootResumeRestartsAgents(@TempDir Path dir) throws Exception {
        try (H2PulseStore db = H2PulseStore.open(dir.resolve("pulse").toString())) {
            PulseEventBus bus = new PulseEventBus(DriverManager.getConnection("jdbc:h2:mem:pl-" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1"));
            PulseAgentManager agents = new PulseAgentManager(bus, db.agentDataSource(), new PulseConfig());
            // The agent is deployed but never started here, so its status later shows whether
            // resume started it.
            String agentId = agents.deploy(new PulseAgentConfig("enricher", "rule-based", "raw", "enriched", "", 1, 0, Map.of()));
            DataSource ds = db.pipelineDataSource();
            PipelineLifecycleManager lifecycle = new PipelineLifecycleManager(ds, agents, db.audit(), null, 1);

            insertPipeline(ds, "p-live", "live", "[\"" + agentId + "\"]", "draft", null);
            assertTrue(lifecycle.transition("p-live", State.DRAFT, State.DEPLOYING, "deploy", "alice"));
            // After the first transition the row is no longer DRAFT, so this stale request is
            // refused with false instead of overwriting DEPLOYING.
            assertFalse(lifecycle.transition("p-live", State.DRAFT, State.RUNNING, "stale", "alice"));
            assertTrue(lifecycle.transition("p-live", State.DEPLOYING, State.RUNNING, "deployed", "alice"));
            assertEquals(State.RUNNING, lifecycle.getState("p-live"));
            // An unknown id returns false rather than throwing, even with a null from-state.
            assertFalse(lifecycle.transition("p-missing", null, State.RUNNING, "", null));

            insertPipeline(ds, "p-stuck", "stuck", "[]", "stopping", Instant.now().minusSeconds(3600).toString());
            insertPipeline(ds, "p-fresh", "fresh", "[]", "stopping", Instant.now().toString());
            // Only p-stuck, changed an hour ago, is failed; p-fresh changed just now and stays
            // STOPPING, and RUNNING p-live is untouched.
            assertEquals(1, lifecycle.sweepStuckTransitions());
            assertEquals(State.FAILED, lifecycle.getState("p-stuck"));
            assertEquals(State.STOPPING, lifecycle.getState("p-fresh"));

            // Marked running but pointing at an agent id that does not exist, so its resume must
            // fail.
            insertPipeline(ds, "p-broken", "broken", "[\"no-such-agent\"]", "running", null);
            // The redeployer works on the same agent manager, so agents it restarts are visible
            // through agents below.
            PipelineLifecycleManager.ResumeSummary summary = lifecycle.resumeAll(new DefaultPipelineRedeployer(agents, null));
            assertEquals(List.of("live"), summary.resumedNames());
            assertEquals(List.of("broken"), summary.failed().stream().map(PipelineLifecycleManager.FailedPipeline::name).toList());
            // The agent was only deployed earlier, so "running" shows that resumeAll started it.
            assertEquals("running", agents.getAgent(agentId).get("status"));
            assertEquals(State.RUNNING, lifecycle.getState("p-live"));
            assertEquals(State.FAILED, lifecycle.getState("p-broken"));
            // Closed inside the try, before the H2 store that backs its agent data source is
            // closed.
            agents.close();
        }
    }
}
