-- Tables of the "appdata" concern: the columns its stores' SQL reads and writes.
CREATE TABLE pulse_app_records (
    org_id VARCHAR(36) NOT NULL,
    app VARCHAR(255) NOT NULL,
    collection VARCHAR(255) NOT NULL,
    id VARCHAR(255) NOT NULL,
    doc TEXT NOT NULL,
    version BIGINT NOT NULL,
    created_at VARCHAR(64) NOT NULL,
    updated_at VARCHAR(64) NOT NULL,
    PRIMARY KEY (org_id, app, collection, id)
);
