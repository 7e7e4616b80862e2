/*
 * Implements AWS Signature Version 4 for the S3 client. resolve picks the credentials once, and
 * sign is called per request. sign derives a signing key from the secret, date, region and
 * service, signs a canonical form of the request and returns the headers that carry the signature.
 * Paths and query values must go through encode first, because sign uses the raw URI text as the
 * canonical path and query.
 */
package com.cydato.connect.s3;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** AWS Signature Version 4 request signing, and the static / environment / profile-file credentials it signs with. */
public final class AwsSigV4 {

    /**
     * Timestamps are always formatted in UTC, whatever the JVM's zone is.
     */
    private static final DateTimeFormatter AMZ_DATE =
            DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC);

    /** An access key pair, with the session token of temporary credentials (or null). */
    public record Credentials(String accessKeyId, String secretAccessKey, String sessionToken) { }

    private AwsSigV4() { }

    /**
     * Resolves credentials: the given static pair when both are set, else the
     * AWS_ACCESS_KEY_ID / AWS_SECRET_ACCESS_KEY environment, else the [default]
     * profile of ~/.aws/credentials.
     */
    public static Credentials resolve(String accessKeyId, String secretAccessKey) {
        // A half-set static pair is ignored rather than combined with other sources.
        if (accessKeyId != null && secretAccessKey != null) return new Credentials(accessKeyId, secretAccessKey, null);
        String envKey = System.getenv("AWS_ACCESS_KEY_ID");
        String envSecret = System.getenv("AWS_SECRET_ACCESS_KEY");
        if (envKey != null && envSecret != null) {
            // The session token is optional and stays null when unset.
            return new Credentials(envKey, envSecret, System.getenv("AWS_SESSION_TOKEN"));
        }
        Path file = Path.of(System.getProperty("user.home"), ".aws", "credentials");
        // AWS_PROFILE selects the section to read, and default is used when it is unset.
        String profile = System.getenv().getOrDefault("AWS_PROFILE", "default");
        try {
            Map<String, String> values = new LinkedHashMap<>();
            boolean in = false;
            for (String line : Files.readAllLines(file)) {
                String t = line.trim();
                // A section header switches collection on only for the matching profile, so keys
                // from other profiles are never picked up.
                if (t.startsWith("[")) { in = t.equals("[" + profile + "]"); continue; }
                int eq = t.indexOf('=');
                // eq > 0 skips lines with no key before an equals sign; a later duplicate key
                // overwrites an earlier one.
                if (in && eq > 0) values.put(t.substring(0, eq).trim(), t.substring(eq + 1).trim());
            }
            if (values.containsKey("aws_access_key_id") && values.containsKey("aws_secret_access_key")) {
                return new Credentials(values.get("aws_access_key_id"), values.get("aws_secret_access_key"),
                        values.get("aws_session_token"));
            }
        } catch (Exception ignored) {
            // no profile file: fall through
        }
        // Reached when the file is missing or unreadable, or when the profile lacks either key.
        throw new IllegalArgumentException("No AWS credentials: set a static key pair, the AWS_ACCESS_KEY_ID / "
                + "AWS_SECRET_ACCESS_KEY environment or ~/.aws/credentials");
    }

    /** Encodes a string the way SigV4 canonical requests expect (RFC 3986 unreserved kept; '/' kept when asked). */
    public static String encode(String s, boolean keepSlash) {
        StringBuilder sb = new StringBuilder();
        // Encoding works on UTF-8 bytes, so é becomes %C3%A9 and a space becomes %20.
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '~' || (keepSlash && c == '/')) {
                sb.append(c);
            } else {
                // Uses uppercase hex, as the canonical form expects; '/' becomes %2F unless
                // keepSlash is set, which object keys use to keep their path segments.
                sb.append('%').append(String.format("%02X", b & 0xff));
            }
        }
        return sb.toString();
    }

    /**
     * Returns the headers to add to a request so that it is signed: x-amz-date,
     * x-amz-content-sha256, Authorization (and x-amz-security-token). The URI's path
     * and query must already be encoded with {@link #encode}.
     */
    public static Map<String, String> sign(String method, URI uri, Map<String, String> headers, byte[] body,
                                           String region, String service, Credentials creds, Instant now) {
        String amzDate = AMZ_DATE.format(now);
        String date = amzDate.substring(0, 8);
        // A null body is hashed as an empty payload.
        String payloadHash = hex(sha256(body == null ? new byte[0] : body));
        TreeMap<String, String> canon = new TreeMap<>();
        // TreeMap sorts headers by lowercased name, the order that both the canonical headers and
        // the SignedHeaders list need; caller headers with the same names as those added below are
        // overwritten.
        headers.forEach((k, v) -> canon.put(k.toLowerCase(), v.trim()));
        int port = uri.getPort();
        // The port is part of the signed host only when non-default: host:9000 keeps it, while
        // port 443 or 80 drops it.
        canon.put("host", uri.getHost() + (port == -1 || port == 80 || port == 443 ? "" : ":" + port));
        canon.put("x-amz-date", amzDate);
        canon.put("x-amz-content-sha256", payloadHash);
        if (creds.sessionToken() != null) canon.put("x-amz-security-token", creds.sessionToken());

        // An empty path is canonicalised to /.
        String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        String query = "";
        if (uri.getRawQuery() != null && !uri.getRawQuery().isEmpty()) {
            List<String> params = new ArrayList<>(Arrays.asList(uri.getRawQuery().split("&")));
            // A bare parameter gets an empty value so that it sorts and signs as name=;
            // list-type=2&foo becomes foo=&list-type=2 after sorting.
            params.replaceAll(p -> p.contains("=") ? p : p + "=");
            params.sort(null);
            query = String.join("&", params);
        }
        StringBuilder canonicalHeaders = new StringBuilder();
        canon.forEach((k, v) -> canonicalHeaders.append(k).append(':').append(v).append('\n'));
        String signedHeaders = String.join(";", canon.keySet());
        // The canonical request is, line by line: method, path, query, headers (each ending in a
        // newline, then a blank line), signed header names and payload hash.
        String canonicalRequest = method + "\n" + path + "\n" + query + "\n" + canonicalHeaders + "\n"
                + signedHeaders + "\n" + payloadHash;
        String scope = date + "/" + region + "/" + service + "/aws4_request";
        String toSign = "AWS4-HMAC-SHA256\n" + amzDate + "\n" + scope + "\n"
                + hex(sha256(canonicalRequest.getBytes(StandardCharsets.UTF_8)));
        // The signing key is a chain of HMACs over date, region, service and the terminator, so it
        // holds for that one day and scope only.
        byte[] key = hmac(("AWS4" + creds.secretAccessKey()).getBytes(StandardCharsets.UTF_8), date);
        key = hmac(key, region);
        key = hmac(key, service);
        key = hmac(key, "aws4_request");
        String signature = hex(hmac(key, toSign));

        // host is signed but not returned, since the HTTP client sends its own Host header taken
        // from the same URI.
        Map<String, String> out = new LinkedHashMap<>();
        out.put("x-amz-date", amzDate);
        out.put("x-amz-content-sha256", payloadHash);
        if (creds.sessionToken() != null) out.put("x-amz-security-token", creds.sessionToken());
        out.put("Authorization", "AWS4-HMAC-SHA256 Credential=" + creds.accessKeyId() + "/" + scope
                + ", SignedHeaders=" + signedHeaders + ", Signature=" + signature);
        return out;
    }

    /**
     * SHA-256 and HmacSHA256 are required on every Java platform, so the wrapped checked
     * exceptions are not expected in practice.
     */
    static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmac(byte[] key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        return HexFormat.of().formatHex(b);
    }
}
