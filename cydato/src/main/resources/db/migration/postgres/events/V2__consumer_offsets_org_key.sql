-- Consumer offsets are keyed by org as well, so two orgs' cursors for one agent and topic are two
-- rows (as PulseEventBus keys them on H2).
ALTER TABLE pulse_consumer_offsets DROP CONSTRAINT pulse_consumer_offsets_pkey;
ALTER TABLE pulse_consumer_offsets ADD PRIMARY KEY (org_id, agent_id, topic);
