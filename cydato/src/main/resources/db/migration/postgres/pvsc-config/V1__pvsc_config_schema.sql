-- Tables of the "pvsc-config" concern: the columns its stores' SQL reads and writes.
CREATE TABLE pulse_pvsc_config (
    config_key VARCHAR(128) PRIMARY KEY,
    config_value TEXT NOT NULL,
    updated_at VARCHAR(64) NOT NULL,
    org_id VARCHAR(36) NOT NULL DEFAULT '00000000-0000-0000-0000-000000000001'
);

CREATE TABLE pulse_domains (
    domain_key VARCHAR(255) PRIMARY KEY,
    display_name VARCHAR(255) NOT NULL,
    pvsc_role VARCHAR(32) NOT NULL,
    sub_domains_json TEXT NOT NULL,
    updated_at VARCHAR(64) NOT NULL,
    org_id VARCHAR(36) NOT NULL DEFAULT '00000000-0000-0000-0000-000000000001'
);
