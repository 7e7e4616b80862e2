/*
 * Recommends combinations of a seed template with one or two partners, working only on the
 * map-shaped templates held by PipelineTemplateRegistry. Each template is reduced to a Profile:
 * trimmed scalar fields, lower-cased tags, and the topics and plugin namespaces gathered from its
 * node configs. affinityScore compares two profiles. recommend scores every other template against
 * the seed, builds pair and triple rows through buildCombination, then sorts, removes repeated
 * member sets and truncates the result. buildCombination sums affinity over every member pair and
 * attaches shared plugins, a common industry, conflict warnings and a sentence from
 * SummaryBuilder. No state is kept beyond the registry reference.
 */
package com.cydato.pulse.api.template;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rule-based recommendation engine that, given a seed template id, scores every
 * other template in {@link PipelineTemplateRegistry} for combination affinity
 * and returns the best-scoring combinations (template ids, score, summary,
 * shared plugins, shared industry, warnings).
 *
 * <h3>Scoring</h3>
 *
 * <p>The pairwise affinity score is the sum of these weighted signals:
 *
 * <ol>
 *   <li><b>Industry overlap</b> (+30): same {@code industry}.</li>
 *   <li><b>MCP pack overlap</b> (+25): same {@code mcpPack}.</li>
 *   <li><b>Tag overlap</b> (+5 per shared tag, capped at +20).</li>
 *   <li><b>Output → input handoff</b> (+15): one template writes a topic the
 *       other reads.</li>
 *   <li><b>Plugin reuse</b> (+10): shared MCP plugin namespace, e.g.
 *       {@code pulse.*} or {@code schema.*}.</li>
 *   <li><b>Complementary workflows</b> (+5): same {@code category} but a
 *       different {@code workflow}.</li>
 *   <li><b>Conflict pull</b> (-20): both templates emit to the same output
 *       topic and neither feeds the other.</li>
 * </ol>
 *
 * <p>Pairs (seed + 1 partner) and triples (seed + 2 partners) are scored as
 * the sum of the pairwise affinities of their members.
 */
public final class TemplateCombinationRecommender {

    private static final Logger log = LoggerFactory.getLogger(TemplateCombinationRecommender.class);

    /**
     * A threshold of 30 means a shared industry by itself (+30) is enough for a pair to qualify.
     */
    public static final int DEFAULT_MIN_SCORE = 30;
    public static final int DEFAULT_MAX_RESULTS = 5;

    // Pairwise affinity weights.
    public static final int W_INDUSTRY = 30;
    public static final int W_MCP_PACK = 25;
    public static final int W_TAG_EACH = 5;
    public static final int W_TAG_CAP = 20;
    public static final int W_WIRE = 15;
    public static final int W_PLUGIN_REUSE = 10;
    public static final int W_COMPLEMENT = 5;
    public static final int W_CONFLICT = -20;

    private final PipelineTemplateRegistry registry;

    public TemplateCombinationRecommender(PipelineTemplateRegistry registry) {
        this.registry = Objects.requireNonNull(registry, "registry");
    }

    /**
     * Returns up to {@link #DEFAULT_MAX_RESULTS} recipes for the supplied seed
     * template, sorted by descending score (ties broken by template ids).
     * An empty list means the seed is unknown or has no combinations reaching
     * {@link #DEFAULT_MIN_SCORE}.
     */
    public List<Combination> recommend(String seedTemplateId) {
        return recommend(seedTemplateId, DEFAULT_MAX_RESULTS, DEFAULT_MIN_SCORE);
    }

