package com.cydato.pulse.api.template;

import com.cydato.pulse.license.TemplateTierPolicy;
import com.cydato.pulse.license.TemplateTierPolicy.Tier;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Maps a {@link TemplateTierPolicy.Tier} to a default LLM provider
 * and model.
 *
 * <p>The mapping is:
 * <ul>
 *   <li>BASIC defaults to Ollama with {@code llama3}.</li>
 *   <li>STANDARD defaults to Haiku, COMPLEX to Sonnet and REGULATED to Opus.</li>
 * </ul>
 *
 * <p>Returned as a small record (not a bare String) so callers can also pick
 * up the {@code fallback} provider ids.
 */
public final class LlmProviderTierDefaults {

    /** Default provider + model pair. */
    public record Recommendation(
            String providerId,
            String model,
            List<String> fallback) {

        public Recommendation {
            if (providerId == null || providerId.isBlank()) {
                throw new IllegalArgumentException("providerId is required");
            }
            if (model == null || model.isBlank()) {
                throw new IllegalArgumentException("model is required");
            }
            // A null fallback becomes an empty list; any other list is copied so the record stays
            // immutable.
            fallback = fallback == null ? List.of() : List.copyOf(fallback);
        }
    }

    private static final Map<Tier, Recommendation> RECOMMENDATIONS;

    static {
        Map<Tier, Recommendation> m = new EnumMap<>(Tier.class);
        // BASIC → local Ollama default.
        m.put(Tier.BASIC, new Recommendation("ollama", "llama3",
                List.of("anthropic", "openai", "echo")));
        // STANDARD → Haiku.
        m.put(Tier.STANDARD, new Recommendation("anthropic", "claude-haiku-4-5",
                List.of("openai", "ollama", "echo")));
        // COMPLEX → Sonnet.
        m.put(Tier.COMPLEX, new Recommendation("anthropic", "claude-sonnet-4-6",
                List.of("openai", "ollama", "echo")));
        // REGULATED → Opus.
        m.put(Tier.REGULATED, new Recommendation("anthropic", "claude-opus-4-7",
                List.of("openai", "ollama", "echo")));
        // The EnumMap is only for building; Map.copyOf freezes the table, so it cannot change
        // after class init.
        RECOMMENDATIONS = Map.copyOf(m);
    }

    private LlmProviderTierDefaults() {}

    /**
     * Recommended default provider + model for the given tier.
     * A null tier is treated as {@link Tier#BASIC}.
     */
    public static Recommendation recommendFor(Tier tier) {
        if (tier == null) {
            // A null tier falls back to the BASIC entry.
            return RECOMMENDATIONS.get(Tier.BASIC);
        }
        // Returns null for any tier that has no entry in the table.
        return RECOMMENDATIONS.get(tier);
    }

    /**
     * Convenience: look up the template ID's tier via
     * {@link TemplateTierPolicy#tier(String)} and return the defaults.
     */
    public static Recommendation recommendForTemplate(String templateId) {
        // If the policy returns null for this id, the BASIC defaults apply.
        return recommendFor(TemplateTierPolicy.tier(templateId));
    }
}
