package com.cydato.pulse;

/**
 * Server entry point for the command line and the dev server: turns the launcher flags into the
 * system properties that {@link com.cydato.pulse.config.PulseConfig} and
 * {@link PulseApplication} read, then runs {@link PulseApplication#main}.
 */
public final class PulseLauncher {

    private PulseLauncher() {}

    public static void main(String[] args) {
        java.util.List<String> rest = new java.util.ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            switch (a) {
                case "--port", "-p" -> System.setProperty("pulse.port", args[++i]);
                case "--data-dir", "-d" -> System.setProperty("pulse.data.dir", args[++i]);
                case "--headless" -> System.setProperty("pulse.headless", "true");
                case "--air-gapped" -> System.setProperty("pulse.airGapped", "true");
                case "--unrestricted" -> System.setProperty("pulse.airGapped", "false");
                case "--no-plugins" -> System.setProperty("pulse.plugins.enabled", "false");
                case "--plugin-host-jre" -> System.setProperty("pulse.pluginHost.jre", args[++i]);
                case "--plugin-host-jar" -> System.setProperty("pulse.pluginHost.jar", args[++i]);
                case "--plugins-dir" -> System.setProperty("pulse.plugins.dir", args[++i]);
                default -> rest.add(a);
            }
        }
        PulseApplication.main(rest.toArray(new String[0]));
        // Returns only when the server stops: the JVM's shutdown hook stops it and ends this wait.
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
