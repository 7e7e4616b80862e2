/*
 * Authenticates users against an LDAP directory and turns a successful login into a tenant-scoped
 * UserIdentity. authenticate first uses a per-thread service connection, bound with the configured
 * bind DN or anonymously, to find the user's entry and groups. It then opens a separate connection
 * that binds as that entry's DN with the supplied password, and success there means the
 * credentials are valid. Groups come from memberOf or, if that is empty, from a group search. They
 * are matched against the configured role mapping to pick a role. Connections honour LDAPS or
 * StartTLS from the config, and a thread's cached service connection stays open until
 * closeServiceContext or an error drops it.
 */
package com.cydato.common.auth;

import com.cydato.common.tenant.ActivePlan;
import com.cydato.common.tenant.FeatureGate;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.StartTlsRequest;
import javax.naming.ldap.StartTlsResponse;

public final class LdapAuthenticator {

    /**
     * Only url and baseDn are required. The search filters use {0} as the placeholder for the
     * escaped value.
     */
    public record LdapConfig(
            String url,
            String baseDn,
            String bindDn,
            String bindPassword,
            String userSearchFilter,
            String userSearchBase,
            String groupSearchBase,
            String groupSearchFilter,
            boolean ssl,
            boolean startTls,
            Map<UserIdentity.Role, String> roleMapping
    ) {
        public LdapConfig {
            Objects.requireNonNull(url, "url");
            Objects.requireNonNull(baseDn, "baseDn");
            // Map.copyOf makes the mapping immutable and detached from the builder's map, and it
            // rejects null keys or values.
            roleMapping = roleMapping != null ? Map.copyOf(roleMapping) : Map.of();
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            /**
             * Defaults allow an anonymous bind against a local plain LDAP server. An empty bindDn
             * means getServiceContext binds with authentication "none".
             */
            private String url = "ldap://localhost:389";
            private String baseDn = "dc=company,dc=com";
            private String bindDn = "";
            private String bindPassword = "";
            private String userSearchFilter = "(uid={0})";
            private String userSearchBase = "ou=users";
            private String groupSearchBase = "ou=groups";
            private String groupSearchFilter = "(member={0})";
            private boolean ssl = false;
            private boolean startTls = false;
            private final HashMap<UserIdentity.Role, String> roleMapping = new HashMap<>();

            public Builder url(String url) { this.url = url; return this; }
            public Builder baseDn(String baseDn) { this.baseDn = baseDn; return this; }
            public Builder bindDn(String bindDn) { this.bindDn = bindDn; return this; }
            public Builder bindPassword(String bindPassword) { this.bindPassword = bindPassword; return this; }
            public Builder userSearchFilter(String f) { this.userSearchFilter = f; return this; }
            public Builder userSearchBase(String b) { this.userSearchBase = b; return this; }
            public Builder groupSearchBase(String b) { this.groupSearchBase = b; return this; }
            public Builder groupSearchFilter(String f) { this.groupSearchFilter = f; return this; }
            public Builder ssl(boolean ssl) { this.ssl = ssl; return this; }
            public Builder startTls(boolean startTls) { this.startTls = startTls; return this; }
            public Builder mapRole(UserIdentity.Role role, String groupDn) { this.roleMapping.put(role, groupDn); return this; }

            public LdapConfig build() {
                return new LdapConfig(url, baseDn, bindDn, bindPassword, userSearchFilter,
                        userSearchBase, groupSearchBase, groupSearchFilter, ssl, startTls, roleMapping);
            }
        }
    }

    /**
     * The groups list is copied to an immutable list. A null list becomes empty, and a list
     * containing nulls is rejected by List.copyOf.
     */
    public record LdapUser(
            String dn,
            String username,
            String email,
            String displayName,
            List<String> groups
    ) {
        public LdapUser {
            Objects.requireNonNull(dn, "dn");
            Objects.requireNonNull(username, "username");
            groups = groups != null ? List.copyOf(groups) : List.of();
        }
    }

    private final LdapConfig config;
    private final String tenantId;

    /**
     * Each thread caches its own bound service context, so no context is shared between threads.
     * closeServiceContext releases only the calling thread's one.
     */
    private final ThreadLocal<DirContext> serviceContextPool = new ThreadLocal<>();

    public LdapAuthenticator(LdapConfig config, String tenantId) {
        this.config = Objects.requireNonNull(config, "config");
        this.tenantId = Objects.requireNonNull(tenantId, "tenantId");
    }

