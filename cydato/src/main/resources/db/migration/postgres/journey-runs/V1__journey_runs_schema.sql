-- Tables of the "journey-runs" concern: the columns its stores' SQL reads and writes.
CREATE TABLE journey_runs (
    id VARCHAR(36) PRIMARY KEY,
    journey_id VARCHAR(128) NOT NULL,
    user_id VARCHAR(128),
    status VARCHAR(16) NOT NULL,
    current_step_index INT NOT NULL,
    total_steps INT NOT NULL,
    initial_input_json TEXT,
    step_outputs_json TEXT,
    error_message TEXT,
    started_at BIGINT NOT NULL,
    updated_at BIGINT NOT NULL,
    org_id VARCHAR(36) NOT NULL DEFAULT '00000000-0000-0000-0000-000000000001'
);
