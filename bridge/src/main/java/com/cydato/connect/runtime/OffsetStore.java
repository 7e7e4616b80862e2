package com.cydato.connect.runtime;

import java.util.Map;
import java.util.Optional;

/** Durable store of source offsets, per connector and source partition. */
public interface OffsetStore {

    void save(String connectorId, Map<String, Object> partition, Map<String, Object> offset);

    Optional<Map<String, Object>> load(String connectorId, Map<String, Object> partition);
}
