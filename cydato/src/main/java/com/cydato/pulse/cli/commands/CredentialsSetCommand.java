/*
 * Collects credential fields for one plugin from a YAML/JSON file, from repeatable KEY=VALUE
 * options and from optional hidden terminal prompts. It merges them into one ordered map, posts
 * that map under the key "captured" to the plugin's submit endpoint, and prints the server's reply
 * in the chosen format. The file is read first and inline fields second, so an inline key replaces
 * the same key taken from the file. Local input errors exit 2 before any network call. HTTP errors
 * exit 1 for 401, 4 for 404 and 3 otherwise.
 */
package com.cydato.pulse.cli.commands;

import com.fasterxml.jackson.core.type.TypeReference;
import com.cydato.pulse.cli.CliClient;
import com.cydato.pulse.cli.CliCredentials;
import com.cydato.pulse.cli.CliFileLoader;
import com.cydato.pulse.cli.CliHttpException;
import com.cydato.pulse.cli.CliOutput;

import java.io.Console;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import picocli.CommandLine;

/**
 * <pre>
 * pulse credentials set &lt;pluginId&gt; [(-f, --file) file]
 *     [--field KEY=VALUE]... [--prompt-secrets] [--server URL] [(-o, --output) FORMAT]
 *
 * Set credentials for a plugin. Values are encrypted at rest server-side.</pre>
 */
@CommandLine.Command(name = "set",
        description = "Set credentials for a plugin (values encrypted at rest server-side).")
public final class CredentialsSetCommand implements Callable<Integer> {

    @CommandLine.Parameters(index = "0", paramLabel = "<pluginId>")
    String pluginId;

    @CommandLine.Option(names = {"-f", "--file"},
            description = "YAML/JSON file with {fields: {...}} ('-' for stdin)")
    String file;

    @CommandLine.Option(names = "--field",
            description = "KEY=VALUE inline field (repeatable)")
    List<String> fields;

    @CommandLine.Option(names = "--prompt-secrets",
            description = "Prompt on stdin for any --field value that starts with '@'")
    boolean promptSecrets;

    @CommandLine.Option(names = "--server")
    String server;

    @CommandLine.Option(names = {"-o", "--output"}, defaultValue = "table")
    String output;

    @Override
    public Integer call() {
        // body is the request wrapper and fieldMap the merged fields; both keep keys in the order
        // they were added, file entries first and then options.
        Map<String, Object> body = new LinkedHashMap<>();
        Map<String, Object> fieldMap = new LinkedHashMap<>();

        // 1. Load --file (if any). Body shape requires {fields:{...}}; accept both wrapped and bare.
        if (file != null) {
            Map<String, Object> fromFile;
            try {
                // Loader problems arrive as IllegalArgumentException; only the message is printed,
                // and the command exits 2 without contacting the server.
                fromFile = CliFileLoader.load(file);
            } catch (IllegalArgumentException e) {
                System.err.println(e.getMessage());
                return 2;
            }
            Object f = fromFile.get("fields");
            // When the top-level "fields" value is a map, only its entries are used and other
            // top-level keys are dropped. Otherwise the whole document becomes the field map,
            // including a "fields" key whose value is not a map.
            if (f instanceof Map<?, ?> m) {
                //noinspection unchecked
                fieldMap.putAll((Map<String, Object>) m);
            } else fieldMap.putAll(fromFile);
        }

        // 2. Parse --field KEY=VALUE (repeatable). A value starting with '@' + --prompt-secrets reads it from the tty.
        if (fields != null) {
            for (String pair : fields) {
                int eq = pair.indexOf('=');
                // A result of -1 (no '=') and a result of 0 (empty key, as in "=x") are both
                // rejected. "url=a=b" splits at the first '=' into key "url" and value "a=b", and
                // "k=" gives an empty value.
                if (eq <= 0) {
                    System.err.println("--field expects KEY=VALUE (got: " + pair + ")");
                    return 2;
                }
                String k = pair.substring(0, eq);
                String v = pair.substring(eq + 1);
                // Without --prompt-secrets a value such as "@token" is sent literally. With it,
                // the text after '@' is discarded and the prompt is labelled with the key.
                if (promptSecrets && v.startsWith("@")) {
                    Console c = System.console();
                    if (c == null) {
                        System.err.println("--prompt-secrets needs a tty for field '" + k + "'");
                        return 2;
                    }
                    char[] pw = c.readPassword("Value for %s: ", k);
                    // readPassword gives null at end of input, which is stored as an empty value
                    // rather than aborting.
                    v = pw == null ? "" : new String(pw);
                }
                // put replaces any earlier value for the same key, so the last --field for a key
                // wins.
                fieldMap.put(k, v);
            }
        }
        // Also reached when the file holds an empty object or an empty "fields" map and no --field
        // is given.
        if (fieldMap.isEmpty()) {
            System.err.println("No fields provided. Pass `-f cred.yaml` OR "
                    + "`--field KEY=VALUE` (repeatable). Use `pulse credentials get <pluginId>` "
                    + "to see which fields this plugin expects.");
            return 2;
        }
        body.put("captured", fieldMap);

        CliCredentials creds = CliCredentials.load();
        CliClient client = CliClient.fromCredentials(creds, server);
        try {
            // pluginId is form-encoded so it stays one path segment; for example "my plugin/x"
            // becomes "my+plugin%2Fx".
            String path = "/api/pulse/credentials/playbooks/"
                    + URLEncoder.encode(pluginId, StandardCharsets.UTF_8)
                    + "/submit";
            Map<String, Object> echo = client.post(path, body,
                    new TypeReference<Map<String, Object>>() {});
            CliOutput.print(CliOutput.parse(output), echo, System.out);
            return 0;
        } catch (CliHttpException e) {
            System.err.println("Failed to set credentials for '" + pluginId + "': " + e.getMessage());
            // Exit codes: 1 for 401, 4 for 404, 3 for any other HTTP status.
            return e.status() == 401 ? 1 : (e.status() == 404 ? 4 : 3);
        }
    }
}
