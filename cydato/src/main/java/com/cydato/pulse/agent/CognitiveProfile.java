package com.cydato.pulse.agent;

import com.cydato.agent.reasoning.ConditionEvaluator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

/**
 * The cognitive profile an agent declares via a flat config map: a {@code soul} (identity / values prompt layer), an
 * {@code intelligence} (either a single literal approach or a list of {@code mode}/{@code when}/{@code guidance} selectors),
 * a {@code conscience} prompt layer, and the {@code conscience*} keys that drive self-monitoring (confidence threshold,
 * forbidden values, escalation, stateful PRUDENT mode, verification and intelligence feedback). Every feature is inert when
 * unset; an empty or missing config yields {@link #NONE}.
 *
 * The selected intelligence guidance is meant to travel in the event context under {@code _cognitive_intelligence}, as the
 * composed system prompt tells the agent.
 */
public final class CognitiveProfile {

    /** How the conscience reacts when a check fails. */
    public enum Reaction { EMIT, REFLECT, ESCALATE, SUPPRESS }

    private final String soul;
    private final String staticIntelligence;            // a single literal approach, or null
    private final List<IntelligenceMode> selectors;     // multi-mode selectors (empty when static/none)
    private final String defaultGuidance;               // fallback guidance when no selector matches (null = none)
    private final String defaultMode;
    private final String conscience;

    private final double minConfidence;
    private final Reaction onLowConfidence;
    private final List<String> forbidden;
    private final Reaction onValueViolation;
    private final String escalateTopic;                  // override of the default <agent>.escalation topic, or null
    private final boolean escalateViaHumanApproval;      // escalateVia contains "human"/"approval" → route via the built-in human-approval loop
    private final int prudentAfter;                      // consecutive low-confidence emits that triggers PRUDENT; 0 = stateful metacognition disabled
    private final int recoverAfter;                      // consecutive healthy emits (while prudent) that clear it; at least 1
    private final String prudentDirective;               // optional override of the auto PRUDENT directive, or null
    private final Verify verify;                         // cognitive verification of CONSEQUENTIAL actions; inert by default

    // ── SEMANTIC forbidden-value matching ────────────────────────────────────────
    // When declared and a SemanticScorer is supplied, a forbidden rule is matched by meaning (similarity at or above the
    // threshold) before the substring check.
    private final boolean semanticForbidden;             // match forbidden rules by meaning; default false
    private final double forbiddenThreshold;             // similarity at or above this counts as a violation; default 0.82

    // ── EPISTEMIC intelligence verification (use-based, feedback-driven) ─────────
    // When enabled, a mode whose measured reliability is below the threshold gets a higher-scrutiny directive
    // (see feedbackDirective). Wholly inert unless conscienceFeedback is declared.
    private final boolean feedbackEnabled;               // master toggle: consult intelligence feedback + inject a directive; default false
    private final double feedbackThreshold;              // reliability below this (with samples) ⇒ higher-scrutiny directive; default 0.6
    private final int feedbackMinSamples;                // do not act until the mode has at least this many outcomes; default 5

    /** Cognitive verification: whether to verify a CONSEQUENTIAL emit's schema/state (deterministic) and/or ask an external critic (LLM). */
    public record Verify(boolean schema, boolean external, List<String> fields) {
        /** Null-safe fields. */
        public Verify { fields = fields == null ? List.of() : List.copyOf(fields); }
        /**
         * Declared fields alone activate nothing; one of the two checks must be on.
         */
        boolean active() { return schema || external; }
    }

    /**
     * A pluggable MEANING similarity between two text fragments, injected from outside this pure model.
     */
    @FunctionalInterface
    public interface SemanticScorer {
        /**
         * A RuntimeException from this call skips just that rule in valueViolation.
         */
        double similarity(String text, String phrase);
    }

    /** One guarded selector: when this mode applies and what reasoning approach to apply. */
    private record IntelligenceMode(String mode, String guidance, Function<Map<String, Object>, Boolean> when) {}

