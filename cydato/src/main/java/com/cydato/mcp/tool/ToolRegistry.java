/*
 * Holds tools in a concurrent map keyed by name, so lookups, listings and registrations may run on
 * different threads.
 */
package com.cydato.mcp.tool;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The tools known to a gateway, by name. Registering a name again replaces the earlier tool.
 */
public class ToolRegistry {

    private static final Logger log = LoggerFactory.getLogger(ToolRegistry.class);

    private final Map<String, Tool> tools = new ConcurrentHashMap<>();

    public void register(Tool tool) {
        // A blank name is rejected as well as a null one, so every key in the map is a usable
        // name.
        if (tool == null || tool.getName() == null || tool.getName().isBlank()) {
            throw new IllegalArgumentException("tool and its name must not be null or blank");
        }
        // put returns the previous tool, so only a first registration is logged. A replacement
        // happens silently.
        if (tools.put(tool.getName(), tool) == null) {
            log.debug("Registered tool '{}'", tool.getName());
        }
    }

    public Optional<Tool> get(String name) {
        return name == null ? Optional.empty() : Optional.ofNullable(tools.get(name));
    }

    public Collection<Tool> getAllTools() {
        return List.copyOf(tools.values());
    }
}
