/*
 * Declares a method annotation kept at runtime, so its request-mapping attributes can be read by
 * reflection from annotated methods.
 */
package de.cm.osm2po.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Mapping of (http) request
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
@Documented
public @interface HandlerMethod {

    String cmd() default "";

    // Defaults to an empty array, meaning no mapping entries unless listed.
    String[] mapping() default {};

    boolean heavy() default false;

    boolean ignore() default false;

    /**
     * Match http method
     */
    String method() default "GET";
}
