/*
 * Tests WorkspacePackStore on a private in-memory H2 database, both directly and through
 * ChatToolExecutor's activate_workspace_pack tool. It checks activation per user, deactivation,
 * the history list and its limit, last-used ordering, and deactivating one pack for every user at
 * once.
 */
package com.cydato.pulse.workspace;

import static org.junit.jupiter.api.Assertions.*;

import com.cydato.pulse.chat.ChatToolExecutor;
import com.cydato.pulse.pvcs.DomainRegistry;
import com.cydato.pulse.pvcs.PvscConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class WorkspacePackStoreTest {

    @Test
    void packsActivateDeactivateAndKeepTheirHistory() throws Exception {
        // The random UUID gives each run its own named database, and DB_CLOSE_DELAY=-1 keeps that
        // database alive for as long as the JVM runs.
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:packs-" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1")) {
            WorkspacePackStore store = new WorkspacePackStore(c);
            ChatToolExecutor chat = new ChatToolExecutor(new PvscConfig(), new DomainRegistry());
            chat.setWorkspacePackStore(store);
            // The chat tool activates the pack for user "default", as the list checked below
            // shows.
            assertTrue(chat.execute("activate_workspace_pack", Map.of("packId", "marketing-essentials")).contains("activated"));
            // Sleeping 5 ms keeps the timestamps of successive steps apart, which the ordering
            // checks below rely on.
            Thread.sleep(5);
            store.activate("default", "sales-ops");
            store.activate("bob", "sales-ops");
            // bob's activation does not appear in default's list, which holds both packs in this
            // order.
            assertEquals(List.of("marketing-essentials", "sales-ops"), store.activePacks("default"));

            store.deactivate("default", "marketing-essentials");
            assertFalse(store.isActive("default", "marketing-essentials"));
            assertEquals(List.of("sales-ops"), store.activePacks("default"));
            // History still lists the deactivated pack, so there are 2 entries, and the second
            // argument caps the count, so a limit of 1 gives 1.
            assertEquals(2, store.history("default", 10).size());
            assertEquals(1, store.history("default", 1).size());

            Thread.sleep(5);
            store.touchLastUsed("default", "marketing-essentials");
            // Touching the pack makes it the most recently used, so it heads the history even
            // though it is inactive.
            assertEquals("marketing-essentials", store.history("default", 10).get(0).packId());
            assertFalse(store.history("default", 10).get(0).isActive());

            // One call clears the pack for both default and bob, and a deactivated pack can still
            // be activated again afterwards.
            store.deactivateForAllUsers("sales-ops");
            assertTrue(store.activePacks("default").isEmpty());
            assertTrue(store.activePacks("bob").isEmpty());
            store.activate("default", "marketing-essentials");
            assertTrue(store.isActive("default", "marketing-essentials"));
        }
    }
}
