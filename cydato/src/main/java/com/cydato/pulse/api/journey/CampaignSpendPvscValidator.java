package com.cydato.pulse.api.journey;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * PVSC: a three-voter quorum validator (3 voters → 2/3 quorum → verdict + reason) that
 * operates on a journey step.
 * <p>
 * Intended for <b>campaign-spend</b> steps. Each voter sees the running journey context and casts
 * an ACCEPT/REJECT vote:
 * <ul>
 *   <li><b>budget-prudence</b>: REJECT if the campaign budget is 50% or more of the remaining
 *       budget.
 *   <li><b>brief-grounding</b>: REJECT if the upstream {@code brief} step did not produce a
 *       positioning statement.
 *   <li><b>preflight-verdict</b>: REJECT if the upstream {@code preflight} step's verdict was
 *       {@code SATURATED} (paying for ads in a saturated niche is high-risk).
 * </ul>
 * <p>
 * <b>Quorum semantics:</b> 2-of-3 ACCEPT promotes; fewer fails the step. Each vote carries its own
 * reason so the user sees exactly which guardian stepped in. If a guardian doesn't apply (e.g. no
 * preflight step in this journey), it ABSTAINs and counts as ACCEPT for quorum purposes.
 */
public final class CampaignSpendPvscValidator implements JourneyValidator {

    public static final String NAME = "campaign-spend-pvsc";

    @Override
    public String name() {
        return NAME;
    }

    @Override
    public Outcome validate(JourneyRun run, JourneyStep step, Map<String, Object> output) {
        List<VoteDetail> votes = new ArrayList<>(3);
        votes.add(voteBudgetPrudence(run, output));
        votes.add(voteBriefGrounding(run));
        votes.add(votePreflightVerdict(run));

        long accepts = votes.stream().filter(VoteDetail::accept).count();
        // Two of the three votes must accept. An abstaining guardian returns accept=true, so it
        // counts toward the quorum.
        boolean accepted = accepts >= 2;
        String reason = accepted
            ? String.format("PVSC quorum reached (%d/3 ACCEPT)", accepts)
            : String.format("PVSC quorum failed (%d/3 ACCEPT, need 2). "
                          + "Review the guardian reasons below before re-running this step.", accepts);
        return Outcome.quorum(accepted, reason, votes);
    }

    private static VoteDetail voteBudgetPrudence(JourneyRun run, Map<String, Object> output) {
        double remaining = run.remainingBudgetUsd();
        // campaignBudgetUsd takes precedence, then costEstimateUsd, then 0. Numeric strings are
        // accepted as well as numbers.
        double campaignCost = readNumber(output.get("campaignBudgetUsd"),
            readNumber(output.get("costEstimateUsd"), 0));
        // remainingBudgetUsd is 0 or less both when no cap was declared and when spend has reached
        // or passed the cap. Either way this vote accepts.
        if (remaining <= 0) {
            // No remaining-budget signal to enforce; abstain as ACCEPT.
            return new VoteDetail("budget-prudence", true,
                "unbounded run — no remaining-budget signal to weigh");
        }
        // For example, a 200 campaign against 500 remaining is 40% and accepts, while 250 is
        // exactly 50% and rejects.
        double pct = campaignCost / remaining;
        boolean ok = pct < 0.5;
        String reason = ok
            ? String.format("campaign budget %.2f is %.0f%% of remaining %.2f — within prudence threshold",
                            campaignCost, pct * 100, remaining)
            : String.format("campaign budget %.2f is %.0f%% of remaining %.2f — over the 50%% prudence threshold",
                            campaignCost, pct * 100, remaining);
        return new VoteDetail("budget-prudence", ok, reason);
    }

    private static VoteDetail voteBriefGrounding(JourneyRun run) {
        Map<String, Object> brief = run.stepOutputs().get("brief");
        // Unlike the preflight guardian, a missing brief step rejects rather than abstains.
        if (brief == null) {
            return new VoteDetail("brief-grounding", false,
                "brief step has not run yet — no positioning to anchor the campaign");
        }
        Object positioning = brief.get("positioningStatement");
        boolean ok = positioning instanceof String s && !s.isBlank();
        String reason = ok
            ? "positioning statement present, ad copy will be brand-grounded"
            : "no positioning statement on the brief output — ad copy risks contradicting the brand";
        return new VoteDetail("brief-grounding", ok, reason);
    }

    private static VoteDetail votePreflightVerdict(JourneyRun run) {
        Map<String, Object> preflight = run.stepOutputs().get("preflight");
        if (preflight == null) {
            // No preflight in this journey → abstain as ACCEPT.
            return new VoteDetail("preflight-verdict", true,
                "no pre-flight step in this journey — abstain (counts toward quorum)");
        }
        // The verdict is trimmed and upper-cased, so " saturated " also rejects. A missing or
        // non-string verdict becomes empty and accepts.
        String verdict = preflight.get("nicheVerdict") instanceof String s
            ? s.trim().toUpperCase(Locale.ROOT) : "";
        boolean ok = !"SATURATED".equals(verdict);
        String reason = ok
            ? "pre-flight verdict was " + (verdict.isEmpty() ? "absent" : verdict) + " — niche is viable for paid acquisition"
            : "pre-flight verdict was SATURATED — paying for ads in a saturated niche is high-risk; pivot first";
        return new VoteDetail("preflight-verdict", ok, reason);
    }

    /**
     * Only a Number or a parseable String yields a value. Null, other types and unparseable text
     * all return the fallback.
     */
    private static double readNumber(Object v, double fallback) {
        if (v instanceof Number n) return n.doubleValue();
        if (v instanceof String s) {
            try { return Double.parseDouble(s); } catch (NumberFormatException e) { return fallback; }
        }
        return fallback;
    }
}
