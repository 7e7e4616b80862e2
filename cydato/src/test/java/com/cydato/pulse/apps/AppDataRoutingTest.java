/*
 * Checks how app records are sent to a per-app data store, and how that store enforces versions
 * and org isolation. The first test deploys two apps, binds a router to a primary and an alternate
 * store, and confirms that an app whose placement names a data backend gets the alternate store.
 * It then drives puts, queries and deletes through that store. The second test wraps a DataSource
 * in dynamic proxies so that a competing put commits inside another put's read-then-update window,
 * and expects the overtaken put to conflict. OrgContext is set by each test and cleared after
 * each, so no org carries into the next test.
 */
package com.cydato.pulse.apps;

import static org.junit.jupiter.api.Assertions.*;

import com.cydato.pulse.appdata.AppDataFilter;
import com.cydato.pulse.appdata.AppDataStore;
import com.cydato.pulse.appdata.AppRecord;
import com.cydato.pulse.appdata.ConflictException;
import com.cydato.pulse.persistence.h2.H2PulseStore;
import com.cydato.pulse.security.OrgContext;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppDataRoutingTest {

    @AfterEach
    void clearOrg() { OrgContext.clear(); }

    @Test
    void deployedAppRoutesItsRecordsToTheBoundStoreWithVersions(@TempDir Path dir) throws Exception {
        try (H2PulseStore primaryDb = H2PulseStore.open(dir.resolve("main").toString());
             H2PulseStore altDb = H2PulseStore.open(dir.resolve("alt").toString())) {
            OrgContext.set(OrgContext.DEFAULT_ORG_ID);
            AppStore apps = new AppStore(primaryDb.appsDataSource());
            AppDataStore primary = new AppDataStore(primaryDb.appDataSource());
            AppDataStore alternate = new AppDataStore(altDb.appDataSource());
            // The primary is tagged "h2" and the alternate "postgres"; which one an app gets
            // follows its deployed placement, as asserted below.
            AppDataRouter router = new AppDataRouter(apps, primary, "h2", alternate, "postgres");

            apps.deploy("crm", "{\"name\":\"crm\",\"placement\":{\"data\":\"PostgreSQL\"}}", List.of("p1"));
            apps.deploy("notes", "{\"name\":\"notes\"}", List.of());
            // Redeploying bumps the app to version 2, and the newer descriptor's placement value
            // "pg" is what backendFor reports, so routing follows the latest deploy.
            assertEquals(2, apps.deploy("crm", "{\"placement\":{\"data\":\"pg\"}}", List.of("p1")).version());
            assertSame(alternate, router.storeFor("crm"));
            assertEquals("pg", router.backendFor("crm"));
            assertSame(primary, router.storeFor("notes"));

            AppDataStore crm = router.storeFor("crm");
            // A null expected version writes without a version check; the first write of an id
            // comes back as version 1.
            AppRecord created = crm.put("crm", "leads", "l1", "{\"stage\":\"new\",\"score\":5}", null);
            assertEquals(1, created.version());
            assertEquals(2, crm.put("crm", "leads", "l1", "{\"stage\":\"won\",\"score\":9}", 1L).version());
            // Replaying expected version 1 after the record moved to 2 conflicts, and so does
            // expecting version 0 for an id that has never been written.
            assertThrows(ConflictException.class, () -> crm.put("crm", "leads", "l1", "{\"stage\":\"x\"}", 1L));
            assertThrows(ConflictException.class, () -> crm.put("crm", "leads", "l9", "{\"stage\":\"x\"}", 0L));
            crm.put("crm", "leads", "l2", "{\"stage\":\"won\",\"score\":7}", null);
            crm.put("crm", "leads", "l3", "{\"stage\":\"new\",\"score\":1}", null);

            // The stage filter keeps l1 (score 9) and l2 (score 7); with the flag false they come
            // back lowest score first, so l2 comes before l1.
            List<AppRecord> won = crm.query("crm", "leads", new AppDataFilter().where("stage", "won").orderBy("score", false));
            assertEquals(List.of("l2", "l1"), won.stream().map(AppRecord::id).toList());
            // The record written through the alternate store is absent from the primary, so the
            // two stores hold separate data.
            assertTrue(primary.get("crm", "leads", "l1").isEmpty());

            // Under another org the same id is invisible and can't be deleted; switching back to
            // the default org restores access.
            OrgContext.set("another-org");
            assertTrue(crm.get("crm", "leads", "l1").isEmpty());
            assertFalse(crm.delete("crm", "leads", "l1"));
            OrgContext.set(OrgContext.DEFAULT_ORG_ID);
            assertTrue(crm.delete("crm", "leads", "l1"));
            // l2 and l3 remain after l1's delete.
            assertEquals(2, crm.count());
        }
    }

    @Test
    void aPutOvertakenOnTheSameExpectedVersionConflicts(@TempDir Path dir) throws Exception {
        try (H2PulseStore db = H2PulseStore.open(dir.resolve("main").toString())) {
            OrgContext.set(OrgContext.DEFAULT_ORG_ID);
            DataSource ds = db.appDataSource();
            AppDataStore other = new AppDataStore(ds);
            // Seeds r1 at version 1, so both puts below can expect version 1.
            other.put("notes", "n", "r1", "{\"v\":0}", null);
            // The other put, with the same expected version, commits between this put's read and its update.
            boolean[] overtaken = {false};
            // The outer proxy passes every DataSource call through and wraps any Connection it
            // returns. Just before the first statement prepared from SQL starting with UPDATE, the
            // inner proxy commits the other store's put on the unwrapped DataSource.
            AppDataStore store = new AppDataStore((DataSource) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {DataSource.class}, (p, m, a) -> {
                        Object r = m.invoke(ds, a);
                        if (!(r instanceof Connection c)) return r;
                        return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Connection.class}, (p2, m2, a2) -> {
                            if ("prepareStatement".equals(m2.getName()) && ((String) a2[0]).startsWith("UPDATE") && !overtaken[0]) {
                                overtaken[0] = true;
                                other.put("notes", "n", "r1", "{\"v\":\"other\"}", 1L);
                            }
                            return m2.invoke(c, a2);
                        });
                    }));
            // By the time this put's UPDATE runs, r1 is already at version 2, so expecting version
            // 1 must conflict rather than overwrite.
            assertThrows(ConflictException.class, () -> store.put("notes", "n", "r1", "{\"v\":\"mine\"}", 1L));
            // The competing write is left in place.
            assertEquals("{\"v\":\"other\"}", other.get("notes", "n", "r1").orElseThrow().doc());
        }
    }
}
