package com.cydato.pulse.api.template;

import java.util.List;

/**
 * A curated bundle of related templates with monthly and yearly prices.
 * {@code templates} lists the member templates with their role in the bundle;
 * {@code industries} lists the industries the bundle targets.
 */
public record TemplateBundle(
        String id,
        String name,
        String icon,
        String description,
        int monthlyPriceUsd,
        int yearlyPriceUsd,
        int savingsVsUnitaryPct,
        List<BundleTemplate> templates,
        List<String> industries) {

    /**
     * Pairs a member template id with its role; neither is validated, so either may be null.
     */
    public record BundleTemplate(String id, String role) {}
}
