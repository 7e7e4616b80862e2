-- Tables of the "mcp-installs" concern: the columns its stores' SQL reads and writes.
CREATE TABLE pulse_mcp_installations (
    plugin_id VARCHAR(128) NOT NULL,
    config CLOB NOT NULL,
    created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    org_id VARCHAR(36) NOT NULL DEFAULT '00000000-0000-0000-0000-000000000001',
    PRIMARY KEY (org_id, plugin_id)
);