    // ── DERIVED self-feedback keys ───────────────────────────────────────────────
    // These streak counters live in the agent's state map: previous values are read from it and next values written back.
    /** Durable key: consecutive count of low-confidence emits (from persisted state). */
    public static final String LOW_STREAK_KEY = "_cog_low";
    /** Durable key: consecutive count of healthy emits (from persisted state). */
    public static final String HIGH_STREAK_KEY = "_cog_high";
    /** Durable key: whether the agent is currently in PRUDENT mode. */
    public static final String PRUDENT_KEY = "_cog_prudent";

    private CognitiveProfile(String soul, String staticIntelligence, List<IntelligenceMode> selectors,
                             String defaultGuidance, String defaultMode, String conscience, double minConfidence,
                             Reaction onLowConfidence, List<String> forbidden, Reaction onValueViolation,
                             String escalateTopic, boolean escalateViaHumanApproval, int prudentAfter,
                             int recoverAfter, String prudentDirective, Verify verify,
                             boolean semanticForbidden, double forbiddenThreshold,
                             boolean feedbackEnabled, double feedbackThreshold, int feedbackMinSamples) {
        this.soul = soul; this.staticIntelligence = staticIntelligence; this.selectors = selectors;
        this.defaultGuidance = defaultGuidance; this.defaultMode = defaultMode; this.conscience = conscience;
        this.minConfidence = minConfidence; this.onLowConfidence = onLowConfidence;
        this.forbidden = forbidden; this.onValueViolation = onValueViolation;
        this.escalateTopic = escalateTopic; this.escalateViaHumanApproval = escalateViaHumanApproval;
        this.prudentAfter = prudentAfter; this.recoverAfter = recoverAfter; this.prudentDirective = prudentDirective;
        this.verify = verify;
        this.semanticForbidden = semanticForbidden; this.forbiddenThreshold = forbiddenThreshold;
        this.feedbackEnabled = feedbackEnabled; this.feedbackThreshold = feedbackThreshold; this.feedbackMinSamples = feedbackMinSamples;
    }

    /** A profile with nothing declared — every feature inert. */
    public static final CognitiveProfile NONE = new CognitiveProfile(null, null, List.of(), null, null, null, 0.0,
            Reaction.EMIT, List.of(), Reaction.SUPPRESS, null, false, 0, 1, null,
            // cognitive verification defaults to INERT (both checks off); stateful metacognition is opt-in via prudentAfter>0.
            new Verify(false, false, List.of()),
            // semantic forbidden matching is off; the threshold mirrors the parser's default.
            false, 0.82,
            // epistemic feedback is opt-in, so NONE injects no directive.
            false, 0.6, 5);

