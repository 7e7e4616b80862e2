/*
 * Checks provider ordering in the LLM provider registry and the on-disk lifecycle of local models.
 * A provider built from config joins the chain, but the local model stays active until
 * setActiveProvider moves the chosen provider to the front. Echo stays last, and it remains as the
 * only provider once the others are removed. Models are downloaded into a directory, found again
 * by a new manager on the same directory, and removed.
 */
package com.cydato.pulse.ai;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LlmProviderRegistryTest {

    @Test
    void configuredProviderJoinsChainBehindLocalModelAndEchoEndsIt() {
        // The provider is configured as "OpenAI" and looked up below as "openai", so its id comes
        // out in lower case.
        LlmProviderRegistry registry = LlmProviderRegistry.fromConfig("OpenAI", "gpt-4o-mini", "sk-test");

        assertEquals("local-gemma4", registry.getActiveProvider().id());
        assertEquals("gpt-4o-mini", registry.getProvider("openai").orElseThrow().model());
        assertEquals(List.of("local-gemma4", "echo"),
                registry.getResolutionChain().stream().map(LlmProviderRegistry.ProviderConfig::id).toList());

        assertTrue(registry.setActiveProvider("openai"));
        // An unknown id returns false and leaves the chain as it was.
        assertFalse(registry.setActiveProvider("nope"));
        assertEquals(List.of("openai", "local-gemma4", "echo"),
                registry.getResolutionChain().stream().map(LlmProviderRegistry.ProviderConfig::id).toList());

        registry.unregister("openai");
        // With both removed, echo is left as the only provider and becomes the active one.
        registry.unregister("local-gemma4");
        assertEquals("echo", registry.getActiveProvider().id());
        assertEquals(List.of("echo"), registry.getResolutionChain().stream().map(LlmProviderRegistry.ProviderConfig::id).toList());
    }

    @Test
    void preparedLocalModelIsDetectedActivatedAndRemoved(@TempDir Path dir) throws Exception {
        LocalModelManager manager = new LocalModelManager(dir);
        assertNull(manager.getActiveModel());
        // download returns a future, and an unknown model id completes it with false rather than
        // throwing.
        assertFalse(manager.download("unknown-model").get());
        // A model cannot be made active before it is installed.
        assertFalse(manager.setActiveModel("gemma4-2b-int4"));

        assertTrue(manager.download("gemma4-2b-int4").get());
        assertTrue(Files.exists(dir.resolve("gemma4-2b-int4/manifest.json")));

        // A second manager on the same directory finds the installed model and reports it as
        // active without being told.
        LocalModelManager restarted = new LocalModelManager(dir);
        assertEquals("gemma4-2b-int4", restarted.getActiveModel());
        assertTrue(restarted.removeModel("gemma4-2b-int4"));
        assertNull(restarted.getActiveModel());
        assertFalse(restarted.isInstalled("gemma4-2b-int4"));
    }
}