    public List<Combination> recommend(String seedTemplateId, int maxResults, int minScore) {
        // A null or blank seed id, or one the registry does not know, yields an empty list rather
        // than an exception.
        if (seedTemplateId == null || seedTemplateId.isBlank()) return List.of();
        Map<String, Object> seed = registry.byId(seedTemplateId);
        if (seed == null) return List.of();

        Profile seedProfile = Profile.from(seed);
        List<ScoredCandidate> candidates = new ArrayList<>();
        for (Map<String, Object> tpl : registry.all()) {
            String id = idOf(tpl);
            // Templates without a usable string id, and the seed itself, are skipped so that a
            // template is never paired with itself.
            if (id == null || id.equals(seedTemplateId)) continue;
            Profile p = Profile.from(tpl);
            int score = affinityScore(seedProfile, p);
            // Only partners with positive affinity to the seed survive, so neither pairs nor
            // triples ever include a template that scores zero or less against the seed. This
            // filter is independent of minScore.
            if (score <= 0) continue;
            candidates.add(new ScoredCandidate(id, tpl, p, score));
        }
        // Candidates are ordered by seed affinity, highest first, with ids ascending on ties. This
        // order decides which twelve candidates feed the triple pass.
        candidates.sort(Comparator.comparingInt((ScoredCandidate c) -> c.score).reversed()
            .thenComparing(c -> c.id));
        if (candidates.isEmpty()) return List.of();

        // The triple pass only considers the top 12 candidates.
        int topForTriples = Math.min(candidates.size(), 12);

        List<Combination> combos = new ArrayList<>();

        // Pairs.
        for (ScoredCandidate c : candidates) {
            // A pair's combination score is the same value as the candidate's seed score, because
            // buildCombination sums over that single pair.
            if (c.score < minScore) continue;
            combos.add(buildCombination(seed, seedProfile, List.of(c)));
        }

        // Triples — produce a (seed, A, B) row whenever A and B have a positive
        // affinity and the summed score reaches minScore.
        for (int i = 0; i < topForTriples; i++) {
            ScoredCandidate a = candidates.get(i);
            for (int j = i + 1; j < topForTriples; j++) {
                ScoredCandidate b = candidates.get(j);
                int pairAB = affinityScore(a.profile, b.profile);
                if (pairAB <= 0) continue;
                // This total matches what buildCombination recomputes for a triple. For example,
                // seed–A 30, seed–B 25 and A–B 15 give 70.
                int total = a.score + b.score + pairAB;
                if (total < minScore) continue;
                combos.add(buildCombination(seed, seedProfile, List.of(a, b)));
            }
        }

        // Rows are ordered by score, highest first. Ties are broken by the id list's toString
        // form, for example "[seed, a, b]", which keeps the order deterministic.
        combos.sort(Comparator.comparingInt((Combination c) -> c.score).reversed()
            .thenComparing(c -> c.templateIds.toString()));

        // Deduplicate by the sorted set of template ids.
        List<Combination> out = new ArrayList<>();
        // The first row seen for a given member set is kept, which is the higher-scored one after
        // the sort. The size check runs after adding, so a maxResults of zero or less still
        // returns one row.
        Set<String> seenSignatures = new LinkedHashSet<>();
        for (Combination c : combos) {
            String sig = signatureOf(c.templateIds);
            if (!seenSignatures.add(sig)) continue;
            out.add(c);
            if (out.size() >= maxResults) break;
        }
        return out;
    }

    /**
     * Sorting makes the signature independent of member order: [s, b, a] and [s, a, b] both give
     * "a|b|s".
     */
    private static String signatureOf(List<String> ids) {
        List<String> sorted = new ArrayList<>(ids);
        Collections.sort(sorted);
        return String.join("|", sorted);
    }

