/*
 * Routes chat requests across a registry of LLM clients, trying them in an order chosen by a
 * RoutingConfig until one gives a usable answer. Providers go into an ordered list and a name map,
 * either through register or through loadFromProperties, which builds HTTP-backed clients from
 * flattened keys. resolveChain turns a config into an ordered provider list, and route walks that
 * list, skipping failures and escalations. The generated clients share one HttpClient and use
 * hand-built JSON request bodies and string-scanning response parsers instead of a JSON library.
 */
package com.cydato.agent.reasoning.llm;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Advanced LLM routing with multiple strategies.
 *
 * <p>Strategies:</p>
 * <ul>
 *   <li><b>AUTO</b> — try all providers in order, stop at first success</li>
 *   <li><b>LOCAL_ONLY</b> — only use providers marked as local</li>
 *   <li><b>REMOTE_ONLY</b> — only use providers marked as remote</li>
 *   <li><b>CUSTOM</b> — use the provider chain defined in config</li>
 *   <li><b>CHEAPEST</b> — try providers sorted by cost-per-token</li>
 *   <li><b>FASTEST</b> — try providers sorted by average latency</li>
 * </ul>
 *
 * <p>Example configuration:</p>
 * <pre>
 * ai:
 *   llm:
 *     routing:
 *       strategy: auto
 *       chain:
 *         - ollama-local
 *         - openai
 *         - anthropic-fallback
 *       local-max-tokens: 100
 * </pre>
 */
public class LlmRoutingStrategy {

    private static final Logger log = LoggerFactory.getLogger(LlmRoutingStrategy.class);

    /** Routing strategy. */
    public enum Strategy {
        AUTO,
        LOCAL_ONLY,
        REMOTE_ONLY,
        CUSTOM,
        CHEAPEST,
        FASTEST
    }

    /** Provider descriptor with metadata. */
    public record Provider(
            String name,
            LlmClient client,
            boolean local,
            String defaultModel,
            double costPerMillionTokens,
            long avgLatencyMs
    ) {}

    /** Routing configuration from YAML or properties. */
    public record RoutingConfig(
            Strategy strategy,
            List<String> chain,
            int localMaxTokens,
            double escalationThreshold
    ) {
        public static RoutingConfig defaults() {
            // Defaults are AUTO order, 100 local max tokens and an escalation threshold of 0.3;
            // fromProperties and fromAgentConfig fall back to the same numbers.
            return new RoutingConfig(Strategy.AUTO, List.of(), 100, 0.3);
        }

        public static RoutingConfig localOnly() {
            return new RoutingConfig(Strategy.LOCAL_ONLY, List.of(), Integer.MAX_VALUE, 1.0);
        }

        public static RoutingConfig remoteOnly() {
            return new RoutingConfig(Strategy.REMOTE_ONLY, List.of(), 0, 0.0);
        }

        public static RoutingConfig custom(String... providers) {
            return new RoutingConfig(Strategy.CUSTOM, List.of(providers), 100, 0.3);
        }

        public static RoutingConfig cheapest() {
            return new RoutingConfig(Strategy.CHEAPEST, List.of(), 100, 0.3);
        }

        /**
         * Build config from properties (YAML flattened).
         */
        public static RoutingConfig fromProperties(Properties props) {
            // Missing keys fall back to literal defaults, but a present key with a non-numeric
            // value makes parseInt or parseDouble throw NumberFormatException out of this method.
            String s = props.getProperty("ai.llm.routing.strategy", "auto");
            String c = props.getProperty("ai.llm.routing.chain", "");
            int localMaxTokens = Integer.parseInt(props.getProperty("ai.llm.routing.local.max.tokens", "100"));
            double escalationThreshold = Double.parseDouble(props.getProperty("ai.llm.routing.escalation.threshold", "0.3"));

            // Matching is case-insensitive and treats hyphens as underscores, so "Local-Only"
            // becomes "local_only". Any unrecognised value, including "auto" itself, yields AUTO.
            Strategy strategy = switch (s.toLowerCase().replace("-", "_")) {
                case "local_only" -> Strategy.LOCAL_ONLY;
                case "remote_only" -> Strategy.REMOTE_ONLY;
                case "custom" -> Strategy.CUSTOM;
                case "cheapest" -> Strategy.CHEAPEST;
                case "fastest" -> Strategy.FASTEST;
                default -> Strategy.AUTO;
            };

            // A comma list such as "ollama-local, openai" becomes [ollama-local, openai] after
            // trimming. The empty-string check keeps a missing key from producing a one-element
            // list holding "".
            List<String> chain = c.isEmpty() ? List.of() : Arrays.stream(c.split(","))
                    .map(String::trim).toList();

            return new RoutingConfig(strategy, chain, localMaxTokens, escalationThreshold);
        }

        /**
         * Build config from AgentConfig YAML map.
         *
         * <pre>
         * ai:
         *   llm:
         *     routing:
         *       strategy: custom
         *       chain: [ollama-local, openai]
         *       local-max-tokens: 100
         * </pre>
         */
        public static RoutingConfig fromAgentConfig(Map<String, Object> routingMap) {
            // A null or empty map returns defaults() without reading any keys.
            if (routingMap == null || routingMap.isEmpty()) return defaults();

            String s = String.valueOf(routingMap.getOrDefault("strategy", "auto"));
            Strategy strategy = switch (s.toLowerCase().replace("-", "_")) {
                case "local_only" -> Strategy.LOCAL_ONLY;
                case "remote_only" -> Strategy.REMOTE_ONLY;
                case "custom" -> Strategy.CUSTOM;
                case "cheapest" -> Strategy.CHEAPEST;
                case "fastest" -> Strategy.FASTEST;
                default -> Strategy.AUTO;
            };

            List<String> chain = List.of();
            Object chainObj = routingMap.get("chain");
            // A YAML list keeps its elements through String.valueOf without trimming, while a
            // single string is split on commas and trimmed like the properties form.
            if (chainObj instanceof List<?> list) {
                chain = list.stream().map(String::valueOf).toList();
            } else if (chainObj instanceof String cs) {
                chain = Arrays.stream(cs.split(",")).map(String::trim).toList();
            }

            int maxTokens = routingMap.containsKey("local-max-tokens")
                    ? Integer.parseInt(String.valueOf(routingMap.get("local-max-tokens"))) : 100;

            // The escalation threshold is always 0.3 here, because no key from the map is read for
            // it.
            return new RoutingConfig(strategy, chain, maxTokens, 0.3);
        }
    }

