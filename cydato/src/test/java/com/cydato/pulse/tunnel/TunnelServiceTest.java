/*
 * Runs TunnelService with a shell script placed at the path named by
 * pulse.tunnel.cloudflared.path, so start reads the quick-tunnel URL from the script's output.
 * Checks the running status and advertised URL, that auto-restart is refused in quick mode, and
 * that stop clears both. CloudflaredLocator caches the binary it found, so its cache is cleared
 * after the property is set, and again with the property after each test.
 */
package com.cydato.pulse.tunnel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TunnelServiceTest {

    @TempDir
    Path dir;

    @AfterEach
    void forgetBinary() {
        System.clearProperty("pulse.tunnel.cloudflared.path");
        CloudflaredLocator.clearCache();
    }

    @Test
    void quickTunnelAdvertisesTheParsedUrlAndRefusesAutoRestart() throws Exception {
        // A stand-in cloudflared that prints a quick-tunnel banner and stays alive.
        Path fake = dir.resolve("cloudflared");
        // The URL sits between pipe characters on one output line, and exec lets sleep replace the
        // shell, so the process the service stops is the one still running.
        Files.writeString(fake, "#!/bin/sh\necho \"INF |  https://calm-river-42.trycloudflare.com  |\"\nexec sleep 60\n");
        // The script must carry execute permission to be launched; setExecutable returns false if
        // that could not be set.
        assertTrue(fake.toFile().setExecutable(true));
        System.setProperty("pulse.tunnel.cloudflared.path", fake.toString());
        CloudflaredLocator.clearCache();

        try (TunnelService tunnel = new TunnelService(8080)) {
            assertEquals("https://calm-river-42.trycloudflare.com", tunnel.start());
            assertEquals("RUNNING", tunnel.status().get("state"));
            assertEquals("https://calm-river-42.trycloudflare.com", tunnel.publicUrlForVersionPayload());

            // restartWithBackoff returns null and records why in lastError.
            assertNull(tunnel.restartWithBackoff());
            assertTrue(((String) tunnel.status().get("lastError")).startsWith("Auto-restart refused in QUICK mode"));

            tunnel.stop();
            // After stop the state reads STOPPED and no public URL is advertised.
            assertEquals("STOPPED", tunnel.status().get("state"));
            assertNull(tunnel.publicUrlForVersionPayload());
        }
    }
}