    private Combination buildCombination(Map<String, Object> seed,
                                         Profile seedProfile,
                                         List<ScoredCandidate> others) {
        // The seed always comes first, followed by partners in candidate order. templateIds,
        // profiles and templates are built index-aligned, and warningsFor relies on that alignment
        // to name templates.
        List<String> templateIds = new ArrayList<>(others.size() + 1);
        templateIds.add(idOf(seed));
        for (ScoredCandidate c : others) templateIds.add(c.id);

        int score = 0;
        List<Profile> profiles = new ArrayList<>(others.size() + 1);
        profiles.add(seedProfile);
        for (ScoredCandidate c : others) profiles.add(c.profile);
        // Every unordered member pair is scored once, which is one pair for two members and three
        // pairs for three members.
        for (int i = 0; i < profiles.size(); i++) {
            for (int j = i + 1; j < profiles.size(); j++) {
                score += affinityScore(profiles.get(i), profiles.get(j));
            }
        }

        List<Map<String, Object>> templates = new ArrayList<>(others.size() + 1);
        templates.add(seed);
        for (ScoredCandidate c : others) templates.add(c.template);

        Set<String> sharedPlugins = sharedPluginSet(profiles);
        String industry = sharedIndustry(profiles);
        List<String> warnings = warningsFor(profiles, templates);

        String summary = SummaryBuilder.buildSummary(templates);

        // List.copyOf snapshots the shared plugins in the order they appear in the seed's plugin
        // set.
        return new Combination(
            templateIds, score, summary,
            List.copyOf(sharedPlugins),
            industry,
            warnings);
    }

    /** Pairwise affinity score built from the weighted signals above. */
    static int affinityScore(Profile a, Profile b) {
        int score = 0;
        // Industry, MCP pack and category compare without regard to case, but only when non-blank.
        // Profile stores blank values as null, so two templates that both lack an industry earn
        // nothing here.
        if (eqIgnoreCaseNonBlank(a.industry, b.industry)) score += W_INDUSTRY;
        if (eqIgnoreCaseNonBlank(a.mcpPack, b.mcpPack)) score += W_MCP_PACK;
        int shared = 0;
        // Tags were lower-cased in Profile, so this containment test ignores case. Five shared
        // tags would give 25, which is capped at 20.
        for (String t : a.tags) if (b.tags.contains(t)) shared++;
        score += Math.min(shared * W_TAG_EACH, W_TAG_CAP);
        // A handoff in either direction, or both, adds the same +15 once.
        boolean wired = topicMatches(a.outputTopics, b.inputTopics)
                     || topicMatches(b.outputTopics, a.inputTopics);
        if (wired) score += W_WIRE;
        boolean reuse = false;
        // One shared plugin namespace is enough, and further shared namespaces add nothing more.
        for (String p : a.plugins) if (b.plugins.contains(p)) { reuse = true; break; }
        if (reuse) score += W_PLUGIN_REUSE;
        // The workflow test is also false when either workflow is missing, so same category with
        // one workflow absent still counts as complementary.
        if (eqIgnoreCaseNonBlank(a.category, b.category)
                && !eqIgnoreCaseNonBlank(a.workflow, b.workflow)) {
            score += W_COMPLEMENT;
        }
        // The penalty applies only when the two templates share an output topic and no handoff
        // exists in either direction. For example, same industry (+30) plus a shared output with
        // no wiring (−20) nets 10.
        if (emitsConflict(a.outputTopics, b.outputTopics)
                && !topicMatches(a.outputTopics, b.inputTopics)
                && !topicMatches(b.outputTopics, a.inputTopics)) {
            score += W_CONFLICT;
        }
        return score;
    }

    private static boolean topicMatches(Set<String> outs, Set<String> ins) {
        // A template with no outputs, or a partner with no inputs, can never be wired.
        if (outs.isEmpty() || ins.isEmpty()) return false;
        for (String o : outs) for (String i : ins) if (topicPairMatches(o, i)) return true;
        return false;
    }

    private static boolean topicPairMatches(String out, String in) {
        if (out == null || in == null) return false;
        // Besides an exact match, a trailing ".*" on either side matches by prefix including the
        // dot. "orders.*" matches "orders.created" and "orders.", but not "ordersx".
        if (out.equalsIgnoreCase(in)) return true;
        if (out.endsWith(".*") && in.toLowerCase(Locale.ROOT)
                .startsWith(out.substring(0, out.length() - 1).toLowerCase(Locale.ROOT)))
            return true;
        if (in.endsWith(".*") && out.toLowerCase(Locale.ROOT)
                .startsWith(in.substring(0, in.length() - 1).toLowerCase(Locale.ROOT)))
            return true;
        return false;
    }

