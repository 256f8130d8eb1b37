/*
 * Runtime-visible annotation for enum constants that gives each one a code, a format-pattern
 * message and a severity, which defaults to ERROR.
 */
package com.privotec.mobile.acs.core.logger;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention is required because ErrorUtils and LogManager read this annotation through
 * reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Message
{
    String code();
    
    String message();
    
    Severity severity() default Severity.ERROR;
}
