-- Tables of the "apps" concern: the columns its stores' SQL reads and writes.
CREATE TABLE pulse_apps (
    org_id VARCHAR(36) NOT NULL,
    app_id VARCHAR(255) NOT NULL,
    manifest TEXT NOT NULL,
    pipeline_ids TEXT,
    version BIGINT NOT NULL,
    created_at VARCHAR(64) NOT NULL,
    updated_at VARCHAR(64) NOT NULL,
    PRIMARY KEY (org_id, app_id)
);
