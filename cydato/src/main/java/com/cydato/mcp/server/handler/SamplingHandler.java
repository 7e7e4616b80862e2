package com.cydato.mcp.server.handler;

import com.cydato.mcp.server.protocol.JsonRpcMessage;

import java.util.Map;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles sampling/createMessage by handing the params to a sampling function (an LLM call
 * supplied by the host).
 */
public class SamplingHandler {

    private static final Logger log = LoggerFactory.getLogger(SamplingHandler.class);

    private final Function<Map<String, Object>, Map<String, Object>> samplingFunction;

    public SamplingHandler(Function<Map<String, Object>, Map<String, Object>> samplingFunction) {
        this.samplingFunction = samplingFunction;
    }

    /** The function used when the host supplies none: it refuses, as there is no model to sample. */
    public static Function<Map<String, Object>, Map<String, Object>> defaultSamplingFunction() {
        return params -> {
            throw new IllegalStateException("No sampling function is configured on this server");
        };
    }

    public JsonRpcMessage handle(JsonRpcMessage request) {
        Map<String, Object> params = request.getParams();
        if (params == null || !(params.get("messages") instanceof java.util.List<?>)) {
            return JsonRpcMessage.error(request.getId(), -32602, "Missing 'messages' in params");
        }
        try {
            return JsonRpcMessage.response(request.getId(), samplingFunction.apply(params));
        } catch (RuntimeException e) {
            log.warn("sampling/createMessage failed: {}", e.getMessage());
            return JsonRpcMessage.error(request.getId(), -32603, "Sampling failed: " + e.getMessage());
        }
    }
}
