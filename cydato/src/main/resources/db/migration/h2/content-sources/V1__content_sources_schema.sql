-- Tables of the "content-sources" concern: the columns its stores' SQL reads and writes.
CREATE TABLE pulse_content_sources (
    id VARCHAR(36) PRIMARY KEY,
    tenant_id VARCHAR(64) NOT NULL DEFAULT 'default',
    type VARCHAR(16) NOT NULL,
    label VARCHAR(255),
    channel_id VARCHAR(64),
    feed_url VARCHAR(1024),
    tags VARCHAR(512),
    poll_frequency_min INT,
    error_count INT NOT NULL DEFAULT 0,
    last_error_at BIGINT,
    last_error_message VARCHAR(1024),
    created_at BIGINT NOT NULL,
    last_poll_at BIGINT,
    org_id VARCHAR(36) NOT NULL DEFAULT '00000000-0000-0000-0000-000000000001'
);
