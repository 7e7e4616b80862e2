package com.cydato.pulse.dataplane.tenant;

/**
 * Thrown by {@link NoopTenantBridge} for every operation it does not support.
 */
public final class TenantBridgeUnsupportedException extends RuntimeException {
    /**
     * Unchecked, so the bridge methods need no throws clause. Callers must catch it explicitly to
     * report a missing bridge.
     */
    public TenantBridgeUnsupportedException(String message) {
        super(message);
    }
}