    public Optional<UserIdentity> authenticate(String username, String password) {
        ActivePlan.check(FeatureGate.Feature.AUTH_LDAP);
        Objects.requireNonNull(username, "username");
        Objects.requireNonNull(password, "password");
        // A simple bind with an empty password is an unauthenticated bind and would succeed for any user
        if (password.isEmpty()) {
            return Optional.empty();
        }

        // The user is found before binding because the bind needs the entry's full DN, not the
        // login name.
        Optional<LdapUser> ldapUserOpt = searchUser(username);
        if (ldapUserOpt.isEmpty()) {
            return Optional.empty();
        }

        LdapUser ldapUser = ldapUserOpt.get();

        // Opening and immediately closing a context bound as the user is the password check. Any
        // naming failure, including an unreachable server, counts as a failed login.
        try {
            Hashtable<String, String> env = buildBaseEnv();
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, ldapUser.dn());
            env.put(Context.SECURITY_CREDENTIALS, password);

            DirContext userCtx = openContext(env);
            userCtx.close();
        } catch (AuthenticationException e) {
            return Optional.empty();
        } catch (NamingException e) {
            return Optional.empty();
        }

        // Group matching uses the groups collected during the search. Nothing is read through the
        // user's own bind.
        UserIdentity.Role role = mapGroupsToRole(ldapUser.groups());

        // Missing mail or display attributes fall back to the login name.
        String email = ldapUser.email() != null ? ldapUser.email() : username;
        String displayName = ldapUser.displayName() != null ? ldapUser.displayName() : username;
        Instant now = Instant.now();

        // Each successful login builds an identity with a fresh random id, the LDAP provider, the
        // user's DN as the provider subject, this authenticator's tenant, and identical created
        // and updated times.
        UserIdentity identity = new UserIdentity(
                UUID.randomUUID().toString(),
                email,
                displayName,
                null,
                UserIdentity.OAuthProvider.LDAP,
                ldapUser.dn(),
                tenantId,
                role,
                now,
                now
        );

