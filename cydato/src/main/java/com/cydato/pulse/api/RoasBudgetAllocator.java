package com.cydato.pulse.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Budget allocator that shifts ad spend towards the ad platform with the best
 * <em>Return on Ad Spend</em> (ROAS).
 *
 * <h3>Algorithm &mdash; UCB (Upper Confidence Bound)</h3>
 * <p>Each ad platform is an <em>arm</em> of a multi-armed bandit.  Empirical ROAS is the
 * arm's exploitation term; an exploration bonus shrinks with more observations:</p>
 *
 * <pre>  score_a = ROAS_a + c * sqrt( ln(T + 1) / n_a )</pre>
 *
 * <ul>
 *   <li>Where <b>no data</b> exists, the arm gets an <em>optimistic prior</em> ROAS so it is
 *       tried.</li>
 *   <li>Budget shares are then proportional to the (clamped, non-negative) scores, favouring
 *       high-ROAS platforms while continuing to probe under-sampled ones.</li>
 * </ul>
 */
final class RoasBudgetAllocator {

    private final double explorationC;
    private final double optimisticPriorRoas;

    /** Per-platform observed inputs. */
    record PlatformStat(String platform, double spend, double revenue, int observations) {
        double roas() {
            // Near-zero spend yields zero ROAS rather than dividing by a tiny number.
            return spend > 1e-9 ? revenue / spend : 0.0;
        }
    }

    /** Per-platform allocation output. */
    record Allocation(String platform, double budget, double share,
                      double roasEstimate, double expectedRevenue, boolean exploring) {}

    /** Full allocation plan. */
    record Plan(double totalBudget, List<Allocation> allocations,
                double projectedRevenue, double projectedRoas) {}

    RoasBudgetAllocator() {
        this(0.5, 2.0);
    }

    RoasBudgetAllocator(double explorationC, double optimisticPriorRoas) {
        // Negative settings are clamped to zero, which turns off the exploration bonus or the
        // prior.
        this.explorationC = Math.max(0.0, explorationC);
        this.optimisticPriorRoas = Math.max(0.0, optimisticPriorRoas);
    }

    /**
     * @param platforms   universe of ad platforms
     * @param stats       observed spend/revenue per platform (missing = unobserved)
     * @param totalBudget total budget (amounts are rounded to cents)
     * @param minShare    floor per platform in [0,1]
     * @param maxShare    ceiling per platform in (0,1]; non-positive means no ceiling
     */
    Plan allocate(List<String> platforms,
                  Map<String, PlatformStat> stats,
                  double totalBudget,
                  double minShare,
                  double maxShare) {
        // An empty platform list or a non-positive budget yields an empty plan, with a negative
        // budget reported as zero.
        if (platforms == null || platforms.isEmpty() || totalBudget <= 0) {
            return new Plan(Math.max(0.0, totalBudget), List.of(), 0.0, 0.0);
        }
        int n = platforms.size();
        // Floors are capped at 1/n so n floors never sum past the whole budget; with 4 platforms a
        // minShare of 0.3 becomes 0.25.
        double min = Math.max(0.0, Math.min(minShare, 1.0 / n));
        // Ceilings are raised to at least 1/n so n ceilings can always cover the whole budget;
        // with 4 platforms a maxShare of 0.2 becomes 0.25.
        double max = Math.max(1.0 / n, Math.min(maxShare <= 0 ? 1.0 : maxShare, 1.0));

        long totalObs = 0;
        for (String p : platforms) {
            PlatformStat s = stats.get(p);
            if (s != null) totalObs += s.observations();
        }

        double[] weight = new double[n];
        double[] meanRoas = new double[n];
        boolean[] exploring = new boolean[n];
        for (int i = 0; i < n; i++) {
            PlatformStat s = stats.get(platforms.get(i));
            if (s == null || s.observations() == 0) {
                // Unseen arm: optimistic prior so it gets probed.
                weight[i] = optimisticPriorRoas;
                // Unseen arms still report zero ROAS, so budget spent probing them adds nothing to
                // projected revenue.
                meanRoas[i] = 0.0;
                exploring[i] = true;
            } else {
                double mean = s.roas();
                // Only reached with at least one observation, so the division is defined; the +1
                // keeps the logarithm non-negative.
                double bonus = explorationC * Math.sqrt(Math.log(totalObs + 1.0) / s.observations());
                meanRoas[i] = mean;
                weight[i] = Math.max(0.0, mean + bonus);
                // Marked as exploring while the confidence bonus is more than half the observed
                // ROAS, so more of its weight comes from uncertainty than from results.
                exploring[i] = bonus > mean * 0.5;
            }
        }

        // Normalise to shares, then enforce floor/ceiling via simple water-filling projection.
        double[] share = normalise(weight, n);
        share = applyBounds(share, min, max);

        double[] budget = new double[n];
        double assigned = 0;
        int largest = 0;
        for (int i = 0; i < n; i++) {
            budget[i] = round2(share[i] * totalBudget);
            assigned += budget[i];
            if (share[i] > share[largest]) largest = i;
        }
        // Put the rounding remainder on the largest slice so spend totals exactly.
        budget[largest] = round2(budget[largest] + (totalBudget - assigned));

        List<Allocation> allocations = new ArrayList<>(n);
        double projectedRevenue = 0;
        for (int i = 0; i < n; i++) {
            double expRev = round2(budget[i] * meanRoas[i]);
            projectedRevenue += expRev;
            allocations.add(new Allocation(
                    platforms.get(i),
                    budget[i],
                    round4(budget[i] / totalBudget),
                    round4(meanRoas[i]),
                    expRev,
                    exploring[i]));
        }
        projectedRevenue = round2(projectedRevenue);
        double projectedRoas = totalBudget > 0 ? round4(projectedRevenue / totalBudget) : 0.0;
        return new Plan(round2(totalBudget), allocations, projectedRevenue, projectedRoas);
    }

