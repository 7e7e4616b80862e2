/*
 * Declares topics, a criticality threshold and two cross-domain lists for an agent; every element
 * has a default, so the annotation can be applied without arguments.
 */
package com.cydato.pulse.pvcs.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Per-agent PVSC routing settings. Read by {@link com.cydato.pulse.pvcs.AgentContractScanner}. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface PVSCConfig {
    String[] topics() default {};

    double criticalityThreshold() default 0.0;

    String[] forceCrossDomain() default {};

    String[] excludeCrossDomain() default {};
}
