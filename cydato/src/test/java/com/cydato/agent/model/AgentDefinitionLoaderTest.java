/*
 * Checks that AgentDefinitionLoader turns a YAML file into an AgentDefinition, and that an invalid
 * file fails with one exception listing every problem found. Each test writes a YAML text block
 * into a temporary directory and calls loadFromFile on it.
 */
package com.cydato.agent.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydato.common.model.AgentDefinition;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgentDefinitionLoaderTest {

    @Test
    void loadsYamlDefinition(@TempDir Path dir) throws Exception {
        // The text block sets no token limit, so the 4096 asserted below is the loader's default.
        Path file = Files.writeString(dir.resolve("fraud.yaml"), """
                agent:
                  name: fraud-detector
                  description: Flags payments
                  triggers:
                    - topic: payments.inbound
                  reasoning:
                    engine: llm
                    model: gemma3
                    temperature: 0.3
                  tools: [lookup_customer]
                  owner: team-risk
                """);
        AgentDefinition def = new AgentDefinitionLoader().loadFromFile(file);
        assertEquals("fraud-detector", def.getName());
        assertEquals("payments.inbound", def.getTriggers().get(0).getTopic());
        assertEquals("gemma3", def.getReasoning().getModel());
        // 0.3 parsed from YAML and the literal 0.3 are the same double, so an exact comparison
        // works.
        assertEquals(0.3, def.getReasoning().getTemperature());
        assertEquals(4096, def.getReasoning().getMaxTokens());
        assertEquals("lookup_customer", def.getTools().get(0));
    }

    @Test
    void reportsEveryProblemAtOnce(@TempDir Path dir) throws Exception {
        // The file has no triggers and a temperature of 3; exactly three errors must come back in
        // one exception, one of them naming triggers.
        Path file = Files.writeString(dir.resolve("bad.yaml"), """
                agent:
                  name: bad
                  reasoning:
                    engine: llm
                    temperature: 3
                """);
        var e = assertThrows(AgentDefinitionLoader.AgentDefinitionValidationException.class,
                () -> new AgentDefinitionLoader().loadFromFile(file));
        // The error list is the failure message, so a wrong count shows which problems were found.
        assertEquals(3, e.getErrors().size(), e.getErrors().toString());
        assertTrue(e.getErrors().stream().anyMatch(s -> s.contains("triggers")));
    }
}
