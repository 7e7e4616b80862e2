package com.cydato.pulse.api.credentials;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * A declarative walkthrough for how an operator acquires credentials
 * for ONE plugin. Loaded from {@code classpath:/credential-playbooks/}.
 *
 * <h3>Shape</h3>
 * <pre>
 *   {
 *     "pluginId": "kafkacluster",
 *     "displayName": "Kafka / Redpanda cluster metrics",
 *     "category": "observability",
 *     "tier": "community",
 *     "estimatedSetupMinutes": 5,
 *     "signupUrl": "https://confluent.cloud/",
 *     "dashboardUrl": "https://confluent.cloud/environments",
 *     "prerequisites": ["..."],
 *     "steps": [
 *       { "order": 1, "title": "...", "body": "...", "openUrl": "..." },
 *       { "order": 2, "title": "...", "body": "...",
 *         "capture": {
 *           "fields": [
 *             { "key": "apiKey", "label": "API key", "type": "text",
 *               "placeholder": "abcd1234", "pattern": "[A-Za-z0-9\\-]+",
 *               "required": true }
 *           ]
 *         } }
 *     ],
 *     "verify": {
 *       "method": "http",
 *       "url": "https://api.confluent.cloud/org/v2/environments",
 *       "httpMethod": "GET",
 *       "headers": { "Authorization": "Basic {{apiKey}}:{{apiSecret}}" },
 *       "expectStatus": 200
 *     },
 *     "vault": [
 *       { "playbookKey": "apiKey",    "vaultEnvVar": "KAFKA_API_KEY" },
 *       { "playbookKey": "apiSecret", "vaultEnvVar": "KAFKA_API_SECRET" }
 *     ]
 *   }
 * </pre>
 *
 * <p>Field names the user captures (e.g., "apiKey") don't have to match
 * the plugin's env var ("KAFKA_API_KEY"); the {@link #vault()} block
 * maps one to the other.
 *
 * <p>The {@code verify} block is optional.
 */
