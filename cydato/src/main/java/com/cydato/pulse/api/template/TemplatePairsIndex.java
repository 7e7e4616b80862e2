package com.cydato.pulse.api.template;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pre-computed pairwise-compatibility index over
 * {@link PipelineTemplateRegistry}.
 *
 * <p>Surfaces "Often paired with" suggestions for each seed. Ranked
 * pair-lists are computed once at construction and handed back as
 * O(1) lookups afterwards.</p>
 *
 * <p>Scoring is a simple content heuristic — industry/workflow
 * complementarity, tag overlap and category — rather than anything
 * embedding-based. Pairs scoring under {@link #MIN_SCORE} are omitted
 * entirely.</p>
 *
 * <p>Reason strings are short and deterministic, usable directly as a
 * display label.</p>
 */
public final class TemplatePairsIndex {

    private static final Logger log = LoggerFactory.getLogger(TemplatePairsIndex.class);

    /** Minimum score for a pair to be surfaced in {@link #pairsFor}. */
    public static final int MIN_SCORE = 3;

    /** Max cached pairs per seed. */
    public static final int MAX_CACHED_PER_SEED = 10;

    // ── Scoring weights ──
    /** +3 when the two seeds share an industry but not a workflow. */
    static final int W_INDUSTRY_DIFF_WORKFLOW = 3;
    /** -2 when both seeds are (industry, workflow)-identical. */
    static final int W_SAME_INDUSTRY_SAME_WORKFLOW = -2;
    /** +1 per shared tag label (case-insensitive). */
    static final int W_PER_TAG = 1;
    /** Cap so a tag-rich seed doesn't steamroll every score. */
    static final int W_MAX_TAG = 4;
    /** +1 when the two seeds share a category but not a workflow. */
    static final int W_SAME_CATEGORY_DIFF_WORKFLOW = 1;

    private final PipelineTemplateRegistry registry;
    private final Map<String, List<Pair>> pairsBySeedId;

    /** A single (seed → counterpart) suggestion. */
    public record Pair(String templateId, int score, String reason) {
        public Pair {
            Objects.requireNonNull(templateId, "templateId");
            Objects.requireNonNull(reason, "reason");
        }
    }

    /**
     * Build the index eagerly. O(N²) in the registry size.
     */
    public TemplatePairsIndex(PipelineTemplateRegistry registry) {
        this.registry = Objects.requireNonNull(registry, "registry");
        // The map and every list in it are immutable, so lookups can hand out cached lists without
        // copying them.
        this.pairsBySeedId = Collections.unmodifiableMap(buildIndex(registry));
        log.info("Built TemplatePairsIndex for {} templates ({} seeds with at least one pair)",
                registry.size(), countNonEmpty(pairsBySeedId));
    }

    private static int countNonEmpty(Map<String, List<Pair>> m) {
        int n = 0;
        for (List<Pair> v : m.values()) if (!v.isEmpty()) n++;
        return n;
    }

    /**
     * Top {@code k} pairs for the given seed template id, ranked by
     * descending score. Returns an empty list when the id is null,
     * unknown, or has no pair above {@link #MIN_SCORE}. {@code k} is
     * clamped to the cached {@link #MAX_CACHED_PER_SEED} ceiling.
     */
    public List<Pair> pairsFor(String seedId, int k) {
        // A non-positive k yields an empty list rather than an error.
        if (seedId == null || k <= 0) return List.of();
        List<Pair> all = pairsBySeedId.get(seedId);
        if (all == null || all.isEmpty()) return List.of();
        // When k covers the whole list, the cached immutable list itself is returned. Otherwise
        // only the first k entries are copied.
        if (k >= all.size()) return all;
        return List.copyOf(all.subList(0, k));
    }

    /** True when the seed id is known to the index (even if no pairs clear MIN_SCORE). */
    public boolean knowsSeed(String seedId) {
        // Seeds with an empty id are never keys, so this is false for them.
        return seedId != null && pairsBySeedId.containsKey(seedId);
    }

    // -------------------------------------------------------------------
    // Internals
    // -------------------------------------------------------------------

    /**
     * Scores every ordered pair of templates with a non-empty id and keeps
     * the top {@link #MAX_CACHED_PER_SEED} per seed. Fields are normalised
     * once up front because the inner loop runs N × (N-1) times.
     */
    private static Map<String, List<Pair>> buildIndex(PipelineTemplateRegistry registry) {
        List<Map<String, Object>> all = registry.all();
        int n = all.size();
        // Keys follow registry order. If two templates share an id, the later one's list replaces
        // the earlier one's.
        Map<String, List<Pair>> out = new LinkedHashMap<>(n);
        if (n == 0) return out;

        // Pre-tokenise so we do the lowercase + trim once per (template, dim).
        String[] ids = new String[n];
        String[] industries = new String[n];
        String[] industriesDisplay = new String[n];
        String[] workflows = new String[n];
        String[] categories = new String[n];
        String[] categoriesDisplay = new String[n];
        // Java cannot create generic arrays, so this is a raw array with an unchecked assignment.
        Set<String>[] tagSets = new Set[n];
        for (int i = 0; i < n; i++) {
            Map<String, Object> tpl = all.get(i);
            ids[i] = stringOrEmpty(tpl.get("id"));
            industriesDisplay[i] = stringOrEmpty(tpl.get("industry"));
            industries[i] = normalize(tpl.get("industry"));
            workflows[i] = normalize(tpl.get("workflow"));
            categoriesDisplay[i] = stringOrEmpty(tpl.get("category"));
            categories[i] = normalize(tpl.get("category"));
            tagSets[i] = toTagSet(tpl.get("tags"));
        }

        for (int i = 0; i < n; i++) {
            // Templates without a string id are neither seeds nor counterparts.
            if (ids[i].isEmpty()) continue;
            List<Pair> bucket = new ArrayList<>();
            for (int j = 0; j < n; j++) {
                if (i == j || ids[j].isEmpty()) continue;
                int score = score(industries[i], workflows[i], categories[i], tagSets[i],
                                  industries[j], workflows[j], categories[j], tagSets[j]);
                if (score >= MIN_SCORE) {
                    String reason = describeReason(industries[i], workflows[i], categories[i],
                                                   industriesDisplay[i], categoriesDisplay[i], tagSets[i],
                                                   industries[j], workflows[j], categories[j], tagSets[j]);
                    bucket.add(new Pair(ids[j], score, reason));
                }
            }
            // Ties broken alphabetically so the index is deterministic.
            bucket.sort(Comparator.<Pair>comparingInt(p -> -p.score())
                                  .thenComparing(Pair::templateId));
            if (bucket.size() > MAX_CACHED_PER_SEED) {
                bucket = new ArrayList<>(bucket.subList(0, MAX_CACHED_PER_SEED));
            }
            out.put(ids[i], List.copyOf(bucket));
        }
        return out;
    }

    /**
     * Pair-wise score. Higher = "nice to pair together", negative
     * contributions mark likely duplicates. Below {@link #MIN_SCORE} = omitted.
     */
    static int score(String industryA, String workflowA, String categoryA, Set<String> tagsA,
                     String industryB, String workflowB, String categoryB, Set<String> tagsB) {
        // The score ranges from -2 to 8. Example: same industry, different workflow, same category
        // and two shared tags give 3 + 2 + 1 = 6. An identical industry and workflow peaks at -2 +
        // 4 = 2, because the category nudge needs different workflows, so such pairs never reach
        // MIN_SCORE. Without an industry match, a pair needs three shared tags, or two plus the
        // category nudge.
        int s = 0;
        boolean industryMatch = !industryA.isEmpty() && industryA.equals(industryB);
        // An empty workflow never matches. Two seeds in one industry that both lack a workflow
        // therefore still get the +3.
        boolean workflowMatch = !workflowA.isEmpty() && workflowA.equals(workflowB);
        if (industryMatch && !workflowMatch) {
            s += W_INDUSTRY_DIFF_WORKFLOW;      // complementary depth within industry
        } else if (industryMatch && workflowMatch) {
            s += W_SAME_INDUSTRY_SAME_WORKFLOW; // duplicate — usually not what you want to pair
        }
        // Tag overlap — capped so a tag-rich pair of seeds doesn't drown
        // every other scoring factor.
        int tagOverlap = 0;
        for (String t : tagsA) if (tagsB.contains(t)) tagOverlap++;
        // Five shared tags still add only 4.
        s += Math.min(tagOverlap * W_PER_TAG, W_MAX_TAG);
        // Light category nudge: different workflows inside the same
        // category pair well without being dupes.
        boolean categoryMatch = !categoryA.isEmpty() && categoryA.equals(categoryB);
        if (categoryMatch && !workflowMatch) s += W_SAME_CATEGORY_DIFF_WORKFLOW;
        return s;
    }

    /**
     * Short deterministic reason label. Prefers the strongest signal
     * that matched (same industry with a different workflow > same
     * category > shared tags), then appends up to three shared tags.
     */
    private static String describeReason(String industryA, String workflowA, String categoryA,
                                         String industryDisplayA, String categoryDisplayA, Set<String> tagsA,
                                         String industryB, String workflowB, String categoryB, Set<String> tagsB) {
        boolean industryMatch = !industryA.isEmpty() && industryA.equals(industryB);
        boolean workflowMatch = !workflowA.isEmpty() && workflowA.equals(workflowB);

        // Shared tag set (not just count), sorted for a stable label.
        List<String> sharedTags = new ArrayList<>();
        for (String t : tagsA) if (tagsB.contains(t)) sharedTags.add(t);
        Collections.sort(sharedTags);

        StringBuilder sb = new StringBuilder();
        if (industryMatch && !workflowMatch) {
            sb.append("Complementary workflow in ")
              .append(industryDisplayA.isEmpty() ? industryA : industryDisplayA);
        } else if (categoryA.equals(categoryB) && !categoryA.isEmpty()) {
            sb.append("Same category (")
              .append(categoryDisplayA.isEmpty() ? categoryA : categoryDisplayA)
              .append(')');
        } else if (!sharedTags.isEmpty()) {
            sb.append("Shared focus");
        } else {
            sb.append("Related workflow");
        }

        if (!sharedTags.isEmpty()) {
            // Surface up to 3 tags so the reason shows the "why" without
            // ballooning the label.
            int show = Math.min(sharedTags.size(), 3);
            sb.append(" - overlaps on ");
            for (int i = 0; i < show; i++) {
                if (i > 0) sb.append(", ");
                sb.append(sharedTags.get(i));
            }
            if (sharedTags.size() > show) {
                sb.append(" +").append(sharedTags.size() - show);
            }
        }
        return sb.toString();
    }

    private static String stringOrEmpty(Object o) {
        // Keeps the original case for display labels. Non-string values become "".
        return o instanceof String s ? s.trim() : "";
    }

    private static String normalize(Object v) {
        if (v instanceof String s) {
            String t = s.trim();
            // Locale.ROOT keeps lowercasing independent of the JVM default locale, for example the
            // Turkish dotted I.
            return t.isEmpty() ? "" : t.toLowerCase(Locale.ROOT);
        }
        return "";
    }

    private static Set<String> toTagSet(Object v) {
        // Non-list values and non-string elements are ignored. Tags that are equal after trim and
        // lowercase collapse into one, and the TreeSet iterates them in sorted order.
        if (v instanceof List<?> list) {
            if (list.isEmpty()) return Set.of();
            Set<String> out = new TreeSet<>();
            for (Object o : list) {
                if (o instanceof String s) {
                    String t = s.trim().toLowerCase(Locale.ROOT);
                    if (!t.isEmpty()) out.add(t);
                }
            }
            return out;
        }
        return Set.of();
    }
}
