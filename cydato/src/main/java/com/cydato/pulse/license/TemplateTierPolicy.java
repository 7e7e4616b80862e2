package com.cydato.pulse.license;

import java.util.Map;
import java.util.Set;

/**
 * Maps each template id to a price tier and exposes the set of Basic
 * templates.
 *
 * <p>To add a new template: add it to at most one of {@link #BASIC_TEMPLATE_IDS},
 * {@link #COMPLEX_TEMPLATE_IDS}, or {@link #REGULATED_TEMPLATE_IDS}; ids in
 * none of them are {@link Tier#STANDARD}.
 */
public final class TemplateTierPolicy {

    /** Price tier. */
    public enum Tier { BASIC, STANDARD, COMPLEX, REGULATED }

    /** The 11 Basic templates, priced at zero. */
    private static final Set<String> BASIC_TEMPLATE_IDS = Set.of(
            "alert-noise-reducer",
            "appointment-scheduler",
            "brand-monitoring",
            "competitor-blog-digest",
            "content-repurposer",
            "ad-copy-variator",
            "abandoned-cart-recovery",
            "accessibility-scanner",
            "audience-comment-miner",
            "cert-expiry-watcher",
            "market-surveillance");

    /** The Complex templates. */
    private static final Set<String> COMPLEX_TEMPLATE_IDS = Set.of(
            "ar-collections-orchestrator", "deal-battlecard-composer", "deal-health-scorer",
            "forecast-roll-up-composer", "meeting-recap-crm-updater", "outbound-prospect-researcher",
            "outbound-sequence-drafter", "pipeline-hygiene-auditor", "renewal-risk-predictor",
            "sales-lead-routing", "churn-predictor", "kb-grounded-ticket-responder",
            "sla-breach-predictor", "voc-aggregator", "cash-flow-forecaster",
            "employee-onboarding", "order-fulfillment", "runbook-auto-executor",
            "supply-chain-inventory", "content-syndication", "cross-platform-content-adaptor",
            "podcast-video-production", "translation-qa-pipeline", "knowledge-base-rag",
            "cma-builder", "predictive-maintenance-pdm", "clinical-trial-recruiter",
            "prescription-renewal-orchestrator", "customer-onboarding-orchestrator",
            "patient-no-show-predictor", "policy-renewal-quoter",
            "quality-control-vision", "oee-dashboard-builder", "energy-consumption-optimizer",
            "shipment-eta-predictor", "supplier-risk-monitor", "inventory-rebalancer",
            "rugpull-screener", "yield-farming-rebalancer", "phishing-email-analyzer",
            "public-procurement-rfp-drafter", "voice-customer-support-agent",
            "voice-secretary");

    /** The Regulated templates. */
    private static final Set<String> REGULATED_TEMPLATE_IDS = Set.of(
            "credit-scoring", "earnings-call-analyst", "execution-quality-tca",
            "kyc-aml", "portfolio-risk-monitor", "sec-filing-watchdog",
            "stablecoin-depeg-watcher", "trading-signals", "medical-report-summarizer",
            "patient-intake", "contract-analyzer", "edisclosure-litigation",
            "gdpr-scanner", "legal-research", "insurance-claims-triage",
            "dependency-cve-triager", "model-drift-detector", "security-alert-triage",
            "soc-incident-response", "tenant-screening", "job-matcher-auto-apply",
            "ai-act-compliance-auditor", "csrd-data-collector", "dora-ict-incident-reporter",
            "prompt-injection-detector", "third-party-risk-monitor", "prior-authorization-bot",
            "dsar-bot", "basel-iv-stress-test", "auto-claim-photo-estimator",
            "subrogation-detector", "wallet-forensics-analyzer", "bias-fairness-monitor",
            "pii-leakage-scanner", "carbon-credit-verifier", "roas-influencer-campaign",
            "ai-call-center", "ai-virtual-office");

    /** Prices in USD cents by tier. */
    private static final Map<Tier, Integer> PRICE_BY_TIER = Map.of(
            Tier.BASIC,      0,      // free
            Tier.STANDARD,   700,    // $7
            Tier.COMPLEX,    1900,   // $19
            Tier.REGULATED,  4900);  // $49

    /**
     * Static-only holder. Set.of rejects a duplicate id within one list at class initialisation,
     * but not an id repeated across lists.
     */
    private TemplateTierPolicy() {}

    /** True iff this template is in the Basic tier. */
    public static boolean isBasic(String templateId) {
        // The null check is needed because a Set.of set throws NullPointerException from
        // contains(null).
        return templateId != null && BASIC_TEMPLATE_IDS.contains(templateId);
    }

    /** The template's price tier. Returns {@link Tier#STANDARD} for unknown ids. */
    public static Tier tier(String templateId) {
        // Checks run Basic, Regulated, Complex, so an id listed in more than one set takes the
        // first match. Null and unlisted ids are STANDARD.
        if (templateId == null) return Tier.STANDARD;
        if (BASIC_TEMPLATE_IDS.contains(templateId)) return Tier.BASIC;
        if (REGULATED_TEMPLATE_IDS.contains(templateId)) return Tier.REGULATED;
        if (COMPLEX_TEMPLATE_IDS.contains(templateId)) return Tier.COMPLEX;
        return Tier.STANDARD;
    }

    /** Price in USD cents for this template's tier. */
    public static int priceUsdCents(String templateId) {
        // PRICE_BY_TIER must cover every Tier. For a tier without an entry, get returns null and
        // the unboxing throws NullPointerException.
        return PRICE_BY_TIER.get(tier(templateId));
    }

    /** Human label, e.g. {@code "$19"} or {@code "$49"}. Empty string for Basic. */
    public static String priceLabel(String templateId) {
        // Examples: 0 gives "", 1900 gives "$19", and a non-whole amount such as 1950 would give
        // "$19.50".
        int cents = priceUsdCents(templateId);
        if (cents == 0) return "";
        if (cents % 100 == 0) return "$" + (cents / 100);
        return String.format("$%.2f", cents / 100.0);
    }

    /** All Basic template ids. */
    public static Set<String> basicTemplateIds() { return BASIC_TEMPLATE_IDS; }

    /** All Complex template ids. */
    public static Set<String> complexTemplateIds() { return COMPLEX_TEMPLATE_IDS; }

    /** All Regulated template ids. */
    public static Set<String> regulatedTemplateIds() { return REGULATED_TEMPLATE_IDS; }
}
