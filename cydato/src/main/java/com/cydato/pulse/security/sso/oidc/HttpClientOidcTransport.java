package com.cydato.pulse.security.sso.oidc;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * {@link OidcHttpTransport} on the JDK's HTTP client: JSON GETs for discovery and JWKS, form POSTs
 * for the token endpoint. A non-2xx answer fails with an IOException.
 */
public final class HttpClientOidcTransport implements OidcHttpTransport {

    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    @Override
    public String getJson(URI url) throws IOException {
        return send(HttpRequest.newBuilder(url).header("Accept", "application/json").GET());
    }

    @Override
    public String postForm(URI url, Map<String, String> formFields, Map<String, String> headers) throws IOException {
        String form = formFields.entrySet().stream()
                .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "="
                        + URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        HttpRequest.Builder b = HttpRequest.newBuilder(url)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(form));
        if (headers != null) headers.forEach(b::header);
        return send(b);
    }

    private String send(HttpRequest.Builder builder) throws IOException {
        try {
            HttpResponse<String> res = http.send(builder.timeout(Duration.ofSeconds(15)).build(),
                    HttpResponse.BodyHandlers.ofString());
            if (res.statusCode() / 100 != 2) {
                throw new IOException("HTTP " + res.statusCode() + " from " + res.uri());
            }
            return res.body();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted", e);
        }
    }
}
