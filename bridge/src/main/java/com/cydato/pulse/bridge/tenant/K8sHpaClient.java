/*
 * Reads and merge-patches Kubernetes HorizontalPodAutoscaler objects through the autoscaling/v2
 * REST API, using the JDK HttpClient and Jackson. get and patch build the same resource URI and
 * share header setup in baseRequest. Both then hand the request to send, which maps HTTP status
 * codes to exceptions and passes a 2xx body to parse. parse turns the HPA JSON into a
 * TenantBridge.HpaSnapshot, pulling the CPU target and the CPU observation out of the metrics
 * arrays. autodetect builds a client for the in-cluster API host, using the pod's mounted
 * service-account token when it can be read.
 */
package com.cydato.pulse.bridge.tenant;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.dataplane.tenant.TenantBridge;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class K8sHpaClient {

    private static final Logger LOG = LoggerFactory.getLogger(K8sHpaClient.class);

    /**
     * In-cluster API service address and the standard location where Kubernetes mounts a pod's
     * service-account token.
     */
    private static final String IN_CLUSTER_HOST      = "https://kubernetes.default.svc";
    private static final Path   IN_CLUSTER_TOKEN_PATH = Path.of(
            "/var/run/secrets/kubernetes.io/serviceaccount/token");

    private final String     apiUrl;
    private final String     token;
    private final HttpClient http;
    private final ObjectMapper mapper;

    K8sHpaClient(String apiUrl, String token) {
        this.mapper = new ObjectMapper();
        this.apiUrl = Objects.requireNonNull(apiUrl, "apiUrl");
        // A null token is stored as empty, so baseRequest can test isEmpty without a null check.
        this.token  = token != null ? token : "";
        this.http   = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .build();
    }

    /**
     * An unreadable or absent token file is not an error: the client is still built, and requests
     * go out without an Authorization header.
     */
    static K8sHpaClient autodetect() {
        String token = "";
        if (Files.isReadable(IN_CLUSTER_TOKEN_PATH)) {
            try {
                token = Files.readString(IN_CLUSTER_TOKEN_PATH).trim();
            } catch (IOException ex) {
                LOG.warn("Could not read in-cluster service-account token from {}: {}",
                        IN_CLUSTER_TOKEN_PATH, ex.getMessage());
            }
        }
        return new K8sHpaClient(IN_CLUSTER_HOST, token);
    }

    TenantBridge.HpaSnapshot get(String namespace, String hpaName) {
        // Both path segments pass through encode, so a slash inside a name becomes %2F and cannot
        // add path segments.
        URI uri = URI.create(apiUrl
                + "/apis/autoscaling/v2/namespaces/" + encode(namespace)
                + "/horizontalpodautoscalers/" + encode(hpaName));
        HttpRequest req = baseRequest(uri)
                .GET()
                .build();
        return send(req, namespace, hpaName);
    }

    TenantBridge.HpaSnapshot patch(String namespace, String hpaName,
                                   TenantBridge.HpaConfig config) {
        URI uri = URI.create(apiUrl
                + "/apis/autoscaling/v2/namespaces/" + encode(namespace)
                + "/horizontalpodautoscalers/" + encode(hpaName));
        // For example, min 2, max 10 and target 70 give spec minReplicas 2, maxReplicas 10 and one
        // Resource cpu metric with Utilization averageUtilization 70.
        String body = buildMergePatch(config);
        HttpRequest req = baseRequest(uri)
                .header("Content-Type", "application/merge-patch+json")
                .method("PATCH",
                        HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                .build();
        return send(req, namespace, hpaName);
    }

    /**
     * Every request gets a 15-second overall timeout on top of the client's 10-second connect
     * timeout.
     */
    private HttpRequest.Builder baseRequest(URI uri) {
        HttpRequest.Builder b = HttpRequest.newBuilder(uri)
                .timeout(Duration.ofSeconds(15))
                .header("Accept", "application/json");
        if (!token.isEmpty()) {
            b.header("Authorization", "Bearer " + token);
        }
        return b;
    }

    /**
     * Status checks run from most to least specific: 404, then 401 or 403, then any other non-2xx.
     * Only a 2xx body reaches parse.
     */
    private TenantBridge.HpaSnapshot send(HttpRequest req, String namespace, String hpaName) {
        try {
            HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
            int status = resp.statusCode();
            // The not-found case throws IllegalArgumentException so callers can tell a bad HPA
            // name apart from API failures, which throw IllegalStateException.
            if (status == 404) {
                throw new IllegalArgumentException("HorizontalPodAutoscaler "
                        + namespace + "/" + hpaName + " not found");
            }
            if (status == 401 || status == 403) {
                throw new IllegalStateException("Kubernetes API rejected the bridge "
                        + "service-account token (HTTP " + status + "). Check the "
                        + "in-cluster RBAC.");
            }
            // Integer division groups statuses by hundreds: 204 gives 2 and passes, while 302 or
            // 500 gives 3 or 5 and throws with at most 200 characters of the body.
            if (status / 100 != 2) {
                throw new IllegalStateException("Kubernetes API returned HTTP " + status
                        + " for HPA " + namespace + "/" + hpaName
                        + ": " + truncate(resp.body()));
            }
            return parse(resp.body());
        } catch (IOException ex) {
            throw new IllegalStateException("Kubernetes API call to "
                    + req.uri() + " failed: " + ex.getMessage(), ex);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag that the exception cleared, so code further up the stack
            // can still see the interruption.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while calling Kubernetes API", ex);
        }
    }

    /**
     * Uses path rather than get, so a missing section yields a missing node and falls back to the
     * defaults below instead of throwing.
     */
    private TenantBridge.HpaSnapshot parse(String json) {
        try {
            JsonNode root = mapper.readTree(json);
            JsonNode meta = root.path("metadata");
            JsonNode spec = root.path("spec");
            JsonNode statusNode = root.path("status");

            JsonNode target = spec.path("scaleTargetRef");

            // Missing min and max both default to 1, and a missing currentReplicas defaults to 0.
            int  min      = spec.path("minReplicas").asInt(1);
            int  max      = spec.path("maxReplicas").asInt(1);
            int  current  = statusNode.path("currentReplicas").asInt(0);
            // Without desiredReplicas, desired equals current; for example, current 3 with no
            // desired field gives desired 3.
            int  desired  = statusNode.path("desiredReplicas").asInt(current);
            int  targetCpu = extractCpuTarget(spec.path("metrics"));
            Integer currentCpu = extractCpuObservation(statusNode.path("currentMetrics"));

            return new TenantBridge.HpaSnapshot(
                    meta.path("namespace").asText(""),
                    meta.path("name").asText(""),
                    target.path("kind").asText(""),
                    target.path("name").asText(""),
                    min, max, current, desired,
                    targetCpu,
                    currentCpu);
        } catch (IOException ex) {
            throw new IllegalStateException(
                    "Could not parse HPA response JSON: " + ex.getMessage(), ex);
        }
    }

    /**
     * Takes the first metric whose type is Resource and whose resource name is cpu, and skips all
     * others. It returns 0 when metrics is absent, not an array, or has no CPU entry.
     */
    private static int extractCpuTarget(JsonNode metrics) {
        if (!metrics.isArray()) return 0;
        for (JsonNode metric : metrics) {
            if (!"Resource".equals(metric.path("type").asText())) continue;
            JsonNode resource = metric.path("resource");
            if (!"cpu".equals(resource.path("name").asText())) continue;
            return resource.path("target").path("averageUtilization").asInt(0);
        }
        return 0;
    }

    /**
     * Uses the same CPU match as extractCpuTarget but returns null rather than 0 when no
     * observation exists, so a reading of 0 percent stays distinct from no reading.
     */
    private static Integer extractCpuObservation(JsonNode currentMetrics) {
        if (!currentMetrics.isArray()) return null;
        for (JsonNode metric : currentMetrics) {
            if (!"Resource".equals(metric.path("type").asText())) continue;
            JsonNode resource = metric.path("resource");
            if (!"cpu".equals(resource.path("name").asText())) continue;
            JsonNode obs = resource.path("current").path("averageUtilization");
            // An explicit JSON null counts as absent; otherwise asInt is applied to the node.
            if (obs.isMissingNode() || obs.isNull()) return null;
            return obs.asInt();
        }
        return null;
    }

    /**
     * Built by string concatenation with only numeric values inserted, so no field needs JSON
     * escaping.
     */
    private String buildMergePatch(TenantBridge.HpaConfig config) {
        // Merge-patch (RFC 7386) replaces arrays as a whole, so this patch
        // replaces the entire `metrics` array with a single CPU metric.
        return "{"
                + "\"spec\":{"
                + "\"minReplicas\":" + config.minReplicas() + ","
                + "\"maxReplicas\":" + config.maxReplicas() + ","
                + "\"metrics\":[{"
                +   "\"type\":\"Resource\","
                +   "\"resource\":{"
                +     "\"name\":\"cpu\","
                +     "\"target\":{"
                +       "\"type\":\"Utilization\","
                +       "\"averageUtilization\":" + config.targetCpuUtilization()
                +     "}"
                +   "}"
                + "}]"
                + "}"
                + "}";
    }

    /**
     * Form-style encoding; a null argument throws NullPointerException before any request is
     * built.
     */
    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /**
     * Keeps error messages short; for example, a 250-character body becomes its first 200
     * characters plus an ellipsis.
     */
    private static String truncate(String s) {
        if (s == null) return "";
        return s.length() <= 200 ? s : s.substring(0, 200) + "…";
    }
}
