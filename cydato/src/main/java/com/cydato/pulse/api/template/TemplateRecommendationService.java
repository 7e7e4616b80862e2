package com.cydato.pulse.api.template;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * "Those who love X also like Y" recommender. Blends two signals:
 *
 * <ol>
 *   <li><b>Collaborative</b>: Jaccard similarity on the set of users
 *       who deployed each template — |A ∩ B| / |A ∪ B| — "these two
 *       templates are often deployed by the same operators."</li>
 *   <li><b>Content-based</b>: tag + industry + workflow + category +
 *       mcpPack overlap. Used alone when collaborative signal is thin
 *       (fewer than {@link #minUsersForCollaborative} operators have
 *       deployed the seed).</li>
 * </ol>
 *
 * <p>Weight blend: {@code 0.55 × collaborative + 0.45 × content}.</p>
 *
 * <p>Stateless service — O(N) scan over the template catalogue per
 * seed lookup, plus one Jaccard per candidate.</p>
 */
public final class TemplateRecommendationService {

    private static final Logger log = LoggerFactory.getLogger(TemplateRecommendationService.class);

    /** Default number of distinct operators needed to "trust" the collaborative signal. */
    public static final int DEFAULT_MIN_USERS_FOR_COLLABORATIVE = 5;

    private final PipelineTemplateRegistry registry;
    private final TemplateDeploymentLog deploymentLog;
    private final int minUsersForCollaborative;

    public TemplateRecommendationService(PipelineTemplateRegistry registry,
                                         TemplateDeploymentLog deploymentLog) {
        this(registry, deploymentLog, DEFAULT_MIN_USERS_FOR_COLLABORATIVE);
    }

    public TemplateRecommendationService(PipelineTemplateRegistry registry,
                                         TemplateDeploymentLog deploymentLog,
                                         int minUsersForCollaborative) {
        this.registry = Objects.requireNonNull(registry, "registry");
        // deploymentLog is allowed to be null — fall back to content-only.
        this.deploymentLog = deploymentLog;
        // Requiring at least one operator means a seed nobody has deployed never switches on the
        // collaborative blend.
        if (minUsersForCollaborative < 1) {
            throw new IllegalArgumentException("minUsersForCollaborative must be ≥ 1");
        }
        this.minUsersForCollaborative = minUsersForCollaborative;
    }

    /**
     * Ranked list of up to {@code k} templates similar to {@code seedTemplateId}.
     * Empty list when the seed is unknown. Never includes the seed itself.
     */
    public List<Recommendation> recommendSimilar(String seedTemplateId, int k) {
        if (seedTemplateId == null || seedTemplateId.isBlank() || k <= 0) return List.of();
        Map<String, Object> seed = registry.byId(seedTemplateId);
        if (seed == null) return List.of();

        final ContentProfile seedProfile = profileOf(seed);

        // Total-universe scan — capped at MAX_CANDIDATES.
        List<Map<String, Object>> all = registry.all();
        // Only the first MAX_CANDIDATES templates in registry order can be recommended. The seed
        // is looked up by id, so it may lie outside that window.
        if (all.size() > MAX_CANDIDATES) all = all.subList(0, MAX_CANDIDATES);

        // Pre-fetch the seed's deployer set ONCE, then every candidate's
        // user set in a single deploymentLog.usersByTemplate(candidateIds) call.
        Set<String> seedUsers = Set.of();
        Map<String, Set<String>> usersByCandidate = Map.of();
        boolean useCollaborative = false;
        if (deploymentLog != null) {
            try {
                seedUsers = deploymentLog.usersWhoDeployed(seedTemplateId);
                // Below the threshold the seed's deployers are fetched but not used, and scoring
                // stays content-only.
                useCollaborative = seedUsers.size() >= minUsersForCollaborative;
                if (useCollaborative) {
                    Set<String> candidateIds = new LinkedHashSet<>();
                    for (Map<String, Object> tpl : all) {
                        Object idObj = tpl.get("id");
                        // The seed is skipped here too because it is never its own candidate.
                        if (idObj instanceof String idStr && !idStr.equals(seedTemplateId)) {
                            candidateIds.add(idStr);
                        }
                    }
                    usersByCandidate = deploymentLog.usersByTemplate(candidateIds);
                }
            } catch (SQLException e) {
                log.warn("Recommendation falling back to content-only — deployment log query failed: {}",
                        e.getMessage());
                // This also covers a failure in the second query after the seed's users were
                // fetched. That partial data is then ignored.
                useCollaborative = false;
            }
        }

        List<Recommendation> scored = new ArrayList<>();
        for (Map<String, Object> tpl : all) {
            Object idObj = tpl.get("id");
            if (!(idObj instanceof String tplId) || tplId.equals(seedTemplateId)) continue;

            double contentScore = contentSimilarity(seedProfile, profileOf(tpl));
            double collabScore = 0.0;
            int coDeployers = 0;
            if (useCollaborative) {
                // A candidate absent from the returned map counts as having no deployers, which
                // gives a Jaccard of 0.
                Set<String> candidateUsers = usersByCandidate.getOrDefault(tplId, Set.of());
                collabScore = jaccard(seedUsers, candidateUsers);
                coDeployers = intersectionSize(seedUsers, candidateUsers);
            }
            // Example: seed deployers {a,b,c,d,e} and candidate deployers {c,d,e,f} give a Jaccard
            // of 3/6 = 0.5. With a content score of 0.4 the blend is 0.55 × 0.5 + 0.45 × 0.4 =
            // 0.455.
            double finalScore = useCollaborative
                    ? 0.55 * collabScore + 0.45 * contentScore
                    : contentScore;
            // Candidates with no signal at all are dropped instead of padding the list.
            if (finalScore <= 0.0) continue;
            String reason = buildReason(seedProfile, profileOf(tpl), coDeployers);
            scored.add(new Recommendation(tplId, finalScore, reason));
        }

        // reversed() applies only to the score comparator, so equal scores fall back to ascending
        // template id.
        scored.sort(Comparator.comparingDouble(Recommendation::score).reversed()
                              .thenComparing(Recommendation::templateId));
        if (scored.size() > k) scored = scored.subList(0, k);
        return List.copyOf(scored);
    }

    /**
     * Recommendations for a specific user, based on their most recent
     * deploy. Returns empty when the user has no deployments, when
     * deploymentLog is absent, or when the lookup fails.
     */
    public List<Recommendation> recommendForUser(String userId, int k) {
        if (deploymentLog == null || userId == null || userId.isBlank() || k <= 0) return List.of();
        try {
            // Only the most recent deploy drives the result. If that template is no longer in the
            // registry, the list is empty.
            List<String> recent = deploymentLog.recentTemplatesForUser(userId, 1);
            if (recent.isEmpty()) return List.of();
            return recommendSimilar(recent.get(0), k);
        } catch (SQLException e) {
            log.warn("recommendForUser failed for {}: {}", userId, e.getMessage());
            return List.of();
        }
    }

    // ── Internals ──

    public static final int MAX_CANDIDATES = 10_000;

    private record ContentProfile(String industry, String workflow, String category,
                                  Set<String> tags, String mcpPack) {}

    private static ContentProfile profileOf(Map<String, Object> tpl) {
        // Tags are trimmed and lowercased, duplicates collapse, and insertion order is kept. That
        // order decides which tag buildReason names.
        Set<String> tags = new LinkedHashSet<>();
        Object rawTags = tpl.get("tags");
        if (rawTags instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof String s && !s.isBlank()) tags.add(s.trim().toLowerCase(Locale.ROOT));
            }
        }
        return new ContentProfile(
                stringField(tpl, "industry"),
                stringField(tpl, "workflow"),
                stringField(tpl, "category"),
                tags,
                stringField(tpl, "mcpPack"));
    }

    private static String stringField(Map<String, Object> tpl, String key) {
        Object v = tpl.get(key);
        // Blank or non-string values become null, which never matches. Non-blank values are kept
        // untrimmed, so matching ignores case but not surrounding whitespace.
        return v instanceof String s && !s.isBlank() ? s : null;
    }

    /**
     * Test seam — lets the unit suite drive the content-similarity math
     * without constructing a {@link TemplateDeploymentLog} stub. Same
     * rules as the scoring function, with no category.
     */
    static double contentSimilarityForTest(String aIndustry, String aWorkflow,
                                           List<String> aTags, String aPack,
                                           String bIndustry, String bWorkflow,
                                           List<String> bTags, String bPack) {
        Set<String> aTagSet = new LinkedHashSet<>();
        if (aTags != null) for (String t : aTags) if (t != null && !t.isBlank()) aTagSet.add(t.toLowerCase(Locale.ROOT));
        Set<String> bTagSet = new LinkedHashSet<>();
        if (bTags != null) for (String t : bTags) if (t != null && !t.isBlank()) bTagSet.add(t.toLowerCase(Locale.ROOT));
        return contentSimilarity(
                new ContentProfile(aIndustry, aWorkflow, null, aTagSet, aPack),
                new ContentProfile(bIndustry, bWorkflow, null, bTagSet, bPack));
    }

    /**
     * Blended content similarity, seed-to-candidate. Weights emphasise
     * tag overlap and exact industry match while still rewarding
     * workflow + category + mcpPack coincidence. Returns [0.0, 1.0].
     */
    static double contentSimilarity(ContentProfile a, ContentProfile b) {
        double tag = jaccard(a.tags, b.tags);
        double ind = matchScore(a.industry, b.industry);
        double wf = matchScore(a.workflow, b.workflow);
        double cat = matchScore(a.category, b.category);
        double pack = matchScore(a.mcpPack, b.mcpPack);
        // The weights sum to 1.0, which keeps the result within [0.0, 1.0]. Example: a tag Jaccard
        // of 0.5 plus a matching industry and nothing else gives 0.25 + 0.20 = 0.45.
        return 0.50 * tag + 0.20 * ind + 0.15 * wf + 0.10 * pack + 0.05 * cat;
    }

    private static double matchScore(String a, String b) {
        if (a == null || b == null) return 0.0;
        return a.equalsIgnoreCase(b) ? 1.0 : 0.0;
    }

    static double jaccard(Set<String> a, Set<String> b) {
        if (a == null || b == null) return 0.0;
        // Two empty sets would give 0/0; they score 0 instead of NaN.
        if (a.isEmpty() && b.isEmpty()) return 0.0;
        int inter = intersectionSize(a, b);
        int union = a.size() + b.size() - inter;
        return union == 0 ? 0.0 : (double) inter / union;
    }

    private static int intersectionSize(Set<String> a, Set<String> b) {
        if (a == null || b == null) return 0;
        // Iterating the smaller set bounds the cost by the smaller size.
        Set<String> small = a.size() <= b.size() ? a : b;
        Set<String> large = a.size() <= b.size() ? b : a;
        int n = 0;
        for (String x : small) if (large.contains(x)) n++;
        return n;
    }

    private static String buildReason(ContentProfile seed, ContentProfile candidate, int coDeployers) {
        // Prefer the strongest signal for the reason string.
        if (coDeployers >= 3) return coDeployers + " other operators deploy both";
        if (coDeployers == 2) return "2 other operators deploy both";
        if (coDeployers == 1) return "Another operator deploys both";
        if (seed.industry != null && seed.industry.equalsIgnoreCase(candidate.industry))
            return "Same industry — " + seed.industry;
        if (seed.workflow != null && seed.workflow.equalsIgnoreCase(candidate.workflow))
            return "Same workflow — " + seed.workflow;
        if (!seed.tags.isEmpty() && !candidate.tags.isEmpty()) {
            // The reason names the first seed tag, in insertion order, that the candidate also
            // has.
            for (String tag : seed.tags) {
                if (candidate.tags.contains(tag)) return "Shared tag — " + tag;
            }
        }
        if (seed.mcpPack != null && seed.mcpPack.equalsIgnoreCase(candidate.mcpPack))
            return "Same MCP pack — " + seed.mcpPack;
        return "Related template";
    }

    /** A single scored recommendation. */
    public record Recommendation(String templateId, double score, String reason) {}
}
