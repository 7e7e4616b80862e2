package com.cydato.pulse.agent.builtin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * TEST STAND-IN for an IMAPS mail server: a small IMAP4rev1 server over TLS on localhost holding one
 * INBOX in memory. It answers LOGIN (checking the one account it was given), SELECT, SEARCH UNSEEN,
 * FETCH of the header fields and text of a message (as IMAP literals), STORE +FLAGS (\Seen) and
 * LOGOUT. Its certificate is a self-signed one for "localhost", made with the JDK's keytool;
 * {@link #clientContext()} gives an SSLContext that trusts it.
 */
public final class FakeImapServer implements AutoCloseable {

    /** One message of the INBOX. */
    public static final class Message {
        final String from, to, subject, date, body;
        volatile boolean seen;

        Message(String from, String to, String subject, String date, String body) {
            this.from = from; this.to = to; this.subject = subject; this.date = date; this.body = body;
        }

        public boolean seen() { return seen; }
    }

    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final Pattern QUOTED = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"");

    private final String username;
    private final String password;
    private final List<Message> inbox = new CopyOnWriteArrayList<>();
    private final KeyStore keyStore;
    private final SSLServerSocket serverSocket;
    private final Thread acceptor;
    private volatile boolean closed;

    public FakeImapServer(String username, String password, Path workDir) throws Exception {
        this.username = username;
        this.password = password;
        this.keyStore = selfSignedLocalhostKeyStore(workDir);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        this.serverSocket = (SSLServerSocket) ctx.getServerSocketFactory()
                .createServerSocket(0, 50, InetAddress.getLoopbackAddress());
        this.acceptor = Thread.ofVirtual().name("fake-imap").start(this::acceptLoop);
    }

    public int port() { return serverSocket.getLocalPort(); }

    public Message deliver(String from, String to, String subject, String date, String body) {
        Message m = new Message(from, to, subject, date, body);
        inbox.add(m);
        return m;
    }

    /** A client SSLContext that trusts this server's certificate. */
    public SSLContext clientContext() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        return ctx;
    }

    private static KeyStore selfSignedLocalhostKeyStore(Path workDir) throws Exception {
        Path file = workDir.resolve("fake-imap.p12");
        Path keytool = Path.of(System.getProperty("java.home"), "bin", "keytool");
        Process p = new ProcessBuilder(keytool.toString(), "-genkeypair", "-alias", "imap",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost", "-storetype", "PKCS12", "-keystore", file.toString(),
                "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) {
            ks.load(in, PASSWORD);
        }
        return ks;
    }

    private void acceptLoop() {
        while (!closed) {
            try {
                Socket s = serverSocket.accept();
                Thread.ofVirtual().start(() -> serve(s));
            } catch (IOException e) {
                if (!closed) e.printStackTrace();
            }
        }
    }

    private void serve(Socket socket) {
        try (socket;
             BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
             Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8)) {
            send(out, "* OK FakeImap ready");
            boolean authenticated = false;
            boolean selected = false;
            String line;
            while ((line = in.readLine()) != null) {
                int sp = line.indexOf(' ');
                if (sp < 0) { send(out, "* BAD missing command"); continue; }
                String tag = line.substring(0, sp);
                String rest = line.substring(sp + 1);
                String command = rest.split(" ", 2)[0].toUpperCase(Locale.ROOT);
                String args = rest.length() > command.length() ? rest.substring(command.length() + 1) : "";
                switch (command) {
                    case "LOGIN" -> {
                        // Credentials are read only as quoted strings, so an unquoted atom, which
                        // IMAP also allows, fails the login here.
                        List<String> creds = quoted(args);
                        authenticated = creds.size() == 2 && creds.get(0).equals(username) && creds.get(1).equals(password);
                        send(out, authenticated ? tag + " OK LOGIN completed" : tag + " NO LOGIN failed");
                    }
                    case "SELECT" -> {
                        if (!authenticated) { send(out, tag + " NO not authenticated"); break; }
                        selected = "INBOX".equalsIgnoreCase(args.replace("\"", "").trim());
                        if (!selected) { send(out, tag + " NO no such mailbox"); break; }
                        send(out, "* " + inbox.size() + " EXISTS");
                        // SELECT answers only EXISTS and the tagged OK, while RFC 3501 requires a
                        // server to send FLAGS and RECENT as well.
                        send(out, tag + " OK [READ-WRITE] SELECT completed");
                    }
                    case "SEARCH" -> {
                        if (!selected) { send(out, tag + " NO no mailbox selected"); break; }
                        StringBuilder ids = new StringBuilder("* SEARCH");
                        for (int i = 0; i < inbox.size(); i++) {
                            // Any search key other than UNSEEN, such as FROM or SINCE, matches
                            // every message here, where a real server filters by it.
                            if (!args.trim().equalsIgnoreCase("UNSEEN") || !inbox.get(i).seen) ids.append(' ').append(i + 1);
                        }
                        send(out, ids.toString());
                        send(out, tag + " OK SEARCH completed");
                    }
                    case "FETCH" -> {
                        Message m = selected ? message(args) : null;
                        if (m == null) { send(out, tag + " NO no such message"); break; }
                        String headers = "From: " + m.from + "\r\nTo: " + m.to + "\r\nSubject: " + m.subject
                                + "\r\nDate: " + m.date + "\r\n\r\n";
                        String text = m.body + "\r\n";
                        // The reply always carries the header fields and the text, whatever data
                        // items were asked for, and it never sets \Seen. Per RFC 3501, fetching
                        // BODY[...] without .PEEK sets it, so only STORE marks a message seen
                        // here.
                        out.write("* " + args.split(" ")[0] + " FETCH (BODY[HEADER.FIELDS (FROM TO SUBJECT DATE)] {"
                                + headers.getBytes(StandardCharsets.UTF_8).length + "}\r\n" + headers
                                + " BODY[TEXT] {" + text.getBytes(StandardCharsets.UTF_8).length + "}\r\n" + text + ")\r\n");
                        send(out, tag + " OK FETCH completed");
                    }
                    case "STORE" -> {
                        Message m = selected ? message(args) : null;
                        if (m == null) { send(out, tag + " NO no such message"); break; }
                        // Any other flag change is ignored yet still answered OK, and no untagged
                        // FETCH with the new flags is sent, which a real server sends unless
                        // .SILENT is used.
                        if (args.toUpperCase(Locale.ROOT).contains("+FLAGS") && args.contains("\\Seen")) m.seen = true;
                        send(out, tag + " OK STORE completed");
                    }
                    case "LOGOUT" -> {
                        send(out, "* BYE FakeImap logging out");
                        send(out, tag + " OK LOGOUT completed");
                        return;
                    }
                    default -> send(out, tag + " BAD unknown command " + command);
                }
            }
        } catch (IOException e) {
            if (!closed) e.printStackTrace();
        }
    }

    private Message message(String args) {
        try {
            int n = Integer.parseInt(args.split(" ")[0]);
            return n >= 1 && n <= inbox.size() ? inbox.get(n - 1) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static List<String> quoted(String args) {
        List<String> out = new ArrayList<>();
        Matcher m = QUOTED.matcher(args);
        while (m.find()) out.add(m.group(1).replace("\\\"", "\"").replace("\\\\", "\\"));
        return out;
    }

    private static void send(Writer out, String line) throws IOException {
        out.write(line + "\r\n");
        out.flush();
    }

    @Override
    public void close() throws IOException {
        closed = true;
        serverSocket.close();
    }
}
