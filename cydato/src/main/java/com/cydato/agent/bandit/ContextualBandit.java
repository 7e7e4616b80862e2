package com.cydato.agent.bandit;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Contextual multi-armed bandit: per context, learns the mean reward of each arm and picks arms
 * by epsilon-greedy (explore at random with probability epsilon, else the best mean) or UCB1
 * (best mean plus an exploration bonus; untried arms first).
 */
public class ContextualBandit {

    public enum Policy { EPSILON_GREEDY, UCB1 }

    private final Policy policy;
    private final double epsilon;
    /** context → arm → {pulls, reward sum}. */
    private final Map<String, Map<String, double[]>> stats = new ConcurrentHashMap<>();

    public ContextualBandit(Policy policy, double epsilon) {
        this.policy = policy;
        this.epsilon = Math.max(0.0, Math.min(1.0, epsilon));
    }

    /** Learns one observed reward of an arm in a context. */
    public void update(String context, String arm, double reward) {
        Map<String, double[]> arms = stats.computeIfAbsent(context, k -> new ConcurrentHashMap<>());
        double[] s = arms.computeIfAbsent(arm, k -> new double[2]);
        synchronized (s) {
            s[0] += 1;
            s[1] += reward;
        }
    }

    /** The arm to use now in this context. */
    public String select(String context, List<String> arms) {
        return select(context, arms, Map.of(), 0.0);
    }

    /** Like {@link #select(String, List)}, blending each score with an a-priori score at {@code priorWeight}. */
    public String select(String context, List<String> arms, Map<String, Double> prior, double priorWeight) {
        if (policy == Policy.EPSILON_GREEDY && ThreadLocalRandom.current().nextDouble() < epsilon) {
            return arms.get(ThreadLocalRandom.current().nextInt(arms.size()));
        }
        double w = Math.max(0.0, Math.min(1.0, priorWeight));
        String best = arms.get(0);
        double bestScore = Double.NEGATIVE_INFINITY;
        for (Map.Entry<String, Double> e : scores(context, arms).entrySet()) {
            double score = e.getValue();
            if (w > 0 && !Double.isInfinite(score)) {
                score = (1 - w) * score + w * prior.getOrDefault(e.getKey(), 0.0);
            }
            if (score > bestScore) {
                bestScore = score;
                best = e.getKey();
            }
        }
        return best;
    }

    /** Current score of each arm: mean reward, plus the UCB1 bonus (infinite for untried arms). */
    public Map<String, Double> scores(String context, List<String> arms) {
        Map<String, double[]> armStats = stats.getOrDefault(context, Map.of());
        double total = 0;
        for (double[] s : armStats.values()) total += s[0];
        Map<String, Double> out = new LinkedHashMap<>();
        for (String arm : arms) {
            double[] s = armStats.get(arm);
            double pulls = 0;
            double sum = 0;
            if (s != null) {
                synchronized (s) {
                    pulls = s[0];
                    sum = s[1];
                }
            }
            double mean = pulls == 0 ? 0.0 : sum / pulls;
            if (policy == Policy.UCB1) {
                out.put(arm, pulls == 0 ? Double.POSITIVE_INFINITY : mean + Math.sqrt(2 * Math.log(total) / pulls));
            } else {
                out.put(arm, mean);
            }
        }
        return out;
    }
}
