/*
 * Sends one job application per tool call as an e-mail, speaking SMTP directly over a socket.
 * initialize reads the server settings into fields and sets connected, which execute checks and
 * shutdown clears. SubmitEmailTool validates the parameters, optionally loads the CV file, and
 * calls send. send opens a plain or TLS connection, upgrades it with STARTTLS when configured,
 * logs in with AUTH LOGIN and streams a MIME message built in memory. command and expect pair each
 * SMTP command with a check of the reply code, so any unexpected answer aborts with an IOException
 * that execute turns into a failed ToolResult.
 */
package com.cydato.pulse.mcp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Job-apply via SMTP — emails a job application (cover letter as the body, CV attached) to a
 * recruiter address. The e-mail counterpart of {@link JobApplyWebhookPlugin}: the terminal
 * sink of auto-apply pipelines for postings that take applications by e-mail.
 */
public final class JobApplyEmailPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(JobApplyEmailPlugin.class);
    /** Maximum CV attachment size (10 MiB). */
    private static final long MAX_ATTACHMENT_BYTES = 10L * 1024 * 1024;

    private String host;
    private int port;
    private String username;
    private String password;
    private String fromAddress;
    private String fromName;
    private String security;
    /**
     * Volatile, so the value written by initialize or shutdown is seen by tool calls running on
     * other threads.
     */
    private volatile boolean connected;

    @Override public String pluginId()    { return "job-apply-email"; }
    @Override public String displayName() { return "Job Apply (SMTP email)"; }
    @Override public String description() {
        return "Emails a job application with the CV attached through your SMTP server. Used as the terminal "
                + "sink of the job-matcher-auto-apply template for postings that accept applications by e-mail.";
    }
    @Override public boolean isConnected() { return connected; }

    @Override
    public List<ConfigField> getConfigFields() {
        return List.of(
                ConfigField.text("host", "SMTP host", "smtp.gmail.com / smtp.office365.com"),
                ConfigField.text("port", "SMTP port", "587 (STARTTLS) or 465 (SSL)"),
                ConfigField.text("username", "SMTP username", "usually your email address"),
                ConfigField.password("password", "SMTP password / app password",
                        "https://support.google.com/accounts/answer/185833"),
                ConfigField.text("fromAddress", "From address", "you@example.com"),
                ConfigField.text("fromName", "From display name", "Your Name"),
                ConfigField.text("security", "Security mode", "'starttls' (default), 'ssl' or 'none'"));
    }

    @Override
    public void initialize(Map<String, String> config) {
        this.host = PluginHttp.require(config, "host");
        String p = config.getOrDefault("port", "").trim();
        // A missing or blank port falls back to 587 even in ssl mode; a non-numeric value makes
        // initialize throw NumberFormatException.
        this.port = p.isEmpty() ? 587 : Integer.parseInt(p);
        this.username = PluginHttp.require(config, "username");
        this.password = PluginHttp.require(config, "password");
        String from = config.getOrDefault("fromAddress", "").trim();
        // With no fromAddress, the SMTP username is used as both the MAIL FROM address and the
        // From header.
        this.fromAddress = from.isEmpty() ? username : from;
        this.fromName = config.getOrDefault("fromName", "").trim();
        String sec = config.getOrDefault("security", "").trim().toLowerCase(Locale.ROOT);
        // Any value other than ssl or none, including a misspelling or blank, becomes starttls.
        this.security = sec.equals("ssl") || sec.equals("none") ? sec : "starttls";
        this.connected = true;
        log.info("JobApplyEmail plugin initialised (host={}:{}, security={})", host, port, security);
    }

    @Override public List<McpTool> getTools() { return List.of(new SubmitEmailTool()); }
    @Override public void shutdown() { this.connected = false; }

    /** MIME type from a file name's extension; application/octet-stream when unknown. */
    static String guessMimeType(String fileName) {
        // A null name counts as empty and yields application/octet-stream; matching is
        // case-insensitive, so "CV.PDF" gives application/pdf.
        String n = fileName == null ? "" : fileName.toLowerCase(Locale.ROOT);
        if (n.endsWith(".pdf")) return "application/pdf";
        if (n.endsWith(".docx")) return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        if (n.endsWith(".doc")) return "application/msword";
        if (n.endsWith(".odt")) return "application/vnd.oasis.opendocument.text";
        if (n.endsWith(".rtf")) return "application/rtf";
        if (n.endsWith(".txt")) return "text/plain";
        if (n.endsWith(".md")) return "text/markdown";
        if (n.endsWith(".html") || n.endsWith(".htm")) return "text/html";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        return "application/octet-stream";
    }

    private final class SubmitEmailTool implements McpTool {
        @Override public String name() { return "jobApply.submit_email"; }
        @Override public String description() {
            return "Email a job application: 'to' (recruiter address), subject, body (cover letter) and an "
                    + "optional cvPath attached to the message. Returns {delivered, to, subject, attachmentName}.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("to", "string", "Recruiter / application e-mail address", true),
                    new ParameterDef("subject", "string", "Subject (e.g. 'Application — Senior Engineer')", true),
                    new ParameterDef("body", "string", "Cover letter (plain text)", true),
                    new ParameterDef("cvPath", "string", "Absolute path of the CV file to attach", false),
                    new ParameterDef("replyTo", "string", "Reply-To address (default: the from address)", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            if (!connected) return ToolResult.fail("job-apply-email plugin not initialised");
            // Header-bound values pass through oneLine, so a value cannot begin a new header line
            // or SMTP command; the body is base64-encoded later and needs no such step.
            String to = oneLine(PluginHttp.str(params, "to"));
            String subject = oneLine(PluginHttp.str(params, "subject"));
            String body = PluginHttp.str(params, "body");
            // Checked after oneLine, so a to or subject made only of whitespace and newlines
            // counts as missing.
            if (to.isEmpty() || subject.isEmpty() || body.isEmpty()) return ToolResult.fail("to, subject and body are required");
            String replyTo = oneLine(PluginHttp.str(params, "replyTo"));
            String cvPathStr = PluginHttp.str(params, "cvPath");
            byte[] cv = null;
            String cvName = null;
            if (!cvPathStr.isEmpty()) {
                Path cvPath = Path.of(cvPathStr);
                try {
                    // isRegularFile is false for a missing path and for a directory, so both fail
                    // here before the size check.
                    if (!Files.isRegularFile(cvPath)) return ToolResult.fail("cvPath does not point to a readable file: " + cvPathStr);
                    if (Files.size(cvPath) > MAX_ATTACHMENT_BYTES) {
                        return ToolResult.fail("CV attachment exceeds " + (MAX_ATTACHMENT_BYTES / (1024 * 1024)) + " MB limit");
                    }
                    cv = Files.readAllBytes(cvPath);
                } catch (IOException e) {
                    return ToolResult.fail("Failed to read cvPath: " + e.getMessage());
                }
                // The last path element becomes the attachment's name and filename, and picks its
                // Content-Type through guessMimeType.
                cvName = cvPath.getFileName().toString();
            }
            try {
                send(to, subject, body, replyTo, cvName, cv);
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("delivered", true);
                out.put("to", to);
                out.put("subject", subject);
                if (cvName != null) out.put("attachmentName", cvName);
                log.info("jobApply.submit_email: to={} subject='{}' attachment={}", to, subject, cvName);
                return PluginHttp.okJson(out);
            } catch (Exception e) {
                log.warn("jobApply.submit_email failed for to={}: {}", to, e.getMessage());
                return ToolResult.fail("SMTP send failed: " + e.getMessage());
            }
        }
    }

    /**
     * Each run of CR and LF characters collapses to one space, e.g. "a\r\n\r\nb" becomes "a b".
     */
    private static String oneLine(String s) { return s.replaceAll("[\\r\\n]+", " ").trim(); }

    private static String encodeHeader(String s) {
        // Pure ASCII goes through unchanged; anything else becomes a base64 encoded-word, e.g.
        // "Café" becomes "=?UTF-8?B?Q2Fmw6k=?=".
        boolean ascii = s.chars().allMatch(c -> c < 128);
        return ascii ? s : "=?UTF-8?B?" + Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8)) + "?=";
    }

    private void send(String to, String subject, String body, String replyTo, String cvName, byte[] cv) throws IOException {
        // In ssl mode TLS starts with the first byte; otherwise the connection begins in
        // plaintext, is upgraded below for starttls, and stays plaintext for none.
        Socket socket = "ssl".equals(security)
                ? verifyHost((SSLSocket) SSLSocketFactory.getDefault().createSocket(host, port)) : new Socket(host, port);
        try {
            // Each readLine in expect waits at most 30 seconds; a silent server raises
            // SocketTimeoutException.
            socket.setSoTimeout(30_000);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
            expect(in, "220");
            command(out, in, "EHLO pulse", "250");
            if ("starttls".equals(security)) {
                command(out, in, "STARTTLS", "220");
                // Layers TLS over the already connected socket; the true flag makes closing tls
                // also close the underlying socket, which matters because finally closes only the
                // current socket variable.
                SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                        .createSocket(socket, host, port, true);
                // Hostname checking has to be set before startHandshake for the handshake to
                // enforce it.
                verifyHost(tls);
                tls.startHandshake();
                socket = tls;
                in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
                command(out, in, "EHLO pulse", "250");
            }
            // The server prompts with 334 for the base64 username and password and answers 235
            // when the login succeeds.
            command(out, in, "AUTH LOGIN", "334");
            command(out, in, b64(username), "334");
            command(out, in, b64(password), "235");
            command(out, in, "MAIL FROM:<" + fromAddress + ">", "250");
            command(out, in, "RCPT TO:<" + to + ">", "250");
            command(out, in, "DATA", "354");

            // The hyphen in the boundary never occurs in base64 output, so no encoded line can be
            // mistaken for it.
            String boundary = "pulse-" + UUID.randomUUID();
            StringBuilder msg = new StringBuilder();
            msg.append("From: ").append(fromName.isEmpty() ? "" : encodeHeader(fromName) + " ")
                    .append('<').append(fromAddress).append(">\r\n");
            msg.append("To: <").append(to).append(">\r\n");
            if (!replyTo.isEmpty()) msg.append("Reply-To: <").append(replyTo).append(">\r\n");
            msg.append("Subject: ").append(encodeHeader(subject)).append("\r\n");
            msg.append("MIME-Version: 1.0\r\n");
            // The MIME encoder breaks the body into lines of at most 76 characters, so long cover
            // letters never exceed SMTP line limits.
            String text = "Content-Type: text/plain; charset=UTF-8\r\nContent-Transfer-Encoding: base64\r\n\r\n"
                    + Base64.getMimeEncoder().encodeToString(body.getBytes(StandardCharsets.UTF_8)) + "\r\n";
            // Without a CV the message is a single text/plain part; with one it is multipart/mixed
            // holding the text part, then the attachment, then the closing boundary ending in
            // "--".
            if (cv == null) {
                msg.append(text);
            } else {
                msg.append("Content-Type: multipart/mixed; boundary=\"").append(boundary).append("\"\r\n\r\n");
                msg.append("--").append(boundary).append("\r\n").append(text);
                msg.append("--").append(boundary).append("\r\n");
                msg.append("Content-Type: ").append(guessMimeType(cvName)).append("; name=\"").append(cvName).append("\"\r\n");
                msg.append("Content-Transfer-Encoding: base64\r\n");
                msg.append("Content-Disposition: attachment; filename=\"").append(cvName).append("\"\r\n\r\n");
                msg.append(Base64.getMimeEncoder().encodeToString(cv)).append("\r\n");
                msg.append("--").append(boundary).append("--\r\n");
            }
            // Splitting with limit -1 keeps trailing empty strings, so the blank lines are written
            // too; a line starting with "." gets a second dot so the server does not read it as
            // end of data.
            for (String line : msg.toString().split("\r\n", -1)) {
                out.write(line.startsWith(".") ? "." + line : line);
                out.write("\r\n");
            }
            // A lone "." ends the DATA section, and 250 means the server accepted the message.
            command(out, in, ".", "250");
            // QUIT is sent without waiting for its reply, since the message was already accepted.
            out.write("QUIT\r\n");
            out.flush();
        } finally {
            // A failure while closing is ignored so it cannot replace an exception thrown by the
            // exchange above.
            try { socket.close(); } catch (IOException ignored) { }
        }
    }

    private static String b64(String s) { return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8)); }

    /** Enables certificate hostname checking on a socket before its handshake. */
    private static SSLSocket verifyHost(SSLSocket s) {
        SSLParameters p = s.getSSLParameters();
        p.setEndpointIdentificationAlgorithm("HTTPS");
        s.setSSLParameters(p);
        return s;
    }

    private static void command(BufferedWriter out, BufferedReader in, String line, String expected) throws IOException {
        out.write(line);
        out.write("\r\n");
        // Flushing before reading is required; otherwise the command could sit in the buffer while
        // expect blocks until the read timeout.
        out.flush();
        expect(in, expected);
    }

    /** Reads a (possibly multi-line) SMTP reply and checks its code. */
    private static void expect(BufferedReader in, String expected) throws IOException {
        String line;
        // In a multi-line reply every line but the last has "-" after the three-digit code, e.g.
        // "250-SIZE" then "250 HELP"; only the final line's code is compared.
        do {
            line = in.readLine();
            if (line == null) throw new IOException("SMTP connection closed (expected " + expected + ")");
        } while (line.length() > 3 && line.charAt(3) == '-');
        if (!line.startsWith(expected)) throw new IOException("SMTP expected " + expected + " but got: " + line);
    }
}
