package com.cydato.pulse.deployment.ha;

import static org.junit.jupiter.api.Assertions.*;

import com.cydato.pulse.deployment.DeploymentConfig;
import com.cydato.pulse.deployment.DeploymentConfigStore;
import com.cydato.pulse.deployment.DeploymentMode;
import com.cydato.pulse.license.EntitlementStore;
import com.cydato.pulse.license.FeatureGate;
import com.cydato.pulse.license.LicenseVerifier;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HaActivationTest {

    @Test
    void freeEditionActivationPausesOnLicenceAndPersistsAcrossRestart(@TempDir Path dir) throws Exception {
        try (ServerSocket peer = new ServerSocket(0)) {
            DeploymentConfigStore configs = new DeploymentConfigStore(dir.resolve("deployment"));
            assertEquals(DeploymentMode.ALL_LOCAL, configs.load().mode());
            DeploymentConfig desired = new DeploymentConfig(DeploymentMode.HYBRID, true,
                    List.of("127.0.0.1:" + peer.getLocalPort()), null, null, null, null);
            configs.save(desired);
            DeploymentConfigStore reread = new DeploymentConfigStore(dir.resolve("deployment"));
            assertEquals(desired, reread.load());

            EntitlementStore entitlements = new EntitlementStore(dir, LicenseVerifier.fromClasspath());
            entitlements.load();
            FeatureGate gate = new FeatureGate(entitlements);
            assertFalse(gate.haEnabled());

            HaActivationOrchestrator orchestrator = new HaActivationOrchestrator(
                    HaActivationOrchestrator.defaultStages(() -> null), new HaActivationStateStore(dir.resolve("ha")));
            StageContext ctx = new StageContext(reread.load(), gate, null);

            HaActivationState paused = orchestrator.start(ctx);
            assertEquals(HaActivationState.Status.PAUSED, paused.status());
            assertEquals("license-check", paused.currentStageId());
            assertEquals(StageVerdict.BLOCKED, paused.completed().get(0).verdict());
            assertThrows(IllegalStateException.class, () -> orchestrator.confirm("storage-backend", ctx));

            HaActivationOrchestrator restarted = new HaActivationOrchestrator(
                    HaActivationOrchestrator.defaultStages(() -> null), new HaActivationStateStore(dir.resolve("ha")));
            assertEquals(paused.activationId(), restarted.current().orElseThrow().activationId());

            HaActivationState next = restarted.confirm("license-check", ctx);
            assertEquals("storage-backend", next.currentStageId());
            assertEquals(HaActivationState.Status.PAUSED, next.status());

            HaActivationState afterPeers = restarted.confirm("storage-backend", ctx);
            assertEquals("advisory-lock-probe", afterPeers.currentStageId());
            assertTrue(afterPeers.completed().stream().anyMatch(
                    r -> r.stageId().equals("peer-reachability") && r.verdict() == StageVerdict.SUCCESS));

            HaActivationState cancelled = restarted.cancel(ctx);
            assertEquals(HaActivationState.Status.ROLLED_BACK, cancelled.status());
            assertNull(cancelled.currentStageId());
        }
    }
}
