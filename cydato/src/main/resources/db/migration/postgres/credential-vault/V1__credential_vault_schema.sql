-- Satellite concern "credential-vault" (SatelliteDatabases.CONCERN_CREDENTIAL_VAULT): CredentialVault
-- leaves its schema to migrations on PostgreSQL; the columns are those of its H2 DDL.
CREATE TABLE IF NOT EXISTS credential_vault (
    env_var VARCHAR(255) NOT NULL,
    plugin_id VARCHAR(255) NOT NULL,
    ciphertext TEXT NOT NULL,
    verify_status VARCHAR(32) NOT NULL DEFAULT 'UNVERIFIED',
    verify_message VARCHAR(1024),
    updated_at TIMESTAMP NOT NULL,
    verified_at TIMESTAMP,
    org_id VARCHAR(36) NOT NULL DEFAULT '00000000-0000-0000-0000-000000000001',
    PRIMARY KEY (org_id, env_var)
);
CREATE INDEX IF NOT EXISTS idx_credential_vault_org_plugin ON credential_vault (org_id, plugin_id);
