package com.cydato.pulse.pvcs.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks the agent's guardian (dual pipeline) method. Read by {@link com.cydato.pulse.pvcs.AgentContractScanner}. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface GuardianHandler {

}