    // State
    private final CopyOnWriteArrayList<Provider> providers = new CopyOnWriteArrayList<>();
    /**
     * Name index used for CUSTOM chains and getProvider. The list above keeps registration order
     * for the other strategies, and its copy-on-write iteration lets route resolve chains while
     * other threads register providers.
     */
    private final Map<String, Provider> providerMap = new ConcurrentHashMap<>();
    /**
     * Volatile so that a config swapped by setDefaultConfig is seen by threads calling route
     * without extra locking.
     */
    private volatile RoutingConfig defaultConfig = RoutingConfig.defaults();
    /**
     * One client is shared by every generated provider. The 10 s limit covers only connecting;
     * each request also carries its own 60 s timeout.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10)).build();

    /** Register a named LLM provider. */
    public void register(Provider provider) {
        // Registering a second provider with the same name replaces the map entry but leaves both
        // in the list, so AUTO, CHEAPEST and FASTEST may try both while CUSTOM finds only the
        // newer one.
        providers.add(provider);
        providerMap.put(provider.name(), provider);
        log.info("LLM provider registered: {} (local={}, model={}, cost=${}/Mtok)",
                provider.name(), provider.local(), provider.defaultModel(),
                provider.costPerMillionTokens());
    }

    /** Remove a provider by name. */
    public void unregister(String name) {
        providerMap.remove(name);
        // Removes every list entry with that name, including duplicates left by repeated register
        // calls.
        providers.removeIf(p -> p.name().equals(name));
    }

    /** Get a provider by name. */
    public Provider getProvider(String name) {
        return providerMap.get(name);
    }

    /** Get all provider names. */
    public List<String> getProviderNames() {
        return providers.stream().map(Provider::name).toList();
    }

    /** Set the default routing config. */
    public void setDefaultConfig(RoutingConfig config) {
        this.defaultConfig = config;
    }

    /** Get the default routing config. */
    public RoutingConfig getDefaultConfig() {
        return defaultConfig;
    }

