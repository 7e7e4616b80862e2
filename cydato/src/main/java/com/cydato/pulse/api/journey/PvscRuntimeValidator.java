package com.cydato.pulse.api.journey;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Journey validator that runs every step's output bundle through the
 * StreamFlow PVSC consensus runtime.
 *
 * <p>Spec mapping:</p>
 *
 * <pre>{@code
 * validation: {
 *   mode: QUORUM,
 *   validators: ["pvsc-runtime"]
 * }
 * }</pre>
 *
 * <p>The validator builds a topic name from the journey id + step id,
 * serialises the step output map to JSON, and delegates to a
 * {@link PvscBridge}. The bridge result drives the quorum {@link Outcome}.
 * A serialisation failure yields a rejecting outcome.</p>
 */
public final class PvscRuntimeValidator implements JourneyValidator {

    public static final String NAME = "pvsc-runtime";

    private static final Logger log = LoggerFactory.getLogger(PvscRuntimeValidator.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final PvscBridge bridge;

    public PvscRuntimeValidator(PvscBridge bridge) {
        this.bridge = Objects.requireNonNull(bridge, "bridge");
    }

    @Override
    public String name() {
        return NAME;
    }

    @Override
    public Outcome validate(JourneyRun run,
                              JourneyStep step,
                              Map<String, Object> stepOutput) {
        // The agent id keeps the raw ids while the topic uses sanitised ones, so the agent id
        // still matches the journey and step as declared.
        String agentId = String.format("journey:%s:%s",
                run.journeyId(), step.id());
        // Example: journey "Onboard.v2" and step "Send Mail" give
        // "pulse.journey.onboard_v2.send_mail". Distinct ids such as "a.b" and "a_b" map to the
        // same topic.
        String topic = String.format("pulse.journey.%s.%s",
                sanitiseSegment(run.journeyId()), sanitiseSegment(step.id()));

        byte[] payload;
        try {
            // A null output is sent as "{}" so the bridge always receives a JSON object.
            payload = MAPPER.writeValueAsBytes(stepOutput == null
                    ? Map.of() : stepOutput);
        } catch (Exception e) {
            log.warn("PVSC payload serialisation failed for run {} step {}: {}",
                    run.id(), step.id(), e.getMessage());
            // A serialisation failure rejects the step without calling the bridge.
            return Outcome.quorum(false,
                    "PVSC: failed to serialise step output for consensus call",
                    List.of(new VoteDetail(NAME, false, e.getMessage())));
        }

        PvscBridge.Result result = bridge.validate(agentId, topic, payload);
        String reason = String.format(
                "PVSC outcome %s — %s (took %dms, agent=%s, topic=%s)",
                result.outcome(), result.reason(), result.durationMs(),
                agentId, topic);
        return Outcome.quorum(result.accept(), reason,
                List.of(new VoteDetail(NAME + "/" + result.outcome(),
                        result.accept(), result.reason())));
    }

    private static String sanitiseSegment(String s) {
        if (s == null) return "_";
        StringBuilder out = new StringBuilder(s.length());
        // Locale.ROOT keeps lower-casing independent of the default locale. Anything outside ASCII
        // a-z, 0-9 and '-' becomes '_', so a dot inside an id cannot add a segment to the topic.
        for (char c : s.toLowerCase(Locale.ROOT).toCharArray()) {
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-') {
                out.append(c);
            } else {
                out.append('_');
            }
        }
        // A null or empty id still yields "_" so the topic never has an empty segment.
        return out.length() == 0 ? "_" : out.toString();
    }
}
