/*
 * Talks to one S3 bucket over HTTP requests signed with AwsSigV4. The constructor fixes the
 * region, bucket, credentials and base URL. put, get, delete and list build an object or bucket
 * URI and pass it to exec, which signs the request with the current time and turns any non-2xx
 * answer into an IOException. list pages through ListObjectsV2 XML answers until it has enough
 * entries or the listing ends.
 */
package com.cydato.connect.s3;

import com.cydato.connect.config.ConnectorConfig;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/** Minimal S3 REST client over java.net.http with SigV4: put, get, list (v2) and delete of objects. */
final class S3RestClient implements AutoCloseable {

    /**
     * One client serves all requests and is released by close; exec also gives each request its
     * own 60-second timeout.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private final String region;
    private final String bucket;
    private final String base;
    private final AwsSigV4.Credentials creds;

    /** An object listed by {@link #list}. */
    record S3Object(String key, long size, String lastModified) { }

    S3RestClient(ConnectorConfig c) {
        region = c.require("s3.region");
        bucket = c.require("s3.bucket");
        String provider = c.getString("s3.credentials.provider", "default-chain");
        // Only the provider name is checked; both accepted values go through the same resolve
        // chain, so static without keys still falls back to the environment and the profile file.
        if (!provider.equals("static") && !provider.equals("default-chain")) {
            throw new IllegalArgumentException("S3: credentials provider '" + provider
                    + "' is not supported here; use 'static' or 'default-chain'");
        }
        creds = AwsSigV4.resolve(c.getString("s3.access.key.id"), c.getString("s3.secret.access.key"));
        String endpoint = c.getString("s3.endpoint.override");
        if (endpoint != null) {
            String e = endpoint.endsWith("/") ? endpoint.substring(0, endpoint.length() - 1) : endpoint;
            base = c.getBoolean("s3.path.style.access", true)
                    ? e + "/" + AwsSigV4.encode(bucket, false)
                    : e.replaceFirst("://", "://" + bucket + ".");
        } else {
            base = "https://" + bucket + ".s3." + region + ".amazonaws.com";
        }
    }

    String bucket() { return bucket; }

    void put(String key, byte[] body, String contentType, Map<String, String> extraHeaders)
            throws IOException, InterruptedException {
        // Copying into a TreeMap leaves the caller's map untouched; exec both signs and sends
        // these headers.
        Map<String, String> h = new TreeMap<>(extraHeaders);
        h.put("content-type", contentType);
        exec("PUT", objectUri(key, null), h, body);
    }

    byte[] get(String key) throws IOException, InterruptedException {
        return exec("GET", objectUri(key, null), Map.of(), null).body();
    }

    void delete(String key) throws IOException, InterruptedException {
        exec("DELETE", objectUri(key, null), Map.of(), null);
    }

    /** Lists the objects under {@code prefix} whose keys sort after {@code startAfter}, in key order. */
    List<S3Object> list(String prefix, String startAfter, int max) throws IOException, InterruptedException {
        List<S3Object> out = new ArrayList<>();
        String token = null;
        do {
            // max-keys is capped at the per-page limit of 1000, and larger max values are reached
            // through continuation pages.
            StringBuilder q = new StringBuilder("list-type=2&max-keys=").append(Math.min(max, 1000));
            if (token != null) q.append("&continuation-token=").append(AwsSigV4.encode(token, false));
            if (prefix != null) q.append("&prefix=").append(AwsSigV4.encode(prefix, false));
            if (startAfter != null) q.append("&start-after=").append(AwsSigV4.encode(startAfter, false));
            byte[] xml = exec("GET", URI.create(base + "/?" + q), Map.of(), null).body();
            Document doc;
            try {
                DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                // Any DOCTYPE in the answer makes parsing fail, so no external entities are
                // resolved; such failures surface as IOException.
                f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                doc = f.newDocumentBuilder().parse(new InputSource(new StringReader(new String(xml, "UTF-8"))));
            } catch (Exception e) {
                throw new IOException("S3: unreadable ListObjectsV2 answer: " + e.getMessage(), e);
            }
            NodeList contents = doc.getElementsByTagName("Contents");
            // Entries beyond max are dropped even if the page held more.
            for (int i = 0; i < contents.getLength() && out.size() < max; i++) {
                Element el = (Element) contents.item(i);
                out.add(new S3Object(text(el, "Key"), Long.parseLong(text(el, "Size", "0")), text(el, "LastModified")));
            }
            // A continuation token is followed only when the root reports IsTruncated as true; a
            // missing tag ends the loop.
            token = "true".equals(text(doc.getDocumentElement(), "IsTruncated"))
                    ? text(doc.getDocumentElement(), "NextContinuationToken") : null;
        } while (token != null && out.size() < max);
        return out;
    }

    private static String text(Element el, String tag) {
        return text(el, tag, null);
    }

    /**
     * getElementsByTagName searches all descendants and takes the first match; def is returned
     * when none exists, so a missing Size counts as 0.
     */
    private static String text(Element el, String tag, String def) {
        NodeList n = el.getElementsByTagName(tag);
        return n.getLength() == 0 ? def : n.item(0).getTextContent();
    }

    private URI objectUri(String key, String query) {
        // Slashes in the key stay as path separators while other characters are escaped, so logs/a
        // b.json becomes logs/a%20b.json, the form sign expects.
        return URI.create(base + "/" + AwsSigV4.encode(key, true) + (query == null ? "" : "?" + query));
    }

    private HttpResponse<byte[]> exec(String method, URI uri, Map<String, String> headers, byte[] body)
            throws IOException, InterruptedException {
        // Each call signs with Instant.now(), so every request, including a repeated one, carries
        // a fresh signature.
        Map<String, String> signed = AwsSigV4.sign(method, uri, headers, body, region, "s3", creds, Instant.now());
        HttpRequest.Builder b = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(60))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
        // Caller headers are sent as well as signed, because a signed header missing from the
        // request would not match the signature.
        headers.forEach(b::header);
        signed.forEach(b::header);
        HttpResponse<byte[]> resp = http.send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
        // Any status outside 200–299, redirects included, throws with the status code and the
        // response body text.
        if (resp.statusCode() / 100 != 2) {
            throw new IOException("S3 " + method + " " + uri.getPath() + " failed: HTTP " + resp.statusCode() + " "
                    + new String(resp.body(), java.nio.charset.StandardCharsets.UTF_8));
        }
        return resp;
    }

    @Override
    public void close() {
        http.close();
    }
}
