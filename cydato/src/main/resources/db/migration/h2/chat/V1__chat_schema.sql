-- Tables of the "chat" concern: the columns its stores' SQL reads and writes.
CREATE TABLE pulse_sessions (
    id VARCHAR(36) PRIMARY KEY,
    user_id VARCHAR(36) NOT NULL,
    agent_id VARCHAR(36),
    title VARCHAR(512),
    created_at VARCHAR(64) NOT NULL,
    org_id VARCHAR(36) NOT NULL DEFAULT '00000000-0000-0000-0000-000000000001'
);

CREATE TABLE pulse_messages (
    id VARCHAR(36) PRIMARY KEY,
    session_id VARCHAR(36) NOT NULL,
    role VARCHAR(16) NOT NULL,
    content CLOB NOT NULL,
    "TIMESTAMP" BIGINT NOT NULL,
    org_id VARCHAR(36) NOT NULL DEFAULT '00000000-0000-0000-0000-000000000001'
);
CREATE INDEX idx_messages_session ON pulse_messages (session_id, "TIMESTAMP");

CREATE TABLE pulse_memories (
    id VARCHAR(36) PRIMARY KEY,
    user_id VARCHAR(36) NOT NULL,
    category VARCHAR(64) NOT NULL,
    content CLOB NOT NULL,
    source VARCHAR(256),
    created_at BIGINT NOT NULL,
    org_id VARCHAR(36) NOT NULL DEFAULT '00000000-0000-0000-0000-000000000001'
);

CREATE TABLE pulse_message_feedback (
    message_id VARCHAR(36) NOT NULL,
    user_id VARCHAR(36) NOT NULL,
    rating VARCHAR(8) NOT NULL,
    comment CLOB,
    created_at BIGINT NOT NULL,
    updated_at BIGINT NOT NULL,
    org_id VARCHAR(36) NOT NULL DEFAULT '00000000-0000-0000-0000-000000000001',
    PRIMARY KEY (message_id, user_id)
);
