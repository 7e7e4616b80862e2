-- Tables of the "agents" concern: the columns its stores' SQL reads and writes.
CREATE TABLE pulse_agents (
    id VARCHAR(36) PRIMARY KEY,
    name VARCHAR(255) NOT NULL,
    config CLOB NOT NULL,
    status VARCHAR(32) NOT NULL,
    created_at VARCHAR(64) NOT NULL,
    org_id VARCHAR(36) NOT NULL DEFAULT '00000000-0000-0000-0000-000000000001',
    system BOOLEAN DEFAULT FALSE,
    CONSTRAINT pulse_agents_uq_name_org UNIQUE (name, org_id)
);

CREATE TABLE pulse_agent_state (
    agent_id VARCHAR(36) NOT NULL,
    state_key VARCHAR(255) NOT NULL,
    state_value CLOB NOT NULL,
    updated_at BIGINT NOT NULL,
    org_id VARCHAR(36) NOT NULL DEFAULT '00000000-0000-0000-0000-000000000001',
    PRIMARY KEY (agent_id, state_key)
);

CREATE TABLE pulse_agent_revisions (
    agent_id VARCHAR(36) NOT NULL,
    revision INT NOT NULL,
    config CLOB NOT NULL,
    note VARCHAR(512),
    created_at BIGINT NOT NULL,
    org_id VARCHAR(36) NOT NULL DEFAULT '00000000-0000-0000-0000-000000000001',
    PRIMARY KEY (agent_id, revision)
);

CREATE TABLE pulse_streaming_config (
    id VARCHAR(36) PRIMARY KEY,
    org_id VARCHAR(64) NOT NULL,
    agent_id VARCHAR(255) NOT NULL,
    hot_budget_mb BIGINT NOT NULL,
    retention_seconds BIGINT NOT NULL,
    snapshot_interval_seconds INT NOT NULL,
    parallelism INT,
    created_at BIGINT NOT NULL,
    updated_at BIGINT NOT NULL,
    UNIQUE (org_id, agent_id)
);
