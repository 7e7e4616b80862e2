package com.cydato.pulse.cli;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

/**
 * Per-app local state in {@code <app dir>/.pulse/ingress.json}: where `pulse deploy` put the app's
 * webhook ingress (server, app id, ingress path, secret), read back by `pulse events send`.
 */
public final class AppLocalState {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    static final String DIR = ".pulse";
    static final String INGRESS_FILE = "ingress.json";

    private AppLocalState() {}

    /** A deployed app's webhook ingress. */
    public record Ingress(String server, String app, String path, String secret) {}

    public static void write(Path appDir, Ingress ingress) throws IOException {
        Path dir = appDir.resolve(DIR);
        Files.createDirectories(dir);
        MAPPER.writerWithDefaultPrettyPrinter().writeValue(dir.resolve(INGRESS_FILE).toFile(), ingress);
    }

    /** The saved ingress, or empty when there is none or it can't be read. */
    public static Optional<Ingress> readIngress(Path appDir) {
        Path file = appDir.resolve(DIR).resolve(INGRESS_FILE);
        if (!Files.isRegularFile(file)) return Optional.empty();
        try {
            return Optional.of(MAPPER.readValue(file.toFile(), Ingress.class));
        } catch (IOException e) {
            return Optional.empty();
        }
    }
}
