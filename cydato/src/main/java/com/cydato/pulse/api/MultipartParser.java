package com.cydato.pulse.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Tiny zero-dep multipart/form-data parser.
 *
 * <p>Handles the most common HTML form / curl file-upload shapes:
 * <ul>
 *   <li>An arbitrary boundary inside a quoted or unquoted Content-Type.</li>
 *   <li>One or more parts, each with {@code Content-Disposition} +
 *       optional {@code Content-Type} headers.</li>
 *   <li>Part bodies of arbitrary binary content (no re-encoding).</li>
 * </ul>
 *
 * <p>Explicit non-goals:
 * <ul>
 *   <li>Nested {@code multipart/mixed} parts inside a part.</li>
 *   <li>Content-Transfer-Encoding other than binary pass-through.</li>
 *   <li>Streaming. The full body is buffered — callers enforce a size
 *       ceiling via {@code maxBytes}.</li>
 * </ul>
 */
public final class MultipartParser {

    private MultipartParser() {}

    /**
     * A single part of a multipart body.
     *
     * @param name        {@code name="..."} from {@code Content-Disposition} (or null)
     * @param filename    {@code filename="..."} (or null — present only for file uploads)
     * @param contentType part's own Content-Type header (null for plain form fields)
     * @param body        raw part bytes
     */
    public record Part(String name, String filename, String contentType, byte[] body) {
        /**
         * A blank or whitespace-only filename counts as a plain form field, not a file.
         */
        public boolean isFile() { return filename != null && !filename.isBlank(); }
        /**
         * Always decodes as UTF-8, whatever the part's own Content-Type says.
         */
        public String asString() { return new String(body, StandardCharsets.UTF_8); }
    }

    /** Thrown when the payload exceeds {@code maxBytes}. */
    public static final class PayloadTooLargeException extends IOException {
        public PayloadTooLargeException(long limit) { super("multipart body exceeds " + limit + " bytes"); }
    }

    /** Thrown when the body is syntactically broken (missing boundary, etc). */
    public static final class MalformedMultipartException extends IOException {
        public MalformedMultipartException(String msg) { super(msg); }
    }