    private static double[] normalise(double[] w, int n) {
        double sum = 0;
        for (double v : w) sum += v;
        double[] out = new double[n];
        // All-zero weights, for example a zero prior and zero ROAS everywhere, fall back to an
        // equal split.
        if (sum <= 1e-12) {
            // Degenerate: uniform.
            for (int i = 0; i < n; i++) out[i] = 1.0 / n;
            return out;
        }
        for (int i = 0; i < n; i++) out[i] = w[i] / sum;
        return out;
    }

    /**
     * Project shares onto [min, max] with total = 1, via iterative water-filling
     * (at most 8 passes).
     */
    private static double[] applyBounds(double[] share, double min, double max) {
        int n = share.length;
        double[] s = share.clone();
        for (int pass = 0; pass < 8; pass++) {
            boolean[] fixed = new boolean[n];
            double fixedSum = 0;
            double freeSum = 0;
            for (int i = 0; i < n; i++) {
                // Bounds are re-checked every pass because rescaling free shares can push them
                // past min or max.
                if (s[i] <= min + 1e-12) {
                    s[i] = min;
                    fixed[i] = true;
                    fixedSum += min;
                } else if (s[i] >= max - 1e-12) {
                    s[i] = max;
                    fixed[i] = true;
                    fixedSum += max;
                } else {
                    freeSum += s[i];
                }
            }
            double remaining = 1.0 - fixedSum;
            if (remaining < -1e-9) {
                // Pinned shares already exceed the total; fall back to uniform.
                for (int i = 0; i < n; i++) s[i] = 1.0 / n;
                return s;
            }
            if (freeSum <= 1e-12) {
                // All pinned: push leftover onto entries below max, up to max.
                double[] fin = s.clone();
                double slack = remaining;
                for (int i = 0; i < n && slack > 1e-9; i++) {
                    if (s[i] < max - 1e-12) {
                        double add = Math.min(slack, max - s[i]);
                        fin[i] += add;
                        slack -= add;
                    }
                }
                return fin;
            }
            boolean changed = false;
            for (int i = 0; i < n; i++) {
                if (!fixed[i]) {
                    double scaled = s[i] * remaining / freeSum;
                    if (Math.abs(scaled - s[i]) > 1e-9) changed = true;
                    s[i] = scaled;
                }
            }
            // Stops once no free share moves; otherwise the loop ends after 8 passes with the last
            // rescaled shares.
            if (!changed) break;
        }
        return s;
    }

    private static double round2(double v) {
        return Math.round(v * 100.0) / 100.0;
    }

    private static double round4(double v) {
        return Math.round(v * 10000.0) / 10000.0;
    }
}
