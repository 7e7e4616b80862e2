/*
 * Exposes Amazon S3 to MCP agents as six tools, each of which builds an S3 REST request, signs it
 * by hand with AWS Signature Version 4 and turns the XML or text reply into a Markdown-style
 * ToolResult. initialize must run first: it fills the credential and region fields and builds the
 * one HttpClient that s3Request uses for every call. Each tool's execute reads string parameters
 * and rejects missing or blank ones. It then picks a bucket host or the regional host and calls
 * s3Get, s3Put or s3Delete, all of which funnel into s3Request. Any exception, including an HTTP
 * status of 400 or above, is caught by the tool and returned as a failed result.
 */
package com.cydato.pulse.mcp;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AWS S3 MCP plugin.
 *
 * <ul>
 *   <li>s3.list_buckets  — list all buckets</li>
 *   <li>s3.list_objects   — list objects in a bucket</li>
 *   <li>s3.get_object     — download object content (text)</li>
 *   <li>s3.put_object     — upload text content to a key</li>
 *   <li>s3.delete_object  — delete an object</li>
 *   <li>s3.get_bucket_info — bucket location/versioning info</li>
 * </ul>
 *
 * Uses AWS Signature V4 for authentication — no SDK dependency needed.
 */
public final class AwsS3Plugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(AwsS3Plugin.class);
    /**
     * Used both as the connect timeout of the client and as the per-request timeout, so a call can
     * wait about 15 seconds to connect and 15 more for the response.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(15);
    /**
     * Eight-digit UTC date stamp; it starts the credential scope and keys the first HMAC of the
     * signing key.
     */
    private static final DateTimeFormatter ISO_DATE =
            DateTimeFormatter.ofPattern("yyyyMMdd");
    /**
     * Full timestamp with literal 'T' and 'Z'; the 'Z' is only truthful because s3Request formats
     * a UTC time.
     */
    private static final DateTimeFormatter AMZ_DATE =
            DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'");
    /**
     * Allows only letters, digits, dot, underscore and hyphen, so a name such as "a/b" or "a:80"
     * is rejected before it is spliced into a hostname.
     */
    private static final Pattern BUCKET_NAME = Pattern.compile("[A-Za-z0-9._-]+");

    /**
     * These four fields stay null until initialize runs; shutdown sets client and both keys back
     * to null.
     */
    private HttpClient client;
    private String accessKey;
    private String secretKey;
    private String region;

    @Override public String pluginId()    { return "aws-s3"; }
    @Override public String displayName() { return "AWS S3"; }
    @Override public String description() {
        return "Manage Amazon S3 buckets and objects. List, upload, download, and "
                + "delete files in S3. Agents can store and retrieve data from cloud storage.";
    }
    /**
     * True only after initialize succeeds; after shutdown the null client short-circuits the test
     * before accessKey is dereferenced.
     */
    @Override public boolean isConnected() { return client != null && !accessKey.isBlank(); }

    @Override
    public List<ConfigField> getConfigFields() {
        return List.of(
                ConfigField.password("accessKey", "AWS Access Key ID",
                        "https://docs.aws.amazon.com/IAM/latest/UserGuide/id_credentials_access-keys.html"),
                ConfigField.password("secretKey", "AWS Secret Access Key",
                        "https://docs.aws.amazon.com/IAM/latest/UserGuide/id_credentials_access-keys.html"),
                ConfigField.text("region", "AWS Region", "us-east-1",
                        "https://docs.aws.amazon.com/general/latest/gr/rande.html")
        );
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        // Absent keys default to empty strings, so the blank checks below catch both missing and
        // whitespace-only credentials.
        accessKey = config.getOrDefault("accessKey", "");
        secretKey = config.getOrDefault("secretKey", "");
        region    = config.getOrDefault("region", "us-east-1");

        if (accessKey.isBlank()) throw new IllegalArgumentException("AWS Access Key ID is required.");
        if (secretKey.isBlank()) throw new IllegalArgumentException("AWS Secret Access Key is required.");

        // The client is built only after both checks pass; follows redirects except from HTTPS to
        // HTTP.
        client = HttpClient.newBuilder()
                .connectTimeout(TIMEOUT)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
        log.info("AWS S3 plugin initialized (region: {})", region);
    }

    @Override
    public List<McpTool> getTools() {
        // Fresh tool instances on every call; as inner classes they all read the plugin's current
        // credentials, region and client.
        return List.of(
                new ListBucketsTool(), new ListObjectsTool(),
                new GetObjectTool(), new PutObjectTool(),
                new DeleteObjectTool(), new GetBucketInfoTool()
        );
    }

    @Override
    public void shutdown() {
        // After this a tool call reaches client.send on null, and the NullPointerException is
        // caught by the tool and reported as a failure.
        client = null; accessKey = null; secretKey = null;
        log.info("AWS S3 plugin shut down");
    }

    // ── AWS Signature V4 ─────────────────────────────────────────

    private String s3Request(String method, String host, String path, String queryString,
                             String payload, Map<String, String> extraHeaders) throws Exception {
        // Reads the clock once so the timestamp header and the credential-scope date always agree.
        // The result is the response body for a status below 400; otherwise an exception carries
        // the status and body.
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        String amzDate = now.format(AMZ_DATE);
        String dateStamp = now.format(ISO_DATE);
        // A null payload hashes as the empty string; the same hash goes into the signed headers
        // and the request, so the body sent must be exactly this payload.
        String payloadHash = sha256Hex(payload != null ? payload : "");

        // Canonical request
        TreeMap<String, String> headers = new TreeMap<>();
        // TreeMap keeps header names sorted, as the canonical form needs; extraHeaders must use
        // lowercase names and, being added last, can replace the three defaults.
        headers.put("host", host);
        headers.put("x-amz-date", amzDate);
        headers.put("x-amz-content-sha256", payloadHash);
        if (extraHeaders != null) headers.putAll(extraHeaders);

        // With no extra headers this yields "host;x-amz-content-sha256;x-amz-date".
        String signedHeaders = String.join(";", headers.keySet());
        StringBuilder headerBlock = new StringBuilder();
        // Every header line ends in a newline, so the "\n" added after headerBlock below produces
        // the blank line that ends the header section.
        headers.forEach((k, v) -> headerBlock.append(k).append(":").append(v).append("\n"));

        // Path and query are placed verbatim, so callers pass them already in canonical form; the
        // list query "list-type=2&max-keys=50&prefix=..." is in alphabetical order.
        String canonicalRequest = method + "\n" + path + "\n"
                + (queryString != null ? queryString : "") + "\n"
                + headerBlock + "\n"
                + signedHeaders + "\n"
                + payloadHash;

        // The same scope string appears in the string to sign and in the Credential part of the
        // Authorization header.
        String credentialScope = dateStamp + "/" + region + "/s3/aws4_request";
        String stringToSign = "AWS4-HMAC-SHA256\n" + amzDate + "\n" + credentialScope + "\n"
                + sha256Hex(canonicalRequest);

        // Signing key
        byte[] signingKey = hmacSha256(
                hmacSha256(
                        hmacSha256(
                                hmacSha256(("AWS4" + secretKey).getBytes(StandardCharsets.UTF_8), dateStamp),
                                region),
                        "s3"),
                "aws4_request");

        // The signing key comes from chained HMACs: "AWS4" plus the secret keys the date stamp,
        // that result keys the region, then "s3", then "aws4_request"; the signature is the hex
        // HMAC of stringToSign under that key.
        String signature = hexEncode(hmacSha256(signingKey, stringToSign));
        String authHeader = "AWS4-HMAC-SHA256 Credential=" + accessKey + "/" + credentialScope
                + ", SignedHeaders=" + signedHeaders + ", Signature=" + signature;

        // Built from the same host, path and query that were signed; "?" is added only for a
        // non-empty query.
        String uri = "https://" + host + path
                + (queryString != null && !queryString.isEmpty() ? "?" + queryString : "");

        // Host is not set here; the client derives it from the URI, which uses the same host
        // string placed in the signed headers.
        HttpRequest.Builder reqBuilder = HttpRequest.newBuilder()
                .uri(URI.create(uri))
                .header("Authorization", authHeader)
                .header("x-amz-date", amzDate)
                .header("x-amz-content-sha256", payloadHash)
                .timeout(TIMEOUT);

        // PUT and any method other than GET or DELETE send the payload, or an empty body when it
        // is null.
        if ("GET".equals(method))       reqBuilder.GET();
        else if ("DELETE".equals(method)) reqBuilder.DELETE();
        else if ("PUT".equals(method))    reqBuilder.PUT(HttpRequest.BodyPublishers.ofString(payload != null ? payload : ""));
        else reqBuilder.method(method, HttpRequest.BodyPublishers.ofString(payload != null ? payload : ""));

        // The body is decoded as a string, so object content is always handled as text.
        HttpResponse<String> res = client.send(reqBuilder.build(), HttpResponse.BodyHandlers.ofString());
        // Redirects were already followed by the client, so only the final status is checked here.
        if (res.statusCode() >= 400) {
            throw new RuntimeException("S3 error (HTTP " + res.statusCode() + "): " + res.body());
        }
        return res.body();
    }

    /**
     * These wrappers fix the method and pass no extra headers: GET carries a query, PUT a body,
     * DELETE neither.
     */
    private String s3Get(String host, String path, String query) throws Exception {
        return s3Request("GET", host, path, query, null, null);
    }
    private String s3Put(String host, String path, String content) throws Exception {
        return s3Request("PUT", host, path, null, content, null);
    }
    private String s3Delete(String host, String path) throws Exception {
        return s3Request("DELETE", host, path, null, null, null);
    }

    /**
     * Returns 64 lowercase hex characters; the empty string's hash stands for "no body".
     */
    private static String sha256Hex(String data) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        return hexEncode(md.digest(data.getBytes(StandardCharsets.UTF_8)));
    }
    /**
     * A new Mac per call, so no HMAC state is shared between the nested signing steps.
     */
    private static byte[] hmacSha256(byte[] key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }
    private static String hexEncode(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        // %02x on a negative byte prints its unsigned value, so -1 becomes "ff" and every byte
        // gives exactly two characters.
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * Form-style encoding of the UTF-8 bytes, so a slash in a prefix becomes %2F.
     */
    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }
    private static String xml(String body, String tag) {
        // Returns the inner text of the first element with this exact tag, or "" when none
        // matches; without DOTALL the content cannot span lines.
        Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">").matcher(body);
        return m.find() ? m.group(1) : "";
    }
    private static List<String> xmlAll(String body, String tag) {
        ArrayList<String> list = new ArrayList<>();
        // DOTALL lets content span lines, and the lazy group stops at the first closing tag, so
        // matches come back in document order.
        Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">", Pattern.DOTALL).matcher(body);
        while (m.find()) list.add(m.group(1));
        return list;
    }

    private String bucketHost(String bucket) {
        // Validation happens before any network call, and the IllegalArgumentException is reported
        // through the calling tool's catch.
        if (!BUCKET_NAME.matcher(bucket).matches()) {
            throw new IllegalArgumentException("Invalid bucket name: " + bucket);
        }
        // Puts the bucket name in front of the regional endpoint, so the request path only holds
        // the object key.
        return bucket + ".s3." + region + ".amazonaws.com";
    }
    private String globalHost() {
        // Regional endpoint without a bucket, used only to list buckets.
        return "s3." + region + ".amazonaws.com";
    }

    // ── Tool: list_buckets ───────────────────────────────────────

    private class ListBucketsTool implements McpTool {
        @Override public String name()        { return "s3.list_buckets"; }
        @Override public String description() { return "List all S3 buckets owned by the authenticated account."; }
        @Override public List<ParameterDef> parameters() { return List.of(); }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            try {
                // Names and creation dates are gathered separately and paired by index; a name
                // without a matching date prints without one.
                String xml = s3Get(globalHost(), "/", null);
                List<String> names = xmlAll(xml, "Name");
                List<String> dates = xmlAll(xml, "CreationDate");
                if (names.isEmpty()) return ToolResult.ok("No buckets found.");
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < names.size(); i++) {
                    sb.append("- **").append(names.get(i)).append("**");
                    if (i < dates.size()) sb.append(" (created: ").append(dates.get(i)).append(")");
                    sb.append("\n");
                }
                // The count is the number of Name elements matched in the reply.
                return ToolResult.ok(names.size() + " bucket(s):\n\n" + sb);
            } catch (Exception e) {
                return ToolResult.fail("Failed to list buckets: " + e.getMessage());
            }
        }
    }

    // ── Tool: list_objects ───────────────────────────────────────

    private class ListObjectsTool implements McpTool {
        @Override public String name()        { return "s3.list_objects"; }
        @Override public String description() { return "List objects in an S3 bucket with optional prefix filter."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("bucket", "string", "Bucket name", true),
                    new ParameterDef("prefix", "string", "Key prefix filter (e.g. logs/2024/)", false));
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            // String.valueOf turns a missing value into "null", which is why that literal is
            // rejected alongside blank input.
            String bucket = String.valueOf(params.get("bucket"));
            if (bucket.isBlank() || "null".equals(bucket)) return ToolResult.fail("bucket is required");
            // An absent prefix becomes "", and a null value becomes "null"; both are skipped
            // below, so no prefix filter is added.
            String prefix = params.containsKey("prefix") ? String.valueOf(params.get("prefix")) : "";

            try {
                // Version 2 listing, capped at 50 keys; no continuation token is sent, so at most
                // the first 50 keys appear.
                String query = "list-type=2&max-keys=50";
                if (!prefix.isBlank() && !"null".equals(prefix)) {
                    query += "&prefix=" + enc(prefix);
                }
                String xml = s3Get(bucketHost(bucket), "/", query);
                // Keys and sizes are paired by index, as in the bucket listing.
                List<String> keys = xmlAll(xml, "Key");
                List<String> sizes = xmlAll(xml, "Size");

                if (keys.isEmpty()) return ToolResult.ok("No objects found in **" + bucket + "**.");
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < keys.size(); i++) {
                    sb.append("- `").append(keys.get(i)).append("`");
                    // A Size that is not a number throws NumberFormatException, which the catch
                    // below turns into a failure.
                    if (i < sizes.size()) sb.append(" (").append(formatSize(Long.parseLong(sizes.get(i)))).append(")");
                    sb.append("\n");
                }
                return ToolResult.ok(keys.size() + " object(s) in **" + bucket + "**:\n\n" + sb);
            } catch (Exception e) {
                return ToolResult.fail("Failed to list objects: " + e.getMessage());
            }
        }
    }

    // ── Tool: get_object ─────────────────────────────────────────

    private class GetObjectTool implements McpTool {
        @Override public String name()        { return "s3.get_object"; }
        @Override public String description() { return "Download the content of an S3 object (text-based content)."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("bucket", "string", "Bucket name", true),
                    new ParameterDef("key", "string", "Object key (path)", true));
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            String bucket = String.valueOf(params.get("bucket"));
            String key = String.valueOf(params.get("key"));
            if (bucket.isBlank() || "null".equals(bucket)) return ToolResult.fail("bucket is required");
            if (key.isBlank() || "null".equals(key)) return ToolResult.fail("key is required");

            try {
                // The key is appended after "/" as given, so "a/b.txt" becomes the path
                // "/a/b.txt".
                String content = s3Get(bucketHost(bucket), "/" + key, null);
                // Truncate large objects
                if (content.length() > 5000) {
                    // Keeps the first 5000 characters; a 12000-character body returns 5000
                    // characters plus the marker.
                    content = content.substring(0, 5000) + "\n... (truncated)";
                }
                // The content is wrapped in a code fence so it displays verbatim.
                return ToolResult.ok("**" + key + "** from **" + bucket + "**:\n\n```\n" + content + "\n```");
            } catch (Exception e) {
                return ToolResult.fail("Failed to get object: " + e.getMessage());
            }
        }
    }

    // ── Tool: put_object ─────────────────────────────────────────

    private class PutObjectTool implements McpTool {
        @Override public String name()        { return "s3.put_object"; }
        @Override public String description() { return "Upload text content to an S3 bucket at the specified key."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("bucket", "string", "Bucket name", true),
                    new ParameterDef("key", "string", "Object key (path)", true),
                    new ParameterDef("content", "string", "Content to upload", true));
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            String bucket = String.valueOf(params.get("bucket"));
            String key = String.valueOf(params.get("key"));
            String content = String.valueOf(params.get("content"));
            if (bucket.isBlank() || "null".equals(bucket)) return ToolResult.fail("bucket is required");
            if (key.isBlank() || "null".equals(key)) return ToolResult.fail("key is required");
            // Blank content is refused, so this tool cannot upload an empty or whitespace-only
            // object.
            if (content.isBlank() || "null".equals(content)) return ToolResult.fail("content is required");

            try {
                // The S3 reply body is discarded; reaching the next line means the status was
                // below 400.
                s3Put(bucketHost(bucket), "/" + key, content);
                log.info("s3.put_object: {}/{}", bucket, key);
                return ToolResult.ok("Uploaded **" + key + "** to **" + bucket + "** (" + content.length() + " bytes).");
            } catch (Exception e) {
                return ToolResult.fail("Failed to upload object: " + e.getMessage());
            }
        }
    }

    // ── Tool: delete_object ──────────────────────────────────────

    private class DeleteObjectTool implements McpTool {
        @Override public String name()        { return "s3.delete_object"; }
        @Override public String description() { return "Delete an object from an S3 bucket."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("bucket", "string", "Bucket name", true),
                    new ParameterDef("key", "string", "Object key (path)", true));
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            String bucket = String.valueOf(params.get("bucket"));
            String key = String.valueOf(params.get("key"));
            if (bucket.isBlank() || "null".equals(bucket)) return ToolResult.fail("bucket is required");
            if (key.isBlank() || "null".equals(key)) return ToolResult.fail("key is required");

            try {
                // Like the upload, success only means the status was below 400.
                s3Delete(bucketHost(bucket), "/" + key);
                log.info("s3.delete_object: {}/{}", bucket, key);
                return ToolResult.ok("Deleted **" + key + "** from **" + bucket + "**.");
            } catch (Exception e) {
                return ToolResult.fail("Failed to delete object: " + e.getMessage());
            }
        }
    }

    // ── Tool: get_bucket_info ────────────────────────────────────

    private class GetBucketInfoTool implements McpTool {
        @Override public String name()        { return "s3.get_bucket_info"; }
        @Override public String description() { return "Get bucket location and configuration info."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("bucket", "string", "Bucket name", true));
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            String bucket = String.valueOf(params.get("bucket"));
            if (bucket.isBlank() || "null".equals(bucket)) return ToolResult.fail("bucket is required");

            try {
                // Two signed GETs on the bucket host, one with the "location" query and one with
                // "versioning".
                String locXml = s3Get(bucketHost(bucket), "/", "location");
                String location = xml(locXml, "LocationConstraint");
                // An empty LocationConstraint is how S3 reports the default region, so it is shown
                // as us-east-1.
                if (location.isBlank()) location = "us-east-1";

                String verXml = s3Get(bucketHost(bucket), "/", "versioning");
                String versioning = xml(verXml, "Status");
                // A bucket that never had versioning configured returns no Status element, which
                // is shown as "Disabled".
                if (versioning.isBlank()) versioning = "Disabled";

                return ToolResult.ok("Bucket **" + bucket + "**:\n"
                        + "- Location: " + location + "\n"
                        + "- Versioning: " + versioning + "\n");
            } catch (Exception e) {
                return ToolResult.fail("Failed to get bucket info: " + e.getMessage());
            }
        }
    }

    // ── Helpers ──────────────────────────────────────────────────

    private static String formatSize(long bytes) {
        // Each threshold is a power of 1024 with one decimal; for example 1536 gives "1.5 KB" and
        // 5242880 gives "5.0 MB". String.format uses the default locale, so the decimal separator
        // can vary.
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        if (bytes < 1024L * 1024 * 1024) return String.format("%.1f MB", bytes / (1024.0 * 1024));
        return String.format("%.1f GB", bytes / (1024.0 * 1024 * 1024));
    }

}
