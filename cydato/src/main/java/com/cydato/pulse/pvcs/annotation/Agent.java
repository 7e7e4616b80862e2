package com.cydato.pulse.pvcs.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a class as a PVSC agent. Read by {@link com.cydato.pulse.pvcs.AgentContractScanner}. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface Agent {
    /** Domain id, validated against the DomainRegistry. */
    String domain();

    /** Optional sub-domain; empty means none. */
    String subDomain() default "";
}
