package com.cydato.pulse.component.admin;

import java.util.Comparator;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activation entry point — picks the highest-{@link StreamFlowAdminBridge#priority()}
 * SPI from the classpath.
 *
 * <p>When <em>no</em> SPI is on the classpath, a new
 * {@link NoopStreamFlowAdminBridge} is returned. Otherwise the
 * highest-priority provider wins; ties go to the first in
 * {@link ServiceLoader} iteration order.
 *
 * <p>Providers register via
 * {@code META-INF/services/com.cydato.pulse.component.admin.StreamFlowAdminBridge}.
 */
public final class StreamFlowAdminLoader {

    private static final Logger log = LoggerFactory.getLogger(StreamFlowAdminLoader.class);

    private StreamFlowAdminLoader() {}

    /**
     * Picks the active admin bridge and logs the chosen provider with its
     * priority at {@code INFO}.
     */
    public static StreamFlowAdminBridge activate() {
        // Every call reloads and re-instantiates the providers; nothing is cached here.
        StreamFlowAdminBridge chosen = pickBridge();
        log.info("StreamFlowAdminBridge activated: {} (priority={})",
                 chosen.getClass().getSimpleName(), chosen.priority());
        return chosen;
    }

    /**
     * Package-private so tests can drive the selection logic without
     * logging.
     */
    static StreamFlowAdminBridge pickBridge() {
        // Every provider is instantiated. A provider that fails to construct makes ServiceLoader
        // throw ServiceConfigurationError instead of being skipped. On equal priority Stream.max
        // keeps the earlier provider.
        return ServiceLoader.load(StreamFlowAdminBridge.class).stream()
                .map(ServiceLoader.Provider::get)
                .max(Comparator.comparingInt(StreamFlowAdminBridge::priority))
                .orElseGet(NoopStreamFlowAdminBridge::new);
    }
}