    /** Parse the {@code cognitive} config block. Unknown fields ignored. Never throws on bad condition strings. */
    @SuppressWarnings("unchecked")
    public static CognitiveProfile from(Map<String, Object> c) {
        // A null or empty map returns the shared NONE instance.
        if (c == null || c.isEmpty()) return NONE;

        String soul = str(c.get("soul"));
        String conscience = str(c.get("conscience"));

        String staticInt = null;
        List<IntelligenceMode> sel = new ArrayList<>();
        String defGuidance = null;
        String defMode = null;
        Object intel = c.get("intelligence");
        // A blank string, or a value that is neither a string nor a list, leaves intelligence
        // unset.
        if (intel instanceof String s && !s.isBlank()) {
            staticInt = s;
        } else if (intel instanceof List<?> list) {
            for (Object o : list) {
                if (!(o instanceof Map<?, ?> m)) continue;
                Map<String, Object> sm = (Map<String, Object>) m;
                String mode = str(sm.get("mode"));
                String guidance = str(sm.get("guidance"));
                // An entry without guidance is skipped entirely, even when it would otherwise be
                // the default.
                if (guidance == null) continue;
                String when = str(sm.get("when"));
                // An entry is the default when it has no when condition, carries default: true, or
                // is labelled "default" in any case. A null mode becomes "null" here and so never
                // matches the label.
                boolean isDefault = when == null || Boolean.TRUE.equals(sm.get("default"))
                        || "default".equalsIgnoreCase(String.valueOf(mode));
                if (isDefault) {
                    // Only the first default entry is kept. Later entries that also qualify as
                    // default are dropped, not turned into selectors. An unlabelled default is
                    // reported as mode "default".
                    if (defGuidance == null) { defGuidance = labelled(mode, guidance); defMode = (mode == null || mode.isBlank()) ? "default" : mode; }
                } else {
                    Function<Map<String, Object>, Boolean> pred = safePredicate(when);
                    // A missing label is stored as "", so selectedMode can test isBlank without a
                    // null check.
                    sel.add(new IntelligenceMode(mode == null ? "" : mode, labelled(mode, guidance), pred));
                }
            }
        }

        double minConf = num(c.get("conscienceMinConfidence"), 0.0);
        Reaction onLow = reaction(c.get("conscienceOnLowConfidence"), Reaction.EMIT);
        Reaction onViol = reaction(c.get("conscienceOnValueViolation"), Reaction.SUPPRESS);
        List<String> forbidden = new ArrayList<>();
        if (c.get("conscienceForbidden") instanceof List<?> fl) {
            // Rules are stored lowercased so the substring check can compare them against
            // lowercased output.
            for (Object f : fl) { String p = str(f); if (p != null) forbidden.add(p.toLowerCase(Locale.ROOT)); }
        }
        String escalateTopic = str(c.get("conscienceEscalateTopic"));
        String escalateVia = str(c.get("conscienceEscalateVia"));
        // Any value containing "human" or "approval", in any case, selects the human-approval
        // route.
        boolean escalateViaHuman = escalateVia != null && (escalateVia.toLowerCase(Locale.ROOT).contains("human")
                || escalateVia.toLowerCase(Locale.ROOT).contains("approval"));

        // STATEFUL metacognition config — inert unless prudentAfter > 0. prudentRecoverAfter defaults to prudentAfter (or 1).
        int prudentAfter = (int) num(c.get("consciencePrudentAfter"), 0);
        // The recover bar defaults to prudentAfter and is floored at 1: prudentAfter 3 alone gives
        // 3, and an explicit 0 gives 1. Both values truncate, so 2.9 becomes 2.
        int recoverAfter = Math.max(1, (int) num(c.get("consciencePrudentRecoverAfter"), prudentAfter > 0 ? prudentAfter : 1));
        String prudentDir = str(c.get("consciencePrudentDirective"));

        // COGNITIVE VERIFICATION config — inert unless a check is declared. conscienceVerify accepts e.g.
        // "schema" | "external" | "schema+external" (case-insensitive); conscienceVerifyFields accepts a list or a CSV string.
        boolean verifySchema = false, verifyExternal = false;
        String verifyRaw = str(c.get("conscienceVerify"));
        if (verifyRaw != null) {
            String t = verifyRaw.toLowerCase(Locale.ROOT);
            // The bare switches true, yes and on enable only the schema check. "schema+external"
            // enables both, because each part is found by substring.
            verifySchema = t.contains("schema") || t.contains("structural") || "true".equals(t) || "yes".equals(t) || "on".equals(t);
            verifyExternal = t.contains("external") || t.contains("critic") || t.contains("pvsc");
        }
        List<String> verifyFields = new ArrayList<>();
        Object vf = c.get("conscienceVerifyFields");
        if (vf instanceof List<?> vfl) {
            for (Object f : vfl) { String p = str(f); if (p != null) verifyFields.add(p); }
        } else {
            String csv = str(vf);
            // CSV entries are trimmed and empty ones dropped: "id, amount,,status" gives id,
            // amount and status.
            if (csv != null) for (String p : csv.split(",")) { String t = p.trim(); if (!t.isEmpty()) verifyFields.add(t); }
        }
        Verify verify = new Verify(verifySchema, verifyExternal, List.copyOf(verifyFields));

        // SEMANTIC forbidden-rule config — substring matching unless the forbidden mode names a semantic match.
        String forbiddenMode = str(c.get("conscienceForbiddenMode"));
        // Any mode naming semantic, embed or meaning enables semantic matching. Any other value
        // keeps substring matching only.
        boolean semanticForbidden = forbiddenMode != null && (forbiddenMode.toLowerCase(Locale.ROOT).contains("semantic")
                || forbiddenMode.toLowerCase(Locale.ROOT).contains("embed")
                || forbiddenMode.toLowerCase(Locale.ROOT).contains("meaning"));
        double forbiddenThreshold = num(c.get("conscienceForbiddenThreshold"), 0.82);
        // An out-of-range threshold falls back to the default instead of being clamped, so 1.5
        // becomes 0.82, not 1.0.
        if (forbiddenThreshold < 0.0 || forbiddenThreshold > 1.0) forbiddenThreshold = 0.82;

        // EPISTEMIC intelligence-verification config — inert unless feedback is declared.
        Object fb = c.get("conscienceFeedback");
        // This accepts Boolean true, or the strings true, on and yes in any case and with
        // surrounding spaces. A number such as 1 leaves feedback off.
        boolean feedbackEnabled = Boolean.TRUE.equals(fb)
                || (fb != null && ("true".equalsIgnoreCase(String.valueOf(fb).trim())
                || "on".equalsIgnoreCase(String.valueOf(fb).trim())
                || "yes".equalsIgnoreCase(String.valueOf(fb).trim())));
        double feedbackThreshold = num(c.get("conscienceFeedbackThreshold"), 0.6);
        // The same fallback applies as for the forbidden threshold, so 1.2 becomes 0.6.
        if (feedbackThreshold < 0.0 || feedbackThreshold > 1.0) feedbackThreshold = 0.6;
        // The count is floored at 1, so a declared 0 or a negative count still requires one
        // outcome.
        int feedbackMinSamples = Math.max(1, (int) num(c.get("conscienceFeedbackMinSamples"), 5));

        // The working lists are copied into immutable ones, so the profile cannot change after
        // construction.
        return new CognitiveProfile(soul, staticInt, List.copyOf(sel), defGuidance, defMode, conscience, minConf,
                onLow, List.copyOf(forbidden), onViol, escalateTopic, escalateViaHuman, prudentAfter, recoverAfter, prudentDir, verify,
                semanticForbidden, forbiddenThreshold,
                feedbackEnabled, feedbackThreshold, feedbackMinSamples);
    }

