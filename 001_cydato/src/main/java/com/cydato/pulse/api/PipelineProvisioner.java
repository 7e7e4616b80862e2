package com.cydato.pulse.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.cydato.pulse.security.JwtClaims;

/**
 * SPI for provisioners that take a pipeline spec ({@code JsonNode}) and
 * register the trigger surface it describes with the runtime.
 */
public interface PipelineProvisioner {

    /**
     * Activate the provisioner surface described by {@code spec} for
     * {@code pipelineId} on {@code topic}, on behalf of {@code user}.
     *
     * @return a human-readable summary line
     */
    String activate(String pipelineId, String topic, JsonNode spec,
                    JwtClaims user);

    /**
     * Deactivate the provisioner surface for {@code pipelineId}.
     */
    void deactivate(String pipelineId, JwtClaims user);
}
