package com.cydato.pulse.bridge.admin;

/** Where the admin surfaces get the live {@link AdminBridgeContext} from. */
@FunctionalInterface
public interface AdminBridgeContextSupplier {

    /** Reads the context the embedded engine installed. */
    AdminBridgeContextSupplier GLOBAL = AdminBridgeContext::current;

    /** The context, or {@code null} while no engine runs. */
    AdminBridgeContext get();
}
