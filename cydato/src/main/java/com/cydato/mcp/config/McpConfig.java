package com.cydato.mcp.config;

/**
 * Settings of the {@link com.cydato.mcp.gateway.ToolGateway}: whether RBAC is enforced and the
 * timeout of asynchronous tool calls.
 */
public class McpConfig {

    private boolean rbacEnabled = true;
    private long asyncTimeoutMs = 30_000;

    public boolean isRbacEnabled() { return rbacEnabled; }
    public void setRbacEnabled(boolean rbacEnabled) { this.rbacEnabled = rbacEnabled; }
    public long getAsyncTimeoutMs() { return asyncTimeoutMs; }
    public void setAsyncTimeoutMs(long asyncTimeoutMs) { this.asyncTimeoutMs = asyncTimeoutMs; }
}
