package com.cydato.pulse.api;

import com.cydato.pulse.api.template.PipelineTemplateRegistry;
import com.cydato.pulse.security.JwtClaims;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Deploys a Resonance objective as a pipeline: the objective's template
 * ({@link ResonancePipelineCatalog#templateId}), with the tenant's settings applied by
 * {@link ResonancePipelineParameterizer}, created through the pipeline handler.
 */
public final class ResonancePipelineProvisioner implements PipelineProvisioner {

    private final PipelineTemplateRegistry templates;
    private final PipelineHandler pipelines;

    public ResonancePipelineProvisioner(PipelineTemplateRegistry templates, PipelineHandler pipelines) {
        this.templates = templates;
        this.pipelines = pipelines;
    }

    /** {@code type} is the objective type, {@code name} the config's name; returns the new pipeline id. */
    @Override
    public String activate(String type, String name, JsonNode settings, JwtClaims user) {
        String templateId = ResonancePipelineCatalog.templateId(type);
        Map<String, Object> tpl = templateId == null ? null : templates.byId(templateId);
        if (tpl == null) throw new IllegalStateException("No pipeline template for objective " + type);
        Map<String, Object> deployed = ResonancePipelineParameterizer.parameterize(tpl, settings);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("name", name);
        body.put("description", deployed.getOrDefault("description", ""));
        body.put("nodes", deployed.getOrDefault("nodes", List.of()));
        body.put("edges", deployed.getOrDefault("edges", List.of()));
        return pipelines.createPipelineFromMap(body, user);
    }

    @Override
    public void deactivate(String pipelineId, JwtClaims user) {
        pipelines.deletePipelineById(pipelineId, user);
    }
}
