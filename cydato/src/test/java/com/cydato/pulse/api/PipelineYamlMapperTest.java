/*
 * Checks that exporting a pipeline to YAML keeps an ordinary step config key such as chatId but
 * drops the botToken value. The YAML is passed as the failure message so it can be read when a
 * check fails.
 */
package com.cydato.pulse.api;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PipelineYamlMapperTest {

    @Test
    void exportLeavesOutABotToken() {
        String yaml = PipelineYamlMapper.toYaml(Map.of("name", "alerts"), List.of(Map.of("name", "notify",
                "config", Map.of("chatId", "42", "botToken", "123456:SECRET"))));
        assertTrue(yaml.contains("chatId"), yaml);
        assertFalse(yaml.contains("123456:SECRET"), yaml);
    }
}
