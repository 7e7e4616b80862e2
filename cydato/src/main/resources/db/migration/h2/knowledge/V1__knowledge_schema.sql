-- Tables of the "knowledge" concern: the columns its stores' SQL reads and writes.
CREATE TABLE pulse_knowledge (
    id VARCHAR(36) PRIMARY KEY,
    agent_id VARCHAR(36) NOT NULL,
    category VARCHAR(64) NOT NULL,
    "KEY" VARCHAR(512) NOT NULL,
    "VALUE" CLOB NOT NULL,
    confidence DOUBLE PRECISION NOT NULL,
    source VARCHAR(255),
    created_at VARCHAR(64) NOT NULL,
    updated_at VARCHAR(64) NOT NULL,
    org_id VARCHAR(36)
);
CREATE INDEX idx_knowledge_agent_cat ON pulse_knowledge (agent_id, category);

CREATE TABLE pulse_patterns (
    id VARCHAR(36) PRIMARY KEY,
    agent_id VARCHAR(36) NOT NULL,
    pattern_type VARCHAR(64) NOT NULL,
    description VARCHAR(1024) NOT NULL,
    "DATA" CLOB NOT NULL,
    occurrences INT NOT NULL DEFAULT 1,
    first_seen VARCHAR(64) NOT NULL,
    last_seen VARCHAR(64) NOT NULL,
    confidence DOUBLE PRECISION NOT NULL,
    org_id VARCHAR(36)
);
CREATE INDEX idx_patterns_agent ON pulse_patterns (agent_id);

CREATE TABLE pulse_profiles (
    id VARCHAR(36) PRIMARY KEY,
    agent_id VARCHAR(36) NOT NULL,
    profile_type VARCHAR(64) NOT NULL,
    "NAME" VARCHAR(255) NOT NULL,
    "DATA" CLOB NOT NULL,
    updated_at VARCHAR(64) NOT NULL,
    org_id VARCHAR(36)
);
CREATE INDEX idx_profiles_agent_type ON pulse_profiles (agent_id, profile_type);

CREATE TABLE pulse_feedback (
    id VARCHAR(36) PRIMARY KEY,
    agent_id VARCHAR(36) NOT NULL,
    suggestion_id VARCHAR(36) NOT NULL,
    accepted BOOLEAN NOT NULL,
    feedback_text CLOB,
    created_at VARCHAR(64) NOT NULL,
    org_id VARCHAR(36)
);
CREATE INDEX idx_feedback_agent ON pulse_feedback (agent_id);
