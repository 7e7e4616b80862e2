package com.cydato.mcp.server.registry;

import com.cydato.mcp.server.protocol.McpResource;
import com.cydato.mcp.server.protocol.McpResourceTemplate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

/**
 * The resources the MCP server offers: each with a reader that yields its current text content,
 * plus resource templates.
 */
public class ResourceRegistry {

    private final Map<String, Entry> resources = new ConcurrentHashMap<>();
    private final List<McpResourceTemplate> templates = new CopyOnWriteArrayList<>();

    public void register(McpResource resource, Supplier<String> reader) {
        resources.put(resource.uri(), new Entry(resource, reader));
    }

    public void registerTemplate(McpResourceTemplate template) {
        templates.add(template);
    }

    public List<McpResource> listResources() {
        return resources.values().stream().map(Entry::resource).toList();
    }

    public List<McpResourceTemplate> listTemplates() {
        return new ArrayList<>(templates);
    }

    public Optional<McpResource> get(String uri) {
        Entry e = uri == null ? null : resources.get(uri);
        return e == null ? Optional.empty() : Optional.of(e.resource());
    }

    /** The current text content of a resource, or empty when the URI is unknown. */
    public Optional<String> read(String uri) {
        Entry e = uri == null ? null : resources.get(uri);
        return e == null ? Optional.empty() : Optional.ofNullable(e.reader().get());
    }

    public int size() {
        return resources.size();
    }

    private record Entry(McpResource resource, Supplier<String> reader) {
    }
}
