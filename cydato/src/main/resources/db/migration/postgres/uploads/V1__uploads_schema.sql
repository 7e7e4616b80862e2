-- Tables of the "uploads" concern: the columns its stores' SQL reads and writes.
CREATE TABLE pulse_uploads (
    id VARCHAR(36) PRIMARY KEY,
    user_id VARCHAR(64) NOT NULL,
    filename VARCHAR(255) NOT NULL,
    mime VARCHAR(128),
    size_bytes BIGINT NOT NULL,
    source_type VARCHAR(32),
    title VARCHAR(512),
    author VARCHAR(512),
    word_count INT,
    extracted TEXT,
    metadata_json TEXT,
    created_at BIGINT NOT NULL,
    org_id VARCHAR(36)
);
CREATE INDEX idx_uploads_user_org ON pulse_uploads (user_id, org_id);

CREATE TABLE pulse_upload_chunks (
    file_id VARCHAR(36) NOT NULL,
    chunk_index INT NOT NULL,
    content TEXT NOT NULL,
    org_id VARCHAR(36) NOT NULL DEFAULT '00000000-0000-0000-0000-000000000001',
    PRIMARY KEY (file_id, chunk_index)
);
