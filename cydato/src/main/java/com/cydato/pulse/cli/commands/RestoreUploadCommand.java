package com.cydato.pulse.cli.commands;

import com.fasterxml.jackson.core.type.TypeReference;
import com.cydato.pulse.cli.CliClient;
import com.cydato.pulse.cli.CliCredentials;
import com.cydato.pulse.cli.CliHttpException;
import com.cydato.pulse.cli.CliOutput;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.Callable;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

/** {@code pulse restore upload <manifest-path>} — read the manifest + its
 *  signature off disk and {@code POST} them, zipped with the backup folder
 *  they sit in, to the server to stage a restore.
 *
 *  <p>The {@code .sig} file is read from the same path with {@code .sig}
 *  appended by default ({@code manifest.json} -&gt; {@code manifest.json.sig}).
 *  Operators can override with {@code --sig <path>}. */
@Command(
        name = "upload",
        description = "Upload a backup manifest to queue a verified restore."
)
public final class RestoreUploadCommand implements Callable<Integer> {

    @Parameters(index = "0", paramLabel = "<manifest-path>")
    String manifestPath;

    @Option(names = "--sig",
            description = "Optional path to the manifest's .sig file "
                    + "(default: <manifest>.sig)")
    String sigPath;

    @Option(names = "--server")
    String server;

    @Option(names = {"--output", "-o"}, defaultValue = "yaml")
    String output;

    @Override
    public Integer call() {
        Path manifest = Path.of(manifestPath);
        // Missing files exit 4 before credentials are loaded, so no request is made.
        if (!Files.exists(manifest)) {
            System.err.println("Manifest file not found: " + manifestPath);
            return 4;
        }
        Path sig = sigPath != null ? Path.of(sigPath) : Path.of(manifestPath + ".sig");
        if (!Files.exists(sig)) {
            System.err.println("Signature file not found: " + sig
                    + " — backup-side `pulse-backup.sh` writes it alongside "
                    + "the manifest. Pass --sig <path> to override.");
            return 4;
        }

        byte[] manifestBytes;
        byte[] sigBytes;
        try {
            manifestBytes = Files.readAllBytes(manifest);
            sigBytes = Files.readAllBytes(sig);
        } catch (IOException e) {
            System.err.println("Failed to read manifest / signature: " + e.getMessage());
            // Local read failures share exit code 3 with server errors.
            return 3;
        }

        // The server stages a backup zip: the manifest's folder (manifest, signature and the
        // database zips it names) is zipped with the manifest as manifest.json at its root.
        byte[] body;
        try {
            java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
            try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(buf);
                 java.util.stream.Stream<Path> files = Files.list(manifest.toAbsolutePath().getParent())) {
                zip.putNextEntry(new java.util.zip.ZipEntry("manifest.json"));
                zip.write(manifestBytes);
                zip.putNextEntry(new java.util.zip.ZipEntry("manifest.json.sig"));
                zip.write(sigBytes);
                for (Path f : files.filter(Files::isRegularFile).toList()) {
                    if (Files.isSameFile(f, manifest) || Files.isSameFile(f, sig)) continue;
                    zip.putNextEntry(new java.util.zip.ZipEntry(f.getFileName().toString()));
                    zip.write(Files.readAllBytes(f));
                }
            }
            body = buf.toByteArray();
        } catch (IOException e) {
            System.err.println("Failed to pack the backup folder: " + e.getMessage());
            return 3;
        }

        CliCredentials creds = CliCredentials.load();
        CliClient client = CliClient.fromCredentials(creds, server);
        try {
            Map<String, Object> response = client.post("/api/pulse/backups/restore/upload",
                    body, new TypeReference<Map<String, Object>>() {});
            CliOutput.print(CliOutput.parse(output), response, System.out);
            return 0;
        } catch (CliHttpException e) {
            System.err.println("Failed to upload manifest: " + e.getMessage());
            // A 400 whose body contains the substring "signature" exits 7. Any other 400 falls
            // through to exit 3.
            if (e.status() == 400 && e.body() != null
                    && e.body().contains("signature")) {
                return 7;
            }
            // A 401 or 403 exits 1, and anything else exits 3.
            return e.status() == 401 ? 1 : e.status() == 403 ? 1 : 3;
        }
    }
}
