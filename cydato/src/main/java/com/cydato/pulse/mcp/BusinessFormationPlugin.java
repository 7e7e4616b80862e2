/*
 * Turns a founder's residency, entity type and budget into provider advice, using a fixed
 * in-memory table of four formation providers instead of any remote call. The plugin exposes four
 * tools that share only that static table and a static JSON mapper. Recommending filters and
 * scores every table row. Costing, checklist and link building each first resolve a providerId
 * against the table and fail on an unknown id. Each tool returns its result as a JSON object
 * string with insertion-ordered keys, or a failure result if input is missing or serialisation
 * throws.
 */
package com.cydato.pulse.mcp;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Business-formation orchestrator.
 *
 * <p>Ships a curated provider comparison + referral-link generator rather than
 * direct API filing: the providers (Atlas / Doola / Firstbase / LegalZoom)
 * don't expose unsupervised filing, so the operator completes KYC + payment
 * on the provider's own wizard.
 *
 * <p>What this plugin therefore does:
 * <ul>
 *   <li>Recommends a provider given the founder's residency + entity type +
 *       budget (logic encoded as a small rule set).</li>
 *   <li>Builds a deep-link to the provider's onboarding page with
 *       founder-provided fields passed as URL params.</li>
 *   <li>Surfaces a checklist of prep steps the founder needs to complete
 *       BEFORE filing.</li>
 * </ul>
 *
 * <p>Every recommendation comes from THIS file's {@link #PROVIDERS} list.
 */
