-- Satellite concern "cost" (SatelliteDatabases.CONCERN_COST): CostEventStore creates no schema on
-- PostgreSQL; the columns are those of its H2 DDL.
CREATE TABLE IF NOT EXISTS pulse_cost_events (
    id BIGSERIAL PRIMARY KEY,
    pipeline_id VARCHAR(128) NOT NULL,
    event_id VARCHAR(128) NOT NULL,
    node_id VARCHAR(256) NOT NULL,
    vendor VARCHAR(64) NOT NULL,
    operation VARCHAR(128) NOT NULL,
    quantity BIGINT NOT NULL,
    unit VARCHAR(32) NOT NULL,
    cost_usd_cents BIGINT NOT NULL,
    cost_estimate BOOLEAN NOT NULL,
    ts TIMESTAMP NOT NULL
);
CREATE INDEX IF NOT EXISTS idx_cost_events_pipeline_ts ON pulse_cost_events (pipeline_id, ts DESC);
CREATE INDEX IF NOT EXISTS idx_cost_events_ts ON pulse_cost_events (ts DESC);

CREATE TABLE IF NOT EXISTS pulse_cost_alerts (
    pipeline_id VARCHAR(128) NOT NULL,
    rule_kind VARCHAR(64) NOT NULL,
    vendor VARCHAR(64) NOT NULL DEFAULT '',
    threshold_value BIGINT NOT NULL,
    enabled BOOLEAN NOT NULL DEFAULT TRUE,
    updated_at TIMESTAMP NOT NULL,
    PRIMARY KEY (pipeline_id, rule_kind, vendor)
);
