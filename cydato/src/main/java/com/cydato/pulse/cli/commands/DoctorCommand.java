/*
 * Runs a fixed list of readiness checks, prints one aligned line per check followed by a summary,
 * and returns 1 when any check is FAIL. The Java and SDK-tool checks are local and always run. The
 * server, authentication, LLM, OpenAPI and WASM checks each make one GET through a single shared
 * client, and they run only when a server URL is known from --server or the active profile. Each
 * network check turns its own HTTP error into a Check, so one failing endpoint does not stop the
 * later ones.
 */
package com.cydato.pulse.cli.commands;

import com.fasterxml.jackson.core.type.TypeReference;
import com.cydato.pulse.cli.CliClient;
import com.cydato.pulse.cli.CliCredentials;
import com.cydato.pulse.cli.CliHttpException;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import picocli.CommandLine;

/**
 * <pre>
 * pulse doctor [--server URL]
 *
 * Verify the local Pulse environment is ready: Java runtime, SDK
 * generator tooling, a reachable Pulse Server, an accepted token, a
 * configured LLM, a served OpenAPI spec and a WASM build service.
 * Exit 1 when any check is FAIL, otherwise 0. A WARN does not change
 * the exit code.
 * </pre>
 */
@CommandLine.Command(name = "doctor",
        description = "Check that your Pulse setup is ready (Java, server, auth, LLM, OpenAPI, WASM).")
public final class DoctorCommand implements Callable<Integer> {

    @CommandLine.Option(names = "--server",
            description = "Override the server URL from the active profile")
    String server;

    /** Severity of a single check. */
    public enum Status { PASS, WARN, FAIL }

    /** One row in the doctor report. */
    public record Check(String name, Status status, String detail) {}

    @Override
    public Integer call() {
        // The order in which checks are added is the order of the report lines.
        java.util.List<Check> checks = new java.util.ArrayList<>();

        checks.add(checkJava());
        checks.add(checkSdkGenerator());

        CliCredentials creds = CliCredentials.load();
        // --server takes precedence over the profile. With no usable URL, one FAIL row stands in
        // for all five network checks, so the report has three rows and the exit code is 1.
        String serverUrl = server != null ? server : creds.current().server();
        if (serverUrl == null || serverUrl.isBlank()) {
            checks.add(new Check("Pulse Server", Status.FAIL,
                    "no server — run `pulse server start --dev` or `pulse login --server <url>`"));
        } else {
            CliClient client = CliClient.fromCredentials(creds, server);
            checks.add(checkServer(client));
            checks.add(checkAuth(client));
            checks.add(checkLlm(client));
            checks.add(checkOpenApi(client));
            checks.add(checkWasm(client));
        }

        System.out.print(render(checks));
        return exitCode(checks);
    }

    /** Checks the JVM running this command. */
    static Check checkJava() {
        return checkJavaVersion(System.getProperty("java.version", ""));
    }

    /**
     * Java bar: PASS at JDK 25+, WARN on an older or unparseable version.
     */
    static Check checkJavaVersion(String version) {
        // "25.0.1" gives 25 and PASS; "17.0.9" gives a WARN naming JDK 25+; "1.8.0_392" parses as
        // 1 and also WARNs. An empty or unparseable version gives the could-not-parse WARN. This
        // check never produces FAIL.
        int major = parseMajor(version);
        if (major <= 0) {
            return new Check("Java", Status.WARN, "could not parse java version '" + version + "'");
        }
        if (major >= 25) {
            return new Check("Java", Status.PASS, "JDK " + version);
        }
        return new Check("Java", Status.WARN,
                "JDK " + version + " — the engine needs JDK 25+");
    }