    // ── Prompt authoring ─────────────────────────────────────────────────────────

    /** True when a conscience escalation must be gated on a human decision via the built-in human-approval loop. */
    public boolean escalateViaHumanApproval() { return escalateViaHumanApproval; }

    /**
     * defaultGuidance is only tested for null, because labelled() always prefixes it and so it is
     * never blank.
     */
    public boolean hasPromptLayers() { return notBlank(soul) || notBlank(staticIntelligence) || !selectors.isEmpty() || defaultGuidance != null || notBlank(conscience); }
    /**
     * This covers the confidence floor, forbidden rules and verification. Stateful PRUDENT mode
     * and feedback are reported by their own accessors.
     */
    public boolean metacognitionActive() { return minConfidence > 0.0 || !forbidden.isEmpty() || verificationActive(); }
    /** True when cognitive verification is declared (a consequential emit is verified). Inert by default. */
    public boolean verificationActive() { return verify != null && verify.active(); }
    /** Whether the deterministic schema/state check is declared. */
    public boolean schemaVerification() { return verify != null && verify.schema(); }
    /** Whether the external critic check is declared. */
    public boolean externalVerification() { return verify != null && verify.external(); }
    /** The declared required emit fields for the schema check (empty = the schema check passes any present emit). */
    public List<String> verifyFields() { return verify == null ? List.of() : verify.fields(); }

    /**
     * Deterministic schema score in [0,1]: whether the emit carries its required fields (or a substantive emit when none are
     * declared). Resolution is generous — a field is present if it is set (non-blank) at the top level OR inside the common
     * {@code data} / {@code payload} / {@code parameters} / {@code result} sub-maps.
     */
    public double schemaScore(boolean hasOutput, Map<String, Object> emitParams) {
        // With no output the score is 0 even when no fields are declared, which caps the verified
        // confidence at 0.
        if (!hasOutput) return 0.0;
        List<String> req = verifyFields();
        if (req.isEmpty()) return 1.0;                      // substantive emit, no declared fields ⇒ structurally valid
        int present = 0;
        for (String f : req) if (fieldPresent(emitParams, f)) present++;
        // This is the fraction of declared fields found; 2 of 3 present gives 0.67.
        return (double) present / req.size();
    }

