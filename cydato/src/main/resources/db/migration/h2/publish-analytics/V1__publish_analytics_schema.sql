-- Tables of the "publish-analytics" concern: the columns its stores' SQL reads and writes.
CREATE TABLE pulse_publish_analytics (
    id VARCHAR(36) PRIMARY KEY,
    run_id VARCHAR(64),
    source_id VARCHAR(36),
    platform VARCHAR(32) NOT NULL,
    publish_status VARCHAR(16) NOT NULL,
    impressions BIGINT DEFAULT 0,
    engagements BIGINT DEFAULT 0,
    engagement_rate DOUBLE PRECISION DEFAULT 0.0,
    external_post_id VARCHAR(255),
    error CLOB,
    recorded_at BIGINT NOT NULL,
    org_id VARCHAR(36) NOT NULL DEFAULT '00000000-0000-0000-0000-000000000001'
);
