package com.cydato.mcp.policy;

import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link RoleProvider} that queries an LDAP directory for role assignments.
 *
 * <p>Searches for the principal entry using a configurable base DN and attribute
 * filter, then extracts role values from an attribute (default: {@code memberOf}).
 * Each value is parsed to extract the CN (Common Name) component, which is
 * treated as the role name.</p>
 *
 * <h3>Configuration</h3>
 * <ul>
 *   <li><strong>url</strong> — LDAP server URL (e.g. {@code ldap://ldap.example.com:389})</li>
 *   <li><strong>baseDn</strong> — base distinguished name for searches</li>
 *   <li><strong>bindDn</strong> — service account DN for authentication</li>
 *   <li><strong>bindPassword</strong> — service account password</li>
 *   <li><strong>principalAttribute</strong> (optional) — attribute to match the
 *       principal ID against (default: {@code uid})</li>
 *   <li><strong>roleAttribute</strong> (optional) — attribute to read roles from
 *       (default: {@code memberOf})</li>
 *   <li><strong>rolePrefix</strong> (optional) — prefix added to extracted role
 *       names, e.g. {@code ROLE_} (default: empty)</li>
 * </ul>
 *
 * <h3>Example</h3>
 * <pre>{@code
 * LdapRoleProvider provider = LdapRoleProvider.builder()
 *     .url("ldap://ldap.example.com:389")
 *     .baseDn("ou=people,dc=example,dc=com")
 *     .bindDn("cn=rbac-service,ou=services,dc=example,dc=com")
 *     .bindPassword("<password>")
 *     .build();
 * }</pre>
 */
public class LdapRoleProvider implements RoleProvider {

    private static final Logger log = LoggerFactory.getLogger(LdapRoleProvider.class);

    private final String url;
    private final String baseDn;
    private final String bindDn;
    private final String bindPassword;
    private final String principalAttribute;
    private final String roleAttribute;
    private final String rolePrefix;

    private LdapRoleProvider(Builder builder) {
        this.url = Objects.requireNonNull(builder.url, "LDAP url is required");
        this.baseDn = Objects.requireNonNull(builder.baseDn, "baseDn is required");
        this.bindDn = builder.bindDn;
        this.bindPassword = builder.bindPassword;
        this.principalAttribute = builder.principalAttribute;
        this.roleAttribute = builder.roleAttribute;
        this.rolePrefix = builder.rolePrefix;
    }

    @Override
    public Set<String> resolveRoles(String principalId) {
        log.debug("Resolving roles for principal '{}' from LDAP {}", principalId, url);

        try {
            DirContext ctx = createContext();
            try {
                return searchRoles(ctx, principalId);
            } finally {
                ctx.close();
            }
        } catch (NamingException e) {
            log.error("LDAP role resolution failed for principal '{}': {}", principalId, e.getMessage());
            throw new BackendUnavailableException("LDAP",
                    "LDAP role resolution failed for principal '" + principalId + "': " + e.getMessage(), e);
        }
    }

    private DirContext createContext() throws NamingException {
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, url);
        if (bindDn != null && bindPassword != null) {
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, bindDn);
            env.put(Context.SECURITY_CREDENTIALS, bindPassword);
        } else {
            env.put(Context.SECURITY_AUTHENTICATION, "none");
        }
        return new InitialDirContext(env);
    }

    private Set<String> searchRoles(DirContext ctx, String principalId) throws NamingException {
        String filter = "(" + principalAttribute + "=" + escapeLdapFilter(principalId) + ")";

        SearchControls controls = new SearchControls();
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        controls.setReturningAttributes(new String[]{roleAttribute});

        NamingEnumeration<SearchResult> results = ctx.search(baseDn, filter, controls);
        Set<String> roles = new LinkedHashSet<>();

        while (results.hasMore()) {
            SearchResult result = results.next();
            Attribute roleAttr = result.getAttributes().get(roleAttribute);
            if (roleAttr != null) {
                NamingEnumeration<?> values = roleAttr.getAll();
                while (values.hasMore()) {
                    String value = values.next().toString();
                    // Extract CN from DN-format values (e.g. "cn=admins,ou=groups,dc=example,dc=com")
                    roles.add(extractRoleName(value));
                }
            }
        }

        log.debug("Resolved {} role(s) for principal '{}': {}", roles.size(), principalId, roles);
        return Collections.unmodifiableSet(roles);
    }

    private String extractRoleName(String value) {
        // If the value looks like a DN, extract CN
        if (value.contains(",") && value.toLowerCase(java.util.Locale.ROOT).startsWith("cn=")) {
            int commaIdx = value.indexOf(',');
            value = value.substring(3, commaIdx);
        }
        // Add prefix if configured and not already present
        if (rolePrefix != null && !rolePrefix.isEmpty() && !value.startsWith(rolePrefix)) {
            value = rolePrefix + value;
        }
        return value;
    }

    /**
     * Escape special LDAP filter characters in user input to prevent injection.
     * These characters are replaced with their backslash-hex equivalents:
     * {@code *} → {@code \2a}, {@code (} → {@code \28},
     * {@code )} → {@code \29}, {@code \} → {@code \5c}, NUL → {@code \00}.
     *
     * @param value the raw user input to escape
     * @return the escaped string safe for use in LDAP search filters
     */
    static String escapeLdapFilter(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '*'  -> sb.append("\\2a");
                case '('  -> sb.append("\\28");
                case ')'  -> sb.append("\\29");
                case '\\' -> sb.append("\\5c");
                case '\0' -> sb.append("\\00");
                default   -> sb.append(c);
            }
        }
        return sb.toString();
    }

    // ── Builder ───────────────────────────────────────────────────────────────

    /**
     * Create a new builder.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder for {@link LdapRoleProvider}.
     */
    public static class Builder {
        private String url;
        private String baseDn;
        private String bindDn;
        private String bindPassword;
        private String principalAttribute = "uid";
        private String roleAttribute = "memberOf";
        private String rolePrefix = "";

        /**
         * Set the LDAP server URL.
         *
         * @param url e.g. {@code ldap://ldap.example.com:389}
         * @return this builder
         */
        public Builder url(String url) {
            this.url = url;
            return this;
        }

        /**
         * Set the base DN for searches.
         *
         * @param baseDn e.g. {@code ou=people,dc=example,dc=com}
         * @return this builder
         */
        public Builder baseDn(String baseDn) {
            this.baseDn = baseDn;
            return this;
        }

        /**
         * Set the service account bind DN.
         *
         * @param bindDn e.g. {@code cn=rbac-service,ou=services,dc=example,dc=com}
         * @return this builder
         */
        public Builder bindDn(String bindDn) {
            this.bindDn = bindDn;
            return this;
        }

        /**
         * Set the service account password.
         *
         * @param bindPassword the password
         * @return this builder
         */
        public Builder bindPassword(String bindPassword) {
            this.bindPassword = bindPassword;
            return this;
        }

        /**
         * Set the attribute used to match the principal ID (default: {@code uid}).
         *
         * @param principalAttribute the attribute name
         * @return this builder
         */
        public Builder principalAttribute(String principalAttribute) {
            this.principalAttribute = principalAttribute;
            return this;
        }

        /**
         * Set the attribute from which roles are read (default: {@code memberOf}).
         *
         * @param roleAttribute the attribute name
         * @return this builder
         */
        public Builder roleAttribute(String roleAttribute) {
            this.roleAttribute = roleAttribute;
            return this;
        }

        /**
         * Set an optional prefix to add to extracted role names.
         *
         * @param rolePrefix the prefix, e.g. {@code ROLE_}
         * @return this builder
         */
        public Builder rolePrefix(String rolePrefix) {
            this.rolePrefix = rolePrefix;
            return this;
        }

        /**
         * Build the {@link LdapRoleProvider}.
         *
         * @return a new provider instance
         * @throws NullPointerException if url or baseDn is not set
         */
        public LdapRoleProvider build() {
            return new LdapRoleProvider(this);
        }
    }
}
