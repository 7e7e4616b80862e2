package com.cydato.mcp.server.protocol;

/**
 * JSON-RPC error codes of tool-call failures (implementation-defined server error range).
 */
public enum McpErrorCode {
    TOOL_NOT_FOUND(-32001),
    TOOL_INACTIVE(-32002),
    TOOL_RETIRED(-32003),
    POLICY_DENIED(-32004),
    TIMEOUT(-32005),
    INVALID_INPUT(-32006),
    INVALID_OUTPUT(-32007),
    BACKEND_UNAVAILABLE(-32008),
    ADAPTER_FAILURE(-32009);

    private final int code;

    McpErrorCode(int code) {
        this.code = code;
    }

    public int code() {
        return code;
    }

    /** Builds the JSON-RPC error response carrying this code. */
    public JsonRpcMessage toError(Object requestId, String message, Object data) {
        return JsonRpcMessage.error(requestId, code, message, data);
    }
}
