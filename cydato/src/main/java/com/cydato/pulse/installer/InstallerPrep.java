package com.cydato.pulse.installer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Build-time helper that prepares the installer staging directories:
 *
 * <ul>
 *   <li>The output dir gets cleaned.</li>
 *   <li>The input dir gets cleaned and receives a fresh copy of the shaded
 *       plugin JAR, plus the cluster-bridge jar and its dependency jars
 *       when the bridge has been built.</li>
 * </ul>
 */
public final class InstallerPrep {

    public static void main(String[] args) throws IOException {
        // Arguments after the third are ignored.
        if (args.length < 3) {
            throw new IllegalArgumentException(
                    "usage: InstallerPrep <outDir> <inputDir> <shadedJar>");
        }
        Path outDir     = Path.of(args[0]);
        Path inputDir   = Path.of(args[1]);
        Path shadedJar  = Path.of(args[2]).toAbsolutePath();

        // Checked before anything is wiped, so a missing jar leaves the previous staging intact.
        if (!Files.isRegularFile(shadedJar)) {
            throw new IOException("Shaded jar not found: " + shadedJar
                    + " — run `mvn package` at least once before the installer profile");
        }

        // Wipe staging — fresh state every build.
        wipe(outDir);
        wipe(inputDir);
        // Only the input dir is recreated; the out dir is left absent after wiping.
        Files.createDirectories(inputDir);

        Path target = inputDir.resolve(shadedJar.getFileName());
        Files.copy(shadedJar, target, StandardCopyOption.REPLACE_EXISTING);

        // Optional: pick up the cluster-bridge jar, three levels above the
        // shaded jar, so the installer can bundle HA support alongside core.
        Path bridgeRoot = shadedJar.getParent()
                .getParent()
                .getParent()
                .resolve("streamflow-pulse-cluster-bridge")
                .resolve("target");
        // The shaded jar path needs three parent levels. Example: /w/core/target/x.jar gives
        // /w/streamflow-pulse-cluster-bridge/target/streamflow-pulse-cluster-bridge.jar.
        Path bridgeJar  = bridgeRoot.resolve("streamflow-pulse-cluster-bridge.jar");
        if (Files.isRegularFile(bridgeJar)) {
            Files.copy(bridgeJar, inputDir.resolve(bridgeJar.getFileName()),
                    StandardCopyOption.REPLACE_EXISTING);
            System.out.println("[installer-prep] bundled " + bridgeJar.getFileName()
                    + " (HA bridge, passive by default)");

            // Ship the bridge's dependency jars from its lib directory too.
            Path bridgeLib = bridgeRoot.resolve("lib");
            if (Files.isDirectory(bridgeLib)) {
                try (Stream<Path> jars = Files.list(bridgeLib)) {
                    // Only top-level .jar files are copied. A name clash with the shaded jar
                    // overwrites it.
                    jars.filter(p -> p.toString().endsWith(".jar")).forEach(p -> {
                        try {
                            Files.copy(p, inputDir.resolve(p.getFileName()),
                                    StandardCopyOption.REPLACE_EXISTING);
                        } catch (IOException ex) {
                            // forEach cannot throw IOException, so the first failed copy aborts
                            // the remaining ones unchecked.
                            throw new RuntimeException("copy " + p, ex);
                        }
                    });
                }
                System.out.println("[installer-prep] bundled bridge transitives from " + bridgeLib);
            }
        } else {
            System.out.println("[installer-prep] cluster-bridge not built at " + bridgeJar
                    + " — Pulse will run Standalone-only.");
        }

        System.out.println("[installer-prep] out=" + outDir.toAbsolutePath());
        System.out.println("[installer-prep] input=" + inputDir.toAbsolutePath()
                + " contains " + target.getFileName());
    }

    private static void wipe(Path dir) throws IOException {
        // A missing directory is a no-op rather than an error.
        if (!Files.exists(dir)) return;
        // Delete children before their parent directories.
        try (Stream<Path> walk = Files.walk(dir)) {
            // A path sorts after its own prefix, so reversing puts /out/a/b before /out/a before
            // /out.
            walk.sorted(Comparator.reverseOrder())
                    .forEach(p -> {
                        try {
                            Files.deleteIfExists(p);
                        } catch (IOException e) {
                            throw new RuntimeException("Failed to delete " + p, e);
                        }
                    });
        }
    }
}