    private static boolean emitsConflict(Set<String> a, Set<String> b) {
        // Only exact, case-insensitive equality counts here, and wildcards are not expanded, so
        // "orders.*" and "orders.created" are not a conflict.
        for (String x : a) for (String y : b) if (x.equalsIgnoreCase(y)) return true;
        return false;
    }

    private static boolean eqIgnoreCaseNonBlank(String a, String b) {
        // Both values must be present and a must be non-blank; b is then implicitly non-blank
        // whenever the case-insensitive comparison succeeds.
        return a != null && !a.isBlank() && b != null && a.equalsIgnoreCase(b);
    }

    private static Set<String> sharedPluginSet(List<Profile> profiles) {
        if (profiles.isEmpty()) return Set.of();
        // Computes the intersection of all members' plugin namespaces, starting from the first
        // profile, which in buildCombination is the seed.
        Set<String> shared = new LinkedHashSet<>(profiles.get(0).plugins);
        for (int i = 1; i < profiles.size(); i++) shared.retainAll(profiles.get(i).plugins);
        return shared;
    }

    /**
     * Returns the first member's spelling of the industry only when every member has a non-blank
     * industry and they all match ignoring case. Any missing or different industry gives null.
     */
    private static String sharedIndustry(List<Profile> profiles) {
        String first = null;
        for (Profile p : profiles) {
            if (p.industry == null || p.industry.isBlank()) return null;
            if (first == null) first = p.industry;
            else if (!first.equalsIgnoreCase(p.industry)) return null;
        }
        return first;
    }

    /**
     * Applies the same conflict test as affinityScore to each member pair and adds one warning per
     * conflicting pair. Names are looked up by the same indexes, so profiles and templates must be
     * aligned.
     */
    private static List<String> warningsFor(List<Profile> profiles, List<Map<String, Object>> templates) {
        List<String> warnings = new ArrayList<>();
        for (int i = 0; i < profiles.size(); i++) {
            for (int j = i + 1; j < profiles.size(); j++) {
                Profile a = profiles.get(i);
                Profile b = profiles.get(j);
                if (emitsConflict(a.outputTopics, b.outputTopics)
                        && !topicMatches(a.outputTopics, b.inputTopics)
                        && !topicMatches(b.outputTopics, a.inputTopics)) {
                    String na = nameOf(templates.get(i));
                    String nb = nameOf(templates.get(j));
                    warnings.add(na + " and " + nb
                        + " both emit to the same topic — review the canvas to keep their writes from racing.");
                }
            }
        }
        return warnings;
    }

    private static String idOf(Map<String, Object> tpl) {
        Object id = tpl == null ? null : tpl.get("id");
        // The id must be a non-blank String; any other type, such as a number, is treated as
        // having no id.
        return id instanceof String s && !s.isBlank() ? s : null;
    }

    private static String nameOf(Map<String, Object> tpl) {
        Object name = tpl == null ? null : tpl.get("name");
        if (name instanceof String s && !s.isBlank()) return s;
        String id = idOf(tpl);
        // The display name falls back from name to id, and then to "(unknown)" when neither is
        // usable.
        return id == null ? "(unknown)" : id;
    }

    /** Test-only hook that scores two raw template maps. */
    static int scoreFromMapsForTest(Map<String, Object> a, Map<String, Object> b) {
        return affinityScore(Profile.from(a), Profile.from(b));
    }

    // =======================================================================
    //  Public types
    // =======================================================================

    /** Public combination tuple. */
    public record Combination(
        List<String> templateIds,
        int score,
        String summary,
        List<String> sharedPlugins,
        String industry,
        List<String> warnings
    ) {
        /** Convenience: camelCase JSON shape of this combination. */
        public Map<String, Object> toJson() {
            // Keys keep insertion order, and a null industry is written as an empty string while
            // every other field passes through unchanged.
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("templateIds", templateIds);
            m.put("score", score);
            m.put("summary", summary);
            m.put("sharedPlugins", sharedPlugins);
            m.put("industry", industry == null ? "" : industry);
            m.put("warnings", warnings);
            return m;
        }
    }

