/*
 * Keeps an in-memory catalogue of language model provider settings keyed by id, tracks which one
 * is active, and orders them for fallback. The constructor adds the echo entry, and it acts as the
 * default: getActiveProvider returns it whenever the active id is unset or unknown, and
 * getResolutionChain appends it last. register, unregister and setActiveProvider move the active
 * id, and setFallbackChain supplies the ids listed after it. fromConfig builds a ready registry
 * from a provider name, a model and a key, adding the local entry first and setting a fixed
 * fallback list.
 */
package com.cydato.pulse.ai;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registry of all available LLM providers — local and remote.
 */
public final class LlmProviderRegistry {

    private static final Logger log = LoggerFactory.getLogger(LlmProviderRegistry.class);

    /**
     * Provider configuration.
     */
    public record ProviderConfig(
        String id,           // e.g. "local-gemma4", "openai", "anthropic"
        String displayName,  // human-readable name
        String type,         // "local-gemma4", "openai", "anthropic", "google", "ollama", "echo"
        String model,        // model name/variant
        String apiKey,       // API key (null for local)
        String baseUrl,      // endpoint URL (null where none is used)
        boolean enabled,
        boolean isLocal      // true = on-device, no data leaves the edge
    ) {
        /**
         * Fills in a default quantized variant when modelVariant is null; id and type are the same
         * fixed string, so registering this twice replaces the earlier entry.
         */
        public static ProviderConfig localGemma4(String modelVariant) {
            return new ProviderConfig(
                "local-gemma4", "Gemma 4 (Local)", "local-gemma4",
                modelVariant != null ? modelVariant : "gemma4-2b-int8",
                null, null, true, true
            );
        }

        /**
         * This and the next two remote factories keep the key exactly as given, possibly null,
         * default only the model, and set isLocal to false.
         */
        public static ProviderConfig openai(String apiKey, String model) {
            return new ProviderConfig(
                "openai", "OpenAI", "openai",
                model != null ? model : "gpt-4o",
                apiKey, "https://api.openai.com/v1", true, false
            );
        }

        public static ProviderConfig anthropic(String apiKey, String model) {
            return new ProviderConfig(
                "anthropic", "Anthropic", "anthropic",
                model != null ? model : "claude-sonnet-4-20250514",
                apiKey, "https://api.anthropic.com/v1", true, false
            );
        }

        public static ProviderConfig google(String apiKey, String model) {
            return new ProviderConfig(
                "google", "Google Gemini", "google",
                model != null ? model : "gemini-2.0-flash",
                apiKey, "https://generativelanguage.googleapis.com/v1beta", true, false
            );
        }

        /**
         * Marked local with no key; a null baseUrl falls back to the loopback default.
         */
        public static ProviderConfig ollama(String baseUrl, String model) {
            return new ProviderConfig(
                "ollama", "Ollama (Local)", "ollama",
                model != null ? model : "llama3",
                null, baseUrl != null ? baseUrl : "http://localhost:11434", true, true
            );
        }

        /**
         * Test provider whose id is the one the registry special-cases in register, unregister,
         * getActiveProvider and the resolution chain.
         */
        public static ProviderConfig echo() {
            return new ProviderConfig(
                "echo", "Echo (Test)", "echo", "echo",
                null, null, true, true
            );
        }
    }

    // ─── State ──────────────────────────────────────────────────────────────────

    private final Map<String, ProviderConfig> providers = new ConcurrentHashMap<>();
    /**
     * Volatile so readers see the latest id without locking; stays null until a non-echo provider
     * registers or setActiveProvider is called.
     */
    private volatile String activeProviderId;
    /**
     * Only ever replaced as a whole by setFallbackChain, so getResolutionChain iterates a list
     * that does not change under it.
     */
    private volatile List<String> fallbackChain = new ArrayList<>();

    /**
     * Echo does not become active here, because register skips the active update for the echo id,
     * so activeProviderId stays null.
     */
    public LlmProviderRegistry() {
        // Always register echo as last-resort fallback
        register(ProviderConfig.echo());
    }

    // ─── Registration ───────────────────────────────────────────────────────────

    public void register(ProviderConfig config) {
        // A repeated id overwrites the earlier config.
        providers.put(config.id(), config);
        // Only the first non-echo provider claims the active slot, and later registrations leave
        // it alone; e.g. echo (active stays null), then local-gemma4 (becomes active), then openai
        // (active stays local-gemma4).
        if (activeProviderId == null || "echo".equals(activeProviderId)) {
            if (!"echo".equals(config.id())) {
                activeProviderId = config.id();
            }
        }
        log.info("LLM provider registered: {} ({}, model={}, local={})",
            config.id(), config.displayName(), config.model(), config.isLocal());
    }

    public void unregister(String providerId) {
        providers.remove(providerId);
        if (providerId.equals(activeProviderId)) {
            // Removing the active provider switches to whichever non-echo id the map yields first,
            // or to "echo" if no other id is left.
            activeProviderId = providers.keySet().stream()
                .filter(id -> !"echo".equals(id))
                .findFirst()
                .orElse("echo");
        }
    }

