package com.cydato.pulse.pvcs.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Declares the agent's output schema. Read by {@link com.cydato.pulse.pvcs.AgentContractScanner}. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD, ElementType.METHOD})
public @interface OutputSchema {
    /** Explicit schema; empty means derived from the annotated type. */
    String value() default "";
}