    /**
     * Parse a multipart/form-data body.
     *
     * @param contentType the full {@code Content-Type} header (must include
     *                    {@code boundary=...})
     * @param input       the request body stream
     * @param maxBytes    hard ceiling on body size — beyond which the
     *                    parser throws {@link PayloadTooLargeException}
     */
    public static List<Part> parse(String contentType, InputStream input, long maxBytes)
            throws IOException {
        Objects.requireNonNull(input, "input");
        if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
            throw new MalformedMultipartException("Content-Type is not multipart/*");
        }
        String boundary = extractBoundary(contentType);
        // The delimiter on the wire is "--" plus the boundary. ISO-8859-1 maps each char to one
        // byte, so boundary "abc" gives the 5-byte needle "--abc".
        byte[] boundaryBytes = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);

        // The whole body is buffered before any scanning, so an oversized payload fails before a
        // single part is built.
        byte[] body = readAllCapped(input, maxBytes);
        List<Part> parts = new ArrayList<>();

        // Any preamble before the first delimiter is skipped.
        int cursor = indexOf(body, boundaryBytes, 0);
        if (cursor < 0) {
            throw new MalformedMultipartException("Opening boundary not found");
        }
        cursor += boundaryBytes.length;
        // Eat CRLF after opening boundary.
        cursor = skipLineTerminator(body, cursor);

        while (cursor < body.length) {
            // Find end of headers
            int headerEnd = indexOf(body, new byte[]{13, 10, 13, 10}, cursor);
            int headerTerminatorLen = 4;
            // Falls back to LF LF only when no CRLF CRLF occurs anywhere after the cursor.
            if (headerEnd < 0) {
                // Tolerate single LF line endings.
                headerEnd = indexOf(body, new byte[]{10, 10}, cursor);
                headerTerminatorLen = 2;
            }
            if (headerEnd < 0) {
                throw new MalformedMultipartException("Missing header/body separator");
            }
            String headerBlock = new String(body, cursor, headerEnd - cursor, StandardCharsets.ISO_8859_1);
            Map<String, String> headers = parseHeaders(headerBlock);

            int bodyStart = headerEnd + headerTerminatorLen;
            int nextBoundary = indexOf(body, boundaryBytes, bodyStart);
            if (nextBoundary < 0) {
                throw new MalformedMultipartException("Closing boundary not found");
            }
            // The part body ends right before the CRLF that precedes the boundary.
            int bodyEnd = nextBoundary;
            // Drop the one line break that belongs to the delimiter, CRLF first and then bare LF.
            // For example "data\r\n--abc" yields the body "data".
            if (bodyEnd >= 2 && body[bodyEnd - 2] == 13 && body[bodyEnd - 1] == 10) {
                bodyEnd -= 2;
            } else if (bodyEnd >= 1 && body[bodyEnd - 1] == 10) {
                bodyEnd -= 1;
            }

            byte[] partBody = new byte[bodyEnd - bodyStart];
            System.arraycopy(body, bodyStart, partBody, 0, partBody.length);

            // parseHeaders lowercases keys, so lookups must use lowercase names. A missing
            // disposition gives "", so name and filename come back null.
            String disposition = headers.getOrDefault("content-disposition", "");
            String name = paramOf(disposition, "name");
            String filename = paramOf(disposition, "filename");
            String type = headers.getOrDefault("content-type", null);

            parts.add(new Part(name, filename, type, partBody));

            // Move past boundary + CRLF (or "--" for terminal boundary)
            cursor = nextBoundary + boundaryBytes.length;
            // "--" right after a delimiter marks the closing boundary, and anything after it is
            // ignored. Without one, the loop ends once the cursor reaches the end of the body.
            if (cursor + 2 <= body.length && body[cursor] == '-' && body[cursor + 1] == '-') {
                break; // terminal boundary
            }
            cursor = skipLineTerminator(body, cursor);

        }
        return parts;
    }

    private static String extractBoundary(String contentType) throws MalformedMultipartException {
        String needle = "boundary=";
        int idx = contentType.toLowerCase(Locale.ROOT).indexOf(needle);
        if (idx < 0) throw new MalformedMultipartException("Boundary missing from Content-Type");
        // Takes everything after "boundary=" to the end of the header.
        String boundary = contentType.substring(idx + needle.length()).trim();
        // Strip trailing parameters like "; charset=..."
        int semi = boundary.indexOf(';');
        if (semi >= 0) boundary = boundary.substring(0, semi).trim();
        // Quotes are removed only when the value both starts and ends with one.
        if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() >= 2) {
            boundary = boundary.substring(1, boundary.length() - 1);
        }
        if (boundary.isEmpty()) throw new MalformedMultipartException("Empty boundary");
        return boundary;
    }

    private static byte[] readAllCapped(InputStream in, long maxBytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        long total = 0;
        int n;
        while ((n = in.read(buf)) != -1) {
            total += n;
            // The cap is checked before writing. With maxBytes 10000, reads of 8192 and then 8192
            // make total 16384, which throws before the second chunk is stored.
            if (total > maxBytes) throw new PayloadTooLargeException(maxBytes);
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> parseHeaders(String block) {
        Map<String, String> h = new HashMap<>();
        // Accepts CRLF or LF. Lines without a colon are dropped, and a repeated header keeps its
        // last value.
        for (String line : block.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon < 0) continue;
            String key = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            String value = line.substring(colon + 1).trim();
            h.put(key, value);
        }
        return h;
    }

    /** Extract a parameter value from a Content-Disposition-ish header. Supports
     *  both {@code name="quoted"} and {@code name=unquoted}. */
    private static String paramOf(String headerValue, String param) {
        if (headerValue == null) return null;
        String needle = param + "=";
        // The parameter name matches case-insensitively; the value keeps its original case.
        String lower = headerValue.toLowerCase(Locale.ROOT);
        int idx = lower.indexOf(needle);
        while (idx > 0 && Character.isLetterOrDigit(lower.charAt(idx - 1))) {
            idx = lower.indexOf(needle, idx + 1);
        }
        if (idx < 0) return null;
        int start = idx + needle.length();
        if (start >= headerValue.length()) return null;
        char first = headerValue.charAt(start);
        if (first == '"') {
            int end = headerValue.indexOf('"', start + 1);
            // A quoted value with no closing quote yields null.
            if (end < 0) return null;
            return headerValue.substring(start + 1, end);
        }
        int end = start;
        // An unquoted value ends at the first ';' or space, or at the end of the header.
        while (end < headerValue.length()
                && headerValue.charAt(end) != ';' && headerValue.charAt(end) != ' ') end++;
        return headerValue.substring(start, end);
    }

    private static int indexOf(byte[] haystack, byte[] needle, int from) {
        outer:
        for (int i = from; i <= haystack.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static int skipLineTerminator(byte[] body, int cursor) {
        // Consumes CRLF, a lone LF or a lone CR. The cursor is unchanged when neither is present.
        if (cursor < body.length && body[cursor] == '\r') cursor++;
        if (cursor < body.length && body[cursor] == '\n') cursor++;
        return cursor;
    }
}
