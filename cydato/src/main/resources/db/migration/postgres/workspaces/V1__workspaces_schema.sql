-- Satellite concern "workspaces" (SatelliteDatabases.CONCERN_WORKSPACES): CustomPackStore creates
-- no schema on PostgreSQL; the columns are those of its and WorkspacePackStore's H2 DDL.
CREATE TABLE IF NOT EXISTS pulse_workspace_packs (
    user_id VARCHAR(128) NOT NULL,
    pack_id VARCHAR(256) NOT NULL,
    active BOOLEAN NOT NULL,
    activated_at TIMESTAMP NOT NULL,
    last_used_at TIMESTAMP NOT NULL,
    PRIMARY KEY (user_id, pack_id)
);

CREATE TABLE IF NOT EXISTS pulse_custom_packs (
    pack_id VARCHAR(128) NOT NULL,
    user_id VARCHAR(128) NOT NULL,
    name VARCHAR(256) NOT NULL,
    description TEXT,
    industries_json TEXT,
    plugin_ids_json TEXT NOT NULL,
    created_at TIMESTAMP NOT NULL,
    updated_at TIMESTAMP NOT NULL,
    PRIMARY KEY (pack_id)
);
CREATE INDEX IF NOT EXISTS idx_pulse_custom_packs_user ON pulse_custom_packs (user_id, updated_at DESC);
