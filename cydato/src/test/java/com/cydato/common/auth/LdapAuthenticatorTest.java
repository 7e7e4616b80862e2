/*
 * Tests LdapAuthenticator against a live directory. seedDirectory binds as the admin and adds an
 * organisation, two organisational units, three users and three groups. The test then checks the
 * plan gate and the mapping of entry attributes and group membership to a UserIdentity. It also
 * checks that a wrong or empty password, filter characters and an unknown user each give an empty
 * result. Seeding runs first because a failed connection there aborts the test, so it is skipped
 * rather than failed.
 */
package com.cydato.common.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydato.common.tenant.ActivePlan;
import com.cydato.common.tenant.FeatureGate;
import com.cydato.common.tenant.Tenant;

import java.util.Hashtable;
import java.util.Objects;

import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/**
 * Runs against a real LDAP server (slapd) on localhost: PULSE_TEST_LDAP_URL (default
 * ldap://localhost:3389) with suffix dc=example,dc=com and root cn=admin / PULSE_TEST_LDAP_PASSWORD
 * (default "secret"). The test adds its entries itself and is skipped when no server answers.
 */
class LdapAuthenticatorTest {

    /**
     * An environment variable overrides each setting. requireNonNullElse falls back to the
     * built-in value when it is unset.
     */
    private static final String URL = Objects.requireNonNullElse(System.getenv("PULSE_TEST_LDAP_URL"), "ldap://localhost:3389");
    private static final String BASE = "dc=example,dc=com";
    private static final String ADMIN = "cn=admin," + BASE;
    private static final String PASSWORD = Objects.requireNonNullElse(System.getenv("PULSE_TEST_LDAP_PASSWORD"), "secret");

    /**
     * Restores the process-wide plan so the PROFESSIONAL switch below does not leak into other
     * tests.
     */
    @AfterEach
    void resetPlan() {
        ActivePlan.set(Tenant.Plan.COMMUNITY);
    }

    @Test
    void bindsUsersAndMapsTheirGroupsToRoles() throws Exception {
        seedDirectory();
        // The bind DN and password are used for the authenticator's own connection, which is
        // closed at the end. Members of cn=admins map to ADMIN and members of cn=staff to MEMBER.
        // A user in neither group comes back as VIEWER.
        LdapAuthenticator ldap = new LdapAuthenticator(LdapAuthenticator.LdapConfig.builder().url(URL).baseDn(BASE)
                .bindDn(ADMIN).bindPassword(PASSWORD).mapRole(UserIdentity.Role.ADMIN, "cn=admins")
                .mapRole(UserIdentity.Role.MEMBER, "cn=staff").build(), "t1");

        // Below PROFESSIONAL, authentication throws instead of returning empty.
        assertThrows(FeatureGate.FeatureNotAvailableException.class, () -> ldap.authenticate("ada", "ada-pw"));
        ActivePlan.set(Tenant.Plan.PROFESSIONAL);

        // The expected name joins the seeded given-name and surname values. The mail attribute
        // becomes the email, and the entry's full DN becomes providerId.
        UserIdentity ada = ldap.authenticate("ada", "ada-pw").orElseThrow();
        assertEquals(UserIdentity.Role.ADMIN, ada.role());
        assertEquals("Ada Lovelace", ada.name());
        assertEquals("ada@example.com", ada.email());
        assertEquals("uid=ada,ou=users," + BASE, ada.providerId());
        assertEquals(UserIdentity.Role.MEMBER, ldap.authenticate("bob", "bob-pw").orElseThrow().role());
        // This user belongs only to cn=guests, which sits below cn=admins in the tree. Roles match
        // the mapped group itself, so the user gets the default VIEWER.
        assertEquals(UserIdentity.Role.VIEWER, ldap.authenticate("cy", "cy-pw").orElseThrow().role(),
                "a group nested under a mapped group is not that group");

        assertTrue(ldap.authenticate("ada", "wrong").isEmpty());
        // An empty password must fail. An LDAP simple bind with a DN and an empty password is an
        // unauthenticated bind, which a server may report as success.
        assertTrue(ldap.authenticate("ada", "").isEmpty());
        // Left unescaped, "a*" would be a wildcard in the search filter and could find the seeded
        // "ada" entry.
        assertTrue(ldap.authenticate("a*", "ada-pw").isEmpty(), "filter characters are escaped");
        assertTrue(ldap.authenticate("nobody", "x").isEmpty());
        ldap.closeServiceContext();
    }

    /**
     * Binds as the admin with a two-second connect timeout. If the connection fails,
     * Assumptions.abort throws and marks the test skipped. The return after it only lets ctx count
     * as assigned.
     */
    private static void seedDirectory() {
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, URL);
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, ADMIN);
        env.put(Context.SECURITY_CREDENTIALS, PASSWORD);
        env.put("com.sun.jndi.ldap.connect.timeout", "2000");
        DirContext ctx;
        try {
            ctx = new InitialDirContext(env);
        } catch (NamingException e) {
            Assumptions.abort("no LDAP server at " + URL + ": " + e);
            return;
        }
        try {
            // Parents are added before their children (base, units, users, then groups), since the
            // directory will not create an entry under a missing parent. cn=guests comes after
            // cn=admins because it sits below it.
            add(ctx, BASE, "dcObject,organization", "dc", "example", "o", "Example");
            add(ctx, "ou=users," + BASE, "organizationalUnit", "ou", "users");
            add(ctx, "ou=groups," + BASE, "organizationalUnit", "ou", "groups");
            add(ctx, "uid=ada,ou=users," + BASE, "inetOrgPerson", "cn", "Ada", "sn", "Lovelace",
                    "givenName", "Ada", "mail", "ada@example.com", "userPassword", "ada-pw");
            add(ctx, "uid=bob,ou=users," + BASE, "inetOrgPerson", "cn", "Bob", "sn", "Builder", "userPassword", "bob-pw");
            add(ctx, "cn=admins,ou=groups," + BASE, "groupOfNames", "member", "uid=ada,ou=users," + BASE);
            add(ctx, "cn=staff,ou=groups," + BASE, "groupOfNames", "member", "uid=bob,ou=users," + BASE);
            add(ctx, "uid=cy,ou=users," + BASE, "inetOrgPerson", "cn", "Cy", "sn", "Young", "userPassword", "cy-pw");
            add(ctx, "cn=guests,cn=admins,ou=groups," + BASE, "groupOfNames", "member", "uid=cy,ou=users," + BASE);
            ctx.close();
        } catch (NamingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds a case-insensitive attribute set whose objectClass always has "top" plus each
     * comma-separated class. attrs must alternate name and value, so an odd count throws
     * ArrayIndexOutOfBoundsException. An entry that already exists is left as it was, so reruns
     * reuse the old entries and their values.
     */
    private static void add(DirContext ctx, String dn, String objectClasses, String... attrs) throws NamingException {
        BasicAttributes attributes = new BasicAttributes(true);
        BasicAttribute oc = new BasicAttribute("objectClass", "top");
        for (String c : objectClasses.split(",")) oc.add(c);
        attributes.put(oc);
        for (int i = 0; i < attrs.length; i += 2) attributes.put(attrs[i], attrs[i + 1]);
        try {
            ctx.createSubcontext(dn, attributes);
        } catch (NameAlreadyBoundException ignored) {
            // seeded by an earlier run
        }
    }
}
