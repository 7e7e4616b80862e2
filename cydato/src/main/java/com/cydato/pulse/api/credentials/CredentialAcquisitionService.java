package com.cydato.pulse.api.credentials;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Application-layer service that joins {@link CredentialPlaybookRegistry}
 * (declarative walkthroughs) with {@link CredentialVault} (credential store).
 *
 * <h3>What it owns</h3>
 * <ul>
 *   <li>Listing playbooks with a per-plugin status (is every declared
 *       env var present in the vault?).</li>
 *   <li>Accepting a form submission: validate client-facing fields
 *       against the playbook's declared {@code pattern} constraints,
 *       then {@link CredentialVault#put(String, String, String) vault
 *       them}.</li>
 *   <li>Running the optional {@code verify} step after a submit,
 *       updating the status tags on every vaulted row so later reads
 *       see the result.</li>
 *   <li>{@link #delete(String) Deleting} a plugin's credentials by
 *       forwarding to the vault.</li>
 * </ul>
 *
 * <p>The verify probe is a generic HTTP call and runs inline with the
 * submit call.
 */
public final class CredentialAcquisitionService {

    private static final Logger LOG = LoggerFactory.getLogger(CredentialAcquisitionService.class);

    private final CredentialPlaybookRegistry registry;
    private final CredentialVault vault;
    private final HttpClient http;

    /** How many of a playbook's declared env vars are present in the vault. */
    public enum Status { READY, PARTIAL, MISSING }

    /** One playbook + the live status of its credentials. */
    public record PlaybookStatus(
            String pluginId,
            String displayName,
            String category,
            String tier,
            int estimatedSetupMinutes,
            Status status,
            CredentialVault.VerifyStatus verifyStatus,
            String verifyMessage
    ) {}

    /**
     * vaultedEnvVars follows vault-mapping order and lists only mappings whose value was
     * non-blank.
     */
    public record SubmitResult(
            String pluginId,
            /** Vault env-var names that were populated by this submit. */
            List<String> vaultedEnvVars,
            CredentialVault.VerifyStatus verifyStatus,
            String verifyMessage
    ) {}

    public CredentialAcquisitionService(CredentialPlaybookRegistry registry, CredentialVault vault) {
        this(registry, vault, defaultHttpClient());
    }

    /** Allows supplying a custom HttpClient for the verify probe. */
    public CredentialAcquisitionService(CredentialPlaybookRegistry registry,
                                        CredentialVault vault,
                                        HttpClient http) {
        this.registry = Objects.requireNonNull(registry, "registry");
        this.vault = Objects.requireNonNull(vault, "vault");
        this.http = Objects.requireNonNull(http, "http");
    }

    private static HttpClient defaultHttpClient() {
        // The connect timeout covers connection setup only; runVerifyStep adds a 15 s request
        // timeout. NORMAL follows redirects except from HTTPS to HTTP, so expectStatus is compared
        // with the final response.
        return HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
    }

    /** List every playbook + computed status, in registry order. */
    public List<PlaybookStatus> listStatus() {
        List<PlaybookStatus> out = new ArrayList<>();
        for (CredentialPlaybook pb : registry.list()) {
            out.add(computeStatus(pb));
        }
        return out;
    }

    /** Status for a single playbook; empty if unknown. */
    public Optional<PlaybookStatus> statusOf(String pluginId) {
        return registry.get(pluginId).map(this::computeStatus);
    }

    /** The playbook body the UI needs to render its walkthrough form. */
    public Optional<CredentialPlaybook> getPlaybook(String pluginId) {
        return registry.get(pluginId);
    }

    /**
     * Accept a submission from the wizard.
     *
     * <p>The captured-values map keys are the {@code key} strings of
     * the {@link CredentialPlaybook.CaptureField}s. Any key not in
     * the playbook is ignored; any required key missing or blank
     * raises {@link IllegalArgumentException}. Pattern-constraint
     * violations also produce an {@link IllegalArgumentException}
     * carrying the playbook's error message.
     *
     * <p>Values that pass validation are written to the vault under
     * the env-var name from the playbook's {@code vault} block. Then
     * if the playbook declares a {@code verify} block and {@code
     * runVerify} is true, the probe is executed and the result
     * updates every row vaulted by this submit.
     *
     * @param pluginId plugin identifier; must match a registered playbook
     * @param captured per-field values keyed by {@code CaptureField.key}
     * @param runVerify if true, executes the declared probe
     */
    public SubmitResult submit(String pluginId, Map<String, String> captured, boolean runVerify) {
        // An unknown id is rejected before the null check on captured, so an unknown id with a
        // null map reports the unknown id.
        CredentialPlaybook pb = registry.get(pluginId)
                .orElseThrow(() -> new IllegalArgumentException("Unknown credential playbook: " + pluginId));
        Objects.requireNonNull(captured, "captured");

        // 1. Validate against declared fields + patterns.
        for (CredentialPlaybook.Step step : pb.steps()) {
            // Only steps with at least one capture field are validated. Every field is checked
            // before any vault write, so a rejected submit leaves the vault untouched. Keys named
            // only in vault mappings get no required or pattern check.
            if (!step.isCaptureStep()) continue;
            for (CredentialPlaybook.CaptureField f : step.capture().fields()) {
                String v = captured.get(f.key());
                // A blank value counts as absent. An optional "   " skips the pattern check, and
                // step 2 does not vault it.
                if (v == null || v.isBlank()) {
                    if (f.required()) {
                        throw new IllegalArgumentException(
                                "Field '" + f.key() + "' (" + f.label() + ") is required");
                    }
                    continue;
                }
                // String.matches needs the whole value to match. For example, "[A-Za-z0-9\\-]+"
                // rejects "ab cd" even though parts of it match. A malformed pattern throws
                // PatternSyntaxException, which is an IllegalArgumentException.
                if (!f.pattern().isEmpty() && !v.matches(f.pattern())) {
                    String msg = f.errorMessage().isEmpty()
                            ? "Field '" + f.key() + "' value does not match expected format"
                            : f.errorMessage();
                    throw new IllegalArgumentException(msg);
                }
            }
        }

        // 2. Copy into the vault under the playbook's declared
        //    env-var names. Missing or blank values are skipped,
        //    not written as empty strings.
        List<String> vaulted = new ArrayList<>();
        // Vaulting happens before the verify step, so a FAILED probe still leaves the values
        // stored. Values are written exactly as given, untrimmed.
        for (CredentialPlaybook.VaultMapping vm : pb.vault()) {
            String value = captured.get(vm.playbookKey());
            if (value == null || value.isBlank()) continue;
            vault.put(vm.vaultEnvVar(), pluginId, value);
            vaulted.add(vm.vaultEnvVar());
        }

        // 3. Optionally run the verify probe against the submitted creds.
        CredentialVault.VerifyStatus vStatus = CredentialVault.VerifyStatus.UNVERIFIED;
        String vMessage = "Verify step skipped";
        // When the probe does not run, markVerifyResult is never called and the reported status is
        // UNVERIFIED.
        if (runVerify && pb.hasVerify()) {
            // The probe receives the whole captured map, so keys the playbook does not declare can
            // still fill {{...}} placeholders.
            VerifyOutcome outcome = runVerifyStep(pb.verify(), captured);
            vStatus = outcome.ok() ? CredentialVault.VerifyStatus.VERIFIED : CredentialVault.VerifyStatus.FAILED;
            vMessage = outcome.message();
            // Apply the outcome to every entry vaulted by this submit.
            for (String envVar : vaulted) {
                vault.markVerifyResult(envVar, vStatus, vMessage);
            }
        }
        // Only the count and the status are logged, never the values.
        LOG.info("Vaulted {} credential(s) for plugin '{}' — verifyStatus={}",
                vaulted.size(), pluginId, vStatus);
        return new SubmitResult(pluginId, vaulted, vStatus, vMessage);
    }

    /**
     * Re-run the verify step against an already-stored credential
     * set. Returns empty if the playbook is unknown, has no verify
     * block, or nothing is stored for it.
     */
    public Optional<VerifyOutcome> reVerify(String pluginId) {
        CredentialPlaybook pb = registry.get(pluginId).orElse(null);
        if (pb == null || !pb.hasVerify()) return Optional.empty();

        // Re-read each vaulted field to build the captured map, then
        // reuse the same probe path as submit().
        Map<String, String> captured = new LinkedHashMap<>();
        // Keys are playbookKeys, so placeholders resolve as they do in submit. A mapping with no
        // stored value is left out, and its placeholder stays literal.
        for (CredentialPlaybook.VaultMapping vm : pb.vault()) {
            vault.get(vm.vaultEnvVar()).ifPresent(v -> captured.put(vm.playbookKey(), v));
        }
        // When nothing is stored, no probe runs and no row changes.
        if (captured.isEmpty()) return Optional.empty();

        VerifyOutcome outcome = runVerifyStep(pb.verify(), captured);
        CredentialVault.VerifyStatus status = outcome.ok()
                ? CredentialVault.VerifyStatus.VERIFIED
                : CredentialVault.VerifyStatus.FAILED;
        // This marks every stored row of the playbook, including rows written by an earlier
        // submit.
        for (CredentialPlaybook.VaultMapping vm : pb.vault()) {
            if (vault.has(vm.vaultEnvVar())) {
                vault.markVerifyResult(vm.vaultEnvVar(), status, outcome.message());
            }
        }
        return Optional.of(outcome);
    }

    /** Drop every vaulted env var for this plugin. */
    public int delete(String pluginId) {
        return vault.deleteByPlugin(pluginId);
    }

    /** Full vault snapshot. */
    public Map<String, String> vaultSnapshot() {
        return vault.snapshot();
    }

    // ---- internals ---------------------------------------------------

    private PlaybookStatus computeStatus(CredentialPlaybook pb) {
        int populated = 0;
        int required = 0;
        CredentialVault.VerifyStatus vStatus = CredentialVault.VerifyStatus.UNVERIFIED;
        String vMessage = "";
        // The CredentialPlaybook constructor rejects an empty vault list, so required ends at 1 or
        // more.
        for (CredentialPlaybook.VaultMapping vm : pb.vault()) {
            required++;
            Optional<CredentialVault.Entry> e = vault.getEntry(vm.vaultEnvVar());
            if (e.isPresent()) {
                populated++;
                // Verify status and message come from the last populated mapping in vault order;
                // later rows overwrite earlier ones.
                vStatus = e.get().verifyStatus();
                vMessage = e.get().verifyMessage() == null ? "" : e.get().verifyMessage();
            }
        }
        Status status;
        // For example, with 2 mappings: 0 stored gives MISSING, 1 gives PARTIAL, 2 gives READY.
        if (populated == 0) status = Status.MISSING;
        else if (populated == required) status = Status.READY;
        else status = Status.PARTIAL;
        return new PlaybookStatus(
                pb.pluginId(), pb.displayName(), pb.category(), pb.tier(),
                pb.estimatedSetupMinutes(), status, vStatus, vMessage);
    }

    /**
     * Execute a playbook's verify block: substitute {@code {{fieldKey}}}
     * placeholders in url / headers / body / basic auth, issue the HTTP
     * call, compare against {@code expectStatus} + optional marker. All
     * failures return a FAILED outcome with a message rather than
     * throwing.
     */
    VerifyOutcome runVerifyStep(CredentialPlaybook.Verify verify, Map<String, String> values) {
        try {
            // A URL that is malformed after substitution makes URI.create throw; the catch below
            // turns that into FAILED.
            URI uri = URI.create(substitute(verify.url(), values));
            HttpRequest.Builder b = HttpRequest.newBuilder(uri)
                    .timeout(Duration.ofSeconds(15));
            String body = substitute(verify.body(), values);
            // The Verify constructor already upper-cases httpMethod. GET and DELETE send no body,
            // even when one is declared.
            if ("GET".equalsIgnoreCase(verify.httpMethod())) {
                b.GET();
            } else if ("DELETE".equalsIgnoreCase(verify.httpMethod())) {
                b.DELETE();
            } else {
                b.method(verify.httpMethod(),
                        body.isEmpty()
                                ? HttpRequest.BodyPublishers.noBody()
                                : HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
            }
            // Declared headers are applied first. header() adds a value rather than replacing one.
            for (Map.Entry<String, String> h : verify.headers().entrySet()) {
                b.header(h.getKey(), substitute(h.getValue(), values));
            }
            // Basic-auth shortcut — synthesise the Authorization header.
            verify.basicAuthOpt().ifPresent(ba -> {
                String u = substitute(ba.username(), values);
                String p = substitute(ba.password(), values);
                // For example, username "user" and password "pass" encode "user:pass" as
                // "dXNlcjpwYXNz". If a declared Authorization header exists, the request carries
                // both values.
                String token = Base64.getEncoder().encodeToString(
                        (u + ":" + p).getBytes(StandardCharsets.UTF_8));
                b.header("Authorization", "Basic " + token);
            });
            HttpResponse<String> resp = http.send(b.build(),
                    HttpResponse.BodyHandlers.ofString());
            // The status is checked first; the marker is only checked when the status matches.
            if (resp.statusCode() != verify.expectStatus()) {
                return new VerifyOutcome(false,
                        "Verify HTTP " + resp.statusCode() + " (expected " + verify.expectStatus() + ")");
            }
            // This is a plain, case-sensitive substring check.
            if (!verify.expectBodyContains().isEmpty()
                    && !resp.body().contains(verify.expectBodyContains())) {
                return new VerifyOutcome(false,
                        "Verify body did not contain expected marker '"
                                + verify.expectBodyContains() + "'");
            }
            String msg = verify.successMessage().isEmpty()
                    ? "Verified — HTTP " + resp.statusCode()
                    : verify.successMessage();
            return new VerifyOutcome(true, msg);
        } catch (Exception e) {
            // Every exception, including I/O errors and timeouts, becomes a FAILED outcome, so
            // callers always get a result.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            return new VerifyOutcome(false,
                    "Verify request failed: " + e.getClass().getSimpleName()
                            + (e instanceof IllegalArgumentException ? "" : " — " + e.getMessage()));
        }
    }

    /** Result of a verify probe. */
    public record VerifyOutcome(boolean ok, String message) {}

    /**
     * A null or empty template gives "". Keys are replaced in map order, so a value containing
     * "{{otherKey}}" can be expanded by a later key, and unknown placeholders stay as they are.
     * For example, "Bearer {{apiKey}}" with apiKey=abc gives "Bearer abc".
     */
    private static String substitute(String template, Map<String, String> values) {
        if (template == null || template.isEmpty()) return "";
        String out = template;
        for (Map.Entry<String, String> e : values.entrySet()) {
            out = out.replace("{{" + e.getKey() + "}}", e.getValue());
        }
        return out;
    }
}
