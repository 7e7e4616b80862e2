/*
 * Exercises the template wizard over the templates loaded from the classpath. One test checks that
 * substituting config values fills node fields and puts the deploy id into topic names. The other
 * checks that describing a template reports its required plugins, and that applying prerequisites
 * fails while a plugin is missing. Each test builds a fresh service through the shared factory,
 * backed by an embedded MCP server whose event log lives in the test's temporary directory.
 */
package com.cydato.pulse.api.template;

import com.cydato.pulse.broker.LiteEventLog;
import com.cydato.pulse.mcp.EmbeddedMcpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The wizard over the bundled templates. */
class TemplateWizardServiceTest {

    @TempDir Path tmp;

    private TemplateWizardService wizard() throws Exception {
        // The embedded server's event log is written under the injected temporary directory, so no
        // state carries between tests.
        EmbeddedMcpServer mcp = new EmbeddedMcpServer(new LiteEventLog(tmp));
        // No plugin can be built: every requirement stays uninstalled.
        return new TemplateWizardService(PipelineTemplateRegistry.loadFromClasspath(), mcp, id -> null,
                new McpPackRegistry(), null, null, null);
    }

    @Test
    @SuppressWarnings("unchecked")
    void substitutesConfigIntoNodesAndScopesTopicsPerDeploy() throws Exception {
        TemplateWizardService w = wizard();
        // The deploy id is folded into topic names: template "brand-monitoring" with deploy "d1"
        // gives the second node the input topic "brand-monitoring-d1-mentions-raw".
        List<Map<String, Object>> nodes = w.substituteNodes("brand-monitoring", Map.of("brandName", "Acme"), "d1");
        Map<String, Object> cfg = (Map<String, Object>) nodes.get(1).get("config");
        assertTrue(String.valueOf(cfg.get("systemPrompt")).contains("mention of Acme"));
        assertEquals("brand-monitoring-d1-mentions-raw", cfg.get("inputTopic"));

        // The shorter overload, given no config values, must fail rather than return nodes.
        assertThrows(IllegalArgumentException.class, () -> w.substituteNodes("brand-monitoring", Map.of()));
    }

    @Test
    void reportsMissingPluginsAndFailsPrerequisitesWithoutThem() throws Exception {
        TemplateWizardService w = wizard();
        TemplateWizardService.WizardState state = w.describe("brand-monitoring").orElseThrow();
        assertTrue(state.llmRequired());
        assertEquals("slack", state.plugins().get(0).pluginId());
        assertFalse(state.plugins().get(0).installed());

        // The factory's plugin lookup returns null for every id, so the required plugin can't be
        // installed and the prerequisite step must report failure instead of throwing.
        TemplateWizardService.DeployResult r = w.applyPrerequisites("brand-monitoring",
                new TemplateWizardService.DeployRequest(null, Map.of(), Map.of("brandName", "Acme"), false),
                e -> { }, "u1");
        assertFalse(r.success());
        // An unknown template id yields an empty Optional rather than an exception.
        assertTrue(w.describe("nope").isEmpty());
    }
}