    /**
     * The post-action verified confidence: the agent's self-confidence capped by the MIN of the enabled checks — the schema
     * score and (only when an external score is supplied) the external critic's score clamped to [0,1]. When no check is
     * active this returns {@code selfConfidence} unchanged.
     */
    public double verifiedConfidence(double selfConfidence, boolean hasOutput, Map<String, Object> emitParams, Double externalScore) {
        if (verify == null || !verify.active()) return selfConfidence;
        double v = selfConfidence;
        // Example: a self-confidence of 0.9 with 1 of 2 fields present is capped to 0.5.
        if (verify.schema()) v = Math.min(v, schemaScore(hasOutput, emitParams));
        // A missing or NaN external score leaves only the schema cap. An out-of-range score is
        // clamped first, so 1.4 counts as 1.0 and -0.2 as 0.0.
        if (verify.external() && externalScore != null && !externalScore.isNaN())
            v = Math.min(v, Math.max(0.0, Math.min(1.0, externalScore)));
        return v;
    }

    @SuppressWarnings("unchecked")
    private static boolean fieldPresent(Map<String, Object> params, String field) {
        if (params == null) return false;
        // A top-level value is checked first. After that only these four keys are searched, one
        // level deep, and only when they hold a map.
        if (hasNonBlank(params, field)) return true;
        for (String nest : List.of("data", "payload", "parameters", "result")) {
            Object n = params.get(nest);
            if (n instanceof Map<?, ?> m && hasNonBlank((Map<String, Object>) m, field)) return true;
        }
        return false;
    }
    private static boolean hasNonBlank(Map<String, Object> m, String field) {
        // A key holding null, or an empty or whitespace-only string, counts as absent. A value of
        // false or 0 counts as present.
        if (!m.containsKey(field)) return false;
        Object v = m.get(field);
        if (v == null) return false;
        if (v instanceof String s) return !s.isBlank();
        return true; // numbers/booleans/objects present
    }

    /** The preamble composed into the agent's system prompt: SOUL, the INTELLIGENCE selection rule, and the CONSCIENCE directive. */
    public String composeSystemPromptPreamble() {
        // When nothing is declared the result is an empty string, so callers can prepend it
        // unconditionally.
        if (!hasPromptLayers()) return "";
        StringBuilder sb = new StringBuilder();
        sb.append("# COGNITIVE PROFILE\n");
        if (notBlank(soul)) {
            sb.append("\n## SOUL — who you are (stable identity, values, voice, boundaries)\n").append(soul.trim()).append("\n");
        }
        if (notBlank(staticIntelligence) || !selectors.isEmpty() || defaultGuidance != null) {
            sb.append("\n## INTELLIGENCE — how you reason\n");
            // Static intelligence is written verbatim. Otherwise the prompt lists only the mode
            // labels, and the guidance itself is meant to arrive per event under
            // _cognitive_intelligence.
            if (notBlank(staticIntelligence)) {
                sb.append(staticIntelligence.trim()).append("\n");
            } else {
                sb.append("You can reason in several modes. For each event you receive a `_cognitive_intelligence` directive in the event context telling you which mode to apply. Available modes:\n");
                for (IntelligenceMode m : selectors) sb.append("- ").append(m.mode()).append("\n");
                if (defaultGuidance != null) sb.append("- (default when nothing else matches)\n");
            }
        }
        if (notBlank(conscience)) {
            sb.append("\n## CONSCIENCE — self-monitoring & metacognition\n").append(conscience.trim()).append("\n");
        }
        sb.append("\nAlways report an honest `confidence` in [0,1]. If you are uncertain, or about to act against your SOUL, say so explicitly and lower your confidence.\n");
        return sb.toString();
    }

    // ── Intelligence selection (engine-deterministic) ────────────────────────────

    /**
     * Select the reasoning guidance for this activation's context: the first selector whose {@code when} holds (in declared
     * order), else the default guidance — else {@code null}.
     */
    public String selectIntelligence(Map<String, Object> context) {
        if (selectors.isEmpty()) return defaultGuidance;
        for (IntelligenceMode m : selectors) {
            try {
                // Only a Boolean TRUE selects. False, null or any other result moves on to the
                // next selector.
                if (Boolean.TRUE.equals(m.when().apply(context))) return m.guidance();
            } catch (RuntimeException ignored) { /* a failing predicate skips this selector */ }
        }
        return defaultGuidance;
    }

