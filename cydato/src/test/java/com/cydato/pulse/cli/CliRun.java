/*
 * Swaps the process-wide standard streams for UTF-8 buffers around one dispatch and restores them
 * even if dispatch throws. It then echoes the command, its exit code and its output to the real
 * stdout.
 */
package com.cydato.pulse.cli;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/** Test helper: runs {@code pulse <args>} in-process and captures its exit code, stdout and stderr. */
record CliRun(int code, String out, String err) {

    /**
     * Synchronized because System.out and System.err are global, so overlapping runs would mix
     * their captured output.
     */
    static synchronized CliRun of(String... args) {
        PrintStream oldOut = System.out, oldErr = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
        int code;
        try {
            code = PulseCli.dispatch(args);
        } finally {
            System.setOut(oldOut);
            System.setErr(oldErr);
        }
        CliRun r = new CliRun(code, out.toString(StandardCharsets.UTF_8), err.toString(StandardCharsets.UTF_8));
        // Echoing to the saved stream keeps each command's transcript visible in the test log.
        oldOut.println("$ pulse " + String.join(" ", args) + "  -> " + code + "\n" + r.out + r.err);
        return r;
    }
}
