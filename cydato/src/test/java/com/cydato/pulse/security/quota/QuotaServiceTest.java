/*
 * Checks QuotaService against the main data source of the store. An org starts at the dimension's
 * default limit, and bumpLimit stores a new limit. tryReserveCounter admits a reservation only
 * while the two amounts stay within the limit, and each bump leaves an event row naming its actor,
 * read back with plain SQL.
 */
package com.cydato.pulse.security.quota;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydato.pulse.persistence.PulseStore;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QuotaServiceTest {

    @TempDir
    Path dir;

    @Test
    void bumpedLimitIsPersistedAndAuditedWithItsActor() throws Exception {
        try (PulseStore store = PulseStore.open(dir.resolve("pulse").toString())) {
            DataSource main = store.concernDataSources().get("main");
            QuotaService quotas = new QuotaService(main);
            QuotaDimension storage = QuotaDimension.STORAGE_BYTES;
            assertEquals(storage.defaultLimit(), quotas.limitFor("org-1", storage));
            quotas.bumpLimit("org-1", storage, 100, "admin-1");
            assertEquals(100, quotas.limitFor("org-1", storage));
            // With the limit at 100, 60 and 40 sum to exactly 100 and are admitted, while 60 and
            // 41 make 101 and are refused, so the bound is inclusive.
            assertTrue(quotas.tryReserveCounter("org-1", storage, 60, 40));
            assertFalse(quotas.tryReserveCounter("org-1", storage, 60, 41));
            // Reads pulse_quota_events directly to confirm that the bump event recorded the acting
            // admin's id.
            try (Connection c = main.getConnection(); Statement st = c.createStatement();
                 ResultSet rs = st.executeQuery("SELECT actor_id FROM pulse_quota_events WHERE org_id = 'org-1' AND event_type = 'bump'")) {
                assertTrue(rs.next());
                assertEquals("admin-1", rs.getString(1));
            }
        }
    }
}
