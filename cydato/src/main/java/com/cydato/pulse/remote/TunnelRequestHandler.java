/*
 * Relays HTTP requests that arrive as JSON frames over the cloud WebSocket to the local embedded
 * server, and answers each one with a JSON response frame. handle decodes and size-checks the
 * payload on the caller's thread, then hands the rest to the dispatcher. dispatch checks the
 * bearer token's device against the paired-device store unless the path is the redeem path, and
 * doLoopback then replays the request on loopback with attribution headers set from what was
 * verified. Every outcome, success or error, is reported through Sender.send as a tunnel-response
 * envelope built by TunnelResponse.
 */
package com.cydato.pulse.remote;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.cydato.pulse.persistence.stores.PairedDeviceStore;
import com.cydato.pulse.security.JwtService;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executes relayed cloud requests against the embedded HTTP server on
 * loopback and returns a response envelope for Cloud to send back to
 * the matching browser.
 *
 * <p>Inbound flow:
 * <pre>
 *   Browser  ─HTTPS→  Cloud WS  ─JSON over WS→  Desktop  ─loopback HTTP→  Server
 *   Browser  ←───────────  Cloud WS  ←─response envelope─  Desktop
 * </pre>
 *
 * <ul>
 *   <li>Targets the single embedded server on loopback.</li>
 *   <li>No request/response streaming. Bodies are capped at {@value #MAX_BODY_BYTES}
 *       bytes.</li>
 * </ul>
 */
public final class TunnelRequestHandler
{

    private static final Logger log = LoggerFactory.getLogger(TunnelRequestHandler.class);

    /**
     * Shared by all threads and only used to build outgoing envelopes in TunnelResponse.encode.
     * Jackson's ObjectMapper is thread-safe once configured, which matters because encode runs on
     * dispatcher threads.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /** Path that is forwarded without a bearer check. */
    public static final String REDEEM_PATH = "/api/pulse/remote-access/redeem";

    /** Headers carrying attribution through to the loopback handler. */
    public static final String HEADER_REMOTE_DEVICE = "X-Pulse-Remote-Device-Id";
    /**
     * doLoopback strips both headers from whatever the relayed request carries, then sets them
     * itself from the room id and the verified device id, so the loopback handler can rely on
     * their values.
     */
    public static final String HEADER_REMOTE_ROOM   = "X-Pulse-Remote-Room-Id";

    /** Hard cap on inbound body size. Beyond this we 413 the request. */
    private static final int MAX_BODY_BYTES = 96 * 1024;

    /** Hard cap on outbound response body. Bigger responses get truncated
     *  with an X-Pulse-Truncated: true header. */
    private static final int MAX_RESPONSE_BYTES = 256 * 1024;

    /**
     * Request paths are resolved against this. decode only accepts paths that start with a single
     * '/', so every resolved target keeps this URI's scheme, host and port.
     */
    private final URI                                loopbackBase;
    private final PairedDeviceStore                  deviceStore;
    private final JwtService                         jwtService;
    /**
     * The public constructor builds this client with redirects disabled, so a 3xx from loopback is
     * passed back to the browser unchanged.
     */
    private final HttpClient                         http;
    /**
     * Runs dispatch, so handle returns as soon as the work is queued.
     */
    private final Executor                           dispatcher;

    /**
     * @param loopbackBase  base URI of the embedded loopback server.
     * @param deviceStore   used to reject revoked or unknown devices.
     * @param jwtService    used to extract the device id from the inbound
     *                      bearer so revoked devices never reach the loopback.
     * @param dispatcher    pool that runs the actual loopback HTTP calls.
     */
    public TunnelRequestHandler(URI loopbackBase,
                                PairedDeviceStore deviceStore,
                                JwtService jwtService,
                                Executor dispatcher)
    {
        // The 2-second connect timeout limits how long an unreachable loopback server holds a
        // dispatcher thread before the request fails as a 502. The 20-second per-request timeout
        // is set separately in doLoopback.
        this(loopbackBase, deviceStore, jwtService, dispatcher,
             HttpClient.newBuilder()
                     .connectTimeout(Duration.ofSeconds(2))
                     .followRedirects(HttpClient.Redirect.NEVER)
                     .build());
    }

    /** Test-friendly ctor that lets a stub HttpClient through. */
    TunnelRequestHandler(URI loopbackBase,
                         PairedDeviceStore deviceStore,
                         JwtService jwtService,
                         Executor dispatcher,
                         HttpClient http)
    {
        // All five collaborators are required. A null fails here with the parameter name, rather
        // than later on a dispatcher thread.
        this.loopbackBase = Objects.requireNonNull(loopbackBase, "loopbackBase");
        this.deviceStore  = Objects.requireNonNull(deviceStore, "deviceStore");
        this.jwtService   = Objects.requireNonNull(jwtService, "jwtService");
        this.dispatcher   = Objects.requireNonNull(dispatcher, "dispatcher");
        this.http         = Objects.requireNonNull(http, "http");
    }

    /**
     * Handle one inbound {@code tunnel-request} frame.
     *
     * @param roomId  the room this request arrived on — used as
     *                {@code X-Pulse-Remote-Room-Id} on the loopback call so
     *                handlers can attribute the action to the right pairing.
     * @param payload the {@code payload} object from the envelope.
     * @param sender  outbound WS sender.
     */
    public void handle(String roomId, JsonNode payload, Sender sender)
    {
        final TunnelRequest req;
        try
        {
            // decode signals every shape problem with IllegalArgumentException, so this one catch
            // covers missing fields, bad paths and bad base64.
            req = TunnelRequest.decode(payload);
        }
        catch (IllegalArgumentException e)
        {
            log.warn("rejecting malformed tunnel request: {}", e.getMessage());
            // The request id is not known yet, so the error envelope goes out without an id field;
            // encode omits id when it is null.
            sender.send(TunnelResponse.error(null, 400, "malformed tunnel envelope: " + e.getMessage()).encode());
            return;
        }

        // Body-size cap. Streamed bodies aren't supported.
        if (req.bodyBytes != null && req.bodyBytes.length > MAX_BODY_BYTES)
        {
            // Checked before queuing, so an oversized body never takes a dispatcher slot. The cap
            // applies to decoded bytes: 96 KiB is 98,304 bytes, so a 98,305-byte body gets a 413
            // here.
            sender.send(TunnelResponse.error(req.id, 413,
                    "request body exceeds " + MAX_BODY_BYTES + " bytes").encode());
            return;
        }

        // Dispatch off the WS reader thread so a slow request doesn't block
        // subsequent inbound frames.
        dispatcher.execute(() -> dispatch(roomId, req, sender));
    }

    /**
     * Runs on a dispatcher thread. The outer catch turns any exception from the checks or the
     * loopback call into a 502 envelope.
     */
    private void dispatch(String roomId, TunnelRequest req, Sender sender)
    {
        // Stays null for the redeem path, which makes doLoopback leave out the device header.
        String deviceId = null;
        try
        {
            // The redeem path is forwarded without a bearer check.
            if (!REDEEM_PATH.equals(req.path))
            {
                // A missing Authorization header, or one using a scheme other than Bearer, yields
                // null and is answered with 401 before any token parsing.
                String token = bearer(req.headers);
                if (token == null)
                {
                    sender.send(TunnelResponse.error(req.id, 401, "Bearer token required").encode());
                    return;
                }
                // A null result is answered with 401 below. Anything extractDeviceId throws goes
                // to the outer catch and is answered with 502 instead.
                deviceId = jwtService.extractDeviceId(token);
                if (deviceId == null)
                {
                    sender.send(TunnelResponse.error(req.id, 401, "token not bound to a device").encode());
                    return;
                }
                // Revocation gate.
                Optional<PairedDevice> device = deviceStore.findById(deviceId);
                // A device that exists but is no longer active is treated exactly like an unknown
                // one: 403, and no loopback call is made.
                if (device.isEmpty() || !device.get().isActive())
                {
                    sender.send(TunnelResponse.error(req.id, 403, "device revoked or unknown").encode());
                    return;
                }
                // A failed last-seen update is only logged at debug level, so this bookkeeping
                // step never blocks a request that has already passed the checks.
                try { deviceStore.touchLastSeen(deviceId); } catch (RuntimeException ex)
                {
                    log.debug("touchLastSeen failed device={}: {}", deviceId, ex.getMessage());
                }
            }

            // Any status returned by loopback, including 4xx and 5xx, is relayed as a normal
            // response. Only exceptions such as a timeout, a refused connection or an interruption
            // become 502.
            HttpResponse<byte[]> resp = doLoopback(req, roomId, deviceId);
            sender.send(TunnelResponse.from(req.id, resp).encode());
        }
        catch (Exception e)
        {
            log.warn("tunnel dispatch failed roomId={} path={}: {}", roomId, req.path, e.toString());
            // Only the exception's simple class name goes back to Cloud; the full text stays in
            // the local log.
            sender.send(TunnelResponse.error(req.id, 502, "dispatch failed: " + e.getClass().getSimpleName()).encode());
        }
    }

    /**
     * Builds and sends one blocking HTTP request. The caller passes a null deviceId when no bearer
     * check was made.
     */
    private HttpResponse<byte[]> doLoopback(TunnelRequest req, String roomId, String deviceId)
            throws IOException, InterruptedException
    {
        // The absolute path replaces the base path and keeps its own query string, while the
        // scheme, host and port come from loopbackBase.
        URI target = loopbackBase.resolve(req.path);
        // The 20-second limit covers the whole exchange. When it expires, send throws
        // HttpTimeoutException, an IOException, which dispatch reports as 502.
        HttpRequest.Builder builder = HttpRequest.newBuilder(target)
                .timeout(Duration.ofSeconds(20));

        if (req.headers != null)
        {
            // Headers are replayed in the order decode read them, with one value per name because
            // decode stores them in a map.
            for (var e : req.headers.entrySet())
            {
                String name = e.getKey();
                // Hop-by-hop headers describe the browser-to-cloud connection and must not be
                // replayed on the loopback connection.
                if (isHopByHop(name))         continue;
                if (isInternalAttribution(name)) continue; // we set these ourselves
                if (isRestrictedJdkHeader(name))   continue; // JDK manages these
                builder.header(name, e.getValue());
            }
        }
        // Attribution headers always reflect what was verified here —
        // never forward what Cloud claims.
        if (deviceId != null) builder.header(HEADER_REMOTE_DEVICE, deviceId);
        // The room header is set on every request, including redeem requests that carry no device
        // header.
        builder.header(HEADER_REMOTE_ROOM, roomId);

        // A body that decode left null (absent, non-textual or empty) is sent as no body.
        HttpRequest.BodyPublisher body = req.bodyBytes == null
                ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofByteArray(req.bodyBytes);

        // GET and DELETE are sent without a body even when one was decoded. Every other method,
        // HEAD and custom verbs included, is sent with the body publisher chosen above.
        switch (req.method.toUpperCase())
        {
            case "GET"    -> builder.GET();
            case "DELETE" -> builder.DELETE();
            default       -> builder.method(req.method.toUpperCase(), body);
        }

        // Blocks until the whole response body is in memory. Truncation to MAX_RESPONSE_BYTES only
        // happens afterwards, in TunnelResponse.from.
        return http.send(builder.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    /**
     * Returns the value of the first Authorization header, matched case-insensitively, that starts
     * with the 7-character prefix "Bearer " in any case, with the prefix removed and the rest
     * trimmed. For example, "bearer  abc " yields "abc". A header with another scheme is skipped
     * and the search continues.
     */
    private static String bearer(Map<String, String> headers)
    {
        if (headers == null) return null;
        for (var e : headers.entrySet())
        {
            if ("authorization".equalsIgnoreCase(e.getKey()))
            {
                String v = e.getValue();
                if (v != null && v.regionMatches(true, 0, "Bearer ", 0, 7))
                    return v.substring(7).trim();
            }
        }
        return null;
    }

    private static boolean isHopByHop(String name)
    {
        // Lower-casing first makes the match case-insensitive, so "Connection" and "CONNECTION"
        // are both dropped.
        return switch (name.toLowerCase())
        {
            case "connection", "transfer-encoding", "keep-alive",
                 "proxy-authenticate", "proxy-authorization",
                 "te", "trailers", "upgrade" -> true;
            default -> false;
        };
    }

    private static boolean isInternalAttribution(String name)
    {
        // Case-insensitive, so a relayed header in any capitalisation is still removed and cannot
        // end up beside the verified value.
        return HEADER_REMOTE_DEVICE.equalsIgnoreCase(name)
            || HEADER_REMOTE_ROOM.equalsIgnoreCase(name);
    }

    /**
     * Headers the JDK's {@code HttpClient} manages itself and refuses to let
     * us set explicitly. We strip them rather than letting one bad header
     * blow up the whole loopback dispatch.
     *
     * <p>The Host header from the browser is useless here — we're talking to
     * loopback, and the JDK sets Host on its own.</p>
     */
    private static boolean isRestrictedJdkHeader(String name)
    {
        // Case-insensitive. The client sets Content-Length itself from the body publisher, and
        // Host from the target URI.
        return switch (name.toLowerCase())
        {
            case "host", "content-length", "expect" -> true;
            default -> false;
        };
    }

    /** Forwards a fully-formed JSON envelope to the cloud WS. */
    @FunctionalInterface
    public interface Sender
    {
        /**
         * Called on the WS reader thread for decode and size errors and on dispatcher threads for
         * everything else. An implementation can therefore be called from several threads at once
         * when the dispatcher has more than one thread.
         */
        void send(String jsonEnvelope);
    }

    // ─── Inner types ────────────────────────────────────────────────────

    static final class TunnelRequest
    {
        /**
         * Echoed as payload.id in the response envelope so that Cloud can match the reply to its
         * request.
         */
        final String id;
        final String method;
        final String path;
        /**
         * Never null after decode, but it may be empty. Only header values that are JSON strings
         * are kept.
         */
        final Map<String, String> headers;
        /**
         * Null when the body was absent, not a JSON string, or an empty string; otherwise it holds
         * the base64-decoded bytes.
         */
        final byte[] bodyBytes;

        private TunnelRequest(String id, String method, String path,
                              Map<String, String> headers, byte[] bodyBytes)
        {
            this.id        = id;
            this.method    = method;
            this.path      = path;
            this.headers   = headers;
            this.bodyBytes = bodyBytes;
        }

        static TunnelRequest decode(JsonNode payload)
        {
            // A JSON null, array or scalar payload is rejected the same way as a missing one.
            if (payload == null || !payload.isObject())
                throw new IllegalArgumentException("payload must be a JSON object");

            // Each of these must be a JSON string. A number, a null or a missing key reads as
            // null, and the request is then rejected.
            String id     = textOrNull(payload, "id");
            String method = textOrNull(payload, "method");
            String path   = textOrNull(payload, "path");
            if (id == null || method == null || path == null)
                throw new IllegalArgumentException("id, method, path are required");
            // path must be origin-form (begins with /) so URI.resolve works.
            if (!path.startsWith("/"))
                throw new IllegalArgumentException("path must begin with '/'");
            // A leading "//" would resolve to another host instead of loopback.
            if (path.startsWith("//"))
                throw new IllegalArgumentException("path must not begin with '//'");

            // LinkedHashMap keeps the header order from the JSON object, and doLoopback replays
            // headers in that order.
            Map<String, String> headers = new LinkedHashMap<>();
            JsonNode hs = payload.path("headers");
            // path() returns a missing node rather than null, so a missing or non-object headers
            // field just leaves the map empty.
            if (hs.isObject())
            {
                Iterator<Map.Entry<String, JsonNode>> it = hs.fields();
                while (it.hasNext())
                {
                    Map.Entry<String, JsonNode> e = it.next();
                    // Non-string header values such as numbers or arrays are dropped without
                    // rejecting the request.
                    if (e.getValue().isTextual())
                        headers.put(e.getKey(), e.getValue().asText());
                }
            }

            byte[] body = null;
            JsonNode b = payload.path("body");
            // This uses the standard base64 alphabet, not the URL-safe one; each 4-character group
            // decodes to 3 bytes.
            if (b.isTextual() && !b.asText().isEmpty())
            {
                try { body = Base64.getDecoder().decode(b.asText()); }
                catch (IllegalArgumentException ex)
                { throw new IllegalArgumentException("body is not valid base64"); }
            }
            return new TunnelRequest(id, method, path, headers, body);
        }

        /**
         * Returns null for a missing, null or non-string value. An empty string is returned as it
         * is.
         */
        private static String textOrNull(JsonNode node, String key)
        {
            JsonNode v = node.path(key);
            return v.isTextual() ? v.asText() : null;
        }
    }

    static final class TunnelResponse
    {
        private final String id;
        private final int    status;
        private final Map<String, String> headers;
        private final byte[] body;
        private final String errorReason; // set only for error responses

        private TunnelResponse(String id, int status,
                               Map<String, String> headers, byte[] body,
                               String errorReason)
        {
            this.id          = id;
            this.status      = status;
            this.headers     = headers;
            this.body        = body;
            this.errorReason = errorReason;
        }

        /**
         * Wraps a loopback response, copying its status and the first value of each header.
         */
        static TunnelResponse from(String id, HttpResponse<byte[]> resp)
        {
            byte[] body = resp.body();
            // A body over 256 KiB (262,144 bytes) is cut to exactly that length. For example, a
            // 300,000-byte body loses its last 37,856 bytes, and the status code stays the same.
            if (body != null && body.length > MAX_RESPONSE_BYTES)
            {
                // Truncate; surface the trimmed flag so the caller knows
                // the body isn't complete.
                body = Arrays.copyOf(body, MAX_RESPONSE_BYTES);
                // collectHeaders returns a fresh mutable map, so the truncation flag can be added
                // without touching the response object.
                LinkedHashMap<String, String> hs = collectHeaders(resp);
                hs.keySet().removeIf(k -> "content-length".equalsIgnoreCase(k));
                hs.put("X-Pulse-Truncated", "true");
                return new TunnelResponse(id, resp.statusCode(), hs, body, null);
            }
            return new TunnelResponse(id, resp.statusCode(), collectHeaders(resp), body, null);
        }

        static TunnelResponse error(String id, int status, String reason)
        {
            // Double quotes in the reason become single quotes before the reason is placed inside
            // the JSON body text. The unchanged reason also goes out separately as the envelope's
            // error field.
            byte[] body = ("{\"error\":\"" + reason.replace("\"", "'") + "\"}")
                    .getBytes(StandardCharsets.UTF_8);
            return new TunnelResponse(id, status, Map.of("Content-Type", "application/json"),
                    body, reason);
        }

        String encode()
        {
            ObjectNode root = JSON.createObjectNode();
            // Builds the envelope {type, payload{id, status, headers, body, error}}, where id and
            // error appear only when they are set.
            root.put("type", "tunnel-response");
            ObjectNode payload = root.putObject("payload");
            if (id != null) payload.put("id", id);
            payload.put("status", status);
            ObjectNode hs = payload.putObject("headers");
            if (headers != null) headers.forEach(hs::put);
            // body is always present: base64 text, or an empty string when the body is null or has
            // zero length.
            if (body != null && body.length > 0)
                payload.put("body", Base64.getEncoder().encodeToString(body));
            else
                payload.put("body", "");
            if (errorReason != null)
                payload.put("error", errorReason);
            // A serialisation failure is rethrown unchecked. Inside dispatch, the catch then sends
            // a second, error envelope.
            try { return JSON.writeValueAsString(root); }
            catch (JsonProcessingException e)
            { throw new IllegalStateException(e); }
        }

        private static LinkedHashMap<String, String> collectHeaders(HttpResponse<byte[]> resp)
        {
            LinkedHashMap<String, String> out = new LinkedHashMap<>();
            // A header that was sent several times, such as Set-Cookie, keeps only its first value
            // here.
            resp.headers().map().forEach((k, vs) ->
            {
                // Drop pseudo-headers; keep the first value of the rest.
                if (k == null || k.startsWith(":")) return;
                if (!vs.isEmpty()) out.put(k, vs.get(0));
            });
            return out;
        }
    }
}