    /**
     * Route an LLM request using the given config.
     */
    public LlmClient.LlmResponse route(LlmClient.LlmRequest request, RoutingConfig config) {
        // A null config falls back to the current default. The chain is resolved once per call, so
        // providers registered mid-call are not tried.
        List<Provider> chain = resolveChain(config != null ? config : defaultConfig);

        for (Provider provider : chain) {
            try {
                LlmClient.LlmResponse response = provider.client().chatCompletion(request);
                // A reply whose content starts with "ESCALATE:" counts as a refusal, so the loop
                // moves to the next provider instead of returning it.
                if (response.content() != null && response.content().startsWith("ESCALATE:")) {
                    log.debug("{} escalated, trying next provider", provider.name());
                    continue;
                }
                return response;
            } catch (Exception e) {
                log.warn("Provider {} failed: {}", provider.name(), e.getMessage());
            }
        }

        // Reached when the chain is empty, or when every provider threw or escalated. The message
        // lists the whole resolved chain, and -1 marks that no single HTTP status applies.
        throw new LlmClient.LlmException(
                "All providers failed: " + chain.stream().map(Provider::name).toList(), -1);
    }

    /** Route with default config. */
    public LlmClient.LlmResponse route(LlmClient.LlmRequest request) {
        return route(request, defaultConfig);
    }

    // ── Provider chain resolution ──

    public List<Provider> resolveChain(RoutingConfig config) {
        return switch (config.strategy()) {
            // A snapshot in registration order, which for providers loaded from properties is
            // alphabetical by name.
            case AUTO -> List.copyOf(providers);
            case LOCAL_ONLY -> providers.stream().filter(Provider::local).toList();
            case REMOTE_ONLY -> providers.stream().filter(p -> !p.local()).toList();
            // Keeps the config's order and silently drops names that are not registered. For
            // example, [ollama-local, missing, openai] resolves to two providers.
            case CUSTOM -> config.chain().stream()
                    .map(providerMap::get)
                    .filter(Objects::nonNull)
                    .toList();
            // Stream sorting is stable, so providers with equal cost keep their registration
            // order.
            case CHEAPEST -> providers.stream()
                    .sorted(Comparator.comparingDouble(Provider::costPerMillionTokens))
                    .toList();
            case FASTEST -> providers.stream()
                    .sorted(Comparator.comparingLong(Provider::avgLatencyMs))
                    .toList();
        };
    }

    // ── Properties-based loading ──

    /**
     * Load providers and routing config from a Properties object.
     * Supports YAML flattening convention: {@code ai.llm.providers.{name}.{key}}.
     */
    public void loadFromProperties(Properties props) {
        // Discover provider names from property keys
        Set<String> names = new TreeSet<>();
        // A provider is discovered only through its ".type" key. For example,
        // "ai.llm.providers.openai.type" yields the name "openai", and providers with no type key
        // are ignored even though a type default exists below.
        for (String key : props.stringPropertyNames()) {
            if (key.startsWith("ai.llm.providers.") && key.endsWith(".type")) {
                names.add(key.substring("ai.llm.providers.".length(),
                        key.length() - ".type".length()));
            }
        }

        // The TreeSet makes registration, and therefore AUTO order, alphabetical by provider name
        // rather than file order.
        for (String name : names) {
            String pfx = "ai.llm.providers." + name + ".";
            String type = props.getProperty(pfx + "type", "openai-compatible");
            // Base URL and API key may embed ${VAR} references, which resolveEnv expands from the
            // process environment.
            String baseUrl = resolveEnv(props.getProperty(pfx + "base-url", ""));
            String apiKey = resolveEnv(props.getProperty(pfx + "api-key", ""));
            String model = props.getProperty(pfx + "default-model", "");
            double cost = Double.parseDouble(props.getProperty(pfx + "cost-per-million-tokens", "0"));
            boolean local = Boolean.parseBoolean(props.getProperty(pfx + "local", "false"));

            LlmClient client = switch (type.toLowerCase()) {
                case "anthropic" -> makeAnthropicClient(baseUrl.isEmpty() ? "https://api.anthropic.com/v1" : baseUrl, apiKey, model);
                // The ollama type uses the chat-completions format with an empty key, so no
                // Authorization header is sent.
                case "ollama" -> makeOpenAIClient(baseUrl.isEmpty() ? "http://localhost:11434/v1" : baseUrl, "", model);
                default -> makeOpenAIClient(baseUrl, apiKey, model);
            };

            // Every loaded provider gets the same 500 ms latency figure, so FASTEST keeps the
            // alphabetical order for them.
            register(new Provider(name, client, local, model, cost, 500));
        }

        // The routing config is read from the same properties after all providers are registered,
        // replacing any earlier default.
        setDefaultConfig(RoutingConfig.fromProperties(props));
        log.info("Loaded {} providers from config: {}", providers.size(), getProviderNames());
    }

