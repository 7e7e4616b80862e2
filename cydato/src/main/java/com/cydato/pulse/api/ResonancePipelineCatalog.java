/*
 * Builds the fixed maps that drive the Resonance setup flow: four pipeline objectives with their
 * input fields, the selectable LLM providers, creative-source and channel-kind entries, and
 * per-plugin display data. Every public method builds its maps again on each call, as
 * LinkedHashMaps that keep key insertion order, while the lists inside them are immutable.
 * catalog() is the one list that types(), requiredPlugins() and connectablePlugins() scan, but
 * templateId() keeps its own switch, so a new objective has to be added in both places. Each
 * objective's requiredConnections comes from displayRequirements(), which merges all LLM providers
 * into one "llm" entry and sends every other id to pluginInfo().
 */
package com.cydato.pulse.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Resonance <em>pipeline catalog</em>: the objectives exposed to the UI.
 *
 * <p>Each pipeline declares the <b>plugins it needs</b>, so the setup flow asks
 * only for those.
 *
 * <p>Each entry declares its {@code fields} - the inputs the setup flow asks for.
 * A field is {@code {key, label, kind, required, options?}}: {@code text},
 * {@code number}, {@code boolean}, {@code multiselect} (with {@code options}), or
 * {@code stages} (the paid-funnel stage list).
 */
public final class ResonancePipelineCatalog {

    /**
     * Holds only static members, so the constructor is private and the class is never
     * instantiated.
     */
    private ResonancePipelineCatalog() {}

    /** One input field. {@code options} is included only when non-empty. */
    static Map<String, Object> field(String key, String label, String kind,
                                     boolean required, List<String> options) {
        // A LinkedHashMap keeps the keys in the order key, label, kind, required, options when the
        // map is iterated or serialised.
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("key", key);
        f.put("label", label);
        f.put("kind", kind);           // text | number | boolean | multiselect | stages
        f.put("required", required);
        // Leaving out a null or empty options list means fields of kind text, number, boolean and
        // stages carry no "options" key at all, rather than one holding null or [].
        if (options != null && !options.isEmpty()) f.put("options", options);
        return f;
    }

