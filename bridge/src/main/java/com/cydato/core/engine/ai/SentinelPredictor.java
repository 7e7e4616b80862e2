package com.cydato.core.engine.ai;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Trend-based failure prediction over the sentinel's metric history: fits a least-squares line to
 * heap usage and disk usage over time and, when a resource grows, estimates when it runs out.
 */
public final class SentinelPredictor {

    /** What is predicted to fail. */
    public enum PredictionType { HEAP_EXHAUSTION, DISK_EXHAUSTION }

    /** A predicted failure with its confidence (0..1) and estimated time until it happens. */
    public record Prediction(PredictionType type, String recommendedAction, double confidence,
                             Duration estimatedTimeToFailure) {}

    /** One observation: when it was taken, how much was used, and the capacity. */
    record Sample(long timeMillis, double used, double capacity) {}

    /** Horizon beyond which a trend is not reported. */
    private static final Duration HORIZON = Duration.ofHours(24);

    List<Prediction> predict(List<Sample> heap, List<Sample> disk) {
        List<Prediction> out = new ArrayList<>();
        predictOne(heap, PredictionType.HEAP_EXHAUSTION,
                "Heap usage is rising; raise -Xmx or look for a leak").ifPresent(out::add);
        predictOne(disk, PredictionType.DISK_EXHAUSTION,
                "Disk usage is rising; add capacity or shorten retention").ifPresent(out::add);
        return out;
    }

    private static java.util.Optional<Prediction> predictOne(List<Sample> samples, PredictionType type,
                                                            String action) {
        int n = samples.size();
        if (n < 3) return java.util.Optional.empty();
        double t0 = samples.get(0).timeMillis();
        double sx = 0, sy = 0, sxx = 0, sxy = 0, syy = 0;
        for (Sample s : samples) {
            double x = s.timeMillis() - t0;
            sx += x; sy += s.used(); sxx += x * x; sxy += x * s.used(); syy += s.used() * s.used();
        }
        double den = n * sxx - sx * sx;
        if (den == 0) return java.util.Optional.empty();
        double slope = (n * sxy - sx * sy) / den; // units per ms
        Sample last = samples.get(n - 1);
        if (slope <= 0 || last.capacity() <= 0) return java.util.Optional.empty();
        double remainingMs = (last.capacity() - last.used()) / slope;
        if (remainingMs > HORIZON.toMillis()) return java.util.Optional.empty();
        double rDen = Math.sqrt(den * (n * syy - sy * sy));
        double confidence = rDen == 0 ? 0 : Math.min(1.0, Math.abs((n * sxy - sx * sy) / rDen));
        return java.util.Optional.of(new Prediction(type, action, confidence,
                Duration.ofMillis((long) Math.max(0, remainingMs))));
    }
}
