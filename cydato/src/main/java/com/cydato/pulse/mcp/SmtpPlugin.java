/*
 * Turns a configuration map into an outgoing-mail tool that agents can call. initialize validates
 * the map and stores it in fields, then sets the volatile connected flag; execute refuses to run
 * until that flag is set, and shutdown clears it again. A call to the tool takes the recipient,
 * subject, body and reply id either from direct parameters or from a nested context map.
 * sendViaSmtp then runs one complete SMTP session on a fresh socket for that single message,
 * covering greeting, optional TLS upgrade, LOGIN auth, envelope and data. On success the tool
 * returns a JSON envelope describing the delivery; on any failure it returns a fail result instead
 * of throwing.
 */
package com.cydato.pulse.mcp;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SMTP sink. Exposes the {@code smtp.send_email} tool, which an agent can call
 * to send outbound email, for example a reply to an inbound email whose details
 * arrive in the tool's {@code context} parameter.
 *
 * <p>Configuration:
 * <ul>
 *   <li>{@code host}         — SMTP host (smtp.gmail.com, smtp.mailgun.org, ...)</li>
 *   <li>{@code port}         — 587 for STARTTLS, 465 for SSL (default 587)</li>
 *   <li>{@code username}     — SMTP username (often the sender's email)</li>
 *   <li>{@code password}     — SMTP password / app password</li>
 *   <li>{@code fromAddress}  — sender address (defaults to username)</li>
 *   <li>{@code fromName}     — display name (defaults to "StreamFlow Pulse")</li>
 *   <li>{@code security}     — 'starttls' (default), 'ssl' for direct TLS, or 'none'</li>
 * </ul>
 *
 * <p>Implemented as a minimal SMTP client over plain {@link java.net.Socket}.
 * Supports LOGIN auth over direct TLS or a STARTTLS upgrade only — not the
 * full SMTP surface.
 */
public final class SmtpPlugin implements McpPlugin {

  private static final Logger log = LoggerFactory.getLogger(SmtpPlugin.class);
  /**
   * One shared mapper is used by every tool call; it only serialises plain maps and lists into the
   * result envelope.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private String host;
  private int    port;
  private String username;
  private String password;
  private String fromAddress;
  private String fromName;
  private boolean useStartTls;
  private boolean useSsl;
  /**
   * Volatile because shutdown may clear it on a different thread from the one running execute, and
   * execute must see that change.
   */
  private volatile boolean connected;

  @Override public String pluginId() { return "smtp"; }
  @Override public String displayName() { return "SMTP (email sink)"; }
  @Override
  public String description() {
    return "Sends outbound email via any RFC-5321 SMTP server (Gmail, Outlook, SendGrid SMTP relay, Mailgun, AWS SES, ...). "
        + "Exposes the tool 'smtp.send_email' which an MCP-engine agent can call to dispatch a reply from an upstream topic.";
  }

  @Override
  public List<ConfigField> getConfigFields() {
    // The port is offered as a text field and converted to a number only in initialize.
    return List.of(
        ConfigField.text("host", "SMTP host",
            "smtp.gmail.com / smtp.office365.com / smtp.sendgrid.net",
            "https://en.wikipedia.org/wiki/Simple_Mail_Transfer_Protocol"),
        ConfigField.text("port", "SMTP port",
            "587 (STARTTLS) or 465 (SSL)",
            "https://en.wikipedia.org/wiki/Simple_Mail_Transfer_Protocol#Ports"),
        ConfigField.text("username", "SMTP username",
            "usually the sender's email address",
            "https://en.wikipedia.org/wiki/Simple_Mail_Transfer_Protocol"),
        ConfigField.password("password", "SMTP password / app password",
            "https://support.google.com/accounts/answer/185833"),
        ConfigField.text("fromAddress", "From address",
            "e.g. support@acme.com (must be authorised to send from)"),
        ConfigField.text("fromName", "From display name",
            "e.g. Acme Support"),
        ConfigField.text("security", "Security mode",
            "'starttls' (default for 587), 'ssl' (for 465), or 'none'"));
  }

  @Override
  public void initialize(Map<String, String> config) {
    this.host        = trim(config.get("host"));
    String portStr   = trim(config.get("port"));
    // A blank or absent port becomes 587, while "465" parses to 465; any non-numeric text makes
    // Integer.parseInt throw NumberFormatException, so initialize fails.
    this.port        = portStr.isEmpty() ? 587 : Integer.parseInt(portStr);
    this.username    = trim(config.get("username"));
    // The password is not trimmed, so any leading or trailing spaces are kept as part of it.
    this.password    = config.getOrDefault("password", "");
    this.fromAddress = trim(config.get("fromAddress"));
    this.fromName    = trim(config.get("fromName"));
    String security  = trim(config.getOrDefault("security", "starttls")).toLowerCase();
    this.useSsl      = security.equals("ssl");
    // Any value but 'ssl' or 'none' counts as STARTTLS: a blank one, because getOrDefault only
    // covers an absent key, and one such as 'tls', so the login is never sent unencrypted unasked.
    this.useStartTls = !useSsl && !security.equals("none");

    if (host.isEmpty())     throw new IllegalArgumentException("host is required");
    if (username.isEmpty()) throw new IllegalArgumentException("username is required");
    if (password.isEmpty()) throw new IllegalArgumentException("password is required");
    // These defaults are applied after the checks above, so username is never empty by the time it
    // becomes the sender address.
    if (fromAddress.isEmpty()) fromAddress = username;
    if (fromName.isEmpty())    fromName    = "StreamFlow Pulse";

    this.connected = true;
    log.info("SMTP plugin initialised (host={}:{}, from={}, security={})",
        host, port, fromAddress, security);
  }

  @Override public boolean isConnected() { return connected; }

  @Override
  public List<McpTool> getTools() {
    // A fresh tool is built on each call; as an inner class it reads the plugin's current fields
    // whenever execute runs.
    return List.of(new SendEmailTool());
  }

  @Override public void shutdown() { this.connected = false; }

  // ── Tool ────────────────────────────────────────────────────────────────

  final class SendEmailTool implements McpTool {

    @Override public String name() { return "smtp.send_email"; }

    @Override
    public String description() {
      return "Send an outbound email via the configured SMTP server. "
          + "Required: to (recipient), subject, body. Optional: html (when true, "
          + "body is sent as text/html), in_reply_to (Message-ID for threading), "
          + "context (the upstream MCP reasoning context — used by an agent that "
          + "wraps this tool to thread replies from an inbound email).";
    }

    @Override
    public List<ParameterDef> parameters() {
      return List.of(
          new ParameterDef("to",          "string", "Recipient email address", false),
          new ParameterDef("subject",     "string", "Message subject", false),
          new ParameterDef("body",        "string", "Message body (plain text unless html=true)", false),
          new ParameterDef("html",        "boolean", "Send body as text/html", false),
          new ParameterDef("in_reply_to", "string", "Message-ID of the email being replied to", false),
          new ParameterDef("context",     "object",
              "Upstream MCP context (optional) — used to auto-extract to/subject/body/in_reply_to when the tool is called by an agent wrapping a received email. The direct params above win when set.", false));
    }

    @Override
    public ToolResult execute(Map<String, Object> params) {
      // Guards against calls made before initialize or after shutdown.
      if (!connected) return ToolResult.fail("SMTP plugin not initialised");

      // Resolve from sources. Direct params win.
      String to = firstNonBlank(
          asString(params.get("to")),
          nested(params, "context", "payload_json", "from"),
          nested(params, "context", "payload_json", "reply_to"));
      // A context subject gains a "Re: " prefix only when it does not already start with it:
      // "Hello" becomes "Re: Hello", "Re: Hello" stays as it is. The check is case-sensitive, so
      // "RE: x" becomes "Re: RE: x".
      String subject = firstNonBlank(
          asString(params.get("subject")),
          prefixIfPresent("Re: ",
              nested(params, "context", "payload_json", "subject")));
      String body = firstNonBlank(
          asString(params.get("body")),
          nested(params, "context", "payload_json", "draft_reply"));
      String inReplyTo = firstNonBlank(
          asString(params.get("in_reply_to")),
          nested(params, "context", "payload_json", "message_id"));
      // The flag accepts either a Boolean true or any string spelled "true" in any case; an absent
      // flag becomes the string "null" and counts as false.
      boolean html = Boolean.TRUE.equals(params.get("html"))
          || "true".equalsIgnoreCase(String.valueOf(params.get("html")));

      // Only the recipient and body are mandatory; a missing subject gets a placeholder, while
      // inReplyTo may stay empty and then produces no threading headers.
      if (to.isEmpty())      return ToolResult.fail("'to' is required (or nested context.payload_json.from)");
      if (subject.isEmpty()) subject = "(no subject)";
      if (body.isEmpty())    return ToolResult.fail("'body' is required (or nested context.payload_json.draft_reply)");

      // Every exception, whether from the socket, TLS, a protocol error or serialisation, is
      // caught and reported as a fail result, so callers never see a thrown error.
      try {
        sendViaSmtp(to, subject, body, inReplyTo, html);

        // The result has the shape of an agent reply: reasoning, a confidence of 1.0, no tool
        // calls, and one emit_event action that carries the delivery details.
        Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("reasoning",  "Sent email to " + to + " via SMTP " + host);
        envelope.put("confidence", 1.0);
        envelope.put("tool_calls", List.of());
        Map<String, Object> action = new LinkedHashMap<>();
        action.put("type", "emit_event");
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("channel",   "email");
        payload.put("to",        to);
        payload.put("subject",   subject);
        payload.put("delivered", true);
        payload.put("smtp_host", host);
        action.put("parameters", payload);
        action.put("reason", "SMTP delivery succeeded");
        envelope.put("actions", List.of(action));
        log.info("smtp.send_email: host={} to={} subject='{}' bytes={}",
            host, to, subject, body.length());
        return ToolResult.ok(MAPPER.writeValueAsString(envelope));
      } catch (Exception e) {
        log.warn("smtp.send_email failed for to={} host={}: {}", to, host, e.getMessage());
        return ToolResult.fail("SMTP send failed: " + e.getMessage());
      }
    }
  }

  // ── Minimal SMTP client ──────────────────────────────────────────────────

  private void sendViaSmtp(String to, String subject, String body,
                           String inReplyTo, boolean html) throws IOException {
    // Line breaks in these values would inject extra SMTP commands or headers.
    to = stripLineBreaks(to);
    // This turns CR and LF into spaces, so "a\r\nb" becomes "a  b"; null passes through unchanged.
    subject = stripLineBreaks(subject);
    inReplyTo = stripLineBreaks(inReplyTo);
    Socket socket = null;
    try {
      if (useSsl) {
        SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        // With SSL the TLS handshake happens as soon as the first byte is read; the hostname check
        // set here takes effect because it is set before that first read.
        socket = enableHostnameCheck(factory.createSocket(host, port));
      } else {
        socket = new Socket(host, port);
      }
      // Any read that waits longer than 30 seconds for a server reply throws, which ends the send
      // as a failure.
      socket.setSoTimeout(30_000);
      BufferedReader  reader = new BufferedReader(new InputStreamReader(socket.getInputStream(),  StandardCharsets.UTF_8));
      BufferedWriter  writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));

      // Each command is followed by a read that checks the reply code, so the first unexpected
      // reply stops the session with an IOException.
      readSmtpLine(reader, "220");
      writeSmtp(writer, "EHLO streamflow-pulse");
      readSmtpLine(reader, "250");

      // 'none' leaves both flags false, so the whole session, including AUTH, runs without TLS.
      if (useStartTls && !useSsl) {
        writeSmtp(writer, "STARTTLS");
        readSmtpLine(reader, "220");
        // The TLS socket wraps the open connection with autoClose true, so closing it in finally
        // also closes the plain socket underneath. The reader and writer must be rebuilt over the
        // TLS streams, and EHLO is sent again because a server forgets what it said before
        // STARTTLS.
        socket = enableHostnameCheck(((SSLSocketFactory) SSLSocketFactory.getDefault())
            .createSocket(socket, host, port, true));
        reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
        writeSmtp(writer, "EHLO streamflow-pulse");
        readSmtpLine(reader, "250");
      }

      // AUTH LOGIN
      writeSmtp(writer, "AUTH LOGIN");
      // In LOGIN auth the server prompts twice with 334, first for the Base64 username and then
      // for the Base64 password; 235 means the login worked.
      readSmtpLine(reader, "334");
      writeSmtp(writer, Base64.getEncoder().encodeToString(username.getBytes(StandardCharsets.UTF_8)));
      readSmtpLine(reader, "334");
      writeSmtp(writer, Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8)));
      readSmtpLine(reader, "235");

      // Envelope
      writeSmtp(writer, "MAIL FROM:<" + fromAddress + ">");
      readSmtpLine(reader, "250");
      // Only one recipient is ever sent per session, which matches the single 'to' value.
      writeSmtp(writer, "RCPT TO:<" + to + ">");
      readSmtpLine(reader, "250");
      writeSmtp(writer, "DATA");
      readSmtpLine(reader, "354");

      // RFC-5322 message
      writeSmtp(writer, "From: " + fromName + " <" + fromAddress + ">");
      writeSmtp(writer, "To: <" + to + ">");
      writeSmtp(writer, "Subject: " + subject);
      writeSmtp(writer, "MIME-Version: 1.0");
      writeSmtp(writer, "Content-Type: " + (html ? "text/html" : "text/plain") + "; charset=UTF-8");
      writeSmtp(writer, "Content-Transfer-Encoding: 8bit");
      if (inReplyTo != null && !inReplyTo.isEmpty()) {
        writeSmtp(writer, "In-Reply-To: " + inReplyTo);
        writeSmtp(writer, "References: " + inReplyTo);
      }
      writeSmtp(writer, "X-Mailer: StreamFlow-Pulse");
      // The empty line ends the headers; everything written after it is the message body.
      writeSmtp(writer, "");
      // Body — escape leading '.' per RFC 5321 §4.5.2.
      for (String line : body.split("\n")) {
        // A body line that starts with a dot gets an extra dot, so ".x" is sent as "..x". A line
        // holding only "." is therefore sent as "..", and the server cannot mistake it for the end
        // of the data.
        writeSmtp(writer, line.startsWith(".") ? "." + line : line);
      }
      // A lone dot ends the data; the 250 that follows confirms the server accepted the message.
      writeSmtp(writer, ".");
      readSmtpLine(reader, "250");
      writeSmtp(writer, "QUIT");
    } finally {
      if (socket != null) {
        try { socket.close(); } catch (IOException ignored) {}
      }
    }
  }

  /**
   * Each command gets CRLF and an immediate flush, so the server has it before the next reply is
   * read.
   */
  private static void writeSmtp(BufferedWriter writer, String line) throws IOException {
    writer.write(line);
    writer.write("\r\n");
    writer.flush();
  }

  /**
   * Returns every line of the reply joined by newlines. If the connection closes before any line
   * arrives, the result is empty, fails the prefix check and throws.
   */
  private static String readSmtpLine(BufferedReader reader, String expectedPrefix) throws IOException {
    StringBuilder full = new StringBuilder();
    String line;
    // SMTP multi-line responses: "250-foo" continues; "250 foo" terminates.
    while ((line = reader.readLine()) != null) {
      full.append(line).append("\n");
      // A final line has a space after the 3-digit code, while "250-" lines continue. A line
      // holding only the 3-digit code also ends the reply.
      if (line.length() == 3 || (line.length() >= 4 && line.charAt(3) == ' ')) break;
    }
    String resp = full.toString().trim();
    // Only the first line's code is checked: "250-a\n250 b" passes a check for "250".
    if (!resp.startsWith(expectedPrefix)) {
      throw new IOException("SMTP expected " + expectedPrefix + " got: " + resp);
    }
    return resp;
  }

  private static Socket enableHostnameCheck(Socket s) {
    SSLSocket ssl = (SSLSocket) s;
    SSLParameters params = ssl.getSSLParameters();
    // "HTTPS" identification makes the handshake check that the server certificate matches the
    // host name it was reached by.
    params.setEndpointIdentificationAlgorithm("HTTPS");
    ssl.setSSLParameters(params);
    return s;
  }

  private static String stripLineBreaks(String s) {
    return s == null ? null : s.replace("\r", " ").replace("\n", " ");
  }

  // ── Param helpers ────────────────────────────────────────────────────────

  private static String asString(Object v) {
    // Non-string values are turned into text with String.valueOf, so a number 5 becomes "5".
    return v == null ? "" : String.valueOf(v).trim();
  }
  private static String firstNonBlank(String... candidates) {
    // Returns the first candidate that is not null or blank, in the order given, so direct params
    // win over context values; if none qualifies, it returns an empty string.
    for (String c : candidates) if (c != null && !c.isBlank()) return c;
    return "";
  }
  private static String prefixIfPresent(String prefix, String s) {
    if (s == null || s.isBlank()) return "";
    return s.startsWith(prefix) ? s : prefix + s;
  }
  /**
   * Walks the path one map at a time. For example, context={payload_json={from=a@b}} with the path
   * context, payload_json, from gives "a@b". Any step that is not a map gives "", and a non-string
   * leaf is turned into trimmed text.
   */
  private static String nested(Map<String, Object> root, String... path) {
    Object cur = root;
    for (String seg : path) {
      if (!(cur instanceof Map<?, ?> m)) return "";
      cur = m.get(seg);
    }
    return cur == null ? "" : String.valueOf(cur).trim();
  }
  private static String trim(String s) { return s == null ? "" : s.trim(); }
}