    /**
     * Assembles one objective; requiredPlugins keeps the raw ids, and requiredConnections is the
     * display form worked out from them here.
     */
    private static Map<String, Object> entry(String type, String name, String description,
                                             List<String> requiredPlugins,
                                             List<Map<String, Object>> fields) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("type", type);
        e.put("name", name);
        e.put("description", description);
        e.put("requiredPlugins", requiredPlugins);
        // Built when the entry is built, so a catalog() call always returns connections that match
        // requiredPlugins.
        e.put("requiredConnections", displayRequirements(requiredPlugins));
        e.put("fields", fields);
        return e;
    }

    /**
     * Maps real plugin ids to de-duplicated display requirements.
     * All LLM providers collapse into one LLM entry.
     */
    public static List<Map<String, Object>> displayRequirements(List<String> requiredPlugins) {
        // A null list throws NullPointerException in the loop; an empty list gives an empty
        // result.
        List<Map<String, Object>> out = new ArrayList<>();
        // Records whether an LLM entry has already been added, so only the first LLM id in the
        // input adds one, at that id's position in the list.
        boolean llmAdded = false;
        for (String pid : requiredPlugins) {
            if (isLlmProvider(pid)) {
                // Any later LLM id is skipped. Example: ["openai", "anthropic", "serpapi"] gives
                // two entries, the "llm" requirement and then SerpAPI.
                if (llmAdded) continue;
                llmAdded = true;
                // The Map<String,String> is copied into a new map so it fits the Object-valued
                // result list and each list element is a separate map.
                out.add(new LinkedHashMap<>(llmRequirementInfo()));
            } else {
                // Ids that are not LLM providers are neither merged nor de-duplicated, so a
                // repeated non-LLM id shows up twice.
                out.add(new LinkedHashMap<>(pluginInfo(pid)));
            }
        }
        return out;
    }

    // ── Option sets (shared by the field defs below) ─────────────────────────
    static final List<String> AD_NETWORKS = List.of(
            "meta-ads", "google-ads", "tiktok-ads", "linkedin-ads", "reddit-ads",
            "pinterest-ads", "snapchat-ads", "x-ads");
    /**
     * Used as the options of the "platforms" multiselects and added in full to
     * connectablePlugins().
     */
    static final List<String> SOCIAL_PLATFORMS = List.of(
            "instagram", "tiktok", "linkedin", "twitter", "facebook", "youtube");
    /** Plugin ids that count as an LLM provider. */
    static final Set<String> LLM_PROVIDERS = Set.of("ollama", "local-gemma4", "openai", "anthropic", "google", "gemini");

    /**
     * The requirement id for the whole AI layer. The LLM providers are
     * alternatives, not separate requirements (see {@link #llmRequirementInfo()}).
     */
    static final String LLM_REQUIREMENT_ID = "llm";

    /** The default LLM selection — the local engine. */
    public static final String DEFAULT_LLM_PROVIDER = "ollama";

    /** The selectable LLM providers, with their billing model surfaced to the user. */
    public static List<Map<String, Object>> llmProviders() {
        // Lists four providers, and ollama is the only one built with local set to true.
        return List.of(
            llm("ollama", "Ollama (local)", true, "included-local",
                    "Tourne en local sur votre machine — aucun coût par token.",
                    "https://ollama.com/download"),
            llm("openai", "OpenAI", false, "usage-based",
                    "Facturé par OpenAI au token — des coûts d'usage supplémentaires s'appliquent.",
                    "https://platform.openai.com/api-keys"),
            llm("anthropic", "Anthropic (Claude)", false, "usage-based",
                    "Facturé par Anthropic au token — des coûts d'usage supplémentaires s'appliquent.",
                    "https://console.anthropic.com/settings/keys"),
            llm("google", "Google Gemini", false, "usage-based",
                    "Facturé par Google au token — des coûts d'usage supplémentaires s'appliquent.",
                    "https://aistudio.google.com/app/apikey"));
    }

    /**
     * Builds one provider card; recommended is not a separate argument but always equals local.
     */
    private static Map<String, Object> llm(String pluginId, String displayName, boolean local,
                                           String billing, String costNote, String docsUrl) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("pluginId", pluginId);
        m.put("displayName", displayName);
        m.put("local", local);
        m.put("billing", billing);
        // Because recommended copies local, the single local provider in llmProviders() is the
        // single recommended one.
        m.put("recommended", local);   // the local engine is the recommended one
        m.put("costNote", costNote);
        // credentialDocsUrl is omitted when docsUrl is null; every call in llmProviders() passes a
        // URL.
        if (docsUrl != null) m.put("credentialDocsUrl", docsUrl);
        return m;
    }

    /**
     * Tells which ids are merged by displayRequirements(); ids outside LLM_PROVIDERS return false,
     * including "llm" itself.
     */
    public static boolean isLlmProvider(String pluginId) {
        // The null check comes first because a set built by Set.of throws NullPointerException
        // from contains(null); a null id therefore returns false.
        return pluginId != null && LLM_PROVIDERS.contains(pluginId);
    }

    // ── Creative-source catalog ───────────────────────────────────────

    /**
     * Display info for each creative-source (media-generation) provider.
     */
    public static List<Map<String, Object>> creativeSources() {
        // defaultTool is the full tool name the plugin registers; flux-pro's tools are named
        // "flux.*".
        return List.of(
            creativeSource("flux-pro",   "Flux Pro",   "image", "flux.generate_image"),
            creativeSource("ideogram",   "Ideogram",   "image", "ideogram.generate_image"),
            creativeSource("recraft",    "Recraft",    "image", "recraft.generate_image"),
            creativeSource("runway",     "Runway",     "video", "runway.generate_video"),
            creativeSource("elevenlabs", "ElevenLabs", "voice", "elevenlabs.text_to_speech"));
    }

    // ── Channel-kind catalog ──────────────────────────────────────────

    /**
     * Every channel kind a tenant can run, each with its reporting mode
     * ({@code auto}, {@code manual} or {@code hybrid}) and the plugins that back it.
     */
    public static List<Map<String, Object>> channelCatalog() {
        // Ten channel kinds. Only "network" is backed by the full AD_NETWORKS list, and kinds with
        // an empty plugin list depend on manual reporting or offline attribution alone.
        return List.of(
            channelKind("network",    "Ad networks (digital)",            "auto",
                    AD_NETWORKS,
                    "Régie plugins report spend/revenue automatically."),
            channelKind("influencer", "Influencers",                      "hybrid",
                    List.of(),
                    "Tracked-link clicks + per-influencer ROAS from the feed."),
            channelKind("email",      "Email",                            "hybrid",
                    List.of("sendgrid", "mailchimp"),
                    "Report sends/revenue, or a provider connector."),
            channelKind("sms",        "SMS",                              "manual",
                    List.of("twilio", "plivo", "vonage"),
                    "Report spend + attributed revenue."),
            channelKind("whatsapp",   "WhatsApp",                         "manual",
                    List.of("whatsapp"),
                    "Report spend + attributed revenue."),
            channelKind("dooh",       "Digital out-of-home / in-store screens", "manual",
                    List.of(),
                    "Offline: credit conversions via QR scan / coupon (attribution)."),
            channelKind("billboard",  "Billboards",                       "manual",
                    List.of(),
                    "Offline: QR scan / coupon attribution."),
            channelKind("radio",      "Radio",                            "manual",
                    List.of(),
                    "Offline: coupon / call-tracking attribution."),
            channelKind("tv",         "TV",                               "manual",
                    List.of(),
                    "Offline: coupon / call-tracking / QR attribution."),
            channelKind("event",      "Events & field marketing",         "manual",
                    List.of(),
                    "Offline: coupon / store-visit attribution."));
    }

    /**
     * Builds one channel-kind card; the plugins list is stored as given, without copying it.
     */
    private static Map<String, Object> channelKind(String kind, String displayName,
                                                   String reporting, List<String> plugins,
                                                   String howTo) {
        // Key order here is the order in which the card's fields appear when it is iterated.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("kind", kind);
        m.put("displayName", displayName);
        m.put("reporting", reporting);   // auto | manual | hybrid
        m.put("plugins", plugins);       // backing plugins; empty = none needed
        m.put("howTo", howTo);
        return m;
    }

    /**
     * Builds one creative-source card; defaultTool must hold the full registered tool name, prefix
     * included, as the flux-pro entry shows.
     */
    private static Map<String, Object> creativeSource(String pluginId, String displayName,
                                                      String mediaKind, String defaultTool) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("pluginId", pluginId);
        m.put("displayName", displayName);
        m.put("mediaKind", mediaKind);     // image | video | voice
        m.put("defaultTool", defaultTool);
        return m;
    }

    /**
     * Fills the single requirement that stands for all LLM providers, so the setup flow asks for
     * one AI model rather than one per provider id.
     */
    public static Map<String, String> llmRequirementInfo() {
        Map<String, String> m = new LinkedHashMap<>();
        // Uses LLM_REQUIREMENT_ID rather than a real plugin id, so this requirement can be told
        // apart from pluginInfo() entries.
        m.put("pluginId", LLM_REQUIREMENT_ID);
        m.put("displayName", "Modèle IA (Ollama — local, ou un LLM cloud)");
        m.put("credentialDocsUrl", "https://ollama.com/download");
        return m;
    }

    /**
     * Four objectives, each listing "openai" in requiredPlugins, so the "llm" requirement is the
     * first requiredConnections entry of each.
     */
    public static List<Map<String, Object>> catalog() {
        // The list is built again on every call, and types(), requiredPlugins() and
        // connectablePlugins() each rebuild it when they scan it.
        return List.of(
            entry("content-distribution",
                "Distribution de contenu",
                "Soumettez un post ; il est scoré (viralité), réécrit par audience et routé "
                + "vers la meilleure plateforme — avec une approbation humaine optionnelle avant publication.",
                List.of("openai"),
                List.of(
                    field("niche", "Niche", "text", false, null),
                    field("platforms", "Plateformes cibles", "multiselect", true, SOCIAL_PLATFORMS),
                    field("requireApproval", "Approbation humaine avant publication", "boolean", false, null))),
            entry("paid-funnel",
                "Tunnel publicitaire (régies)",
                "Planifiez + lancez un tunnel à travers les régies publicitaires, avec répartition "
                + "du budget par ROAS et par segment (réseau × audience), pacing et stop-loss.",
                List.of("openai"),
                List.of(
                    field("niche", "Niche", "text", false, null),
                    field("networks", "Régies publicitaires", "multiselect", true, AD_NETWORKS),
                    field("totalBudget", "Budget total", "number", true, null),
                    field("horizonDays", "Étaler sur (jours)", "number", false, null),
                    field("minRoas", "ROAS minimum (stop-loss)", "number", false, null),
                    field("stages", "Étapes du tunnel", "stages", true, null))),
            entry("influencer-discovery",
                "Découverte d'influenceurs",
                "Découvrez + qualifiez des influenceurs candidats pour une niche/un marché "
                + "(engagement, authenticité, sphère d'influence géo), avec approbation avant "
                + "que la shortlist soit écrite ou envoyée par email.",
                List.of("openai", "perplexity", "serpapi", "firecrawl"),
                List.of(
                    field("niche", "Niche", "text", true, null),
                    field("market", "Marché cible (pays ISO)", "text", false, null),
                    field("platforms", "Plateformes", "multiselect", true, SOCIAL_PLATFORMS),
                    field("requireApproval", "Approbation avant envoi de la shortlist", "boolean", false, null))),
            entry("influencer-campaign",
                "Campagne d'influence (ROAS)",
                "Transformez un brief en campagne d'influence rentable — prévision, brand-safety, "
                + "rédaction des prises de contact, avec approbation humaine avant tout email ; "
                + "chaque influenceur devient un canal doté de son budget et de son propre ROAS.",
                List.of("openai", "perplexity", "serpapi", "sendgrid"),
                List.of(
                    field("budget", "Budget total de campagne", "number", true, null),
                    field("targetRoas", "ROAS cible", "number", true, null),
                    field("platforms", "Plateformes", "multiselect", true, SOCIAL_PLATFORMS),
                    field("requireApproval", "Approbation avant envoi des prises de contact", "boolean", false, null)))
        );
    }

    /** The exposed type identifiers - exactly the catalog, no more. */
    public static Set<String> types() {
        // Insertion order gives content-distribution, paid-funnel, influencer-discovery,
        // influencer-campaign.
        LinkedHashSet<String> s = new LinkedHashSet<>();
        // The cast holds because entry() always stores the type argument, a String, under "type".
        for (Map<String, Object> e : catalog()) s.add((String) e.get("type"));
        return s;
    }

    /**
     * Maps a catalog objective to its starter-template id, or {@code null} for an
     * unknown objective.
     */
    public static String templateId(String type) {
        // A switch on a null String throws NullPointerException, so null is mapped to "" first; ""
        // then reaches default and returns null.
        return switch (type == null ? "" : type) {
            case "content-distribution" -> "resonance-distribution";
            // paid-funnel and content-distribution both map to the same starter template.
            case "paid-funnel" -> "resonance-distribution";
            case "influencer-discovery" -> "influencer-discovery";
            case "influencer-campaign" -> "roas-influencer-campaign";
            // Any type not in these cases, including ones added to catalog() but not here, returns
            // null.
            default -> null;
        };
    }

    /** The plugins the objective's use case needs; {@code []} if the type is unknown. */
    public static List<String> requiredPlugins(String type) {
        // A linear scan of the four entries; the first matching type wins.
        for (Map<String, Object> e : catalog()) {
            // Every entry has a non-null "type", so equals is called on it safely; a null argument
            // never matches and leads to the empty list.
            if (e.get("type").equals(type)) {
                @SuppressWarnings("unchecked")
                List<String> req = (List<String>) e.get("requiredPlugins");
                // Returns the immutable list stored in the entry, so callers cannot change it.
                return req;
            }
        }
        // Unknown or null types give an empty immutable list rather than null.
        return List.of();
    }

    /**
     * The plugin ids a tenant may connect: local Ollama, every plugin the catalog
     * requires, the ad networks, the social platforms and SendGrid.
     */
    public static List<String> connectablePlugins() {
        // A LinkedHashSet removes repeats while keeping first-seen order.
        LinkedHashSet<String> s = new LinkedHashSet<>();
        // Added first so the local engine leads the list even though no catalog entry requires it.
        s.add("ollama");
        for (Map<String, Object> e : catalog()) {
            @SuppressWarnings("unchecked")
            List<String> req = (List<String>) e.get("requiredPlugins");
            // Adds openai, perplexity, serpapi, firecrawl and sendgrid in the order the entries
            // first list them.
            s.addAll(req);
        }
        s.addAll(AD_NETWORKS);
        s.addAll(SOCIAL_PLATFORMS);
        // sendgrid is already present from influencer-campaign, so this add changes nothing, and
        // the result holds 20 ids: 6 from above, 8 ad networks and 6 social platforms.
        s.add("sendgrid");
        // List.copyOf returns an immutable list in the set's order.
        return List.copyOf(s);
    }

    /** {@code {pluginId, displayName, credentialDocsUrl?}} populating the setup flow. */
    public static Map<String, String> pluginInfo(String pluginId) {
        // Works for any id, known or not, and always returns a new map with at least pluginId and
        // displayName.
        Map<String, String> m = new LinkedHashMap<>();
        m.put("pluginId", pluginId);
        // Unknown ids show their raw id. Example: pluginInfo("twilio") gives displayName "twilio"
        // and no docs link.
        m.put("displayName", PLUGIN_NAMES.getOrDefault(pluginId, pluginId));
        String docs = PLUGIN_DOCS.get(pluginId);
        // Only ids with an entry in PLUGIN_DOCS get credentialDocsUrl. For example, "tiktok-ads"
        // has a display name but no docs link.
        if (docs != null) m.put("credentialDocsUrl", docs);
        return m;
    }

    // Display metadata for the plugin ids. A plugin missing from this map
    // falls back to its raw id as the name.
    private static final Map<String, String> PLUGIN_NAMES = Map.ofEntries(
        Map.entry("ollama", "Ollama (local)"),
        Map.entry("openai", "OpenAI"), Map.entry("anthropic", "Anthropic"),
        Map.entry("perplexity", "Perplexity"), Map.entry("serpapi", "SerpAPI"),
        Map.entry("firecrawl", "Firecrawl"), Map.entry("sendgrid", "SendGrid"),
        Map.entry("meta-ads", "Meta Ads"), Map.entry("google-ads", "Google Ads"),
        Map.entry("tiktok-ads", "TikTok Ads"), Map.entry("linkedin-ads", "LinkedIn Ads"),
        Map.entry("reddit-ads", "Reddit Ads"), Map.entry("pinterest-ads", "Pinterest Ads"),
        Map.entry("snapchat-ads", "Snapchat Ads"), Map.entry("x-ads", "X Ads"),
        Map.entry("instagram", "Instagram"), Map.entry("tiktok", "TikTok"),
        Map.entry("linkedin", "LinkedIn"), Map.entry("twitter", "X (Twitter)"),
        Map.entry("facebook", "Facebook"), Map.entry("youtube", "YouTube"));

    /**
     * Nine ids have a credentials link. Map.ofEntries rejects duplicate keys when the class is
     * initialised, so a repeated id would make that initialisation fail.
     */
    private static final Map<String, String> PLUGIN_DOCS = Map.ofEntries(
        Map.entry("ollama", "https://ollama.com/download"),
        Map.entry("openai", "https://platform.openai.com/api-keys"),
        Map.entry("anthropic", "https://console.anthropic.com/settings/keys"),
        Map.entry("perplexity", "https://www.perplexity.ai/settings/api"),
        Map.entry("serpapi", "https://serpapi.com/manage-api-key"),
        Map.entry("firecrawl", "https://www.firecrawl.dev/app/api-keys"),
        Map.entry("sendgrid", "https://app.sendgrid.com/settings/api_keys"),
        Map.entry("meta-ads", "https://developers.facebook.com/docs/marketing-apis"),
        Map.entry("google-ads", "https://developers.google.com/google-ads/api/docs/first-call/overview"));
}
