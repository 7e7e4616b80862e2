-- Tables of the "audit" concern: the columns its stores' SQL reads and writes.
CREATE TABLE pulse_audit_log (
    id VARCHAR(36) PRIMARY KEY,
    user_id VARCHAR(36),
    action VARCHAR(255) NOT NULL,
    resource VARCHAR(512),
    outcome BOOLEAN NOT NULL,
    created_at VARCHAR(64) NOT NULL,
    detail VARCHAR(2048),
    org_id VARCHAR(36) NOT NULL DEFAULT '00000000-0000-0000-0000-000000000001'
);
CREATE INDEX idx_audit_timestamp ON pulse_audit_log (created_at DESC);
