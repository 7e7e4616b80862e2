-- Tables of the "pipelines" concern: the columns its stores' SQL reads and writes.
CREATE TABLE pulse_pipelines (
    id VARCHAR(36) PRIMARY KEY,
    name VARCHAR(255) NOT NULL,
    description CLOB,
    agent_ids CLOB NOT NULL,
    created_at VARCHAR(64) NOT NULL,
    graph_json CLOB,
    lifecycle_state VARCHAR(20) NOT NULL DEFAULT 'draft',
    last_state_changed_at VARCHAR(64),
    state_changed_by VARCHAR(255),
    last_failure_reason CLOB,
    org_id VARCHAR(36),
    latest_version INT,
    deployed_version INT
);

CREATE TABLE pulse_pipeline_versions (
    pipeline_id VARCHAR(36) NOT NULL,
    version INT NOT NULL,
    name VARCHAR(255) NOT NULL,
    description CLOB,
    graph_json CLOB,
    agent_ids CLOB,
    note CLOB,
    author VARCHAR(255),
    parent_version INT,
    org_id VARCHAR(36),
    created_at BIGINT NOT NULL
);
CREATE INDEX idx_pipeline_versions ON pulse_pipeline_versions (pipeline_id, org_id, version);

CREATE TABLE pulse_pipeline_drafts (
    draft_key VARCHAR(255) NOT NULL,
    owner_id VARCHAR(255) NOT NULL,
    org_id VARCHAR(36) NOT NULL,
    name VARCHAR(255),
    description CLOB,
    graph_json CLOB,
    loaded_pipeline_id VARCHAR(36),
    updated_at BIGINT,
    PRIMARY KEY (draft_key, owner_id, org_id)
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

CREATE TABLE pulse_template_deployments (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    template_id VARCHAR(255) NOT NULL,
    user_id VARCHAR(255) NOT NULL,
    deploy_id VARCHAR(64) NOT NULL,
    deployed_at VARCHAR(64) NOT NULL,
    org_id VARCHAR(64) NOT NULL DEFAULT 'default'
);
CREATE INDEX idx_tpl_deploy_template ON pulse_template_deployments (template_id);
CREATE INDEX idx_tpl_deploy_user ON pulse_template_deployments (user_id);
CREATE INDEX idx_tpl_deploy_org ON pulse_template_deployments (org_id);