    /** Lightweight internal profile — one row per template. */
    static final class Profile {
        /**
         * Scalar fields are trimmed, or null when blank. Tags are lower-cased, topics are trimmed
         * but keep their case, and plugins hold tool namespaces rather than full tool names.
         */
        final String industry;
        final String category;
        final String workflow;
        final String mcpPack;
        final Set<String> tags;
        final Set<String> inputTopics;
        final Set<String> outputTopics;
        final Set<String> plugins;

        Profile(String industry, String category, String workflow, String mcpPack,
                Set<String> tags, Set<String> inputTopics, Set<String> outputTopics,
                Set<String> plugins) {
            this.industry = industry;
            this.category = category;
            this.workflow = workflow;
            this.mcpPack = mcpPack;
            this.tags = tags;
            this.inputTopics = inputTopics;
            this.outputTopics = outputTopics;
            this.plugins = plugins;
        }

        static Profile from(Map<String, Object> tpl) {
            // A null template becomes an empty profile, which scores 0 against any other profile
            // because no signal can fire.
            if (tpl == null) return new Profile(null, null, null, null, Set.of(), Set.of(), Set.of(), Set.of());
            String industry = asTrimmed(tpl.get("industry"));
            String category = asTrimmed(tpl.get("category"));
            String workflow = asTrimmed(tpl.get("workflow"));
            String mcpPack = asTrimmed(tpl.get("mcpPack"));
            Set<String> tags = collectStrings(tpl.get("tags"));
            Set<String> inputs = new LinkedHashSet<>();
            Set<String> outputs = new LinkedHashSet<>();
            Set<String> plugins = new LinkedHashSet<>();
            Object nodesObj = tpl.get("nodes");
            // Nodes that are not maps, or that lack a map config, are skipped. Topics and tools
            // are pooled across all remaining nodes, so one template's inputs and outputs may come
            // from different nodes.
            if (nodesObj instanceof List<?> nodes) {
                for (Object n : nodes) {
                    if (!(n instanceof Map<?, ?> nm)) continue;
                    Object configObj = nm.get("config");
                    if (!(configObj instanceof Map<?, ?> cfg)) continue;
                    @SuppressWarnings("unchecked")
                    Map<String, Object> config = (Map<String, Object>) cfg;
                    Object in = config.get("inputTopic");
                    Object out = config.get("outputTopic");
                    if (in instanceof String s && !s.isBlank()) inputs.add(s.trim());
                    if (out instanceof String s && !s.isBlank()) outputs.add(s.trim());
                    Object tools = config.get("mcpTools");
                    if (tools instanceof List<?> tl) {
                        for (Object t : tl) {
                            if (!(t instanceof String s) || s.isBlank()) continue;
                            // Plugin namespace = the prefix before the first
                            // dot, e.g. "pulse.search" -> "pulse".
                            String tool = s.trim();
                            int dot = tool.indexOf('.');
                            // Only a dot after the first character splits the name, so a tool
                            // without a dot, or one starting with a dot such as ".x", is kept
                            // whole.
                            plugins.add(dot > 0 ? tool.substring(0, dot) : tool);
                        }
                    }
                }
            }
            return new Profile(industry, category, workflow, mcpPack, tags, inputs, outputs, plugins);
        }

        private static String asTrimmed(Object o) {
            return (o instanceof String s && !s.isBlank()) ? s.trim() : null;
        }

        private static Set<String> collectStrings(Object o) {
            if (!(o instanceof List<?> list)) return Set.of();
            Set<String> out = new LinkedHashSet<>();
            for (Object x : list) {
                // Tags are lower-cased here so that tag overlap in affinityScore is effectively
                // case-insensitive.
                if (x instanceof String s && !s.isBlank()) out.add(s.trim().toLowerCase(Locale.ROOT));
            }
            return out;
        }
    }