    /**
     * Set the active provider for inference.
     */
    public boolean setActiveProvider(String providerId) {
        // Unknown ids are rejected and the current active id is kept.
        if (!providers.containsKey(providerId)) {
            log.warn("Provider '{}' not registered", providerId);
            return false;
        }
        this.activeProviderId = providerId;
        log.info("Active LLM provider changed to: {}", providerId);
        return true;
    }

    /**
     * Get the currently active provider.
     */
    public ProviderConfig getActiveProvider() {
        // Reads the volatile field once so the null check and the lookup use the same id.
        var currentId = activeProviderId;
        var active = currentId != null ? providers.get(currentId) : null;
        // Falls back to echo when the id is unset or its entry has been removed; the result is
        // null only if echo itself was unregistered.
        return active != null ? active : providers.get("echo");
    }

    // ─── Fallback Chain ─────────────────────────────────────────────────────────

    /**
     * Set fallback chain for graceful degradation.
     * Example: ["local-gemma4", "openai", "echo"]
     */
    public void setFallbackChain(List<String> chain) {
        // List.copyOf throws on a null list or null elements and detaches the registry from later
        // changes to the caller's list.
        this.fallbackChain = List.copyOf(chain);
        log.info("Fallback chain set: {}", chain);
    }

    /**
     * Get providers in resolution order (active first, then fallbacks).
     */
    public List<ProviderConfig> getResolutionChain() {
        var chain = new ArrayList<ProviderConfig>();
        var active = getActiveProvider();
        if (active != null) chain.add(active);
        for (String id : fallbackChain) {
            var fb = providers.get(id);
            // Duplicates are skipped by record equality and unregistered ids are ignored; e.g.
            // active openai with chain [local-gemma4, echo, openai] yields openai, local-gemma4,
            // echo.
            if (fb != null && !chain.contains(fb)) chain.add(fb);
        }
        // Always end with echo as last resort
        var echo = providers.get("echo");
        if (echo != null && !chain.contains(echo)) chain.add(echo);
        return chain;
    }

    // ─── Query ──────────────────────────────────────────────────────────────────

    public List<ProviderConfig> listProviders() {
        // Snapshot copy whose order follows the map's iteration and is not defined.
        return List.copyOf(providers.values());
    }

    public Optional<ProviderConfig> getProvider(String id) {
        return Optional.ofNullable(providers.get(id));
    }

    public List<ProviderConfig> getLocalProviders() {
        return providers.values().stream().filter(ProviderConfig::isLocal).toList();
    }

    public List<ProviderConfig> getRemoteProviders() {
        return providers.values().stream().filter(p -> !p.isLocal()).toList();
    }

    public String getActiveProviderId() {
        return activeProviderId;
    }

    public List<Map<String, Object>> getStatus() {
        var status = new ArrayList<Map<String, Object>>();
        for (var p : providers.values()) {
            var s = new LinkedHashMap<String, Object>();
            s.put("id", p.id());
            s.put("displayName", p.displayName());
            s.put("type", p.type());
            s.put("model", p.model());
            s.put("isLocal", p.isLocal());
            s.put("enabled", p.enabled());
            // Compared against the field as read on each pass of the loop.
            s.put("active", p.id().equals(activeProviderId));
            // Reports only whether a non-blank key is present; the key itself is not put in the
            // map.
            s.put("hasApiKey", p.apiKey() != null && !p.apiKey().isBlank());
            status.add(s);
        }
        return status;
    }

    // ─── Factory ────────────────────────────────────────────────────────────────

    /**
     * Create a registry from a provider name, model and API key.
     */
    public static LlmProviderRegistry fromConfig(String provider, String model, String apiKey) {
        // The constructor has already added echo; the local entry registered next takes the active
        // slot.
        var registry = new LlmProviderRegistry();

        // Local Gemma 4 is always registered
        registry.register(ProviderConfig.localGemma4(null));

        // Null, blank or "echo" names add nothing beyond echo and the local default.
        if (provider != null && !provider.isBlank() && !"echo".equals(provider)) {
            // Matching is case-insensitive and accepts aliases; the local aliases re-register the
            // same local id with the given model, replacing the default variant.
            switch (provider.toLowerCase()) {
                case "local-gemma4", "gemma", "gemma4":
                    registry.register(ProviderConfig.localGemma4(model));
                    break;
                case "openai":
                    registry.register(ProviderConfig.openai(apiKey, model));
                    break;
                case "anthropic":
                    registry.register(ProviderConfig.anthropic(apiKey, model));
                    break;
                case "google", "gemini":
                    registry.register(ProviderConfig.google(apiKey, model));
                    break;
                case "ollama":
                    // Only the model is passed, so the factory's default endpoint is used.
                    registry.register(ProviderConfig.ollama(null, model));
                    break;
                default:
                    // Unknown names become a remote entry that uses the name as id, display name
                    // and type, with no base URL and the model passed through as given, possibly
                    // null.
                    registry.register(new ProviderConfig(provider, provider, provider, model, apiKey, null, true, false));
            }
        }

        // Build fallback chain: local Gemma → echo
        registry.setFallbackChain(List.of("local-gemma4", "echo"));

        return registry;
    }
}
