/*
 * Creates an org through the store and checks PermissionEnforcer against it. The creating user
 * holds an owner-level permission while an unrelated user holds none, and requireAllowed turns a
 * denial into ForbiddenException. The enforcer reads from the main data source and is handed the
 * audit log of the store.
 */
package com.cydato.pulse.security.rbac;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydato.pulse.persistence.PulseStore;
import com.cydato.pulse.persistence.stores.OrganizationStore;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PermissionEnforcerTest {

    @TempDir
    Path dir;

    @Test
    void orgCreatorHoldsOwnerPermissionsAndStrangersNone() {
        try (PulseStore store = PulseStore.open(dir.resolve("pulse").toString())) {
            OrganizationStore.Organization org = store.organizations().create("Acme", "u-owner");
            PermissionEnforcer rbac = new PermissionEnforcer(store.concernDataSources().get("main"), store.audit());
            assertTrue(rbac.isAllowed(org.id(), "u-owner", Permissions.ORG_SET_ROLE));
            assertFalse(rbac.isAllowed(org.id(), "u-stranger", Permissions.ORG_SET_ROLE));
            // The last argument names the resource in the org-prefixed form.
            assertThrows(PermissionEnforcer.ForbiddenException.class,
                    () -> rbac.requireAllowed(org.id(), "u-stranger", Permissions.ORG_INVITE, "org:" + org.id()));
        }
    }
}