    /**
     * Holds a template together with its profile and its affinity to the seed, which is reused for
     * ranking and for triple totals.
     */
    private static final class ScoredCandidate {
        final String id;
        final Map<String, Object> template;
        final Profile profile;
        final int score;
        ScoredCandidate(String id, Map<String, Object> template, Profile profile, int score) {
            this.id = id;
            this.template = template;
            this.profile = profile;
            this.score = score;
        }
    }

    // =======================================================================
    //  Summary builder
    // =======================================================================

    /**
     * Builds the {@code "Combining A + B gives you X — then Y"} sentence for a
     * combination.
     */
    static final class SummaryBuilder {
        /**
         * A first sentence longer than this limit is not used, and the fragment falls back to the
         * template's tags.
         */
        private static final int MAX_FRAGMENT_LEN = 180;

        static String buildSummary(List<Map<String, Object>> templates) {
            // An empty list gives an empty summary; recommend itself always passes two or three
            // templates.
            if (templates == null || templates.isEmpty()) return "";
            if (templates.size() == 1) {
                return "**" + nameOf(templates.get(0)) + "** stands alone — no combination needed.";
            }
            StringBuilder header = new StringBuilder("Combining ");
            for (int i = 0; i < templates.size(); i++) {
                // Both branches append the same separator, so three names read "Combining **A** +
                // **B** + **C**".
                if (i > 0 && i == templates.size() - 1) header.append(" + ");
                else if (i > 0) header.append(" + ");
                header.append("**").append(nameOf(templates.get(i))).append("**");
            }
            List<String> fragments = new ArrayList<>(templates.size());
            for (Map<String, Object> tpl : templates) {
                String frag = fragmentFor(tpl);
                if (frag == null || frag.isBlank()) continue;
                fragments.add(frag);
            }
            // First source as the entry point, last template's sink as the
            // exit point.
            String firstSource = firstSourceLabel(templates.get(0));
            String lastSink = lastSinkLabel(templates.get(templates.size() - 1));
            String tail;
            // The chained sentence is used only when every template produced a fragment; a single
            // missing fragment switches to the generic sentence. Three fragments x, y and z read
            // "x, feeding into y — then z".
            if (fragments.size() == templates.size() && !fragments.isEmpty()) {
                StringBuilder chain = new StringBuilder();
                for (int i = 0; i < fragments.size(); i++) {
                    if (i == 0) chain.append(fragments.get(i));
                    else if (i == fragments.size() - 1) chain.append(" — then ").append(fragments.get(i));
                    else chain.append(", feeding into ").append(fragments.get(i));
                }
                tail = " gives you " + chain + ".";
            } else {
                tail = " gives you a coordinated workflow across " + templates.size() + " specialised agents.";
            }
            String anchor = "";
            // The end-to-end anchor is added only when both labels exist and differ ignoring case.
            if (firstSource != null && lastSink != null && !firstSource.equalsIgnoreCase(lastSink)) {
                anchor = " End-to-end: **" + lastSink + "** driven by **" + firstSource + "**.";
            }
            String result = header.toString() + tail + anchor;
            // Cap the summary at 600 characters.
            if (result.length() > 600) {
                result = result.substring(0, 597) + "...";
            }
            return result;
        }

        /** First-sentence fragment for a template, falling back to its first three tags. */
        private static String fragmentFor(Map<String, Object> tpl) {
            Object desc = tpl == null ? null : tpl.get("description");
            if (desc instanceof String s && !s.isBlank()) {
                String first = firstSentence(s);
                // A sentence that looks like boilerplate is rejected and falls through to the tag
                // fragment rather than being shown.
                if (first != null && first.length() <= MAX_FRAGMENT_LEN
                        && !looksLikeBoilerplate(first)) {
                    return decapitalise(stripTrailingPunctuation(first));
                }
            }
            Object tagsObj = tpl == null ? null : tpl.get("tags");
            if (tagsObj instanceof List<?> tags && !tags.isEmpty()) {
                List<String> kept = new ArrayList<>();
                for (Object t : tags) {
                    if (!(t instanceof String s) || s.isBlank()) continue;
                    kept.add(s.trim().toLowerCase(Locale.ROOT));
                    if (kept.size() == 3) break;
                }
                // For example, tags ["ETL", " Batch ", "Kafka", "x"] give "etl / batch / kafka
                // workflow"; non-string and blank tags are skipped before counting to three.
                if (!kept.isEmpty()) return String.join(" / ", kept) + " workflow";
            }
            return null;
        }

