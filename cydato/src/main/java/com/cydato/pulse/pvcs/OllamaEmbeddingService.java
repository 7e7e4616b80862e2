/*
 * Sends each text to an Ollama server as a JSON body of model and prompt, reads the numeric
 * "embedding" array from the reply and converts it to floats, checking its length when a dimension
 * count is configured. Every failure in embed surfaces as EmbeddingException, while isAvailable
 * answers false on any error. Both calls share one HttpClient with a two-second connect timeout.
 */
package com.cydato.pulse.pvcs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.Objects;

/**
 * {@link EmbeddingService} backed by an Ollama server's
 * {@code POST /api/embeddings} endpoint; availability is a
 * {@code GET /api/tags} probe.
 */
public final class OllamaEmbeddingService implements EmbeddingService {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String baseUrl;
    private final String model;
    private final int dimensions;
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(2)).build();

    public OllamaEmbeddingService(String baseUrl, String model, int dimensions) {
        String b = Objects.requireNonNull(baseUrl, "baseUrl").trim();
        // Drops one trailing slash so the appended "/api/embeddings" path does not get a double
        // slash.
        this.baseUrl = b.endsWith("/") ? b.substring(0, b.length() - 1) : b;
        this.model = Objects.requireNonNull(model, "model");
        this.dimensions = dimensions;
    }

    @Override
    public float[] embed(String text) {
        try {
            // Map.of rejects null values, so a null text is sent as an empty prompt rather than
            // failing here.
            String body = MAPPER.writeValueAsString(Map.of("model", model, "prompt", text == null ? "" : text));
            HttpRequest req = HttpRequest.newBuilder(URI.create(baseUrl + "/api/embeddings"))
                    .timeout(Duration.ofSeconds(30))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body)).build();
            HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
            if (resp.statusCode() != 200) {
                throw new EmbeddingException("Ollama embeddings returned HTTP " + resp.statusCode());
            }
            JsonNode arr = MAPPER.readTree(resp.body()).path("embedding");
            if (!arr.isArray() || arr.isEmpty()) throw new EmbeddingException("Ollama returned no embedding");
            // A dimensions value of zero or less turns this check off, and the vector then takes
            // whatever length the server sends; with 768 configured, a 1024-element reply fails.
            if (dimensions > 0 && arr.size() != dimensions) {
                throw new EmbeddingException("Ollama embedding has " + arr.size()
                        + " dimensions, expected " + dimensions);
            }
            float[] v = new float[arr.size()];
            for (int i = 0; i < v.length; i++) v[i] = (float) arr.get(i).asDouble();
            return v;
        } catch (EmbeddingException e) {
            // Rethrown unchanged so the broad catch below does not wrap it a second time.
            throw e;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up the stack can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new EmbeddingException("interrupted", e);
        } catch (Exception e) {
            throw new EmbeddingException("Ollama embedding failed: " + e.getMessage(), e);
        }
    }

    @Override
    public int dimensions() {
        return dimensions;
    }

    @Override
    public boolean isAvailable() {
        try {
            HttpRequest req = HttpRequest.newBuilder(URI.create(baseUrl + "/api/tags"))
                    .timeout(Duration.ofSeconds(2)).GET().build();
            // The body is discarded; only a 200 status counts as available.
            return http.send(req, HttpResponse.BodyHandlers.discarding()).statusCode() == 200;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public String providerName() {
        return "ollama:" + model;
    }
}
