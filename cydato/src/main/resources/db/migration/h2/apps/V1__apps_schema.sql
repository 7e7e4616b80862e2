-- Tables of the "apps" concern: the columns its stores' SQL reads and writes.
CREATE TABLE pulse_apps (
    org_id VARCHAR(36) NOT NULL,
    app_id VARCHAR(255) NOT NULL,
    manifest CLOB NOT NULL,
    pipeline_ids CLOB,
    version BIGINT NOT NULL,
    created_at VARCHAR(64) NOT NULL,
    updated_at VARCHAR(64) NOT NULL,
    PRIMARY KEY (org_id, app_id)
);
