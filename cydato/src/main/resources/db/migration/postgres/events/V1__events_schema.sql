-- Satellite concern "events" (SatelliteDatabases.CONCERN_EVENTS): the event bus's tables and the
-- audit-stream tokens kept beside them. PulseEventBus creates no schema on PostgreSQL; the columns
-- are those of its H2 DDL ("KEY", "VALUE" and "TIMESTAMP" stay quoted upper-case as its queries).
CREATE TABLE IF NOT EXISTS pulse_events (
    id VARCHAR(36) PRIMARY KEY,
    topic VARCHAR(255) NOT NULL,
    "KEY" VARCHAR(255),
    "VALUE" TEXT,
    "TIMESTAMP" BIGINT NOT NULL,
    org_id VARCHAR(36) NOT NULL DEFAULT '00000000-0000-0000-0000-000000000001'
);
CREATE INDEX IF NOT EXISTS idx_pulse_events_topic_ts ON pulse_events (topic, "TIMESTAMP" DESC);
CREATE INDEX IF NOT EXISTS idx_pulse_events_org_topic_ts ON pulse_events (org_id, topic, "TIMESTAMP" DESC);

CREATE TABLE IF NOT EXISTS pulse_consumer_offsets (
    agent_id VARCHAR(255) NOT NULL,
    topic VARCHAR(255) NOT NULL,
    last_consumed_ts BIGINT NOT NULL,
    last_consumed_event_id VARCHAR(36),
    updated_at BIGINT NOT NULL,
    org_id VARCHAR(36) NOT NULL DEFAULT '00000000-0000-0000-0000-000000000001',
    PRIMARY KEY (agent_id, topic)
);
CREATE INDEX IF NOT EXISTS idx_pulse_consumer_offsets_org ON pulse_consumer_offsets (org_id, agent_id, topic);

-- AuditStreamTokenStore keeps its tokens on the same connection.
CREATE TABLE IF NOT EXISTS pulse_audit_stream_tokens (
    id VARCHAR(36) PRIMARY KEY,
    org_id VARCHAR(36),
    label VARCHAR(255) NOT NULL,
    token_hash CHAR(64) NOT NULL UNIQUE,
    created_at VARCHAR(64) NOT NULL,
    created_by VARCHAR(36),
    revoked_at VARCHAR(64),
    last_used_at VARCHAR(64)
);
CREATE INDEX IF NOT EXISTS idx_audit_stream_tokens_hash ON pulse_audit_stream_tokens (token_hash);