        return Optional.of(identity);
    }

    /**
     * Returns empty when no service connection can be opened, when nothing matches, or on any
     * naming error.
     */
    public Optional<LdapUser> searchUser(String username) {
        Objects.requireNonNull(username, "username");

        DirContext ctx = getServiceContext();
        if (ctx == null) {
            return Optional.empty();
        }

        try {
            // With userSearchBase "ou=users" and baseDn "dc=company,dc=com" the search base is
            // "ou=users,dc=company,dc=com". An empty userSearchBase searches the whole baseDn.
            String searchBase = config.userSearchBase().isEmpty()
                    ? config.baseDn()
                    : config.userSearchBase() + "," + config.baseDn();

            // With the default filter, username "a*b" becomes "(uid=a\2ab)", so the star matches
            // literally instead of acting as a wildcard.
            String filter = config.userSearchFilter().replace("{0}", escapeLdapFilter(username));

            SearchControls controls = new SearchControls();
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            controls.setReturningAttributes(new String[]{
                    "uid", "cn", "sn", "givenName", "mail", "displayName", "memberOf"
            });

            NamingEnumeration<SearchResult> results = ctx.search(searchBase, filter, controls);

            // Only the first match is used. Any further entries matching the same filter are
            // ignored.
            if (!results.hasMore()) {
                return Optional.empty();
            }

            SearchResult result = results.next();
            results.close();
            String dn = result.getNameInNamespace();
            Attributes attrs = result.getAttributes();

            String email = getAttributeValue(attrs, "mail");
            String displayName = getAttributeValue(attrs, "displayName");
            // Display name falls back to "givenName sn", then givenName alone. With only a surname
            // it stays null.
            if (displayName == null) {
                String givenName = getAttributeValue(attrs, "givenName");
                String sn = getAttributeValue(attrs, "sn");
                if (givenName != null && sn != null) {
                    displayName = givenName + " " + sn;
                } else if (givenName != null) {
                    displayName = givenName;
                }
            }

            List<String> groups = getGroupsFromMemberOf(attrs);

            // A second search by the user's DN runs only when the entry has no memberOf values.
            if (groups.isEmpty()) {
                groups = searchGroupMembership(ctx, dn);
            }

            return Optional.of(new LdapUser(dn, username, email, displayName, groups));

        } catch (NamingException e) {
            // Dropping the thread's cached connection after an error makes the next call open a
            // fresh one.
            closeServiceContext();
            return Optional.empty();
        }
    }

    /**
     * Binds with the configured bind DN if one is set, otherwise connects without adding
     * credentials. Returns true only if the context opens and closes without a naming error.
     */
    public boolean testConnection() {
        try {
            Hashtable<String, String> env = buildBaseEnv();
            if (config.bindDn() != null && !config.bindDn().isEmpty()) {
                env.put(Context.SECURITY_AUTHENTICATION, "simple");
                env.put(Context.SECURITY_PRINCIPAL, config.bindDn());
                env.put(Context.SECURITY_CREDENTIALS, config.bindPassword() != null ? config.bindPassword() : "");
            }
            DirContext ctx = openContext(env);
            ctx.close();
            return true;
        } catch (NamingException e) {
            return false;
        }
    }

    /**
     * Closes and forgets only the calling thread's cached connection. Close errors are ignored so
     * the slot is always cleared.
     */
    public void closeServiceContext() {
        DirContext ctx = serviceContextPool.get();
        if (ctx != null) {
            try {
                ctx.close();
            } catch (NamingException ignored) {
            }
            serviceContextPool.remove();
        }
    }

    /**
     * Roles are tried in the enum's declaration order, and the first role whose mapped group the
     * user belongs to wins. No groups, or no match, gives VIEWER.
     */
    private UserIdentity.Role mapGroupsToRole(List<String> groups) {
        if (groups == null || groups.isEmpty()) {
            return UserIdentity.Role.VIEWER;
        }

        for (UserIdentity.Role role : UserIdentity.Role.values()) {
            String requiredGroup = config.roleMapping().get(role);
            if (requiredGroup != null) {
                for (String group : groups) {
                    // A group matches if it equals the mapped value ignoring case, or starts with
                    // it followed by a comma. Mapping "cn=admins" matches
                    // "CN=Admins,ou=groups,dc=x" but not "cn=admins2,ou=groups".
                    if (group.equalsIgnoreCase(requiredGroup)
                            || group.regionMatches(true, 0, requiredGroup + ",", 0, requiredGroup.length() + 1)) {
                        return role;
                    }
                }
            }
        }

        return UserIdentity.Role.VIEWER;
    }

    /**
     * Reuses the thread's cached context if it still answers a probe, otherwise opens and caches a
     * new one. Returns null when the bind or connection fails.
     */
    private DirContext getServiceContext() {
        DirContext ctx = serviceContextPool.get();
        if (ctx != null) {
            try {
                // Reading the root entry's attributes is a cheap liveness check. A failure drops
                // the cached context.
                ctx.getAttributes("");
                return ctx;
            } catch (NamingException e) {
                serviceContextPool.remove();
            }
        }
        try {
            Hashtable<String, String> env = buildBaseEnv();
            if (config.bindDn() != null && !config.bindDn().isEmpty()) {
                env.put(Context.SECURITY_AUTHENTICATION, "simple");
                env.put(Context.SECURITY_PRINCIPAL, config.bindDn());
                env.put(Context.SECURITY_CREDENTIALS, config.bindPassword() != null ? config.bindPassword() : "");
            } else {
                env.put(Context.SECURITY_AUTHENTICATION, "none");
            }
            ctx = openContext(env);
            serviceContextPool.set(ctx);
            return ctx;
        } catch (NamingException e) {
            return null;
        }
    }

    /**
     * Builds the shared JNDI environment with a 5-second connect timeout and a 10-second read
     * timeout.
     */
    private Hashtable<String, String> buildBaseEnv() {
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, config.url());
        env.put("com.sun.jndi.ldap.connect.timeout", "5000");
        env.put("com.sun.jndi.ldap.read.timeout", "10000");

        if (config.ssl() || config.url().startsWith("ldaps://")) {
            env.put(Context.SECURITY_PROTOCOL, "ssl");
        }
        // Pooling is set to false first for StartTLS, and the putIfAbsent below only turns it on
        // when that value was not set, so StartTLS connections stay out of the JNDI pool.
        if (config.startTls()) {
            env.put("com.sun.jndi.ldap.connect.pool", "false");
        }

        env.putIfAbsent("com.sun.jndi.ldap.connect.pool", "true");

        return env;
    }

    /**
     * Without StartTLS the context opens and binds in one step. With it, the credentials are held
     * back until the channel is encrypted.
     */
    private DirContext openContext(Hashtable<String, String> env) throws NamingException {
        if (!config.startTls()) {
            return new InitialLdapContext(env, null);
        }
        // A copy without the security keys connects unauthenticated, so no bind happens over the
        // plain channel.
        Hashtable<String, String> plainEnv = new Hashtable<>(env);
        plainEnv.remove(Context.SECURITY_AUTHENTICATION);
        plainEnv.remove(Context.SECURITY_PRINCIPAL);
        plainEnv.remove(Context.SECURITY_CREDENTIALS);
        LdapContext ctx = new InitialLdapContext(plainEnv, null);
        try {
            StartTlsResponse tls = (StartTlsResponse) ctx.extendedOperation(new StartTlsRequest());
            tls.negotiate();
            // Security keys are added back only if the caller supplied them. Adding them to an
            // existing context makes JNDI authenticate again on the next operation.
            for (String key : new String[]{Context.SECURITY_AUTHENTICATION,
                    Context.SECURITY_PRINCIPAL, Context.SECURITY_CREDENTIALS}) {
                if (env.containsKey(key)) {
                    ctx.addToEnvironment(key, env.get(key));
                }
            }
            // This first operation after TLS negotiation forces the pending bind, so bad
            // credentials fail here and not later in the caller.
            ctx.getAttributes("");
            return ctx;
        } catch (IOException e) {
            ctx.close();
            NamingException ne = new NamingException("StartTLS negotiation failed");
            ne.setRootCause(e);
            throw ne;
        } catch (NamingException e) {
            ctx.close();
            throw e;
        }
    }

    /**
     * Returns the first value as a string. A missing attribute, an empty attribute or a read error
     * all give null.
     */
    private static String getAttributeValue(Attributes attrs, String name) {
        try {
            Attribute attr = attrs.get(name);
            if (attr == null || attr.size() <= 0) {
                return null;
            }
            Object value = attr.get();
            return value != null ? value.toString() : null;
        } catch (NamingException e) {
            return null;
        }
    }

    /**
     * Collects every memberOf value. A read error stops collection and returns whatever was
     * gathered so far.
     */
    private static List<String> getGroupsFromMemberOf(Attributes attrs) {
        List<String> groups = new ArrayList<>();
        try {
            Attribute memberOf = attrs.get("memberOf");
            if (memberOf != null) {
                NamingEnumeration<?> values = memberOf.getAll();
                while (values.hasMore()) {
                    Object val = values.next();
                    if (val != null) {
                        groups.add(val.toString());
                    }
                }
            }
        } catch (NamingException ignored) {
        }
        return groups;
    }

    /**
     * Searches the group base with the user's escaped DN in the filter and returns each matching
     * group's full DN. Errors yield the groups found before the failure, possibly none.
     */
    private List<String> searchGroupMembership(DirContext ctx, String userDn) {
        List<String> groups = new ArrayList<>();
        try {
            String searchBase = config.groupSearchBase().isEmpty()
                    ? config.baseDn()
                    : config.groupSearchBase() + "," + config.baseDn();

            String filter = config.groupSearchFilter().replace("{0}", escapeLdapFilter(userDn));

            SearchControls controls = new SearchControls();
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            controls.setReturningAttributes(new String[]{"dn", "cn"});

            NamingEnumeration<SearchResult> results = ctx.search(searchBase, filter, controls);
            while (results.hasMore()) {
                SearchResult result = results.next();
                groups.add(result.getNameInNamespace());
            }
        } catch (NamingException ignored) {
        }
        return Collections.unmodifiableList(groups);
    }

    /**
     * Escapes the LDAP filter special characters backslash, star, parentheses and NUL as backslash
     * plus two hex digits. For example "x(1)" becomes "x\281\29". Null becomes an empty string.
     */
    private static String escapeLdapFilter(String value) {
        if (value == null) return "";
        StringBuilder sb = new StringBuilder(value.length() + 10);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\' -> sb.append("\\5c");
                case '*' -> sb.append("\\2a");
                case '(' -> sb.append("\\28");
                case ')' -> sb.append("\\29");
                case '\0' -> sb.append("\\00");
                default -> sb.append(c);
            }
        }
        return sb.toString();
    }
}
