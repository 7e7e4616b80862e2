package com.cydato.pulse.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Turns a {@link Strategy} — goal → funnel → stages → audiences —
 * plus a total budget into a concrete campaign {@link Plan}.
 *
 * <p>The budget model is split by <em>cadence</em>:</p>
 * <ul>
 *   <li>{@code totalBudget} is the <b>total</b> allocation for the
 *       strategy (e.g. $1000).</li>
 *   <li>{@code horizonDays} is how long that total spans. The plan
 *       then produces:
 *       <ul>
 *         <li>a <b>per-day</b> budget — {@code totalBudget ÷ horizonDays}
 *             — used as every campaign's actual daily spend;</li>
 *         <li>the requested <b>total</b>, echoed back (rounded to
 *             cents);</li>
 *         <li>a <b>{@code paused}</b> list — the arms (or
 *             {@code network/aud} pairs) excluded because their
 *             measured ROAS fell below {@code minRoas} at this
 *             evaluation. Bad cohorts are <em>paused</em>, not
 *             topped up.</li>
 *       </ul>
 *       Defaults: {@code horizonDays=1} (per-day model only) and
 *       {@code minRoas=0.0} (never pause).</li>
 * </ul>
 *
 * <p><b>Two-dimensional arms.</b> When a stage targets several
 * audiences, the planner:</p>
 * <ul>
 *   <li>First splits {@code dailyBudget} across the stages by weight.</li>
 *   <li>Then runs the allocator on the stage's {@code network × audience}
 *       cartesian product — each "arm" is a {@code network/audience}
 *       pair scored independently.</li>
 * </ul>
 * A single-audience stage keeps the 1-D (network-only) path.
 *
 * <p>Stateless: the caller passes a {@code stage → arm-level stats}
 * function, so the same planner serves both 1-D and 2-D plans.</p>
 */
final class FunnelStrategyPlanner {

    /**
     * A single funnel stage. The weight is the share of the funnel
     * budget given to this stage; {@code networks} are the platforms
     * eligible to serve it. {@code audience} is a single audience;
     * {@code audiences} is the optional stratification set — when
     * non-empty, {@link FunnelStrategyPlanner} allocates the stage's
     * budget across them too.
     */
    record Stage(String stage, String objective, String audience, double weight,
                 List<String> networks, List<String> audiences) {
        Stage(String stage, String objective, String audience, double weight,
              List<String> networks) {
            this(stage, objective, audience, weight, networks,
                    audience == null || audience.isBlank() ? List.of() : List.of(audience));
        }
    }

    /** Audience dimension for a stage — explicit {@code audiences}, else
     * the single {@code audience}, else the generic {@code "all"} bucket. */
    static List<String> audiencesOf(Stage s) {
        if (s.audiences() != null && !s.audiences().isEmpty()) return s.audiences();
        if (s.audience() != null && !s.audience().isBlank()) return List.of(s.audience());
        return List.of("all");
    }

    /** A funnel under a goal with a total budget. */
    record Strategy(String name, double totalBudget, List<Stage> stages) {}

    /** One platform's slice of a stage's per-day budget. */
    record Campaign(String network, String stage, String objective, String audience,
                    double budget, double share, double roasEstimate,
                    double expectedRevenue, boolean exploring) {}

    /**
     * The evaluation result: the per-day budget with the input total
     * echoed back, the paused-arm list, the campaigns and the per-day
     * projected revenue and ROAS.
     */
    record Plan(String name, double totalBudget, double dailyBudget,
                List<String> paused, List<Campaign> campaigns,
                double projectedRevenue, double projectedRoas) {}

    private final RoasBudgetAllocator allocator;

    FunnelStrategyPlanner() {
        this(new RoasBudgetAllocator());
    }

    FunnelStrategyPlanner(RoasBudgetAllocator allocator) {
        this.allocator = allocator;
    }

