/*
 * Asks the server which source languages it can build to WASM and prints them comma-separated, or
 * a notice when there are none.
 */
package com.cydato.pulse.cli.commands;

import com.fasterxml.jackson.core.type.TypeReference;
import com.cydato.pulse.cli.CliClient;
import com.cydato.pulse.cli.CliCredentials;
import com.cydato.pulse.cli.CliHttpException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

/**
 * {@code pulse fn languages} — lists the build languages the server
 * reports it can compile to WASM, wrapping
 * {@code GET /api/pulse/wasm-builds}.
 */
@Command(name = "languages",
         description = "List languages the server can build to WASM (GET /api/pulse/wasm-builds).")
public final class FnLanguagesCommand implements Callable<Integer> {

    @Option(names = "--server", description = "Override the server URL from the active profile")
    String server;

    @Override
    public Integer call() {
        CliClient client = CliClient.fromCredentials(CliCredentials.load(), server);
        try {
            Map<String, Object> resp = client.get("/api/pulse/wasm-builds",
                    new TypeReference<Map<String, Object>>() {});
            Object langs = resp.get("languages");
            // A missing, non-list or empty "languages" field falls through to the no-toolchains
            // message. Each entry is printed via String.valueOf, so ["rust","go"] prints "rust,
            // go".
            if (langs instanceof List<?> list && !list.isEmpty()) {
                System.out.println("Server can build: "
                        + String.join(", ", list.stream().map(String::valueOf).toList()));
            } else {
                System.out.println("Server has no WASM build toolchains installed.");
            }
            return 0;
        } catch (CliHttpException e) {
            System.err.println("Could not list build languages: " + e.getMessage());
            // 401 exits 1, keeping an authentication failure distinct from any other HTTP failure,
            // which exits 3.
            return e.status() == 401 ? 1 : 3;
        }
    }
}
