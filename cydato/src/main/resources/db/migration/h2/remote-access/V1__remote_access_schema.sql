-- Tables of the "remote-access" concern: the columns its stores' SQL reads and writes.
CREATE TABLE paired_devices (
    id VARCHAR(64) PRIMARY KEY,
    name VARCHAR(255) NOT NULL,
    user_agent VARCHAR(512),
    pubkey_fingerprint VARCHAR(128),
    added_at TIMESTAMP NOT NULL,
    last_seen_at TIMESTAMP,
    revoked_at TIMESTAMP
);
CREATE INDEX idx_paired_devices_active ON paired_devices (revoked_at);