    /**
     * Default-horizon plan: treat {@code totalBudget} as a per-day
     * budget and never pause any arm. The first stage gets weight w₁
     * of {@code totalBudget}, the second w₂, and so on; weights are
     * normalised, so any positive scale works.
     */
    Plan plan(Strategy s,
              java.util.function.Function<Stage, Map<String, RoasBudgetAllocator.PlatformStat>> statsForStage,
              double minShare, double maxShare) {
        return plan(s, statsForStage, minShare, maxShare, 1, 0.0);
    }

    /**
     * Horizon-aware plan.
     *
     * @param horizonDays total calendar days {@code s.totalBudget()}
     *        spans. {@code 1} (or any non-positive value) means
     *        {@code totalBudget} is already a per-day figure and no
     *        extra division is applied.
     * @param minRoas measured-ROAS floor below which an arm is
     *        <em>paused</em> instead of allocated to. {@code 0}
     *        disables the gate. Cold-start arms (fewer than
     *        {@link #MIN_OBS_FOR_STOPLOSS} observations) are never
     *        paused — they stay live to accumulate evidence.
     */
    Plan plan(Strategy s,
              java.util.function.Function<Stage, Map<String, RoasBudgetAllocator.PlatformStat>> statsForStage,
              double minShare, double maxShare, int horizonDays, double minRoas) {
        // The daily figure is computed before the guard so the empty plan below still reports it.
        // Math.max treats a horizon of 0 or less as 1. For example, 1000 over 30 days gives 33.33
        // per day.
        double daily = round2(s == null ? 0.0 : s.totalBudget() / Math.max(1, horizonDays));
        // Early return for a null strategy, no stages or a non-positive total. The echoed total is
        // floored at 0, and no campaigns or paused arms are produced.
        if (s == null || s.stages() == null || s.stages().isEmpty() || s.totalBudget() <= 0) {
            return new Plan(s == null ? "" : s.name(),
                            Math.max(0, s == null ? 0.0 : s.totalBudget()),
                            daily,
                            List.of(),
                            List.of(), 0.0, 0.0);
        }
        int n = s.stages().size();
        // If every weight is 0 or less, each stage gets weight 1, so weightSum is never 0.
        // Otherwise negative weights count as 0 and those stages get no budget.
        boolean allZero = allZeroWeights(s);
        double[] w = new double[n];
        double weightSum = 0;
        for (int i = 0; i < n; i++) {
            w[i] = allZero ? 1.0 : Math.max(0, s.stages().get(i).weight());
            weightSum += w[i];
        }

        double[] stageBudget = new double[n];
        double assigned = 0;
        int largest = 0;
        for (int i = 0; i < n; i++) {
            // Each stage share is rounded to cents, so the shares can drift from daily. For
            // example, 100 split three ways gives 33.33 each, which sums to 99.99.
            stageBudget[i] = round2(daily * (w[i] / weightSum));
            assigned += stageBudget[i];
            if (stageBudget[i] > stageBudget[largest]) largest = i;
        }
        // The rounding remainder goes to the largest stage, so the stage budgets sum to daily. On
        // ties the earliest stage wins because the comparison is strict; in the 100 example the
        // first stage becomes 33.34.
        stageBudget[largest] = round2(stageBudget[largest] + (daily - assigned));

        List<Campaign> campaigns = new ArrayList<>();
        java.util.LinkedHashSet<String> paused = new java.util.LinkedHashSet<>();
        double projectedRevenue = 0;
        for (int i = 0; i < n; i++) {
            Stage st = s.stages().get(i);
            // A stage with no networks or a zero share is skipped, and its budget is not moved to
            // other stages.
            if (st.networks() == null || st.networks().isEmpty() || stageBudget[i] <= 0) continue;
            Map<String, RoasBudgetAllocator.PlatformStat> stats = statsForStage.apply(st);
            // Null stats are treated as empty, so every arm counts as cold-start and none can be
            // paused.
            if (stats == null) stats = Map.of();

            // 2-D arm decomposition: a single-audience stage decays to the
            // network-only path (arm == network); a multi-audience stage
            // produces network×audience arm IDs the allocator scores as
            // independent contenders. The split is encoded via a stable
            // separator and re-projected after the allocator call.
            List<String> auds = audiencesOf(st);
            // Only a stage with more than one audience uses compound keys. A single-audience stage
            // keys its arms, and therefore its stats lookups, by bare network name.
            boolean perSegment = auds.size() > 1;
            // Build the cartesian product of (network, audience). The
            // display-safe form "network/aud" is constructed only on
            // output; arms carry the internal ARM_SEP.
            List<String> arms = new ArrayList<>();
            for (String net : st.networks()) {
                for (String aud : auds) arms.add(perSegment ? net + ARM_SEP + aud : net);
            }

            // Stop-loss pre-pass: drop arms whose measured ROAS is below
            // the floor, provided they're proven (≥ MIN_OBS_FOR_STOPLOSS
            // observations). Cold-start arms keep flowing through the
            // allocator even when minRoas > 0 — they accrue evidence.
            List<String> live = new ArrayList<>();
            for (String arm : arms) {
                RoasBudgetAllocator.PlatformStat stat = stats.get(arm);
                // An arm counts as proven only when stats exist for it and it has at least
                // MIN_OBS_FOR_STOPLOSS observations.
                boolean proven = stat != null && stat.observations() >= MIN_OBS_FOR_STOPLOSS;
                if (minRoas > 0.0 && proven && stat.roas() < minRoas) {
                    // Report the arm pretty-printed: single-aud arms are
                    // the bare network (no ␟), 2-D arms read
                    // "network/audience".
                    paused.add(perSegment ? arm.replace(ARM_SEP, "/") : arm);
                    continue;
                }
                live.add(arm);
            }
            // The budget of a fully paused stage is dropped, not redistributed.
            if (live.isEmpty()) continue;  // every arm paused — skip stage

            RoasBudgetAllocator.Plan split = allocator.allocate(live, stats, stageBudget[i], minShare, maxShare);
            // Project each 2-D arm back to (network, audience). The arm
            // ID for a single-aud stage carries no separator and the
            // fallback `auds.get(0)` (== "all" when audiences is empty)
            // keeps the Campaign's audience field populated.
            for (RoasBudgetAllocator.Allocation a : split.allocations()) {
                String arm = a.platform();
                int sep = arm.indexOf(ARM_SEP);
                String net = sep < 0 ? arm : arm.substring(0, sep);
                // A key without a separator takes the stage's first audience. That is "all" when
                // the stage has no audience at all.
                String aud = sep < 0 ? auds.get(0) : arm.substring(sep + ARM_SEP.length());
                campaigns.add(new Campaign(net, st.stage(), st.objective(),
                        aud, a.budget(), a.share(), a.roasEstimate(),
                        a.expectedRevenue(), a.exploring()));
                projectedRevenue += a.expectedRevenue();
            }
        }
        projectedRevenue = round2(projectedRevenue);
        // ROAS is measured against the whole daily budget, including the shares of skipped or
        // fully paused stages. For example, revenue 250 on a daily budget of 100 gives 2.5.
        double projectedRoas = daily > 0 ? round4(projectedRevenue / daily) : 0;
        return new Plan(s.name(), round2(s.totalBudget()), daily,
                new ArrayList<>(paused), campaigns, projectedRevenue, projectedRoas);
    }

    /** Pause only proven-bad arms; cold-start arms get a chance. */
    private static final int MIN_OBS_FOR_STOPLOSS = 10;

    /**
     * Stable separator within a 2-D arm key. Display contexts re-render
     * it as a literal "/" so the output stays human-readable.
     */
    static final String ARM_SEP = "␟";

    private static boolean allZeroWeights(Strategy s) {
        for (Stage st : s.stages()) if (st.weight() > 0) return false;
        return true;
    }

    /**
     * Math.round rounds half up toward positive infinity, so 2.345 may land on 2.34 or 2.35
     * depending on its binary representation.
     */
    private static double round2(double v) { return Math.round(v * 100.0) / 100.0; }
    private static double round4(double v) { return Math.round(v * 10000.0) / 10000.0; }
}
