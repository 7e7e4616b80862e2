/*
 * Runs post-validation for decisions that committed while one guardian timed out: the late
 * guardian's vote either upgrades the decision or hands it to remediation, which notifies a human.
 * A second test checks how the guardian diagnostic treats a vote on the diagnosed message versus
 * other messages.
 */
package com.cydato.pulse.pvcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydato.pulse.broker.LiteEventLog;
import com.cydato.pulse.pvcs.GuardianConsensus.Vote;
import com.cydato.pulse.pvcs.PostValidator.PostValidationStatus;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RemediationHandlerTest {

    @TempDir
    Path dir;

    @Test
    void rejectedPostVoteOnADegradedDecisionNotifiesAHumanWhileApprovalOnlyUpgrades() throws Exception {
        try (LiteEventLog broker = new LiteEventLog(dir); PvscRuntime rt = new PvscRuntime(broker)) {
            RemediationHandler remediation = new RemediationHandler(broker);
            // The validator shares the broker with the remediation handler and a diagnostic over
            // the runtime's agent pool, so remediation output can be read back from the broker.
            try (PostValidator validator = new PostValidator(broker, rt.getConsensus(),
                    new GuardianDiagnostic(broker, rt.getAgentPool()), remediation, 60_000)) {
                ContextPassport passport = ContextPassport.create("exec", "payments",
                        "{\"amount\":10}".getBytes(StandardCharsets.UTF_8),
                        ContextPassport.LogicProof.of("code", "model"), null, ContextPassport.CognitiveTTL.defaults());
                // Two accepts and a timeout from g3 form the degraded vote set both requests
                // reuse.
                List<Vote> degraded = List.of(Vote.accept("g1", "", "ok"), Vote.accept("g2", "", "ok"), Vote.timeout("g3"));
                // Separate requests for g3 on m-1 and m-2 let one be approved and one rejected
                // independently.
                validator.requestPostValidation("m-1", "g3", passport, degraded, "h-degraded", 100);
                validator.requestPostValidation("m-2", "g3", passport, degraded, "h-degraded", 100);

                // An accepting post vote approves m-1, produces an upgraded final hash and
                // triggers no remediation.
                var approved = validator.submitPostVote("m-1", Vote.accept("g3", "", "ok")).orElseThrow();
                assertEquals(PostValidationStatus.APPROVED, approved.status());
                assertNotNull(approved.upgradedHFinal());
                assertEquals(0, remediation.getTotalRemediations());

                // A rejecting post vote on m-2 records a critical remediation keeping the original
                // degraded hFinal, publishes one CRITICAL notification, and writes one record to
                // the per-message remediation topic.
                var rejected = validator.submitPostVote("m-2", Vote.reject("g3", "", "Regulatory cap exceeded")).orElseThrow();
                assertEquals(PostValidationStatus.REJECTED, rejected.status());
                var record = remediation.getRemediations().get(0);
                assertEquals(RemediationHandler.Severity.CRITICAL, record.severity());
                assertEquals("h-degraded", record.originalHFinal());
                var notes = broker.read("pulse.notifications", 0, 10);
                assertEquals(1, notes.size());
                assertTrue(new String(notes.get(0).payload(), StandardCharsets.UTF_8).contains("\"priority\":\"CRITICAL\""));
                assertEquals(1, broker.read("pvsc.remediation.m-2", 0, 10).size());

                // m-2 is already resolved, so a further vote returns empty and adds no
                // remediation.
                assertTrue(validator.submitPostVote("m-2", Vote.reject("g3", "", "late")).isEmpty());
                assertEquals(1, remediation.getTotalRemediations());
            }
        }
    }

    @Test
    void aVoteOnTheDiagnosedMessageIsNoActivityElsewhere() throws Exception {
        try (LiteEventLog broker = new LiteEventLog(dir); PvscRuntime rt = new PvscRuntime(broker)) {
            rt.registerPoolAgent("g3", "in", "out", "logic", Set.of("t"), PvscExecutor.passthrough(), p -> Vote.accept("g3", "", "ok"));
            GuardianDiagnostic diagnostic = new GuardianDiagnostic(broker, rt.getAgentPool());
            // The only vote on the broker is g3's on m-1.
            broker.publish("pvsc.votes.m-1", "{\"guardianId\":\"g3\",\"accept\":true}".getBytes(StandardCharsets.UTF_8));
            // For m-1 the vote is on the diagnosed message, so it is not activity elsewhere; for
            // m-2 the same vote counts as activity elsewhere.
            assertFalse(diagnostic.diagnose("g3", "m-1", 100).publishedElsewhere());
            assertTrue(diagnostic.diagnose("g3", "m-2", 100).publishedElsewhere());
        }
    }
}
