package com.cydato.pulse.mcp;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scans the plugins directory for JAR files containing McpPlugin implementations
 * and registers them with the EmbeddedMcpServer.
 *
 * - loads each JAR in its own URLClassLoader (isolation per JAR)
 * - discovers McpPlugin implementations via ServiceLoader
 * - can watch the directory for added/removed JARs (hot-reload support)
 *
 * To add a plugin:
 *   1. Build a JAR containing classes that implement McpPlugin
 *   2. Create META-INF/services/com.cydato.pulse.mcp.McpPlugin
 *          (containing the fully qualified name of your McpPlugin implementation)
 *   3. Drop the JAR into the plugins directory
 *   4. If the watcher is running, it auto-detects the new JAR and loads it
 */
public final class PluginLoader implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(PluginLoader.class);

    private final Path pluginsDir;
    private final EmbeddedMcpServer mcpServer;
    /**
     * Keyed by file name only, so two JARs with the same name in different paths count as one.
     * Only JARs that yielded at least one plugin are stored here.
     */
    private final Map<String, URLClassLoader> loadedJars = new ConcurrentHashMap<>();
    /** Tracks which plugin IDs were registered from each JAR. */
    private final Map<String, List<String>> jarPluginIds = new ConcurrentHashMap<>();
    private volatile Thread watcherThread;
    private volatile boolean running = true;

    public PluginLoader(Path pluginsDir, EmbeddedMcpServer mcpServer) {
        this.pluginsDir = Objects.requireNonNull(pluginsDir, "pluginsDir");
        this.mcpServer = Objects.requireNonNull(mcpServer, "mcpServer");
    }

    /**
     * Load all JARs from the plugins directory. Returns the number of plugins registered.
     */
    public int loadAll() {
        ensureDirectory();
        int total = 0;
        // Lists only the top level of the directory, without descending into subdirectories.
        // Sorting by path makes the load order repeatable between runs.
        try (Stream<Path> files = Files.list(pluginsDir)) {
            List<Path> jars = files
                .filter(p -> p.toString().endsWith(".jar"))
                .sorted()
                .toList();
            log.info("Plugin loader: scanning {} — found {} JAR(s)", pluginsDir, jars.size());
            for (Path jar : jars) {
                total += loadJar(jar);
            }
        } catch (IOException e) {
            log.error("Failed to scan plugins directory: {}", pluginsDir, e);
        }
        if (total > 0) {
            log.info("Plugin loader: {} external plugin(s) loaded from {}", total, pluginsDir);
        }
        return total;
    }

    /**
     * Load a single JAR file. Returns the number of McpPlugin instances registered.
     */
    public int loadJar(Path jarPath) {
        String jarName = jarPath.getFileName().toString();
        // A JAR replaced under the same name is not rescanned until unloadJar removes the old
        // entry.
        if (loadedJars.containsKey(jarName)) {
            log.debug("JAR already loaded: {}", jarName);
            return 0;
        }
        try {
            URL jarUrl = jarPath.toUri().toURL();
            // The parent is the loader that defined McpPlugin, so plugin classes resolve that same
            // interface. A different parent would give a separate McpPlugin type, and
            // ServiceLoader would not accept the providers.
            URLClassLoader classLoader = new URLClassLoader(
                new URL[]{ jarUrl },
                McpPlugin.class.getClassLoader()
            );
            ServiceLoader<McpPlugin> serviceLoader = ServiceLoader.load(McpPlugin.class, classLoader);
            List<String> pluginIds = new ArrayList<>();
            // ServiceLoader creates each provider lazily during iteration. A provider that fails
            // to load or construct throws here, and the catch below handles it.
            try {
                for (McpPlugin plugin : serviceLoader) {
                    String pluginId = plugin.pluginId();
                    log.info("Discovered plugin '{}' ({}) in {}",
                        pluginId, plugin.displayName(), jarName);
                    mcpServer.registerDiscoveredPlugin(plugin);
                    pluginIds.add(pluginId);
                }
            } catch (Exception | ServiceConfigurationError e) {
                // The scan stops at the failing provider. Plugins registered before it are still
                // recorded below, so unloadJar can remove them and close their loader.
                log.error("Failed to load a plugin from JAR {}: {}", jarName, e.getMessage());
            }
            // A JAR with no providers is closed and not recorded. A later loadJar call with the
            // same name scans it again.
            if (pluginIds.isEmpty()) {
                log.warn("No McpPlugin implementations found in {} — missing META-INF/services file?", jarName);
                classLoader.close();
            } else {
                loadedJars.put(jarName, classLoader);
                jarPluginIds.put(jarName, pluginIds);
                log.info("Loaded {} plugin(s) from {}: {}", pluginIds.size(), jarName, pluginIds);
            }
            return pluginIds.size();
        } catch (Exception | ServiceConfigurationError e) {
            // Only the message is logged, not the stack trace; any failure yields 0 plugins for
            // this JAR.
            log.error("Failed to load JAR {}: {}", jarName, e.getMessage());
            return 0;
        }
    }

    /**
     * Unload a JAR by file name, uninstalling its plugins and closing the classloader.
     */
    public void unloadJar(String jarName) {
        // A name that was never loaded is a no-op. Plugins are uninstalled before their loader is
        // closed, while their classes can still load resources.
        List<String> pluginIds = jarPluginIds.remove(jarName);
        if (pluginIds != null) {
            for (String pluginId : pluginIds) {
                mcpServer.uninstallPlugin(pluginId);
                log.info("Unloaded plugin '{}' from {}", pluginId, jarName);
            }
        }
        URLClassLoader classLoader = loadedJars.remove(jarName);
        if (classLoader != null) {
            try {
                classLoader.close();
            } catch (IOException e) {
                log.warn("Error closing classloader for {}: {}", jarName, e.getMessage());
            }
        }
    }

    /**
     * Start watching the plugins directory for new/removed JARs.
     */
    public void startWatcher() {
        // Calling this again after the first start does nothing.
        if (watcherThread != null) return;
        ensureDirectory();
        watcherThread = Thread.ofVirtual().name("plugin-watcher").start(() -> {
            try (WatchService watcher = FileSystems.getDefault().newWatchService()) {
                pluginsDir.register(watcher, StandardWatchEventKinds.ENTRY_CREATE,
                                             StandardWatchEventKinds.ENTRY_DELETE);
                log.info("Plugin watcher started: monitoring {} for new JARs", pluginsDir);
                while (running) {
                    WatchKey key;
                    try {
                        // The timeout makes the loop recheck running at least every 2 seconds when
                        // no events arrive.
                        key = watcher.poll(2, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        break;
                    }
                    if (key == null) continue;
                    for (WatchEvent<?> event : key.pollEvents()) {
                        WatchEvent.Kind<?> kind = event.kind();
                        // OVERFLOW means events were dropped. Nothing is rescanned, so JARs added
                        // or removed in that window are missed until a later event.
                        if (kind == StandardWatchEventKinds.OVERFLOW) continue;
                        @SuppressWarnings("unchecked")
                        WatchEvent<Path> pathEvent = (WatchEvent<Path>) event;
                        // The event context is a path relative to pluginsDir, hence the resolve
                        // below.
                        String fileName = pathEvent.context().toString();
                        if (!fileName.endsWith(".jar")) continue;
                        Path fullPath = pluginsDir.resolve(fileName);
                        if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
                            // Brief delay to ensure the file is fully written
                            Thread.sleep(1000);
                            // An interrupt during the sleep reaches the outer catch and ends the
                            // watcher.
                            log.info("New plugin JAR detected: {}", fileName);
                            loadJar(fullPath);
                        } else if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
                            log.info("Plugin JAR removed: {}", fileName);
                            unloadJar(fileName);
                        }
                    }
                    // Without reset the key stops delivering events, and the watcher would go
                    // quiet.
                    key.reset();
                }
            } catch (Exception e) {
                // close clears running before interrupting, so a shutdown ends here without an
                // error log.
                if (running) {
                    log.error("Plugin watcher error: {}", e.getMessage());
                }
            }
        });
    }

    /**
     * Get a summary of loaded JARs and their plugins.
     */
    public List<Map<String, Object>> getLoadedJars() {
        List<Map<String, Object>> result = new ArrayList<>();
        for (var entry : jarPluginIds.entrySet()) {
            // Map.of gives an immutable entry. The plugin ID list is the same instance stored in
            // jarPluginIds.
            result.add(Map.of(
                "jarName", entry.getKey(),
                "pluginIds", entry.getValue(),
                "pluginCount", entry.getValue().size()
            ));
        }
        return result;
    }

    public Path getPluginsDir() {
        return pluginsDir;
    }

    private void ensureDirectory() {
        try {
            Files.createDirectories(pluginsDir);
        } catch (IOException e) {
            log.warn("Could not create plugins directory {}: {}", pluginsDir, e.getMessage());
        }
    }

    @Override
    public void close() {
        // Cleared before the interrupt so the watcher treats the exit as a shutdown.
        running = false;
        if (watcherThread != null) {
            watcherThread.interrupt();
        }
        // Only the loaders are closed; plugins already registered with mcpServer are not
        // uninstalled here.
        for (var entry : loadedJars.entrySet()) {
            try {
                entry.getValue().close();
            } catch (IOException e) {
                log.warn("Error closing classloader for {}", entry.getKey());
            }
        }
        loadedJars.clear();
        jarPluginIds.clear();
        log.info("Plugin loader closed");
    }
}
