package com.cydato.pulse.license;

import com.cydato.pulse.persistence.stores.OrganizationStore;
import com.cydato.pulse.security.quota.QuotaService;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies an instance-level {@link LicensePlan} to every persisted
 * organization.
 *
 * <p>For each org from {@link OrganizationStore#listAll()}: orgs with an
 * {@link PerOrgLicenseStore.Source#ADMIN_OVERRIDE} license keep their
 * override plan and get its caps re-applied; all others are stamped with
 * the instance plan (and current expiry) as an
 * {@link PerOrgLicenseStore.Source#INSTANCE} row and get the matching caps
 * via {@link LicenseTierQuotas#apply(QuotaService, String, LicensePlan, String)}.
 *
 * <p>The change is <b>not transactional across orgs</b>; an error mid-run
 * leaves partial state.
 */
public final class MultiTenantLicenseFanOut implements Consumer<LicensePlan> {

    private static final Logger log = LoggerFactory.getLogger(MultiTenantLicenseFanOut.class);

    private final PerOrgLicenseStore store;
    private final OrganizationStore orgStore;
    private final QuotaService quotas;
    private final Supplier<Optional<Instant>> expirySupplier;

    /**
     * Takes the plan expiry from {@code entitlements}' current token. The
     * supplier is resolved at fan-out time, not at construction time.
     */
    public MultiTenantLicenseFanOut(PerOrgLicenseStore store,
                                    OrganizationStore orgStore,
                                    QuotaService quotas,
                                    EntitlementStore entitlements) {
        // entitlements is not null-checked here; a null store fails only on the first accept().
        this(store, orgStore, quotas,
                () -> {
                    LicenseToken t = entitlements.current();
                    if (t == null) return Optional.empty();
                    // A token without planExpiresAt yields empty, and INSTANCE rows are then
                    // stored with a null expiry.
                    return Optional.ofNullable(t.planExpiresAt());
                });
    }

    /** Explicit expiry supplier. */
    public MultiTenantLicenseFanOut(PerOrgLicenseStore store,
                                    OrganizationStore orgStore,
                                    QuotaService quotas,
                                    Supplier<Optional<Instant>> expirySupplier) {
        this.store = Objects.requireNonNull(store, "store");
        this.orgStore = Objects.requireNonNull(orgStore, "orgStore");
        this.quotas = Objects.requireNonNull(quotas, "quotas");
        this.expirySupplier = Objects.requireNonNull(expirySupplier, "expirySupplier");
    }

    @Override
    public void accept(LicensePlan instancePlan) {
        // now and the expiry are read once per run, so every org in a run gets the same values.
        Instant now = Instant.now();
        Optional<Instant> expires = expirySupplier.get();
        Instant expiresAt = expires.orElse(null);
        int instanceUpserts = 0;
        int overrideRespects = 0;
        for (OrganizationStore.Organization org : orgStore.listAll()) {
            Optional<PerOrgLicenseStore.OrgLicense> existing = store.get(org.id());
            // Only ADMIN_OVERRIDE rows are preserved; orgs with no row or any other source are
            // overwritten below.
            if (existing.isPresent()
                    && existing.get().source() == PerOrgLicenseStore.Source.ADMIN_OVERRIDE) {
                // Admin override wins; re-apply the caps using the
                // override plan rather than the new instance plan.
                LicensePlan effective = existing.get().effectivePlan(now);
                // Caps follow the override's effective plan at now, not the incoming instance
                // plan.
                LicenseTierQuotas.apply(quotas, org.id(), effective, "license-fanout");
                overrideRespects++;
                continue;
            }
            // The row is written before the caps; if apply throws, the row names the new plan
            // while some caps keep old values.
            store.upsert(org.id(), instancePlan, expiresAt,
                    PerOrgLicenseStore.Source.INSTANCE, "license-fanout");
            LicenseTierQuotas.apply(quotas, org.id(), instancePlan, "license-fanout");
            instanceUpserts++;
        }
        // Logged only after the whole loop, so a run that throws logs nothing here.
        log.info("License fan-out complete: plan={}, instance-applied={}, overrides-respected={}",
                instancePlan, instanceUpserts, overrideRespects);
    }
}
