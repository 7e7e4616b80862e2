-- Tables of the "resonance" concern: the columns its stores' SQL reads and writes.
CREATE TABLE resonance_submissions (
    id VARCHAR(36) PRIMARY KEY,
    org_id VARCHAR(36) NOT NULL,
    creator_id VARCHAR(255),
    niche VARCHAR(255),
    text CLOB,
    format VARCHAR(64),
    duration_sec INT,
    hashtags_json CLOB,
    has_cta BOOLEAN,
    target_platforms_json CLOB,
    status VARCHAR(32),
    created_at BIGINT NOT NULL,
    updated_at BIGINT NOT NULL
);
CREATE INDEX idx_resonance_org_created ON resonance_submissions (org_id, created_at);