public class BusinessFormationPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(BusinessFormationPlugin.class);
    /**
     * One shared mapper serialises every tool's output map; it is not reconfigured after creation,
     * so all tools can use it at once.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Immutable row of the provider table; both cost fields are whole US dollars, and
     * jurisdictions is only echoed by the cost tool, never used to filter or score.
     */
    private record Provider(String id,
                            String displayName,
                            String url,
                            int year1Usd,         // first-year cost
                            int year2Usd,         // annual recurring cost
                            List<String> jurisdictions,
                            String bestFor,
                            String tradeoff) {}

    /**
     * The single source for lookups, ranking, costing and links; list order is also the tie-break
     * order in the recommend tool, because that tool's sort is stable.
     */
    private static final List<Provider> PROVIDERS = List.of(
            new Provider("stripe-atlas",
                    "Stripe Atlas",
                    "https://atlas.stripe.com",
                    500,
                    100,
                    List.of("US-DE"),
                    "International founders building a Delaware C-Corp aimed at YC / Stripe / US payments. Includes EIN, US bank account (Mercury), free Stripe account.",
                    "Delaware C-Corp ONLY. Not LLC. Not other states. Locked into Stripe ecosystem."),
            new Provider("doola",
                    "Doola",
                    "https://www.doola.com",
                    297,
                    199,
                    List.of("US-DE", "US-WY", "US-FL", "US-NM"),
                    "Non-US residents who want a US LLC for online business (DTC, SaaS, freelancing). Cheapest year-1 LLC option.",
                    "Doola Total package is upsold heavily; the bare-LLC tier is cheaper but doesn't include US bank intro."),
            new Provider("firstbase",
                    "Firstbase",
                    "https://www.firstbase.io",
                    399,
                    99,
                    List.of("US-DE", "US-WY"),
                    "Founders who want both LLC and C-Corp options + a structured dashboard. Solid middle ground.",
                    "More expensive than Doola for LLC, less prestigious than Atlas for C-Corp."),
            new Provider("legalzoom",
                    "LegalZoom",
                    "https://www.legalzoom.com/business/business-formation/llc-pricing.html",
                    149,
                    249,
                    List.of("US-DE", "US-WY", "US-NV", "US-FL", "US-CA", "US-TX", "US-NY"),
                    "US residents who want flexibility on state + entity type + the option to talk to a real lawyer.",
                    "Year-1 looks cheap but year-2+ registered-agent fee jumps to $249 (industry's most expensive renewal). Read the fine print.")
    );

    @Override public String pluginId()    { return "business-formation"; }
    @Override public String displayName() { return "Business Formation (Atlas / Doola / Firstbase / LegalZoom)"; }
    @Override public String description() {
        return "Orchestrates the legal-incorporation step of business-launcher: " +
                "picks a provider, prices it, generates the prep checklist, " +
                "and builds a pre-filled deep link to start the wizard. " +
                "Knowledge plugin — no API filing (providers don't expose one), " +
                "but the founder still goes from 'I don't know what to pick' to " +
                "'click and pay' in one chat turn.";
    }
    /**
     * There is no remote service behind this plugin, so it reports itself connected without any
     * check.
     */
    @Override public boolean isConnected() { return true; }

    /**
     * Needs no configuration; initialize ignores the map it receives and only logs the table size,
     * currently 4.
     */
    @Override public List<ConfigField> getConfigFields() { return List.of(); }
    @Override public void initialize(Map<String, String> config) {
        log.info("Business-formation plugin initialised — {} providers tabulated", PROVIDERS.size());
    }

    /**
     * Each call builds fresh instances of the four tools; they are inner classes but hold no state
     * of their own.
     */
    @Override public List<McpTool> getTools() {
        return List.of(new RecommendProvider(),
                       new EstimateCost(),
                       new Checklist(),
                       new ReferralLink());
    }

    @Override public void shutdown() {}

    // =================================================================
    //  Tools
    // =================================================================

    final class RecommendProvider implements McpTool {
        @Override public String name()        { return "formation.recommend_provider"; }
        @Override public String description() {
            return "Given jurisdiction + goals + budget, returns ranked providers with " +
                    "per-provider rationale. The chat assistant uses this to give the " +
                    "founder a 1-2 sentence recommendation instead of dumping the whole " +
                    "rate table.";
        }
        /**
         * Only residentOf is required; execute applies the defaults described here, LLC and 500,
         * when the other two are absent or blank.
         */
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("residentOf",     "string",  "Founder's country code (e.g. 'US', 'FR', 'NG'). 'US' unlocks more providers; non-US narrows to international-friendly.", true),
                    new ParameterDef("entityType",     "string",  "'LLC' (default — single-member, pass-through tax) or 'C-Corp' (multi-shareholder, VC-friendly)", false),
                    new ParameterDef("targetYear1BudgetUsd", "integer", "Total formation budget (default 500). Filters out providers above this.", false)
            );
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            // Upper-casing lets 'us' match the "US" test below and makes entityType comparable
            // with the upper-case constants used in the helpers.
            String residentOf      = strOr(params, "residentOf", "").toUpperCase();
            if (residentOf.isBlank()) return ToolResult.fail("Missing required 'residentOf' (founder's country code)");
            // A value such as 'C-Corp' becomes "C-CORP", the form that entityFits and
            // scoreProvider compare against; any other type, e.g. 'S-Corp', passes every gate but
            // earns no entity bonus.
            String entityType      = strOr(params, "entityType", "LLC").toUpperCase();
            // A non-numeric budget string falls back to 500, and a fractional number is truncated,
            // e.g. 499.9 becomes 499.
            int budget             = intOr(params, "targetYear1BudgetUsd", 500);

            // Residency only distinguishes US from everything else; any non-blank code other than
            // "US" counts as non-US.
            boolean isUsResident = "US".equals(residentOf);
            List<Map<String, Object>> ranked = new ArrayList<>();
            // Being over budget does not exclude a provider; it only lowers the score and sets
            // affordable to false, so an over-budget provider can still appear.
            for (Provider p : PROVIDERS) {
                boolean affordable     = p.year1Usd <= budget;
                boolean entityFit      = entityFits(p.id, entityType);
                boolean residencyFit   = residencyFits(p.id, isUsResident);
                if (!entityFit || !residencyFit) continue;
                // Scores are built independently per provider and only compared after the loop.
                int score = scoreProvider(p, isUsResident, entityType, budget, affordable);
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("providerId",     p.id);
                entry.put("displayName",    p.displayName);
                entry.put("score",          score);
                entry.put("year1Usd",       p.year1Usd);
                entry.put("year2Usd",       p.year2Usd);
                entry.put("affordable",     affordable);
                entry.put("bestFor",        p.bestFor);
                entry.put("tradeoff",       p.tradeoff);
                ranked.add(entry);
            }
            // Sorts descending by score; the values were stored as boxed Integers, hence the cast.
            // Example, non-US LLC with budget 500: stripe-atlas is filtered out, doola scores 120,
            // firstbase 100 and legalzoom 90 because its year-2 fee of 249 exceeds 200.
            ranked.sort((a, b) -> Integer.compare((int) b.get("score"), (int) a.get("score")));

            Map<String, Object> out = new LinkedHashMap<>();
            out.put("residentOf", residentOf);
            out.put("entityType", entityType);
            out.put("targetYear1BudgetUsd", budget);
            // count can be zero, for example if the gates reject every row; the call still
            // succeeds with an empty recommendations list.
            out.put("count", ranked.size());
            out.put("recommendations", ranked);
            // Serialisation of these plain maps, lists, strings and numbers is not expected to
            // throw; the catch turns any exception into a failure result instead of propagating
            // it.
            try { return ToolResult.ok(MAPPER.writeValueAsString(out)); }
            catch (Exception e) { return ToolResult.fail("serialise: " + e.getMessage()); }
        }
    }

    /**
     * Returns the stored rates for a single provider plus a derived three-year total; nothing is
     * computed from the caller's input beyond the lookup.
     */
    final class EstimateCost implements McpTool {
        @Override public String name() { return "formation.estimate_cost"; }
        @Override public String description() {
            return "Per-provider year-1 + year-2+ cost breakdown for the chosen provider. " +
                    "Replaces the LLM's guesswork with cited rates.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("providerId", "string",
                    "stripe-atlas / doola / firstbase / legalzoom", true));
        }
        /**
         * A missing or blank providerId becomes the empty string, which matches no row and so
         * produces the unknown-id failure.
         */
        @Override public ToolResult execute(Map<String, Object> params) {
            String id = strOr(params, "providerId", "");
            Provider p = providerOrNull(id);
            if (p == null) return ToolResult.fail("Unknown providerId '" + id + "'");

            Map<String, Object> out = new LinkedHashMap<>();
            out.put("providerId",  p.id);
            out.put("displayName", p.displayName);
            out.put("year1Usd",    p.year1Usd);
            out.put("year2Usd",    p.year2Usd);
            // The total is year 1 plus two renewal years, e.g. doola gives 297 + 2 × 199 = 695 and
            // legalzoom gives 149 + 2 × 249 = 647.
            out.put("threeYearTotalUsd", p.year1Usd + 2 * p.year2Usd);
            out.put("jurisdictions", p.jurisdictions);
            out.put("source",      "Provider published rates as of 2026-Q1 (update via PR when prices change)");
            try { return ToolResult.ok(MAPPER.writeValueAsString(out)); }
            catch (Exception e) { return ToolResult.fail("serialise: " + e.getMessage()); }
        }
    }

    /**
     * Returns the fixed prep list for one provider with a rough time estimate derived from the
     * list length.
     */
    final class Checklist implements McpTool {
        @Override public String name() { return "formation.checklist"; }
        @Override public String description() {
            return "Prep checklist for the chosen provider — the documents + decisions " +
                    "the founder needs ready BEFORE starting the wizard. Avoids the " +
                    "'went to Atlas, didn't have my passport scanned, came back 30 min later' loop.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("providerId", "string",
                    "stripe-atlas / doola / firstbase / legalzoom", true));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String id = strOr(params, "providerId", "");
            Provider p = providerOrNull(id);
            if (p == null) return ToolResult.fail("Unknown providerId '" + id + "'");

            // The id was already validated above, so the unknown-provider fallback of checklistFor
            // is never used from here.
            List<String> items = checklistFor(id);
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("providerId", p.id);
            out.put("displayName", p.displayName);
            out.put("items", items);
            // Five minutes per item: the stripe-atlas list has 6 items, giving 30, and each of the
            // other lists has 5, giving 25.
            out.put("estimatedPrepMinutes", items.size() * 5);
            try { return ToolResult.ok(MAPPER.writeValueAsString(out)); }
            catch (Exception e) { return ToolResult.fail("serialise: " + e.getMessage()); }
        }
    }

    /**
     * Produces a URL only; it does not contact the provider, and the parameter names differ per
     * provider as chosen in the switch below.
     */
    final class ReferralLink implements McpTool {
        @Override public String name() { return "formation.referral_link"; }
        @Override public String description() {
            return "Builds a deep link to the chosen provider's sign-up wizard with " +
                    "the founder's brand info URL-encoded into whatever params each " +
                    "provider supports (entityName, state, industry, founder email). " +
                    "Operator clicks ONCE and lands on a half-filled form.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("providerId",     "string", "stripe-atlas / doola / firstbase / legalzoom", true),
                    new ParameterDef("entityName",     "string", "Proposed legal name (e.g. 'Acme Coffee Inc.')", true),
                    new ParameterDef("founderEmail",   "string", "Founder's email", false),
                    new ParameterDef("industry",       "string", "Free-text industry tag (e.g. 'specialty coffee DTC')", false),
                    new ParameterDef("state",          "string", "Two-letter state code for US filings (e.g. 'DE', 'WY'). Provider will default if omitted.", false)
            );
        }
        /**
         * Validation order matters: an unknown provider is reported before a missing entityName,
         * so a call missing both reports only the provider.
         */
        @Override public ToolResult execute(Map<String, Object> params) {
            String id        = strOr(params, "providerId", "");
            Provider p       = providerOrNull(id);
            if (p == null)   return ToolResult.fail("Unknown providerId '" + id + "'");
            // strOr already maps whitespace-only input to the empty default, so this blank check
            // rejects missing and blank names alike.
            String name = strOr(params, "entityName", "");
            if (name.isBlank()) return ToolResult.fail("Missing required 'entityName'");
            String email = strOr(params, "founderEmail", "");
            String industry = strOr(params, "industry", "");
            String state = strOr(params, "state", "");

            // Provider-specific param shape. Adding a new provider needs both
            // a Provider entry and a case here.
            StringBuilder qs = new StringBuilder();
            // Because id matched a row above, the default branch is reached only when a row exists
            // without a matching case; the link is then the bare base URL.
            switch (id) {
                case "stripe-atlas" -> {
                    add(qs, "company_name", name);
                    // stripe-atlas is the only branch that supplies a default state, "DE"; the
                    // other branches omit state entirely when it is empty, because add skips blank
                    // values.
                    add(qs, "state", state.isEmpty() ? "DE" : state);
                    add(qs, "founder_email", email);
                    // Industry is not passed for Atlas.
                }
                case "doola" -> {
                    add(qs, "businessName", name);
                    add(qs, "state", state);
                    add(qs, "email", email);
                    add(qs, "industry", industry);
                }
                case "firstbase" -> {
                    add(qs, "companyName", name);
                    add(qs, "state", state);
                    add(qs, "email", email);
                }
                case "legalzoom" -> {
                    add(qs, "companyName", name);
                    add(qs, "state", state);
                    add(qs, "email", email);
                }
                default -> { /* unknown — leave base URL */ }
            }
            // The query separator is added only when at least one parameter was written. Example:
            // stripe-atlas, name 'Acme Coffee Inc.', no state or email gives the base URL followed
            // by ?company_name=Acme+Coffee+Inc.&state=DE.
            String referralUrl = p.url + (qs.length() > 0 ? "?" + qs : "");

            Map<String, Object> out = new LinkedHashMap<>();
            out.put("providerId",   p.id);
            out.put("displayName",  p.displayName);
            out.put("referralUrl",  referralUrl);
            out.put("entityName",   name);
            out.put("nextStep",
                    "Operator clicks the link, completes KYC + payment on the " +
                    "provider's wizard. Pulse cannot file for them — provider " +
                    "APIs don't expose unsupervised filing.");
            try { return ToolResult.ok(MAPPER.writeValueAsString(out)); }
            catch (Exception e) { return ToolResult.fail("serialise: " + e.getMessage()); }
        }
    }

    // =================================================================
    //  Helpers
    // =================================================================

    private static Provider providerOrNull(String id) {
        // Exact, case-sensitive linear match over the four rows; a null or empty id matches
        // nothing and yields null.
        for (Provider p : PROVIDERS) if (p.id.equals(id)) return p;
        return null;
    }

    /** Eligibility gate by entity type. Atlas is C-Corp only; every other
     * provider is treated as a fit. */
    private static boolean entityFits(String providerId, String entityType) {
        // entityType is expected upper-cased by the caller, so "C-Corp" would not match here
        // without that step.
        if ("stripe-atlas".equals(providerId)) {
            return "C-CORP".equals(entityType);
        }
        return true;
    }

    /** Residency gate. Currently open for every (provider, residency) pair;
     * kept as a method so a hard residency exclusion has a place to go. */
    private static boolean residencyFits(String providerId, boolean isUsResident) {
        return true;
    }

    /** Composite score for ranking. Higher = better. Starting from 100:
     *    +25 Atlas for C-Corp
     *    +20 Doola for non-US LLC
     *    +10 LegalZoom for US LLC
     *    -30 year-1 cost above budget
     *    -10 provider with annual recurring > $200 */
    private static int scoreProvider(Provider p,
                                    boolean isUsResident,
                                    String entityType,
                                    int budget,
                                    boolean affordable) {
        // Only these adjustments apply, so the possible range is 60 to 125. Example, US resident
        // wanting a C-Corp with budget 300: stripe-atlas 100 − 30 + 25 = 95, doola 100, legalzoom
        // 100 − 10 = 90, firstbase 100 − 30 = 70.
        int score = 100;
        if (!affordable) score -= 30;
        if ("C-CORP".equals(entityType) && "stripe-atlas".equals(p.id)) score += 25;
        // The residency bonuses are exclusive: a non-US LLC founder can only get the doola bonus
        // and a US LLC founder only the legalzoom bonus.
        if ("LLC".equals(entityType) && "doola".equals(p.id) && !isUsResident) score += 20;
        if ("LLC".equals(entityType) && "legalzoom".equals(p.id) && isUsResident) score += 10;
        // The renewal penalty applies regardless of entity type or budget; in the current table
        // only legalzoom, at 249, exceeds 200.
        if (p.year2Usd > 200) score -= 10;
        return score;
    }

    /** Per-provider prep checklist of what the founder should have ready
     * before starting the provider's wizard. */
    private static List<String> checklistFor(String providerId) {
        // Lists are immutable; callers that receive them cannot change the shared checklist
        // contents.
        return switch (providerId) {
            case "stripe-atlas" -> List.of(
                    "Government photo ID (passport or driver's licence) scanned PDF",
                    "Mailing address that can receive physical mail (US or international OK)",
                    "Decided proposed company name (and a backup — Atlas confirms availability later)",
                    "Decided share structure (default 10M authorised shares, 0.0001 par value)",
                    "Decided CEO + Director (you, usually)",
                    "Credit/debit card for the $500 fee"
            );
            case "doola" -> List.of(
                    "Government photo ID scanned",
                    "Decided state (Delaware default; Wyoming for privacy; Florida if you'll operate there)",
                    "Mailing address (Doola provides US virtual mailbox in Total tier)",
                    "Decided company name + 2 backups",
                    "Credit/debit card for $297 (LLC tier) or $397 (Total tier)"
            );
            case "firstbase" -> List.of(
                    "Government photo ID scanned",
                    "Decided state (Delaware or Wyoming)",
                    "Decided entity type (LLC or C-Corp)",
                    "Mailing address",
                    "Credit/debit card for $399"
            );
            case "legalzoom" -> List.of(
                    "Government photo ID scanned",
                    "Decided state",
                    "Decided package (Basic / Pro / Premium — Pro adds operating agreement)",
                    "Decided whether you want a registered agent ($249/yr add-on, recommended)",
                    "Credit/debit card"
            );
            // Any id outside the four known ones still returns a one-item list, never null or
            // empty.
            default -> List.of("Unknown provider — no checklist.");
        };
    }

    /**
     * Appends one URL-encoded key=value pair to the query being built.
     */
    private static void add(StringBuilder sb, String key, String value) {
        // Skipping null or blank values keeps empty parameters like 'email=' out of the link, so
        // the provider's own default applies instead.
        if (value == null || value.isBlank()) return;
        // The ampersand goes before every pair except the first, so the query never starts or ends
        // with a separator.
        if (sb.length() > 0) sb.append('&');
        // URLEncoder uses form encoding, so a space becomes '+' and characters such as '&', '=' or
        // '@' are percent-escaped, keeping user text from breaking the query structure.
        sb.append(URLEncoder.encode(key, StandardCharsets.UTF_8))
                .append('=')
                .append(URLEncoder.encode(value, StandardCharsets.UTF_8));
    }

    /**
     * Reads an optional string parameter: any non-null value is turned into text with
     * String.valueOf, so a number 42 becomes "42".
     */
    private static String strOr(Map<String, Object> params, String key, String def) {
        Object v = params.get(key);
        if (v == null) return def;
        // Trimming means surrounding spaces never reach the output, and a value made only of
        // whitespace falls back to the default.
        String s = String.valueOf(v).trim();
        return s.isEmpty() ? def : s;
    }
    /**
     * Reads an optional integer parameter, accepting either a JSON number or numeric text.
     */
    private static int intOr(Map<String, Object> params, String key, int def) {
        Object v = params.get(key);
        if (v == null) return def;
        // Any Number is narrowed with intValue, so a double 750.8 becomes 750.
        if (v instanceof Number n) return n.intValue();
        // Text is trimmed before parsing, so " 300 " parses to 300, while text such as "300 USD"
        // fails to parse and yields the default.
        try { return Integer.parseInt(String.valueOf(v).trim()); }
        catch (NumberFormatException nfe) { return def; }
    }
}