    // ── HTTP client factories ──

    private LlmClient makeOpenAIClient(String baseUrl, String apiKey, String defaultModel) {
        // The returned lambda implements LlmClient. A non-empty model on the request overrides the
        // provider's default model.
        return request -> {
            String model = request.model() != null && !request.model().isEmpty() ? request.model() : defaultModel;
            String body = buildOpenAIBody(model, request);
            HttpRequest.Builder httpBuilder = HttpRequest.newBuilder()
                    .uri(URI.create(baseUrl + "/chat/completions"))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .timeout(Duration.ofSeconds(60));
            // The bearer header is added only for a non-empty key.
            if (apiKey != null && !apiKey.isEmpty()) {
                httpBuilder.header("Authorization", "Bearer " + apiKey);
            }
            try {
                HttpResponse<String> resp = httpClient.send(httpBuilder.build(), HttpResponse.BodyHandlers.ofString());
                if (resp.statusCode() != 200) throw new LlmClient.LlmException("HTTP " + resp.statusCode(), resp.statusCode());
                return parseOpenAI(resp.body());
            } catch (LlmClient.LlmException e) { throw e; }
            catch (Exception e) {
                if (e instanceof InterruptedException) Thread.currentThread().interrupt();
                throw new LlmClient.LlmException(e.getMessage(), e);
            }
        };
    }

    private LlmClient makeAnthropicClient(String baseUrl, String apiKey, String defaultModel) {
        return request -> {
            String model = request.model() != null && !request.model().isEmpty() ? request.model() : defaultModel;
            String body = buildAnthropicBody(model, request);
            // Unlike the chat-completions client, the x-api-key header is sent even when the key
            // is empty.
            HttpRequest httpReq = HttpRequest.newBuilder()
                    .uri(URI.create(baseUrl + "/messages"))
                    .header("Content-Type", "application/json")
                    .header("x-api-key", apiKey)
                    .header("anthropic-version", "2023-06-01")
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .timeout(Duration.ofSeconds(60))
                    .build();
            try {
                HttpResponse<String> resp = httpClient.send(httpReq, HttpResponse.BodyHandlers.ofString());
                if (resp.statusCode() != 200) throw new LlmClient.LlmException("HTTP " + resp.statusCode(), resp.statusCode());
                return parseAnthropic(resp.body());
            } catch (LlmClient.LlmException e) { throw e; }
            catch (Exception e) {
                if (e instanceof InterruptedException) Thread.currentThread().interrupt();
                throw new LlmClient.LlmException(e.getMessage(), e);
            }
        };
    }

    // ── JSON builders ──

    private String buildOpenAIBody(String model, LlmClient.LlmRequest req) {
        StringBuilder sb = new StringBuilder(512);
        sb.append("{\"model\":\"").append(esc(model)).append("\",\"messages\":[");
        for (int i = 0; i < req.messages().size(); i++) {
            if (i > 0) sb.append(',');
            var m = req.messages().get(i);
            sb.append("{\"role\":\"").append(esc(m.role())).append("\",\"content\":\"").append(esc(m.content())).append("\"}");
        }
        sb.append(']');
        // max_tokens is omitted when zero or negative, and temperature is omitted when negative.
        // For example, maxTokens 0 with temperature 0.7 gives ...],"temperature":0.7}.
        if (req.maxTokens() > 0) sb.append(",\"max_tokens\":").append(req.maxTokens());
        if (req.temperature() >= 0) sb.append(",\"temperature\":").append(req.temperature());
        sb.append('}');
        return sb.toString();
    }