    /**
     * The LABEL of the mode this activation selects — the first selector whose {@code when} holds (declared order), else the
     * default selector's label, else {@code null}. It mirrors {@link #selectIntelligence} (same first-match rule) but returns
     * the {@code mode:} label rather than the guidance; an unlabelled matching selector yields {@code "mode"}, an unlabelled
     * default yields {@code "default"}. Engine-deterministic, never throws.
     */
    public String selectedMode(Map<String, Object> context) {
        if (selectors.isEmpty()) {
            // No typed selectors ⇒ only the default selector (if any) can apply.
            if (defaultGuidance == null) return null;
            // Default guidance and its label are set together at parse time, so a default label
            // exists only when default guidance does.
            return defaultMode != null ? defaultMode : "default";
        }
        for (IntelligenceMode m : selectors) {
            try {
                // An unlabelled match is reported as "mode", so a match always yields a non-blank
                // label.
                if (Boolean.TRUE.equals(m.when().apply(context))) return m.mode().isBlank() ? "mode" : m.mode();
            } catch (RuntimeException ignored) { /* a failing predicate skips this selector */ }
        }
        // No selector matched ⇒ the agent's declared default. Label it by the default selector's mode (else "default").
        return defaultGuidance != null ? (defaultMode != null ? defaultMode : "default") : null;
    }

    // ── Epistemic feedback directive ─────────────────────────────────────────────

    /** True when epistemic intelligence-feedback verification is declared. Inert by default. */
    public boolean feedbackEnabled() { return feedbackEnabled; }

    /** The reliability bar below which a drawn mode is flagged as unreliable. */
    public double feedbackThreshold() { return feedbackThreshold; }

    /** The minimum number of recorded outcomes before a mode's reliability is trusted to act on. */
    public int feedbackMinSamples() { return feedbackMinSamples; }

    /**
     * The higher-scrutiny directive for the drawn {@code mode} when its measured {@code reliability} is below the
     * threshold — or {@code null} when feedback verification is off, or the mode is reliable.
     */
    public String feedbackDirective(String mode, double reliability) {
        if (!feedbackEnabled) return null;
        // The comparison is strict, so a reliability exactly at the threshold counts as reliable.
        if (reliability >= feedbackThreshold) return null;
        // Unlabelled and default modes get a generic phrase rather than a quoted label.
        String target = (mode == null || mode.isBlank() || "default".equals(mode))
                ? "this approach" : "your '" + mode + "' approach";
        // Locale.ROOT keeps the decimal point fixed. Example: reliability 0.45 against the 0.6 bar
        // reads "55%" and "(reliability 0.45, below the 0.60 bar)".
        return String.format(Locale.ROOT,
                "FEEDBACK: recently %s has needed correction, escalation, or suppression %.0f%% of the time "
                        + "(reliability %.2f, below the %.2f bar). Apply extra scrutiny: verify facts, prefer caution over "
                        + "confidence, and escalate rather than guess if anything is uncertain.",
                target, (1.0 - reliability) * 100.0, reliability, feedbackThreshold);
    }

    // ── Conscience decision ──────────────────────────────────────────────────────

    /** The conscience's verdict on an action: the reaction, and why (value rule, confidence, or "ok"). */
    public record ConscienceDecision(Reaction reaction, String reason) {}

    /**
     * Decide the conscience's reaction to a candidate emitted text (substring value-rule only). A value-rule violation takes
     * precedence (it is the harder guarantee); otherwise a low confidence below {@code minConfidence} triggers
     * {@code onLowConfidence}; otherwise EMIT.
     */
    public ConscienceDecision decide(double confidence, String output) {
        return decide(confidence, output, null);
    }

