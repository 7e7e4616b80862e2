/*
 * Persists a PVSC config to an H2 in-memory database, restores it into a fresh instance, and
 * checks the restored values and how they drive rejection classification.
 */
package com.cydato.pulse.pvcs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;

class PvscConfigTest {

    @Test
    void persistedSettingsAreRestoredAndDriveRejectionCategories() {
        JdbcDataSource ds = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the restore
        // reads what persistAll wrote.
        ds.setURL("jdbc:h2:mem:pvsc-config-test;DB_CLOSE_DELAY=-1");
        PulseConfigStore store = new PulseConfigStore(ds);

        PvscConfig saved = new PvscConfig();
        saved.setGuardianCount(5);
        saved.setAutoResolveMinConfidence(0.75);
        saved.setCriticalRejections(List.of("sanction"));
        store.persistAll(saved);

        PvscConfig restored = new PvscConfig();
        store.restoreInto(restored);
        assertEquals(5, restored.guardianCount());
        assertEquals(0.75, restored.sentinelAutoResolveMinConfidence());
        // The configured term matches regardless of case: SANCTION in the text matches sanction.
        assertEquals(RejectionCategory.CRITICAL, RejectionCategory.classify("Counterparty on SANCTION list", restored));
        // The style: prefix classifies as advisory though it was never configured here, and text
        // matching neither falls to UNKNOWN.
        assertEquals(RejectionCategory.ADVISORY, RejectionCategory.classify("style: wording", restored));
        assertEquals(RejectionCategory.UNKNOWN, RejectionCategory.classify("something else", restored));
        // serialize is the strategy returned for this key when none was set.
        assertEquals("serialize", restored.concurrencyStrategyFor("account:1"));
    }
}
