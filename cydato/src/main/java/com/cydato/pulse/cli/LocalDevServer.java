package com.cydato.pulse.cli;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * The zero-infra local dev server for {@code pulse --dev}. Everything here runs in the
 * <em>launcher</em> process, i.e. the same JVM the interactive CLI lives in:
 *
 * <ul>
 *   <li>{@link #buildLaunchCommand} / {@link #resolveEngineLaunch} — the argv that starts the engine
 *       as a child ({@code com.cydato.pulse.PulseLauncher}, or the app-image launcher).</li>
 *   <li>{@link #waitForHealthy} / {@link #isRunning} — readiness polling against {@code /health}.</li>
 *   <li>{@link #provisionAndLogin} — registration if needed, then login, persisting the JWT to the
 *       local credentials store under a profile.</li>
 *   <li>{@link #writePidFile} / {@link #readPid} / {@link #clearPidFile} — the {@code .pulse-server.json}
 *       PID registry in the data dir.</li>
 * </ul>
 */
public final class LocalDevServer {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Used only to generate the dev admin password.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /** File name of the PID registry inside the data dir. */
    public static final String PID_FILE = ".pulse-server.json";
    /** Where the throw-away dev admin credentials are kept so the login persists across restarts. */
    static final String DEV_IDENTITY_FILE = ".pulse-dev.json";

    private LocalDevServer() {}

    /** The auto-generated dev admin identity. */
    public record DevIdentity(String username, String password) {}

    /**
     * The argv that launches the engine as a child JVM. Pure / no I/O so it is unit-tested
     * directly.
     */
    public static List<String> buildLaunchCommand(String javaBin, String classpath, int port, String dataDir) {
        List<String> cmd = new ArrayList<>();
        cmd.add(javaBin);
        // Permits native access for unnamed-module code; the 1440-minute (24-hour) token expiry
        // keeps a dev login valid for a day.
        cmd.add("--enable-native-access=ALL-UNNAMED");
        cmd.add("-Dpulse.security.accessTokenExpiryMinutes=1440");
        cmd.add("-cp"); cmd.add(classpath);
        cmd.add("com.cydato.pulse.PulseLauncher");
        cmd.add("--port"); cmd.add(String.valueOf(port));
        cmd.add("--data-dir"); cmd.add(dataDir);
        cmd.add("--headless");
        return cmd;
    }

    /**
     * Finds a runtime for the child: the running CLI's own JVM ({@code java.home}) when its
     * {@code bin/java} is executable, otherwise plain {@code java} resolved from {@code PATH}.
     */
    public static String javaBinary() {
        String home = System.getProperty("java.home");
        // Any os.name containing "win" selects java.exe.
        String exe = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")
                ? "java.exe" : "java";
        if (home != null && !home.isBlank()) {
            Path candidate = Path.of(home, "bin", exe);
            if (Files.isExecutable(candidate)) return candidate.toString();
        }
        // A bare name, left for the process launcher to find on PATH.
        return exe;
    }

    /** How to spawn the engine child: its argv plus any extra env vars to add / env vars to clear. */
    public record EngineLaunch(List<String> command, Map<String, String> env, List<String> clearEnv) {}

    /**
     * The env vars a {@code jpackage} launcher injects that must NOT leak into a child we spawn
     * from the app-image; cleared on the app-image launch path.
     */
    public static final List<String> JPACKAGE_ENV_TO_CLEAR = List.of("_JPACKAGE_LAUNCHER", "LD_LIBRARY_PATH");

    /** The launcher path when running as the {@code jpackage} app-image, or empty. */
    public static java.util.Optional<String> appImageLauncher() {
        String appPath = System.getProperty("jpackage.app-path");
        if (appPath == null || appPath.isBlank()) return java.util.Optional.empty();
        Path p = Path.of(appPath);
        // A path that is not executable counts as absent, so the java -cp fallback is used.
        return Files.isExecutable(p) ? java.util.Optional.of(p.toString()) : java.util.Optional.empty();
    }

    /**
     * Resolves how to spawn the engine: prefer the {@code jpackage} app-image launcher when present
     * (with the injected jpackage env vars cleared), else fall back to a {@code java -cp} of this
     * JVM's own classpath. Returns {@code null} if neither is available.
     */
    public static EngineLaunch resolveEngineLaunch(int port, String dataDir) {
        java.util.Optional<String> appImage = appImageLauncher();
        if (appImage.isPresent()) {
            return new EngineLaunch(buildAppImageLaunchCommand(appImage.get(), port, dataDir),
                    Map.of("PULSE_ACCESS_TOKEN_EXPIRY_MINUTES", "1440"), JPACKAGE_ENV_TO_CLEAR);
        }
        String classpath = System.getProperty("java.class.path");
        // Null tells the caller there is no way to spawn the engine.
        if (classpath == null || classpath.isBlank()) return null;
        return new EngineLaunch(buildLaunchCommand(javaBinary(), classpath, port, dataDir),
                java.util.Map.of(), List.of());
    }

    /** argv for the app-image launcher: {@code <launcher> --port N --data-dir D --headless}. */
    public static List<String> buildAppImageLaunchCommand(String appPath, int port, String dataDir) {
        List<String> cmd = new ArrayList<>();
        cmd.add(appPath);
        cmd.add("--port"); cmd.add(String.valueOf(port));
        cmd.add("--data-dir"); cmd.add(dataDir);
        cmd.add("--headless");
        return cmd;
    }

    /** Polls {@code GET <baseUrl>/health} until 200 or the timeout elapses. */
    public static boolean waitForHealthy(String baseUrl, Duration timeout) {
        // Each attempt may take up to the 3s request timeout, so the total can overrun the timeout
        // by one attempt plus the 250 ms sleep.
        HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(2)).build();
        HttpRequest req = HttpRequest.newBuilder(URI.create(trimTrailingSlash(baseUrl) + "/health"))
                .timeout(Duration.ofSeconds(3)).GET().build();
        long deadline = System.nanoTime() + timeout.toNanos();
        // nanoTime is monotonic, so clock changes don't affect the deadline; a zero or negative
        // timeout returns false without any request.
        while (System.nanoTime() < deadline) {
            try {
                HttpResponse<Void> res = client.send(req, HttpResponse.BodyHandlers.discarding());
                // Any other status, e.g. 503 while starting, keeps polling.
                if (res.statusCode() == 200) return true;
            } catch (IOException ignored) {
                // not up yet — keep polling
            } catch (InterruptedException e) {
                // The interrupt flag is restored so the caller still sees it.
                Thread.currentThread().interrupt();
                return false;
            }
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** {@code true} when a dev server is already answering at {@code baseUrl}. */
    public static boolean isRunning(String baseUrl) {
        // 1.5 s budget; a refused connection is retried every 250 ms within it.
        return waitForHealthy(baseUrl, Duration.ofMillis(1500));
    }

    /**
     * Loads the stable, auto-generated dev admin identity from {@code dataDir}, creating it on
     * first use. A stable identity means the CLI credentials stored under the dev profile
     * stay valid across restarts (provided the data dir is preserved).
     */
    public static DevIdentity loadOrCreateIdentity(Path dataDir) throws IOException {
        Path file = dataDir.resolve(DEV_IDENTITY_FILE);
        if (Files.exists(file)) {
            @SuppressWarnings("unchecked")
            Map<String, Object> raw = MAPPER.readValue(file.toFile(), Map.class);
            Object u = raw.get("username"), p = raw.get("password");
            // Missing, non-string or blank fields cause a new identity that overwrites the file;
            // unparsable JSON instead throws IOException from readValue.
            if (u instanceof String us && p instanceof String ps && !us.isBlank() && !ps.isBlank()) {
                return new DevIdentity(us, ps);
            }
        }
        Files.createDirectories(dataDir);
        // 12 random bytes give 24 hex digits, so the password is "dev-" plus 24 characters.
        byte[] rnd = new byte[12];
        RANDOM.nextBytes(rnd);
        DevIdentity id = new DevIdentity("dev", "dev-" + HexFormat.of().formatHex(rnd));
        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("username", id.username());
        doc.put("password", id.password());
        // Tightened before the write, so the password never sits in a file others can read.
        if (!Files.exists(file)) Files.createFile(file);
        tighten(file);
        MAPPER.writerWithDefaultPrettyPrinter().writeValue(file.toFile(), doc);
        return id;
    }

    /**
     * Ensures the dev admin exists (register on a fresh instance, then login) and persists the
     * JWT to {@code creds} under {@code profileName}, pointed at {@code baseUrl}, making it active.
     * Registration is skipped when the initial login already succeeds.
     *
     * @return the access token now active for the dev profile
     * @throws IllegalStateException if registration is rejected (e.g. the instance is already
     *                               initialised with different credentials) or the follow-up
     *                               login fails.
     */
    public static String provisionAndLogin(String baseUrl, DevIdentity id, CliCredentials creds, String profileName) {
        // 1) Pre-login — succeeds when the stored identity already matches an existing account.
        String token = tryLogin(baseUrl, id);
        // Registration runs only when the first login was rejected.
        if (token == null) {
            // 2) Not logged in: try to register the dev account.
            try {
                new CliClient(baseUrl, null).post("/api/auth/register",
                        Map.of("username", id.username(), "password", id.password()),
                        new TypeReference<Map<String, Object>>() {});
            } catch (CliHttpException registerFailed) {
                throw new IllegalStateException("A Pulse instance is already initialised at " + baseUrl
                        + " with different credentials, so --dev can't auto-log-in. Run `pulse login "
                        + "--server " + baseUrl + " -u <user>` manually, or start with a fresh --data-dir.");
            }
            // 3) Now login with the freshly-created dev account.
            token = tryLogin(baseUrl, id);
            if (token == null) {
                throw new IllegalStateException("Registered the dev account at " + baseUrl
                        + " but the follow-up login was rejected — check the server log in the data dir.");
            }
        }
        // Credentials are stored only once a token is in hand; the profile is made active and
        // written in a single save.
        creds.put(profileName, new CliCredentials.Profile(baseUrl, token, null, id.username(), null, null));
        creds.switchProfile(profileName);
        creds.save();
        return token;
    }

    /** Attempts {@code /api/auth/login} for the dev identity; returns the token, or null if rejected. */
    private static String tryLogin(String baseUrl, DevIdentity id) {
        try {
            Map<String, Object> resp = new CliClient(baseUrl, null).post("/api/auth/login",
                    Map.of("username", id.username(), "password", id.password()),
                    new TypeReference<Map<String, Object>>() {});
            return extractToken(resp);
        } catch (CliHttpException rejected) {
            return null;
        }
    }

    /** Extracts the access token from a login response, accepting several field names. */
    static String extractToken(Map<String, Object> resp) {
        if (resp == null) return null;
        // The first non-blank string in the order accessToken, token, jwt wins.
        for (String key : new String[] { "accessToken", "token", "jwt" }) {
            Object v = resp.get(key);
            if (v instanceof String s && !s.isBlank()) return s;
        }
        return null;
    }

    /** Writes the PID-file registry ({@code .pulse-server.json} in {@code dataDir}) with the server's pid and port. */
    public static void writePidFile(Path dataDir, long pid, int port) throws IOException {
        Files.createDirectories(dataDir);
        Path file = dataDir.resolve(PID_FILE);
        Map<String, Object> doc = new LinkedHashMap<>();
        // Written as a number; readPid also accepts a numeric string.
        doc.put("pid", pid);
        doc.put("port", port);
        MAPPER.writerWithDefaultPrettyPrinter().writeValue(file.toFile(), doc);
        tighten(file);
    }

    /** Reads the recorded PID, tolerating an absent/corrupt file (returns empty). */
    public static Optional<Long> readPid(Path dataDir) {
        Path file = dataDir.resolve(PID_FILE);
        if (!Files.exists(file)) return Optional.empty();
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> raw = MAPPER.readValue(file.toFile(), Map.class);
            Object pid = raw.get("pid");
            if (pid instanceof Number n) return Optional.of(n.longValue());
            // A string pid is trimmed before parsing; a non-numeric one gives empty.
            if (pid instanceof String s && !s.isBlank()) return Optional.of(Long.parseLong(s.trim()));
        } catch (IOException | NumberFormatException ignored) {
            // corrupt pid file — treated as no pid
        }
        return Optional.empty();
    }

    /** Removes the PID file (idempotent). */
    public static void clearPidFile(Path dataDir) {
        // A missing file is not an error, and I/O failures are swallowed.
        try { Files.deleteIfExists(dataDir.resolve(PID_FILE)); } catch (IOException ignored) {}
    }

    private static void tighten(Path file) {
        try {
            Files.setPosixFilePermissions(file, Set.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE));
        } catch (UnsupportedOperationException | IOException ignored) {
            // best-effort; not every file system supports POSIX permissions
        }
    }

    private static String trimTrailingSlash(String s) {
        // Strips every trailing slash so "/health" is appended cleanly; null becomes "".
        return s == null ? "" : s.replaceAll("/+$", "");
    }
}