    private String buildAnthropicBody(String model, LlmClient.LlmRequest req) {
        StringBuilder sb = new StringBuilder(512);
        // The messages format needs max_tokens, so a request with 0 or less gets 4096.
        sb.append("{\"model\":\"").append(esc(model)).append("\",\"max_tokens\":")
                .append(req.maxTokens() > 0 ? req.maxTokens() : 4096);
        // Only the first system message becomes the top-level "system" field. The loop below skips
        // every system message, so any later ones are not sent.
        req.messages().stream().filter(m -> "system".equals(m.role())).findFirst()
                .ifPresent(s -> sb.append(",\"system\":\"").append(esc(s.content())).append('"'));
        sb.append(",\"messages\":[");
        boolean first = true;
        for (var m : req.messages()) {
            if ("system".equals(m.role())) continue;
            if (!first) sb.append(',');
            sb.append("{\"role\":\"").append(esc(m.role())).append("\",\"content\":\"").append(esc(m.content())).append("\"}");
            first = false;
        }
        sb.append("]}");
        return sb.toString();
    }

    private static String esc(String s) {
        if (s == null) return "";
        // Backslashes are doubled first so the backslashes added for quotes and newlines are not
        // doubled again.
        String r = s.replace("\\","\\\\").replace("\"","\\\"").replace("\n","\\n").replace("\r","\\r");
        StringBuilder sb = new StringBuilder(r.length());
        for (char c : r.toCharArray()) sb.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return sb.toString();
    }

    // ── JSON parsers ──

    private LlmClient.LlmResponse parseOpenAI(String json) {
        // Each field is the first match of its key anywhere in the body, so the reply text is
        // whatever value follows the first "content" key with no space after the colon.
        return new LlmClient.LlmResponse(
                jsonStr(json,"content"), List.of(), jsonStr(json,"finish_reason"),
                new LlmClient.LlmResponse.Usage(jsonInt(json,"prompt_tokens"), jsonInt(json,"completion_tokens")));
    }

    private LlmClient.LlmResponse parseAnthropic(String json) {
        return new LlmClient.LlmResponse(
                jsonStr(json,"text"), List.of(), jsonStr(json,"stop_reason"),
                new LlmClient.LlmResponse.Usage(jsonInt(json,"input_tokens"), jsonInt(json,"output_tokens")));
    }

    private static String jsonStr(String json, String key) {
        int i = json.indexOf("\"" + key + "\":\"");
        if (i < 0) return "";
        // The offset skips the quote, key, quote, colon and opening quote. For key "text", s lands
        // four characters past the key's length from i, just after "text":".
        int s = i + key.length() + 4, e = s;
        // Stops at the first unescaped quote. If no closing quote exists,
        // everything up to the end of the input is returned.
        while (e < json.length()) { char ch = json.charAt(e); if (ch=='"') break; e += ch=='\\' ? 2 : 1; }
        // A backslash as the last character advances e two places, one past the end, so it is
        // clamped before substring.
        if (e > json.length()) e = json.length();
        return json.substring(s, e).replace("\\n","\n").replace("\\\"","\"");
    }

    private static int jsonInt(String json, String key) {
        int i = json.indexOf("\"" + key + "\":");
        if (i < 0) return 0;
        // Three extra characters cover the two quotes and the colon. A space after the colon
        // leaves an empty digit run, which fails parsing and yields 0, as does a missing key.
        int s = i + key.length() + 3, e = s;
        while (e < json.length() && (Character.isDigit(json.charAt(e)) || json.charAt(e)=='-')) e++;
        try { return Integer.parseInt(json.substring(s, e).trim()); } catch (NumberFormatException ex) { return 0; }
    }

    private static String resolveEnv(String val) {
        // Null and strings with no "${" come back as given.
        if (val == null || !val.contains("${")) return val;
        StringBuilder sb = new StringBuilder(); int i = 0;
        while (i < val.length()) {
            if (i+1 < val.length() && val.charAt(i)=='$' && val.charAt(i+1)=='{') {
                // indexOf returns -1 when there is no closing brace, so the check fails and the
                // "${" is copied literally. For example, "${HOME}/x" becomes the HOME value plus
                // "/x", and an unset variable expands to an empty string.
                int end = val.indexOf('}', i+2); if (end > 0) {
                    String env = System.getenv(val.substring(i+2, end));
                    sb.append(env != null ? env : ""); i = end+1; continue;
                }
            }
            sb.append(val.charAt(i++));
        }
        return sb.toString();
    }
}