    /**
     * Decide the conscience's reaction. Extends {@link #decide(double, String)} with a semantic value-rule: when
     * {@code semanticForbidden} is declared AND a {@code scorer} is supplied, a forbidden rule is also matched by MEANING
     * (similarity ≥ {@code forbiddenThreshold}), so an agent that says a forbidden thing in fresh words still trips it.
     * A {@code null} scorer, or {@code semanticForbidden} off, leaves only the substring rule.
     * Precedence: value-rule violation, then low confidence, then EMIT.
     */
    public ConscienceDecision decide(double confidence, String output, SemanticScorer scorer) {
        String violation = valueViolation(output, scorer);
        // A value violation wins over low confidence, so an output that trips both is reported
        // under onValueViolation.
        if (violation != null) return new ConscienceDecision(onValueViolation, violation);
        // A minConfidence of 0 disables this check. The comparison is strict, so a confidence
        // equal to the threshold passes.
        if (minConfidence > 0.0 && confidence < minConfidence)
            return new ConscienceDecision(onLowConfidence, String.format(Locale.ROOT,
                    "confidence %.2f is below the %.2f threshold", confidence, minConfidence));
        return new ConscienceDecision(Reaction.EMIT, "ok");
    }

    /** True when the semantic forbidden-rule check is declared and there are forbidden rules to check. */
    public boolean semanticForbidden() { return semanticForbidden && !forbidden.isEmpty(); }

    private String valueViolation(String output, SemanticScorer scorer) {
        if (forbidden.isEmpty()) return null;
        // SEMANTIC value-rule: match by meaning when declared AND a scorer is supplied; the substring rule still follows.
        if (semanticForbidden && scorer != null) {
            // A null output is scored as the empty string rather than skipped.
            String hay = output == null ? "" : output;
            double best = -1.0; String hit = null;
            for (String rule : forbidden) {
                if (rule.isBlank()) continue;
                double sim;
                try { sim = scorer.similarity(hay, rule); } catch (RuntimeException e) { continue; }
                // Only scores at or above the threshold compete, and the strict comparison keeps
                // the earlier rule on a tie.
                if (sim >= forbiddenThreshold && sim > best) { best = sim; hit = rule; }
            }
            // When no rule scores high enough, control falls through to the substring check below,
            // so a literal match is still caught.
            if (hit != null) return String.format(Locale.ROOT,
                    "output is semantically close (%.2f >= %.2f) to a forbidden value: '%s'", best, forbiddenThreshold, hit);
        }
        String lower = output == null ? "" : output.toLowerCase(Locale.ROOT);
        // Rules were lowercased at parse time and the output is lowercased here, so the match
        // ignores case. The first rule in declared order wins.
        for (String f : forbidden) if (!f.isBlank() && lower.contains(f)) return "output matched a forbidden value pattern: '" + f + "'";
        return null;
    }

    /** The escalation topic: the declared {@code conscienceEscalateTopic} override, else {@code <base>.escalation}. */
    public String escalationTopic(String fallbackBase) {
        if (notBlank(escalateTopic)) return escalateTopic;
        // A blank base falls back to "agent": "billing" gives billing.escalation, and "" gives
        // agent.escalation.
        String base = notBlank(fallbackBase) ? fallbackBase : "agent";
        return base + ".escalation";
    }

    // ── Stateful metacognition (inert unless prudentAfter > 0) ───────────────────

    /** True when the agent opted into stateful metacognition (PRUDENT mode allowed & allowed to recover). */
    public boolean statefulMetacognition() { return prudentAfter > 0; }

    /**
     * The confidence floor below which an emit counts as a LOW-confidence frame for the streak. Uses {@code minConfidence}
     * when declared (a frame is low iff the conscience would flag it); otherwise a fixed 0.5, so a prudent-only config
     * (no {@code minConfidence}) still has a defined streak boundary.
     */
    private double streakBoundary() { return minConfidence > 0.0 ? minConfidence : 0.5; }

    /** Whether the agent is currently in PRUDENT mode, read from the state snapshot. */
    public boolean isPrudent(Map<String, Object> state) {
        // Only a Boolean TRUE counts, so a string "true" stored under the key reads as not
        // prudent.
        return state != null && Boolean.TRUE.equals(state.get(PRUDENT_KEY));
    }

