package com.cydato.pulse.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.cydato.pulse.security.JwtClaims;

/**
 * SPI for provisioners that deploy the pipeline of a Resonance objective
 * with the tenant's settings.
 */
public interface PipelineProvisioner {

    /**
     * Deploy the pipeline for objective {@code type}, named {@code name},
     * with the tenant's {@code settings}, on behalf of {@code user}.
     *
     * @return the deployed pipeline's id
     */
    String activate(String type, String name, JsonNode settings,
                    JwtClaims user);

    /**
     * Deactivate the provisioner surface for {@code pipelineId}.
     */
    void deactivate(String pipelineId, JwtClaims user);
}