    /** Leading number of the version string (before the first dot); -1 if absent or unparseable. */
    static int parseMajor(String version) {
        if (version == null || version.isBlank()) return -1;
        String v = version.trim();
        int dot = v.indexOf('.');
        // Only the text before the first dot is parsed. " 25 " trims to 25, but "26-ea" has no
        // dot, so "26-ea" fails to parse and -1 is returned.
        String head = dot < 0 ? v : v.substring(0, dot);
        try {
            return Integer.parseInt(head);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * ts, py and postman are built in. Other languages need the
     * {@code openapi-generator} CLI — detect it, or {@code npx}, on PATH.
     */
    private static Check checkSdkGenerator() {
        // The || stops at the first tool found. A missing tool lowers the result to WARN only,
        // never FAIL.
        boolean external = onPath("openapi-generator")
                           || onPath("openapi-generator-cli")
                           || onPath("npx");
        String detail = external
                ? "built-in (ts, py, postman) + openapi-generator for other languages"
                : "built-in (ts, py, postman); install openapi-generator or Node/npx for other languages";
        return new Check("SDK Generator", external ? Status.PASS : Status.WARN, detail);
    }

    private static Check checkServer(CliClient client) {
        try {
            Map<String, Object> health = client.get("/health", new TypeReference<>() {});
            Object status = health.get("status");
            Object version = health.get("version");
            String detail = client.baseUrl()
                    + (version != null ? " (v" + version + ")" : "")
                    + (status != null ? " status=" + status : "");
            // Only the exact lowercase status "down" fails. A missing status becomes "null" and
            // passes, and in that case the detail omits the status part.
            boolean down = "down".equals(String.valueOf(status));
            return new Check("Pulse Server", down ? Status.FAIL : Status.PASS, detail);
        } catch (CliHttpException e) {
            return new Check("Pulse Server", Status.FAIL,
                    "unreachable at " + client.baseUrl()
                    + " — is it running? `pulse server start --dev`");
        }
    }

    private static Check checkAuth(CliClient client) {
        try {
            // The response body is ignored; success of the call alone means the token was
            // accepted.
            client.get("/api/auth/2fa/status", new TypeReference<Map<String, Object>>() {});
            return new Check("Authentication", Status.PASS, "token accepted");
        } catch (CliHttpException e) {
            // 401 or 403 gives FAIL. Other statuses, such as 404 or 500, give only WARN with the
            // error message.
            if (e.status() == 401 || e.status() == 403) {
                return new Check("Authentication", Status.FAIL,
                        "not logged in — run `pulse login`");
            }
            return new Check("Authentication", Status.WARN, "could not verify: " + e.getMessage());
        }
    }

    private static Check checkLlm(CliClient client) {
        try {
            Map<String, Object> llm = client.get("/api/pulse/settings/llm", new TypeReference<Map<String, Object>>() {});
            Object provider = llm.get("provider");
            Object model = llm.get("model");
            // A missing or blank provider gives WARN. The model is optional in the detail, so
            // provider "x" with no model shows just "x". No outcome of this check is FAIL.
            if (provider == null || String.valueOf(provider).isBlank()) {
                return new Check("LLM", Status.WARN, "no model set — `pulse llm set --provider … --model …`");
            }
            return new Check("LLM", Status.PASS, provider + (model != null ? " / " + model : ""));
        } catch (CliHttpException e) {
            if (e.status() == 401) {
                return new Check("LLM", Status.WARN, "log in to check the model config");
            }
            return new Check("LLM", Status.WARN, "could not read: " + e.getMessage());
        }
    }

    private static Check checkOpenApi(CliClient client) {
        try {
            client.get("/openapi.json", new TypeReference<Map<String, Object>>() {});
            return new Check("OpenAPI", Status.PASS, client.baseUrl() + "/openapi.json");
        } catch (CliHttpException e) {
            // Any HTTP error here is a FAIL. This is one of the three checks, with server and
            // authentication, that can set exit code 1.
            return new Check("OpenAPI", Status.FAIL,
                    "spec not served: " + e.getMessage());
        }
    }

    private static Check checkWasm(CliClient client) {
        try {
            Map<String, Object> resp = client.get("/api/pulse/wasm-builds", new TypeReference<>() {});
            Object langs = resp.get("languages");
            // A missing or non-list "languages" counts as 0 and gives WARN. A two-element list
            // gives "2 language(s) buildable".
            int n = (langs instanceof java.util.List<?> l) ? l.size() : 0;
            if (n == 0) {
                return new Check("WASM Compiler", Status.WARN,
                        "no build toolchains reported");
            }
            return new Check("WASM Compiler", Status.PASS, n + " language(s) buildable");
        } catch (CliHttpException e) {
            if (e.status() == 401) {
                return new Check("WASM Compiler", Status.WARN, "log in to check the build service");
            }
            return new Check("WASM Compiler", Status.WARN, "unavailable: " + e.getMessage());
        }
    }

    static String render(java.util.List<Check> checks) {
        StringBuilder sb = new StringBuilder();
        for (Check c : checks) {
            // The bracketed mark is padded to 6 columns, for example "[OK]  ", and the name to 16.
            // A longer name pushes its detail to the right instead of being cut.
            sb.append(String.format("  %-6s %-16s %s%n",
                    "[" + mark(c.status()) + "]", c.name(), c.detail()));
        }
        sb.append('\n');
        // Failures take precedence in the summary: 1 FAIL with 2 WARN prints "1 check(s) need
        // attention." and the warnings go uncounted.
        long fails = checks.stream().filter(c -> c.status() == Status.FAIL).count();
        long warns = checks.stream().filter(c -> c.status() == Status.WARN).count();
        if (fails == 0 && warns == 0) {
            sb.append("Everything is ready.\n");
        } else if (fails == 0) {
            sb.append(warns).append(" warning(s) — usable, but check the notes above.\n");
        } else {
            sb.append(fails).append(" check(s) need attention.\n");
        }
        return sb.toString();
    }

    private static String mark(Status s) {
        return switch (s) {
            case PASS -> "OK";
            case WARN -> "--";
            case FAIL -> "XX";
        };
    }

    static int exitCode(java.util.List<Check> checks) {
        // Only FAIL changes the exit code; any number of WARN rows still returns 0.
        return checks.stream().anyMatch(c -> c.status() == Status.FAIL) ? 1 : 0;
    }

    private static boolean onPath(String exe) {
        String path = System.getenv("PATH");
        if (path == null || path.isBlank()) return false;
        // PATH is split on the platform separator, and empty entries such as those from "::" are
        // skipped.
        for (String dir : path.split(java.io.File.pathSeparator)) {
            if (dir.isBlank()) continue;
            java.nio.file.Path cand = java.nio.file.Path.of(dir, exe);
            if (java.nio.file.Files.isRegularFile(cand)
                    && java.nio.file.Files.isExecutable(cand)) {
                return true;
            }
            // On Windows, also accept a .cmd shim
            if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) {
                if (java.nio.file.Files.isRegularFile(java.nio.file.Path.of(dir, exe + ".cmd"))) {
                    return true;
                }
            }
        }
        return false;
    }
}
