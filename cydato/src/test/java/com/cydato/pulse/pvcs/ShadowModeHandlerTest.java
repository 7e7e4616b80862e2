/*
 * Feeds shadow votes for one guardian through the shadow-mode handler and checks when its
 * lifecycle moves from shadow mode to reinstated; every vote, refused or not, is published to
 * pvsc.shadow.votes.
 */
package com.cydato.pulse.pvcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydato.pulse.broker.LiteEventLog;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShadowModeHandlerTest {

    @TempDir
    Path dir;

    @Test
    void shadowVotesAreRecordedWithoutActingUntilFiveAlignedVotesReinstate() throws Exception {
        try (LiteEventLog broker = new LiteEventLog(dir)) {
            GuardianLifecycle lifecycle = new GuardianLifecycle(broker, new PvscConfig());
            ShadowModeHandler shadow = new ShadowModeHandler(broker, lifecycle);
            lifecycle.deploy("g1", "contract-1");

            // A freshly deployed guardian is active, so a shadow vote is refused and its state is
            // unchanged.
            assertFalse(shadow.recordShadowVote("g1", "m-0", true, true).success());
            assertEquals(GuardianState.ACTIVE_GUARDIAN, lifecycle.getGuardian("g1").orElseThrow().state());

            // Suspends the guardian, then puts it in shadow mode, the state in which shadow votes
            // count.
            lifecycle.humanDecision("g1", "SUSPEND");
            lifecycle.startShadowMode("g1");
            GuardianLifecycle.TransitionResult last = null;
            for (int i = 1; i <= 5; i++) {
                // The two flags agree except for m-3, so this batch holds four agreeing votes and
                // leaves the guardian in shadow mode and not eligible.
                last = shadow.recordShadowVote("g1", "m-" + i, i != 3, true);
            }
            assertFalse(last.success());
            assertEquals(GuardianState.SHADOW_MODE, lifecycle.getGuardian("g1").orElseThrow().state());
            assertFalse(shadow.getSummary("g1").orElseThrow().eligibleForReinstatement());

            for (int i = 6; i <= 10; i++) {
                // Five more agreeing votes make it eligible, and the last one reinstates it.
                last = shadow.recordShadowVote("g1", "m-" + i, false, false);
            }
            assertTrue(last.success());
            assertEquals(GuardianState.REINSTATED, last.newState());
            assertTrue(shadow.getSummary("g1").orElseThrow().eligibleForReinstatement());
            // Eleven records: m-0 through m-10, including the refused vote.
            assertEquals(11, broker.read("pvsc.shadow.votes", 0, 20).size());
        }
    }
}