public record CredentialPlaybook(
        String pluginId,
        String displayName,
        String category,
        String tier,
        int estimatedSetupMinutes,
        String signupUrl,
        String dashboardUrl,
        List<String> prerequisites,
        List<Step> steps,
        Verify verify,
        List<VaultMapping> vault
) {

    /**
     * Null lists become empty ones. List.copyOf makes them immutable and throws
     * NullPointerException on a null element. estimatedSetupMinutes has no range check.
     */
    public CredentialPlaybook {
        Objects.requireNonNull(pluginId, "pluginId");
        Objects.requireNonNull(displayName, "displayName");
        Objects.requireNonNull(category, "category");
        Objects.requireNonNull(tier, "tier");
        Objects.requireNonNull(signupUrl, "signupUrl");
        Objects.requireNonNull(dashboardUrl, "dashboardUrl");
        prerequisites = prerequisites == null ? List.of() : List.copyOf(prerequisites);
        steps = steps == null ? List.of() : List.copyOf(steps);
        vault = vault == null ? List.of() : List.copyOf(vault);
        if (pluginId.isBlank()) {
            throw new IllegalArgumentException("pluginId must be non-blank");
        }
        // These checks run after the null handling, so a missing list and an empty list are
        // rejected alike.
        if (steps.isEmpty()) {
            throw new IllegalArgumentException("playbook '" + pluginId
                    + "' must declare at least one step");
        }
        if (vault.isEmpty()) {
            throw new IllegalArgumentException("playbook '" + pluginId
                    + "' must declare at least one vault mapping — "
                    + "otherwise the captured values would be discarded");
        }
    }

    /** True if this playbook can be verified via the declared probe. */
    public boolean hasVerify() { return verify != null; }

    /**
     * One wizard step. Can be:
     * <ul>
     *   <li>Prose-only (just {@code title} + {@code body}) — collects
     *       no input</li>
     *   <li>Capture (declares {@link #capture()} with fields) —
     *       collects input</li>
     *   <li>Action (declares {@link #openUrl()}) — points the user
     *       at a page to open</li>
     * </ul>
     */
    public record Step(
            int order,
            String title,
            String body,
            String openUrl,
            Capture capture
    ) {
        /**
         * The registry defaults a missing "order" to 0, which is rejected here. Order is not
         * checked for uniqueness or sorting. openUrl and capture may be null.
         */
        public Step {
            Objects.requireNonNull(title, "step.title");
            Objects.requireNonNull(body, "step.body");
            if (order < 1) {
                throw new IllegalArgumentException("step.order must be >= 1, got " + order);
            }
        }

        /**
         * A capture block with no fields is not a capture step, so submit validates nothing for
         * it.
         */
        public boolean isCaptureStep() {
            return capture != null && capture.fields() != null && !capture.fields().isEmpty();
        }
    }

    public record Capture(List<CaptureField> fields) {
        public Capture {
            fields = fields == null ? List.of() : List.copyOf(fields);
        }
    }

    public record CaptureField(
            String key, String label, String type,
            String placeholder, String pattern, String errorMessage, boolean required) {

        /**
         * key and label must be non-null but may be blank, since the registry passes "" when they
         * are absent. In submit, an empty pattern means no constraint and an empty errorMessage
         * means the generic message is used.
         */
        public CaptureField {
            Objects.requireNonNull(key, "field.key");
            Objects.requireNonNull(label, "field.label");
            type = type == null ? "text" : type;
            placeholder = placeholder == null ? "" : placeholder;
            pattern = pattern == null ? "" : pattern;
            errorMessage = errorMessage == null ? "" : errorMessage;
        }
    }

    public record Verify(
            String method,            // verify backend; only "http" is supported
            String url,
            /** HTTP verb of the probe; distinct from {@code method}, which names the verify backend. */
            String httpMethod,
            Map<String, String> headers,
            String body,
            BasicAuth basicAuth,
            int expectStatus,
            String expectBodyContains,
            String successMessage
    ) {
        public Verify {
            Objects.requireNonNull(method, "verify.method");
            Objects.requireNonNull(url, "verify.url");
            // httpMethod defaults to GET and is upper-cased, so the service and HttpRequest.method
            // receive the normalised verb.
            httpMethod = (httpMethod == null || httpMethod.isBlank()) ? "GET" : httpMethod.toUpperCase();
            // The copy keeps declared header order and is unaffected by later changes to the
            // caller's map.
            headers = headers == null ? Collections.emptyMap() : Collections.unmodifiableMap(new LinkedHashMap<>(headers));
            body = body == null ? "" : body;
            expectBodyContains = expectBodyContains == null ? "" : expectBodyContains;
            successMessage = successMessage == null ? "" : successMessage;
            // The registry defaults a missing expectStatus to 200.
            if (expectStatus < 100 || expectStatus > 599) {
                throw new IllegalArgumentException(
                        "verify.expectStatus must be a valid HTTP status (100-599), got " + expectStatus);
            }
            // This runs after the defaults and compares case-insensitively, so "HTTP" is accepted.
            if (!"http".equalsIgnoreCase(method)) {
                throw new IllegalArgumentException(
                        "Only 'http' verify method is supported today (got '" + method + "'). "
                                + "Other verify backends are a follow-up.");
            }
        }

        public Optional<BasicAuth> basicAuthOpt() { return Optional.ofNullable(basicAuth); }
    }

    /** HTTP basic-auth credentials for the verify probe. */
    public record BasicAuth(String username, String password) {
        /**
         * Only null is rejected; empty strings are allowed.
         */
        public BasicAuth {
            Objects.requireNonNull(username, "basicAuth.username");
            Objects.requireNonNull(password, "basicAuth.password");
        }
    }

    public record VaultMapping(String playbookKey, String vaultEnvVar) {
        public VaultMapping {
            Objects.requireNonNull(playbookKey, "vault.playbookKey");
            Objects.requireNonNull(vaultEnvVar, "vault.vaultEnvVar");
            // The registry passes "" for a missing key, so an omitted playbookKey or vaultEnvVar
            // fails here.
            if (playbookKey.isBlank() || vaultEnvVar.isBlank()) {
                throw new IllegalArgumentException("vault mapping requires non-blank playbookKey + vaultEnvVar");
            }
        }
    }
}