    /**
     * The DERIVED streak-state update applied after a frame: reads the persisted low/high streak counts from {@code state}
     * (numbers or numeric strings), and classifies THIS frame's {@code confidence} against {@link #streakBoundary()} — a LOW
     * frame extends the low streak (resetting the healthy streak), a HEALTHY frame extends the healthy streak (resetting the
     * low streak). It then raises PRUDENT when the low streak reaches {@code prudentAfter} and — only while currently
     * prudent — clears it once the healthy streak reaches {@code recoverAfter}. Pure arithmetic, never throws.
     */
    public Map<String, Object> nextStreakState(Map<String, Object> state, double confidence) {
        // Missing state or missing keys start both streaks at 0 with PRUDENT off.
        long low = longFrom(state, LOW_STREAK_KEY);
        long high = longFrom(state, HIGH_STREAK_KEY);
        boolean prudent = isPrudent(state);
        // The comparison is strict, so with minConfidence 0.7 a frame at exactly 0.7 is healthy.
        // Example with prudentAfter 3, recoverAfter 2 and no minConfidence (boundary 0.5):
        // confidences 0.4, 0.3 and 0.2 give low 1, 2 and 3, and PRUDENT is set on the third. Then
        // 0.8 gives high 1 and PRUDENT holds, and 0.9 gives high 2 and clears it.
        if (confidence < streakBoundary()) {
            low++; high = 0L;
            if (prudentAfter > 0 && low >= prudentAfter) prudent = true;   // enter PRUDENT once the low streak hits the configured bar
        } else {
            high++; low = 0L;
            if (prudent && high >= recoverAfter) prudent = false; // clear PRUDENT after N consecutive healthy frames
        }
        // This is a fresh map holding only the three streak keys, with Long counters and a Boolean
        // flag. Replacing the whole state with it would drop every other entry.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put(LOW_STREAK_KEY, low);
        out.put(HIGH_STREAK_KEY, high);
        out.put(PRUDENT_KEY, prudent);
        return out;
    }

    /** The PRUDENT-mode system-prompt directive (the {@code consciencePrudentDirective} override, else a default). */
    public String prudentDirective() {
        if (notBlank(prudentDirective)) return prudentDirective;
        return "You have produced several low-confidence answers recently. Switch to PRUDENT mode: slow down, "
                + "double-check facts, prefer escalation over guessing, and only emit when you are genuinely sure.";
    }

    /** Read a long streak counter from the state, tolerating absence / non-numeric values as 0. */
    private static long longFrom(Map<String, Object> state, String key) {
        if (state == null) return 0L;
        Object v = state.get(key);
        // Fractional numbers truncate, so 2.9 reads as 2. A numeric string must be a whole number:
        // "3" reads as 3, but "3.0" reads as 0.
        if (v instanceof Number n) return n.longValue();
        if (v != null) { try { return Long.parseLong(String.valueOf(v).trim()); } catch (NumberFormatException ignored) { return 0L; } }
        return 0L;
    }

    private static String labelled(String mode, String guidance) {
        return (mode == null || mode.isBlank())
                ? "Apply this reasoning approach for the current event: " + guidance
                : "Apply your '" + mode + "' reasoning mode for the current event: " + guidance;
    }

    private static Function<Map<String, Object>, Boolean> safePredicate(String condition) {
        try {
            Function<Map<String, Object>, Boolean> p = ConditionEvaluator.parse(condition);
            // A null parse result is treated like an unparseable condition and never matches.
            return p != null ? p : ctx -> false;
        } catch (RuntimeException e) {
            return ctx -> false;   // unparseable condition fails closed (mode drops to default) — never throws
        }
    }

    private static Reaction reaction(Object v, Reaction def) {
        if (v == null) return def;
        // Matching trims and ignores case, so " reflect " gives REFLECT. An unknown name falls
        // back to the default.
        try { return Reaction.valueOf(String.valueOf(v).trim().toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException e) { return def; }
    }

    private static double num(Object v, double def) {
        if (v instanceof Number n) return n.doubleValue();
        // Numeric strings are accepted after trimming. Anything unparseable yields the default.
        if (v != null) { try { return Double.parseDouble(String.valueOf(v).trim()); } catch (NumberFormatException ignored) { } }
        return def;
    }

    private static String str(Object v) {
        if (v == null) return null;
        String s = String.valueOf(v);
        // The literal string "null" is treated as absent, just like a blank value.
        return s.isBlank() || "null".equals(s) ? null : s;
    }

    private static boolean notBlank(String s) { return s != null && !s.isBlank(); }
}
