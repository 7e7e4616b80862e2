-- Tables of the "dlq" concern: the columns its stores' SQL reads and writes.
CREATE TABLE firewall_dlq (
    event_id VARCHAR(64) PRIMARY KEY,
    topic VARCHAR(255) NOT NULL,
    payload BLOB,
    rejected_by VARCHAR(64) NOT NULL,
    reason VARCHAR(2048) NOT NULL,
    source VARCHAR(64) NOT NULL DEFAULT 'unknown',
    timestamp_ms BIGINT NOT NULL,
    status VARCHAR(32) NOT NULL DEFAULT 'PENDING',
    org_id VARCHAR(36) NOT NULL DEFAULT '00000000-0000-0000-0000-000000000001'
);