        private static String firstSentence(String text) {
            String s = text.trim();
            // The sentence ends at the first ". ". Text without one is used whole only if it is at
            // most 180 characters. Otherwise the prefix is returned whatever its length, and
            // fragmentFor applies the length limit.
            int p = s.indexOf(". ");
            if (p < 0) return s.length() <= MAX_FRAGMENT_LEN ? s : null;
            return s.substring(0, p);
        }

        private static String stripTrailingPunctuation(String s) {
            int end = s.length();
            while (end > 0) {
                char c = s.charAt(end - 1);
                // Trailing periods, colons, semicolons, commas and whitespace are removed in any
                // mix, so "Streams orders;. " becomes "Streams orders".
                if (c == '.' || c == ':' || c == ';' || c == ',' || Character.isWhitespace(c)) {
                    end--;
                } else {
                    break;
                }
            }
            return s.substring(0, end);
        }

        private static String decapitalise(String s) {
            if (s.isEmpty()) return s;
            // Keep short all-caps first words (acronyms such as "GDPR") as they are.
            int spaceIdx = s.indexOf(' ');
            String firstWord = spaceIdx < 0 ? s : s.substring(0, spaceIdx);
            // A first word of at most four characters that uppercasing leaves unchanged is kept as
            // written: "GDPR audit" and a lone "A" stay as they are, while "Streams" becomes
            // "streams".
            if (firstWord.length() <= 4 && firstWord.equals(firstWord.toUpperCase(Locale.ROOT))) {
                return s;
            }
            return Character.toLowerCase(s.charAt(0)) + s.substring(1);
        }

        private static boolean looksLikeBoilerplate(String s) {
            String lower = s.toLowerCase(Locale.ROOT);
            // The match is a prefix test on the lower-cased sentence, so any capitalisation of
            // these openings counts.
            return lower.startsWith("this template")
                    || lower.startsWith("a pipeline that")
                    || lower.startsWith("template that");
        }

        private static String firstSourceLabel(Map<String, Object> tpl) {
            Object nodes = tpl == null ? null : tpl.get("nodes");
            if (!(nodes instanceof List<?> list)) return null;
            for (Object n : list) {
                if (!(n instanceof Map<?, ?> m)) continue;
                Object type = m.get("type");
                // The type must equal "source" exactly, so "Source" does not qualify as a source
                // node.
                if ("source".equals(type)) {
                    Object label = m.get("label");
                    if (label instanceof String s && !s.isBlank()) return s.trim();
                }
            }
            // No labelled source node — fall back to the first labelled node.
            for (Object n : list) {
                if (!(n instanceof Map<?, ?> m)) continue;
                Object label = m.get("label");
                if (label instanceof String s && !s.isBlank()) return s.trim();
            }
            return null;
        }

        private static String lastSinkLabel(Map<String, Object> tpl) {
            Object nodes = tpl == null ? null : tpl.get("nodes");
            if (!(nodes instanceof List<?> list)) return null;
            String fallback = null;
            for (Object n : list) {
                if (!(n instanceof Map<?, ?> m)) continue;
                Object type = m.get("type");
                Object label = m.get("label");
                // The fallback is overwritten by each labelled node, so it ends up as the last
                // labelled node. However, the first labelled sink in node order is returned as
                // soon as it is found.
                if (label instanceof String s && !s.isBlank()) fallback = s.trim();
                if ("sink".equals(type) && label instanceof String s && !s.isBlank()) {
                    return s.trim();
                }
            }
            return fallback;
        }
    }
}
