package com.cydato.agent.state;

import com.cydato.agent.lifecycle.AgentAction;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import java.io.IOException;
import java.time.Instant;
import java.util.List;

/**
 * The last event an agent fully processed, with the actions it took. Round-trips through a plain
 * Jackson mapper (the timestamp as an ISO-8601 string), as snapshot persistence requires.
 */
public record AgentCheckpoint(String agentName, String lastEventId, long lastOffset,
                              List<AgentAction> lastActions,
                              @JsonSerialize(using = ToStringSerializer.class)
                              @JsonDeserialize(using = AgentCheckpoint.InstantText.class)
                              Instant timestamp) {

    public static AgentCheckpoint of(String agentName, String lastEventId, long lastOffset, List<AgentAction> actions) {
        return new AgentCheckpoint(agentName, lastEventId, lastOffset,
                actions != null ? List.copyOf(actions) : List.of(), Instant.now());
    }

    /** Reads an ISO-8601 instant. */
    static final class InstantText extends StdDeserializer<Instant> {
        InstantText() {
            super(Instant.class);
        }

        @Override
        public Instant deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            return Instant.parse(p.getValueAsString());
        }
    }
}
