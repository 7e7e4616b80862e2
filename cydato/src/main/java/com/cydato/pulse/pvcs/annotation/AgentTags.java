package com.cydato.pulse.pvcs.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Free-form tags of an agent. Read by {@link com.cydato.pulse.pvcs.AgentContractScanner}. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface AgentTags {
    String[] value();
}
