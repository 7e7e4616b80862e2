package com.cydato.pulse.license;

/**
 * Typed feature keys for license gates, carried by
 * {@link FeatureGate.FeatureLockedException} so callers can tell a
 * gate-miss apart without string-matching the error message.
 */
public enum LicenseFeature {
    TEMPLATE_PREMIUM,
    USER_SEATS,
    /**
     * FeatureGate's SSO gate reports SSO_SAML_SCIM, not this constant.
     */
    SSO,
    MCP_COMMERCIAL,
    POSTGRES_WIRE_LAYER,
    VECTOR_LAYER_EMBEDDED,
    ICEBERG_SINK,
    HYBRID_CLOUD_CONTROL_PLANE,
    ADVANCED_RBAC,
    SSO_SAML_SCIM,
    MULTI_ORG_MULTI_WORKSPACE,
    POWERED_BY_PULSE_ATTRIBUTION_HIDE,
    // HA + hybrid deployment gates
    HA_DEPLOYMENT,
    HYBRID_DEPLOYMENT
}
