/*
 * Checks that a logical topic name resolves to a physical topic scoped to one organization, with a
 * name the org can be parsed back from and a different name for another org. Overrides stored for
 * a resolved mapping change its settings, are validated, and need the mapping to exist first.
 */
package com.cydato.pulse.dataplane;

import static org.junit.jupiter.api.Assertions.*;

import com.cydato.pulse.dataplane.topic.MappingMode;
import com.cydato.pulse.dataplane.topic.MappingOverrides;
import com.cydato.pulse.dataplane.topic.PulseTopicMapper;
import com.cydato.pulse.dataplane.topic.PulseTopicMapping;
import com.cydato.pulse.dataplane.topic.PulseTopicMappingStore;
import com.cydato.pulse.persistence.h2.H2PulseStore;

import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataPlaneTopicsTest {

    @Test
    void logicalTopicsMapToOrgScopedPhysicalTopicsWithValidatedOverrides(@TempDir Path dir) throws Exception {
        try (H2PulseStore db = H2PulseStore.open(dir.resolve("pulse").toString())) {
            // The installed runtime's transport supplies the physical topic admin the mapper uses.
            SwitchableDataPlaneTransport transport = DataPlaneRuntime.ensureInstalled().transport();
            PulseTopicMapper mapper = new PulseTopicMapper(new PulseTopicMappingStore(db.pipelineDataSource()));
            mapper.setPhysicalTopicAdmin(transport::physicalTopicAdmin);
            UUID org = UUID.randomUUID();

            PulseTopicMapping orders = mapper.resolve(org, "orders", MappingMode.COMPATIBILITY);
            assertEquals(mapper.physicalTopicName(org, "orders"), orders.physicalTopic());
            assertEquals(Optional.of(org), PulseTopicMapper.orgOf(orders.physicalTopic()));
            assertNotEquals(orders.physicalTopic(), mapper.physicalTopicName(UUID.randomUUID(), "orders"));
            assertEquals(PulseTopicMapper.DEFAULT_PARTITIONS, orders.partitions());

            // Only partitions is overridden; the null fields keep the resolved values, so
            // retention stays the same.
            mapper.updateOverrides(org, "orders", new MappingOverrides(4, null, null, null));
            PulseTopicMapping grown = mapper.resolve(org, "orders", MappingMode.COMPATIBILITY);
            assertEquals(4, grown.partitions());
            assertEquals(orders.retentionMs(), grown.retentionMs());
            // Zero partitions is rejected, and a topic never resolved for this org has no mapping
            // to override.
            assertThrows(IllegalArgumentException.class,
                    () -> mapper.updateOverrides(org, "orders", new MappingOverrides(0, null, null, null)));
            assertThrows(IllegalStateException.class,
                    () -> mapper.updateOverrides(org, "never-resolved", new MappingOverrides(2, null, null, null)));
            // Resolving, overriding and resolving again leave a single mapping for the org.
            assertEquals(1, mapper.listForOrg(org).size());
        }
    }
}
