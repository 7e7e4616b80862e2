-- Tables of the "main" concern: the columns its stores' SQL reads and writes.
CREATE TABLE pulse_users (
    id VARCHAR(36) PRIMARY KEY,
    username VARCHAR(255) NOT NULL UNIQUE,
    password_hash VARCHAR(255),
    roles VARCHAR(255),
    created_at VARCHAR(64) NOT NULL,
    enabled BOOLEAN NOT NULL DEFAULT TRUE,
    totp_secret VARCHAR(1024),
    totp_enabled BOOLEAN NOT NULL DEFAULT FALSE
);

CREATE TABLE pulse_organizations (
    id VARCHAR(36) PRIMARY KEY,
    org_name VARCHAR(255) NOT NULL,
    slug VARCHAR(255) NOT NULL UNIQUE,
    owner_id VARCHAR(36) NOT NULL,
    created_at VARCHAR(64) NOT NULL,
    enabled BOOLEAN NOT NULL DEFAULT TRUE,
    parent_org_id VARCHAR(36)
);

CREATE TABLE pulse_org_members (
    org_id VARCHAR(36) NOT NULL,
    user_id VARCHAR(36) NOT NULL,
    member_role VARCHAR(32) NOT NULL,
    joined_at VARCHAR(64) NOT NULL,
    PRIMARY KEY (org_id, user_id)
);
CREATE INDEX idx_org_members_user ON pulse_org_members (user_id);

CREATE TABLE pulse_role_definitions (
    org_id VARCHAR(36) NOT NULL,
    role_name VARCHAR(64) NOT NULL,
    permission VARCHAR(128) NOT NULL,
    PRIMARY KEY (org_id, role_name, permission)
);

CREATE TABLE pulse_user_roles (
    org_id VARCHAR(36) NOT NULL,
    user_id VARCHAR(36) NOT NULL,
    role_name VARCHAR(64) NOT NULL,
    granted_by VARCHAR(36),
    granted_at VARCHAR(64),
    PRIMARY KEY (org_id, user_id, role_name)
);
CREATE INDEX idx_user_roles_user ON pulse_user_roles (user_id);

CREATE TABLE pulse_migration_audit (
    legacy_org_id VARCHAR(36) NOT NULL,
    sentinel_org_id VARCHAR(36) NOT NULL,
    migrated_at VARCHAR(64) NOT NULL,
    row_summary VARCHAR(1024)
);

CREATE TABLE pulse_scim_tokens (
    id VARCHAR(36) PRIMARY KEY,
    org_id VARCHAR(36) NOT NULL,
    token_hash VARCHAR(128) NOT NULL UNIQUE,
    label VARCHAR(255) NOT NULL,
    last_used_at VARCHAR(64),
    created_at VARCHAR(64) NOT NULL,
    created_by VARCHAR(255) NOT NULL
);

CREATE TABLE pulse_org_idp_configs (
    org_id VARCHAR(36) PRIMARY KEY,
    protocol VARCHAR(16) NOT NULL,
    enabled BOOLEAN NOT NULL,
    issuer_url VARCHAR(1024),
    discovery_url VARCHAR(1024),
    client_id VARCHAR(512),
    client_secret_enc TEXT,
    scopes VARCHAR(512),
    saml_entity_id VARCHAR(1024),
    saml_sso_url VARCHAR(1024),
    saml_slo_url VARCHAR(1024),
    saml_idp_cert_pem TEXT,
    saml_sign_authn BOOLEAN NOT NULL DEFAULT FALSE,
    groups_claim VARCHAR(255),
    email_claim VARCHAR(255),
    name_claim VARCHAR(255),
    role_mapping_json TEXT,
    password_login_allowed BOOLEAN NOT NULL DEFAULT TRUE,
    created_at VARCHAR(64),
    updated_at VARCHAR(64)
);

CREATE TABLE pulse_topic_mapping (
    org_id VARCHAR(64) NOT NULL,
    logical_name VARCHAR(255) NOT NULL,
    physical_topic VARCHAR(512) NOT NULL,
    partitions INT NOT NULL,
    retention_ms BIGINT NOT NULL,
    rf INT NOT NULL,
    cleanup_policy VARCHAR(32),
    created_at TIMESTAMP,
    updated_at TIMESTAMP,
    PRIMARY KEY (org_id, logical_name)
);


CREATE TABLE pulse_org_quotas (
    org_id VARCHAR(64) PRIMARY KEY,
    pipelines_max BIGINT DEFAULT 100,
    agents_max BIGINT DEFAULT 50,
    mcp_installs_max BIGINT DEFAULT 30,
    storage_bytes_max BIGINT DEFAULT 10737418240,
    events_per_minute_max BIGINT DEFAULT 10000,
    webhook_rps_max BIGINT DEFAULT 100,
    agent_invocations_per_minute_max BIGINT DEFAULT 1000,
    audit_rows_per_day_max BIGINT DEFAULT 1000000,
    paid_ads_usd_cents_per_month_max BIGINT DEFAULT 200000,
    updated_at VARCHAR(64),
    updated_by VARCHAR(128)
);

CREATE TABLE pulse_quota_events (
    id VARCHAR(36) PRIMARY KEY,
    org_id VARCHAR(64) NOT NULL,
    dimension VARCHAR(64) NOT NULL,
    event_type VARCHAR(32) NOT NULL,
    before_val BIGINT NOT NULL,
    after_val BIGINT NOT NULL,
    actor_id VARCHAR(128),
    occurred_at VARCHAR(64) NOT NULL,
    detail VARCHAR(1024)
);

-- Token tables, for token stores handed the main pool (the auth concern has them too).

CREATE TABLE pulse_refresh_tokens (
    jti VARCHAR(64) PRIMARY KEY,
    user_id VARCHAR(36) NOT NULL,
    family_id VARCHAR(64) NOT NULL,
    issued_at_epoch BIGINT NOT NULL,
    expires_at_epoch BIGINT NOT NULL,
    used_at_epoch BIGINT,
    revoked_at_epoch BIGINT
);
CREATE INDEX idx_refresh_tokens_family ON pulse_refresh_tokens (family_id);
CREATE INDEX idx_refresh_tokens_user ON pulse_refresh_tokens (user_id);

CREATE TABLE pulse_token_revocations (
    jti VARCHAR(64) PRIMARY KEY,
    user_id VARCHAR(36),
    revoked_at_epoch BIGINT NOT NULL,
    expires_at_epoch BIGINT NOT NULL,
    reason VARCHAR(255)
);
