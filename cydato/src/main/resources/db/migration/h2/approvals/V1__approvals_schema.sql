-- Tables of the "approvals" concern: the columns its stores' SQL reads and writes.
CREATE TABLE pulse_pending_approvals (
    id VARCHAR(36) PRIMARY KEY,
    status VARCHAR(16) NOT NULL,
    draft_json CLOB NOT NULL,
    channel VARCHAR(32),
    contact VARCHAR(255),
    notes CLOB,
    resolved_topic VARCHAR(255),
    requested_at BIGINT NOT NULL,
    resolved_at BIGINT,
    decided_by VARCHAR(64),
    feedback CLOB,
    org_id VARCHAR(36) NOT NULL DEFAULT '00000000-0000-0000-0000-000000000001'
);
