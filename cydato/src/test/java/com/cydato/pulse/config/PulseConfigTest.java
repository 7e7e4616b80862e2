/*
 * Checks how configuration is loaded from the data directory named by a system property: the
 * profile named by pulse.profile overrides base YAML values, and a value saved with
 * persistOverride is returned by a later load.
 */
package com.cydato.pulse.config;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PulseConfigTest {

    /**
     * Both properties are JVM-wide, so they are cleared after each test to keep other tests on
     * defaults.
     */
    @AfterEach
    void clearProperties() {
        System.clearProperty("pulse.data.dir");
        System.clearProperty("pulse.profile");
    }

    @Test
    void activeProfileOverridesTheBaseAndSavedOverridesAreReadBack(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("pulse-config.yaml"), """
                llm:
                  model: base-model
                profiles:
                  prod:
                    llm:
                      model: prod-model
                """);
        System.setProperty("pulse.data.dir", dir.toString());
        System.setProperty("pulse.profile", "prod");
        assertEquals("prod-model", PulseConfig.load().getLlmModel());

        System.clearProperty("pulse.profile");
        PulseConfig.persistOverride("llm", "apiKey", "saved-key");
        assertEquals("saved-key", PulseConfig.load().getLlmApiKey());
    }
}
