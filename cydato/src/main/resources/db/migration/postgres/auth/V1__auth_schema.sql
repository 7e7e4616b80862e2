-- Tables of the "auth" concern: the columns its stores' SQL reads and writes.
CREATE TABLE pulse_refresh_tokens (
    jti VARCHAR(64) PRIMARY KEY,
    user_id VARCHAR(36) NOT NULL,
    family_id VARCHAR(64) NOT NULL,
    issued_at_epoch BIGINT NOT NULL,
    expires_at_epoch BIGINT NOT NULL,
    used_at_epoch BIGINT,
    revoked_at_epoch BIGINT
);
CREATE INDEX idx_refresh_tokens_family ON pulse_refresh_tokens (family_id);
CREATE INDEX idx_refresh_tokens_user ON pulse_refresh_tokens (user_id);

CREATE TABLE pulse_token_revocations (
    jti VARCHAR(64) PRIMARY KEY,
    user_id VARCHAR(36),
    revoked_at_epoch BIGINT NOT NULL,
    expires_at_epoch BIGINT NOT NULL,
    reason VARCHAR(255)
);
