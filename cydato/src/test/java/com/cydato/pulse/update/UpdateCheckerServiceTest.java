/*
 * Starts a local JDK HttpServer that serves a fixed release JSON at one path and points the
 * configured update feed at it. It checks that checkNow parses the tag and the release URL, and
 * that a missing path yields HTTP 404 as the error, which status also returns afterwards. The feed
 * URL is changed on the config after the checker is built, and the next check follows the change.
 * A second test calls parse directly to check the rules of version comparison.
 */
package com.cydato.pulse.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydato.pulse.PulseVersion;
import com.cydato.pulse.config.PulseConfig;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class UpdateCheckerServiceTest {

    @Test
    void checkNowReadsTheConfiguredFeedAndReportsHttpErrors() throws Exception {
        // Port 0 picks a free port; the backlog of 0 lets the system choose its default.
        HttpServer feed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        feed.createContext("/latest", ex -> {
            byte[] body = "{\"tag_name\":\"v9.1.0\",\"html_url\":\"http://localhost/r/9.1.0\"}"
                    .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            // Closing the exchange after writing the full declared length ends the response.
            ex.close();
        });
        feed.start();
        String base = "http://127.0.0.1:" + feed.getAddress().getPort();
        PulseConfig config = new PulseConfig();
        try (UpdateCheckerService checker = new UpdateCheckerService(config)) {
            config.setUpdateFeedUrl(base + "/latest");
            UpdateStatus ok = checker.checkNow();
            assertEquals("v9.1.0", ok.latestVersion());
            assertEquals("http://localhost/r/9.1.0", ok.releaseUrl());
            assertEquals(null, ok.error());

            // No context serves this path, so the server answers 404.
            config.setUpdateFeedUrl(base + "/missing");
            assertEquals("HTTP 404", checker.checkNow().error());
            assertEquals("HTTP 404", checker.status().error());
        } finally {
            feed.stop(0);
        }
    }

    @Test
    void onlyAStrictlyNewerStableReleaseIsAnUpdate() {
        UpdateCheckerService checker = new UpdateCheckerService(new PulseConfig());
        // try with an existing variable closes the checker when the block ends.
        try (checker) {
            // Versions compare by number, not by text: the minor 10 is above 9, so 1.10.0 counts
            // as newer than 1.9.3.
            assertTrue(checker.parse("{\"tag_name\":\"v1.10.0\"}", "1.9.3").updateAvailable());
            // 1.2.0 and 1.2 count as equal, and an equal version is no update.
            assertFalse(checker.parse("{\"tag_name\":\"v1.2.0\"}", "1.2").updateAvailable());
            // A release flagged prerelease is never offered, even with a higher version.
            assertFalse(checker.parse("{\"tag_name\":\"v2.0.0\",\"prerelease\":true}", "1.0.0").updateAvailable());
            // A running SNAPSHOT build is offered no update, even for a higher release.
            assertFalse(checker.parse("{\"tag_name\":\"v2.0.0\"}", "1.0.0-SNAPSHOT").updateAvailable());
            assertEquals("feed missing tag_name", checker.parse("{}", "1.0.0").error());
        }
        // A pre-release suffix does not lift 1.4.2 above 1.4.10, since 2 is below 10.
        assertTrue(PulseVersion.compare("1.4.2-rc1", "1.4.10") < 0);
    }
}
