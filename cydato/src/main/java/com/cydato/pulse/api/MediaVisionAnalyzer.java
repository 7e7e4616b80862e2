package com.cydato.pulse.api;

import java.util.Optional;

/**
 * SPI for a vision producer that grades the actual image of a post.
 *
 * <p>Given the media URL / inline base64 and the niche, an implementation returns a
 * vision-graded read of how the image itself performs. The shipping implementation is
 * {@link McpVisionAnalyzer}, which delegates to an MCP image-understanding plugin the
 * org has configured. When no producer is available the analyzer reports
 * {@link #isAvailable()} {@code false}.
 */
public interface MediaVisionAnalyzer {

    /** Raw vision read of the image. */
    record VisionResult(double visualAppeal, double thumbStopPower,
                        double brandSafety, String note) {}

    /**
     * Whether a vision producer is wired. Returns {@code false} when none is available.
     */
    boolean isAvailable();

    /**
     * Asks the vision producer to grade the image of one post.
     *
     * @param orgId    scopes the call to the org's configured plugins
     * @param mediaUrl the post's raw media URL, or blank for none
     * @param mediaB64 optional inline base64 image payload, or blank
     * @param niche    the resolved niche, for category-aware grading
     * @return the vision read, or empty when no producer is available / the call failed
     */
    Optional<VisionResult> analyze(String orgId, String mediaUrl, String mediaB64, String niche);

    /**
     * Combine visual appeal and thumb-stop power into a single {@code [0,1]} signal,
     * rounded to three decimals.
     *
     * <p>Weighting is format-aware — for <em>video</em> thumb-stop power gets equal weight
     * to visual appeal; for <em>image</em> media visual appeal dominates (80/20). Brand
     * safety is not blended in here.
     */
    static double weightedVisualAppeal(VisionResult vr, boolean isVideo) {
        if (vr == null) return 0.0;
        double appeal = clamp01(vr.visualAppeal());
        double thumb = clamp01(vr.thumbStopPower());
        // Example with appeal 0.9 and thumb 0.4: video gives 0.65, image gives 0.72 + 0.08 = 0.80.
        double v = isVideo ? 0.50 * appeal + 0.50 * thumb
                               : 0.80 * appeal + 0.20 * thumb;
        // The result is rounded to three decimals, e.g. 0.12345 becomes 0.123.
        return Math.round(clamp01(v) * 1000.0) / 1000.0;
    }

    /**
     * NaN fails both comparisons and passes through unchanged. Math.round then turns it into 0, so
     * weightedVisualAppeal returns 0.0 for NaN input.
     */
    private static double clamp01(double x) { return x < 0 ? 0 : x > 1 ? 1 : x; }

    /** Disabled analyzer for when no vision producer is wired. */
    MediaVisionAnalyzer UNAVAILABLE = new MediaVisionAnalyzer() {
        // This analyzer never calls a producer. analyze always returns empty, whatever the
        // arguments.
        @Override public boolean isAvailable() { return false; }
        @Override public Optional<VisionResult> analyze(String orgId, String mediaUrl,
                                                        String mediaB64, String niche) {
            return Optional.empty();
        }
    };
}
