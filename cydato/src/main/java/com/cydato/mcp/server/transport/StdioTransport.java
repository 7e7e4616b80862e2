/*
 * Runs a JSON-RPC loop over a pair of byte streams, which are System.in and System.out by default.
 * start() launches one daemon reader thread. That thread parses each non-blank UTF-8 line with
 * Jackson, passes it to the handler, and writes any non-null response back as one line. Responses
 * and notificationSender() share the synchronized write, so lines from different threads never
 * interleave. stop() only interrupts the reader thread.
 */
package com.cydato.mcp.server.transport;

import com.cydato.mcp.server.protocol.JsonRpcMessage;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MCP stdio transport: one JSON-RPC message per line on the input, one per line on the output.
 */
public class StdioTransport implements McpTransport {

    private static final Logger log = LoggerFactory.getLogger(StdioTransport.class);
    private static final ObjectMapper mapper = new ObjectMapper();

    private final InputStream in;
    private final OutputStream out;
    private volatile Thread reader;

    public StdioTransport() {
        this(System.in, System.out);
    }

    public StdioTransport(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
    }

    @Override
    public void start(Function<JsonRpcMessage, JsonRpcMessage> handler) {
        reader = Thread.ofPlatform().name("mcp-stdio").daemon(true).start(() -> {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) {
                    // The interrupt from stop() is noticed only here, after the next line arrives.
                    // A blocked readLine is not ended by the interrupt itself.
                    if (Thread.currentThread().isInterrupted()) break;
                    if (line.isBlank()) continue;
                    JsonRpcMessage response;
                    try {
                        response = handler.apply(mapper.readValue(line, JsonRpcMessage.class));
                    } catch (IOException e) {
                        // Malformed JSON gets the standard JSON-RPC -32700 parse-error reply with
                        // a null id, because no request id could be read.
                        response = JsonRpcMessage.error(null, -32700, "Parse error: " + e.getMessage());
                    } catch (RuntimeException e) {
                        log.error("MCP stdio handler failed", e);
                        response = JsonRpcMessage.error(null, -32603, "Internal error: " + e.getMessage());
                    }
                    if (response != null) {
                        write(response);
                    }
                }
            } catch (IOException | UncheckedIOException e) {
                // The loop also ends when write throws UncheckedIOException because the output
                // closed. The reader and its input stream are then closed by the
                // try-with-resources.
                log.info("MCP stdio input closed: {}", e.getMessage());
            }
        });
    }

    @Override
    public void stop() {
        Thread t = reader;
        if (t != null) {
            t.interrupt();
        }
    }

    /** Sends server-initiated notifications to the output. */
    public Consumer<JsonRpcMessage> notificationSender() {
        return this::write;
    }

    /**
     * Synchronized because the reader thread and callers of notificationSender can write at the
     * same time. Each message goes out as its bytes, a newline, then a flush.
     */
    private synchronized void write(JsonRpcMessage message) {
        try {
            out.write(mapper.writeValueAsBytes(message));
            out.write('\n');
            out.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
