-- Tables of the "guardian-rules" concern: the columns its stores' SQL reads and writes.
CREATE TABLE pvsc_topic_schemas (
    topic VARCHAR(255) PRIMARY KEY,
    schema_json CLOB NOT NULL,
    updated_at VARCHAR(64) NOT NULL,
    org_id VARCHAR(36) NOT NULL DEFAULT '00000000-0000-0000-0000-000000000001'
);

CREATE TABLE pvsc_policy_rules (
    id VARCHAR(36) PRIMARY KEY,
    name VARCHAR(255) NOT NULL,
    topic VARCHAR(255) NOT NULL,
    condition VARCHAR(1024) NOT NULL,
    action VARCHAR(32) NOT NULL,
    message VARCHAR(1024) NOT NULL,
    org_id VARCHAR(36) NOT NULL DEFAULT '00000000-0000-0000-0000-000000000001'
);

CREATE TABLE pvsc_policy_config (
    config_key VARCHAR(64) PRIMARY KEY,
    config_value CLOB NOT NULL,
    org_id VARCHAR(36) NOT NULL DEFAULT '00000000-0000-0000-0000-000000000001'
);

CREATE TABLE pvsc_rate_limits (
    topic VARCHAR(255) NOT NULL,
    field VARCHAR(255) NOT NULL,
    min_value DOUBLE PRECISION NOT NULL,
    max_value DOUBLE PRECISION NOT NULL,
    org_id VARCHAR(36) NOT NULL DEFAULT '00000000-0000-0000-0000-000000000001',
    PRIMARY KEY (topic, field)
);

CREATE TABLE pvsc_rate_config (
    config_key VARCHAR(64) PRIMARY KEY,
    config_value VARCHAR(255) NOT NULL,
    org_id VARCHAR(36) NOT NULL DEFAULT '00000000-0000-0000-0000-000000000001'
);
