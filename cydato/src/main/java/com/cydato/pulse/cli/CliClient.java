package com.cydato.pulse.cli;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

/**
 * The CLI's JSON client of the Pulse HTTP API: a base URL plus an optional bearer token. Every
 * non-2xx answer, and a server that can't be reached (status 0), becomes a
 * {@link CliHttpException}; an empty 2xx body reads as {@code null}.
 */
public final class CliClient {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    private final String baseUrl;
    private final String token;

    public CliClient(String baseUrl, String token) {
        this.baseUrl = baseUrl == null ? null : baseUrl.replaceAll("/+$", "");
        this.token = token;
    }

    /**
     * Client for the active profile. A non-blank {@code serverOverride} replaces the profile's URL
     * and takes the token of the profile saved for that server, if any (the active token is
     * never sent to another server).
     */
    public static CliClient fromCredentials(CliCredentials creds, String serverOverride) {
        CliCredentials.Profile active = creds.current();
        if (serverOverride == null || serverOverride.isBlank()) {
            return new CliClient(active.server(), active.token());
        }
        CliCredentials.Profile match = creds.profileForServer(serverOverride);
        return new CliClient(serverOverride, match != null ? match.token() : null);
    }

    public String baseUrl() { return baseUrl; }

    public <T> T get(String path, TypeReference<T> type) {
        return send("GET", path, null, type);
    }

    public <T> T post(String path, Object body, TypeReference<T> type) {
        return send("POST", path, body, type);
    }

    public <T> T put(String path, Object body, TypeReference<T> type) {
        return send("PUT", path, body, type);
    }

    public <T> T delete(String path, TypeReference<T> type) {
        return send("DELETE", path, null, type);
    }

    private <T> T send(String method, String path, Object body, TypeReference<T> type) {
        if (baseUrl == null || baseUrl.isBlank()) {
            throw new CliHttpException(0, "No server configured — run `pulse login --server <url>` "
                    + "or `pulse server start --dev`", null);
        }
        String url = baseUrl + path;
        HttpRequest.Builder req;
        try {
            req = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(60))
                    .header("Accept", "application/json");
            if (body instanceof byte[] raw) {
                // raw bytes go as they are (a backup zip)
                req.header("Content-Type", "application/zip").method(method, HttpRequest.BodyPublishers.ofByteArray(raw));
            } else if (body != null) {
                req.header("Content-Type", "application/json").method(method,
                        HttpRequest.BodyPublishers.ofByteArray(MAPPER.writeValueAsBytes(body)));
            } else {
                req.method(method, HttpRequest.BodyPublishers.noBody());
            }
        } catch (IOException | IllegalArgumentException e) {
            throw new CliHttpException(0, "Invalid request to " + url + ": " + e.getMessage(), null);
        }
        if (token != null && !token.isBlank()) req.header("Authorization", "Bearer " + token);
        HttpResponse<String> res;
        try {
            res = HTTP.send(req.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new CliHttpException(0, "Could not reach " + baseUrl + ": "
                    + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()), null);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new CliHttpException(0, "Interrupted while calling " + url, null);
        }
        String text = res.body();
        if (res.statusCode() / 100 != 2) {
            throw new CliHttpException(res.statusCode(),
                    "HTTP " + res.statusCode() + " " + method + " " + path + errorDetail(text), text);
        }
        if (text == null || text.isBlank()) return null;
        try {
            return MAPPER.readValue(text, type);
        } catch (IOException e) {
            throw new CliHttpException(res.statusCode(), "Unexpected response from " + path + ": "
                    + e.getMessage(), text);
        }
    }

    /** The server's {@code error}/{@code message} field, else the body itself (shortened). */
    private static String errorDetail(String text) {
        if (text == null || text.isBlank()) return "";
        try {
            if (MAPPER.readValue(text, Object.class) instanceof Map<?, ?> m) {
                for (String k : new String[] {"error", "message"}) {
                    if (m.get(k) instanceof String s && !s.isBlank()) return ": " + s;
                }
            }
        } catch (IOException ignored) {
            // not JSON — fall through to the raw text
        }
        String t = text.strip();
        return ": " + (t.length() > 300 ? t.substring(0, 300) + "…" : t);
    }
}
