-- Tables of the "schedules" concern: the columns its stores' SQL reads and writes.
CREATE TABLE pulse_schedules (
    id VARCHAR(36) PRIMARY KEY,
    name VARCHAR(255) NOT NULL,
    pipeline_id VARCHAR(36),
    topic VARCHAR(255) NOT NULL,
    kind VARCHAR(16) NOT NULL,
    expression VARCHAR(255) NOT NULL,
    timezone VARCHAR(64) NOT NULL,
    payload CLOB,
    status VARCHAR(16) NOT NULL,
    created_at BIGINT NOT NULL,
    updated_at BIGINT NOT NULL,
    next_run_at BIGINT,
    last_run_at BIGINT,
    org_id VARCHAR(36) NOT NULL DEFAULT '00000000-0000-0000-0000-000000000001'
);
