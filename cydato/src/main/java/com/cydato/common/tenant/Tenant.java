package com.cydato.common.tenant;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

/**
 * Tenant entity — the top-level multi-tenancy boundary. Each tenant has its own
 * quota limits and K8s namespace.
 */
public record Tenant(
        String id,
        String name,
        String slug,
        Plan plan,
        TenantQuota quota,
        String ownerUserId,
        Status status,
        Instant createdAt,
        Instant updatedAt
) {

    /**
     * The slug must start with a lowercase letter, followed by up to 62 lowercase letters, digits
     * or hyphens, so 63 characters at most. Uppercase and underscores are rejected.
     */
    private static final String SLUG_PATTERN = "^[a-z][a-z0-9-]{0,62}$";

    public enum Plan {
        /**
         * Declaration order is used by FeatureGate.minimumPlan. FREE and PRO have no entry in the
         * feature matrix.
         */
        COMMUNITY, STARTER, PROFESSIONAL, BUSINESS, FREE, PRO, ENTERPRISE
    }

    public enum Status {
        PROVISIONING, ACTIVE, SUSPENDED, TERMINATING, DELETED
    }

    public Tenant {
        Objects.requireNonNull(id, "id must not be null");
        Objects.requireNonNull(name, "name must not be null");
        Objects.requireNonNull(slug, "slug must not be null");
        Objects.requireNonNull(plan, "plan must not be null");
        Objects.requireNonNull(quota, "quota must not be null");
        Objects.requireNonNull(ownerUserId, "ownerUserId must not be null");
        Objects.requireNonNull(status, "status must not be null");
        Objects.requireNonNull(createdAt, "createdAt must not be null");
        Objects.requireNonNull(updatedAt, "updatedAt must not be null");
        if (name.isBlank()) {
            throw new IllegalArgumentException("name must not be blank");
        }
        if (!slug.matches(SLUG_PATTERN)) {
            throw new IllegalArgumentException(
                    "slug must match pattern " + SLUG_PATTERN + ", got '" + slug + "'");
        }
    }

    /** Create a new tenant in PROVISIONING state with quota based on plan tier. */
    public static Tenant create(String name, String slug, Plan plan, String ownerUserId) {
        Instant now = Instant.now();
        return new Tenant(
                UUID.randomUUID().toString(),
                name,
                slug,
                plan,
                TenantQuota.forPlan(plan),
                ownerUserId,
                Status.PROVISIONING,
                now,
                now
        );
    }

    /** Return a copy with an updated status. */
    public Tenant withStatus(Status newStatus) {
        return new Tenant(id, name, slug, plan, quota, ownerUserId,
                newStatus, createdAt, Instant.now());
    }

    /** Return a copy with an updated plan and matching quota. */
    public Tenant withPlan(Plan newPlan) {
        // Replaces the quota with the plan default, which drops any custom quota set through
        // withQuota.
        return new Tenant(id, name, slug, newPlan,
                TenantQuota.forPlan(newPlan),
                ownerUserId, status, createdAt, Instant.now());
    }

    /** Return a copy with a custom quota. */
    public Tenant withQuota(TenantQuota newQuota) {
        return new Tenant(id, name, slug, plan, newQuota,
                ownerUserId, status, createdAt, Instant.now());
    }

    /** True if the tenant is in ACTIVE state. */
    public boolean isOperational() {
        return status == Status.ACTIVE;
    }

    /** K8s namespace for this tenant: sf-{slug}. */
    public String k8sNamespace() {
        return "sf-" + slug;
    }

    /** Convert a name to a K8s-compatible slug. */
    public static String nameToSlug(String name) {
        Objects.requireNonNull(name, "name must not be null");
        // "Acme Corp!" becomes "acme-corp": runs of other characters turn into one hyphen, then
        // leading and trailing hyphens are removed.
        String slug = name.toLowerCase()
                .replaceAll("[^a-z0-9]+", "-")
                .replaceAll("^-+|-+$", "");
        // A name made only of symbols leaves nothing behind, so it falls back to "tenant".
        if (slug.isEmpty()) {
            slug = "tenant";
        }
        // Ensure slug starts with a letter
        if (!Character.isLetter(slug.charAt(0))) {
            // After the steps above, the first character is a letter or a digit. "42 Labs" becomes
            // "t-42-labs".
            slug = "t-" + slug;
        }
        // Truncate so that "sf-" + slug fits in 63 chars (K8s namespace limit)
        if (slug.length() > 60) {
            // After truncation the result always matches SLUG_PATTERN; trailing hyphens are
            // removed so the namespace does not end in one.
            slug = slug.substring(0, 60).replaceAll("-+$", "");
        }
        return slug;
    }

    @Override
    public String toString() {
        return "Tenant{id='%s', name='%s', slug='%s', plan=%s, status=%s}"
                .formatted(id, name, slug, plan, status);
    }
}
