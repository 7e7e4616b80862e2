-- Satellite concern "trajectories" (SatelliteDatabases.CONCERN_TRAJECTORIES): EventTrajectoryStore
-- creates no schema on PostgreSQL; the columns are those of its H2 DDL.
CREATE TABLE IF NOT EXISTS pulse_event_trajectories (
    trajectory_id VARCHAR(64) PRIMARY KEY,
    event_id VARCHAR(64) NOT NULL,
    pipeline_id VARCHAR(64) NOT NULL,
    user_id VARCHAR(128),
    started_at_millis BIGINT NOT NULL,
    ended_at_millis BIGINT NOT NULL,
    outcome VARCHAR(32),
    original_trajectory_id VARCHAR(64),
    replay_mode VARCHAR(16),
    trajectory_json TEXT NOT NULL,
    created_at VARCHAR(64) NOT NULL
);
CREATE INDEX IF NOT EXISTS idx_pulse_event_trajectories_pipeline_started ON pulse_event_trajectories (pipeline_id, started_at_millis DESC);
CREATE INDEX IF NOT EXISTS idx_pulse_event_trajectories_event ON pulse_event_trajectories (event_id);
CREATE INDEX IF NOT EXISTS idx_pulse_event_trajectories_original ON pulse_event_trajectories (original_trajectory_id);
