package com.cydato.common.config;

/**
 * Platform-wide run mode. Extended mode is switched on with the system property
 * {@code cydato.platform.mode=extended}.
 */
public final class PlatformMode {

    private PlatformMode() {}

    public static boolean isExtendedMode() {
        return "extended".equalsIgnoreCase(System.getProperty("cydato.platform.mode", ""));
    }
}
